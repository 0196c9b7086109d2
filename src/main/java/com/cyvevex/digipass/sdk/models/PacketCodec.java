/*
 * Decodes Digipass activation data from a static record and an optional dynamic state record into
 * a DigipassActivator, and encodes the dynamic state back to bytes. Byte 1 of the static record
 * picks one of two layouts. Versions up to 7 use fixed offsets inside 56-byte arrays, and later
 * versions use tag-length-value entries with one-byte tags and one-byte lengths. The public entry
 * points validate first with checkRecord and checkRecordPair, then buildRecord or parseTlvRecord
 * fill the properties, the state and the CodeDefinition applications, and serialize writes the
 * state part in the matching layout. Failures surface as DigipassException codes, rethrown
 * unchecked through sneakyThrow.
 */
package com.cyvevex.digipass.sdk.models;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.obfuscated.DigipassActivator;
import com.cyvevex.digipass.sdk.obfuscated.OcraGenerator.CryptoHelper;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * All methods are static, and no fields hold data between calls.
 */
public final class PacketCodec implements DigipassSDKConstants {

    /**
     * Builds an activator from a static record and its state record once both pass the pair
     * checks; any failed check propagates as a DigipassException carrying the code that check
     * chose.
     */
    public static DigipassActivator buildFromPair(byte[] record, byte[] stateRecord) {
        checkRecordPair(record, stateRecord);
        return buildRecord(record, stateRecord);
    }

    /**
     * Follows the same path as buildFromPair, with one extra step between the pair checks and the
     * build: the key must pass DigipassActivator.checkKeyLength.
     */
    public static DigipassActivator buildVerified(byte[] record, byte[] stateRecord, byte[] key) {
        try {
            checkRecordPair(record, stateRecord);
            // A nonzero result from checkKeyLength is itself used as the exception code, so the
            // caller sees that method's code rather than one chosen in this class.
            int checkKeyLength = DigipassActivator.checkKeyLength(key);
            if (checkKeyLength != 0) {
                throw new DigipassException(checkKeyLength);
            }
            return buildRecord(record, stateRecord);
        } catch (Throwable thrown) {
            // Rethrows whatever was raised, checked or not, without wrapping it, so the original
            // exception and its code reach the caller.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Parses only the static record, for callers that have no state record.
     */
    public static DigipassActivator parse(byte[] record) {
        checkRecord(record);
        DigipassActivator digipassActivator;
        // Legacy records go through buildRecord with a new 56-byte array of zeros as the state
        // record, so the state fields, the counters and the last seven serial characters are read
        // from zero bytes.
        if (record[1] <= 7) {
            digipassActivator = buildRecord(record, new byte[56]);
        } else {
            // TLV records fill only the properties and the applications; parseExtended is not
            // called here, so no state tags are read.
            digipassActivator = new DigipassActivator();
            parseTlvRecord(record, digipassActivator);
        }
        return digipassActivator;
    }

    // Records up to version 7 have a fixed 56-byte layout; later versions are TLV-encoded.
    public static void checkRecord(byte[] record) {
        try {
            // error starts at -4003 and is cleared to 0 only when every field check in the legacy
            // branch passes, so any failing range check below reports -4003. Null and length
            // failures pick their own codes.
            int error = -4003;
            // A null record gives -4001, and a record of zero or one byte gives -4002, because
            // byte 1, the version, is needed to pick the layout.
            if (record == null) {
                throw new DigipassException(-4001);
            } else if (record.length <= 1) {
                throw new DigipassException(-4002);
            } else if (record[1] <= 7) {
                // The fixed layout is exactly 56 bytes; the checks below index up to byte 53 and
                // rely on this length.
                if (record.length != 56) {
                    throw new DigipassException(-4002);
                }
                if (UtilitiesSDK.isNullOrEmpty(record)) {
                    error = -4001;
                } else {
                    byte first = record[0];
                    // Byte 0 must equal 56, the record length itself.
                    if (record.length != 56 || first != 56) {
                        error = -4002;
                    } else {
                        // Byte 21, read unsigned, must be one of the twelve listed type codes.
                        int typeCode = record[21] & 255;
                        if (typeCode == 27 || typeCode == 47 || typeCode == 139 || typeCode == 159 || typeCode == 34 || typeCode == 54 || typeCode == 146 || typeCode == 166 || typeCode == 30 || typeCode == 46 || typeCode == 142 || typeCode == 158) {
                            byte mode = record[23];
                            // Byte 23 is the mode, later stored as checkMode. Mode 15 skips the
                            // range check on byte 24; for any other mode, byte 24 must lie in
                            // 4..15.
                            if (mode == 0 || mode == 1 || mode == 2 || mode == 15) {
                                byte modeLength = record[24];
                                if (mode == 15 || (modeLength >= 4 && modeLength <= 15)) {
                                    // Byte 25 must lie in 0..2; buildRecord later maps the value 2
                                    // to rejectTrivial.
                                    byte option = record[25];
                                    if (option == 0 || option == 1 || option == 2) {
                                        // Byte 26 must lie in 0..9 and becomes passwordFatal.
                                        byte level = record[26];
                                        if (level >= 0 && level <= 9) {
                                            byte byte27 = record[27];
                                            // Byte 27 accepts 15 or any value in 0..9.
                                            if (byte27 == 15 || (byte27 >= 0 && byte27 <= 9)) {
                                                int byte28 = record[28] & 255;
                                                // Byte 28, read unsigned, must lie in 10..200.
                                                if (byte28 >= 10 && byte28 <= 200) {
                                                    // This is the high nibble of byte 29; when it is
                                                    // nonzero, byte 30 must equal 1.
                                                    int high29 = (record[29] & 240) >> 4;
                                                    if (high29 >= 0 && high29 <= 255) {
                                                        byte byte30 = record[30];
                                                        if (high29 == 0 || byte30 == 1) {
                                                            // The low nibble of byte 36 is the first
                                                            // application's response length, and byte 39 is its
                                                            // format; a nibble of 0 means 16.
                                                            int codeLength1 = record[36] & 15;
                                                            byte format1 = record[39];
                                                            if (codeLength1 == 0) {
                                                                codeLength1 = 16;
                                                            }
                                                            int maxLength1 = 16;
                                                            // Format 2 raises the limit to 20 and remaps nibbles
                                                            // 1..4 to lengths 17..20, because 16 is already
                                                            // taken by nibble 0. Example: nibble 3 with format 2
                                                            // gives length 19.
                                                            if (format1 == 2) {
                                                                maxLength1 = 20;
                                                                switch (codeLength1) {
                                                                    case 1:
                                                                        codeLength1 = 17;
                                                                        break;
                                                                    case 2:
                                                                        codeLength1 = 18;
                                                                        break;
                                                                    case 3:
                                                                        codeLength1 = 19;
                                                                        break;
                                                                    case 4:
                                                                        codeLength1 = 20;
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                            // Formats other than 2 keep the limit at 16, so
                                                            // nibbles 1..3 there give lengths below 4 and fail.
                                                            if (codeLength1 >= 4 && codeLength1 <= maxLength1) {
                                                                // The high nibble of byte 36 is an extra length of
                                                                // at most 10, and code length plus extra length must
                                                                // fit within the limit; when byte 37 is 1, the extra
                                                                // length must be 0. Example: with format 2, byte
                                                                // 0x13 gives 19 + 1 = 20 and passes, while 0x23
                                                                // gives 19 + 2 = 21 and fails.
                                                                int extraLength1 = (record[36] & 240) >> 4;
                                                                if (extraLength1 >= 0 && extraLength1 <= 10 && codeLength1 + extraLength1 <= maxLength1
                                                                        && (record[37] != 1 || extraLength1 <= 0)) {
                                                                    // The second application repeats the same checks,
                                                                    // using byte 45 for the lengths, byte 46 for the
                                                                    // extra-length rule and byte 49 for the format.
                                                                    // Unlike the first application, its format must lie
                                                                    // in 0..2.
                                                                    int codeLength2 = record[45] & 15;
                                                                    byte format2 = record[49];
                                                                    if (format2 >= 0 && format2 <= 2) {
                                                                        if (codeLength2 == 0) {
                                                                            codeLength2 = 16;
                                                                        }
                                                                        int maxLength2 = 16;
                                                                        if (format2 == 2) {
                                                                            maxLength2 = 20;
                                                                            switch (codeLength2) {
                                                                                case 1:
                                                                                    codeLength2 = 17;
                                                                                    break;
                                                                                case 2:
                                                                                    codeLength2 = 18;
                                                                                    break;
                                                                                case 3:
                                                                                    codeLength2 = 19;
                                                                                    break;
                                                                                case 4:
                                                                                    codeLength2 = 20;
                                                                                    break;
                                                                                default:
                                                                                    break;
                                                                            }
                                                                        }
                                                                        if (codeLength2 >= 4 && codeLength2 <= maxLength2) {
                                                                            int extraLength2 = (record[45] & 240) >> 4;
                                                                            if (extraLength2 >= 0 && extraLength2 <= 10 && codeLength2 + extraLength2 <= maxLength2
                                                                                    && (record[46] != 1 || extraLength2 <= 0)) {
                                                                                // Byte 47 must lie in 0..3 and byte 48 in 0..8;
                                                                                // parseSubRecord reads these as the second
                                                                                // application's enabled value and data field number.
                                                                                byte byte47 = record[47];
                                                                                if (byte47 >= 0 && byte47 <= 3) {
                                                                                    byte byte48 = record[48];
                                                                                    if (byte48 >= 0 && byte48 <= 8) {
                                                                                        // Byte 50 needs a low nibble of 15 or 0..9 and a
                                                                                        // high nibble of 0 or 1; buildRecord keeps the low
                                                                                        // nibble as reactivationFatal.
                                                                                        int low50 = record[50] & 15;
                                                                                        if (low50 == 15 || (low50 >= 0 && low50 <= 9)) {
                                                                                            int high50 = (record[50] & 240) >> 4;
                                                                                            if (high50 >= 0 && high50 <= 1) {
                                                                                                // Bytes 51 and 52 each need a low nibble in 0..7 and
                                                                                                // a high nibble in 0..3, and byte 53 must be 0 or 1.
                                                                                                int low51 = record[51] & 15;
                                                                                                if (low51 >= 0 && low51 <= 7) {
                                                                                                    int high51 = (record[51] & 240) >> 4;
                                                                                                    if (high51 >= 0 && high51 <= 3) {
                                                                                                        int low52 = record[52] & 15;
                                                                                                        if (low52 >= 0 && low52 <= 7) {
                                                                                                            int high52 = (record[52] & 240) >> 4;
                                                                                                            if (high52 >= 0 && high52 <= 3) {
                                                                                                                byte byte53 = record[53];
                                                                                                                if (byte53 >= 0 && byte53 <= 1) {
                                                                                                                    error = 0;
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The exception is raised only after the whole ladder, with -4001, -4002 or -4003
                // depending on which branch stopped it.
                if (error != 0) {
                    throw new DigipassException(error);
                }
            } else if (record.length < 91 || record.length > 958) {
                throw new DigipassException(-4002);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs checkRecord on the static record, then requires a state record whose size matches that
     * layout: a null state record gives -4004 and a wrong size gives -4005.
     */
    private static void checkRecordPair(byte[] record, byte[] stateRecord) {
        try {
            checkRecord(record);
            if (stateRecord == null) {
                throw new DigipassException(-4004);
            } else if (record[1] <= 7) {
                if (stateRecord.length != 56) {
                    throw new DigipassException(-4005);
                }
            } else if (stateRecord.length < 80 || stateRecord.length > 300) {
                throw new DigipassException(-4005);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fills a new activator from both records. In the legacy layout, fields come from fixed
     * offsets, features that layout lacks get fixed defaults, and exactly two applications are
     * built. In the TLV layout, parseTlvRecord handles the static part and then parseExtended
     * handles the state.
     */
    private static DigipassActivator buildRecord(byte[] record, byte[] stateRecord) {
        DigipassActivator digipassActivator = new DigipassActivator();
        if (record[1] <= 7) {
            digipassActivator.properties.version = record[1];
            // The serial number is 3 characters from static bytes 2..4 followed by 7 from state
            // bytes 2..8, decoded with the platform default charset; serialize writes characters
            // 3..9 back to the same state bytes.
            digipassActivator.properties.serialNumber = new String(record, 2, 3) + new String(stateRecord, 2, 7);
            // Static bytes 5..20 hold the 16-byte master key; System.arraycopy does not allocate,
            // so masterKey must already hold at least 16 bytes.
            System.arraycopy(record, 5, digipassActivator.properties.masterKey, 0, 16);
            // Mode 15 in byte 23 clears flagTag3, and the state's flagTag55 copies this value
            // below.
            digipassActivator.properties.flagTag3 = record[23] != (byte) 15;
            digipassActivator.properties.valueTag4 = record[24];
            digipassActivator.properties.valueTag5 = 255;
            digipassActivator.properties.rejectTrivial = record[25] == (byte) 2;
            digipassActivator.properties.checkMode = record[23];
            digipassActivator.properties.passwordFatal = record[26];
            digipassActivator.properties.reactivationFatal = (byte) (record[50] & 15);
            digipassActivator.properties.penaltyAction = record[30];
            // iterations is the low nibble of byte 29; the high nibble is not stored.
            digipassActivator.properties.iterations = (byte) (record[29] & 15);
            digipassActivator.properties.valueTag56 = (byte) 0;
            digipassActivator.properties.flagTag6 = false;
            // Bit 5 of byte 22 sets highSecurity, and a clear bit 1 makes the activation code
            // format hexadecimal. Widening the signed byte to long changes only bits 8 and above,
            // so these low bits are unaffected.
            digipassActivator.properties.highSecurity = CryptoHelper.hasAllBits((long) record[22], 1 << 5);
            digipassActivator.properties.dpPlusHighSecurity = false;
            digipassActivator.properties.activationCodeFormatHexa = !CryptoHelper.hasAllBits((long) record[22], 1 << 1);
            digipassActivator.properties.useChecksumForActivationCode = false;
            digipassActivator.properties.flagTag16 = false;
            digipassActivator.properties.hasDefaultApplication = false;
            digipassActivator.properties.valueTag62 = (byte) 32;
            // The legacy state layout is: byte 0 version, byte 1 status, byte 9 reactivation
            // counter, bytes 10..25 key2, bytes 34..37 and 42..45 event counters, bytes 50..53
            // bytesTag48, and byte 54 attempts left.
            digipassActivator.state.stateVersion = stateRecord[0];
            digipassActivator.state.status = stateRecord[1];
            System.arraycopy(stateRecord, 50, digipassActivator.state.bytesTag48, 0, 4);
            digipassActivator.state.attemptsLeft = stateRecord[54];
            digipassActivator.state.reactivationFatalCounter = stateRecord[9];
            // Keys that the legacy layout does not carry get fresh 16-byte zero arrays.
            digipassActivator.state.secondaryKey = new byte[16];
            System.arraycopy(stateRecord, 10, digipassActivator.state.key2, 0, 16);
            digipassActivator.state.primaryKey = new byte[16];
            digipassActivator.state.bytesTag51 = new byte[16];
            digipassActivator.state.flagTag55 = digipassActivator.properties.flagTag3;
            digipassActivator.state.valueTag57 = (byte) 0;
            digipassActivator.state.flagTag58 = false;
            digipassActivator.state.flagTag59 = false;
            digipassActivator.state.valueTag63 = (byte) 0;
            digipassActivator.state.ocraKey = new byte[16];
            digipassActivator.state.bytesTag64 = new byte[16];
            digipassActivator.state.valueTag65 = (byte) 0;
            digipassActivator.state.payloadKey = new byte[16];
            digipassActivator.state.bytesTag66 = new byte[16];
            digipassActivator.state.valueTag67 = (byte) 0;
            digipassActivator.state.flagTag69 = false;
            // Legacy records always yield two applications, in slots 0 and 1 with indexes 1 and 2.
            digipassActivator.applicationCount = (byte) 2;
            digipassActivator.getApplications()[0] = parseSubRecord(record, stateRecord, 1, digipassActivator);
            digipassActivator.getApplications()[1] = parseSubRecord(record, stateRecord, 2, digipassActivator);
        } else {
            parseTlvRecord(record, digipassActivator);
            parseExtended(stateRecord, digipassActivator);
        }
        return digipassActivator;
    }

    /**
     * Decodes application 1 or 2 of a legacy record. The second application's static fields sit 9
     * bytes after the first (flags at 40..43 instead of 31..34), and its counter sits 8 bytes
     * later in the state (42 instead of 34).
     */
    private static CodeDefinition parseSubRecord(byte[] record, byte[] stateRecord, int index, DigipassActivator digipassActivator) {
        CodeDefinition codeDefinition = new CodeDefinition();
        int offset = index == 1 ? 0 : 9;
        int stateOffset = index == 1 ? 0 : 8;
        byte value = record[offset + 38];
        // Application 1, and application 2 before version 7, is enabled by any nonzero byte. From
        // version 7 on, application 2 uses only bit 0, so a byte of 0x02 counts as disabled there.
        if (index == 1 || digipassActivator.properties.version < (byte) 7) {
            codeDefinition.enabled = value != (byte) 0;
        } else {
            codeDefinition.enabled = CryptoHelper.hasAllBits((long) value, 1 << 0);
        }
        codeDefinition.dpPlus = false;
        codeDefinition.index = (byte) index;
        codeDefinition.label = "";
        byte[] flagBytes = new byte[4];
        System.arraycopy(record, offset + 31, flagBytes, 0, 4);
        // The flag bytes become CodeProperties; the challenge-half bits decoded there decide
        // application 1's data field number just below.
        codeDefinition.properties = decodeFlags(flagBytes);
        if (index == 1) {
            // Application 1 gets one data field when either challenge-half bit is set, and none
            // otherwise; application 2 reads byte 48 directly.
            value = (codeDefinition.properties.challengeFirstHalf || codeDefinition.properties.challengeSecondHalf) ? (byte) 1 : (byte) 0;
        } else {
            value = record[48];
        }
        codeDefinition.dataFieldNumber = value;
        // Legacy records carry no per-field lengths, so all eight data fields get the default
        // range 0..16, as parseSubEntry does for TLV records.
        codeDefinition.minLengths = new byte[8];
        codeDefinition.maxLengths = new byte[8];
        for (int slot = 0; slot < 8; slot++) {
            codeDefinition.minLengths[slot] = (byte) 0;
            codeDefinition.maxLengths[slot] = (byte) 16;
        }
        codeDefinition.finalTripleDes = record[offset + 35] != (byte) 0;
        // The low nibble of byte 36 or 45 is the response length, with 0 read as 16; the high
        // nibble becomes the host code length.
        codeDefinition.responseLength = (byte) (record[offset + 36] & 15);
        if (codeDefinition.responseLength == (byte) 0) {
            codeDefinition.responseLength = (byte) 16;
        }
        codeDefinition.hostCodeLength = (record[offset + 36] & 240) >> 4;
        codeDefinition.checkDigit = record[offset + 37] != (byte) 0;
        // The format byte sits at 39 or 49 rather than at offset + 39, because the second
        // application's bytes 47 and 48 are used above for other values.
        codeDefinition.codeFormat = record[index == 1 ? 39 : 49];
        byte[] counterBytes = new byte[4];
        System.arraycopy(stateRecord, stateOffset + 34, counterBytes, 0, 4);
        // Four state bytes are turned into the event counter through bytesToUnsignedInt and kept
        // in a long.
        codeDefinition.eventCounter = CryptoHelper.bytesToUnsignedInt(counterBytes);
        codeDefinition.valueTag53 = 0;
        // Classification runs last because it reads the fields set above.
        codeDefinition.category = DigipassActivator.classifyApplication(codeDefinition);
        return codeDefinition;
    }

    /**
     * Expands an application's 32-bit flag word into CodeProperties, and also keeps the raw four
     * bytes as codeword.
     */
    private static CodeProperties decodeFlags(byte[] flagBytes) {
        CodeProperties codeProperties = new CodeProperties();
        System.arraycopy(flagBytes, 0, codeProperties.codeword, 0, 4);
        long bits = CryptoHelper.bytesToUnsignedInt(flagBytes);
        // A long mask: the int 1 << 31 would widen to a negative mask that never matches.
        codeProperties.cardEnabled = CryptoHelper.hasAllBits(bits, 1L << 31);
        codeProperties.showCounterDigit = CryptoHelper.hasAllBits(bits, 1 << 30);
        codeProperties.eccEnabled = CryptoHelper.hasAllBits(bits, 1 << 28);
        codeProperties.showTimeDigit = CryptoHelper.hasAllBits(bits, 1 << 27);
        codeProperties.hmacMode = CryptoHelper.hasAllBits(bits, 1 << 26);
        codeProperties.derivable = CryptoHelper.hasAllBits(bits, 1 << 25);
        codeProperties.fixedChallenge = CryptoHelper.hasAllBits(bits, 1 << 24);
        codeProperties.aesMode = CryptoHelper.hasAllBits(bits, 1 << 23);
        codeProperties.shiftChallenge = CryptoHelper.hasAllBits(bits, 1 << 22);
        // Multi-bit fields are taken by mask: bits 20-21 give separatorLength, 18-19
        // challengeFormat, 16-19 dataFieldFlags (overlapping both challenge-half bits), 4-7
        // padNibble and 0-3 timeStep. Example: bits 0x00350000 give separatorLength 3,
        // challengeFormat 1, dataFieldFlags 5, challengeSecondHalf true and challengeFirstHalf
        // false.
        codeProperties.separatorLength = (bits & 3145728) >> 20;
        codeProperties.challengeFormat = (bits & 786432) >> 18;
        codeProperties.challengeFirstHalf = CryptoHelper.hasAllBits(bits, 1 << 17);
        codeProperties.challengeSecondHalf = CryptoHelper.hasAllBits(bits, 1 << 16);
        codeProperties.dataFieldFlags = (983040 & bits) >> 16;
        // timeBased and hourOnly are both read from bit 15, so they hold the same value when this
        // method returns.
        codeProperties.timeBased = CryptoHelper.hasAllBits(bits, 1 << 15);
        codeProperties.hourOnly = CryptoHelper.hasAllBits(bits, 1 << 15);
        codeProperties.useHighWord = CryptoHelper.hasAllBits(bits, 1 << 14);
        codeProperties.eventBased = CryptoHelper.hasAllBits(bits, 1 << 13);
        codeProperties.useLowWord = CryptoHelper.hasAllBits(bits, 1 << 12);
        codeProperties.foldResult = CryptoHelper.hasAllBits(bits, 1 << 11);
        codeProperties.macChaining = CryptoHelper.hasAllBits(bits, 1 << 10);
        codeProperties.calendarMode = CryptoHelper.hasAllBits(bits, 1 << 9);
        codeProperties.finalDes = CryptoHelper.hasAllBits(bits, 1 << 8);
        codeProperties.padNibble = (240 & bits) >> 4;
        codeProperties.timeStep = 15 & bits;
        // The derived flags use the raw bits before the override below: ocra needs shiftChallenge
        // and hmacMode with calendarMode clear.
        codeProperties.ocra = codeProperties.shiftChallenge && codeProperties.hmacMode && !codeProperties.calendarMode;
        codeProperties.extendedMode = codeProperties.fixedChallenge && codeProperties.macChaining;
        // Bits 26 and 9 set together mean triple DES: both flags are cleared and tripleDes is set.
        // In that case ocra, computed earlier, is already false because calendarMode was set.
        if (codeProperties.hmacMode && codeProperties.calendarMode) {
            codeProperties.hmacMode = false;
            codeProperties.calendarMode = false;
            codeProperties.tripleDes = true;
        }
        return codeProperties;
    }

    /**
     * Parses a version 8 static record: a 4-byte header, then top-level TLV entries whose values
     * go into the properties and applications, then a check that every tag required for the parsed
     * configuration appeared.
     */
    private static void parseTlvRecord(byte[] record, DigipassActivator digipassActivator) {
        try {
            // These are the tag groups for the required-tag check: base tags always, tag 13 only
            // with a dpPlus application, tag 12 unless a dpPlus application is the only one, and
            // tag 61 only when tag 60 announced a default application.
            byte[] baseTags = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15, 16, 17};
            byte[] flaggedTags = new byte[]{13};
            byte[] unflaggedTags = new byte[]{12};
            byte[] defaultApplicationTags = new byte[]{61};
            digipassActivator.properties.version = record[1];
            // Callers reach this only when byte 1 exceeds 7, so 8 is the only version that passes.
            if (digipassActivator.properties.version > (byte) 8) {
                throw new DigipassException(-4003);
            } else if ((((record[2] & 255) << 8) + (record[3] & 255)) != record.length - 4) {
                throw new DigipassException(-4002);
            } else {
                int length;
                // Entries start after the 4-byte header, and broken framing throws -4003.
                Vector entries = splitTlv(record, 4, -4003);
                // Defaults for optional tags are set before the loop, so an absent tag leaves them
                // in place.
                digipassActivator.properties.valueTag56 = (byte) 0;
                digipassActivator.properties.valueTag62 = (byte) 32;
                digipassActivator.properties.deviceIdDigitsNumber = (byte) 0;
                digipassActivator.properties.multiDeviceActivationEnabled = false;
                boolean flagged = false;
                for (int i = 0; i < entries.size(); i++) {
                    TlvEntry tlvEntry = (TlvEntry) entries.elementAt(i);
                    // Unknown tags are skipped. A repeated tag is applied again and the later
                    // value wins, except tag 17, which adds one application per occurrence.
                    switch (tlvEntry.tag) {
                        case (byte) 1:
                            // Tag 1 holds only the first 3 serial characters; parseExtended
                            // appends the other 7 from state tag 47.
                            digipassActivator.properties.serialNumber = readString(tlvEntry, 3, -4003);
                            break;
                        case (byte) 2:
                            digipassActivator.properties.masterKey = readBytes(tlvEntry, 16, -4003);
                            break;
                        case (byte) 3:
                            digipassActivator.properties.flagTag3 = readBoolean(tlvEntry, -4003);
                            break;
                        case (byte) 4:
                            digipassActivator.properties.valueTag4 = readUnsignedByte(tlvEntry, 1, 255, -4003);
                            break;
                        case (byte) 5:
                            digipassActivator.properties.valueTag5 = readUnsignedByte(tlvEntry, 1, 255, -4003);
                            break;
                        case (byte) 6:
                            digipassActivator.properties.flagTag6 = readBoolean(tlvEntry, -4003);
                            break;
                        case (byte) 7:
                            digipassActivator.properties.rejectTrivial = readBoolean(tlvEntry, -4003);
                            break;
                        case (byte) 8:
                            digipassActivator.properties.passwordFatal = readByte(tlvEntry, 1, 9, -4003);
                            break;
                        case (byte) 9:
                            digipassActivator.properties.iterations = readUnsignedByte(tlvEntry, 0, 255, -4003);
                            break;
                        case (byte) 10:
                            digipassActivator.properties.penaltyAction = readByte(tlvEntry, 0, 1, -4003);
                            break;
                        case (byte) 11:
                            digipassActivator.properties.checkMode = readByte(tlvEntry, 0, 2, -4003);
                            break;
                        case (byte) 12:
                            digipassActivator.properties.highSecurity = readBoolean(tlvEntry, -4003);
                            break;
                        case (byte) 13:
                            digipassActivator.properties.dpPlusHighSecurity = readBoolean(tlvEntry, -4003);
                            break;
                        case (byte) 14:
                            digipassActivator.properties.activationCodeFormatHexa = readBoolean(tlvEntry, -4003);
                            break;
                        case (byte) 15:
                            digipassActivator.properties.useChecksumForActivationCode = readBoolean(tlvEntry, -4003);
                            break;
                        case (byte) 16:
                            digipassActivator.properties.flagTag16 = readBoolean(tlvEntry, -4003);
                            break;
                        case (byte) 17:
                            // flagged is overwritten by each tag 17, so it reflects the dpPlus
                            // setting of the last application read.
                            flagged = parseSubEntry(tlvEntry.value, digipassActivator, false);
                            break;
                        case (byte) 56:
                            // readByte compares signed bytes: raw values 0x80..0xFF read as
                            // negative and fail the minimum of 0, so tag 56 accepts only 0..127
                            // despite the limit of 255.
                            digipassActivator.properties.valueTag56 = readByte(tlvEntry, 0, 255, -4003);
                            break;
                        case (byte) 60:
                            digipassActivator.properties.hasDefaultApplication = readBoolean(tlvEntry, -4003);
                            break;
                        case (byte) 61:
                            parseSubEntry(tlvEntry.value, digipassActivator, true);
                            break;
                        case (byte) 62:
                            digipassActivator.properties.valueTag62 = readByte(tlvEntry, 8, 32, -4003);
                            break;
                        case (byte) 70:
                            digipassActivator.properties.deviceIdDigitsNumber = readByte(tlvEntry, 3, 10, -4003);
                            break;
                        case (byte) 71:
                            digipassActivator.properties.multiDeviceActivationEnabled = readBoolean(tlvEntry, -4003);
                            break;
                        default:
                            break;
                    }
                }
                // The TLV layout carries no reactivation limit, so it is set to 0.
                digipassActivator.properties.reactivationFatal = (byte) 0;
                // Counts the required tags. Example: one dpPlus application and no default
                // application give 15 + 1 = 16 tags; two applications without dpPlus give 15 + 1 =
                // 16; adding a default application to either case makes 17.
                length = (baseTags.length + (flagged ? flaggedTags.length : 0)) + ((!flagged || digipassActivator.applicationCount > 1) ? unflaggedTags.length : 0);
                byte[] requiredTags = new byte[(digipassActivator.properties.hasDefaultApplication ? defaultApplicationTags.length : 0) + length];
                // requiredTags is filled in the same order and under the same conditions as the
                // count above, so the array ends with no unused zero slots.
                System.arraycopy(baseTags, 0, requiredTags, 0, baseTags.length);
                length = baseTags.length;
                if (flagged) {
                    System.arraycopy(flaggedTags, 0, requiredTags, length, flaggedTags.length);
                    length += flaggedTags.length;
                }
                if (!flagged || digipassActivator.applicationCount > 1) {
                    System.arraycopy(unflaggedTags, 0, requiredTags, length, unflaggedTags.length);
                    length += unflaggedTags.length;
                }
                if (digipassActivator.properties.hasDefaultApplication) {
                    System.arraycopy(defaultApplicationTags, 0, requiredTags, length, defaultApplicationTags.length);
                }
                // This runs after the loop so that applicationCount and hasDefaultApplication are
                // final; each tag in requiredTags must appear at least once.
                checkTags(entries, requiredTags, -4003);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Parses one application's nested TLV block into a new CodeDefinition and returns whether it
     * is dpPlus. A regular application takes the next slot and increments applicationCount, while
     * a default application goes to defaultApplication.
     */
    private static boolean parseSubEntry(byte[] data, DigipassActivator digipassActivator, boolean isDefault) throws DigipassException {
        byte[] requiredTags = new byte[]{(byte) 19, (byte) 18, (byte) 20, (byte) 21, (byte) 24, (byte) 23, (byte) 22, (byte) 41, (byte) 42, (byte) 43, (byte) 44};
        CodeDefinition codeDefinition = new CodeDefinition();
        if (isDefault) {
            // The definition is attached before parsing, so if a later read throws, it stays
            // attached with only some fields set.
            digipassActivator.defaultApplication = codeDefinition;
        } else {
            digipassActivator.getApplications()[digipassActivator.applicationCount++] = codeDefinition;
        }
        // Every data field starts with the range 0..16; tags 25-32 and 33-40 then override the
        // minimum and maximum of fields 0..7 one at a time.
        for (int i = 0; i < 8; i++) {
            codeDefinition.minLengths[i] = (byte) 0;
            codeDefinition.maxLengths[i] = (byte) 16;
        }
        Vector entries = splitTlv(data, 0, -4003);
        boolean flagged = false;
        for (int i = 0; i < entries.size(); i++) {
            TlvEntry tlvEntry = (TlvEntry) entries.elementAt(i);
            switch (tlvEntry.tag) {
                case (byte) 18:
                    codeDefinition.dpPlus = readBoolean(tlvEntry, -4003);
                    if (codeDefinition.dpPlus) {
                        flagged = true;
                        break;
                    }
                    break;
                case (byte) 19:
                    codeDefinition.enabled = readBoolean(tlvEntry, -4003);
                    break;
                case (byte) 20:
                    if (isDefault) {
                        // The default application always gets index 100, whatever tag 20 holds,
                        // while regular applications need 1..8. Tag 20 is still required in both
                        // cases.
                        codeDefinition.index = (byte) 100;
                        break;
                    }
                    codeDefinition.index = readByte(tlvEntry, 1, 8, -4003);
                    break;
                case (byte) 21:
                    codeDefinition.label = readString(tlvEntry, 12, -4003);
                    break;
                case (byte) 22:
                    codeDefinition.finalTripleDes = readBoolean(tlvEntry, -4003);
                    break;
                case (byte) 23:
                    // Tag 23 must be exactly four bytes, the flag word that decodeFlags expands.
                    codeDefinition.properties = decodeFlags(readBytes(tlvEntry, 4, -4003));
                    break;
                case (byte) 24:
                    codeDefinition.dataFieldNumber = readByte(tlvEntry, 0, 8, -4003);
                    break;
                case (byte) 25:
                    codeDefinition.minLengths[0] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 26:
                    codeDefinition.minLengths[1] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 27:
                    codeDefinition.minLengths[2] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 28:
                    codeDefinition.minLengths[3] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 29:
                    codeDefinition.minLengths[4] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 30:
                    codeDefinition.minLengths[5] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 31:
                    codeDefinition.minLengths[6] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 32:
                    codeDefinition.minLengths[7] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 33:
                    codeDefinition.maxLengths[0] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 34:
                    codeDefinition.maxLengths[1] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 35:
                    codeDefinition.maxLengths[2] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 36:
                    codeDefinition.maxLengths[3] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 37:
                    codeDefinition.maxLengths[4] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 38:
                    codeDefinition.maxLengths[5] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 39:
                    codeDefinition.maxLengths[6] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 40:
                    codeDefinition.maxLengths[7] = readByte(tlvEntry, 0, 16, -4003);
                    break;
                case (byte) 41:
                    // The response length must lie in 4..16 and the host code length in 0..10,
                    // both compared unsigned.
                    codeDefinition.responseLength = readUnsignedByte(tlvEntry, 4, 16, -4003);
                    break;
                case (byte) 42:
                    codeDefinition.hostCodeLength = readUnsignedByte(tlvEntry, 0, 10, -4003);
                    break;
                case (byte) 43:
                    codeDefinition.checkDigit = readBoolean(tlvEntry, -4003);
                    break;
                case (byte) 44:
                    codeDefinition.codeFormat = readByte(tlvEntry, 0, 2, -4003);
                    break;
                default:
                    break;
            }
        }
        // Eleven tags are required here, and classification runs only once they are all present.
        checkTags(entries, requiredTags, -4003);
        codeDefinition.category = DigipassActivator.classifyApplication(codeDefinition);
        return flagged;
    }

    /**
     * Parses a version 8 state record of top-level TLV entries into the activator's state and
     * per-application counters, then applies defaults tied to the state version.
     */
    private static void parseExtended(byte[] stateRecord, DigipassActivator digipassActivator) {
        try {
            byte[] requiredTags = new byte[]{(byte) 45, (byte) 46, (byte) 48, (byte) 49, (byte) 50, (byte) 51, (byte) 17};
            // flagTag59 defaults to true before the loop; tag 59 may override it, and state
            // versions below 3 reset it to false afterwards.
            digipassActivator.state.flagTag59 = true;
            Vector entries = splitTlv(stateRecord, 0, -4006);
            for (int i = 0; i < entries.size(); i++) {
                TlvEntry tlvEntry = (TlvEntry) entries.elementAt(i);
                switch (tlvEntry.tag) {
                    case (byte) 17:
                        // Tag 17 here holds an application's dynamic data, matched by index to an
                        // application already built from the static record, so parseTlvRecord must
                        // run first.
                        parseNestedEntry(tlvEntry.value, digipassActivator, false);
                        break;
                    case (byte) 45:
                        digipassActivator.state.stateVersion = readByte(tlvEntry, 1, 4, -4006);
                        break;
                    case (byte) 46:
                        digipassActivator.state.status = readByte(tlvEntry, 0, 4, -4006);
                        break;
                    case (byte) 47:
                        DigipassProperties applicationProperties = digipassActivator.properties;
                        // Appends the 7 state characters to the 3 from static tag 1. Tag 47 is not
                        // in requiredTags, so when it is absent the serial stays at 3 characters.
                        applicationProperties.serialNumber += readString(tlvEntry, 7, -4006);
                        break;
                    case (byte) 48:
                        digipassActivator.state.bytesTag48 = readBytes(tlvEntry, 4, -4006);
                        break;
                    case (byte) 49:
                        digipassActivator.state.attemptsLeft = readByte(tlvEntry, 0, 9, -4006);
                        break;
                    case (byte) 50:
                        digipassActivator.state.key2 = readBytes(tlvEntry, 16, -4006);
                        break;
                    case (byte) 51:
                        digipassActivator.state.bytesTag51 = readBytes(tlvEntry, 16, -4006);
                        break;
                    case (byte) 55:
                        digipassActivator.state.flagTag55 = readBoolean(tlvEntry, -4006);
                        break;
                    case (byte) 57:
                        digipassActivator.state.valueTag57 = readByte(tlvEntry, 1, 4, -4006);
                        break;
                    case (byte) 58:
                        digipassActivator.state.flagTag58 = readBoolean(tlvEntry, -4006);
                        break;
                    case (byte) 59:
                        digipassActivator.state.flagTag59 = readBoolean(tlvEntry, -4006);
                        break;
                    case (byte) 61:
                        parseNestedEntry(tlvEntry.value, digipassActivator, true);
                        break;
                    case (byte) 63:
                        digipassActivator.state.valueTag63 = readByte(tlvEntry, 1, 31, -4006);
                        break;
                    case (byte) 64:
                        digipassActivator.state.bytesTag64 = readBytes(tlvEntry, 16, -4006);
                        break;
                    case (byte) 65:
                        digipassActivator.state.valueTag65 = readByte(tlvEntry, 0, 99, -4006);
                        break;
                    case (byte) 66:
                        digipassActivator.state.bytesTag66 = readBytes(tlvEntry, 16, -4006);
                        break;
                    case (byte) 67:
                        // Tag 67 accepts only the value 0.
                        digipassActivator.state.valueTag67 = readByte(tlvEntry, 0, 0, -4006);
                        break;
                    case (byte) 69:
                        digipassActivator.state.flagTag69 = readBoolean(tlvEntry, -4006);
                        break;
                    default:
                        break;
                }
            }
            // The reactivation counter and the four key arrays are reset regardless of the record
            // content.
            digipassActivator.state.reactivationFatalCounter = (byte) 0;
            digipassActivator.state.secondaryKey = new byte[16];
            digipassActivator.state.primaryKey = new byte[16];
            digipassActivator.state.ocraKey = new byte[16];
            digipassActivator.state.payloadKey = new byte[16];
            // Seven tags are required, and tag 17 among them means at least one application state
            // entry must be present.
            checkTags(entries, requiredTags, -4006);
            // These defaults run after the loop, so for older state versions they override any
            // parsed tags 55, 57, 58 and 59.
            if (digipassActivator.state.stateVersion < (byte) 2) {
                digipassActivator.state.flagTag55 = digipassActivator.properties.flagTag3;
            }
            if (digipassActivator.state.stateVersion < (byte) 3) {
                digipassActivator.state.valueTag57 = (byte) 2;
                digipassActivator.state.flagTag58 = true;
                digipassActivator.state.flagTag59 = false;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads one nested state block (tags 20, 52, 53 and 54, all required) and writes its enabled
     * flag and two counters into the application with that index.
     */
    private static void parseNestedEntry(byte[] data, DigipassActivator digipassActivator, boolean isDefault) throws DigipassException {
        byte[] requiredTags = new byte[]{(byte) 20, (byte) 52, (byte) 54, (byte) 53};
        boolean enabled = false;
        byte index = (byte) 0;
        long valueTag53 = 0;
        long valueTag54 = 0;
        Vector entries = splitTlv(data, 0, -4006);
        for (int i = 0; i < entries.size(); i++) {
            TlvEntry tlvEntry = (TlvEntry) entries.elementAt(i);
            switch (tlvEntry.tag) {
                case (byte) 20:
                    if (!isDefault) {
                        // Regular entries need an index in 1..8, while a default entry maps to
                        // index 100 whatever tag 20 holds.
                        index = readByte(tlvEntry, 1, 8, -4006);
                        break;
                    }
                    index = (byte) 100;
                    break;
                case (byte) 52:
                    enabled = readBoolean(tlvEntry, -4006);
                    break;
                case (byte) 53:
                    valueTag53 = readLong(tlvEntry, 4, -4006);
                    break;
                case (byte) 54:
                    valueTag54 = readLong(tlvEntry, 4, -4006);
                    break;
                default:
                    break;
            }
        }
        checkTags(entries, requiredTags, -4006);
        // An index with no matching application fails with -4006.
        CodeDefinition application = digipassActivator.getApplication(index);
        if (application == null) {
            throw new DigipassException(-4006);
        }
        application.enabled = enabled;
        // Tag 54 becomes the event counter and tag 53 becomes valueTag53; writeNested emits them
        // with the same pairing.
        application.eventCounter = valueTag54;
        application.valueTag53 = valueTag53;
    }

    /**
     * Splits data, starting at offset, into entries of one tag byte, one unsigned length byte
     * (0..255) and that many value bytes, copying each value. Example: {17, 2, 0x0A, 0x0B} yields
     * one entry with tag 17 and value {0x0A, 0x0B}. Null or empty data gives an empty Vector.
     */
    private static Vector splitTlv(byte[] data, int offset, int error) {
        try {
            Vector vector = new Vector();
            if (!UtilitiesSDK.isNullOrEmpty(data)) {
                while (offset < data.length) {
                    TlvEntry tlvEntry = new TlvEntry();
                    int position = offset + 1;
                    tlvEntry.tag = data[offset];
                    // A tag with no length byte after it fails.
                    if (position >= data.length) {
                        throw new DigipassException(error);
                    }
                    tlvEntry.length = data[position] & 255;
                    position++;
                    // At least one byte must follow the length byte, so a zero-length entry in the
                    // very last two bytes fails even though its value would be empty.
                    if (position >= data.length) {
                        throw new DigipassException(error);
                    }
                    // A declared length that runs past the end fails instead of being truncated.
                    if ((tlvEntry.length + position) > data.length) {
                        throw new DigipassException(error);
                    }
                    tlvEntry.value = new byte[tlvEntry.length];
                    System.arraycopy(data, position, tlvEntry.value, 0, tlvEntry.length);
                    offset = position + tlvEntry.length;
                    vector.addElement(tlvEntry);
                }
            }
            return vector;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String readString(TlvEntry tlvEntry, int length, int error) throws DigipassException {
        // The bytes are decoded with the platform default charset after the exact length check.
        return new String(readBytes(tlvEntry, length, error));
    }

    /**
     * Returns the entry's own value array rather than a copy, so the field it is assigned to
     * shares that array with the entry.
     */
    private static byte[] readBytes(TlvEntry tlvEntry, int length, int error) throws DigipassException {
        if (tlvEntry.length != length) {
            throw new DigipassException(error);
        }
        return tlvEntry.value;
    }

    private static boolean readBoolean(TlvEntry tlvEntry, int error) throws DigipassException {
        // Only 0 and 1 are accepted; any other byte throws.
        return readByte(tlvEntry, 0, 1, error) != (byte) 0;
    }

    private static byte readByte(TlvEntry tlvEntry, int min, int max, int error) throws DigipassException {
        // The range check is on the signed byte, so raw values above 127 count as negative.
        byte readSingleByte = readSingleByte(tlvEntry, error);
        if (readSingleByte < min || readSingleByte > max) {
            throw new DigipassException(error);
        }
        return readSingleByte;
    }

    private static int readUnsignedByte(TlvEntry tlvEntry, int min, int max, int error) throws DigipassException {
        // The byte is compared as unsigned 0..255, and failures report -4003 whatever error is
        // passed.
        int readSingleByte = readSingleByte(tlvEntry, -4003) & 255;
        if (readSingleByte < min || readSingleByte > max) {
            throw new DigipassException(-4003);
        }
        return readSingleByte;
    }

    private static byte readSingleByte(TlvEntry tlvEntry, int error) throws DigipassException {
        if (tlvEntry.length != 1) {
            throw new DigipassException(error);
        }
        return tlvEntry.value[0];
    }

    private static long readLong(TlvEntry tlvEntry, int length, int error) throws DigipassException {
        // Reads exactly four bytes as an unsigned value through bytesToUnsignedInt; a wrong length
        // reports -4006 regardless of the length and error arguments.
        return CryptoHelper.bytesToUnsignedInt(readBytes(tlvEntry, 4, -4006));
    }

    private static void checkTags(Vector vector, byte[] requiredTags, int error) throws DigipassException {
        // Each required tag must occur at least once, while unknown and repeated tags pass. The
        // cost is the number of required tags times the number of entries.
        for (byte tag : requiredTags) {
            boolean found = false;
            for (int i = 0; i < vector.size(); i++) {
                if (tag == ((TlvEntry) vector.elementAt(i)).tag) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new DigipassException(error);
            }
        }
    }

    /**
     * Encodes only the dynamic state and counters, in the layout chosen by properties.version;
     * static properties are not written.
     */
    public static byte[] serialize(DigipassActivator digipassActivator) {
        byte[] result;
        if (digipassActivator.properties.version <= (byte) 7) {
            // Legacy output uses the same offsets that buildRecord reads from the state record.
            // Bytes 26..33, 38..41, 46..49 and 55 are never written and stay zero.
            byte[] output = new byte[56];
            output[0] = digipassActivator.state.stateVersion;
            output[1] = digipassActivator.state.status;
            // Writes serial characters 3..9, the part that came from the state record, so the
            // serial must encode to at least 10 bytes.
            System.arraycopy(digipassActivator.properties.serialNumber.getBytes(), 3, output, 2, 7);
            output[9] = digipassActivator.state.reactivationFatalCounter;
            System.arraycopy(digipassActivator.state.key2, 0, output, 10, 16);
            // The counters of applications 1 and 2 go to bytes 34..37 and 42..45.
            copyKeyPart(output, 1, 0, digipassActivator);
            copyKeyPart(output, 2, 8, digipassActivator);
            System.arraycopy(digipassActivator.state.bytesTag48, 0, output, 50, 4);
            output[54] = digipassActivator.state.attemptsLeft;
            result = output;
        } else {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The state version is written as 4 whatever stateVersion holds, so a later
            // parseExtended skips the defaults for versions below 3.
            writeByteField(byteArrayOutputStream, (byte) 45, 4);
            writeByteField(byteArrayOutputStream, (byte) 46, digipassActivator.state.status);
            writeBytesRange(byteArrayOutputStream, (byte) 47, digipassActivator.properties.serialNumber.getBytes(), 3, 7);
            writeBytesField(byteArrayOutputStream, (byte) 48, digipassActivator.state.bytesTag48);
            writeByteField(byteArrayOutputStream, (byte) 49, digipassActivator.state.attemptsLeft);
            writeBytesField(byteArrayOutputStream, (byte) 50, digipassActivator.state.key2);
            writeBytesField(byteArrayOutputStream, (byte) 51, digipassActivator.state.bytesTag51);
            writeByteField(byteArrayOutputStream, (byte) 55, digipassActivator.state.flagTag55 ? 1 : 0);
            writeByteField(byteArrayOutputStream, (byte) 57, digipassActivator.state.valueTag57);
            writeByteField(byteArrayOutputStream, (byte) 58, digipassActivator.state.flagTag58 ? 1 : 0);
            writeByteField(byteArrayOutputStream, (byte) 59, digipassActivator.state.flagTag59 ? 1 : 0);
            // Writes one tag 17 block per regular application, in slot order.
            for (int i = 0; i < digipassActivator.applicationCount; i++) {
                writeNested(byteArrayOutputStream, (byte) 17, digipassActivator.getApplications()[i]);
            }
            // Without a default application, state fields 63 to 67 on the passed activator are
            // reset before writing, so serialize also changes its argument.
            if (!digipassActivator.properties.hasDefaultApplication) {
                digipassActivator.state.valueTag63 = (byte) 1;
                digipassActivator.state.bytesTag64 = new byte[16];
                digipassActivator.state.valueTag65 = (byte) 0;
                digipassActivator.state.bytesTag66 = new byte[16];
                digipassActivator.state.valueTag67 = (byte) 0;
            }
            writeByteField(byteArrayOutputStream, (byte) 63, digipassActivator.state.valueTag63);
            writeBytesField(byteArrayOutputStream, (byte) 64, digipassActivator.state.bytesTag64);
            writeByteField(byteArrayOutputStream, (byte) 65, digipassActivator.state.valueTag65);
            writeBytesField(byteArrayOutputStream, (byte) 66, digipassActivator.state.bytesTag66);
            writeByteField(byteArrayOutputStream, (byte) 67, digipassActivator.state.valueTag67);
            writeByteField(byteArrayOutputStream, (byte) 69, digipassActivator.state.flagTag69 ? 1 : 0);
            // Tag 61 is always written, nested from defaultApplication.
            writeNested(byteArrayOutputStream, (byte) 61, digipassActivator.defaultApplication);
            result = byteArrayOutputStream.toByteArray();
        }
        return result;
    }

    private static void copyKeyPart(byte[] output, int index, int offset, DigipassActivator digipassActivator) {
        // Writes an application's event counter as four bytes at offset + 34 of the legacy state.
        System.arraycopy(CryptoHelper.longToBytes4(digipassActivator.getApplication(index).eventCounter), 0, output, offset + 34, 4);
    }

    private static void writeByteField(ByteArrayOutputStream byteArrayOutputStream, byte tag, int value) {
        // Writes a one-byte TLV field; ByteArrayOutputStream.write(int) keeps only the low 8 bits
        // of value.
        byteArrayOutputStream.write(tag);
        byteArrayOutputStream.write(1);
        byteArrayOutputStream.write(value);
    }

    private static void writeBytesField(ByteArrayOutputStream byteArrayOutputStream, byte tag, byte[] value) {
        writeBytesRange(byteArrayOutputStream, tag, value, 0, value.length);
    }

    private static void writeBytesRange(ByteArrayOutputStream byteArrayOutputStream, byte tag, byte[] value, int offset, int length) {
        byteArrayOutputStream.write(tag);
        // The length is written as a single byte, matching the one-byte length that splitTlv
        // reads.
        byteArrayOutputStream.write(length);
        byteArrayOutputStream.write(value, offset, length);
    }

    private static void writeNested(ByteArrayOutputStream byteArrayOutputStream, byte tag, CodeDefinition codeDefinition) {
        // Builds the block that parseNestedEntry reads: tags 20, 52, 54 and 53 take 3, 3, 6 and 6
        // bytes, so the nested length byte is 18.
        ByteArrayOutputStream nested = new ByteArrayOutputStream();
        writeByteField(nested, (byte) 20, codeDefinition.index);
        writeByteField(nested, (byte) 52, codeDefinition.enabled ? 1 : 0);
        writeBytesField(nested, (byte) 54, CryptoHelper.longToBytes4(codeDefinition.eventCounter));
        writeBytesField(nested, (byte) 53, CryptoHelper.longToBytes4(codeDefinition.valueTag53));
        byteArrayOutputStream.write(tag);
        byteArrayOutputStream.write(nested.size());
        byteArrayOutputStream.write(nested.toByteArray(), 0, nested.size());
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at run time, so no checked-exception rule
        // applies. The RuntimeException return type lets callers write throw sneakyThrow(thrown),
        // so each catch block ends for the compiler.
        throw (T) thrown;
    }

    /**
     * Holds one parsed TLV element; only splitTlv creates these.
     */
    static final class TlvEntry {
        byte tag;
        /**
         * The unsigned 0..255 value from the length byte, always equal to value.length.
         */
        int length;
        byte[] value;

        private TlvEntry() {
        }
    }
}
