/*
 * Holds a secret value block and a DV block for PIN handling and passes the actual PIN checks and
 * changes to a DP4Java instance. The constructor keeps the caller's sv array, sets the PIN (which
 * may be derived from sv), range-checks sv bytes 23 to 30 and copies dv into its own 56-byte
 * array. validPIN, setNewPIN and the weak-PIN checks then work against these fields. A successful
 * PIN change updates the stored PIN bytes.
 */
package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.managers.excxeption.VDS_PINException;
import com.cyvevex.digipass.util.VDS_Utils;

public class VDS_PINManager
{

	private byte[] sv;

	private String pin;

	private byte[] pinBytes;

	/**
	 * setDV copies into the 56-byte array made by the constructor, so a longer input throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private byte[] dv;

	private DP4Java dp4Java;

	public VDS_PINManager(DP4Java dpJava, String pin, byte[] sv, byte[] dv)
	throws VDS_PINException
	{
		this.sv = new byte[56];
		pinBytes = new byte[11];
		this.dv = new byte[56];

		this.dp4Java = dpJava;

		// Keeps the caller's array rather than a copy. This must come before setPINValue, which
		// reads sv[23] and sv[24].
		this.sv = sv;

		int errorCode = 0;

		setPINValue(pin);

		// Only the first failing byte is reported. Byte 23 must be 0x00, 0x01, 0x02 or 0x0f (else
		// -24), bytes 24, 26 and 27 at most 0x0f (-25, -27, -28), byte 25 0..2 (-26) and byte 30 0
		// or 1 (-31).
		if ((sv[23] != 0x0f) & (sv[23] != 0x01) & (sv[23] != 0x02) & (sv[23] != 0x00))
		{
			errorCode = -24;
		}

		else if ((sv[24] & 0xff) > 0x0f | (sv[24] & 0xff) < 0x00)
		{
			errorCode = -25;
		}

		else if (((sv[25] & 0xff) != 0x02) & ((sv[25] & 0xff) != 0x00)
				& ((sv[25] & 0xff) != 0x01))
		{
			errorCode = -26;
		}

		else if ((sv[26] & 0xff) > 0x0f | (sv[26] & 0xff) < 0x00)
		{
			errorCode = -27;
		}

		else if ((sv[27] & 0xff) > 0x0f | (sv[27] & 0xff) < 0x00)
		{
			errorCode = -28;
		}

		else if ((sv[28] & 0xff) > 0x00ff | (sv[28] & 0xff) < 0x00)
		{
			errorCode = -29;
		}

		else if ((((sv[29] & 0xf) & 0xff) > 0x00ff)
				| (((sv[29] & 0xf) & 0xff) < 0x00))
		{
			errorCode = -30;
		}

		else if ((((sv[29] & 0xf0) >> 4 & 0xff) > 0x000000ff)
				| (((sv[29] & 0xf0) >> 4 & 0xff) < 0x000000))
		{
			errorCode = -33;
		}

		else if (((sv[30] & 0xff) != 0x01) & ((sv[30] & 0xff) != 0x00))
		{
			errorCode = -31;
		}

		if (errorCode < 0)
		{
			throw new VDS_PINException(errorCode);
		}

		setDV(dv);

		if (errorCode < 0)
		{
			throw new VDS_PINException(errorCode);
		}
	}

	public void setPINValue(String pin) throws VDS_PINException
	{
		int errorCode = 0;

		// When sv[23] is 0x0f and no PIN is given, the PIN becomes the lowercase hex of sv bytes
		// 5, 7, 9, 11, 13 and 15, twelve chars in all.
		if (((pin == null) || ("".compareTo(pin) == 0)) && (sv[23] == 0xF))
		{
			pin = String.format("%02x", sv[5] & 0xff)
			+ String.format("%02x", sv[7] & 0xff)
			+ String.format("%02x", sv[9] & 0xff)
			+ String.format("%02x", sv[11] & 0xff)
			+ String.format("%02x", sv[13] & 0xff)
			+ String.format("%02x", sv[15] & 0xff);
		}

		int pinLength = pin != null ? pin.length() : 0;

		// sv[24] acts as a minimum length, so a shorter or null PIN throws -114 and leaves the
		// fields unchanged.
		if (pinLength < sv[24])
		{
			errorCode = -114;
		}

		if (errorCode < 0)
		{
			throw new VDS_PINException(errorCode);
		}

		pinBytes = VDS_Utils.DigitsToBytesLngIn0(pin);
		this.pin = pin;
	}

	public VDS_ApplicationError validPIN(byte[] dvKey)
	{
		int errorCode = 0;
		int supplData = -1;
		VDS_ApplicationError err = null;

		// The first byte of the converted PIN is compared with sv[24] before calling DP4Java.
		// Failing this gives -32 with no supplementary data.
		if (pinBytes[0] < (sv[24] & 0xff))
		{
			err = new VDS_ApplicationError(-32);
		}
		else
		{
			// Check PIN
			if (!dp4Java.vdsPINManagement(sv, dv, pinBytes, dvKey))
			{
				errorCode = -101;

				// dv[1] decides how a failed check is reported. 1 and 3 keep -101, while 2 becomes
				// -105. The supplementary value is dv[54], or dv[54]+dv[55] for case 3. On success
				// the error carries code 0 and -1.
				switch (dv[1])
				{
					case 1:
						supplData = dv[54];
						break;
					case 2:
						errorCode = -105;
						supplData = dv[54];
						break;
					case 3:
						supplData = (dv[55] + dv[54]);
						break;
					default:
						break;
				}
			}

			err = new VDS_ApplicationError(errorCode, supplData);
		}
		return err;
	}

	/**
	 * Basic weak pin control method. Returns 0 if the pin is correct or the
	 * error code.
	 * 
	 * @param oldPIN
	 *            the old pin string
	 * @param newPIN
	 *            the new pin string
	 * @return -102 if the new pin is weak, or 0 if it is ok.
	 */
	public static int weakPINControlEx(String oldPIN, String newPIN)
	{
		// Returns -102 for a null or empty PIN, one equal to the old PIN, or one whose successive
		// char differences are all equal. For all-digit PINs each difference is wrapped into
		// -4..5, so "8901" gives -1, -1, -1 and is weak. PINs shorter than three chars have at
		// most one difference and are always rejected.
		int error = -102;
		int longueur = 0;
		int tab[] = null;
		boolean ok = false;
		boolean isnum = false;
		byte abNewPin[] = null;

		if ((newPIN != null) && (("".compareTo(newPIN)) != 0))
		{
			longueur = newPIN.length();

			// if the old and the new one are identical return the error
			if ((oldPIN == null) || (oldPIN.length() != longueur)
					|| ((oldPIN.compareTo(newPIN)) != 0))
			{
				isnum = VDS_Utils.isDec(newPIN);
				abNewPin = newPIN.getBytes();

				// use an integer array to keep the values
				// of the difference between two successive chars of the pin
				int dif = 0;
				tab = new int[longueur - 1];

				// check all values from left to right
				for (int i = 0; i < longueur - 1; i++)
				{
					tab[i] = abNewPin[i] - abNewPin[i + 1];

					if (isnum)
					{
						if (tab[i] > 5)
						{
							tab[i] = tab[i] - 10;
						}
						else if (tab[i] <= -5)
						{
							tab[i] = tab[i] + 10;
						}
					}
				}

				for (int j = 1; j < longueur - 1; j++)
				{
					dif = tab[j] - tab[j - 1];

					if (dif != 0)
					{
						ok = true;
					}
				}
			}

			if (ok)
			{
				error = 0;
			}
		}

		return error;
	}

	public int weakPINControl(String oldPIN, String newPIN)
	{
		return weakPINControlEx(oldPIN, newPIN);
	}

	public int setNewPIN(String oldPIN, String newPIN, byte[] newDVKey)
	{
		// Only this overload updates the stored PIN string. Both overloads update pinBytes on
		// success through the byte version.
		int error = setNewPIN(VDS_Utils.DigitsToBytesLngIn0(oldPIN), VDS_Utils.DigitsToBytesLngIn0(newPIN), newDVKey);

		if (error == 0)
		{
			this.pin = newPIN;
		}

		return error;
	}

	public int setNewPIN(byte[] oldPIN, byte[] newPIN, byte[] newDVKey)
	{
		int error = dp4Java.vdsSetNewPIN(sv, this.dv, oldPIN, newPIN, newDVKey);

		if (error == 0)
		{
			pinBytes = new byte[newPIN.length];
			System.arraycopy(newPIN, 0, pinBytes, 0, newPIN.length);
		}

		return error;
	}

	public byte[] getDV()
	{
		// Returns the internal array, not a copy.
		return dv;
	}

	public void setDV(byte[] dv)
	{
		System.arraycopy(dv, 0, this.dv, 0, dv.length);
	}

	public String getPIN()
	{
		return pin;
	}

}
