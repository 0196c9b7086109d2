/*
 * Builds activation messages (xfad) by hand and checks that VDS_FADManager.getActivationData
 * unpacks them into the static vector, serial, type string and activation code, and that DP4Java
 * activates with the result. fad covers a plain message and one whose master key and code are
 * 3DES-ECB encrypted under a key hashed from alea and chs; a message one character short must
 * raise error -20.
 */
package com.cyvevex.digipass.managers;

import static com.cyvevex.digipass.api.Vectors.*;
import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.managers.excxeption.VDS_FADException;

public class VDS_FADManagerTest
{
	private static final byte[] KEY = hex("0123456789ABCDEF");

	/** xfad = static vector, 7 serial digits as bytes, 20-digit code; both secret parts encrypted under cle when set. */
	private static Hashtable<String, Object> fad(String alea, String chs) throws Exception
	{
		byte[] sv = sv();
		byte[] code = crypt("DESede/CBC/NoPadding", true, MASTER_KEY, serialIv(), KEY);
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		if (chs != null)
		{
			// cle is the first 16 bytes of the SHA-1 of alea followed by chs; the manager must
			// undo both encryptions with it to give back sv() exactly.
			byte[] cle = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest((alea + chs).getBytes()), 16);
			System.arraycopy(crypt("DESede/ECB/NoPadding", true, cle, null, MASTER_KEY), 0, sv, 5, 16);
			code = crypt("DESede/ECB/NoPadding", true, cle, null, code);
			data.put("alea", alea);
			data.put("chs", chs);
		}
		// The serial appears as one byte per digit of SUFFIX, 14 hex characters, before the 20
		// decimal digits of the code.
		data.put("xfad", hex(sv) + "04050607080900" + dec2(code));
		return data;
	}

	@Test
	public void activationDataGivesTheVectorSerialAndCode() throws Exception
	{
		for (Hashtable<String, Object> data : Arrays.asList(fad(null, null), fad("A1B2C3", "activation password")))
		{
			new VDS_FADManager().getActivationData(data);
			assertArrayEquals(sv(), (byte[]) data.get("sv"));
			assertEquals(SUFFIX, data.get("sns"));
			assertEquals("CUSTOM BASIC DEC_2", data.get("atype_string"));

			DP4Java dp = new DP4Java();
			byte[] dvKey = hex("00112233445566778899AABBCCDDEEFF");
			byte[] dv = new byte[56];
			dp.setDPSerNumb((String) data.get("sns"), dv);
			assertEquals(0, dp.vdsActivate((byte[]) data.get("sv"), data.get("sns") + (String) data.get("acode1"), dvKey, dv));
			assertArrayEquals(Arrays.copyOf(KEY, 16),
					crypt("DES/CBC/NoPadding", false, Arrays.copyOf(dvKey, 8), new byte[8], Arrays.copyOfRange(dv, 10, 26)));
		}

		Hashtable<String, Object> data = fad(null, null);
		// Dropping the first character shifts every field by one, which the manager must report as
		// -20.
		data.put("xfad", ((String) data.get("xfad")).substring(1));
		try
		{
			new VDS_FADManager().getActivationData(data);
			fail();
		}
		catch (VDS_FADException e)
		{
			assertEquals(-20, e.getErrorCode());
		}
	}
}
