package com.cyvevex.digipass.sdk.models;

/**
 * The four codeword bytes of a code definition, decoded by PacketCodec.decodeFlags. The bit of
 * each flag is given in its comment; a value with no bit is read by the generators but carried by
 * no record field, so it keeps its default.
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
    // Bit 22: challenge shifted through the MAC, alphanumeric input allowed.
    public boolean shiftChallenge;
    // Bit 23: AES.
    public boolean aesMode;
    // Bit 25: the application may be derived; masked off when the kind is looked up.
    public boolean derivable;
    // Bit 26: HMAC-SHA1.
    public boolean hmacMode;
    // Bit 27: time digit shown, 15 second steps above step code 7.
    public boolean showTimeDigit;
    // Bit 30: counter digit shown.
    public boolean showCounterDigit;
    // Bits 22 and 26 without bit 9: OCRA message (inferred: the OCRA suite is HMAC-SHA1 over a
    // challenge, and it replaces the shifted challenge blocks).
    public boolean ocra;
    // Bits 26 and 9 together, which then clear both: two-key triple DES MAC (inferred: the
    // combination leaves neither HMAC nor calendar mode, and only the block cipher path reads it).
    public boolean tripleDes;
    // Bit 10: chained MAC passes (inferred: read only by the block cipher MAC, next to the other
    // bits of byte 2 that shape the block).
    public boolean macChaining;
    // Bit 24: challenge/response whatever the data field lengths (inferred: the bit just above
    // the challenge and cipher bits 16-23).
    public boolean fixedChallenge;
    // Bits 24 and 10 together: kind 5, refused for derivation (inferred: its one reader marks a
    // kind outside the four that the single bits classify).
    public boolean extendedMode;
    // Bit 28: refused for derivation (inferred: read together with bit 27, which is also refused).
    public boolean eccEnabled;
    // Bit 31: client score (inferred: the score error codes are among the newest, so the feature
    // takes the highest bit).
    public boolean cardEnabled;
    // Bits 20-21: zero bytes between two shifted challenges (inferred: the codewords with bit 22
    // carry a nonzero value here).
    public long separatorLength;
    // Carried by no record field; only set, to 13, when a long challenge forces shifting (13 does
    // not fit in bits 20-21).
    public long padHighNibble;
}
