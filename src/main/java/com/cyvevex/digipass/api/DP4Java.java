/*
 * Implements a software one-time-password token whose configuration lives in a static vector,
 * which this class only reads, and whose state lives in a dynamic vector that most public methods
 * change in place. Activation checks a code against keys decrypted with static-vector bytes, then
 * stores a 16-byte secret at dynamic-vector bytes 10 to 25, wrapped under a key the caller holds.
 * The PIN methods derive that wrapping key from the PIN, and keep a 4-byte PIN hash and two retry
 * counters at bytes 50 to 55. Password and signature requests both go through runAlgorithm, which
 * unwraps the secret, builds an 8-byte block from a counter, the time or the date, mixes in
 * challenge fields, encrypts it and formats one or two output strings. Dynamic-vector byte 1 is a
 * status that steers every step: 0 before activation, 1 when active, and 2, 3, 5 or 6 after
 * failures.
 */
package com.cyvevex.digipass.api;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import java.util.Calendar;
import java.util.Date;

public class DP4Java
{
  public static final String VERSION = "4.7.2";
  /**
   * A 256-entry substitution used only by scrambleBytes, indexed by an unsigned byte value 0 to
   * 255; entries are ints narrowed back to bytes on use, so values above 127 become negative
   * bytes.
   */
  private static final int[] substitutionTable = {146, 130, 85, 35, 144, 113, 34, 99, 55, 37, 254, 255, 250, 251, 252, 253, 
    89, 83, 6, 68, 121, 117, 136, 19, 100, 54, 239, 234, 235, 236, 237, 238, 
    52, 70, 53, 33, 87, 39, 32, 101, 119, 3, 218, 219, 220, 221, 222, 223, 
    16, 120, 129, 73, 132, 1, 50, 150, 17, 2, 203, 204, 205, 206, 207, 202, 
    4, 36, 0, 84, 69, 114, 135, 9, 115, 131, 188, 189, 190, 191, 186, 187, 
    118, 152, 18, 66, 56, 51, 148, 5, 145, 134, 173, 174, 175, 170, 171, 172, 
    40, 57, 104, 71, 21, 86, 96, 23, 153, 7, 158, 159, 154, 155, 156, 157, 
    38, 24, 80, 116, 147, 137, 112, 97, 49, 88, 143, 138, 139, 140, 141, 142, 
    22, 105, 48, 8, 67, 133, 103, 98, 149, 72, 122, 123, 124, 125, 126, 127, 
    82, 102, 20, 41, 25, 151, 81, 64, 128, 65, 107, 108, 109, 110, 111, 106, 
    229, 244, 163, 178, 193, 208, 233, 248, 167, 182, 92, 93, 94, 95, 90, 91, 
    245, 164, 179, 194, 209, 224, 249, 168, 183, 198, 77, 78, 79, 74, 75, 76, 
    165, 180, 195, 210, 225, 240, 169, 184, 199, 214, 62, 63, 58, 59, 60, 61, 
    181, 196, 211, 226, 241, 160, 185, 200, 215, 230, 47, 42, 43, 44, 45, 46, 
    197, 212, 227, 242, 161, 176, 201, 216, 231, 246, 26, 27, 28, 29, 30, 31, 
    213, 228, 243, 162, 177, 192, 217, 232, 247, 166, 11, 12, 13, 14, 15, 10};
  
  /**
   * Activation without an event reactivation code; the checks and vector updates are those of the
   * five-argument form.
   */
  public int vdsActivate(byte[] staticVector, String aCode, byte[] dvKey, byte[] dynamicVector)
  {
    return vdsActivate(staticVector, aCode, dvKey, dynamicVector, null);
  }
  
  /**
   * Checks the activation code and, on success, stores the wrapped secret and refills the retry
   * count; returns 0 or a negative code, and some failures also change dynamicVector.
   */
  public int vdsActivate(byte[] staticVector, String aCode, byte[] dvKey, byte[] dynamicVector, String erc)
  {
    // Despite the names both buffers hold 16 bytes: the seed is static-vector key material and the
    // key collects two 8-byte halves.
    byte[] desSeed8bytes = new byte[16];
    byte[] desKey8bytes = new byte[16];
    // 27 characters are 7 serial characters plus one 20-digit part; 47 carry a second 20-digit
    // part, read only when isHighSecurity is true.
    if ((aCode.length() != 27) && (aCode.length() != 47)) {
      return -37;
    }
    // The serial is SV bytes 2..4 plus DV bytes 2..8, the latter written by setDPSerNumb from the
    // code's first 7 characters.
    String sn = getDPSerNumb(staticVector, dynamicVector);
    if (sn.length() != 10) {
      return -3;
    }
    byte[] sernum = sn.getBytes();
    
    // Characters 7 to 26 are the first 20-digit response.
    String actCod = aCode.substring(7, 27);
    
    // SV bytes 5 to 20 serve as the 16-byte key for checking both responses.
    System.arraycopy(staticVector, 5, desSeed8bytes, 0, 16);
    byte[] tmp = computeDesResponse(actCod, sernum, desSeed8bytes, false);
    // tmp[0] is 8 when the decrypted block passed the parity test and 0 otherwise.
    if (tmp[0] == 0)
    {
      // -1 on first activation (status 0), -7 on reactivation; with no retry limit set, or on
      // first activation, the failure returns without touching any counter.
      int ret = dynamicVector[1] == 0 ? -1 : -7;
      if ((getRetryLimit(staticVector) == 0) || (dynamicVector[1] == 0)) {
        return ret;
      }
      // DV byte 9 holds the tries left and each failure spends one. Example: a limit of 3 gives
      // three failures that return -7 and take byte 9 to 0; the fourth reaches the branch below.
      if (dynamicVector[9] > 0)
      {
        dynamicVector[9] = ((byte)(dynamicVector[9] - 1));
        return ret;
      }
      // With tries used up, SV byte 30 picks the action: 0 wipes the secret and status, sets
      // status 6 and returns -106; any other value sets status 5 and activation carries on.
      if (staticVector[30] == 0)
      {
        resetVectorFields(dynamicVector);
        dynamicVector[1] = 6;
        return -106;
      }
      dynamicVector[1] = 5;
    }
    // The first response's 8 key bytes fill the low half of the 16-byte key.
    System.arraycopy(tmp, 1, desKey8bytes, 0, 8);
    
    String resp2 = "";
    boolean useDT = false;
    // A second key half is taken only when SV byte 35 or 44 is 1; otherwise bytes 8 to 15 stay
    // zero.
    if ((staticVector[35] == 1) || (staticVector[44] == 1))
    {
      // High security reads the second 20-digit part of a 47-character code; otherwise the first
      // part is decrypted again with genPIN true, which picks the other cipher mode.
      if (isHighSecurity(staticVector))
      {
        resp2 = aCode.substring(27, 47);
        useDT = false;
      }
      else
      {
        resp2 = aCode.substring(7, 27);
        useDT = true;
      }
      tmp = computeDesResponse(resp2, sernum, desSeed8bytes, useDT);
      // Same retry rules as the first part, but the codes are -2 and -8, and a reset leaves status
      // 2 rather than 6.
      if (tmp[0] == 0)
      {
        int ret = dynamicVector[1] == 0 ? -2 : -8;
        if ((getRetryLimit(staticVector) == 0) || (dynamicVector[1] == 0)) {
          return ret;
        }
        if (dynamicVector[9] > 0)
        {
          dynamicVector[9] = ((byte)(dynamicVector[9] - 1));
          return ret;
        }
        if (staticVector[30] == 0)
        {
          resetVectorFields(dynamicVector);
          dynamicVector[1] = 2;
          return -106;
        }
        dynamicVector[1] = 5;
      }
      System.arraycopy(tmp, 1, desKey8bytes, 8, 8);
    }
    // An optional event reactivation code restores 4-byte fields in DV; any exception while
    // parsing it is swallowed and activation still succeeds.
    if ((erc != null) && (erc.length() != 0)) {
      try
      {
        if (isERCValid(erc))
        {
          // Drops the trailing check character that isERCValid has just verified.
          erc = erc.substring(0, erc.length() - 1);
          
          // leading digits give the field lengths, the rest is the field data
          int size = erc.length();
          // Shrinks size until the index meets it, which finds how many leading characters are
          // lengths. Example: "23ABCDE" takes size from 7 to 5 to 2, so the lengths are "23" and
          // the data "ABCDE".
          for (int i = 0; i < size; i++) {
            size -= Integer.parseInt("" + erc.charAt(i));
          }
          String length = erc.substring(0, size);
          String data = erc.substring(size);
          // Codeword 1 flag 0x2000 marks counter mode; it decides where the first field is
          // written.
          boolean isEvent = (VDS_Utils.getCodewordAppi(staticVector, (byte)1) & 0x2000L) == 8192L;
          
          int ucEx = 0;
          for (int ucIndex = 0; ucIndex < length.length(); ucIndex++)
          {
            // Each length character is read as hex, so one field may be up to 15 characters long.
            int ucLen = Integer.parseInt("" + length.charAt(ucIndex), 16);
            String dataval = data.substring(ucEx, ucEx + ucLen);
            ucEx += ucLen;
            
            // Field 0 lands at DV byte 42, or at 34 in counter mode, the counter runAlgorithm
            // reads for codeword 1; field 1 always lands at 42, where codeword 2 keeps its
            // counter.
            int ex = 34;
            if (((ucIndex == 0) && (!isEvent)) || (ucIndex == 1)) {
              ex += 8;
            }
            // Left-pads with zeros to 8 hex digits, which is 4 bytes; longer values are not
            // trimmed and copy more bytes.
            for (; dataval.length() < 8; dataval = "0" + dataval) {}
            byte[] field = VDS_Utils.HexStringToBytes(dataval);
            System.arraycopy(field, 0, dynamicVector, ex, field.length);
          }
        }
      }
      catch (Exception ex) {}
    }
    // Wraps the 16-byte key with dvKey in mode 0 and stores it at DV 10..25, the block that
    // runAlgorithm and vdsChangeDVKey unwrap with mode 1.
    byte[] response = VDS_Crypto.vdsDESCipher((byte)0, dvKey, desKey8bytes, null);
    System.arraycopy(response, 0, dynamicVector, 10, 16);
    
    // Clearing byte 0 keeps deriveKey out of its conversion branch; status 1 marks the token
    // active and byte 9 gets the full retry count again.
    dynamicVector[0] = 0;
    dynamicVector[1] = 1;
    dynamicVector[9] = getRetryLimit(staticVector);
    
    // Level 4 is above logDebug's print threshold of 1, so nothing is printed.
    logDebug("[vdsActivate] Ret=" + 0 + " , o_DynamicVector = ", dynamicVector, (short)4);
    
    return 0;
  }
  
  /**
   * Picks the codeword and whether a challenge is used from codeword 1 flags; csShiftInSec is
   * handed on to runAlgorithm, which applies it to the clock in seconds.
   */
  public DigipassOutput vdsGenPassword(byte[] staticVector, byte[] dynamicVector, byte[] challenge, byte[] dvKey, long csShiftInSec)
  {
    boolean isDrivAuth = false;
    if (staticVector != null)
    {
      long appi = VDS_Utils.getCodewordAppi(staticVector, (byte)1);
      // Bits 0x20000 and 0x10000 are the flags runAlgorithm uses to mix challenge data into the
      // block; with either set a challenge is required.
      isDrivAuth = ((appi & 0x20000) == 131072L) || ((appi & 0x10000) == 65536L);
    }
    // Without those flags an empty challenge means a plain response from codeword 1.
    if (!isDrivAuth) {
      if ((challenge == null) || (challenge.length == 0)) {
        return runAlgorithm((byte)1, staticVector, dynamicVector, dvKey, null, csShiftInSec);
      }
    }
    if ((challenge != null) && (challenge.length != 0)) {
      // A challenge normally selects codeword 2, but stays on codeword 1 when those flags are set.
      return runAlgorithm(isDrivAuth ? (byte)1 : (byte)2, staticVector, dynamicVector, dvKey, challenge, csShiftInSec);
    }
    // Reached only when the challenge flags are set and no challenge was given.
    return new DigipassOutput(-110);
  }
  
  public DigipassOutput vdsGenPassword(byte[] staticVector, byte[] dynamicVector, byte[] challenge, byte[] dvKey)
  {
    return vdsGenPassword(staticVector, dynamicVector, challenge, dvKey, 0L);
  }
  
  /**
   * Always runs codeword 2; datafields uses the count byte followed by length-prefixed entries
   * that checkChallenge and countValidEntries read.
   */
  public DigipassOutput vdsGenSignature(byte[] staticVector, byte[] dynamicVector, byte[] datafields, byte[] dvKey, long csShiftInSec)
  {
    return runAlgorithm((byte)2, staticVector, dynamicVector, dvKey, datafields, csShiftInSec);
  }
  
  public DigipassOutput vdsGenSignature(byte[] staticVector, byte[] dynamicVector, byte[] datafields, byte[] dvKey)
  {
    return vdsGenSignature(staticVector, dynamicVector, datafields, dvKey, 0L);
  }
  
  /**
   * Rewraps the stored secret from oldDVKey to newDVKey; returns -35 without a vector, -36 without
   * either key, and -6 when the status is not 1.
   */
  public int vdsChangeDVKey(byte[] dynamicVector, byte[] oldDVKey, byte[] newDVKey)
  {
    int ret = -36;
    if (dynamicVector == null) {
      ret = -35;
    } else if ((oldDVKey != null) && (newDVKey != null)) {
      if (dynamicVector[1] == 1)
      {
        byte[] tmp = new byte[16];
        System.arraycopy(dynamicVector, 10, tmp, 0, 16);
        // Unwraps with mode 1 under the old key and wraps with mode 0 under the new, the same pair
        // of modes vdsActivate and runAlgorithm use.
        byte[] encrypted = VDS_Crypto.vdsDESCipher((byte)0, newDVKey, VDS_Crypto.vdsDESCipher((byte)1, oldDVKey, tmp, null), null);
        System.arraycopy(encrypted, 0, dynamicVector, 10, 16);
        ret = 0;
      }
      else
      {
        ret = -6;
      }
    }
    return ret;
  }
  
  /**
   * Sets a PIN: derives the new key into o_NewDVKey, which needs room for 16 bytes, rewraps the
   * secret when active, then stores the PIN hash and refills the retry counters. PIN arrays carry
   * their digit count in byte 0.
   */
  public int vdsSetNewPIN(byte[] staticVector, byte[] dynamicVector, byte[] oldPIN, byte[] newPIN, byte[] o_NewDVKey)
  {
    int ret = -32;
    // newPIN must be at least SV byte 24 plus 1 bytes long, counting the length byte; otherwise
    // -32 returns with nothing changed.
    if ((newPIN != null) && (newPIN.length >= staticVector[24] + 1))
    {
      byte[] newDvKey = deriveKey(newPIN, staticVector, dynamicVector);
      // The caller's buffer is written before the -5 check below, so it is filled even when that
      // error returns.
      System.arraycopy(newDvKey, 0, o_NewDVKey, 0, newDvKey.length);
      // Active with an old PIN: rewrap from the old derived key. Status 0 with an old PIN is
      // refused with -5; a null old PIN skips rewrapping in any status.
      if ((dynamicVector[1] == 1) && (oldPIN != null))
      {
        byte[] oldDvKey = deriveKey(oldPIN, staticVector, dynamicVector);
        vdsChangeDVKey(dynamicVector, oldDvKey, o_NewDVKey);
      }
      else if ((dynamicVector[1] == 0) && (oldPIN != null))
      {
        return -5;
      }
      byte[] pinVal = new byte[4];
      
      // SV byte 23 picks the hash: 0 leaves four zero bytes, 1 a single digit-sum byte, 2 the
      // first four MD5 bytes; the result is -4 or 0.
      ret = hashPin(newPIN, staticVector[23], pinVal);
      if (ret == 0)
      {
        // PIN hash at DV 50..53; DV 54 and 55 are retry counters refilled from SV 26 and 27.
        System.arraycopy(pinVal, 0, dynamicVector, 50, 4);
        dynamicVector[54] = staticVector[26];
        dynamicVector[55] = staticVector[27];
      }
    }
    return ret;
  }
  
  /**
   * Compares only and leaves counters alone: 0 with the derived key in dvKey on a match, 1 on a
   * mismatch, 5 on a mismatch while the status is 5. vdsPINErrorMgt takes that result and updates
   * the counters.
   */
  public int vdsCheckPIN(byte[] staticVector, byte[] dynamicVector, byte[] pinEntered, byte[] dvKey)
  {
    int ret = 0;
    byte[] pinHash = new byte[4];
    // hashPin's return code is not checked here; the comparison uses whatever hash bytes it wrote.
    hashPin(pinEntered, staticVector[23], pinHash);
    int i = 0;
    boolean doCompare = true;
    while ((i < 4) && (doCompare))
    {
      if (pinHash[i] != dynamicVector[(i + 50)])
      {
        if (dynamicVector[1] != 5)
        {
          ret = 1;
          doCompare = false;
        }
        else
        {
          ret = 5;
          doCompare = false;
        }
      }
      i++;
    }
    if (doCompare)
    {
      byte[] newDvKey = deriveKey(pinEntered, staticVector, dynamicVector);
      // dvKey must hold at least 16 bytes.
      System.arraycopy(newDvKey, 0, dvKey, 0, 16);
    }
    return ret;
  }
  
  /**
   * Checks the PIN and updates counters and status in one call; returns true and fills dvKey on a
   * match, and also when the token ends in status 5.
   */
  public boolean vdsPINManagement(byte[] staticVector, byte[] dynamicVector, byte[] pinEntered, byte[] dvKey)
  {
    byte[] pinHash = new byte[4];
    hashPin(pinEntered, staticVector[23], pinHash);
    int i = 0;
    boolean doCompare = true;
    while ((i < 4) && (doCompare))
    {
      if (pinHash[i] != dynamicVector[(i + 50)])
      {
        // continue skips i++, but doCompare false ends the loop at once.
        doCompare = false;
        continue;
      }
      i++;
    }
    boolean ret;
    if (doCompare)
    {
      // A match sets status 1 and refills both counters.
      dynamicVector[1] = 1;
      
      dynamicVector[54] = staticVector[26];
      dynamicVector[55] = staticVector[27];
      
      ret = true;
    }
    else
    {
      ret = false;
      // Counters only move while the status is 1.
      if (dynamicVector[1] == 1)
      {
        // Byte 55 is spent first unless SV 27 is 15, then byte 54. Example: SV 27 = 2, DV 55 = 2,
        // DV 54 = 1: two misses give status 3, the third takes 54 to 0, the fourth drives it below
        // zero.
        if ((staticVector[27] != 15) && (dynamicVector[55] > 0))
        {
          dynamicVector[55] = ((byte)(dynamicVector[55] - 1));
          dynamicVector[1] = 3;
        }
        else
        {
          dynamicVector[54] = ((byte)(dynamicVector[54] - 1));
          if (dynamicVector[54] < 0)
          {
            dynamicVector[54] = 0;
            // SV 30 = 0 wipes the vector and sets status 2; 1 sets status 5; other values leave
            // status 1.
            switch (staticVector[30])
            {
            case 0: 
              resetVectorFields(dynamicVector);
              dynamicVector[1] = 2;
              break;
            case 1: 
              dynamicVector[1] = 5;
            }
          }
        }
      }
    }
    // A token in status 5 still gets the derived key and a true result.
    if ((ret) || (dynamicVector[1] == 5))
    {
      byte[] newDvKey = deriveKey(pinEntered, staticVector, dynamicVector);
      System.arraycopy(newDvKey, 0, dvKey, 0, 16);
      
      ret = true;
    }
    else
    {
      ret = false;
    }
    return ret;
  }
  
  /**
   * Applies a PIN check result: 0 refills the counters, 1 spends a try, 5 applies the lockout
   * action; other values change nothing.
   */
  public void vdsPINErrorMgt(byte[] staticVector, byte[] dynamicVector, byte status)
  {
    switch (status)
    {
    case 0: 
      dynamicVector[1] = 1;
      
      dynamicVector[54] = staticVector[26];
      dynamicVector[55] = staticVector[27];
      break;
    case 1: 
      // Here byte 54 is spent before byte 55, the reverse of vdsPINManagement's order.
      if (dynamicVector[54] > 0)
      {
        dynamicVector[54] = ((byte)(dynamicVector[54] - 1));
        dynamicVector[1] = 2;
      }
      else if ((dynamicVector[55] != 15) && (dynamicVector[55] > 0))
      {
        dynamicVector[55] = ((byte)(dynamicVector[55] - 1));
        dynamicVector[1] = 3;
      }
      // Tested after the decrement in the same call: fatal when 54 is 0 and 55 is 15, or both are
      // 0. Example: 54 = 1, 55 = 0: one miss takes 54 to 0 and is already fatal.
      boolean isFatalErr = dynamicVector[54] == 0;
      
      isFatalErr &= dynamicVector[55] == 15;
      
      isFatalErr |= ((dynamicVector[54] == 0) & (dynamicVector[55] == 0));
      if (isFatalErr) {
        // SV 30 = 0 wipes the secret, status and PIN data; 1 zeroes the counters, keeps 55 at 15
        // if it holds that, and sets status 5.
        if (staticVector[30] == 0)
        {
          logDebug("Reset Action", null, (short)1);
          
          resetVectorFields(dynamicVector);
          
          logDebug("IN vdsPINErrorMgt, PIN fatal =0+Reset Option Checked => resetDP4JPhone", null, (short)1);
        }
        if (staticVector[30] == 1)
        {
          dynamicVector[54] = 0;
          if (dynamicVector[55] != 15) {
            dynamicVector[55] = 0;
          }
          dynamicVector[1] = 5;
        }
      }
      break;
    // Status 5 applies the same lockout action without spending a try.
    case 5: 
      if (staticVector[30] == 0)
      {
        logDebug("Reset Action PIN FAIL.", null, (short)1);
        resetVectorFields(dynamicVector);
      }
      if (staticVector[30] == 1)
      {
        dynamicVector[54] = 0;
        if (dynamicVector[55] != 15) {
          dynamicVector[55] = 0;
        }
        dynamicVector[1] = 5;
      }
      break;
    }
  }
  
  /**
   * staticVector is not read; behaves like the two-argument form.
   */
  public void setDPSerNumb(byte[] staticVector, String aCode, byte[] dynamicVector)
  {
    setDPSerNumb(aCode, dynamicVector);
  }
  
  public void setDPSerNumb(String aCode, byte[] dynamicVector)
  {
    // The first 7 characters of the activation code become DV bytes 2..8, the part of the serial
    // that getDPSerNumb and deriveKey read; aCode needs at least 7 characters.
    byte[] serNum = aCode.substring(0, 7).getBytes();
    
    System.arraycopy(serNum, 0, dynamicVector, 2, 7);
  }
  
  public String getDPSerNumb(byte[] staticVector, byte[] dynamicVector)
  {
    // 10 bytes, SV 2..4 then DV 2..8, decoded with the platform charset.
    byte[] serNum = new byte[10];
    System.arraycopy(staticVector, 2, serNum, 0, 3);
    System.arraycopy(dynamicVector, 2, serNum, 3, 7);
    return new String(serNum, 0, 10);
  }
  
  /**
   * Maps return codes to messages; codes this class returns but the switch lacks, such as -8,
   * -106, -110 and -199, get the default text.
   */
  public String vdsGetErrorText(int ret)
  {
    String err;
    switch (ret)
    {
    case 0: 
      err = "DP4Java return SUCCESS.";
      break;
    case -1: 
      err = "[ERROR] Activation Fails : Invalid Activation Password.";
      break;
    case -2: 
      err = "[ERROR] Activation Fails : Invalid Activation Password (2nd part).";
      break;
    case -3: 
      err = "[ERROR] Activation Fails : Invalid DIGIPASS Serial Number.";
      break;
    case -4: 
      err = "[ERROR] Incorrect PIN input data : Only Decimal value are supported.";
      break;
    case -5: 
      err = "[ERROR] Set PIN fails : First Used Modify Action requires the Old PIN value to be null.";
      break;
    case -6: 
      err = "[ERROR] Change Dynamic Vector Key Fails : application must be activated to change DVKey.";
      break;
    case -7: 
      err = "[ERROR] Reactivation failed : Invalid Activation Password. Tries remaining : ";
      break;
    
    case -51: 
      err = "[ERROR] The response is null.";
      break;
    case -49: 
      err = "[ERROR] The response is too small.";
      break;
    case -48: 
      err = "[ERROR] The response is too long.";
      break;
    case -47: 
      err = "[ERROR] RHC length in SV is too long for DPAlgo.";
      break;
    case -46: 
      err = "[ERROR] Response length in SV is too small for DPAlgo.";
      break;
    case -50: 
      err = "[ERROR] Wrong App2 Response Length in SV.";
      break;
    case -43: 
      err = "[ERROR] Response + RHC length is too long.";
      break;
    case -45: 
      err = "[ERROR] RHC length is too long or too short.";
      break;
    case -40: 
      err = "[ERROR] Wrong password length ( < 4 or > 16 ).";
      break;
    
    case -101: 
      err = "[ERROR] Wrong PIN.";
      break;
    case -114: 
      err = "[ERROR] Invalid PIN Length.";
      break;
    
    case -37: 
      err = "[ERROR] Wrong Activation Code Length.";
      break;
    
    case -34: 
      err = "[ERROR] Invalid Static Vector Pointer.";
      break;
    case -35: 
      err = "[ERROR] Invalid Dynamic Vector Pointer.";
      break;
    case -36: 
      err = "[ERROR] Invalid Dynamic Vector Key Pointer.";
      break;
    
    case -32: 
      err = "[ERROR] The PIN is too Short or NULL.";
      break;
    case -25: 
      err = "[ERROR] PIN Length is Wrong.";
      break;
    case -24: 
      err = "[ERROR] Wrong PIN Check in SV.";
      break;
    case -26: 
      err = "[ERROR] PIN Change Allowed value in SV is Wrong.";
      break;
    case -22: 
      err = "[ERROR] Wrong SV Length in SV.";
      break;
    case -20: 
      err = "[ERROR] Wrong FAD Length.";
      break;
    case -23: 
      err = "[ERROR] Wrong FAD Length.";
      break;
    
    case -212: 
      err = "[ERROR] Codeword is Wrong or not Supported.";
      break;
    case -211: 
      err = "[ERROR] Password to verify is too old or already verified.";
      break;
    case -210: 
      err = "[ERROR] DataFields number is not correct.";
      break;
    case -209: 
      err = "[ERROR] Password not found in Search Time Window.";
      break;
    case -208: 
      err = "[ERROR] Shift is out of Search Time Window.";
      break;
    case -207: 
      err = "[ERROR] Response character type is unknown.";
      break;
    case -206: 
      err = "[ERROR] Resulting character is not hexadecimal.";
      break;
    case -205: 
      err = "[ERROR] Resulting character is not decimal.";
      break;
    case -108: 
      err = "[ERROR] Challenge character invalid";
      break;
    case -109: 
      err = "[ERROR] Challenge too long";
      break;
    
    case -2001: 
      err = "[ERROR] Activation Fails : Invalid Activation Password.";
      break;
    case -2037: 
      err = "[ERROR] Wrong Activation Code Length.";
      break;
    case -2034: 
      err = "[ERROR] Invalid Static Vector Pointer.";
      break;
    case -2009: 
      err = "[ERROR] Invalid Event Reactivation Code";
      break;
    default: 
      err = "[ERROR] Unknown Return Code.";
    }
    return err;
  }
  
  /**
   * Builds one response for codeword algoId 1 or 2: checks inputs, unwraps the secret, forms an
   * 8-byte block from counter, time or date, mixes in challenge fields, encrypts, turns the result
   * into digits or hex and splits it in two. Each failure returns an output carrying an error
   * code, with -199 for any exception.
   */
  private DigipassOutput runAlgorithm(byte algoId, byte[] staticVector, byte[] dynamicVector, byte[] dvKey, byte[] dataField, long csTimeShiftInSec)
  {
    int ucI = 0;short col = 0;int sig_offset = 0;int sig_offset2 = 0;int sig_offset3 = 0;
    
    int rl = 0;
    byte[] out = new byte[16];
    byte[] tmp;
    int result = 0;
    String sig = "";
    DigipassOutput dpOut = null;
    StringBuffer strB = new StringBuffer("");
    if (staticVector == null) {
      result = -34;
    } else if (dynamicVector == null) {
      result = -35;
    } else if (dvKey == null) {
      result = -36;
    } else {
      // A non-zero result from the vector check is returned as the error.
      result = VDS_Utils.isSVCorrect(VDS_Utils.BytesToHexString(staticVector));
    }
    if (result != 0)
    {
      dpOut = new DigipassOutput(result);
      return dpOut;
    }
    try
    {
      // Codeword bit fields: bits 18-19 give the challenge encoding type, bits 4-7 a pad nibble,
      // bits 0-3 the time step setting TSKI; the single bits below switch features on.
      long codewordAppi = VDS_Utils.getCodewordAppi(staticVector, algoId);
      
      long rhc_nibble_type = (codewordAppi & 0xC0000) >> 18;
      long pad = (codewordAppi & 0xF0) >> 4;
      long TSKI = codewordAppi & 0xF;
      
      long appi_dp1_or_dp2_rhc = codewordAppi & 0x20000;
      long appi_tod_dp1_or_dp2_rhc = codewordAppi & 0x10000;
      long appi_byte2Xor7 = codewordAppi & 0x800;
      boolean appi_copy1to0 = (codewordAppi & 0x1000) == 4096L;
      boolean appi_copy0to1 = (codewordAppi & 0x4000) == 16384L;
      boolean isStepDown = (codewordAppi & 0x8000) == 32768L;
      boolean isApdvkInc1TOD = (codewordAppi & 0x8000000) == 134217728L;
      boolean isCounterInByteSign = (codewordAppi & 0x2000) == 8192L;
      boolean isCounterInIgnoreCarry = (codewordAppi & 0x40000000) == 1073741824L;
      boolean appi_aes = (codewordAppi & 0x800000) == 8388608L;
      boolean appi_hmac_sha1 = (codewordAppi & 0x4000000) == 67108864L;
      boolean isDecimalTime = (codewordAppi & 0x200) == 512L;
      boolean isLSBis1st = (codewordAppi & 0x100) == 256L;
      boolean isDESKey2Use = (codewordAppi & 0x8000) == 32768L;
      boolean isFirstCommaInRes = (codewordAppi & 0x400000) == 4194304L;
      
      byte[] IV;
      
      zeroFill(out, (byte)0);
      // Codeword 2 reads its settings 9 or 10 bytes later in SV and its counter 8 bytes later in
      // DV, at 42..45 rather than 34..37.
      if (algoId == 2)
      {
        sig_offset = 10;
        sig_offset2 = 8;
        sig_offset3 = 9;
      }
      else
      {
        sig_offset = 0;
        sig_offset2 = sig_offset;
        sig_offset3 = sig_offset;
      }
      // DES works on 8-byte blocks; AES gets the 8-byte block doubled to 16 bytes.
      Object cipher;
      if (appi_aes) {
        cipher = new AESEngine();
      } else {
        cipher = new DESEngine();
      }
      BufferedBlockCipher cbcCipher = new BufferedBlockCipher(new CBCBlockCipher((BlockCipher)cipher));
      BufferedBlockCipher cbcCipher2 = new BufferedBlockCipher(new CBCBlockCipher((BlockCipher)cipher));
      // For non-AES the 20-byte IV array also serves as the HMAC key buffer.
      if (appi_aes) {
        IV = new byte[16];
      } else {
        IV = new byte[20];
      }
      zeroFill(IV, (byte)0);
      byte[] cbcInput = new byte[20];
      zeroFill(cbcInput, (byte)0);
      
      byte[] counterInput = new byte[8];
      zeroFill(counterInput, (byte)0);
      
      byte[] tempDvKey = new byte[16];
      byte[] dvVal = new byte[8];
      System.arraycopy(dynamicVector, 10, tempDvKey, 0, 16);
      // Unwraps DV 10..25 with dvKey; AES and HMAC-SHA1 use all 16 bytes as key, DES uses the
      // first 8 as key and keeps the last 8 as dvVal for the trace pass.
      byte[] dvKeyEnCipher = VDS_Crypto.vdsDESCipher((byte)1, dvKey, tempDvKey, null);
      byte[] desKey;
      if ((appi_aes) || (appi_hmac_sha1))
      {
        desKey = new byte[16];
        System.arraycopy(dvKeyEnCipher, 0, desKey, 0, 16);
      }
      else
      {
        desKey = new byte[8];
        System.arraycopy(dvKeyEnCipher, 0, desKey, 0, 8);
        System.arraycopy(dvKeyEnCipher, 8, dvVal, 0, 8);
      }
      // Response length is the sum of both nibbles of SV 36 plus offset, and 0 means 16. Example:
      // 0x26 gives 2 + 6 = 8 characters.
      short PRESID = (short)((staticVector[(sig_offset3 + 36)] & 0xF) + ((staticVector[(sig_offset3 + 36)] & 0xF0) >> 4));
      if (PRESID == 0) {
        PRESID = 16;
      }
      // Reads the 32-bit counter as two big-endian shorts, lo first; lo is the upper half of the
      // value later placed in out[0..3].
      int lo = readShort(dynamicVector, (short)(sig_offset2 + 34));
      int hi = readShort(dynamicVector, (short)(sig_offset2 + 36));
      // Output format: 0 decimal digits, 1 hex, 2 a decimal conversion done by VDS_Utils.
      byte resNumByte = staticVector[(sig_offset + 39)];
      
      // SV 35 = 1 adds a decrypt-then-encrypt pass with dvVal; SV 37 = 1 appends a check
      // character, never with HMAC-SHA1.
      boolean DATtrace = staticVector[(sig_offset3 + 35)] == 1;
      boolean resPIN = (staticVector[(sig_offset3 + 37)] == 1) && (!appi_hmac_sha1);
      
      long answer1stPart = 0L;
      byte[] data = new byte[8];
      zeroFill(data, (byte)0);
      byte row = 0;
      
      if (isDecimalTime)
      {
        // Calendar fields by number: 9 AM_PM, 10 hour, 1 year, 2 month, 5 day, 12 minute, 13
        // second, giving a 24-hour time in GMT.
        Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        long tCS_InSec = VDS_Utils.getCSTimeShiftFromServerTime(csTimeShiftInSec);
        Date dateTime = new Date(tCS_InSec * 1000L);
        cal.setTime(dateTime);
        int hour = cal.get(9) == 1 ? cal.get(10) + 12 : cal
          .get(10);
        
        int year = cal.get(1) - 1900;
        int month = cal.get(2) + 1;
        int day = cal.get(5);
        
        // Seconds into the hour divided by 36, so 0 to 99. Example: 30 minutes 0 seconds gives
        // 1800 / 36 = 50, stored below as 0x50.
        int timeval18min = (cal.get(12) * 60 + cal.get(13)) / 36;
        
        // date and time as packed BCD
        data[3] = ((byte)(year / 10 << 4));
        data[3] = ((byte)(data[3] + year % 10));
        
        data[4] = ((byte)(month / 10 << 4));
        data[4] = ((byte)(data[4] + month % 10));
        
        data[5] = ((byte)(day / 10 << 4));
        data[5] = ((byte)(data[5] + day % 10));
        
        data[6] = ((byte)(hour / 10 << 4));
        data[6] = ((byte)(data[6] + hour % 10));
        
        data[7] = ((byte)(timeval18min / 10 << 4));
        data[7] = ((byte)(data[7] + timeval18min % 10));
        // Each half of the date block enters out only when its flag is set; out starts zeroed.
        if (appi_copy0to1) {
          System.arraycopy(data, 0, out, 0, 4);
        }
        if (appi_copy1to0) {
          System.arraycopy(data, 4, out, 4, 4);
        }
        if (isDESKey2Use) {
          out[7] = out[6];
        }
        // row keeps out[7], which is put back into out[6] before scrambling.
        row = out[7];
        answer1stPart = 0L;
      }
      else
      {
        // Increments the counter before use. Example: lo 0x0001 and hi 0xFFFF (-1) give hi 0 and
        // lo 2, so out[0..3] becomes 00 02 00 00.
        if (isCounterInByteSign)
        {
          if (hi == -1) {
            lo = (short)(lo + 1);
          }
          hi = (short)(hi + 1);
          writeShort(out, (short)0, (short)lo);
          writeShort(out, (short)(0 + 2), (short)hi);
        }
        if (isStepDown)
        {
          // Seconds since the epoch minus the shift; the step size comes from TSKI.
          long tCS_InSec = System.currentTimeMillis() / 1000L - csTimeShiftInSec;
          if (isApdvkInc1TOD)
          {
            // TSKI above 7 counts 15-second steps shifted right by TSKI - 8; otherwise seconds
            // shift right by TSKI + 3. Example: TSKI 8 gives 15-second steps, TSKI 2 gives
            // 32-second steps.
            if (TSKI > 7L) {
              answer1stPart = tCS_InSec / 15L >> (int)(4L + TSKI % 8L - 4L);
            } else {
              answer1stPart = tCS_InSec >> (int)(4L + TSKI % 8L - 4L + 3L);
            }
            out[0] ^= (byte)(int)(answer1stPart >> 24 & 0xFF);
            out[1] ^= (byte)(int)(answer1stPart >> 16 & 0xFF);
            out[2] ^= (byte)(int)(answer1stPart >> 8 & 0xFF);
            out[3] ^= (byte)(int)(answer1stPart & 0xFF);
          }
          else
          {
            // Shift TSKI + 3 for any TSKI, XORed into out[4..7]; TSKI 8 here gives a shift of 11,
            // that is 2048-second steps.
            answer1stPart = tCS_InSec >> (int)(4L + TSKI - 4L + 3L);
            out[4] ^= (byte)(int)(answer1stPart >> 24 & 0xFF);
            out[5] ^= (byte)(int)(answer1stPart >> 16 & 0xFF);
            out[6] ^= (byte)(int)(answer1stPart >> 8 & 0xFF);
            out[7] ^= (byte)(int)(answer1stPart & 0xFF);
          }
        }
      }
      // Challenge fields are mixed into the block when either challenge flag is set.
      if ((appi_tod_dp1_or_dp2_rhc > 0L) || (appi_dp1_or_dp2_rhc > 0L))
      {
        if (dataField == null)
        {
          // With no data a zeroed 138-byte layout is used, whose count byte 0 leads to a single
          // plain encryption below.
          dataField = new byte[138];
          for (int i = 0; i < 138; i++) {
            dataField[i] = 0;
          }
        }
        else
        {
          // Letters are allowed with the comma flag or encoding types 1 and 2; checkChallenge also
          // uppercases letters in dataField in place.
          boolean valCR = isFirstCommaInRes;
          valCR = (valCR) || (rhc_nibble_type == 1L) || (rhc_nibble_type == 2L);
          int valChal = checkChallenge(dataField, valCR);
          if (valChal != 0)
          {
            dpOut = new DigipassOutput(valChal);
            return dpOut;
          }
        }
        // Signatures process every entry; passwords process only the first.
        if (algoId == 2) {
          rl = countValidEntries(dataField);
        } else {
          rl = 1;
        }
        if (dataField[0] == 0)
        {
          // One DES block with a zero IV, since a KeyParameter alone starts CBC from zeros.
          if (!appi_aes)
          {
            cbcCipher.init(true, new KeyParameter(desKey));
            tmp = new byte[cbcCipher.getOutputSize(8)];
            ucI = cbcCipher.processBytes(out, 0, 8, tmp, 0);
            try
            {
              ucI += cbcCipher.doFinal(tmp, ucI);
            }
            catch (CryptoException ucEx)
            {
              dpOut = new DigipassOutput(-199);
              return dpOut;
            }
            System.arraycopy(tmp, 0, out, 0, 8);
          }
          else
          {
            // The loop runs once, for blk 0: the 8-byte block is doubled to 16 bytes, encrypted,
            // and the two 8-byte halves XORed together to give the new out.
            for (short blk = 0; blk < 8; blk = (short)(blk + 8))
            {
              for (int i = 0; i < 16; i = (byte)(i + 1)) {
                cbcInput[i] = out[(i % 8 + blk)];
              }
              if (blk == 0)
              {
                cbcCipher.init(true, new ParametersWithIV(new KeyParameter(desKey), IV));
                tmp = new byte[cbcCipher.getOutputSize(16)];
              }
              else
              {
                cbcCipher2.init(true, new ParametersWithIV(new KeyParameter(desKey), IV));
                tmp = new byte[cbcCipher2.getOutputSize(16)];
              }
              ucI = cbcCipher.processBytes(cbcInput, 0, 16, tmp, 0);
              try
              {
                ucI += cbcCipher.doFinal(tmp, ucI);
              }
              catch (CryptoException ucEx)
              {
                dpOut = new DigipassOutput(-199);
                return dpOut;
              }
              zeroFill(IV, (byte)0);
              for (int i = 0; i < 8; i = (byte)(i + 1))
              {
                IV[i] = ((byte)(tmp[i] ^ tmp[(i + 8)]));
                IV[(i + 8)] = IV[i];
              }
            }
            System.arraycopy(IV, 0, out, 0, 8);
          }
        }
        else
        {
          // col points at the current entry's length byte; entries follow the count byte at index
          // 0.
          col = 1;
          for (short rlc = 0; rlc < rl; rlc = (short)(rlc + 1))
          {
            byte[] temp = new byte[16];
            for (int i = 0; i < 16; i = (byte)(i + 1)) {
              temp[i] = 0;
            }
            // Encodes the entry into temp before it is XORed in. Type 0 places characters as hex
            // nibbles from the left, then pad nibbles. Example: "12" with pad 0xF gives 12 FF FF
            // FF FF FF FF FF.
            switch ((int)rhc_nibble_type)
            {
            case 0: 
              for (int i = 0; i < dataField[col]; i = (byte)(i + 1)) {
                if ((i & 0x1) > 0) {
                  if (dataField[(col + i + 1)] > 57) {
                    temp[(i >> 1)] = ((byte)(temp[(i >> 1)] ^ dataField[(col + i + 1)] - 55));
                  } else {
                    temp[(i >> 1)] = ((byte)(temp[(i >> 1)] ^ dataField[(col + i + 1)] - 48));
                  }
                }
                else if (dataField[(col + i + 1)] > 57) {
                  temp[(i >> 1)] ^= dataField[(col + i + 1)] - 55 << 4;
                } else {
                  temp[(i >> 1)] ^= dataField[(col + i + 1)] - 48 << 4;
                }
              }
              for (int i = dataField[col]; i < 16; i = (byte)(i + 1)) {
                if ((i & 0x1) > 0) {
                  temp[(i >> 1)] = ((byte)(temp[(i >> 1)] ^ pad));
                } else {
                  temp[(i >> 1)] ^= pad << 4;
                }
              }
              break;
            // Types 1 and 2 keep the low 6 bits of each character, up to 8, then fill with the pad
            // nibble doubled (type 1) or 0x30 | pad (type 2).
            case 1: 
              for (int i = 0; i < dataField[col]; i = (byte)(i + 1))
              {
                temp[i] ^= dataField[(col + i + 1)] & 0x3F;
                if (i == 7) {
                  break;
                }
              }
              for (int i = dataField[col]; i < 8; i = (byte)(i + 1)) {
                temp[i] ^= (byte)(pad << 4) | pad;
              }
              break;
            case 2: 
              for (int i = 0; i < dataField[col]; i = (byte)(i + 1))
              {
                temp[i] ^= dataField[(col + i + 1)] & 0x3F;
                if (i == 7) {
                  break;
                }
              }
              for (int i = dataField[col]; i < 8; i = (byte)(i + 1)) {
                temp[i] ^= 0x30L | pad;
              }
              break;
            // Type 3 right-aligns the hex nibbles after pad nibbles. Example: "12" with pad 0
            // gives 00 00 00 00 00 00 00 12.
            case 3: 
              for (int i = 0; i < 16 - dataField[col]; i = (byte)(i + 1)) {
                if ((i & 0x1) > 0) {
                  temp[(i >> 1)] = ((byte)(temp[(i >> 1)] ^ pad));
                } else {
                  temp[(i >> 1)] = ((byte)(pad << 4));
                }
              }
              for (int i = 16 - dataField[col]; i < 16; i = (byte)(i + 1)) {
                if ((i & 0x1) > 0)
                {
                  if (dataField[(col + 1 + (dataField[col] + i - 16))] > 57) {
                    temp[(i >> 1)] ^= dataField[(col + 1 + (dataField[col] + i - 16))] - 55;
                  } else {
                    temp[(i >> 1)] ^= dataField[(col + 1 + (dataField[col] + i - 16))] - 48;
                  }
                }
                else if (dataField[(col + 1 + (dataField[col] + i - 16))] > 57) {
                  temp[(i >> 1)] = ((byte)(dataField[(col + 1 + (dataField[col] + i - 16))] - 55 << 4));
                } else {
                  temp[(i >> 1)] = ((byte)(dataField[(col + 1 + (dataField[col] + i - 16))] - 48 << 4));
                }
              }
            }
            // Flag 0x20000 mixes temp into the first half of the block, 0x10000 into the second;
            // both may be set.
            if (appi_dp1_or_dp2_rhc == 131072L) {
              out[0] ^= temp[0];
              out[1] ^= temp[1];
              out[2] ^= temp[2];
              out[3] ^= temp[3];
            }
            if (appi_tod_dp1_or_dp2_rhc == 65536L) {
              out[4] ^= temp[4];
              out[5] ^= temp[5];
              out[6] ^= temp[6];
              out[7] ^= temp[7];
            }
            // Each entry's encrypted result is the block the next entry XORs into, so all entries
            // chain into one value.
            if (appi_aes)
            {
              for (short blk = 0; blk < 8; blk = (short)(blk + 8))
              {
                for (int i = 0; i < 16; i = (byte)(i + 1)) {
                  cbcInput[i] = out[(i % 8 + blk)];
                }
                if (rlc == 0)
                {
                  cbcCipher.init(true, new ParametersWithIV(new KeyParameter(desKey), IV));
                  tmp = new byte[cbcCipher.getOutputSize(16)];
                }
                else
                {
                  cbcCipher2.init(true, new ParametersWithIV(new KeyParameter(desKey), IV));
                  tmp = new byte[cbcCipher2.getOutputSize(16)];
                }
                ucI = cbcCipher.processBytes(cbcInput, 0, 16, tmp, 0);
                try
                {
                  ucI += cbcCipher.doFinal(tmp, ucI);
                }
                catch (CryptoException ucEx)
                {
                  dpOut = new DigipassOutput(-199);
                  return dpOut;
                }
                for (int i = 0; i < 8; i = (byte)(i + 1))
                {
                  IV[i] = ((byte)(tmp[i] ^ tmp[(i + 8)]));
                  IV[(i + 8)] = IV[i];
                }
              }
              System.arraycopy(IV, 0, out, 0, 8);
              // Skips the length byte and the entry's characters.
              col = (short)(col + dataField[col] + 1);
            }
            else
            {
              cbcCipher.init(true, new KeyParameter(desKey));
              tmp = new byte[cbcCipher.getOutputSize(8)];
              ucI = cbcCipher.processBytes(out, 0, 8, tmp, 0);
              try
              {
                ucI += cbcCipher.doFinal(tmp, ucI);
              }
              catch (CryptoException ucEx)
              {
                dpOut = new DigipassOutput(-199);
                return dpOut;
              }
              System.arraycopy(tmp, 0, out, 0, 8);
              col = (short)(col + dataField[col] + 1);
            }
          }
        }
      }
      else if (appi_aes)
      {
        for (short blk = 0; blk < 8; blk = (short)(blk + 8))
        {
          for (int i = 0; i < 16; i = (byte)(i + 1)) {
            cbcInput[i] = out[(i % 8 + blk)];
          }
          if (blk == 0)
          {
            cbcCipher.init(true, new ParametersWithIV(new KeyParameter(desKey), IV));
            tmp = new byte[cbcCipher.getOutputSize(16)];
          }
          else
          {
            cbcCipher2.init(true, new ParametersWithIV(new KeyParameter(desKey), IV));
            tmp = new byte[cbcCipher2.getOutputSize(16)];
          }
          ucI = cbcCipher.processBytes(cbcInput, 0, 16, tmp, 0);
          try
          {
            ucI += cbcCipher.doFinal(tmp, ucI);
          }
          catch (CryptoException ucEx)
          {
            dpOut = new DigipassOutput(-199);
            return dpOut;
          }
          zeroFill(IV, (byte)0);
          for (int i = 0; i < 8; i = (byte)(i + 1))
          {
            IV[i] = ((byte)(tmp[i] ^ tmp[(i + 8)]));
            IV[(i + 8)] = IV[i];
          }
        }
        System.arraycopy(IV, 0, out, 0, 8);
      }
      else if (appi_hmac_sha1)
      {
        // The message is four zero bytes plus out[0..3]; the key is out[4..7] followed by the
        // 16-byte secret, 20 bytes in all.
        System.arraycopy(out, 0, counterInput, 4, 4);
        System.arraycopy(out, 4, IV, 0, 4);
        System.arraycopy(desKey, 0, IV, 4, 16);
        byte[] authCode = new byte[10];
        byte[] finalHmac = new byte[20];
        int offset = 0;
        SHA1Digest sha1Digest = new SHA1Digest();
        HMac hmac = new HMac(sha1Digest);
        KeyParameter vKey = new KeyParameter(IV);
        hmac.init(vKey);
        hmac.update(counterInput, 0, counterInput.length);
        hmac.doFinal(finalHmac, 0);
        // The low nibble of the last digest byte picks a 4-byte window, at most bytes 15..18; its
        // top bit is cleared so it reads as a non-negative value.
        offset = finalHmac[19] & 0xF;
        
        zeroFill(authCode, (byte)0);
        System.arraycopy(finalHmac, offset, authCode, 4, 4);
        authCode[4] = ((byte)(authCode[4] & 0x7F));
        // out[0..3] stay zero and out[4..7] hold the truncated value; the 10 bytes of authCode fit
        // in the 16 of out.
        System.arraycopy(authCode, 0, out, 0, authCode.length);
      }
      else
      {
        cbcCipher.init(true, new KeyParameter(desKey));
        tmp = new byte[cbcCipher.getOutputSize(8)];
        ucI = cbcCipher.processBytes(out, 0, 8, tmp, 0);
        try
        {
          ucI += cbcCipher.doFinal(tmp, ucI);
        }
        catch (CryptoException ucEx)
        {
          dpOut = new DigipassOutput(-199);
          return dpOut;
        }
        System.arraycopy(tmp, 0, out, 0, 8);
      }
      // Trace pass: decrypt with dvVal, then encrypt again under the main key.
      if ((DATtrace) && (!appi_aes) && (!appi_hmac_sha1))
      {
        cbcCipher2.init(false, new KeyParameter(dvVal));
        tmp = new byte[cbcCipher2.getOutputSize(8)];
        ucI = cbcCipher2.processBytes(out, 0, 8, tmp, 0);
        try
        {
          ucI += cbcCipher.doFinal(tmp, ucI);
        }
        catch (CryptoException ucEx)
        {
          dpOut = new DigipassOutput(-199);
          return dpOut;
        }
        System.arraycopy(tmp, 0, out, 0, 8);
        cbcCipher.init(true, new KeyParameter(desKey));
        tmp = new byte[cbcCipher.getOutputSize(8)];
        ucI = cbcCipher.processBytes(out, 0, 8, tmp, 0);
        try
        {
          ucI += cbcCipher.doFinal(tmp, ucI);
        }
        catch (CryptoException ucEx)
        {
          dpOut = new DigipassOutput(-199);
          return dpOut;
        }
        System.arraycopy(tmp, 0, out, 0, 8);
      }
      // Without the trace pass, this flag adds one more encryption under the main key.
      if ((!DATtrace) && (!appi_aes) && (!appi_hmac_sha1) && 
        (isLSBis1st))
      {
        cbcCipher.init(true, new KeyParameter(desKey));
        tmp = new byte[cbcCipher.getOutputSize(8)];
        ucI = cbcCipher.processBytes(out, 0, 8, tmp, 0);
        try
        {
          ucI += cbcCipher.doFinal(tmp, ucI);
        }
        catch (CryptoException ucEx)
        {
          dpOut = new DigipassOutput(-199);
          return dpOut;
        }
        System.arraycopy(tmp, 0, out, 0, 8);
      }
      // Folds the second half of the block into the first.
      if (appi_byte2Xor7 > 0L)
      {
        out[0] ^= out[4];
        out[1] ^= out[5];
        out[2] ^= out[6];
        out[3] ^= out[7];
      }
      if (isDecimalTime)
      {
        out[2] ^= out[0];
        out[3] ^= out[1];
        out[4] ^= out[6];
        out[5] ^= out[7];
      }
      byte[] sigBytes = new byte[16];
      // Decimal output: TSKI is reused as 10, or 6 with date-time, and subtracted from nibbles 10
      // to 15 to make digits. Example: 0xC7 with 10 becomes 0x27, giving "27".
      if (resNumByte == 0)
      {
        if (isDecimalTime) {
          TSKI = 6;
        } else {
          TSKI = 10;
        }
        for (int col_0 = 0; col_0 < 8; col_0 = (short)(col_0 + 1))
        {
          if ((out[col_0] & 0xFF) >= 160) {
            out[col_0] = ((byte)(out[col_0] - (TSKI << 4)));
          }
          if ((out[col_0] & 0xF) >= 10) {
            out[col_0] = ((byte)(out[col_0] - TSKI));
          }
          if (!isDecimalTime)
          {
            sigBytes[(col_0 << 1)] = ((byte)((out[col_0] >> 4 & 0xF) + 48));
            sigBytes[((col_0 << 1) + 1)] = ((byte)((out[col_0] & 0xF) + 48));
          }
        }
      }
      else
      {
        System.arraycopy(out, 0, sigBytes, 0, 8);
        // Format 2 keeps the decimal string from VDS_Utils minus its first 4 characters.
        if (resNumByte == 2) {
          strB.append(VDS_Utils.from8BytesToDEC2(sigBytes));
          strB.delete(0, 4);
        }
      }
      if (isDecimalTime)
      {
        if (resNumByte == 2)
        {
          // Moves out[2..9] down to out[0..7]; out has 16 bytes, so the read stays in range.
          System.arraycopy(out, 2, out, 0, 8);
        }
        out[6] = row;
        // Restores the saved date byte, then scrambles bytes 4..6.
        scrambleBytes(out);
        
        if (resNumByte == 1) {
          // Format 1 stores raw nibble values 0..15, one per byte, which the hex formatting below
          // turns into one character each.
          for (int col_0 = 0; col_0 < 8; col_0 = (short)(col_0 + 1))
          {
            sigBytes[(col_0 << 1)] = ((byte)(out[col_0] >> 4 & 0xF));
            sigBytes[((col_0 << 1) + 1)] = ((byte)(out[col_0] & 0xF));
          }
        }
        if (resNumByte == 0) {
          for (int col_0 = 0; col_0 < 8; col_0 = (short)(col_0 + 1))
          {
            sigBytes[(col_0 << 1)] = ((byte)((out[col_0] >> 4 & 0xF) + 48));
            sigBytes[((col_0 << 1) + 1)] = ((byte)((out[col_0] & 0xF) + 48));
          }
        }
      }
      if (isCounterInByteSign)
      {
        // counter value (hi:lo, big endian) modulo 10, one byte at a time
        short checksum = (short)((short)(lo >> 8) & 0xFF);
        // Horner's rule keeps only the remainder. Example: counter 258, bytes 00 00 01 02, gives
        // 0, 0, 1, then (256 + 2) mod 10 = 8.
        checksum = (short)(checksum % 10);
        checksum = (short)(checksum & 0xF);
        checksum = (short)(checksum << 8);
        
        checksum = (short)(checksum + (short)(lo & 0xFF));
        checksum = (short)(checksum % 10);
        checksum = (short)(checksum & 0xF);
        checksum = (short)(checksum << 8);
        
        checksum = (short)(checksum + (short)((short)(hi >> 8) & 0xFF));
        checksum = (short)(checksum % 10);
        checksum = (short)(checksum & 0xF);
        checksum = (short)(checksum << 8);
        
        checksum = (short)(checksum + (short)(hi & 0xFF));
        checksum = (short)(checksum % 10);
        byte checksum1 = (byte)(checksum & 0xF);
        
        // The remainder replaces the second output digit, or character 1 of the format-2 string.
        if (resNumByte == 1) {
          sigBytes[0] = ((byte)((sigBytes[0] & 0xF0) + checksum1));
        }
        if (resNumByte == 0) {
          sigBytes[1] = ((byte)(checksum1 + 48));
        }
        if ((resNumByte == 2) && (isCounterInIgnoreCarry)) {
          strB.setCharAt(1, Integer.toString(checksum1).charAt(0));
        }
        // The incremented counter is saved only here, so counter mode advances once per call.
        writeShort(dynamicVector, (short)(sig_offset2 + 34), (short)lo);
        writeShort(dynamicVector, (short)(sig_offset2 + 36), (short)hi);
      }
      // Step-down replaces the first digit with the time step count modulo 10.
      if (isStepDown)
      {
        if (resNumByte == 1) {
          sigBytes[0] = ((byte)((byte)(sigBytes[0] & 0xF) + ((byte)(int)(answer1stPart % 10L) << 4)));
        }
        if (resNumByte == 0) {
          sigBytes[0] = ((byte)((byte)(int)(answer1stPart % 10L) + 48));
        }
        if ((resNumByte == 2) && (isApdvkInc1TOD)) {
          strB.setCharAt(0, Long.toString(answer1stPart % 10L).charAt(0));
        }
      }
      if (resPIN)
      {
        // A check character over the first PRESID characters goes to position PRESID and the
        // length grows by one.
        byte[] pinInput = new byte[PRESID << 1];
        if (resNumByte == 1) {
          pinInput = VDS_Utils.BytesToAscii(sigBytes, 8);
        }
        if (resNumByte == 0)
        {
          pinInput = new byte[sigBytes.length];
          System.arraycopy(sigBytes, 0, pinInput, 0, sigBytes.length);
        }
        byte checkDigit = computeCheckChar(resNumByte == 0, pinInput, (short)0, PRESID);
        if (checkDigit != -1)
        {
          if (resNumByte == 1)
          {
            checkDigit = VDS_Utils.AsciiToHex_F(checkDigit);
            // For hex, an even PRESID puts the check nibble in the high half of sigBytes[PRESID /
            // 2], an odd one in the low half. Example: PRESID 6 sets the high nibble of
            // sigBytes[3].
            if (PRESID % 2 == 0) {
              sigBytes[(PRESID / 2)] = ((byte)(sigBytes[(PRESID / 2)] & 0xF | checkDigit << 4));
            } else {
              sigBytes[(PRESID / 2)] = ((byte)(sigBytes[(PRESID / 2)] & 0xF0 | checkDigit));
            }
          }
          if (resNumByte == 0) {
            sigBytes[PRESID] = checkDigit;
          }
          PRESID = (short)(PRESID + 1);
        }
      }
      sig = "";
      // ucT and ucP split the response: ucT characters (0 means 16) for the first string and ucP
      // for the second.
      int ucT = staticVector[(sig_offset3 + 36)] & 0xF;
      if (ucT == 0) {
        ucT = 16;
      }
      int ucP = (staticVector[(sig_offset3 + 36)] & 0xF0) >> 4;
      if (resNumByte == 1)
      {
        logDebug(" IN run_algos() - Hexa Format => bOut= ", sigBytes, (short)3);
        // rl is reused as the byte index; two hex characters per byte without date-time, one per
        // nibble byte with it.
        for (rl = 0; rl < sigBytes.length; rl++)
        {
          byte bTemp = (byte)Integer.toHexString(sigBytes[rl] & 0xFF).length();
          String hexValue = Integer.toHexString(sigBytes[rl] & 0xFF);
          if (!isDecimalTime)
          {
            if (bTemp == 1) {
              hexValue = "0" + hexValue;
            }
            sig += hexValue.toUpperCase();
          }
          else
          {
            sig += hexValue.toUpperCase();
          }
        }
        // With date-time, the characters ending at position 14 are used when ucT + ucP is below
        // 14.
        if (isDecimalTime)
        {
          if (ucT + ucP < 14) {
            sig = sig.substring(14 - PRESID, 14);
          }
        }
        else {
          sig = sig.substring(0, PRESID);
        }
      }
      if (resNumByte == 0) {
        if (isDecimalTime)
        {
          if (ucT + ucP < 14)
          {
            sig = new String(sigBytes, 14 - PRESID, PRESID);
          }
        }
        else {
          sig = new String(sigBytes, 0, PRESID);
        }
      }
      String sigP1 = "";
      String sigP2 = "";
      if (resNumByte == 2) {
        // Without those flags the rightmost ucT + ucP digits are kept, the first ucP of them going
        // to the second string; with them, the leftmost are kept.
        if ((!isCounterInIgnoreCarry) && (!isApdvkInc1TOD))
        {
          strB.delete(0, strB.length() - (ucT + ucP));
          sig = strB.toString();
          if (ucT > 0) {
            sigP1 = sig.substring(ucP, ucP + ucT);
          } else {
            sigP1 = sig;
          }
          if (ucP > 0) {
            sigP2 = sig.substring(0, ucP);
          }
        }
        else
        {
          strB.delete(ucT + ucP, strB.length());
          sig = strB.toString();
          if (isDecimalTime)
          {
            if (ucT > 0) {
              sigP1 = sig.substring(ucP, ucP + ucT);
            } else {
              sigP1 = sig;
            }
            if (ucP > 0) {
              sigP2 = sig.substring(0, ucP);
            }
          }
          else
          {
            if (ucT > 0) {
              sigP1 = sig.substring(0, ucT);
            } else {
              sigP1 = sig;
            }
            if (ucP > 0) {
              sigP2 = sig.substring(ucT, ucT + ucP);
            }
          }
        }
        if (resPIN)
        {
          // A decimal check digit is appended to the first string.
          byte[] strDec = sigP1.getBytes();
          byte pinVal = computeCheckChar(true, strDec, (short)0, (short)strDec.length);
          sigP1 = sigP1 + (pinVal - 48);
        }
      }
      else if (isDecimalTime)
      {
        if (ucT > 0)
        {
          sigP1 = sig.substring(ucP, ucP + ucT + (resPIN ? 1 : 0));
        }
        else {
          sigP1 = sig;
        }
        if (ucP > 0) {
          sigP2 = sig.substring(0, ucP);
        }
      }
      else
      {
        // Example: SV 36 = 0x26 without check character gives 8 digits; the first 6 form the first
        // string and the last 2 the second.
        if (ucT > 0) {
          sigP1 = sig.substring(0, ucT + (resPIN ? 1 : 0));
        } else {
          sigP1 = sig;
        }
        if (ucP > 0) {
          sigP2 = sig.substring(ucT, ucT + ucP);
        }
      }
      dpOut = new DigipassOutput(sigP1, sigP2);
    }
    catch (Exception ucEx)
    {
      dpOut = new DigipassOutput(-199);
    }
    return dpOut;
  }
  
  /**
   * Check character over str[begin..len): decimal mode uses base 11 and modulus 10, hex mode 17
   * and 16; returns the ASCII character, or -1 on any character that is not a hex digit. Example:
   * decimal over "12" gives accu 2, then 8, and 11 - 8 = 3, so '3'.
   */
  private byte computeCheckChar(boolean dec, byte[] str, short begin, short len)
  {
    short base = 11;
    short mod = 10;
    if (!dec)
    {
      base = 17;
      mod = 16;
    }
    byte accu = (byte)mod;
    
    for (short i = begin; i < len; i = (short)(i + 1))
    {
      byte tmp;
      if ((str[(short)(i + 0)] >= 48) && (str[(short)(i + 0)] <= 57)) {
        tmp = (byte)(str[(short)(i + 0)] - 48);
      } else if ((str[(short)(i + 0)] >= 97) && (str[(short)(i + 0)] <= 102)) {
        tmp = (byte)(str[(short)(i + 0)] + 10 - 97);
      } else if ((str[(short)(i + 0)] >= 65) && (str[(short)(i + 0)] <= 70)) {
        tmp = (byte)(str[(short)(i + 0)] + 10 - 65);
      } else {
        tmp = -1;
      }
      if (tmp < 0) {
        return -1;
      }
      tmp = (byte)(tmp + accu);
      if (tmp > mod) {
        tmp = (byte)(tmp - mod);
      }
      accu = (byte)(tmp << 1);
      if (accu > base) {
        accu = (byte)(accu - base);
      }
    }
    byte tmp = (byte)(base - accu);
    // A result equal to the modulus becomes 0; values 10..15 map to 'A'..'F'.
    if (tmp == mod) {
      tmp = 0;
    }
    if (tmp < 10)
    {
      tmp = (byte)(tmp + 48);
    }
    else
    {
      tmp = (byte)(tmp + 65);
      tmp = (byte)(tmp - 10);
    }
    return tmp;
  }
  
  /**
   * Decrypts a 20-digit response with the 16-byte desKey and an IV built from the 10-byte serial;
   * returns 9 bytes, byte 0 being 8 with the key in bytes 1..8, or 0 with zeros. genPIN picks
   * cipher mode 8 over 9 and sets parity on the output first.
   */
  private static byte[] computeDesResponse(String response, byte[] serNum, byte[] desKey, boolean genPIN)
  {
    byte[] out = new byte[9];
    byte[] tmp = new byte[8];
    out[0] = 0;
    byte[] initVector = new byte[8];
    // IV: serial bytes 0..2 as they are, then the sums of bytes 3+4, 5+6 and 7+8, then bytes 8 and
    // 9; serNum needs 10 bytes.
    for (int i = 0; i < 3; i++) {
      initVector[i] = serNum[i];
    }
    initVector[3] = ((byte)(serNum[3] + serNum[4]));
    initVector[4] = ((byte)(serNum[5] + serNum[6]));
    initVector[5] = ((byte)(serNum[7] + serNum[8]));
    initVector[6] = serNum[8];
    initVector[7] = serNum[9];
    byte[] cipherInput = VDS_Utils.from_20DEC_2_To_8Bytes(response);
    byte[] cipherOutput;
    if (genPIN)
    {
      cipherOutput = VDS_Crypto.vdsDESCipher((byte)8, desKey, cipherInput, initVector);
      DESParameters.setOddParity(cipherOutput);
    }
    else
    {
      cipherOutput = VDS_Crypto.vdsDESCipher((byte)9, desKey, cipherInput, initVector);
    }
    System.arraycopy(cipherOutput, 0, tmp, 0, 8);
    DESParameters.setOddParity(tmp);
    // the response is valid only if the decrypted key already has odd parity
    if (java.util.Arrays.equals(tmp, cipherOutput))
    {
      out[0] = 8;
      System.arraycopy(cipherOutput, 0, out, 1, out[0]);
    }
    return out;
  }
  
  /**
   * pin[0] is the digit count. algoId 1 doubles every other digit from the first, taking 9 off
   * results above 9, sums them, and keeps the sum mod 10 in pinVal[0]; a zero sum returns -4.
   * Example: "12" gives 2 + 2 = 4. algoId 2 keeps the first 4 MD5 bytes of every byte after
   * pin[0]. Other ids leave zeros and return 0.
   */
  private static int hashPin(byte[] pin, byte algoId, byte[] pinVal)
  {
    int ret = 0;
    for (int i = 0; i < 4; i++) {
      pinVal[i] = 0;
    }
    if (algoId != 0)
    {
      if (algoId == 1)
      {
        int counter = 1;
        int pinHash = 0;
        for (int i = 1; i <= pin[0]; i++)
        {
          int digit = pin[i] - 48;
          if (counter != 0)
          {
            digit <<= 1;
            if (digit > 9) {
              digit -= 9;
            }
            pinHash += digit;
          }
          else
          {
            pinHash += digit;
          }
          if (counter == 0) {
            counter = 1;
          } else {
            counter = 0;
          }
        }
        ret = pinHash <= 0 ? -4 : 0;
        pinVal[0] = ((byte)(pinHash % 10));
      }
      else if (algoId == 2)
      {
        byte[] pinTemp = new byte[pin.length - 1];
        System.arraycopy(pin, 1, pinTemp, 0, pinTemp.length);
        MD5Digest md5Digest = new MD5Digest();
        byte[] digest = new byte[md5Digest.getDigestSize()];
        md5Digest.update(pinTemp, 0, pinTemp.length);
        md5Digest.doFinal(digest, 0);
        System.arraycopy(digest, 0, pinVal, 0, pinVal.length);
      }
    }
    return ret;
  }
  
  /**
   * Hashes the PIN digits, SV 2..4, DV 2..8 and 16 mask bytes (SV 29 low nibble + 1) times and
   * keeps the first 16 bytes as the key. When DV byte 0 is 56 it also rewraps DV 10..25 from a key
   * built from the PIN and SV 5..20 to the new key, then clears byte 0.
   */
  private static byte[] deriveKey(byte[] pin, byte[] staticVector, byte[] dynamicVector)
  {
    // salt appended to the PIN data before hashing
    byte[] mask = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    byte key_byte = pin[0];
    byte[] data = new byte[key_byte + 10 + mask.length];
    System.arraycopy(pin, 1, data, 0, key_byte);
    
    int dataIndex = key_byte + 0;
    System.arraycopy(staticVector, 2, data, dataIndex, 3);
    
    dataIndex += 3;
    System.arraycopy(dynamicVector, 2, data, dataIndex, 7);
    
    dataIndex += 7;
    System.arraycopy(mask, 0, data, dataIndex, mask.length);
    
    int hashIter = staticVector[29] & 0xF;
    for (int i = 0; i < hashIter + 1; i++) {
      data = VDS_Crypto.VDS_bHash(data, 5, 32);
    }
    byte[] dvKey = new byte[16];
    System.arraycopy(data, 0, dvKey, 0, dvKey.length);
    if (dynamicVector[0] == 56)
    {
      byte[] tData = new byte[16];
      
      String strDataExt = new String(pin, 1, pin[0]);
      // Doubles the PIN string until it is longer than 10 characters. Example: a 4-digit PIN grows
      // to 8, then 16, and its first 10 characters are used.
      for (int i = 1; i < 8; i++)
      {
        strDataExt = strDataExt + strDataExt;
        if (strDataExt.length() > 10) {
          break;
        }
      }
      byte[] bDataExt = strDataExt.getBytes();
      System.arraycopy(bDataExt, 0, tData, 0, 10);
      System.arraycopy(dynamicVector, 3, tData, 10, 6);
      
      byte[] tKey = new byte[16];
      System.arraycopy(staticVector, 5, tKey, 0, tKey.length);
      for (int i = 0; i <= (staticVector[29] & 0xF); i++) {
        tData = VDS_Crypto.vdsDESCipher((byte)8, tKey, tData, null);
      }
      byte[] out = new byte[16];
      System.arraycopy(dynamicVector, 10, out, 0, out.length);
      
      // re-encrypt the stored data under the newly derived key
      out = VDS_Crypto.vdsDESCipher((byte)1, tData, out, null);
      out = VDS_Crypto.vdsDESCipher((byte)0, dvKey, out, null);
      System.arraycopy(out, 0, dynamicVector, 10, out.length);
      dynamicVector[0] = 0;
      return dvKey;
    }
    return dvKey;
  }
  
  /**
   * Big-endian, sign-extended short.
   */
  private static short readShort(byte[] bArray, short offset)
  {
    return (short)((bArray[offset] & 0xFF) << 8 | bArray[(offset + 1)] & 0xFF);
  }
  
  private static void writeShort(byte[] table, short offset, short value)
  {
    table[offset] = ((byte)(value >>> 8));
    table[(offset + 1)] = ((byte)value);
  }
  
  /**
   * Sets every byte to zero; bOff is not read.
   */
  private static void zeroFill(byte[] bArray, byte bOff)
  {
    for (int bCntr = 0; bCntr < bArray.length; bCntr++) {
      bArray[((byte)bCntr)] = 0;
    }
  }
  
  /**
   * Keeps DV 2..9 (serial and tries left), 26..37 and 42..45, which include both counters; clears
   * the status, the wrapped secret, 38..41 and 46 to the end, which hold the PIN hash and retry
   * counters.
   */
  private static void resetVectorFields(byte[] dynamicVector)
  {
    for (int i = 0; i < 2; i++) {
      dynamicVector[i] = 0;
    }
    for (int i = 10; i < 26; i++) {
      dynamicVector[i] = 0;
    }
    for (int i = 38; i < 42; i++) {
      dynamicVector[i] = 0;
    }
    for (int i = 46; i < dynamicVector.length; i++) {
      dynamicVector[i] = 0;
    }
  }
  
  /**
   * Prints to standard output only for levels 1 and below; arrays print each byte as an unsigned
   * value with its index.
   */
  private static void logDebug(String message, byte[] byArray, short unLogLevel)
  {
    if (unLogLevel <= 1)
    {
      if (byArray != null)
      {
        int byArrayLng = byArray.length;
        System.out.println(message + " (lng = " + byArrayLng + ")= ");
        for (int uIndex = 0; uIndex < byArray.length; uIndex++)
        {
          int iInfoValue = byArray[uIndex] & 0xFF;
          System.out.print(" [" + uIndex + "]" + "=" + iInfoValue);
        }
      }
      else
      {
        System.out.println(message);
      }
      System.out.println();
    }
  }
  
  /**
   * High security when SV 22 is non-zero and has bit 0x20 set, or when SV 22 is zero and SV 21 is
   * 47.
   */
  public boolean isHighSecurity(byte[] staticVector)
  {
    boolean isHSDP = true;
    if (staticVector[22] != 0)
    {
      if ((staticVector[22] & 0x20) != 32) {
        isHSDP = false;
      }
    }
    else if (staticVector[21] != 47) {
      isHSDP = false;
    }
    return isHSDP;
  }
  
  /**
   * Walks length-prefixed entries from index 1, counting until a zero length or the count in byte
   * 0 is reached. Example: {2, 3, 'A', 'B', 'C', 1, 'X'} returns 2.
   */
  private static int countValidEntries(byte[] dataField)
  {
    int cont = 0;
    byte len = 0;
    int idx = 0;
    boolean go = true;
    
    while (go)
    {
      idx = idx + len + 1;
      len = dataField[idx];
      if (len > 0) {
        cont++;
      }
      go = (len > 0) && (cont < dataField[0]);
    }
    return cont;
  }
  
  /**
   * Six rounds on bytes 4..6: substitute each through substitutionTable, then rotate the three
   * bytes right by one nibble; other bytes are untouched and the result is always 0.
   */
  private static int scrambleBytes(byte[] bA)
  {
    int ret_carry = 0;
    int last_nibble = 0;
    int nibleBy2 = 0;
    
    byte[] nibb = new byte[2];
    
    for (int i = 0; i < 6; i++)
    {
      for (int j = 0; j < 3; j++)
      {
        nibb[0] = ((byte)((bA[(j + 4)] & 0xF0) >> 4));
        nibb[1] = ((byte)(bA[(j + 4)] & 0xF));
        nibleBy2 = (nibb[0] << 4) + nibb[1];
        bA[(j + 4)] = ((byte)substitutionTable[nibleBy2]);
      }
      // rotate bytes 4..6 right by one nibble
      last_nibble = bA[6] & 0xF;
      // Example: 12 34 56 becomes 61 23 45.
      bA[6] = ((byte)(((bA[5] & 0xF) << 4) + ((bA[6] & 0xF0) >> 4)));
      bA[5] = ((byte)(((bA[4] & 0xF) << 4) + ((bA[5] & 0xF0) >> 4)));
      bA[4] = ((byte)((last_nibble << 4) + ((bA[4] & 0xF0) >> 4)));
    }
    return ret_carry;
  }
  
  /**
   * The last character must equal the hex check character of the rest; computeCheckChar returns
   * uppercase 'A'..'F', so a lowercase check letter does not match.
   */
  public boolean isERCValid(String erc)
  {
    String strERC = erc.substring(0, erc.length() - 1);
    char idx = erc.charAt(erc.length() - 1);
    byte[] bASCII = strERC.getBytes();
    byte chk = computeCheckChar(false, bASCII, (short)0, (short)bASCII.length);
    return idx == (char)chk;
  }
  
  /**
   * Low nibble, 0..15; 0 means vdsActivate keeps no retry count.
   */
  private static byte getRetryLimit(byte[] staticVector)
  {
    return (byte)(staticVector[50] & 0xF);
  }
  
  /**
   * Checks count-prefixed, length-prefixed entries: an entry over 16 characters gives -109, a
   * character outside 0-9 plus A-Z (isAlpha) or A-F gives -108; lowercase letters are uppercased
   * in place first. Null or empty input passes with 0.
   */
  private static int checkChallenge(byte[] chal, boolean isAlpha)
  {
    int ret = -108;
    int index = 0;
    if ((chal != null) && (chal.length != 0))
    {
      int nbBlock = chal[(index++)];
      // Stops early when the array ends before nbBlock entries; a cut-short entry also passes.
      for (int i = 0; (i < nbBlock) && (index < chal.length); i++)
      {
        int blLen = chal[(index++)];
        if (blLen > 16) {
          return -109;
        }
        for (int j = 0; j < blLen; j++)
        {
          if (index + j >= chal.length) {
            break;
          }
          if ((chal[(index + j)] >= 97) && (chal[(index + j)] <= 122)) {
            chal[(index + j)] = ((byte)(chal[(index + j)] - 32));
          }
          if (isAlpha)
          {
            if (((chal[(index + j)] < 48) || (chal[(index + j)] > 57)) && ((chal[(index + j)] < 65) || 
              (chal[(index + j)] > 90))) {
              return ret;
            }
          }
          else if (((chal[(index + j)] < 48) || (chal[(index + j)] > 57)) && ((chal[(index + j)] < 65) || 
            (chal[(index + j)] > 70))) {
            return ret;
          }
        }
        index += blLen;
      }
    }
    return 0;
  }
}
