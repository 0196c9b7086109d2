package com.cyvevex.digipass.sdk.models;

/**
 * The four codeword bytes of a code definition, decoded by PacketCodec.decodeFlags. The bit of
 * each flag is given in its comment; flags with no bit are read by the generators but carried by
 * no record field, so they stay false.
 */
public class CodeProperties {
    // The raw 4 codeword bytes, big-endian.
    public byte[] codeword = new byte[4];
    // Bits 0-3: time step code.
    public long timeStep;
    // Bits 4-7: pad nibble for challenges.
    public long padNibble;
    // Bit 8: final single-DES pass.
    public boolean finalDes;
    // Bit 9: calendar (GMT date and time) mode.
    public boolean calendarMode;
    public boolean bit10Set;
    // Bit 11: fold the high word into the low word.
    public boolean foldResult;
    // Bit 12: calendar low word into the block.
    public boolean useLowWord;
    // Bit 13: event counter.
    public boolean eventBased;
    // Bit 14: calendar high word into the block.
    public boolean useHighWord;
    // Bit 15: time based; the same bit puts the hour in place of the hundredths in calendar mode.
    public boolean timeBased;
    public boolean hourOnly;
    // Bit 16: challenge into the second half of the block.
    public boolean challengeSecondHalf;
    // Bit 17: challenge into the first half of the block.
    public boolean challengeFirstHalf;
    // Bits 16-19: data field flags.
    public long dataFieldFlags;
    // Bits 18-19: challenge format (0 decimal, 1 alphanumeric, 2 alphanumeric with '0', 3 right aligned).
    public long challengeFormat;
    // Bits 20-21.
    public long bits20To21;
    // Bit 22: challenge shifted through the MAC, alphanumeric input allowed.
    public boolean shiftChallenge;
    // Bit 23: AES.
    public boolean aesMode;
    public boolean bit24Set;
    // Bit 25: the application may be derived; masked off when the kind is looked up.
    public boolean derivable;
    // Bit 26: HMAC-SHA1.
    public boolean hmacMode;
    // Bit 27: time digit shown, 15 second steps above step code 7.
    public boolean showTimeDigit;
    public boolean bit28Set;
    // Bit 30: counter digit shown.
    public boolean showCounterDigit;
    public boolean bit31Set;
    public boolean bits22And26WithoutBit9;
    public boolean bits24And10;
    public boolean bits26And9;
    public boolean ocra;
    public boolean tripleDes;
    public boolean macChaining;
    public boolean fixedChallenge;
    public boolean extendedMode;
    public boolean eccEnabled;
    public boolean cardEnabled;
    public long separatorLength;
    public long padHighNibble;
}
