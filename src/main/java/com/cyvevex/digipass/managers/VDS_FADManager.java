/*
 * Parses an activation string held under the "xfad" key of a caller's Hashtable and writes every
 * result back into the same table. getActivationData picks the layout from the string length and
 * slices out a 56-byte secret value block, a serial part and one or two activation codes. When
 * "alea" or "chs" is non-empty, it DES-decrypts those pieces through the private helpers, using a
 * key hashed from those two entries. It then checks the flag byte of the block against the derived
 * type and runs the checksum before storing the bytes under "sv". getERCHexFromERCDec2 separately
 * turns a decimal "erc_dec2" entry into hex.
 */
package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.managers.excxeption.VDS_FADException;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import java.util.Hashtable;

public class VDS_FADManager
{

	/**
	 * Gets the activation data.
	 * 
	 * @param data
	 *            the data
	 * 
	 * @throws VDS_FADException
	 */
	public void getActivationData(Hashtable data) throws VDS_FADException
	{
		String xfad = (String) data.get("xfad");
		String alea = "";
		String chs = "";
		String atypeString = "";
		int activationtype = 0x00;

		int typelen;

		// The length alone selects the layout, and typelen+64 becomes the type byte. For example
		// 146+64=210=0xD2 sets bits 0x80, 0x40, 0x10 and 0x02, while 162+64=0xE2 sets 0x20 instead
		// of 0x10. Bit 0x02 marks the DEC_2 forms and bit 0x20 the HIGH forms. Any other length
		// throws -20.
		switch (xfad.length())
		{
			case 146:
				atypeString = "CUSTOM BASIC DEC_2";
				typelen = 146;
				break;

			case 166:
				atypeString = "CUSTOM HIGH DEC_2";
				typelen = 162;
				break;

			case 142:
				atypeString = "CUSTOM BASIC HEX";
				typelen = 144;
				break;

			case 158:
				atypeString = "CUSTOM HIGH HEX";
				typelen = 160;
				break;

			default:
				throw new VDS_FADException(-20);

		}

		activationtype = activationtype | (typelen + 64);
		activationtype = activationtype & 0xFF;

		// These entries are written before the hex check below, so a rejected string still leaves
		// them in the table.
		data.put("atype_string", atypeString);
		data.put("atype_int", new Integer(activationtype));

		// A missing "alea" or "chs" is stored as an empty string, so the later reads of these keys
		// get a string rather than null.
		if (!data.containsKey("alea"))
			data.put("alea", alea);
		else
			alea = (String) data.get("alea");

		if (!VDS_Utils.isHexa((String) data.get("xfad")))
			throw new VDS_FADException(-19);
		if (!data.containsKey("chs"))
			data.put("chs", chs);
		else
			chs = (String) data.get("chs");

		// A combined length over 512 throws -17 before any hashing.
		if ((chs.length() + alea.length()) > 512)
		{
			throw new VDS_FADException(-17);
		}

		alea = (String) data.get("alea");
		chs = (String) data.get("chs");

		// The key depends only on the concatenation alea+chs; it is only applied below when at
		// least one of them is non-empty.
		byte[] cle = VDS_Crypto.VDS_bHash(alea + chs, 4, 16);
		xfad = (String) data.get("xfad");
		activationtype = ((Integer) data.get("atype_int")).intValue();

		// The first 112 hex chars are the 56-byte secret value block.
		data.put("sv_string", xfad.substring(0, 112));

		// All four layouts set bit 0x40, so chars 112..125 are always read here as seven bytes.
		if ((activationtype & 0x40) == 0x40)
		{
			String sns = xfad.substring(112, 126);
			sns = hexBytesToDecimal(sns);
			data.put("sns", sns);
		}

		// DEC_2 codes are 20 decimal chars and hex codes are 16 hex chars. Each accepted length
		// equals 126 plus one or two such fields, e.g. 166 = 126 + 2*20 for HIGH DEC_2.
		int offset = ((activationtype & 0x02) == 0x02) ? 20 : 16;

		String strCode = xfad.substring(126, 126 + offset);
		String acode1 = padHexHalvesToDecimal(strCode);

		data.put("acode1", acode1);

		if ((activationtype & 0x20) == 0x20)
		{
			strCode = xfad.substring(126 + offset, 126 + 2 * offset);
			acode1 = padHexHalvesToDecimal(strCode);
			data.put("acode2", acode1);
		}

		// Decryption runs only when a key source was given; otherwise the codes stay as parsed.
		if ((chs != null && "".compareTo(chs) != 0) || (alea != null && "".compareTo(alea) != 0))
		{

			byte[] sv_bytes = VDS_Utils.HexStringToBytes((String) data.get("sv_string"));

			byte[] buffer = new byte[16];
			byte[] SV_A0 = new byte[16];

			System.arraycopy(sv_bytes, 5, buffer, 0, 16);

			// Bytes 5..20 of the block are decrypted as two 8-byte DES inputs, written back in
			// place, then re-encoded to hex.
			buffer = new byte[8];
			System.arraycopy(sv_bytes, 5, buffer, 0, 8);

			buffer = VDS_Crypto.vdsDESCipher((byte) 9, cle, buffer, null);

			System.arraycopy(buffer, 0, SV_A0, 0, 8);

			System.arraycopy(sv_bytes, 13, buffer, 0, 8);
			buffer = VDS_Crypto.vdsDESCipher((byte) 9, cle, buffer, null);
			System.arraycopy(buffer, 0, SV_A0, 8, 8);

			System.arraycopy(SV_A0, 0, sv_bytes, 5, SV_A0.length);

			data.put("sv_string", VDS_Utils.BytesToHexString(sv_bytes));

			data.put("acode1", this.decryptAndFormatCode(cle, (String) data.get("acode1")));

			if (data.containsKey("acode2"))
			{
				data.put("acode2", this.decryptAndFormatCode(cle, (String) data.get("acode2")));
			}

			// decrypt the response code if one was given

			if (data.containsKey("xerc"))
			{
				data.put("erc_hex", this.decryptErcHex(cle, (String) data.get("xerc"), (Integer) data
						.get("atype_int")));
			}
		}

		String sv = (String) data.get("sv_string");
		int originalTypeValue = ((Integer) data.get("atype_int")).intValue();
		// Hex chars 44..45 are byte 22 of the block. Each flag bit is compared on its own so the
		// code shows which bit differs (-91 for 0x40, -92 for 0x80, -93 for 0x10, -94 for 0x20)
		// before the full-byte check gives -90.
		int svs_ISN_Flag = VDS_Utils.HexFF_2_Int(sv.substring(44, 46));
		svs_ISN_Flag = svs_ISN_Flag & 0xFF;

		if ((svs_ISN_Flag & 0x40) != (originalTypeValue & 0x40))
		{
			throw new VDS_FADException(-91);
		}
		if ((svs_ISN_Flag & (0x80)) != (originalTypeValue & (0x80)))
		{
			throw new VDS_FADException(-92);
		}

		if ((svs_ISN_Flag & 0x10) != (originalTypeValue & 0x10))
		{
			throw new VDS_FADException(-93);
		}

		if ((svs_ISN_Flag & 0x20) != (originalTypeValue & 0x20))
		{
			throw new VDS_FADException(-94);
		}

		if (svs_ISN_Flag != (originalTypeValue))
		{
			throw new VDS_FADException(-90);
		}

		// check the checksum
		int codeerror = VDS_Utils.isSVCorrect(sv);
		// A negative checksum result is thrown as the exception code itself.
		if (codeerror < 0)
			throw new VDS_FADException(codeerror);

		// Reached only after every check passes.
		data.put("sv", VDS_Utils.HexStringToBytes(sv));
	}

	/**
	 * Accepts either a 20-digit DEC_2 code or a hex string and decrypts it as one DES input. The
	 * clear bytes are returned as twenty decimal digits via padHexHalvesToDecimal.
	 */
	private String decryptAndFormatCode(byte[] cle, String dataToDecrypt)
	{
		byte[] data = null;
		byte[] bytesfinal = null;
		String finalCode = "";

		if (dataToDecrypt != null && dataToDecrypt.length() == 20)
		{
			data = VDS_Utils.from_20DEC_2_To_8Bytes(dataToDecrypt);
		}
		else
		{
			data = VDS_Utils.HexStringToBytes(dataToDecrypt);
		}
		bytesfinal = VDS_Crypto.vdsDESCipher((byte) 9, cle, data, null);

		finalCode = VDS_Utils.BytesToHexString(bytesfinal);
		String strCode = padHexHalvesToDecimal(finalCode);

		return strCode;
	}

	/**
	 * Decrypts the 64 hex chars just before the final char. The result is built as the prefix
	 * itself, followed by slices of the clear hex whose lengths are the prefix's hex digits, then
	 * the unchanged final char. For a 67-char input with prefix "84", the output is "84" +
	 * clear[0..8] + clear[8..12] + the last char. Input shorter than 65 chars or not hex throws
	 * -9.
	 */
	private String decryptErcHex(byte[] cle, String erchex, Integer activationtype) throws VDS_FADException
	{
		// a DEC_2 erc is converted to hex first
		if ((activationtype.intValue() & 0x02) == 0x02)
		{
			erchex = decimalToHex(erchex);
		}
		if (erchex.length() < 65 || !VDS_Utils.isHexa(erchex))
		{
			throw new VDS_FADException(-9);
		}

		// the 64 chars before the last one are decrypted, the last char is kept as is
		byte[] data = VDS_Utils.HexStringToBytes(erchex.substring(erchex.length() - 65, erchex.length() - 1));
		byte[] bytesclear = VDS_Crypto.vdsDESCipher((byte) 9, cle, data, null);

		// each hex char of the prefix gives the number of clear chars to take
		String nbchars = erchex.substring(0, erchex.length() - 65);
		String tmp = "" + nbchars;
		int count = 0;

		String hex = VDS_Utils.BytesToHexString(bytesclear);

		for (int i = 0; i < nbchars.length(); i++)
		{
			int nbchar = Integer.parseInt("" + nbchars.charAt(i), 16);
			tmp = tmp + hex.substring(count, count + nbchar);
			count = count + nbchar;
		}

		return tmp + erchex.charAt(erchex.length() - 1);
	}

	/**
	 * Reads exactly seven hex byte pairs from the first 14 chars and appends each as unpadded
	 * decimal, so "0A01" at the start yields "101".
	 */
	private static String hexBytesToDecimal(String AHex)
	{
		String decimalString = "";

		for (int i = 0; i < 7; i++)
		{
			String shex = AHex.substring(i * 2, (i * 2) + 2);
			decimalString += Integer.toString(VDS_Utils.HexFF_2_Int(shex));
		}

		return decimalString;
	}

	/**
	 * A string of length 20 is returned unchanged, and so is null. Otherwise the first 16 hex
	 * chars are read as two 32-bit values, each left-padded to ten decimal digits. For example
	 * "0000000100000002" gives "00000000010000000002".
	 */
	private static String padHexHalvesToDecimal(String AHex)
	{
		String sdec = AHex;
		long l;

		// if it's 20 length, it's already (partialy) decimal
		if (sdec != null && sdec.length() != 20)
		{
			l = Long.parseLong(AHex.substring(0, 8), 16);
			sdec = String.valueOf(l);

			while (sdec.length() < 10)
				sdec = "0" + sdec;

			l = Long.parseLong(AHex.substring(8, 16), 16);
			String tmp = String.valueOf(l);

			while (tmp.length() < 10)
				tmp = "0" + tmp;

			sdec = sdec + tmp;
		}
		return sdec;
	}

	/**
	 * @param data
	 * @throws VDS_FADException
	 */
	public void getERCHexFromERCDec2(Hashtable data) throws VDS_FADException
	{
		String erc = (String) data.get("erc_dec2");
		String erchex = "";
		// An absent or empty entry leaves the table untouched, while non-digit input throws -9.
		if ((erc != null) && (erc.length() != 0))
		{
			if (!VDS_Utils.isDec(erc))
			{
				throw new VDS_FADException(-9);
			}
			erchex = decimalToHex(erc);
			data.put("erc_hex", erchex);
		}
	}

	/**
	 * @param erc
	 * @return
	 */
	private String decimalToHex(String erc)
	{
		// Converts from the right in groups of ten decimal digits, each padded to 8 hex chars, and
		// turns a leftover leading group into unpadded hex. For "10000000255", the last ten digits
		// "0000000255" give "000000FF" and the leading "1" gives "1", so the result is
		// "1000000FF".
		String ret = "";
		for (int i = 0; i < erc.length() / 10; i++)
		{
			long l = Long.parseLong(erc.substring(erc.length() - (10 * (i + 1)), erc.length() - (i * 10)));
			String tmp = longToHex(l);

			while (tmp.length() < 8)
				tmp = "0" + tmp;

			ret = tmp + ret;
		}

		int rest = erc.length() % 10;

		if (rest != 0)
		{
			long l = Long.parseLong(erc.substring(0, rest));

			String tmp = longToHex(l);

			ret = tmp + ret;
		}

		return ret;
	}

	private static String longToHex(long value1)
	{
		char[] ac = {
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
				'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
				'W', 'X', 'Y', 'Z'
				};

		char acharbuff[] = new char[64];
		int i = 64;

		do
		{
			// Fills the buffer from its end one low nibble at a time, giving uppercase hex. The
			// do-while writes "0" for zero, and the unsigned shift makes negative values terminate
			// too.
			acharbuff[--i] = ac[(int) (0xF & value1)];
		} while ((value1 = value1 >>> 4) != 0L);

		return new String(acharbuff, i, 64 - i);
	}

}
