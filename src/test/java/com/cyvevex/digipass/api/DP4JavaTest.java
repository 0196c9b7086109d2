/*
 * Checks DP4Java against values rebuilt with JDK ciphers and digests from the Vectors layouts:
 * activation storing the application key under the device key, event passwords in decimal, hex and
 * HMAC forms, a calendar password across default time zones, the CBC-MAC signature, and
 * PIN-derived keys. Each test builds its static vector with sv() and a dynamic vector either
 * activated in place or built by dv(), then changes single static bytes to switch the codeword or
 * output format. The tests share one DP4Java instance and otherwise only static helpers, so they
 * rely on no run order.
 */
package com.cyvevex.digipass.api;

import static com.cyvevex.digipass.api.Vectors.*;
import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class DP4JavaTest
{
  private static final byte[] DV_KEY = hex("00112233445566778899AABBCCDDEEFF");
  private static final byte[] APP_KEY = hex("0123456789ABCDEF1032547698BADCFE");
  private final DP4Java dp = new DP4Java();
  
  private byte[] storedKey(byte[] dv)
  {
    // Undoes the storage step: bytes 10..25 of the dynamic vector hold the 16-byte key, DES-CBC
    // encrypted under the first 8 bytes of DV_KEY with a zero IV.
    return crypt("DES/CBC/NoPadding", false, Arrays.copyOf(DV_KEY, 8), new byte[8], Arrays.copyOfRange(dv, 10, 26));
  }
  
  private static byte[] oddParity(byte[] b)
  {
    for (int i = 0; i < b.length; i++) {
      // Keeps the top seven bits and sets the low bit so the byte has an odd number of ones; e.g.
      // 0x80 already has one and stays 0x80, while 0xC0 has two and becomes 0xC1.
      b[i] = (byte)((b[i] & 0xFE) | (Integer.bitCount(b[i] & 0xFE) % 2 == 0 ? 1 : 0));
    }
    return b;
  }
  
  /** ISO 7064 check character over hex digits (m = 16). */
  private static char check(String s, int m)
  {
    // Example: for "0", t is 0 and counts as 16, p becomes 32 mod 17 = 15, and the check digit is
    // (17 - 15) mod 16 = 2.
    int p = m;
    for (char c : s.toCharArray())
    {
      int t = (p + Character.digit(c, 16)) % m;
      p = 2 * (t == 0 ? m : t) % (m + 1);
    }
    return Character.toUpperCase(Character.forDigit((m + 1 - p) % m, 16));
  }
  
  @Test
  public void activationStoresTheKeysOfTheCodeAndTheEventCounters()
  {
    byte[] sv = sv();
    byte[] key1 = Arrays.copyOf(APP_KEY, 8);
    byte[] dv = new byte[56];
    dp.setDPSerNumb(SUFFIX, dv);
    assertEquals(0, dp.vdsActivate(sv, SUFFIX + code(key1), DV_KEY, dv));
    assertEquals(PREFIX + SUFFIX, dp.getDPSerNumb(sv, dv));
    assertEquals(1, dv[1]);
    assertEquals(3, dv[9]);
    // A single-DES application key is stored padded with eight zero bytes to 16.
    assertArrayEquals(Arrays.copyOf(key1, 16), storedKey(dv));
    
    // triple-DES application: the second half is the code encrypted once more, with odd parity
    sv[35] = 1;
    byte[] key2 = Arrays.copyOfRange(APP_KEY, 8, 16);
    // key2 encrypted under the master key with the serial IV is what the code carries; encrypting
    // that ciphertext once more the same way and forcing odd parity gives the expected second
    // half.
    byte[] cipher = crypt("DESede/CBC/NoPadding", true, MASTER_KEY, serialIv(), key2);
    byte[] half2 = oddParity(crypt("DESede/CBC/NoPadding", true, MASTER_KEY, serialIv(), cipher));
    // Hex digits "23", "1F" and "0A0" followed by their check character; the assertions below
    // expect 0x1F and 0xA0 as big-endian words at bytes 34 and 42.
    String erc = "23" + "1F" + "0A0";
    dv = new byte[56];
    dp.setDPSerNumb(SUFFIX, dv);
    assertEquals(0, dp.vdsActivate(sv, SUFFIX + code(key2), DV_KEY, dv, erc + check(erc, 16)));
    assertArrayEquals(concat(key2, half2), storedKey(dv));
    assertArrayEquals(hex("0000001F"), Arrays.copyOfRange(dv, 34, 38));
    assertArrayEquals(hex("000000A0"), Arrays.copyOfRange(dv, 42, 46));
  }
  
  @Test
  public void activationRejectsMalformedAndWrongCodes()
  {
    byte[] sv = sv();
    byte[] dv = new byte[56];
    dp.setDPSerNumb(SUFFIX, dv);
    // A 4-digit code is expected to give -37, while the two cases below give -1.
    assertEquals(-37, dp.vdsActivate(sv, SUFFIX + "1234", DV_KEY, dv));
    // a non-digit code is a wrong code, not the end of the process
    assertEquals(-1, dp.vdsActivate(sv, SUFFIX + "12345X78901234567890", DV_KEY, dv));
    // a key whose last (non-ASCII) byte lacks odd parity is wrong
    assertEquals(-1, dp.vdsActivate(sv, SUFFIX + code(hex("01010101010101C0")), DV_KEY, dv));
    // Byte 1 is still 0 after all three refusals, so no refused code marks the device activated.
    assertEquals(0, dv[1]);
  }
  
  private static byte[] concat(byte[] a, byte[] b)
  {
    byte[] r = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }
  
  @Test
  public void passwordIsTheEncryptedEventCounterOrItsHotp() throws Exception
  {
    byte[] sv = sv();
    byte[] dv = dv(DV_KEY, APP_KEY);
    for (int counter = 1; counter <= 2; counter++)
    {
      // DES-ECB under the first 8 bytes of APP_KEY of a block holding the counter in byte 3,
      // turned into decimal digits, with the second digit replaced by the counter; e.g. counter 2
      // puts '2' at index 1.
      byte[] block = crypt("DES/ECB/NoPadding", true, Arrays.copyOf(APP_KEY, 8), null, new byte[] { 0, 0, 0, (byte)counter, 0, 0, 0, 0 });
      StringBuilder expected = new StringBuilder(digits(block, 6));
      expected.setCharAt(1, (char)('0' + counter));
      DigipassOutput out = dp.vdsGenPassword(sv, dv, null, DV_KEY);
      assertEquals(0, out.getReturnCode());
      assertEquals(expected.toString(), out.getResponse());
      // The same dv is reused across calls, so each call must advance the counter that byte 37
      // holds.
      assertEquals(counter, dv[37]);
    }
    
    // hexadecimal output of 7 digits and a check character
    sv[36] = 7;
    sv[37] = 1;
    sv[39] = 1;
    for (int counter = 3; counter <= 4; counter++)
    {
      byte[] block = crypt("DES/ECB/NoPadding", true, Arrays.copyOf(APP_KEY, 8), null, new byte[] { 0, 0, 0, (byte)counter, 0, 0, 0, 0 });
      // Hex output takes the first seven hex characters of the same block.
      StringBuilder expected = new StringBuilder(hex(block).substring(0, 7));
      expected.setCharAt(1, (char)('0' + counter));
      assertEquals(expected.toString() + check(expected.toString(), 16), dp.vdsGenPassword(sv, dv, null, DV_KEY).getResponse());
    }
    
    // HMAC-SHA1 codeword with decimal output 2: RFC 4226 over the next counters
    sv = sv();
    sv[31] = 0x04;
    sv[39] = 2;
    Mac mac = Mac.getInstance("HmacSHA1");
    // The HMAC key is four zero bytes followed by the 16-byte application key, 20 bytes in all.
    mac.init(new SecretKeySpec(concat(new byte[4], APP_KEY), "HmacSHA1"));
    // Counters 5 and 6 follow on from the four passwords already generated on this dv.
    for (int counter = 5; counter <= 6; counter++)
    {
      byte[] h = mac.doFinal(new byte[] { 0, 0, 0, 0, 0, 0, 0, (byte)counter });
      // Dynamic truncation: the low nibble of the last HMAC byte picks the offset, the big-endian
      // word there loses its top bit, and its value mod 10^6 gives the six digits.
      long v = word(h, h[19] & 0xF) & 0x7FFFFFFF;
      assertEquals(String.format("%06d", v % 1000000), dp.vdsGenPassword(sv, dv, null, DV_KEY).getResponse());
    }
    
    // challenge/response codeword: a challenge character out of range
    sv = sv();
    sv[32] = 2;
    sv[33] = 0;
    // The final character 'G' is the out-of-range one, and the call is expected to return -108.
    assertEquals(-108, dp.vdsGenPassword(sv, dv, new byte[] { 1, 2, '1', 'G' }, DV_KEY).getReturnCode());
  }
  
  @Test
  public void calendarPasswordDoesNotDependOnTheDeviceZone()
  {
    byte[] sv = sv();
    sv[33] = 0x52;   // codeword 0x00005200: date and time fields
    byte[] dv = dv(DV_KEY, APP_KEY);
    TimeZone zone = TimeZone.getDefault();
    try
    {
      // Generates in GMT, then in a +5:30 zone, then in GMT again; the zoned result must equal one
      // of the GMT results, which allows for the clock crossing a time step between calls.
      TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
      String before = dp.vdsGenPassword(sv, dv, null, DV_KEY).getResponse();
      TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
      String local = dp.vdsGenPassword(sv, dv, null, DV_KEY).getResponse();
      TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
      String after = dp.vdsGenPassword(sv, dv, null, DV_KEY).getResponse();
      assertTrue(local, local.equals(before) || local.equals(after));
    }
    finally
    {
      // The default zone is JVM-wide, so it is restored for whatever runs next in the same JVM.
      TimeZone.setDefault(zone);
    }
  }
  
  @Test
  public void signatureIsTheCbcMacOfTheDataFields()
  {
    byte[] sv = sv();
    byte[] dv = dv(DV_KEY, APP_KEY);
    String[][] cases = { { "12345678", "9ABC" }, { "0042", "1234567890123456" } };
    for (String[] fields : cases)
    {
      // data is a field count (2) followed, for each field, by a length byte and its ASCII digits;
      // packed holds each field's characters as hex nibbles right-padded to 8 bytes, e.g. "9ABC"
      // packs to 9A BC 00 00 00 00 00 00.
      byte[] data = new byte[3 + fields[0].length() + fields[1].length()];
      byte[] packed = new byte[16];
      data[0] = 2;
      int i = 1;
      for (int f = 0; f < 2; f++)
      {
        data[i++] = (byte)fields[f].length();
        System.arraycopy(fields[f].getBytes(), 0, data, i, fields[f].length());
        i += fields[f].length();
        System.arraycopy(hex((fields[f] + "0000000000000000").substring(0, 16)), 0, packed, 8 * f, 8);
      }
      // The MAC is the last CBC block under the first 8 bytes of APP_KEY with a zero IV, and its
      // first 8 decimal digits are the expected signature.
      byte[] mac = crypt("DES/CBC/NoPadding", true, Arrays.copyOf(APP_KEY, 8), new byte[8], packed);
      DigipassOutput out = dp.vdsGenSignature(sv, dv, data, DV_KEY);
      assertEquals(digits(Arrays.copyOfRange(mac, 8, 16), 8), out.getResponse());
      assertEquals("", out.getHostCode());
    }
    // One field declaring 17 characters is refused with -109, while the 16-character field above
    // is accepted.
    byte[] tooLong = new byte[19];
    tooLong[0] = 1;
    tooLong[1] = 17;
    Arrays.fill(tooLong, 2, 19, (byte)'1');
    assertEquals(-109, dp.vdsGenSignature(sv, dv, tooLong, DV_KEY).getReturnCode());
    // AES appli 2 codeword (0x00830000) with no data fields still signs
    sv[41] |= (byte)0x80;
    DigipassOutput aes = dp.vdsGenSignature(sv, dv, null, DV_KEY);
    assertEquals(0, aes.getReturnCode());
    assertEquals(8, aes.getResponse().length());
  }
  
  @Test
  public void pinCheckDerivesTheKeyFromTheStoredPin() throws Exception
  {
    byte[] sv = sv();
    for (String pin : new String[] { "1357", "924680" })
    {
      byte[] dv = new byte[56];
      dp.setDPSerNumb(SUFFIX, dv);
      byte[] key = new byte[16];
      byte[] pinBytes = com.cyvevex.digipass.util.VDS_Utils.DigitsToBytesLngIn0(pin);
      assertEquals(0, dp.vdsSetNewPIN(sv, dv, null, pinBytes, key));
      
      // Expected key: SHA-256 applied sv[29] + 1 times (3 here) to the PIN digits, the
      // 10-character serial and 16 zero bytes, cut to 16 bytes.
      byte[] h = concat(concat(pin.getBytes(), (PREFIX + SUFFIX).getBytes()), new byte[16]);
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      for (int i = 0; i <= sv[29]; i++) {
        h = sha.digest(h);
      }
      assertArrayEquals(Arrays.copyOf(h, 16), key);
      
      byte[] checked = new byte[16];
      assertEquals(0, dp.vdsCheckPIN(sv, dv, pinBytes, checked));
      assertArrayEquals(key, checked);
      // Changing one bit of byte 1 makes the PIN wrong, and the check returns 1 instead of 0.
      pinBytes[1] ^= 1;
      assertEquals(1, dp.vdsCheckPIN(sv, dv, pinBytes, new byte[16]));
    }
  }
}
