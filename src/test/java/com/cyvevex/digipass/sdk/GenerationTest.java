/*
 * Generates passwords, OCRA responses and derivation codes with OcraGenerator on records activated
 * through DigipassActivator with PIN 1357, and compares them to values SdkVectors or the JDK
 * computes. Each generation returns a new dynamic vector; calls that follow on pass it along, so
 * counters and attempt counts carry from call to call. Wrong PINs, application 3 and non-derivable
 * applications must give their own negative codes.
 */
package com.cyvevex.digipass.sdk;

import static com.cyvevex.digipass.sdk.SdkVectors.*;
import static org.junit.Assert.*;

import com.cyvevex.digipass.sdk.obfuscated.DigipassActivator;
import com.cyvevex.digipass.sdk.obfuscated.OcraGenerator;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class GenerationTest {

    private static byte[] activate(byte[] record) throws Exception {
        // Every caller activates with the same code and PIN 1357, so all records carry the same
        // application key.
        return DigipassActivator.activate(toHex(record), SUFFIX, activationCode(), null, null, "1357", null, false, false, null, null).getDynamicVector();
    }

    private static GenerationResponse otp(byte[] record, byte[] dv, int app, String pin) {
        return OcraGenerator.generate(record, dv, 0, app, pin, null, false, null, false, null, false, null, null, false, (byte) 0, false);
    }

    @Test
    public void generatesEventPasswordsAndCountsUp() throws Exception {
        byte[] record = fixedRecord(5, 1, EVENT, 6);
        byte[] dv = activate(record);
        for (long counter = 1; counter <= 2; counter++) {
            GenerationResponse r = otp(record, dv, 1, "1357");
            assertEquals(0, r.getReturnCode());
            assertEquals(eventOtp(counter, null, 6), r.getResponse());
            assertEquals(PREFIX + SUFFIX, r.getSerialNumber());
            // The next call must use the returned vector; the old one would produce counter 1
            // again.
            dv = r.getDynamicVector();
        }
        // The second application keeps its own counter and 8 digits.
        assertEquals(eventOtp(1, null, 8), otp(record, dv, 2, "1357").getResponse());

        GenerationResponse wrong = otp(record, dv, 1, "2468");
        // PIN 2468 is refused with -4029 and 2 attempts left, and application 3 gives -4032.
        assertEquals(-4029, wrong.getReturnCode());
        assertEquals(2, wrong.getAttemptLeft());
        assertEquals(-4032, otp(record, dv, 3, "1357").getReturnCode());
    }

    @Test
    public void generatesOcraResponseAndScore() throws Exception {
        // Application 2: HMAC (bit 26) with shifted challenge (bit 22), one data field, format 2.
        byte[] record = fixedRecord(5, 1, EVENT, 6);
        putInt(record, 40, 0x4400000);
        record[48] = 1;
        record[49] = 2;
        GenerationResponse r = OcraGenerator.generate(record, activate(record), 0, 2, "1357", null, false, null, false, new String[]{"12345678"}, true, null, null, false, (byte) 0, false);
        assertEquals(0, r.getReturnCode());

        // RFC 6287: HMAC-SHA1 over suite, 0x00 and the question as hex (12345678 = 0xBC614E)
        // padded to 128 bytes; the key is a zero word and the 16-byte application key.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write("OCRA-1:HOTP-SHA1-8:QN16".getBytes());
        // One 0x00 byte, then the question as three bytes; with the 125 zero bytes after it the
        // question field is 128 bytes.
        data.write(new byte[]{0, (byte) 0xBC, 0x61, 0x4E});
        data.write(new byte[125]);
        byte[] key = new byte[20];
        System.arraycopy(storedAppKey(true), 0, key, 4, 16);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(data.toByteArray());
        int o = h[19] & 0xF;
        // Masking the first byte with 0x7F drops the sign bit before the value is taken mod 10^8
        // for 8 digits.
        long v = ((h[o] & 0x7FL) << 24) | ((h[o + 1] & 0xFFL) << 16) | ((h[o + 2] & 0xFFL) << 8) | (h[o + 3] & 0xFFL);
        assertEquals(String.format("%08d", v % 100000000L), r.getResponse());

        // Bit 31 enables the client score.
        record = fixedRecord(5, 1, EVENT | 0x80000000, 6);
        assertEquals(0, OcraGenerator.generate(record, activate(record), 0, 1, "1357", null, false, null, false, null, false, null, null, false, (byte) 3, true).getReturnCode());
    }

    @Test
    public void generatesDerivationCode() throws Exception {
        for (int digits : new int[]{0, 6}) {
            byte[] record = tlvRecord(EVENT | DERIVABLE, digits);
            byte[] dv = activate(record);
            String fingerprint = "device-" + digits;
            GenerateDerivationCodeResponse r = OcraGenerator.generateDerivationCode(record, dv, 0, 1, "1357", null, false, null, fingerprint);
            assertEquals(0, r.getReturnCode());

            // The token is the first 4 bytes of the SHA-256 of the fingerprint read as an unsigned
            // number; with 0 digits its full decimal string is used, otherwise it is reduced mod
            // 10^6 and zero-padded to 6.
            byte[] token = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(fingerprint.getBytes()), 4);
            long value = ((token[0] & 0xFFL) << 24) | ((token[1] & 0xFFL) << 16) | ((token[2] & 0xFFL) << 8) | (token[3] & 0xFFL);
            String derived = digits == 0 ? Long.toString(value) : String.format("%06d", value % 1000000);
            byte[] xor = new byte[4];
            // The int cast keeps the low 32 bits, so even a 10-digit token round-trips into the
            // 4-byte xor input of the expected event password.
            putInt(xor, 0, (int) Long.parseLong(derived));
            String response = eventOtp(1, xor, 6);
            StringBuilder expected = new StringBuilder();
            for (int i = 0; i < derived.length(); i++) {
                // Each derived digit is added mod 10 to the response digit at the same position,
                // cycling through the 6 response digits; e.g. derived 9 over response 4 gives 3.
                expected.append((response.charAt(i % 6) - '0' + derived.charAt(i) - '0') % 10);
            }
            assertEquals(expected + response, r.getDerivationCode());

            // A wrong PIN counts the attempt in the returned state, which keeps its keys.
            GenerateDerivationCodeResponse wrong = OcraGenerator.generateDerivationCode(record, r.getDynamicVector(), 0, 1, "2468", null, false, null, fingerprint);
            assertEquals(-4029, wrong.getReturnCode());
            assertEquals(2, wrong.getAttemptLeft());
            // The vector from the wrong-PIN call still yields counter 2, so the refused attempt
            // moved neither the counter nor the keys.
            assertEquals(eventOtp(2, xor, 6), OcraGenerator.generateDerivationCode(record, wrong.getDynamicVector(), 0, 1, "1357", null, false, null, fingerprint).getDerivationCode().substring(derived.length()));
        }
        // Without the derivable bit the application cannot be derived.
        byte[] record = tlvRecord(EVENT, 0);
        assertEquals(-4063, OcraGenerator.generateDerivationCode(record, activate(record), 0, 1, "1357", null, false, null, "device").getReturnCode());
    }
}
