package com.cyvevex.digipass.sdk.models;

/**
 * One crypto application of the token, as read from the record and its state.
 */
public class CodeDefinition {
    public boolean enabled;
    // 1 to 8, or 100 for the default application.
    public byte index;
    public String label;
    // Belongs to the second (DP+) account and uses the secondary key.
    public boolean dpPlus;
    // Final two-key DES pass.
    public boolean finalTripleDes;
    public int responseLength;
    public int hostCodeLength;
    public boolean checkDigit;
    // 0 decimal, 1 hexadecimal, 2 decimal from 32-bit groups.
    public byte codeFormat;
    public byte dataFieldNumber;
    public byte[] minLengths = new byte[8];
    public byte[] maxLengths = new byte[8];
    public long eventCounter;
    // Last time used, in seconds.
    public long valueTag53;
    // 1 response only, 2 challenge/response, 3 signature, 4 multi-mode.
    public byte category;
    public CodeProperties properties = new CodeProperties();
    // The 12 counter digits that key diversification reads; carried by no record or state field,
    // so it stays null.
    public String counterText;
}
