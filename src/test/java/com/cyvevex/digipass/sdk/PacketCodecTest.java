/*
 * Checks that PacketCodec turns a record and state pair into one object, and that it writes the
 * state back byte for byte for both layouts. It also checks which error code each bad record or
 * state raises.
 */
package com.cyvevex.digipass.sdk;

import static com.cyvevex.digipass.sdk.SdkVectors.*;
import static org.junit.Assert.*;

import com.cyvevex.digipass.sdk.models.DigipassException;
import com.cyvevex.digipass.sdk.models.PacketCodec;
import com.cyvevex.digipass.sdk.obfuscated.DigipassActivator;

import java.util.Arrays;

import org.junit.Test;

public class PacketCodecTest {

    @Test
    public void serializesWhatItParses() throws Exception {
        for (byte[] record : new byte[][]{fixedRecord(5, 1, EVENT, 6), tlvRecord(EVENT, 0)}) {
            byte[] dv = DigipassActivator.activate(toHex(record), SUFFIX, activationCode(), null, null, "1357", null, false, false, null, null).getDynamicVector();
            // serialize must return exactly the activated state, so a field that is dropped, moved
            // or altered while merging makes the array comparison fail.
            DigipassActivator agent = PacketCodec.buildFromPair(record, dv);
            assertEquals(PREFIX + SUFFIX, agent.properties.serialNumber);
            assertEquals(1, agent.state.status);
            assertArrayEquals(dv, PacketCodec.serialize(agent));
        }
        // The fixed-layout counters sit at state offsets 34 and 42.
        byte[] state = new byte[56];
        // Only the last byte of each four-byte counter is set, so the counters read 7 and 9.
        state[37] = 7;
        state[45] = 9;
        DigipassActivator agent = PacketCodec.buildFromPair(fixedRecord(5, 1, EVENT, 6), state);
        assertEquals(7, agent.getApplication(1).eventCounter);
        assertEquals(9, agent.getApplication(2).eventCounter);

        // A record one byte short of 56 gives -4002, a 55-byte state gives -4005, and check mode 3
        // gives -4003.
        byte[] shortRecord = Arrays.copyOf(fixedRecord(5, 1, EVENT, 6), 55);
        assertCode(-4002, shortRecord, state);
        assertCode(-4005, fixedRecord(5, 1, EVENT, 6), new byte[55]);
        byte[] badMode = fixedRecord(5, 3, EVENT, 6);
        assertCode(-4003, badMode, state);
    }

    /**
     * Fails the test unless parsing throws the SDK exception with exactly this code.
     */
    private static void assertCode(int code, byte[] record, byte[] state) {
        try {
            PacketCodec.buildFromPair(record, state);
            fail();
        } catch (DigipassException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
