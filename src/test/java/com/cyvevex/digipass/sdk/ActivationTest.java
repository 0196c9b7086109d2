/*
 * Checks DigipassActivator on records from SdkVectors in both the fixed and TLV layouts,
 * activating either from a hex record plus serial and code or from one activation message. After
 * each activation, assertActivated validates PIN 1357 with PinValidator and, where the record
 * keeps the key at bytes 10..25, AES-decrypts those bytes with the returned encryption key to
 * compare with the expected application key. Wrong or malformed codes and messages must give their
 * own negative return codes.
 */
package com.cyvevex.digipass.sdk;

import static com.cyvevex.digipass.sdk.SdkVectors.*;
import static org.junit.Assert.*;

import com.cyvevex.digipass.sdk.obfuscated.DigipassActivator;
import com.cyvevex.digipass.sdk.obfuscated.PinValidator;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;

import java.util.Arrays;

import org.junit.Test;

public class ActivationTest {

    /** Activates, then unlocks the stored key with the PIN and checks it holds the application key. */
    private void assertActivated(byte[] record, ActivationResponse r, boolean parity) throws Exception {
        assertEquals(0, r.getReturnCode());
        assertEquals(1, r.getStatus());
        assertArrayEquals(record, r.getStaticVector());
        ValidationResponse v = PinValidator.validate(record, r.getDynamicVector(), "1357", null);
        assertEquals(0, v.getReturnCode());
        // Only records whose byte 1 is 7 or less are compared on bytes 10..25; for the others the
        // check ends at PIN validation.
        byte[] stored = record[1] <= 7 ? Arrays.copyOfRange(r.getDynamicVector(), 10, 26) : null;
        if (stored != null) {
            assertArrayEquals(storedAppKey(parity), crypt("AES/CBC/NoPadding", v.getEncryptionKey(), new byte[16], stored, false));
        }
    }

    @Test
    public void activatesFromStaticVectorAndCode() throws Exception {
        byte[] fixed = fixedRecord(5, 1, EVENT, 6);
        ActivationResponse r = DigipassActivator.activate(toHex(fixed), SUFFIX, activationCode(), null, null, "1357", null, false, false, null, null);
        assertActivated(fixed, r, true);
        assertEquals(SUFFIX, new String(r.getDynamicVector(), 2, 7));

        byte[] tlv = tlvRecord(EVENT, 0);
        r = DigipassActivator.activate(toHex(tlv), SUFFIX, activationCode(), null, null, "1357", null, false, false, null, null);
        assertActivated(tlv, r, false);

        // A code that does not decrypt to a key with DES parity is refused.
        String wrong = "1" + activationCode().substring(1);
        // A 2-character code is expected to give -4012.
        assertEquals(-4023, DigipassActivator.activate(toHex(fixed), SUFFIX, wrong, null, null, "1357", null, false, false, null, null).getReturnCode());
        assertEquals(-4012, DigipassActivator.activate(toHex(fixed), SUFFIX, "12", null, null, "1357", null, false, false, null, null).getReturnCode());
    }

    @Test
    public void activatesFromActivationMessage() throws Exception {
        byte[] fixed = fixedRecord(5, 2, EVENT, 6);
        StringBuilder serial = new StringBuilder();
        // The fixed-layout message carries each serial digit as two hex characters, '3' then the
        // digit, i.e. its ASCII code, whereas the TLV message below carries the serial as plain
        // digits.
        for (char c : SUFFIX.toCharArray()) {
            serial.append('3').append(c);
        }
        String xfad = toHex(fixed) + serial + activationCode();
        assertActivated(fixed, DigipassActivator.activateFromCode(xfad, null, null, null, "1357", null, false, false, null, null), true);

        byte[] tlv = tlvRecord(EVENT, 0);
        String message = toHex(tlv) + SUFFIX + activationCode();
        assertActivated(tlv, DigipassActivator.activateFromCode(message, null, null, null, "1357", null, false, false, null, null), false);

        // Every 'A' becomes 'G', which is not a hex digit, and the call must return -4019.
        assertEquals(-4019, DigipassActivator.activateFromCode(xfad.replace('A', 'G'), null, null, null, "1357", null, false, false, null, null).getReturnCode());
    }
}
