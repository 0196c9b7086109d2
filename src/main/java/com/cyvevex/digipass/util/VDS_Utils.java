/*
 * Static helpers for a settings vector and its surroundings: converting between digit or hex
 * strings and byte arrays, some with a length byte at index 0; checking a hex-encoded 56-byte
 * settings vector field by field; reading codewords and counters from its byte form; formatting
 * GMT and local time; console logging filtered by a debug level; and folding hash output from
 * VDS_Crypto.VDS_bHash down to 8 bytes shown as hex. The string checkers read two hex characters
 * per byte, so string offset 2n holds byte n of the layout that SDV_Analyzer prints. No method
 * keeps state between calls.
 */
package com.cyvevex.digipass.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class VDS_Utils
{
	public final static String DGP_NEW_TRANSF_TABLE	= "92825523907122633725FEFFFAFBFCFD59530644797588136436EFEAEBECEDEE34463521572720657703DADBDCDDDEDF10788149840132961102CBCCCDCECFCA04240054457287097383BCBDBEBFBABB76981242383394059186ADAEAFAAABAC2839684715566017990" +
														"79E9F9A9B9C9D261850749389706131588F8A8B8C8D8E166930084385676295487A7B7C7D7E7F526614291997514080416B6C6D6E6F6AE5F4A3B2C1D0E9F8A7B65C5D5E5F5A5BF5A4B3C2D1E0F9A8B7C64D4E4F4A4B4CA5B4C3D2E1F0A9B8C7D63E3F3A3B3C3DB5C4D3E2F1A0B9C8D7E62F2A2B2C2D2EC5D4E3F2A1B0C9D8E7F61A1B1C1D1E1FD5E4F3A2B1C0D9E8F7A60B0C0D0E0F0A";

	/**
	 * Blocks the calling thread for sec seconds; an interrupt ends the wait early and is
	 * swallowed, so the caller cannot tell a full wait from a shortened one.
	 */
	public static void manySec(long sec)
	{
		try {Thread.sleep(1000*sec);} catch (InterruptedException ex) {}
	}

	/**
	 * Length-prefixed form whose first byte is the total array length, e.g. "123" gives
	 * {4,'1','2','3'}; null gives null. It copies dig.length() bytes, so each character must
	 * encode to a single byte.
	 */
	public static byte[] DigitsToBytesArrayLngIn0(String dig)
	{
		byte [] bRet = null;
		if (dig != null)
		{
			byte [] bTab = dig.getBytes();
			bRet = new byte[(dig.length()+1)];
			System.arraycopy(bTab, 0, bRet, 1, (short)dig.length());
			bRet[0] = (byte)(dig.length()+1);
		}
		return bRet;
	}


	/**
	 * Same layout as DigitsToBytesArrayLngIn0, except the first byte holds the digit count, e.g.
	 * "123" gives {3,'1','2','3'}, which is the form BytesLngIn0ToDigitsNoLng reads back.
	 */
	public static byte[] DigitsToBytesLngIn0(String dig)
	{
		byte [] bRet = null;
		if (dig != null)
		{
			byte [] bTab = dig.getBytes();
			bRet = new byte[(dig.length()+1)];
			System.arraycopy(bTab, 0, bRet, 1, (short)dig.length());
			bRet[0] = (byte)dig.length();
		}
		return bRet;
	}


  	/**
  	 * Returns true for null or empty input and for strings made only of 0-9, A-F or a-f; the first
  	 * other byte returns false.
  	 */
  	public static boolean isHexa(String s)
  	{
	    boolean stateHexa = false;
	    if(s == null || "".compareTo(s)==0)
	    	stateHexa = true;
	    else
	    {
	      	byte buf[] = s.getBytes();
	      	int i , len = buf.length;
	      	if(len == 0)
	      		return stateHexa;
	      	for(i = 0; i < len; i++)
	      		if((buf[i] < '0' | buf[i] > '9') && (buf[i] < 'A' | buf[i] > 'F') && (buf[i] < 'a' | buf[i] > 'f'))
	          			return stateHexa;
	      	stateHexa = true;
	    }
	    return stateHexa;
  	}


	/**
	 * Returns true for null or empty input and for strings made only of ASCII digits; the first
	 * other byte returns false.
	 */
	public static boolean isDec(String s)
	{
	    boolean stateDec = false;
	    if(s == null || "".compareTo(s)==0)
	      stateDec = true;
	    else
	    {
	      byte buf[] = s.getBytes();
	      int i , len = buf.length;
	      if(len == 0)
	      return stateDec;
	      for(i = 0; i < len; i++)
	        if(buf[i] < '0' | buf[i] > '9')
	          return stateDec;
	      stateDec = true;
	    }
	    return stateDec;
	}


	/**
	 * Parses only the first two characters as base 16, so "3Fxyz" gives 63; fewer than two
	 * characters throws StringIndexOutOfBoundsException and non-hex throws NumberFormatException.
	 */
	public static int HexFF_2_Int(String stringOxFF)
	{
		return Integer.parseInt(stringOxFF.substring(0,2), 16);
	}


	public static String BytesToDigits(byte[] bTab)
	{
		String sRet;
		int indMax;

		// The length is masked to 8 bits, so a 300-byte array decodes only its first 44 bytes;
		// trim then strips padding at or below the space character, such as zero bytes.
		indMax = (bTab.length & 0xff);
		sRet = new String(bTab, 0, indMax);

		return sRet.trim();
	}


	public static String BytesLngIn0ToDigitsNoLng(byte[] bTab)
	{
		String sRet;
		int indMax;
		// The count is read unsigned from index 0 and that many bytes follow; e.g. SDV_Analyzer
		// passes prefix 4 over three copied bytes, and the extra zero byte is removed by trim.
		indMax = (bTab[0]& 0xff);
		sRet = new String(bTab, 1, indMax);
		return sRet.trim();
	}


	public static byte[] HexStringToBytes(String hexChaine)
	{
	    int i , j;
	    // Two characters make one byte, so a trailing odd character is ignored: "0A1" gives
	    // {0x0A}.
	    int totalHex = hexChaine.length()/2;
	    long r;
	    byte rB;
	    byte[] bTab= new byte[totalHex];

	    for(i = 0 , j = 0; i <= totalHex-1; i++ , j+=2)
	    {
	      	r= Long.parseLong(hexChaine.substring(j,j+2), 16 );
	      	rB = (byte) (r & 0xFF);
    		bTab[i] = rB;
	    }
	    return bTab;
	}


	public static String BytesToHexString_LngIn0(byte[] bTab)
	{
		String s , s_Tmp = "";

		// Index 0 counts itself, so bytes 1 to bTab[0]-1 are printed: {3,0x0A,0xFF} gives "0AFF";
		// the signed prefix means a value of 0x80 or more prints nothing.
		for(int i = 1 ; i <  bTab[0] ; i++)
		{
			s = Integer.toHexString(bTab[i] & 0xFF);
			if (s.length() == 1)
				s = "0" + s;
			s_Tmp += s.toUpperCase();
		}
		return s_Tmp;
	}

	/**
	 * Two uppercase hex characters per byte with a leading zero where needed; an empty array gives
	 * "".
	 */
	public static String BytesToHexString(byte[] bTab)
	{
		String s , s_Tmp = "";
		for(byte a: bTab)
		{
			s = Integer.toHexString(a & 0xFF);
			if (s.length() == 1)
				s = "0" + s;
			s_Tmp += s.toUpperCase();
		}
		return s_Tmp;
	}


	/**
	 * Pads only a single character: "7" becomes "07", while "" or "12" come back unchanged.
	 */
	public static String from1To2Digits(String in)
	{
		String sRet = in;
		if(in.length() == 1)
			sRet = "0"+in;
		return sRet;
	}

	//myFormat:   title : d MON yyyy hh:mn:ss AM/PM
	public static String myFormatDate(Calendar cal, String title)
	{
		String str;
    String ampm;
		// Month index 0-11 times three picks the abbreviation; MONTH 2 gives substring(6,9),
		// "MAR".
		str = "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC".substring(cal.get(Calendar.MONTH)*3, (cal.get(Calendar.MONTH)*3)+3);  //from java Date to String MONTHALPHA

		if(cal.get(Calendar.AM_PM) ==  Calendar.AM)
    		ampm = " AM";
		else
    		ampm = " PM";
		// HOUR is the 12-hour field 0-11, so noon prints as 00 PM; the day of month is not padded
		// while hour, minute and second are.
		return  title+" : "+cal.get(cal.DAY_OF_MONTH) + " " + str + " " + cal.get(Calendar.YEAR)+" "+from1To2Digits(""+ cal.get(Calendar.HOUR))+":"+from1To2Digits(""+ cal.get(Calendar.MINUTE))+":"+from1To2Digits(""+ cal.get(Calendar.SECOND))+ ampm;
	}


	/**
	 * The result is the current instant minus csShiftSec seconds in a GMT calendar; with a shift
	 * from getCSTimeShiftFromServerTime, local clock 1000 s and server 990 s give shift 10, so the
	 * result lands on the server's 990 s.
	 */
	public static Calendar calculatedServerGMTDateTime(long csShiftSec)
	{
		Calendar cal;
		Date date;

		cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		date = new Date();
		cal.setTime(date);
		date.setTime(date.getTime()-(csShiftSec*1000));
		cal.setTime(date);
		return cal;
	}


	public static String getFormattedGMTDateTime()
	{
		String deviceDateTimeDEF;
		String deviceLocalDateTimeDEF;
		Date date;
		Calendar cal;
		Calendar cal2;
		String msg = "";
		date = new Date(System.currentTimeMillis());
		cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		deviceDateTimeDEF = myFormatDate(cal, "GMT Time");

		cal2 = Calendar.getInstance();
		cal2.setTime(date);
		TimeZone tz = TimeZone.getDefault();
		String tzName = tz.getID();
		// Only the exact ids "GMT" and "UTC" skip the extra lines; ids such as "Etc/UTC" still get
		// them.
		if(tzName.compareTo("GMT") == 0 || tzName.compareTo("UTC") == 0)
			;    //do nothing, the time zone is GMT no needs to show it.
		else
		{
			deviceLocalDateTimeDEF = myFormatDate(cal2, "Local Time");
			// The raw offset in milliseconds is divided by 3600000 with integer division, so a
			// +5:30 zone shows 5.
			msg = "\nTime Zone GMT offset : "+(tz.getRawOffset()/3600000)+"\nDayLight used : "+tz.useDaylightTime()+"\nLocal time Zone Id : "+ tz.getID();
		}
		return deviceDateTimeDEF+msg;
	}


	public static String getGMTDateTime()
	{
		return myFormatDate(Calendar.getInstance(TimeZone.getTimeZone("GMT")), "GMT Time");
	}


	/**
	 * Reads four bytes big-endian as an unsigned value from DV[34..37] when appiId is 1, otherwise
	 * from DV[42..45], and returns it in decimal.
	 */
	public static String getCounterDECValFromDV(byte []DV, int appiId)
	{
		byte bTab[]= new byte[4];
		long i , h , j;
		long iPos, lng;

		if(appiId==1)
			iPos=0;
		else
			iPos=8;
		h=0;
		for(i=3 ; i>=0 ; i--)
		{
			bTab[(int) i]= DV[(int) (iPos+34+i)];
			// Index 3 gets shift 0 and index 0 gets shift 24, so bytes 00 00 01 02 give 258.
			j=(((long)(bTab[(int) i]& 0xff))<<((3-i)<<3));
			h+= j;
		}
		return Long.toString(h);
	}


	/**
	 * Packs the first lng characters of cdTmp, which must be digits or uppercase A-F, two per
	 * byte: "1F" with lng 2 gives {0x1F}; cdTmp needs at least lng characters and an odd lng drops
	 * the last nibble.
	 */
	public static byte[] DigitsToBytesVC(String cdTmp, int lng)
	{
		char[] bTab;
		char bv[]= new char[lng];
		byte b[]= new byte[lng/2];
		int i;
		bTab = cdTmp.toCharArray();
		System.arraycopy(bTab, 0, bv, 0, lng);

		for(i= 0; i < lng; i++)
		{
			if(bv[i] > '9')
				bv[i]=(char)(bv[i] - 'A' + 10);
			else
				bv[i]=(char)(bv[i] - '0');
		}

		for(i= 0; i < lng/2; i++)
			b[i]=(byte)(((bv[i<<1]<<4)&0xf0) + (bv[(i<<1)+1]&0xf));
		return b;
	}


	/**
	 * Expands the first lng bytes into 2*lng uppercase ASCII hex characters, high nibble first:
	 * 0x3C gives '3','C'.
	 */
	public static byte[] BytesToAscii(byte[] b, int lng)
	{
		int i;
		byte aux[]= new byte[lng<<1];
		for(i=0; i<lng; i++)
		{
			aux[i*2+1]=(byte)(b[i]&0x0f);
			// The sign-extending shift is masked back to four bits, so 0xF0 still yields 15.
			aux[i*2]=(byte)((b[i]>>4)&0x0f);
		}
		for(i=0; i<lng<<1; i++)
		{
			if(aux[i]>9)
				aux[i]+=55;
			else aux[i]+=48;
		}
		return aux;
	}


	/**
	 * Maps one ASCII digit or uppercase A-F to its value: 'A' is 65, minus 48 gives 17, minus 7
	 * gives 10.
	 */
	public static byte AsciiToHex_F(byte b)
  	{
	  	int c = (byte)(b-48);
	  	if(c>9)
	  		c-=7;
	  	return (byte)c;
  	}


	public static String replace(String str, String pattern, String replace)
	{
	    // A replacement that holds the pattern would be found again by the search from the start.
	    if (replace.indexOf(pattern) >= 0)
	      return strReplaceAll(str, pattern, replace);
	    int e;
	    while ((e = str.indexOf(pattern)) >= 0)
	    {
	      // Each pass rebuilds str around the first match, and the loop stops once no match is
	      // left.
	      str = str.substring(0, e) + replace + str.substring(e+pattern.length());
	    }
	    return str;
	}


  	/**
  	 * Returns 0 when every checked field of the hex settings string is in range, -34 for null or
  	 * empty input, otherwise the negative code of the first failing check. The string needs at
  	 * least 108 characters, or substring throws.
  	 */
  	public static int isSVCorrect(String SV)
  	{
  		int iRC = 0;
  		int iMax = 0;
  		int iTmp, iTmp2;
	  	if(SV == null || "".compareTo(SV) == 0)
	  		iRC = -34;
	  	else
	  	{
	  		//Overall Length Field
	  		iTmp = HexFF_2_Int(SV.substring(0,2));
	  		// The first byte must equal 56, the vector size in bytes.
	  		if(iTmp != 56)
	  			return -22;
	  		//Version Number Field
	  		iTmp = HexFF_2_Int(SV.substring(2,4));
	  		//ACode Length
	  		iMax = HexFF_2_Int(SV.substring(42,44));
	  		// The ACode length byte must be one of the twelve listed values.
	  		if (((iMax != 0x9E) & (iMax != 0x1B) & (iMax != 0x2F) & (iMax != 0x8B) & (iMax != 0x9F) & (iMax != 0x22) & (iMax != 0x36) & (iMax != 0x92) & (iMax != 0xA6) & (iMax != 0x1E) & (iMax != 0x2E) & (iMax != 0x8E)))
	  			return -23;
	  		//PIN Check Level
	  		iTmp = HexFF_2_Int(SV.substring(46,48));
	  		// PIN check level may be 0, 1, 2 or 0xF.
	  		if(iTmp != 2 && iTmp != 0 && iTmp != 1 && iTmp != 0xF)
	  			return -24;
	  		//PIN Min Length
	  		iTmp = HexFF_2_Int(SV.substring(48,50));
	  		// Minimum PIN length must lie between 2 and 16.
	  		if((iTmp>16)|(iTmp<2))
	  			return -25;
	  		//PIN Change Allowed
	  		iTmp = HexFF_2_Int(SV.substring(50,52));
	  		if((iTmp>2)|(iTmp<0))
	  			return -26;
	  		//PIN Error value
	  		iTmp = HexFF_2_Int(SV.substring(52,54));
	  		if((iTmp>9)|(iTmp<0))
	  			return -27;
	  		//PIN Fatal value
	  		iTmp = HexFF_2_Int(SV.substring(54,56));
	  		if((iTmp != 0xF)&(iTmp>9)|(iTmp<0))
	  			return -28;
	  		//PIN Time Out value
	  		iTmp = HexFF_2_Int(SV.substring(56,58));
	  		if((iTmp>200)|(iTmp<0))
	  			return -29;
	  		//PIN Wait  Counter recharge value
	  		iTmp = HexFF_2_Int(SV.substring(58,60));
	  		//Iteration Number Field
	  		iTmp=HexFF_2_Int(SV.substring(58,60));
	  		//PIN Error Action
	  		iTmp=HexFF_2_Int(SV.substring(60,62));
	  		if((iTmp>2)|(iTmp<0))
	  			return -31;
	  		//APPLI 1 Settings -> TDES_USED
	  		iTmp = HexFF_2_Int(SV.substring(70,72));
	  		//APPLI 1 output Length
	  		iTmp=HexFF_2_Int(SV.substring(72,74))&0x0F;
	  		if(iTmp == 0)
	  			iTmp = 16;
	  		//Check REAL OUT LENGTH 
	  		iMax = 16;
	  		// When byte 39 is 02 the limit rises to 20 and lengths 1-4 read as 17-20; low nibble 2
	  		// gives 18 here, but otherwise fails the minimum of 4 with -40.
	  		if (SV.substring(78,80).equals("02")) {
	  			iMax = 20;
		  		switch (iTmp) {
		  		case 1:iTmp=17;break;
		  		case 2:iTmp=18;break;
		  		case 3:iTmp=19;break;
		  		case 4:iTmp=20;break;
		  		}
	  		}
	  		if((iTmp>iMax)|(iTmp<4))
	  			return -40;
	  		// The high nibble is checked on its own and then added to the real length; 0x3E gives
	  		// 3 + 14 = 17, over 16, so -43.
	  		iTmp2=(HexFF_2_Int(SV.substring(72,74))&0xF0)>>4;
	  		if((iTmp2>10)|(iTmp2<0))
	  			return -45;
	  		if(iTmp2+iTmp>iMax)
	  			return -43;
	  		//CheckIt Digit Used
	  		iTmp=HexFF_2_Int(SV.substring(74,76));
	  		// A check digit flag of 1 may not be combined with a nonzero high nibble.
	  		if(iTmp == 1 && iTmp2>0)
	  			return -44;
	  		//APPLI 1 Enabled
	  		iTmp=HexFF_2_Int(SV.substring(76,78));
	  		//OTP Type
	  		iTmp=HexFF_2_Int(SV.substring(78,80));
	  		//APPLI 2 Settings -> TDES_USED
	  		iTmp = HexFF_2_Int(SV.substring(88,90));
	  		//APPLI 2 output Length
	  		iTmp=HexFF_2_Int(SV.substring(90,92))&0x0F;
	  		if(iTmp == 0)
	  			iTmp = 16;
	  		//Check REAL OUT LENGTH 
	  		iMax = 16;
	  		if (SV.substring(98,100).equals("02")) {
	  			iMax = 20;
		  		switch (iTmp) {
		  		case 1:iTmp=17;break;
		  		case 2:iTmp=18;break;
		  		case 3:iTmp=19;break;
		  		case 4:iTmp=20;break;
		  		}
	  		}
	  		if((iTmp>iMax)|(iTmp<4))
	  			return -50;
	  		iTmp2=(HexFF_2_Int(SV.substring(90,92))&0xF0)>>4;
	  		if((iTmp2>10)|(iTmp2<0))
	  			return -55;
	  		if(iTmp2+iTmp>iMax)
	  			return -53;
	  		//CheckIt Digit Used
	  		iTmp=HexFF_2_Int(SV.substring( 92, 92+2));
	  		if(iTmp == 1 && iTmp2>0)
	  			return -54;
	  		//APPLI 2 Enabled
	  		iTmp=HexFF_2_Int(SV.substring( 94, 94+2));
	  		// Application 2 enabled must be 0-3, the data field count 0-8 and the signature type
	  		// 0-2.
	  		if((iTmp<0)|(iTmp>3))
	  			return -56;
	  		//NB of Data Field
	  		iTmp=HexFF_2_Int(SV.substring( 96, 96+2));
	  		if((iTmp<0)|(iTmp>8))
	  			return -57;
	  		//Signature Type
	  		iTmp=HexFF_2_Int(SV.substring( 98, 98+2));
	  		if((iTmp<0)|(iTmp>2))
	  			return -58;
	  		iTmp= HexFF_2_Int(SV.substring(100, 100+2)) ;
	  		// Byte 50 low nibble must be 0-9 or 0xF, and its high nibble 0 or 1.
	  		iTmp2=iTmp&0x0F;
	  		if(!(((iTmp2>=0)&(iTmp2<=9)) | (iTmp2==0xF)))
	  			return -59;
	  		iTmp2=iTmp>>4;
	  		if((iTmp2<0)|(iTmp2>1))
	  			return -60;
	  		iTmp=HexFF_2_Int(SV.substring(102, 102+2));
	  		// Bytes 51 and 52 each need a low nibble of 0-7 and a high nibble of 0-3.
	  		iTmp2=iTmp&0x0F;

	  		if((iTmp2<0)|(iTmp2>7))
	  			return -61;
	  		iTmp2=iTmp>>4;
	  		if((iTmp2<0)|(iTmp2>3))
	  			return -62;
	  		iTmp=HexFF_2_Int(SV.substring(104, 104+2));
	  		iTmp2=iTmp&0x0F;
	  		if((iTmp2<0)|(iTmp2>7))
	  			return -63;
	  		iTmp2=iTmp>>4;
	  		if((iTmp2<0)|(iTmp2>3))
	  			return -64;
	  		// Only the low nibble of byte 53 is checked, and it must be 0 or 1.
	  		iTmp=HexFF_2_Int(SV.substring(106, 106+2))&0x0F;
	  		if((iTmp<0)|(iTmp>1))
	  			return -65;
	  	}
	  	return iRC;
  	}
  	
  	
  	/**
  	 * A reduced check of the same string: overall length 56, PIN check level 0 or 0xF, and the
  	 * application 2 and trailer fields with the same codes as isSVCorrect, except that a data
  	 * field count of 0 is rejected here. The string needs at least 100 characters.
  	 */
  	public static int isSVForDP110Correct(String SV)
  	{
  		int iRC = 0;
  		int iMax = 0;
  		int iTmp, iTmp2; 
	  	if(SV == null || "".compareTo(SV) == 0)
	  		iRC = -34;
	  	else
	  	{
	  		//Overall Length Field
	  		iTmp = HexFF_2_Int(SV.substring(0,2));
	  		if(iTmp != 56)
	  			return -22;
	  		//Version Number Field
	  		iTmp = HexFF_2_Int(SV.substring(2,4));
	  		//ACode Length
	  		iMax = HexFF_2_Int(SV.substring(42,44));
	  		//PIN Check Level
	  		iTmp = HexFF_2_Int(SV.substring(46,48));
	  		if(iTmp != 0 && iTmp != 0xF)
	  			return -24;
	  		//PIN Min Length
	  		iTmp = HexFF_2_Int(SV.substring(48,50));
	  		//PIN Change Allowed
	  		iTmp = HexFF_2_Int(SV.substring(50,52));
	  		//PIN Error value
	  		iTmp = HexFF_2_Int(SV.substring(52,54));
	  		//PIN Fatal value
	  		iTmp = HexFF_2_Int(SV.substring(54,56));
	  		//PIN Time Out value
	  		iTmp = HexFF_2_Int(SV.substring(56,58));
	  		//PIN Wait  Counter recharge value
	  		iTmp = HexFF_2_Int(SV.substring(58,60));
	  		//Iteration Number Field
	  		iTmp=HexFF_2_Int(SV.substring(58,60));
	  		//PIN Error Action
	  		iTmp=HexFF_2_Int(SV.substring(60,62));
	  		//APPLI 2 Settings -> TDES_USED
	  		iTmp = HexFF_2_Int(SV.substring(88,90));
	  		//APPLI 2 output Length
	  		iTmp=HexFF_2_Int(SV.substring(90,92))&0x0F;
	  		if(iTmp == 0)
	  			iTmp = 16;
	  		//Check REAL OUT LENGTH 
	  		iMax = 16;
	  		if (SV.substring(98,100).equals("02")) {
	  			iMax = 20;
		  		switch (iTmp) {
		  		case 1:iTmp=17;break;
		  		case 2:iTmp=18;break;
		  		case 3:iTmp=19;break;
		  		case 4:iTmp=20;break;
		  		}
	  		}
	  		if((iTmp>iMax)|(iTmp<4))
	  			return -50;
	  		iTmp2=(HexFF_2_Int(SV.substring(90,92))&0xF0)>>4;
	  		if((iTmp2>10)|(iTmp2<0))
	  			return -55;
	  		if(iTmp2+iTmp>iMax)
	  			return -53;
	  		//CheckIt Digit Used
	  		iTmp=HexFF_2_Int(SV.substring( 92, 92+2));
	  		if(iTmp == 1 && iTmp2>0)
	  			return -54;
	  		//APPLI 2 Enabled
	  		iTmp=HexFF_2_Int(SV.substring( 94, 94+2));
	  		if((iTmp<0)|(iTmp>3))
	  			return -56;
	  		//NB of Data Field
	  		iTmp=HexFF_2_Int(SV.substring( 96, 96+2));
	  		if((iTmp<=0)|(iTmp>8))
	  			return -57;
	  		//Signature Type
	  		iTmp=HexFF_2_Int(SV.substring( 98, 98+2));
	  		if((iTmp<0)|(iTmp>2))
	  			return -58;
	  	}
	  	return iRC;
  	}
  	

	public static void VDS_log(short debugLVL,final String msg, byte[] array)
	{
		// Levels 2 and below are printed; higher numbers are silent.
		if(debugLVL <= 2) // trace warning
		{
			int len;
			if(array != null)
			{
				len = array.length;
				System.out.println(msg + " (lng = "+len+")= ");
				int j;
				for (int i = 0; i < array.length; i++)
				{
					 j = array[i] & 255;
					 // Each byte prints as uppercase hex without padding, so 0x0A appears as "A".
					 System.out.print(" ["+i+"]="+Integer.toString(j,16).toUpperCase());
				}
			}
			else
			{
				System.out.println(msg);
			}
			System.out.println();
		}
	}


	public static void VDS_log(int debugLVL,final String msg, byte[] array)
	{
		// The cast keeps only the low 16 bits of the level, and the level test applies to that
		// value.
		VDS_log((short)debugLVL,msg, array);
	}


	public static void VDS_log(short debugLVL,String msg)
	{
		if(debugLVL<=2) //trace warning
			System.out.println(msg);
	}


	public static void VDS_log(int debugLVL,String msg)
	{
		VDS_log((short)debugLVL, msg);
	}


	public static void VDS_log(short debugLVL,String msg, String text)
	{
		if(debugLVL<=2) //trace warning
			System.out.println(msg+" _"+text.length()+"_ , "+text);
	}


	public static void VDS_log(int debugLVL,String msg, String text)
	{
		VDS_log((short)debugLVL, msg, text);
	}


  	/**
  	 * Turns the first 8 bytes into two unsigned big-endian 32-bit numbers, each padded to 10
  	 * digits: 00 00 00 01 FF FF FF FF gives "0000000001" plus "4294967295". Null or fewer than 8
  	 * bytes returns "". from_20DEC_2_To_8Bytes reverses this.
  	 */
  	public static String from8BytesToDEC2(byte[] bTab8)
  	{
  		StringBuffer sDEC = new StringBuffer("");
  		byte[] bTab4 = new byte[4];
  		String str = "";
  		if(bTab8  != null && bTab8.length >= 8)
  		{
  			//copy first half (first 4 bytes)
  			System.arraycopy(bTab8, 0, bTab4, 0, 4);
  			sDEC.append(fourBytesToPaddedDecimal(bTab4));
  			//copy second half (last 4 bytes)
  			System.arraycopy(bTab8, 4, bTab4, 0, 4);
  			sDEC.append(fourBytesToPaddedDecimal(bTab4));
  			str = sDEC.toString();
  		}
  		return str;
  	}


  	/**
  	 * Ten digits is the width of 4294967295, the largest four-byte value; input that is not
  	 * exactly four bytes returns "".
  	 */
  	private static String fourBytesToPaddedDecimal(byte bTab4[])
  	{
  		StringBuffer sBuff = new StringBuffer("");
  		long lTmp = 0;
  		if(bTab4!=null && bTab4.length == 4)
  		{
  			for (int i = 0; i < 4; i++)
  			{
  				lTmp+= ((((long)( (bTab4[i])&0xFF))<<(24-i*8)))&0x00000000FFFFFFFF;
  			}
  			sBuff.append(Long.toString(lTmp));
  			while(sBuff.length()<10)
  			{
  				sBuff.insert(0, "0");
  			}

  		}
  		return sBuff.toString();
  	}


  	/**
  	 * s needs at least 20 characters; each 10-digit half is parsed and its low 32 bits written
  	 * big-endian, so "0000000258" gives 00 00 01 02. A parse failure prints a trace and any half
  	 * not yet parsed stays 0.
  	 */
  	public static byte[] from_20DEC_2_To_8Bytes(String s)
 	{
  		byte bRet[] = new byte[8];
  		long l1;
  		long l2;
  		String s1 = s.substring(0,10);
  		String s2 = s.substring(10,20);
  		l1 = 0;
  		l2 = 0;
 		try
 		{
 			l1 = Long.parseLong(s1, 10);
 			l2 = Long.parseLong(s2, 10);
 		}
 		catch(NumberFormatException ex)
 		{
 			System.err.println("from_20DEC_2_To_8HEX throws:");
 			ex.printStackTrace();
 		}
 		for(int k = 0; k < 4; k++)
 		{
 			// Subtraction binds before the shift, so k = 0 takes bits 24-31 and k = 3 bits 0-7.
 			bRet[k] = (byte)(int)((l1 >> 24 - k * 8) & 255L);
 			bRet[k + 4] = (byte)(int)((l2 >> 24 - k * 8) & 255L);
 		}
 		return bRet;
 	}


	/**
	 * Scans left to right, appending the text before each match plus the new token and resuming
	 * after the match, so inserted text is never searched again: ("aXbX","X","XX") gives "aXXbXX".
	 */
	public static String strReplaceAll(String pToBeReplaced, String pOldToken, String pNewToken)
 	{
 		StringBuffer wRetour = new StringBuffer();
 		String wStr = pToBeReplaced;
 		int wPos;
 		do
 		{
 			wPos =  wStr.indexOf(pOldToken);
 			if(wPos != -1)
 			{
 				wRetour.append(wStr.substring(0, wPos));
 				try
 				{
 					wRetour.append(pNewToken);
 					wStr = wStr.substring(wPos + pOldToken.length());
 				}
 				catch(StringIndexOutOfBoundsException e){break;}
 			}
 			else  wRetour.append(wStr);
 		}
 		while(wPos != -1);
 		return wRetour.toString();
 	}


	/**
	 * Null returns null and text without the separator returns a one-element array. Each step
	 * keeps the text before the separator and resumes one character after the separator's start;
	 * empty middle pieces stay while an empty tail is dropped: "a,,b" gives {"a","","b"} and
	 * "a,b," gives {"a","b"}.
	 */
	public static String[] strSplit(String pToSplit, String pSep)
    {
    	if (pToSplit == null) return null;
		int wPos = pToSplit.indexOf(pSep);
		int wStartVoid = -1;
		String [] wRet = null;

		if (wPos == -1)
		{
  			wRet = new String [1];
  			wRet[0] = pToSplit;
		}
		else
		{
			final Vector wVect = new Vector();
  			while(wPos != -1)
  			{
  				wVect.addElement (pToSplit.substring (0, wPos));
  				if (pToSplit.length() > wPos + 1)
  				{
  					wStartVoid = wPos + 1;
  					pToSplit = pToSplit.substring (wStartVoid);
  				}
  				else pToSplit = "";
  				wPos = pToSplit.indexOf(pSep);
  			}
  			if (pToSplit != null && (!"".equals(pToSplit)))
  				wVect.addElement (pToSplit);
  			wRet = new String [wVect.size()];
  			for (int wi = 0 ; wi < wRet.length ; wi++)
  				wRet [wi] = (String) wVect.elementAt (wi);
		}
		return wRet;
	}


    /**
     * Non-numeric input gives a shift of 0 instead of an exception.
     */
    public static long getCSTimeShiftFromServerTime (String prmCurrentDateTs)
    {
    	long wGetTime = 0;
    	try
    	{
        	long wDateTs = Long.parseLong(prmCurrentDateTs);
        	wGetTime = getCSTimeShiftFromServerTime(wDateTs);
    	}
    	catch (NumberFormatException wE)
    	{
    		wGetTime = 0;
    	}
    	return wGetTime;
    }


    public static long getCSTimeShiftFromServerTime (long prmDateTs)
    {
    	long wGetTime = 0;
    	try
    	{
        	long wCurrentTime = System.currentTimeMillis();
        	// Local epoch seconds minus the server's timestamp, so a positive value means the
        	// local clock is ahead.
        	wGetTime = wCurrentTime / 1000 - prmDateTs;
    	}
    	catch (NumberFormatException wE)
    	{
    		wGetTime = 0;
    	}
    	return wGetTime;
    }


    /**
     * Reads the unsigned big-endian codeword at byte 31 for application 1 or at byte 40 for any
     * other number, the same positions SDV_Analyzer prints.
     */
    public static long getCodewordAppi(byte[] SV, int prmAppiNum)
    {
    	int wPosAppi = 31;

    	if (prmAppiNum == 1)
    		wPosAppi = 31;
    	else //prmAppiNum == 2
    		wPosAppi = 40;

    	return  ( (0xFFL & SV [wPosAppi]) << 24 ) + ( (0xFFL & SV [wPosAppi + 1]) << 16 ) + ( (0xFFL & SV [wPosAppi + 2]) << 8 ) + ( 0xFFL & SV [wPosAppi + 3] );
    }


    public static boolean isTimeBased(byte[] SV)
    {
    	boolean wIsTimeBased = false;
    	long wCodewordForApp = getCodewordAppi (SV, 1);
    	long wCodewordForApp2 = getCodewordAppi (SV, 2);
    	// Bit 15 (0x8000) in either codeword marks the vector as time based; codeword 0x00008001
    	// gives true.
    	if (((wCodewordForApp & 32768) == 32768) || ((wCodewordForApp2 & 32768) == 32768))
    		wIsTimeBased = true;
    	else
    		wIsTimeBased = false;
    	return wIsTimeBased;
    }


 	/**
 	 * Like BytesToHexString but in lowercase, and null gives "".
 	 */
 	public static String bytesToHexaString(byte[] prmBarray){
 		String wHexaStringRetour = "";
 		String wHexaStringTmp	 = "";

 		if(prmBarray != null){
 			for(int i=0;i<prmBarray.length;i++)
 			{
 				wHexaStringTmp = Integer.toHexString(prmBarray[i]&0xFF);
 				if(wHexaStringTmp.length()==1)
 					wHexaStringTmp = "0" + wHexaStringTmp;
 				wHexaStringRetour = wHexaStringRetour + wHexaStringTmp;
 			}
 		}
 		return wHexaStringRetour;
 	}


 	public static String szFormatDTF_To_8Bytes(String prmDTFConcatenated)
 	{
 		// The hash result must hold at least 20 bytes.
 		byte[] bTabHash     = VDS_Crypto.VDS_bHash(prmDTFConcatenated, 5, 20);

		byte[] b8Final = new byte[8];  //keep the first 8 bytes of the hash
		for (int j = 0; j < 8; j++)
		{
			b8Final[j] = bTabHash[j];
		}
		for (int j = 0; j < 8; j++)
		{
			// The first 8 bytes are XORed with the next 8.
			b8Final[j] = (byte)(b8Final[j]^bTabHash[j+8]);
		}
		for (int j = 0; j < 4; j++)
		{
			// For each of hash bytes 16-19 the high nibble goes into b8Final[j] and the low nibble
			// into b8Final[j+1], so bytes 1-3 each take two nibbles and byte 4 one.
			b8Final[j] = (byte)(b8Final[j]^((bTabHash[j+16]>>4)&0x0F));
			b8Final[j+1] = (byte)(b8Final[j+1]^(bTabHash[j+16]&0x0F));
		}
 		return bytesToHexaString(b8Final);
 	}


 	public static String allDTF_To_8Bytes(String prmAllDTFConcatenated)
 	{
 		// The 32-byte hash is folded to 8 bytes and returned as 16 uppercase hex characters.
 		byte[] bTabHash     = VDS_Crypto.VDS_bHash(prmAllDTFConcatenated, 5, 32);
		byte[] b8Final = bStack32BytesOn8Bytes(bTabHash);
 		return bytesToHexaString(b8Final).toUpperCase();
 	}


 	/**
 	 * Each output byte is x[j]^x[8+j]^x[16+j]^x[24+j]; the input needs at least 32 bytes.
 	 */
 	public static byte[] bStack32BytesOn8Bytes(byte[] prmBytesToStack)
 	{
		byte[] b8Final = new byte[8];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 8; j++)
				b8Final[j] = (byte)(b8Final[j]^prmBytesToStack[(i<<3)+j]);
 		return b8Final;
 	}


 	/**
 	 * Repeats s1 up to exactly targetLength characters: ("ab",5) gives "ababa"; an empty s1 gives
 	 * "".
 	 */
 	public static String extendString(final String s1, int targetLength)
        {
            String str = "";
            int l = s1.length();

            if (l == 0)
            	return str;
            int nbr = targetLength/l;

            for (int i=1;i<=nbr;i++)
            {
            	str= str + s1;
            }

            str= str + s1.substring(0,(targetLength-(l*nbr)));
            return str;
        }


 	private static byte[] xorStringsToBytes(String prmStr1, String prmStr2)
 	{
 		String str1;
 		String str2;
 		if(prmStr1.length() > prmStr2.length())
 		{
 			str1 = prmStr2;
 			str2 = prmStr1;
 		}
 		else
 		{
 			str1 = prmStr1;
 			str2 = prmStr2;
 		}
 		// The shorter string is repeated to the longer one's length, so ("ab","abcd") XORs "abab"
 		// with "abcd" and gives 00 00 02 06. Platform-charset bytes are used, so lengths only line
 		// up for one-byte characters.
 		String finalStr = extendString(str1, str2.length());

 		byte[] bTab1 = finalStr.getBytes();
 		byte[] bTab2 = str2.getBytes();
 		byte[] bTabXor = new byte[bTab1.length];
 		for(int i = 0; i < bTabXor.length; i++)
 		{
 			bTabXor[i] = (byte)(bTab1[i]^bTab2[i]);
 		}
 		return bTabXor;
 	}


 	public static String strXORstrASCII(String prmStr1, String prmStr2)
 	{
 		byte[] bTabXor = xorStringsToBytes(prmStr1, prmStr2);
 		// The XOR bytes are decoded directly, so the result may hold control characters such as
 		// zero.
 		return new String(bTabXor);
 	}


 	public static String strXORstrHexa(String prmStr1, String prmStr2)
 	{
 		byte[] bTabXor = xorStringsToBytes(prmStr1, prmStr2);
 		return BytesToHexString(bTabXor);
 	}


 	/**
 	 * Both inputs are uppercased and hashed as certificate followed by HAPs, so swapping them
 	 * changes the result; the output is 16 uppercase hex characters.
 	 */
 	public static String applyMITMAProtection(String prmHAPs, String prmCertificate)
 	{
 		String wHAPs   	  = prmHAPs.toUpperCase();
 		String wCertifPlusHAPs = prmCertificate.toUpperCase() + wHAPs;
 		byte[] bTabHash   = VDS_Crypto.VDS_bHash(wCertifPlusHAPs, 5, 32);
		byte[] b8Final = bStack32BytesOn8Bytes(bTabHash);
 		return bytesToHexaString(b8Final).toUpperCase();
 	}


 	public static void SDV_Analyzer(byte pbSDV[], boolean printSV, boolean isActive, boolean logON)
 	{
 		byte bLen;
 		byte[] wbTab = new byte[18];
 		

 		// Prints only when both printSV and logON are set; each line uses level 2, which VDS_log
 		// always prints. Fields print as signed bytes, so values of 0x80 or more appear negative,
 		// and pbSDV needs at least 56 bytes.
 		if(printSV && logON)
 		{
   		VDS_log((short)2, "******************* STATIC VECTOR CONTENT *****************");

   		//-------------- ACTIVATION SETTINGS --------------
	    VDS_log((short)2,"[----------------- Activation Settings -------------]");
	    VDS_log((short)2,"[0]= Overall length          = "+pbSDV[0]);
	    VDS_log((short)2,"[1]= Version Number          = "+pbSDV[1]);
	    // The three prefix bytes sit after a count of 4, so the zero fourth byte is also decoded
	    // and then trimmed.
	    System.arraycopy(pbSDV, 2, wbTab, 1, 3);
	    wbTab[0] = (byte)4;
	    VDS_log((short)2,"[2,4]=Serial Number Prefix   = "+BytesLngIn0ToDigitsNoLng(wbTab));

	    // Bytes 5-20 are never printed, only masked.
	    VDS_log((short)2,"[5,20]= Master Key           = ********");

	    wbTab = new byte[18];   
	    VDS_log((short)2,"[21]=ACode Length            = "+Byte2Hex(pbSDV[21]));   
	    VDS_log((short)2,"[22]=ACode Type              = "+Byte2Hex(pbSDV[22]));

	    //-------------- PIN SETTINGS --------------
	    VDS_log((short)2,"[----------------- PIN Settings --------------------]");
	    VDS_log((short)2,"[23] PIN Check Level         = "+pbSDV[23]);
	    VDS_log((short)2,"[24] PIN Min Length          = "+pbSDV[24]);
	    VDS_log((short)2,"[25] PIN Change Allowed      = "+pbSDV[25]);
	    VDS_log((short)2,"[26] PIN Error value         = "+pbSDV[26]);
	    VDS_log((short)2,"[27] PIN Fatal value         = "+pbSDV[27]);
	    VDS_log((short)2,"[28] PIN Time Out value      = "+pbSDV[28]);

	    // Byte 29 holds two nibbles: 0x35 gives PIN wait 3 and iteration number 5.
	    byte pinWait = (byte)((pbSDV[29]&0xF0)>>4);
	    byte iterationNumber = (byte)(pbSDV[29]&0x0F);

	   	VDS_log((short)2,"[29] & 0xF0 PIN Wait        = "+pinWait);
	    VDS_log((short)2,"[29] & 0x0F Iteration Number        = "+iterationNumber);

	    VDS_log((short)2,"[30] PIN Error Action        = "+pbSDV[30]);

	    //-------------- APPLI 1 SETTINGS --------------
	    VDS_log((short)2,"[----------------- APPLI 1 Settings ------------------]");
	    wbTab = new byte[18];
	    // Five bytes are copied but the count of 5 makes BytesToHexString_LngIn0 print only the
	    // four codeword bytes 31-34.
	    System.arraycopy(pbSDV, 31, wbTab, 1, 5);
	    wbTab[0] = (byte)5;
	    VDS_log((short)2,"[31,34]= CodeWord            = 0x"+BytesToHexString_LngIn0(wbTab));
	    wbTab = new byte[18];

	    VDS_log((short)2,"[35] APPLI_1 TDES_USED       = "+pbSDV[35]);


	    bLen =	pbSDV[36];
	    // A stored 0 is shown as 16, the same reading the validators use.
	    VDS_log((short)2,"[36] APPLI_1 output Length   = "+(bLen==0 ? 16 : bLen));   
	    VDS_log((short)2,"[37]=APPLI_1 CHECKIGIT_USED  = "+pbSDV[37]);
	    VDS_log((short)2,"[38] APPLICATION 1 ENABLED   = "+pbSDV[38]);
	    VDS_log((short)2,"[39] OTP type(0=D,1=H)       = "+pbSDV[39]);

	    //-------------- APPLI 2 SETTINGS --------------
	    VDS_log((short)2,"[----------------- APPLI 2 Settings ------------------]");
	    wbTab = new byte[18];
	    System.arraycopy(pbSDV, 40, wbTab, 1, 5);
	    wbTab[0] = (byte)5;
	    VDS_log((short)2,"[40,43]= CodeWord            = 0x" +BytesToHexString_LngIn0(wbTab));
	    wbTab = new byte[18];

	    VDS_log((short)2,"[44] APPLI_2 TDES_USED       = "+pbSDV[44]);

	    bLen =	pbSDV[45];
	    VDS_log((short)2,"[45] APPLI_2 output Length   = "+(bLen==0 ? 16 : bLen));   
	    VDS_log((short)2,"[46]=APPLI_2 CHECKIGIT_USED  = "+pbSDV[46]);
	    VDS_log((short)2,"[47] APPLICATION 2 ENABLED   = "+pbSDV[47]);
	    VDS_log((short)2,"[48] Number of Datafields    = "+pbSDV[48]);
	    VDS_log((short)2,"[49] Signature type(0=D,1=H) = "+pbSDV[49]);

	    //---------- FILLER --------------------------
	    VDS_log((short)2,"[----------------- Filler ------------------]");
	    VDS_log((short)2,"[50] *** FREE *** Set to 0   = "+pbSDV[50]);
	    VDS_log((short)2,"[51] *** FREE *** Set to 0   = "+pbSDV[51]);
	    VDS_log((short)2,"[52] *** FREE *** Set to 0   = "+pbSDV[52]);
	    VDS_log((short)2,"[53] *** FREE *** Set to 0   = "+pbSDV[53]);
	    VDS_log((short)2,"[54] *** FREE *** Set to 0   = "+pbSDV[54]);
	    VDS_log((short)2,"[55] *** FREE *** Set to 0   = "+pbSDV[55]);
	}
}

	/**
	 * Uppercase hex without padding after "0x": 0x0A gives "0xA".
	 */
	public static String Byte2Hex(byte pVal)
	{
		return "0x"+Integer.toHexString(pVal&0xFF).toUpperCase();
	}
}
