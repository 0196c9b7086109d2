package com.cyvevex.digipass.sdk.models;

/**
 * The static settings of a token, read from its record.
 */
public class DigipassProperties {
    public byte version;
    public String serialNumber;
    public byte[] masterKey = new byte[16];
    // A password is mandatory.
    public boolean flagTag3;
    // Password minimum and maximum lengths.
    public int valueTag4;
    public int valueTag5;
    // Secret derivation is used.
    public boolean flagTag6;
    public boolean rejectTrivial;
    public byte passwordFatal;
    public int iterations;
    // 0 wipes the token after too many wrong passwords.
    public byte penaltyAction;
    // 1 Luhn, 2 MD5 check of the password.
    public byte checkMode;
    public boolean highSecurity;
    public boolean dpPlusHighSecurity;
    public boolean activationCodeFormatHexa;
    public boolean useChecksumForActivationCode;
    // Token derivation is supported.
    public boolean flagTag16;
    public byte reactivationFatal;
    // Power of ten applied to the iterations.
    public byte valueTag56;
    // Device id bits number.
    public byte valueTag62;
    public byte deviceIdDigitsNumber;
    public boolean multiDeviceActivationEnabled;
    public boolean hasDefaultApplication;
    // compositeChallengeRequired: a platform fingerprint is required and the key is diversified
    // with the counter text and key version; diversifyKey: the key is diversified with the serial
    // and counter text. No record carries that counter text, so no record field sets either flag
    // and both stay false.
    public boolean compositeChallengeRequired;
    public boolean diversifyKey;
}
