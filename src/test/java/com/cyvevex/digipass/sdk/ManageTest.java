/*
 * Checks reading token properties from a fixed-layout record, from that record with an activated
 * state, and from a TLV record passed as one hex string, then switching an application off and on.
 * Each activation uses the shared vectors and the PIN 1357. The dynamic vector each call returns
 * is passed into the next call, so later checks see the state that the earlier calls produced.
 */
package com.cyvevex.digipass.sdk;

import static com.cyvevex.digipass.sdk.SdkVectors.*;
import static org.junit.Assert.*;

import com.cyvevex.digipass.sdk.obfuscated.DigipassActivator;
import com.cyvevex.digipass.sdk.obfuscated.OcraGenerator;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;

import org.junit.Test;

public class ManageTest {

    @Test
    public void readsProperties() throws Exception {
        // Version 5, check mode 1, and application 1 with 0x8000 ORed into EVENT; the assertions
        // expect that application to be both event and time based with six digits, and application
        // 2 to have eight digits.
        byte[] fixed = fixedRecord(5, 1, EVENT | 0x8000, 6);
        DigipassPropertiesResponse p = DigipassActivator.getDigipassProperties(fixed, null, null);
        assertEquals(0, p.getReturnCode());
        assertEquals(5, p.getVersion());
        assertEquals(0, p.getStatus());
        assertEquals(4, p.getPasswordMinLength());
        assertEquals(3, p.getPasswordFatal());
        assertEquals(3, p.getReactivationFatal());
        assertTrue(p.isPasswordMandatory());
        assertTrue(p.isActivationCodeFormatHexa());
        assertEquals(2, p.getApplications().length);
        assertEquals(6, p.getApplications()[0].getResponseLength());
        assertTrue(p.getApplications()[0].isEventBased());
        assertTrue(p.getApplications()[0].isTimeBased());
        assertEquals(8, p.getApplications()[1].getResponseLength());
        assertFalse(p.isTokenDerivationSupported());

        // Activation turns the same record into an activated state. Read with that state, status
        // becomes 1, the serial gains the suffix and password protection is reported.
        byte[] dv = DigipassActivator.activate(toHex(fixed), SUFFIX, activationCode(), null, null, "1357", null, false, false, null, null).getDynamicVector();
        p = DigipassActivator.getDigipassProperties(fixed, dv, null);
        assertEquals(1, p.getStatus());
        assertEquals(PREFIX + SUFFIX, p.getSerialNumber());
        assertTrue(p.isPasswordProtected());

        byte[] tlv = tlvRecord(EVENT | DERIVABLE, 0);
        // Only the third argument is given: the record in hex, then the seven-character suffix,
        // then the activation code, with no separate state.
        p = DigipassActivator.getDigipassProperties(null, null, toHex(tlv) + SUFFIX + activationCode());
        assertEquals(8, p.getVersion());
        assertEquals(2, p.getPasswordCheckLevel());
        assertEquals(8, p.getPasswordMaxLength());
        assertTrue(p.isTokenDerivationSupported());
        assertEquals("APPLICATION1", p.getApplications()[0].getName());

        // A non-hex string gives -4019. The three bytes 56, 5, 0 fall far short of the 56-byte
        // layout and give -4002.
        assertEquals(-4019, DigipassActivator.getDigipassProperties(null, null, "XYZ").getReturnCode());
        assertEquals(-4002, DigipassActivator.getDigipassProperties(new byte[]{56, 5, 0}, null, null).getReturnCode());
    }

    @Test
    public void enablesAndDisablesApplications() throws Exception {
        // Only the TLV state stores the enabled flag.
        byte[] record = tlvRecord(EVENT, 0);
        byte[] dv = DigipassActivator.activate(toHex(record), SUFFIX, activationCode(), null, null, "1357", null, false, false, null, null).getDynamicVector();
        // Application numbers start at 1. Disabling returns a new state, which the following reads
        // and calls are given.
        ManageApplicationResponse off = DigipassActivator.setApplicationEnabled(record, dv, 1, false);
        assertEquals(0, off.getReturnCode());
        assertFalse(DigipassActivator.getDigipassProperties(record, off.getDynamicVector(), null).getApplications()[0].isEnabled());
        // While application 1 is disabled, generating an OTP with the right PIN is refused with
        // -4033.
        assertEquals(-4033, OcraGenerator.generate(record, off.getDynamicVector(), 0, 1, "1357", null, false, null, false, null, false, null, null, false, (byte) 0, false).getReturnCode());

        ManageApplicationResponse on = DigipassActivator.setApplicationEnabled(record, off.getDynamicVector(), 1, true);
        assertEquals(0, on.getReturnCode());
        assertTrue(DigipassActivator.getDigipassProperties(record, on.getDynamicVector(), null).getApplications()[0].isEnabled());
        // The TLV record has a single application, so index 2 gives -4032.
        assertEquals(-4032, DigipassActivator.setApplicationEnabled(record, dv, 2, true).getReturnCode());
        // A token that is not activated cannot be changed.
        assertEquals(-4031, DigipassActivator.setApplicationEnabled(fixedRecord(5, 1, EVENT, 6), new byte[56], 1, true).getReturnCode());
    }
}
