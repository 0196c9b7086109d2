/*
 * Supplies shared fixtures for the SDK tests: record builders in both layouts, the activation
 * code, reference OTPs and byte helpers. Both record builders embed PREFIX and MASTER_KEY.
 * activationCode encrypts APP_KEY under the master key with an IV built from the full serial, so
 * activating with SUFFIX and that code should yield APP_KEY. eventOtp then uses APP_KEY to compute
 * expected OTPs with the JDK cipher.
 */
package com.cyvevex.digipass.sdk;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds static vectors in the two record layouts that PacketCodec reads, activation codes for
 * them, and reference cipher results computed with the JDK.
 */
final class SdkVectors {
    static final String PREFIX = "123";
    static final String SUFFIX = "4567890";
    /**
     * The 16-byte master key written into both layouts; tripleKey stretches it to 24 bytes for
     * DESede.
     */
    static final byte[] MASTER_KEY = hex("00112233445566778899AABBCCDDEEFF");
    // An application key half with odd DES parity.
    static final byte[] APP_KEY = hex("0123456789ABCDEF");
    /**
     * Flags that are ORed into an application's codeword, which both builders write as four
     * big-endian bytes.
     */
    static final int EVENT = 0x2000;
    static final int DERIVABLE = 0x2000000;

    private SdkVectors() {
    }

    /** Fixed 56-byte layout: app 1 uses the codeword and digits given, app 2 is event based. */
    static byte[] fixedRecord(int version, int checkMode, int codeword, int digits) {
        // Bytes not written stay 0. PREFIX fills bytes 2 to 4 and the master key bytes 5 to 20.
        // Every other value is fixed, so only the four arguments vary between calls.
        byte[] r = new byte[56];
        r[0] = 56;
        r[1] = (byte) version;
        System.arraycopy(PREFIX.getBytes(), 0, r, 2, 3);
        System.arraycopy(MASTER_KEY, 0, r, 5, 16);
        r[21] = 27;
        r[23] = (byte) checkMode;
        r[24] = 4;
        r[26] = 3;
        r[27] = 15;
        r[28] = 10;
        r[29] = 1;
        // putInt is big-endian, so EVENT 0x2000 lands as 00 00 20 00 in bytes 31 to 34.
        putInt(r, 31, codeword);
        r[36] = (byte) digits;
        r[38] = 1;
        putInt(r, 40, EVENT);
        r[45] = 8;
        r[47] = 1;
        r[50] = 3;
        return r;
    }

    /** TLV layout (version 8): MD5 password check, token derivation, one application. */
    static byte[] tlvRecord(int codeword, int deviceIdDigits) {
        // Each field is one tag byte, one length byte, then the value.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        tlv(b, 1, PREFIX.getBytes());
        tlv(b, 2, MASTER_KEY);
        // Single-byte fields as tag and value pairs, written in this order.
        int[][] bytes = {{3, 1}, {4, 4}, {5, 8}, {6, 0}, {7, 0}, {8, 3}, {9, 1}, {10, 0}, {11, 2}, {12, 0}, {14, 1}, {15, 0}, {16, 1}};
        for (int[] t : bytes) {
            tlv(b, t[0], new byte[]{(byte) t[1]});
        }
        // Tag 70 is written only for a non-zero argument, so 0 leaves it out.
        if (deviceIdDigits != 0) {
            tlv(b, 70, new byte[]{(byte) deviceIdDigits});
        }
        // The application's fields go into their own stream and are nested as the value of tag 17.
        ByteArrayOutputStream app = new ByteArrayOutputStream();
        int[][] appBytes = {{19, 1}, {18, 0}, {20, 1}, {24, 0}, {22, 0}, {41, 6}, {42, 0}, {43, 0}, {44, 0}};
        for (int[] t : appBytes) {
            tlv(app, t[0], new byte[]{(byte) t[1]});
        }
        tlv(app, 21, "APPLICATION1".getBytes());
        byte[] cw = new byte[4];
        putInt(cw, 0, codeword);
        tlv(app, 23, cw);
        tlv(b, 17, app.toByteArray());
        byte[] body = b.toByteArray();
        // Four-byte header: byte 0 stays 0, byte 1 holds version 8, and bytes 2 and 3 hold the
        // body length high byte first, so the body must stay under 65536 bytes.
        byte[] r = new byte[body.length + 4];
        r[1] = 8;
        r[2] = (byte) (body.length >> 8);
        r[3] = (byte) body.length;
        System.arraycopy(body, 0, r, 4, body.length);
        return r;
    }

    /** The activation code that decrypts, under the master key, to APP_KEY. */
    static String activationCode() throws Exception {
        byte[] s = (PREFIX + SUFFIX).getBytes();
        // The eight IV bytes come from the ten ASCII serial characters: the first three, the sums
        // of pairs 3+4, 5+6 and 7+8, then characters 8 and 9. For 1234567890 the first sum is
        // '4'+'5' = 0x34+0x35 = 0x69.
        byte[] iv = {s[0], s[1], s[2], (byte) (s[3] + s[4]), (byte) (s[5] + s[6]), (byte) (s[7] + s[8]), s[8], s[9]};
        // APP_KEY is one 8-byte block, so NoPadding gives one block and a code of 16 hex digits.
        return toHex(crypt("DESede/CBC/NoPadding", tripleKey(MASTER_KEY), iv, APP_KEY, true));
    }

    /** The 16-byte key stored at activation: APP_KEY, then the activation code encrypted again. */
    static byte[] storedAppKey(boolean parity) throws Exception {
        byte[] s = (PREFIX + SUFFIX).getBytes();
        byte[] iv = {s[0], s[1], s[2], (byte) (s[3] + s[4]), (byte) (s[5] + s[6]), (byte) (s[7] + s[8]), s[8], s[9]};
        // The activation code's own bytes are encrypted a second time with the same key and IV.
        byte[] second = crypt("DESede/CBC/NoPadding", tripleKey(MASTER_KEY), iv, hex(activationCode()), true);
        if (parity) {
            for (int i = 0; i < 8; i++) {
                // Keeps the top seven bits and sets the low bit so the byte has an odd number of
                // ones. For example, 0x00 becomes 0x01 and 0x03 becomes 0x02.
                second[i] = (byte) ((second[i] & 0xFE) | (Integer.bitCount(second[i] & 0xFE) % 2 == 0 ? 1 : 0));
            }
        }
        byte[] key = new byte[16];
        System.arraycopy(APP_KEY, 0, key, 0, 8);
        System.arraycopy(second, 0, key, 8, 8);
        return key;
    }

    /** Event OTP with single DES: counter in bytes 0-3, xor in bytes 4-7, decimal digits. */
    static String eventOtp(long counter, byte[] xor, int digits) throws Exception {
        byte[] block = new byte[8];
        // The counter is cut to an int and stored big-endian in bytes 0 to 3. Bytes 4 to 7 stay 0
        // unless xor is given; only its first four bytes are used.
        putInt(block, 0, (int) counter);
        if (xor != null) {
            for (int i = 0; i < 4; i++) {
                block[4 + i] ^= xor[i];
            }
        }
        byte[] mac = crypt("DES/ECB/NoPadding", APP_KEY, null, block, true);
        StringBuilder sb = new StringBuilder();
        for (byte m : mac) {
            // Each nibble becomes one digit, with 10 to 15 folded to 0 to 5, so 0x3C gives 32.
            int hi = (m >> 4) & 0xF;
            int lo = m & 0xF;
            sb.append(hi >= 10 ? hi - 10 : hi).append(lo >= 10 ? lo - 10 : lo);
        }
        // The second digit becomes the counter's last decimal digit, so counter 1 always shows 1
        // there. A digits value above 16 makes substring throw.
        sb.setCharAt(1, (char) ('0' + counter % 10));
        return sb.substring(0, digits);
    }

    static byte[] crypt(String transformation, byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        // The key algorithm is the text before the first slash, e.g. DESede from
        // DESede/CBC/NoPadding. A transformation without a slash makes substring throw.
        SecretKeySpec spec = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        // Callers pass null only for ECB transformations, which take no IV.
        if (iv == null) {
            c.init(mode, spec);
        } else {
            c.init(mode, spec, new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    /**
     * Two-key triple DES: bytes 0 to 15, then bytes 0 to 7 again, so the third key equals the
     * first.
     */
    static byte[] tripleKey(byte[] k16) {
        byte[] k = new byte[24];
        System.arraycopy(k16, 0, k, 0, 16);
        System.arraycopy(k16, 0, k, 16, 8);
        return k;
    }

    static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        // write(int) keeps only the low eight bits, so a tag or a length of 256 or more wraps
        // around.
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    static void putInt(byte[] b, int offset, int v) {
        b[offset] = (byte) (v >> 24);
        b[offset + 1] = (byte) (v >> 16);
        b[offset + 2] = (byte) (v >> 8);
        b[offset + 3] = (byte) v;
    }

    static byte[] hex(String s) {
        // Two characters per byte, in either case; an odd last character is ignored.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // Masking stops sign extension, so -1 prints as FF and not FFFFFFFF.
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
