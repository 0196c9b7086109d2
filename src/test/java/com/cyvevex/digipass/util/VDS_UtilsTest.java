/*
 * Checks VDS_Utils conversions both ways between bytes, hex, decimal and ASCII, reading a counter
 * and a codeword out of a 56-byte vector, and the error codes from static vector validation.
 */
package com.cyvevex.digipass.util;

import static com.cyvevex.digipass.api.Vectors.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class VDS_UtilsTest
{
	@Test
	public void conversionsRoundTrip()
	{
		// The inputs include the top bit set, all ones, and mixed bytes.
		for (String h : new String[] { "00000001FFFFFFFF", "80402010A5C3E7FE" })
		{
			byte[] b = hex(h);
			assertEquals(h, VDS_Utils.BytesToHexString(b));
			assertArrayEquals(b, VDS_Utils.HexStringToBytes(h));
			assertEquals(dec2(b), VDS_Utils.from8BytesToDEC2(b));
			assertArrayEquals(b, VDS_Utils.from_20DEC_2_To_8Bytes(dec2(b)));
			// b is placed at offset 38 for the counter read and at 36 for the codeword read of
			// index 2; the expected value comes from b itself.
			assertEquals(Long.toString(word(b, 4)), VDS_Utils.getCounterDECValFromDV(concatAt(b, 38), 2));
			assertEquals(word(b, 4), VDS_Utils.getCodewordAppi(concatAt(b, 36), 2));
		}
		assertEquals("12AF", new String(VDS_Utils.BytesToAscii(hex("12AF"), 2)));
		assertEquals(0xA, VDS_Utils.AsciiToHex_F((byte) 'A'));
		assertArrayEquals(new byte[] { 3, '1', '2', '3' }, VDS_Utils.DigitsToBytesLngIn0("123"));
	}

	/** A 56-byte vector with b at offset off. */
	private static byte[] concatAt(byte[] b, int off)
	{
		byte[] v = new byte[56];
		System.arraycopy(b, 0, v, off, b.length);
		return v;
	}

	@Test
	public void staticVectorCheckGivesTheCodeOfTheFirstWrongField()
	{
		byte[] sv = sv();
		assertEquals(0, VDS_Utils.isSVCorrect(hex(sv)));
		// With byte 24 wrong the result is -25. After byte 0 is also broken, -22 is reported
		// instead. An empty string gives -34.
		sv[24] = 1;
		assertEquals(-25, VDS_Utils.isSVCorrect(hex(sv)));
		sv[0] = 55;
		assertEquals(-22, VDS_Utils.isSVCorrect(hex(sv)));
		assertEquals(-34, VDS_Utils.isSVCorrect(""));
	}
}
