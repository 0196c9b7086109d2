/*
 * Checks a user PIN, or a seed string built from the master key and serial number, against a
 * 4-byte check value held in a DigipassActivator, and derives a 16-byte key that unwraps the
 * stored keys. The public entry points validate, changePin and restoreState rebuild the activator
 * from two byte arrays through PacketCodec and reject it when it is not usable. They then do their
 * work, serialise the changed state into the response and wipe secrets. validateAttempt and
 * computeResult pass a fresh key buffer to updateState, which moves older state versions to the
 * current wrapping scheme and leaves stateVersion at 4. rekey can run updateState first, so that
 * key2 and bytesTag51 are unwrapped with a key in that final form.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.DigipassException;
import com.cyvevex.digipass.sdk.models.DigipassModel;
import com.cyvevex.digipass.sdk.models.PacketCodec;
import com.cyvevex.digipass.sdk.responses.DigipassResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.io.ByteArrayOutputStream;

/**
 * Holds no instance state; every member apart from the nested KeyResponse is static.
 */
public final class PinValidator implements DigipassSDKConstants, DigipassModel {

    // Salt appended to the PIN and serial number before hashing
    private static final byte[] extraSalt = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Sets a new secret on an activator and derives its key. When flagTag3 is off and no PIN s is
     * given, a seed string stands in; otherwise s must pass checkLength. A sequential secret
     * returns -4028 only when both flagTag3 and rejectTrivial are set. On success the check value
     * is stored before updateState runs, and the response carries the filled 16-byte buffer with
     * code 0.
     */
    protected static KeyResponse computeResult(final String s, final DigipassActivator digipassActivator, final String s2) {
        boolean b;
        // b marks the older layouts, stateVersion 56 or not positive; these take the hex seed from
        // buildHexSeed instead of the hashed one.
        if (digipassActivator.state.stateVersion != 56 && digipassActivator.state.stateVersion > 0) {
            b = false;
        } else {
            b = true;
        }
        String string;
        if (!digipassActivator.properties.flagTag3 && UtilitiesSDK.isNullOrEmpty(s)) {
            if (b) {
                string = buildHexSeed(digipassActivator);
            } else {
                string = buildSeedString(digipassActivator);
            }
        }
        else {
            // A non-zero code from checkLength is returned unchanged, with no key.
            final int checkLength = checkLength(s, digipassActivator);
            if (checkLength != 0) {
                return new KeyResponse(checkLength, null);
            }
            string = s;
        }
        KeyResponse keyResponse;
        if (digipassActivator.properties.flagTag3 && digipassActivator.properties.rejectTrivial && isSequential(string)) {
            keyResponse = new KeyResponse(-4028, null);
        }
        else {
            // The check must be stored before updateState, which may overwrite bytesTag48 again in
            // its checkMode 1 branch.
            storeCheck(string, digipassActivator);
            final byte[] key = new byte[16];
            // flagTag59 lets deriveKeyBytes mix s2 into its input; it is raised only for
            // properties version above 7 and is never cleared here.
            if (!UtilitiesSDK.isNullOrEmpty(s2) && digipassActivator.properties.version > 7) {
                digipassActivator.state.flagTag59 = true;
            }
            // The original s, possibly empty, is passed along with the chosen string so that
            // updateState can tell whether the seed string was used.
            updateState(digipassActivator, s, string, key, s2);
            keyResponse = new KeyResponse(0, key);
        }
        return keyResponse;
    }

    /**
     * Joins the master key bytes at even indexes 0 to 10 as unpadded lowercase hex, so byte 0x05
     * gives "5" and 0xAB gives "ab"; the result is 6 to 12 characters long. masterKey must hold at
     * least 11 bytes.
     */
    private static String buildHexSeed(final DigipassActivator digipassActivator) {
        final byte[] seed = digipassActivator.properties.masterKey;
        return Integer.toHexString(seed[0] & 0xFF) + Integer.toHexString(seed[2] & 0xFF) + Integer.toHexString(seed[4] & 0xFF) + Integer.toHexString(seed[6] & 0xFF) + Integer.toHexString(seed[8] & 0xFF) + Integer.toHexString(seed[10] & 0xFF);
    }

    /**
     * Hashes, with hash type 3, the six even-indexed master key bytes 0 to 10 followed by the
     * first 10 bytes of the serial number, and returns the digest as hex. The serial number must
     * encode to at least 10 bytes, or the write throws IndexOutOfBoundsException. The input and
     * digest buffers are cleared once the hex string is built.
     */
    public static String buildSeedString(final DigipassActivator digipassActivator) {
        final byte[] seed = digipassActivator.properties.masterKey;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(seed[0]);
        byteArrayOutputStream.write(seed[2]);
        byteArrayOutputStream.write(seed[4]);
        byteArrayOutputStream.write(seed[6]);
        byteArrayOutputStream.write(seed[8]);
        byteArrayOutputStream.write(seed[10]);
        byteArrayOutputStream.write(digipassActivator.properties.serialNumber.getBytes(), 0, 10);
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        final byte[] outputData = UtilitiesSDK.hash((byte)3, byteArray).getOutputData();
        final String bytesToHexa = UtilitiesSDK.bytesToHexa(outputData);
        byteArrayOutputStream.reset();
        UtilitiesSDK.resetBytesArray(byteArray);
        UtilitiesSDK.resetBytesArray(outputData);
        return bytesToHexa;
    }

    /**
     * Returns -4025 for null, -4026 when shorter than valueTag4, -4027 when longer than valueTag5,
     * and 0 otherwise. Both bounds are inclusive, so with limits 4 and 8 a PIN of 4 or of 8
     * characters passes.
     */
    private static int checkLength(final String s, final DigipassActivator digipassActivator) {
        final int n = 0;
        int n2;
        if (s == null) {
            n2 = -4025;
        }
        else if (s.length() < digipassActivator.properties.valueTag4) {
            n2 = -4026;
        }
        else {
            n2 = n;
            if (s.length() > digipassActivator.properties.valueTag5) {
                n2 = -4027;
            }
        }
        return n2;
    }

    /**
     * Any null, empty or under-4-character string counts as trivial; a longer string is trivial
     * when isSequential finds a constant step.
     */
    public static boolean isTrivialPin(final String s) {
        boolean b = true;
        if (!UtilitiesSDK.isNullOrEmpty(s) && s.length() >= 4) {
            b = isSequential(s);
        }
        return b;
    }

    /**
     * True when every pair of neighbouring characters differs by the same amount. For all-digit
     * strings a step above 5 has 10 taken off and a step of -5 or less has 10 added, so
     * wrap-around counts: "9012" gives steps 9, -1, -1, and the 9 becomes -1. "1357" (steps -2) is
     * sequential; "1325" (-2, 1, -3) is not. Non-digit strings such as "abcd" are compared without
     * wrapping.
     */
    private static boolean isSequential(final String s) {
        boolean b = true;
        if (!UtilitiesSDK.isNullOrEmpty(s)) {
            final boolean decimal = UtilitiesSDK.isDecimal(s);
            final byte[] bytes = s.getBytes();
            // One entry per neighbouring pair; a one-character string gives an empty array, and
            // the comparison loop below then exits at once with true.
            final int[] array = new int[s.length() - 1];
            for (int i = 0; i < array.length; ++i) {
                array[i] = bytes[i] - bytes[i + 1];
                if (decimal) {
                    if (array[i] > 5) {
                        final int[] array2 = array;
                        final int n = i;
                        array2[n] -= 10;
                    }
                    else if (array[i] <= -5) {
                        final int[] array3 = array;
                        final int n2 = i;
                        array3[n2] += 10;
                    }
                }
            }
            UtilitiesSDK.resetBytesArray(bytes);
            int n3 = 0;
            // Stops at the first unequal pair of steps; reaching the end leaves b true.
            while (true) {
                b = true;
                if (n3 >= array.length - 1) {
                    break;
                }
                if (array[n3] != array[n3 + 1]) {
                    b = false;
                    break;
                }
                ++n3;
            }
        }
        return b;
    }

    /**
     * Only the first 4 bytes of the computed check are written, over the start of bytesTag48.
     */
    private static void storeCheck(final String s, final DigipassActivator digipassActivator) {
        final byte[] check = computeCheck(s, digipassActivator);
        System.arraycopy(check, 0, digipassActivator.state.bytesTag48, 0, 4);
    }

    /**
     * Builds the 4-byte value that validateAttempt compares. checkMode 1 keeps a single digit in
     * byte 0, checkMode 2 keeps the first 4 bytes of a type-1 hash of the string, and any other
     * mode leaves all 4 bytes at their initial value. Older states (version 56 or not positive)
     * take the raw digit sum mod 10, while others reduce it mod 32 first: a sum of 35 gives 5 in
     * the older form and 3 in the newer.
     */
    private static byte[] computeCheck(final String s, final DigipassActivator digipassActivator) {
        boolean b = false;
        if (digipassActivator.state.stateVersion == 56 || digipassActivator.state.stateVersion <= 0) {
            b = true;
        }
        final byte[] array = new byte[4];
        if (digipassActivator.properties.checkMode == 1) {
            byte b2;
            if (b) {
                b2 = (byte)(computeLuhn(s, false) % 10);
            }
            else {
                b2 = (byte)(computeLuhn(s, true) % 10);
            }
            array[0] = b2;
        }
        else if (digipassActivator.properties.checkMode == 2) {
            final byte[] bytes = s.getBytes();
            final byte[] outputData = UtilitiesSDK.hash((byte)1, bytes).getOutputData();
            UtilitiesSDK.resetBytesArray(bytes);
            System.arraycopy(outputData, 0, array, 0, array.length);
        }
        return array;
    }

    /**
     * The newer, mod-32 form of computeLuhn; updateState uses it to rewrite the check after moving
     * an old state.
     */
    private static int checkDigit(final String s) {
        return computeLuhn(s, true);
    }

    /**
     * Sums the digits from the left, doubling the first, third and every other alternate digit and
     * subtracting 9 from doubled values above 9: "1234" gives 2 + 2 + 6 + 4 = 14. With b set the
     * sum is reduced mod 32. Characters are read as offsets from '0', so non-digits add values
     * outside 0 to 9.
     */
    private static int computeLuhn(final String s, final boolean b) {
        final byte[] bytes = s.getBytes();
        int n = 1;
        int n2 = 0;
        for (int i = 0; i < bytes.length; ++i) {
            int n3 = bytes[i] - 48;
            if (n != 0) {
                n3 <<= 1;
                if (n3 > 9) {
                    n3 -= 9;
                }
            }
            n2 += n3;
            n ^= 1;
        }
        int n4;
        if (b) {
            n4 = n2 % 32;
        }
        else {
            n4 = n2;
        }
        return n4;
    }

    /**
     * Fixes the constant passed as s3 to deriveKeyBytes; changePin and updateState both derive
     * their wrapping keys through here.
     */
    private static byte[] deriveWithDefaultKey(final String s, final DigipassActivator digipassActivator, final String s2) {
        return deriveKeyBytes(s, digipassActivator, s2, "89C9A98D65151A55D8093E468709856BF13BC34B6954DB32B3B80C3A3E72E367835AD54CE2E5CFBBF4EE836F0D1D6B92E5AB7A14AD0DA28A769907F390C4D4E3");
    }

    /**
     * Hashes, with type 3, the concatenation of s2 (included only when flagTag59 is set and s2 is
     * non-empty), the serial number bytes, the master key and the hex-decoded s3. That digest is
     * then the salt for UtilitiesSDK.deriveKey type 3 over the bytes of s, which produces 16
     * bytes.
     */
    public static byte[] deriveKeyBytes(final String s, final DigipassActivator digipassActivator, String s2, final String s3) {
        if (!digipassActivator.state.flagTag59 || UtilitiesSDK.isNullOrEmpty(s2)) {
            s2 = "";
        }
        final byte[] bytes = s2.getBytes();
        final byte[] bytes2 = digipassActivator.properties.serialNumber.getBytes();
        final byte[] seed = digipassActivator.properties.masterKey;
        final byte[] hexaToBytes = UtilitiesSDK.hexaToBytes(s3);
        final byte[] array = new byte[bytes.length + bytes2.length + seed.length + hexaToBytes.length];
        System.arraycopy(bytes, 0, array, 0, bytes.length);
        int n = 0 + bytes.length;
        System.arraycopy(bytes2, 0, array, n, bytes2.length);
        int n2 = n + bytes2.length;
        System.arraycopy(seed, 0, array, n2, seed.length);
        System.arraycopy(hexaToBytes, 0, array, n2 + seed.length, hexaToBytes.length);
        final byte[] outputData = UtilitiesSDK.hash((byte)3, array).getOutputData();
        int n3 = digipassActivator.properties.iterations;
        int n4 = 0;
        int n5 = n3;
        // The iteration count is iterations times 10 to the power valueTag56: iterations 2 and
        // valueTag56 3 give 2000. A product of 0 is raised to 1, so deriveKey never receives a
        // zero count.
        while (n4 < digipassActivator.properties.valueTag56) {
            ++n4;
            n5 *= 10;
        }
        if (n5 == 0) {
            n5 = 1;
        }
        final byte[] outputData2 = UtilitiesSDK.deriveKey((byte)3, s.getBytes(), outputData, n5, 16).getOutputData();
        // The decoded constant, the concatenated input and the salt digest are cleared; the
        // returned key is left to the caller.
        UtilitiesSDK.resetBytesArray(hexaToBytes);
        UtilitiesSDK.resetBytesArray(array);
        UtilitiesSDK.resetBytesArray(outputData);
        return outputData2;
    }

    /**
     * Moves key2 (and the check) from the layout recorded in stateVersion to the current one. When
     * UtilitiesSDK.isNullOrEmpty judges the buffer array empty, it also fills that buffer with the
     * key that now wraps key2. The blocks run in order: version 56 passes through all four,
     * version 0 or below through the last three, versions 1 and 2 through the last two, and other
     * versions only through the final fill. s is the PIN as given, s2 the chosen secret, and s3
     * the optional extra input for deriveKeyBytes.
     */
    protected static void updateState(final DigipassActivator digipassActivator, final String s, final String s2, final byte[] array, final String s3) {
        final byte phase = digipassActivator.state.stateVersion;
        final boolean nullOrEmpty = UtilitiesSDK.isNullOrEmpty(array);
        // b holds only when both the buffer and s are empty, which is the case where the
        // buildSeedString result stands in for a PIN.
        final boolean b = nullOrEmpty && UtilitiesSDK.isNullOrEmpty(s);
        // Version 56 block: builds a 16-byte key from s2 and the serial number and encrypts it
        // iterations + 1 times under masterKey. It unwraps key2 with that key into primaryKey,
        // then rewraps the result under hashSeed(s2).
        if (phase == 56 && nullOrEmpty) {
            byte[] key = new byte[16];
            final StringBuffer sb = new StringBuffer(s2);
            // Doubles the text until it is longer than 10 characters: "1234" becomes "12345678"
            // and then 16 characters, and the first 10 bytes are used. An empty s2 stays empty,
            // and the 10-byte copy below then throws.
            for (int i = 1; i < 8; ++i) {
                sb.append(sb.toString());
                if (sb.length() > 10) {
                    break;
                }
            }
            final byte[] bytes = sb.toString().getBytes();
            System.arraycopy(bytes, 0, key, 0, 10);
            // Takes the serial number from its fourth character onward and copies all but its
            // first byte into key bytes 10 and up; a 10-character serial fills exactly bytes 10 to
            // 15.
            final String substring = digipassActivator.properties.serialNumber.substring(3);
            System.arraycopy(substring.getBytes(), 1, key, 10, substring.length() - 1);
            for (int j = 0; j <= digipassActivator.properties.iterations; ++j) {
                key = UtilitiesSDK.encrypt((byte)2, (byte)2, digipassActivator.properties.masterKey, null, key).getOutputData();
            }
            UtilitiesSDK.resetBytesArray(bytes);
            final byte[] hashSeed = hashSeed(s2, digipassActivator);
            final byte[] outputData = UtilitiesSDK.decrypt((byte)1, (byte)2, key, null, digipassActivator.state.key2).getOutputData();
            System.arraycopy(outputData, 0, digipassActivator.state.primaryKey, 0, 16);
            System.arraycopy(UtilitiesSDK.encrypt((byte)1, (byte)2, hashSeed, null, outputData).getOutputData(), 0, digipassActivator.state.key2, 0, 16);
            UtilitiesSDK.resetBytesArray(outputData);
            UtilitiesSDK.resetBytesArray(key);
            UtilitiesSDK.resetBytesArray(hashSeed);
        }
        // Version 56 or non-positive block: key2 is unwrapped with the first 8 bytes of the buffer
        // under cipher type 1, then rewrapped under the full 16-byte buffer with type 3.
        if (phase == 56 || phase <= 0) {
            String s4;
            if (b) {
                s4 = buildSeedString(digipassActivator);
                // The check for the seed string is stored here in the form the current version
                // expects; with checkMode 1 it is rewritten further down.
                storeCheck(s4, digipassActivator);
            }
            else {
                s4 = s;
            }
            // An empty buffer is seeded with hashSeed(s2), the older wrapping key, so that key2
            // can be unwrapped.
            if (nullOrEmpty) {
                final byte[] hashSeed2 = hashSeed(s2, digipassActivator);
                System.arraycopy(hashSeed2, 0, array, 0, hashSeed2.length);
                UtilitiesSDK.resetBytesArray(hashSeed2);
            }
            // Only the first 8 bytes of the buffer serve as the type-1 key.
            final byte[] subArray = com.cyvevex.digipass.sdk.obfuscated.OcraGenerator.CryptoHelper.subArray(array, 0, 8);
            final byte[] outputData2 = UtilitiesSDK.decrypt((byte)1, (byte)2, subArray, null, digipassActivator.state.key2).getOutputData();
            UtilitiesSDK.resetBytesArray(subArray);
            // In the seed-string case the rewrap key becomes hashSeed of the seed string before
            // encrypting.
            if (b) {
                final byte[] hashSeed3 = hashSeed(s4, digipassActivator);
                System.arraycopy(hashSeed3, 0, array, 0, hashSeed3.length);
                UtilitiesSDK.resetBytesArray(hashSeed3);
            }
            final byte[] outputData3 = UtilitiesSDK.encrypt((byte)3, (byte)2, array, null, outputData2).getOutputData();
            System.arraycopy(outputData2, 0, digipassActivator.state.primaryKey, 0, 16);
            System.arraycopy(outputData3, 0, digipassActivator.state.key2, 0, 16);
            UtilitiesSDK.resetBytesArray(outputData2);
            // With checkMode 1 the check digit is rewritten in the mod-32 form that computeCheck
            // uses once stateVersion has moved past these layouts.
            if (nullOrEmpty && digipassActivator.properties.checkMode == 1) {
                final byte[] array2 = new byte[4];
                array2[0] = (byte)(checkDigit(s4) % 10);
                System.arraycopy(array2, 0, digipassActivator.state.bytesTag48, 0, 4);
            }
        }
        // Version 56 or below 3: moves the wrapping of key2 and bytesTag51 from hashSeed to the
        // deriveKeyBytes key, without another updateState pass.
        if (phase == 56 || phase < 3) {
            if (nullOrEmpty) {
                String hashSeed4;
                if (b) {
                    hashSeed4 = buildSeedString(digipassActivator);
                }
                else {
                    hashSeed4 = s;
                }
                final byte[] hashSeed5 = hashSeed(hashSeed4, digipassActivator);
                final byte[] deriveWithDefaultKey = deriveWithDefaultKey(hashSeed4, digipassActivator, s3);
                rekey(digipassActivator, hashSeed5, deriveWithDefaultKey, false);
                UtilitiesSDK.resetBytesArray(hashSeed5);
                UtilitiesSDK.resetBytesArray(deriveWithDefaultKey);
            }
        }
        // Whatever the version, an empty buffer ends up holding the deriveKeyBytes key for the
        // secret, which is what now unwraps key2.
        if (nullOrEmpty) {
            String string;
            if (b) {
                string = buildSeedString(digipassActivator);
            }
            else {
                string = s;
            }
            final byte[] deriveWithDefaultKey2 = deriveWithDefaultKey(string, digipassActivator, s3);
            System.arraycopy(deriveWithDefaultKey2, 0, array, 0, deriveWithDefaultKey2.length);
            UtilitiesSDK.resetBytesArray(deriveWithDefaultKey2);
        }
        // Version 4 matches none of the migration blocks above, so later calls only do the final
        // fill.
        digipassActivator.state.stateVersion = 4;
    }

    /**
     * Hashes s, the first 10 serial number bytes and extraSalt with hash type 3, iterations + 1
     * times, feeding each digest back in, and returns the first 16 bytes; iterations 0 gives a
     * single hash. The hash output must be at least 16 bytes long for the final copy.
     */
    private static byte[] hashSeed(final String s, final DigipassActivator digipassActivator) {
        final byte[] array = new byte[s.length() + 10 + com.cyvevex.digipass.sdk.obfuscated.PinValidator.extraSalt.length];
        final byte[] bytes = s.getBytes();
        System.arraycopy(bytes, 0, array, 0, s.length());
        int n = 0 + s.length();
        System.arraycopy(digipassActivator.properties.serialNumber.getBytes(), 0, array, n, 10);
        System.arraycopy(com.cyvevex.digipass.sdk.obfuscated.PinValidator.extraSalt, 0, array, n + 10, com.cyvevex.digipass.sdk.obfuscated.PinValidator.extraSalt.length);
        byte[] array2 = array;
        for (int i = 0; i < digipassActivator.properties.iterations + 1; ++i) {
            array2 = UtilitiesSDK.hash((byte)3, array2).getOutputData();
        }
        final byte[] array3 = new byte[16];
        System.arraycopy(array2, 0, array3, 0, array3.length);
        UtilitiesSDK.resetBytesArray(array2);
        UtilitiesSDK.resetBytesArray(bytes);
        return array3;
    }

    /**
     * Checks a PIN or seed against the state packed in the two arrays and returns the key from
     * validateAttempt together with the serialised state. A state that is not usable gives -4031,
     * a DigipassException maps to its own code, and any other exception is logged and gives -4999.
     * Secrets are wiped only after the response has serialised the state.
     */
    public static ValidationResponse validate(final byte[] array, final byte[] array2, final String s, final String s2) {
        try {
            final DigipassActivator buildFromPair = PacketCodec.buildFromPair(array, array2);
            if (!buildFromPair.isUsable()) {
                buildFromPair.wipeSecrets();
                return new ValidationResponse(-4031, buildFromPair.state.status, PacketCodec.serialize(buildFromPair), 0, null);
            }
            final ValidationResponse validationAttempt = validateAttempt(s, buildFromPair, s2);
            buildFromPair.wipeSecrets();
            return validationAttempt;
        }
        catch (DigipassException ex) {
            return new ValidationResponse(ex.getErrorCode());
        }
        catch (Exception ex2) {
            Logger.logError("Unknown error", ex2);
            return new ValidationResponse(-4999, ex2);
        }
    }

    /**
     * Chooses the secret, compares its check with bytesTag48 and, on a match or a non-wiping
     * penalty, derives the key through updateState. With properties version 7 or lower, a PIN is
     * required when flagTag3 is set or when one is given; otherwise the master-key seed string is
     * used. Above version 7 flagTag55 alone decides: when set a PIN is required, and when clear a
     * supplied PIN is refused with -4066.
     */
    protected static ValidationResponse validateAttempt(final String s, final DigipassActivator digipassActivator, final String s2) {
        // b picks the hex seed for stateVersion 56 or not positive, and the hashed seed string
        // otherwise.
        boolean b = digipassActivator.state.stateVersion == 56 || digipassActivator.state.stateVersion <= 0;
        String s3;
        if (digipassActivator.properties.version <= 7) {
            if (digipassActivator.properties.flagTag3 || !UtilitiesSDK.isNullOrEmpty(s)) {
                final int checkLength = checkLength(s, digipassActivator);
                if (checkLength != 0) {
                    return buildResponse(checkLength, digipassActivator);
                }
                s3 = s;
            }
            else if (!UtilitiesSDK.isNullOrEmpty(s)) {
                return buildResponse(-4066, digipassActivator);
            }
            else if (b) {
                s3 = buildHexSeed(digipassActivator);
            }
            else {
                s3 = buildSeedString(digipassActivator);
            }
        }
        else {
            if (digipassActivator.state.flagTag55) {
                final int checkLength2 = checkLength(s, digipassActivator);
                if (checkLength2 != 0) {
                    return buildResponse(checkLength2, digipassActivator);
                }
                s3 = s;
            }
            else {
                if (!UtilitiesSDK.isNullOrEmpty(s)) {
                    return buildResponse(-4066, digipassActivator);
                }
                if (b) {
                    s3 = buildHexSeed(digipassActivator);
                }
                else {
                    s3 = buildSeedString(digipassActivator);
                }
            }
        }
        final byte[] computeCheck = computeCheck(s3, digipassActivator);
        final byte[] checkBytes = digipassActivator.state.bytesTag48;
        int n2 = 0;
        boolean b2;
        // Compares all 4 check bytes; the first mismatch ends the loop with b2 false.
        while (true) {
            if (n2 < computeCheck.length) {
                if (computeCheck[n2] != checkBytes[n2]) {
                    b2 = false;
                    break;
                }
                ++n2;
            }
            else {
                b2 = true;
                break;
            }
        }
        // A match restores the attempt counter to passwordFatal and sets status 1.
        if (b2) {
            digipassActivator.state.status = 1;
            digipassActivator.state.attemptsLeft = digipassActivator.properties.passwordFatal;
        }
        else {
            // While attempts remain, the counter drops by one and -4029 returns the new count, so
            // 3 becomes 2. The change persists only through the serialised state in the response.
            if (digipassActivator.state.attemptsLeft != 0) {
                final DigipassActivator digipassActivator2 = digipassActivator;
                --digipassActivator2.state.attemptsLeft;
                return new ValidationResponse(-4029, digipassActivator.state.status, PacketCodec.serialize(digipassActivator), digipassActivator.state.attemptsLeft, null);
            }
            // Out of attempts: penaltyAction 0 wipes secrets and sets status 2 before serialising,
            // so the returned state no longer holds them. Any other action sets status 3 and
            // continues to key derivation.
            if (digipassActivator.properties.penaltyAction == 0) {
                digipassActivator.wipeSecrets();
                digipassActivator.state.status = 2;
                return buildResponse(-4030, digipassActivator);
            }
            digipassActivator.state.status = 3;
        }
        // updateState fills this buffer, which is returned as the encryption key and which
        // changePin also uses as the old wrapping key.
        final byte[] array = new byte[16];
        updateState(digipassActivator, s, s3, array, s2);
        return new ValidationResponse(0, digipassActivator.state.status, PacketCodec.serialize(digipassActivator), 0, array);
    }

    /**
     * Validates the old PIN s, then checks the new PIN s2, stores its check and rewraps key2 and
     * bytesTag51 from the validation key to a key derived from s2 and s3. With rejectTrivial set,
     * a new PIN that is sequential or equal to the old one gives -4028. A failed validation
     * returns its code together with the attempts left. On success flagTag55 is set, so later
     * validations above version 7 demand a PIN.
     */
    public static GenericResponse changePin(final byte[] array, final byte[] array2, final String s, final String s2, final String s3) {
        try {
            final DigipassActivator buildFromPair = PacketCodec.buildFromPair(array, array2);
            if (!buildFromPair.isUsable()) {
                buildFromPair.wipeSecrets();
                return new GenericResponse(-4031, buildFromPair.state.status, PacketCodec.serialize(buildFromPair));
            }
            final ValidationResponse validateAttempt = validateAttempt(s, buildFromPair, s3);
            if (validateAttempt.getReturnCode() != 0) {
                final GenericResponse failedResponse = new GenericResponse(validateAttempt.getReturnCode(), buildFromPair.state.status, PacketCodec.serialize(buildFromPair), validateAttempt.getAttemptLeft());
                buildFromPair.wipeSecrets();
                return failedResponse;
            }
            final int checkLength = checkLength(s2, buildFromPair);
            if (checkLength != 0) {
                final GenericResponse lengthResponse = new GenericResponse(checkLength, buildFromPair.state.status, PacketCodec.serialize(buildFromPair));
                buildFromPair.wipeSecrets();
                return lengthResponse;
            }
            if (buildFromPair.properties.rejectTrivial) {
                boolean b = false;
                if (isSequential(s2) || s2.equals(s)) {
                    b = true;
                }
                if (b) {
                    final GenericResponse trivialResponse = new GenericResponse(-4028, buildFromPair.state.status, PacketCodec.serialize(buildFromPair));
                    buildFromPair.wipeSecrets();
                    return trivialResponse;
                }
            }
            // The new check is stored before rekey; the updateState pass inside rekey skips
            // migration because validateAttempt has already set stateVersion to 4.
            storeCheck(s2, buildFromPair);
            final byte[] deriveWithDefaultKey = deriveWithDefaultKey(s2, buildFromPair, s3);
            rekey(buildFromPair, validateAttempt.getEncryptionKey(), deriveWithDefaultKey, true);
            buildFromPair.state.flagTag55 = true;
            final GenericResponse genericResponse = new GenericResponse(0, buildFromPair.state.status, PacketCodec.serialize(buildFromPair));
            UtilitiesSDK.resetBytesArray(deriveWithDefaultKey);
            buildFromPair.wipeSecrets();
            return genericResponse;
        }
        catch (DigipassException ex) {
            return new GenericResponse(ex.getErrorCode());
        }
        catch (Exception ex2) {
            Logger.logError("Unknown error", ex2);
            return new GenericResponse(-4999, ex2);
        }
    }

    /**
     * Rewraps key2 and bytesTag51 from the old key array3 to the new key array4 once both pass
     * DigipassActivator.checkKeyLength. rekey first runs updateState with array3, so an older
     * state is moved to the current layout. Returns -4031 for an unusable state and the same
     * exception codes as validate.
     */
    public static GenericResponse restoreState(final byte[] array, final byte[] array2, final byte[] array3, final byte[] array4) {
        try {
            final int checkKeyLength = DigipassActivator.checkKeyLength(array3);
            if (checkKeyLength != 0) {
                return new GenericResponse(checkKeyLength);
            }
            final int checkKeyLength2 = DigipassActivator.checkKeyLength(array4);
            if (checkKeyLength2 != 0) {
                return new GenericResponse(checkKeyLength2);
            }
            final DigipassActivator buildFromPair = PacketCodec.buildFromPair(array, array2);
            if (!buildFromPair.isUsable()) {
                buildFromPair.wipeSecrets();
                return new GenericResponse(-4031, buildFromPair.state.status, PacketCodec.serialize(buildFromPair));
            }
            rekey(buildFromPair, array3, array4, true);
            final GenericResponse genericResponse = new GenericResponse(0, buildFromPair.state.status, PacketCodec.serialize(buildFromPair));
            buildFromPair.wipeSecrets();
            return genericResponse;
        }
        catch (DigipassException ex) {
            return new GenericResponse(ex.getErrorCode());
        }
        catch (Exception ex2) {
            Logger.logError("Unknown error", ex2);
            return new GenericResponse(-4999, ex2);
        }
    }

    /**
     * Unwraps key2 into primaryKey and bytesTag51 into secondaryKey with the old key array, then
     * stores both rewrapped under array2, all with cipher type 3. With b set, updateState runs
     * first with null strings and array as its buffer, so the state is in the current layout
     * before unwrapping.
     */
    private static void rekey(final DigipassActivator digipassActivator, final byte[] array, final byte[] array2, final boolean b) {
        if (b) {
            updateState(digipassActivator, null, null, array, null);
        }
        final byte[] outputData = UtilitiesSDK.decrypt((byte)3, (byte)2, array, null, digipassActivator.state.key2).getOutputData();
        System.arraycopy(outputData, 0, digipassActivator.state.primaryKey, 0, 16);
        final byte[] outputData2 = UtilitiesSDK.decrypt((byte)3, (byte)2, array, null, digipassActivator.state.bytesTag51).getOutputData();
        System.arraycopy(outputData2, 0, digipassActivator.state.secondaryKey, 0, 16);
        final byte[] outputData3 = UtilitiesSDK.encrypt((byte)3, (byte)2, array2, null, outputData).getOutputData();
        final byte[] outputData4 = UtilitiesSDK.encrypt((byte)3, (byte)2, array2, null, outputData2).getOutputData();
        System.arraycopy(outputData3, 0, digipassActivator.state.key2, 0, 16);
        System.arraycopy(outputData4, 0, digipassActivator.state.bytesTag51, 0, 16);
        // The plain copies are cleared here; primaryKey and secondaryKey still hold the keys until
        // wipeSecrets.
        UtilitiesSDK.resetBytesArray(outputData);
        UtilitiesSDK.resetBytesArray(outputData2);
    }

    /**
     * Error response with zero attempts and no key; the state is serialised in whatever form it
     * has at the call.
     */
    private static ValidationResponse buildResponse(final int n, final DigipassActivator digipassActivator) {
        return new ValidationResponse(n, digipassActivator.state.status, PacketCodec.serialize(digipassActivator), 0, null);
    }

    /**
     * Pairs a return code with the 16-byte key from computeResult; the key is null for every
     * non-zero code returned there.
     */
    public static final class KeyResponse extends DigipassResponse
    {
        byte[] key;

        public KeyResponse(final int n, final byte[] key) {
            super(n);
            this.key = key;
        }
    }
}
