package com.cyvevex.digipass.util;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Internal class for performing cryptographic operations.
 * @hide
 */
public class VDS_Crypto
{
	public static final short MD5     = 3;
	public static final short SHA_1   = 4;
	public static final short SHA_256 = 5;

    public static final byte ENCR_S   = 0;
    public static final byte DECR_S   = 1;
    public static final byte ENCR_T   = 8;
    public static final byte DECR_T   = 9;

    public static final byte DES_ECB  = 16;
    public static final byte DES_CBC  = 17;
    public static final byte DES3_ECB = 18;
    public static final byte DES3_CBC = 19;
    public static final byte AES_ECB  = 20;
    public static final byte AES_CBC  = 21;

	public static byte[] VDS_bHash(String i_szToHash, int i_iHashAlgoType, int i_iOutLngInByte)
	{
		return VDS_bHash(i_szToHash.getBytes(), i_iHashAlgoType, i_iOutLngInByte);
	}

	public static byte[] VDS_bHash(byte[] i_bDataToHash, int i_iHashAlgoType, int i_iOutLngInByte)
	{
		byte []bRes = new byte[i_iOutLngInByte];

		Digest Hasher;
		switch(i_iHashAlgoType)
		{
			case MD5:
				Hasher = new MD5Digest ();
				break;
			case SHA_1:
				Hasher = new SHA1Digest ();
				break;
			case SHA_256:
				Hasher = new SHA256Digest ();
				break;
			default:
				Hasher = new SHA1Digest ();
				break;
		}
		byte[] digChkSum = new byte[ Hasher.getDigestSize() ];
		Hasher.update(i_bDataToHash, 0, i_bDataToHash.length);
		Hasher.doFinal(digChkSum, 0);

		System.arraycopy(digChkSum, 0, bRes, 0, i_iOutLngInByte);
		return(bRes);
	}

	public static String VDS_szHash(String i_szToHash, int i_iHashAlgoType, int i_iOutLngHex)
	{
		return( VDS_Utils.BytesToHexString(VDS_bHash(i_szToHash, i_iHashAlgoType, i_iOutLngHex/2      )) );
	}

	public static byte[] deriveMKInSV(byte[] i_bSV, String i_szKey)
	{
		byte[] bKey = VDS_bHash(i_szKey, SHA_256, 8);
		DESParameters.setOddParity(bKey);
		System.arraycopy(bKey, 0, i_bSV, 5, 8);
		return(i_bSV);
	}

	public static int calcLUHNCheckSum(String i_szData)
	{
		int iMaxDec = i_szData.length();

		int iRes = 0;
		byte[] bIn = VDS_Utils.DigitsToBytesLngIn0(i_szData);

		boolean bMult = true;
		for(int iPos = 1; iPos <= bIn[0]; iPos++)
		{
			int iDigit = bIn[iPos] - 48;

			if (bMult == true)
			{
				iDigit<<=1;                      // Multiply by 2
				if (iDigit > 9) { iDigit -= 9;}
				iRes += iDigit;
			}
			else
			{
				iRes += iDigit;
			}
			if (bMult == true) { bMult = false;}
			else               { bMult = true;}
		}

		iRes = iRes % 32;

		return (iRes);
	}

	public static byte VDS_Checksum(byte[] i_b, int i_iLng)
	{
		int iRes = 0;
		for (int iPos = 0; iPos < i_iLng; iPos++)
		{
			iRes += ((i_b[iPos])&0x00FF);
			iRes = iRes % 255;
		}
		return ((byte)iRes);
	}

	public static byte VDS_Checksum(String i_sz, int i_iLng)
	{
		byte[] b = VDS_Utils.DigitsToBytesVC(i_sz, i_sz.length());
		// The running sum is kept in a byte and read back unsigned
		byte iRes = 0;
		for (int iPos = 0; iPos < i_iLng; iPos++)
		{
			iRes = (byte)(((iRes&0x00FF) + ((b[iPos])&0x00FF)) % 255);
		}
		return iRes;
	}

	public static byte VDS_Checksum(String i_sz)
	{
		byte[] b = VDS_Utils.DigitsToBytesVC(i_sz, i_sz.length());
		// The running sum is kept in a byte and read back unsigned
		byte iRes = 0;
		for (int iPos = 0; iPos < b.length; iPos++)
		{
			iRes = (byte)(((iRes&0x00FF) + ((b[iPos])&0x00FF)) % 255);
		}
		return iRes;
	}

	public static byte[] calc_HQAi_Chk(int i_iQIdx, String i_szAnswer, String i_szSlat)
	{
		byte[] bRes = new byte[17];
		
		String szToHash = i_iQIdx + i_szAnswer + i_szSlat;
		byte[] bSHA1 = VDS_bHash(szToHash, SHA_1 ,20);

		System.arraycopy(bSHA1, 0, bRes, 0, 16);
		
		bRes[16] = VDS_Checksum(bRes, 16);
		
		return bRes;
	}

	// Returns a decimal digits string, at most i_iMaxOutLng long, constant for
	// given parameter.
	public static String sz_HashMe(String i_szToHash, int i_iMaxOutLng)
	{
		byte bIn[] = VDS_Utils.DigitsToBytesArrayLngIn0(i_szToHash);
		int iHash = VDS_Utils.BytesToHexString_LngIn0(bIn).hashCode();
		if (iHash < 0) { iHash = -iHash;} // Ensure >= 0
		String szTmp = Integer.toString(iHash);
		if (szTmp.length() > i_iMaxOutLng) { szTmp = szTmp.substring(0,i_iMaxOutLng);}
		return szTmp;
	}

    /**
     * Performs a cryptographic operation according to the parameters.
     *
     * @param i_bMode       the mode to use for the operation.
     * @param i_bCryptoKey  the key used for the operation.
     * @param i_bInData     the data to process.
     * @param i_bIV         the IV vector to use, may be null.
     * @return the result of the de/encryption.
     */
    public static byte[] vdsDESCipher(byte i_bMode, byte[] i_bCryptoKey, byte[] i_bInData, byte[] i_bIV)
    {
        byte bMechanism = DES3_CBC;
        boolean bEncrypt = false;

        switch(i_bMode)
        {
            case ENCR_S:
                bEncrypt = true;
                bMechanism = DES_CBC;
                break;
            case DECR_S:
                bMechanism = DES_CBC;
                break;
            case DECR_T:
                break;
            case ENCR_T:
                bEncrypt = true;
                break;
            default:
                break;
        }

        byte[] bCryptoKey = i_bCryptoKey;

        // If mode is ENCR_S or DECR_S and array key has not a valid length, build a valid one
        if (i_bMode == ENCR_S || i_bMode == DECR_S)
        {
            if(i_bCryptoKey.length != 8)
            {
                bCryptoKey = new byte[8];
                System.arraycopy(i_bCryptoKey, 0, bCryptoKey, 0, bCryptoKey.length);
            }
        }

        return processCipher(bEncrypt, bMechanism, bCryptoKey, i_bIV, i_bInData);
    }

    /**
     * Encryption with symmetric cipher.
     *
     * @param i_bMechanism   the mode to use for the operation.
     * @param i_bCryptoKey   the key used for the operation.
     * @param i_bIV          the IV vector to use, may be null.
     * @param i_bToEncrypt   the data to process.
     * @return the result of the encryption.
     */
    public static byte[] encrypt(byte i_bMechanism, byte[] i_bCryptoKey, byte[] i_bIV, byte[] i_bToEncrypt)
    {
        validateArguments(i_bMechanism, i_bCryptoKey, i_bToEncrypt);

        return processCipher(true, i_bMechanism, i_bCryptoKey, i_bIV, i_bToEncrypt);
    }

    /**
     * Decryption with symmetric cipher.
     *
     * @param i_bMechanism   the mode to use for the operation.
     * @param i_bCryptoKey   the key used for the operation.
     * @param i_bIV          the IV vector to use, may be null.
     * @param i_bToDecrypt   the data to process.
     * @return the result of the decryption.
     */
    public static byte[] decrypt(byte i_bMechanism, byte[] i_bCryptoKey, byte[] i_bIV, byte[] i_bToDecrypt)
    {
        validateArguments(i_bMechanism, i_bCryptoKey, i_bToDecrypt);

        return processCipher(false, i_bMechanism, i_bCryptoKey, i_bIV, i_bToDecrypt);
    }

    /**
     * Processing whatever selected mechanism with given parameters.
     *
     * @param i_bEncrypt        true for cipher, false to decipher.
     * @param i_bMechanism      the mode to use for the operation.
     * @param i_bCryptoKey      the key used for the operation.
     * @param i_bIV             the IV vector to use, may be null.
     * @param i_bDataToProcess  the data to process.
     * @return the result of the processing.
     */
    private static byte[] processCipher(boolean i_bEncrypt, byte i_bMechanism, byte[] i_bCryptoKey, byte[] i_bIV, byte[] i_bDataToProcess)
    {
        // CBC mechanisms are processed block by block, the others through a buffered cipher.
        boolean bCBCKeyCheck = (i_bMechanism == DES_CBC) || (i_bMechanism == DES3_CBC) || (i_bMechanism == AES_CBC);

        // Initialize result.
        byte[] bResult = new byte[i_bDataToProcess.length];

        // Set one instance of whatever selected algorithm.
        BlockCipher algoInstance;
        switch(i_bMechanism)
        {
            case DES_ECB:
            case DES_CBC:
                algoInstance = new DESEngine();
                break;
            case DES3_ECB:
            case DES3_CBC:
                algoInstance = new DESedeEngine();
                break;
            default:
                algoInstance = new AESEngine();
                break;
        }

        // Create key parameter.
        CipherParameters params = new KeyParameter(i_bCryptoKey);

        // Add IV if provided.
        if(i_bIV != null)
        {
            params = new ParametersWithIV(params, i_bIV);
        }

        // Process whatever selected mechanism.
        if(! bCBCKeyCheck)
        {
            BufferedBlockCipher algo = new BufferedBlockCipher(algoInstance);
            algo.init(i_bEncrypt, params);
            algo.processBytes(i_bDataToProcess, 0, i_bDataToProcess.length, bResult, 0);
        }
        else
        {
            CBCBlockCipher algo = new CBCBlockCipher(algoInstance);
            algo.init(i_bEncrypt, params);
            int processed = 0;
            while(processed < bResult.length)
            {
                processed += algo.processBlock(i_bDataToProcess, processed, bResult, processed);
            }
        }

        return bResult;
    }

    /**
     * Validation of various inputs according to selected mechanism.
     *
     * @param i_bMechanism the mode to use for the operation.
     * @param i_bCryptoKey the key used for the operation.
     * @param i_bDataToProcess the data to process.
     */
    private static void validateArguments(byte i_bMechanism, byte[] i_bCryptoKey, byte[] i_bDataToProcess)
    {
        if(i_bMechanism == DES_ECB || i_bMechanism == DES_CBC || i_bMechanism == DES3_ECB ||
                i_bMechanism == DES3_CBC || i_bMechanism == AES_ECB || i_bMechanism == AES_CBC)
        {
            switch (i_bMechanism)
            {
                case DES_ECB:
                case DES_CBC:
                    if (i_bCryptoKey == null || i_bCryptoKey.length != 8)
                    {
                        throw new java.lang.IllegalArgumentException("Cipher key must be 8 bytes array for DES cipher");
                    }
                    if (i_bDataToProcess == null || i_bDataToProcess.length % 8 != 0)
                    {
                        throw new java.lang.IllegalArgumentException("Array to process must be 8 bytes multiple for 3DES cipher");
                    }
                    break;
                case DES3_ECB:
                case DES3_CBC:
                    if (i_bCryptoKey == null || (i_bCryptoKey.length != 16 && i_bCryptoKey.length != 24))
                    {
                        throw new java.lang.IllegalArgumentException("Cipher key must be 16/24 bytes array for 3DES cipher");
                    }
                    if (i_bDataToProcess == null || i_bDataToProcess.length % 8 != 0)
                    {
                        throw new java.lang.IllegalArgumentException("Array to process must be 8 bytes multiple for 3DES cipher");
                    }
                    break;
                default: // AES_ECB or AES_CBC
                    if (i_bCryptoKey == null || (i_bCryptoKey.length != 16 && i_bCryptoKey.length != 24 && i_bCryptoKey.length != 32))
                    {
                        throw new java.lang.IllegalArgumentException("Cipher key must be 16/24/32 bytes array for AES cipher");
                    }
                    if (i_bDataToProcess == null || i_bDataToProcess.length % 16 != 0)
                    {
                        throw new java.lang.IllegalArgumentException("Array to process must be 16 bytes multiple for AES cipher");
                    }
                    break;
            }
        }
        else
        {
            throw new java.lang.IllegalArgumentException("Mechanism not managed, use DES_ECB, DES_CBC, DES3_ECB, DES3_CBC, AES_ECB or AES_CBC");
        }
    }
}
