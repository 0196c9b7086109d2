/*
 * Static helpers for the SDK: hex conversion, input checks, BouncyCastle block ciphers, digests,
 * PBKDF2, and a parser for hexadecimal secure channel messages. The crypto and parse methods
 * report bad input as a negative return code in their response object, with 0 on success. The
 * conversion helpers do no checks of their own, so malformed input reaches Integer.parseInt or a
 * null dereference.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Conversions, ciphers, hashes and the secure channel parser used by the SDK.
 * <p>
 * Mechanisms: 1 DES (a longer key uses its first 8 bytes), 2 triple DES, 3 AES. Modes: 1 ECB,
 * 2 CBC, 3 CFB and 4 CTR; a null IV is all zeros. ECB and CBC add no padding, so the data must be
 * whole blocks. Hash algorithms: 1 MD5, 2 SHA-1, 3 SHA-256.
 */
public final class UtilitiesSDK implements UtilitiesSDKConstants {

    /**
     * Only static members, so no instances are made.
     */
    private UtilitiesSDK() {
    }

    /**
     * Zero-fills the array in place; null is ignored.
     */
    public static void resetBytesArray(byte[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = 0;
            }
        }
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * True for null, for an empty array and for an array that holds only zeros.
     */
    public static boolean isNullOrEmpty(byte[] value) {
        if (value == null) {
            return true;
        }
        // An empty array skips the loop and returns true, the same as an all-zero one.
        for (byte b : value) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads pairs of characters. An odd trailing character is dropped because length / 2 rounds
     * down, so "ABC" gives the single byte 0xAB. A pair that is not hexadecimal throws
     * NumberFormatException, and "FF" parses to 255, which the cast stores as -1.
     */
    public static byte[] hexaToBytes(String hexa) {
        byte[] result = new byte[hexa.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hexa.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Upper-case hexadecimal, two characters a byte.
     */
    public static String bytesToHexa(byte[] bytes) {
        // toHexString of b & 0xFF gives one or two characters, and a single one is padded. So 0x0A
        // gives "0A" and the byte -1 gives "FF".
        StringBuffer sb = new StringBuffer();
        for (byte b : bytes) {
            String digit = Integer.toHexString(b & 0xFF).toUpperCase();
            if (digit.length() == 1) {
                sb.append('0');
            }
            sb.append(digit);
        }
        return sb.toString();
    }

    public static boolean isHexaDecimal(String value) {
        // The + needs at least one character, so the empty string is rejected along with null.
        return value != null && value.matches("[0-9A-Fa-f]+");
    }

    public static boolean isDecimal(String value) {
        // As with isHexaDecimal, the empty string and null both give false.
        return value != null && value.matches("[0-9]+");
    }

    public static UtilitiesSDKCryptoResponse encrypt(byte mechanism, byte mode, byte[] key, byte[] iv, byte[] data) {
        return crypt(true, mechanism, mode, key, iv, data);
    }

    public static UtilitiesSDKCryptoResponse decrypt(byte mechanism, byte mode, byte[] key, byte[] iv, byte[] data) {
        return crypt(false, mechanism, mode, key, iv, data);
    }

    /**
     * Checks run in a fixed order, and the first failure decides the code: -4251 mechanism, -4252
     * mode, -4253 null key, -4254 key length, -4255 null data, -4256 ECB or CBC data that is not
     * whole blocks, -4259 IV length. For example, AES in CBC with 20 bytes of data returns -4256.
     */
    private static UtilitiesSDKCryptoResponse crypt(boolean encrypt, byte mechanism, byte mode, byte[] key, byte[] iv, byte[] data) {
        BlockCipher engine;
        byte[] keyBytes = key;
        if (mechanism < 1 || mechanism > 3) {
            return new UtilitiesSDKCryptoResponse(-4251);
        }
        if (mode < 1 || mode > 4) {
            return new UtilitiesSDKCryptoResponse(-4252);
        }
        if (key == null) {
            return new UtilitiesSDKCryptoResponse(-4253);
        }
        // For DES the first 8 bytes are copied into a new array, so the zeroing at the end clears
        // only that copy.
        if (mechanism == 1) {
            if (key.length < 8) {
                return new UtilitiesSDKCryptoResponse(-4254);
            }
            keyBytes = new byte[8];
            System.arraycopy(key, 0, keyBytes, 0, 8);
            engine = new DESEngine();
        } else if (mechanism == 2) {
            // Triple DES takes a 16-byte two-key or a 24-byte three-key value. AES below takes 16,
            // 24 or 32 bytes.
            if (key.length != 16 && key.length != 24) {
                return new UtilitiesSDKCryptoResponse(-4254);
            }
            engine = new DESedeEngine();
        } else {
            if (key.length != 16 && key.length != 24 && key.length != 32) {
                return new UtilitiesSDKCryptoResponse(-4254);
            }
            engine = AESEngine.newInstance();
        }
        // The block size is 8 for DES and triple DES and 16 for AES. It sizes the zero IV and the
        // whole-block check.
        int blockSize = engine.getBlockSize();
        if (data == null) {
            return new UtilitiesSDKCryptoResponse(-4255);
        }
        // Modes 1 and 2 are ECB and CBC. CFB and CTR take any data length, including 0.
        if (mode <= 2 && data.length % blockSize != 0) {
            return new UtilitiesSDKCryptoResponse(-4256);
        }
        if (iv != null && iv.length != blockSize) {
            return new UtilitiesSDKCryptoResponse(-4259);
        }
        KeyParameter keyParameter = new KeyParameter(keyBytes);
        // A null IV becomes a zero block. ECB never reads these parameters, because it is
        // initialised with the bare key.
        ParametersWithIV parameters = new ParametersWithIV(keyParameter, iv == null ? new byte[blockSize] : iv);
        // The output is the same length as the input, since no padding is added or removed.
        byte[] output = new byte[data.length];
        if (mode <= 2) {
            BlockCipher cipher = mode == 1 ? engine : CBCBlockCipher.newInstance(engine);
            if (mode == 1) {
                cipher.init(encrypt, keyParameter);
            } else {
                cipher.init(encrypt, parameters);
            }
            // Each block is processed in place at the same offset in input and output.
            for (int offset = 0; offset < data.length; offset += blockSize) {
                cipher.processBlock(data, offset, output, offset);
            }
        } else {
            // CTR uses the block cipher forwards in both directions.
            StreamCipher cipher = mode == 3 ? CFBBlockCipher.newInstance(engine, blockSize * 8) : SICBlockCipher.newInstance(engine);
            // CFB runs in the requested direction with full-block feedback: 64 bits for DES, 128
            // for AES.
            cipher.init(mode == 3 ? encrypt : true, parameters);
            cipher.processBytes(data, 0, data.length, output, 0);
        }
        // Only the DES copy differs from the caller's key, so the caller's own key array is left
        // untouched.
        if (keyBytes != key) {
            resetBytesArray(keyBytes);
        }
        return new UtilitiesSDKCryptoResponse(0, output);
    }

    /**
     * An unknown algorithm gives null, which hash and deriveKey both report as -4251.
     */
    private static Digest newDigest(byte algorithm) {
        switch (algorithm) {
            case 1:
                return new MD5Digest();
            case 2:
                return new SHA1Digest();
            case 3:
                return new SHA256Digest();
            default:
                return null;
        }
    }

    /**
     * The algorithm is checked before the data, so a bad algorithm with null data returns -4251.
     * The output size follows the digest: 16, 20 or 32 bytes.
     */
    public static UtilitiesSDKCryptoResponse hash(byte algorithm, byte[] data) {
        Digest digest = newDigest(algorithm);
        if (digest == null) {
            return new UtilitiesSDKCryptoResponse(-4251);
        }
        if (data == null) {
            return new UtilitiesSDKCryptoResponse(-4255);
        }
        byte[] output = new byte[digest.getDigestSize()];
        digest.update(data, 0, data.length);
        digest.doFinal(output, 0);
        return new UtilitiesSDKCryptoResponse(0, output);
    }

    /**
     * PBKDF2 with HMAC over the given hash algorithm; keyLength is in bytes.
     */
    public static UtilitiesSDKCryptoResponse deriveKey(byte algorithm, byte[] password, byte[] salt, int iterations, int keyLength) {
        // The iteration count is passed to the generator unchecked. The key length is turned from
        // bytes to bits, so 16 gives a 128-bit key.
        Digest digest = newDigest(algorithm);
        if (digest == null) {
            return new UtilitiesSDKCryptoResponse(-4251);
        }
        if (password == null || salt == null) {
            return new UtilitiesSDKCryptoResponse(-4255);
        }
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(digest);
        generator.init(password, salt, iterations);
        return new UtilitiesSDKCryptoResponse(0, ((KeyParameter) generator.generateDerivedMacParameters(keyLength * 8)).getKey());
    }

    /**
     * Reads a hexadecimal message: protocol version, message type, protection type and encrypted
     * flag (one byte each), the 10-character serial number, an 8-byte nonce, a 2-byte big-endian
     * body length, the body, and an 8-byte authentication tag when the protection type is not 0.
     * Returns -4213 for a null or empty message, -4214 for a malformed one and -4215 when the
     * length does not match.
     */
    public static UtilitiesSDKSecureChannelParseResponse parseSecureChannelMessage(String message) {
        // The fixed header is 4 one-byte fields, a 10-byte serial, an 8-byte nonce and a 2-byte
        // length: 24 bytes in all.
        if (isNullOrEmpty(message)) {
            return new UtilitiesSDKSecureChannelParseResponse(-4213, null, null);
        }
        // An odd length is rejected before the character check, since half a byte cannot be read.
        if (message.length() % 2 != 0 || !isHexaDecimal(message)) {
            return new UtilitiesSDKSecureChannelParseResponse(-4214, null, null);
        }
        byte[] raw = hexaToBytes(message);
        // Fewer than 24 bytes cannot hold the header, which counts as a length mismatch.
        if (raw.length < 24) {
            return new UtilitiesSDKSecureChannelParseResponse(-4215, null, null);
        }
        // The protection type and the encrypted flag must each be 0 or 1. Any other value makes
        // the message malformed.
        if (raw[2] < 0 || raw[2] > 1 || raw[3] < 0 || raw[3] > 1) {
            return new UtilitiesSDKSecureChannelParseResponse(-4214, null, null);
        }
        // Bytes 22 and 23 form a big-endian body length, so 0x01 0x02 gives 258.
        int bodyLength = ((raw[22] & 0xFF) << 8) + (raw[23] & 0xFF);
        int tagLength = raw[2] == 0 ? 0 : 8;
        // The total must match exactly, so extra trailing bytes are rejected too. For example,
        // protection type 1 with a 4-byte body needs 24 + 4 + 8 = 36 bytes, or 72 hex characters.
        if (raw.length != 24 + bodyLength + tagLength) {
            return new UtilitiesSDKSecureChannelParseResponse(-4215, null, null);
        }
        // Upper-casing makes every hexadecimal field of the result upper case, whatever case the
        // input used.
        String hexa = message.toUpperCase();
        UtilitiesSDKSecureChannelMessage parsed = new UtilitiesSDKSecureChannelMessage();
        parsed.protocolVersion = raw[0];
        parsed.messageType = raw[1];
        parsed.protectionType = raw[2];
        parsed.encrypted = raw[3] == 1;
        // The serial is bytes 4 to 13, turned into characters with the platform default charset.
        parsed.serialNumber = new String(raw, 4, 10);
        // Character offsets are twice the byte offsets: the nonce's bytes 14 to 21 become
        // characters 28 to 43, and the body starts at byte 24, which is character 48.
        parsed.nonce = hexa.substring(28, 44);
        parsed.body = hexa.substring(48, 48 + bodyLength * 2);
        // The tag is the last 8 bytes, which is the last 16 characters.
        parsed.authenticationTag = tagLength == 0 ? null : hexa.substring(hexa.length() - 16);
        parsed.rawData = hexa;
        return new UtilitiesSDKSecureChannelParseResponse(0, parsed, null);
    }
}
