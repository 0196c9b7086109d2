/*
 * Checks VDS_Crypto against the JDK: MD5, SHA-1 and truncated SHA-256 digests, triple DES, AES and
 * single DES with and without IV, the key-length error for DES, and the byte checksum in its byte
 * and hex-string forms.
 */
package com.cyvevex.digipass.util;

import static com.cyvevex.digipass.api.Vectors.*;
import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class VDS_CryptoTest
{
	@Test
	public void hashesAreTheDigestsCutToTheAskedLength() throws Exception
	{
		// Both empty and non-empty input are hashed.
		for (String s : new String[] { "", "1234567890ABC" })
		{
			assertArrayEquals(MessageDigest.getInstance("MD5").digest(s.getBytes()), VDS_Crypto.VDS_bHash(s, VDS_Crypto.MD5, 16));
			assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(s.getBytes()), VDS_Crypto.VDS_bHash(s, VDS_Crypto.SHA_1, 20));
			byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(s.getBytes());
			// The length given to VDS_szHash counts hex characters, so 16 yields the first 8
			// digest bytes in hex.
			assertEquals(hex(Arrays.copyOf(sha256, 8)), VDS_Crypto.VDS_szHash(s, VDS_Crypto.SHA_256, 16));
		}
	}

	@Test
	public void ciphersMatchTheJdk()
	{
		byte[] key = hex("0123456789ABCDEFFEDCBA9876543210");
		byte[] iv = hex("0011223344556677");
		// One all-zero and one mixed 32-byte input, both whole multiples of the 8- and 16-byte
		// blocks, so NoPadding applies.
		for (byte[] data : new byte[][] { new byte[32], hex("00112233445566778899AABBCCDDEEFF0123456789ABCDEF0123456789ABCDEF") })
		{
			byte[] des3 = VDS_Crypto.encrypt(VDS_Crypto.DES3_CBC, key, iv, data);
			assertArrayEquals(crypt("DESede/CBC/NoPadding", true, key, iv, data), des3);
			assertArrayEquals(data, VDS_Crypto.decrypt(VDS_Crypto.DES3_CBC, key, iv, des3));
			assertArrayEquals(crypt("AES/ECB/NoPadding", true, key, null, data), VDS_Crypto.encrypt(VDS_Crypto.AES_ECB, key, null, data));
			// A null IV for AES CBC behaves as sixteen zero bytes.
			assertArrayEquals(crypt("AES/CBC/NoPadding", false, key, new byte[16], data), VDS_Crypto.decrypt(VDS_Crypto.AES_CBC, key, null, data));
			// single DES modes use the first 8 bytes of a longer key
			assertArrayEquals(crypt("DES/CBC/NoPadding", true, Arrays.copyOf(key, 8), new byte[8], data),
					VDS_Crypto.vdsDESCipher(VDS_Crypto.ENCR_S, key, data, null));
			// DECR_T matches DESede CBC decryption with the same 16-byte key and the given IV.
			assertArrayEquals(crypt("DESede/CBC/NoPadding", false, key, iv, data), VDS_Crypto.vdsDESCipher(VDS_Crypto.DECR_T, key, data, iv));
		}
		try
		{
			// The 16-byte key is refused for DES ECB with IllegalArgumentException, although
			// vdsDESCipher above accepts it by taking its first 8 bytes.
			VDS_Crypto.encrypt(VDS_Crypto.DES_ECB, key, null, new byte[8]);
			fail();
		}
		catch (IllegalArgumentException e)
		{
			assertEquals("Cipher key must be 8 bytes array for DES cipher", e.getMessage());
		}
	}

	@Test
	public void checksumIsTheByteSumModulo255InBothForms()
	{
		for (String s : new String[] { "0102FF", "C8C8C8" })
		{
			byte[] b = hex(s);
			int sum = 0;
			for (byte x : b) {
				sum += x & 0xFF;
			}
			// 0102FF sums to 258, giving 3; C8C8C8 sums to 600, giving 90.
			assertEquals((byte) (sum % 255), VDS_Crypto.VDS_Checksum(b, b.length));
			assertEquals((byte) (sum % 255), VDS_Crypto.VDS_Checksum(s));
			assertEquals((byte) (sum % 255), VDS_Crypto.VDS_Checksum(s, b.length));
		}
	}
}
