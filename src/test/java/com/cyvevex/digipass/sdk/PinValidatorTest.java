/*
 * Checks PIN validation, the wrong-PIN countdown and lock, PIN change, and rewrapping the stored
 * keys under a caller key. Each case activates a record with PIN 1357 through the helper. It then
 * feeds the dynamic vector from each call into the next, because the attempt count and the keys
 * live in that returned state.
 */
package com.cyvevex.digipass.sdk;

import static com.cyvevex.digipass.sdk.SdkVectors.*;
import static org.junit.Assert.*;

import com.cyvevex.digipass.sdk.obfuscated.DigipassActivator;
import com.cyvevex.digipass.sdk.obfuscated.OcraGenerator;
import com.cyvevex.digipass.sdk.obfuscated.PinValidator;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;

import org.junit.Test;

public class PinValidatorTest {

    /**
     * Activates the record with the shared vectors and PIN 1357, and keeps only the new dynamic
     * vector.
     */
    private static byte[] activate(byte[] record) throws Exception {
        return DigipassActivator.activate(toHex(record), SUFFIX, activationCode(), null, null, "1357", null, false, false, null, null).getDynamicVector();
    }

    @Test
    public void validatesAndLocksAfterWrongPins() throws Exception {
        for (byte[] record : new byte[][]{fixedRecord(5, 1, EVENT, 6), tlvRecord(EVENT, 0)}) {
            byte[] dv = activate(record);
            // A correct PIN yields a 16-byte key. This call's state is not kept, so the wrong-PIN
            // loop starts from the fresh activation.
            ValidationResponse ok = PinValidator.validate(record, dv, "1357", null);
            assertEquals(0, ok.getReturnCode());
            assertEquals(16, ok.getEncryptionKey().length);
            // Three wrong PINs count the attempts left down as 2, 1, 0. Each call must get the
            // previous state, or the count would start over.
            for (int left = 2; left >= 0; left--) {
                ValidationResponse wrong = PinValidator.validate(record, dv, "2468", null);
                assertEquals(-4029, wrong.getReturnCode());
                assertEquals(left, wrong.getAttemptLeft());
                dv = wrong.getDynamicVector();
            }
            // Penalty action 0 wipes the token once no attempt is left.
            ValidationResponse locked = PinValidator.validate(record, dv, "2468", null);
            // The fourth wrong PIN returns -4030 and status 2. After that even the right PIN gives
            // -4031.
            assertEquals(-4030, locked.getReturnCode());
            assertEquals(2, locked.getStatus());
            assertEquals(-4031, PinValidator.validate(record, locked.getDynamicVector(), "1357", null).getReturnCode());
            // A two-digit PIN on a freshly activated state is rejected with -4026.
            assertEquals(-4026, PinValidator.validate(record, activate(record), "13", null).getReturnCode());
        }
    }

    @Test
    public void changesPinAndRestoresKeys() throws Exception {
        // Check mode 2 here; the key returned by validation is expected to change along with the
        // PIN.
        byte[] record = fixedRecord(5, 2, EVENT, 6);
        byte[] dv = activate(record);
        byte[] oldKey = PinValidator.validate(record, dv, "1357", null).getEncryptionKey();
        GenericResponse changed = PinValidator.changePin(record, dv, "1357", "8642", null);
        assertEquals(0, changed.getReturnCode());
        dv = changed.getDynamicVector();
        // After the change the old PIN fails and the new one validates with a different key. The
        // counter-1 OTP still matches the JDK reference, so the application key survived the
        // rewrap.
        assertEquals(-4029, PinValidator.validate(record, dv, "1357", null).getReturnCode());
        ValidationResponse v = PinValidator.validate(record, dv, "8642", null);
        assertEquals(0, v.getReturnCode());
        assertFalse(java.util.Arrays.equals(oldKey, v.getEncryptionKey()));
        assertEquals(eventOtp(1, null, 6), OcraGenerator.generate(record, dv, 0, 1, "8642", null, false, null, false, null, false, null, null, false, (byte) 0, false).getResponse());

        // Re-wrap the keys from the PIN key to a caller key, then generate with that key alone.
        byte[] callerKey = hex("0F0E0D0C0B0A09080706050403020100");
        // The key from validating 8642 is passed as the current wrapping key. The generate call
        // that follows gives a null PIN, the caller key and true instead.
        GenericResponse restored = PinValidator.restoreState(record, dv, v.getEncryptionKey(), callerKey);
        assertEquals(0, restored.getReturnCode());
        assertEquals(eventOtp(1, null, 6), OcraGenerator.generate(record, restored.getDynamicVector(), 0, 1, null, callerKey, true, null, false, null, false, null, null, false, (byte) 0, false).getResponse());
        // An eight-byte current key gives -4008. A two-digit new PIN gives -4026.
        assertEquals(-4008, PinValidator.restoreState(record, dv, new byte[8], callerKey).getReturnCode());
        assertEquals(-4026, PinValidator.changePin(record, dv, "8642", "12", null).getReturnCode());
    }
}
