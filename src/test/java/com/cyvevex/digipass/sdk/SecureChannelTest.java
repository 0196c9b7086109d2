/*
 * Round-trips a secure channel message. It encrypts the body, builds the message, and signs it
 * with an HMAC computed here with the JDK. It then parses the message back and checks the SDK's
 * tag, verification and decryption against those results. A five-byte body and an 18-byte body are
 * tried, neither a multiple of the AES block, and bad inputs are checked for their error codes.
 */
package com.cyvevex.digipass.sdk;

import static com.cyvevex.digipass.sdk.SdkVectors.*;
import static org.junit.Assert.*;

import com.cyvevex.digipass.sdk.models.DigipassException;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.DigipassActivator;
import com.cyvevex.digipass.sdk.obfuscated.SecureChannelCrypto;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SecureChannelTest {
    /**
     * One AES-128 key serves both body encryption and the HMAC.
     */
    private static final byte[] KEY = hex("000102030405060708090A0B0C0D0E0F");

    @Test
    public void buildsParsesEncryptsAndAuthenticates() throws Exception {
        for (String clear : new String[]{"48656C6C6F", "00112233445566778899AABBCCDDEEFF0011"}) {
            SecureChannelMessage m = new SecureChannelMessage();
            m.protocolVersion = 1;
            m.messageType = 3;
            m.protectionType = 1;
            m.serialNumber = PREFIX + SUFFIX;
            m.nonce = "A1B2C3D4E5F60718";
            m.body = clear;
            // The body is replaced by its hex ciphertext before encrypted is set.
            m.body = SecureChannelCrypto.cryptMessageBody(true, m, KEY);
            m.encrypted = true;
            // The reference counter block is the eight nonce bytes followed by eight zeros; CTR
            // needs no padding for either length.
            byte[] iv = Arrays.copyOf(hex(m.nonce), 16);
            assertEquals(toHex(crypt("AES/CTR/NoPadding", KEY, iv, hex(clear), true)), m.body);

            // The tag covers the written message without its last 8 bytes.
            String unsigned = SecureChannelCrypto.buildSecureChannelMessage(m);
            // HMAC-SHA256 is cut to its first 8 bytes and stored as hex, and building the message
            // again writes that tag in.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            byte[] raw = hex(unsigned);
            m.authenticationTag = toHex(Arrays.copyOf(mac.doFinal(Arrays.copyOf(raw, raw.length - 8)), 8));
            String message = SecureChannelCrypto.buildSecureChannelMessage(m);

            SecureChannelParseResponse r = DigipassActivator.parseSecureChannel(message);
            assertEquals(0, r.getReturnCode());
            SecureChannelMessage parsed = r.getMessage();
            assertEquals(3, parsed.messageType);
            assertEquals(PREFIX + SUFFIX, parsed.serialNumber);
            assertTrue(parsed.encrypted);
            assertEquals(m.authenticationTag, SecureChannelCrypto.computeMacTag(parsed, KEY));
            SecureChannelCrypto.verifyAuthenticationTag(parsed, KEY);
            assertEquals(clear, SecureChannelCrypto.cryptMessageBody(false, parsed, KEY));

            // Changing hex characters 10 and 11 of rawData must make verification throw -4071,
            // which shows the check reads rawData.
            parsed.rawData = parsed.rawData.substring(0, 10) + "FF" + parsed.rawData.substring(12);
            try {
                SecureChannelCrypto.verifyAuthenticationTag(parsed, KEY);
                fail();
            } catch (DigipassException e) {
                assertEquals(-4071, e.getErrorCode());
            }
        }
        // Null gives -4067, a non-hex character gives -4068, and the two-byte message 0103 gives
        // -4069.
        assertEquals(-4067, DigipassActivator.parseSecureChannel(null).getReturnCode());
        assertEquals(-4068, DigipassActivator.parseSecureChannel("0G").getReturnCode());
        assertEquals(-4069, DigipassActivator.parseSecureChannel("0103").getReturnCode());
    }
}
