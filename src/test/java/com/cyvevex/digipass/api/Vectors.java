package com.cyvevex.digipass.api;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Static and dynamic vectors built from the 56-byte layout, and JDK crypto to check results. */
public final class Vectors
{
  public static final String PREFIX = "123";
  public static final String SUFFIX = "4567890";
  public static final byte[] MASTER_KEY = hex("0123456789ABCDEFFEDCBA9876543210");
  
  public static byte[] sv()
  {
    byte[] sv = new byte[56];
    sv[0] = 56;
    sv[1] = 1;
    System.arraycopy(PREFIX.getBytes(), 0, sv, 2, 3);
    System.arraycopy(MASTER_KEY, 0, sv, 5, 16);
    sv[21] = 0x1B;         // 27-char activation code
    sv[22] = (byte)0xD2;   // basic, DEC_2 activation code
    sv[23] = 1;            // PIN check level: Luhn digit
    sv[24] = 4;            // PIN min length
    sv[25] = 1;
    sv[26] = 3;            // PIN error count
    sv[27] = 0xF;          // no fatal counter
    sv[29] = 2;            // hash iterations
    sv[33] = 0x20;         // appli 1 codeword 0x00002000: event, DES
    sv[36] = 6;            // appli 1: 6 digits
    sv[38] = 1;
    sv[41] = 3;            // appli 2 codeword 0x00030000: both challenge halves
    sv[45] = 8;            // appli 2: 8 digits
    sv[47] = 1;
    sv[48] = 2;
    sv[50] = 3;            // reactivation retries
    return sv;
  }
  
  /** Activated dynamic vector holding appKey encrypted under dvKey (DES-CBC, zero IV). */
  public static byte[] dv(byte[] dvKey, byte[] appKey)
  {
    byte[] dv = new byte[56];
    dv[1] = 1;
    System.arraycopy(SUFFIX.getBytes(), 0, dv, 2, 7);
    System.arraycopy(crypt("DES/CBC/NoPadding", true, Arrays.copyOf(dvKey, 8), new byte[8], appKey), 0, dv, 10, 16);
    return dv;
  }
  
  /** 20-digit activation code carrying key: 3DES-CBC under the master key, IV from the serial. */
  public static String code(byte[] key)
  {
    return dec2(crypt("DESede/CBC/NoPadding", true, MASTER_KEY, serialIv(), key));
  }
  
  public static byte[] serialIv()
  {
    byte[] s = (PREFIX + SUFFIX).getBytes();
    return new byte[] { s[0], s[1], s[2], (byte)(s[3] + s[4]), (byte)(s[5] + s[6]), (byte)(s[7] + s[8]), s[8], s[9] };
  }
  
  public static String dec2(byte[] b)
  {
    return String.format("%010d%010d", word(b, 0), word(b, 4));
  }
  
  public static long word(byte[] b, int off)
  {
    return ((b[off] & 0xFFL) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
  }
  
  /** Decimal digits of each nibble, 10..15 folded to 0..5, as DP4Java's decimal output. */
  public static String digits(byte[] b, int n)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; sb.length() < n; i++) {
      sb.append(((b[i] >> 4) & 0xF) % 10).append((b[i] & 0xF) % 10);
    }
    return sb.substring(0, n);
  }
  
  public static byte[] crypt(String transformation, boolean encrypt, byte[] key, byte[] iv, byte[] data)
  {
    try
    {
      String alg = transformation.substring(0, transformation.indexOf('/'));
      if (alg.equals("DESede") && key.length == 16) {
        key = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, key, 16, 8);
      }
      Cipher c = Cipher.getInstance(transformation);
      int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
      if (iv == null) {
        c.init(mode, new SecretKeySpec(key, alg));
      } else {
        c.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
      }
      return c.doFinal(data);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  public static byte[] hex(String s)
  {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }
  
  public static String hex(byte[] b)
  {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      sb.append(String.format("%02X", x & 0xFF));
    }
    return sb.toString();
  }
}
