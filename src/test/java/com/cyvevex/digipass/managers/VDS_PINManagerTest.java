/*
 * Exercises VDS_PINManager on devices prepared with DP4Java: activated sets a PIN first and
 * activates under the key it yields, so the stored application key decrypts only with that PIN's
 * key. The tests check that validPIN returns that key and counts down wrong attempts until the
 * device is wiped, that setNewPIN re-encrypts the key and updates the manager's own state, and the
 * weak-PIN, minimum-length and no-PIN rules.
 */
package com.cyvevex.digipass.managers;

import static com.cyvevex.digipass.api.Vectors.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.managers.excxeption.VDS_PINException;
import com.cyvevex.digipass.util.VDS_Utils;

public class VDS_PINManagerTest
{
	private static final byte[] APP_KEY = hex("0123456789ABCDEF1032547698BADCFE");

	private final DP4Java dp = new DP4Java();

	/** A device whose PIN is set first, then activated under the key the PIN gives. */
	private byte[] activated(byte[] sv, String pin)
	{
		byte[] dv = new byte[56];
		dp.setDPSerNumb(SUFFIX, dv);
		byte[] key = new byte[16];
		// The PIN must be set before activation, since activation stores the application key under
		// the key the PIN produced.
		assertEquals(0, dp.vdsSetNewPIN(sv, dv, null, VDS_Utils.DigitsToBytesLngIn0(pin), key));
		assertEquals(0, dp.vdsActivate(sv, SUFFIX + code(Arrays.copyOf(APP_KEY, 8)), key, dv));
		return dv;
	}

	private static byte[] storedKey(byte[] dv, byte[] dvKey)
	{
		return crypt("DES/CBC/NoPadding", false, Arrays.copyOf(dvKey, 8), new byte[8], Arrays.copyOfRange(dv, 10, 26));
	}

	@Test
	public void validPinGivesTheKeyAndCountsWrongPins() throws Exception
	{
		byte[] sv = sv();
		for (String pin : new String[] { "1357", "86420" })
		{
			byte[] dv = activated(sv, pin);
			byte[] key = new byte[16];
			VDS_ApplicationError ok = new VDS_PINManager(dp, pin, sv, dv).validPIN(key);
			assertEquals(0, ok.getErrorCode());
			assertArrayEquals(Arrays.copyOf(Arrays.copyOf(APP_KEY, 8), 16), storedKey(dv, key));

			VDS_PINManager wrong = new VDS_PINManager(dp, "9" + pin, sv, dv);
			// With sv[26] allowing 3 errors, three wrong tries report 2, 1 and 0 attempts left,
			// and the fourth gives -105.
			for (int left = 2; left >= 0; left--)
			{
				VDS_ApplicationError err = wrong.validPIN(new byte[16]);
				assertEquals(-101, err.getErrorCode());
				assertEquals(left, err.getSupplementaryData());
			}
			// one more wrong PIN wipes the device (PIN error action 0)
			assertEquals(-105, wrong.validPIN(new byte[16]).getErrorCode());
			// The wipe sets byte 1 to 2 and zeroes the stored key bytes 10..25.
			assertEquals(2, wrong.getDV()[1]);
			assertArrayEquals(new byte[16], Arrays.copyOfRange(wrong.getDV(), 10, 26));
		}
	}

	@Test
	public void setNewPinReEncryptsTheApplicationKey() throws Exception
	{
		byte[] sv = sv();
		byte[] dv = activated(sv, "1357");
		VDS_PINManager manager = new VDS_PINManager(dp, "1357", sv, dv);
		byte[] newKey = new byte[16];
		assertEquals(0, manager.setNewPIN("1357", "2468", newKey));
		assertArrayEquals(Arrays.copyOf(Arrays.copyOf(APP_KEY, 8), 16), storedKey(manager.getDV(), newKey));
		// the same manager now checks and reports the new PIN
		assertEquals(0, manager.validPIN(new byte[16]).getErrorCode());
		assertEquals("2468", manager.getPIN());

		byte[] key = new byte[16];
		assertEquals(0, new VDS_PINManager(dp, "2468", sv, manager.getDV()).validPIN(key).getErrorCode());
		assertArrayEquals(newKey, key);

		// The reverse of the old PIN and the same PIN both give -102; another order of other
		// digits passes.
		assertEquals(-102, VDS_PINManager.weakPINControlEx("1357", "9753"));
		assertEquals(-102, VDS_PINManager.weakPINControlEx("1357", "1357"));
		assertEquals(0, VDS_PINManager.weakPINControlEx("1357", "2486"));
		try
		{
			// Three digits is below the minimum length of 4 in sv[24], so the constructor throws
			// -114.
			new VDS_PINManager(dp, "246", sv, dv);
			fail();
		}
		catch (VDS_PINException e)
		{
			assertEquals(-114, e.getErrorCode());
		}
		// No PIN with check level 0xF: the PIN is six key bytes in hex, two digits each.
		sv[23] = 0xF;
		assertEquals("014589cdfeba", new VDS_PINManager(dp, "", sv, dv).getPIN());
	}
}
