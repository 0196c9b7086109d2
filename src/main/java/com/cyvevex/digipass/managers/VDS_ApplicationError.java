/*
 * Pairs an integer error code with a supplementary integer value.
 */
package com.cyvevex.digipass.managers;

public class VDS_ApplicationError
{

	private int errorCode;

	private int supplementaryData;

	public VDS_ApplicationError(int errorCode)
	{
		// When no supplementary data is given, it is stored as -1.
		this(errorCode, -1);
	}

	public VDS_ApplicationError(int errorCode, int supplementaryData)
	{
		this.errorCode = errorCode;
		this.supplementaryData = supplementaryData;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public int getSupplementaryData()
	{
		return supplementaryData;
	}

}
