/*
 * A checked exception that carries an integer error code, which also appears in its message.
 */
package com.cyvevex.digipass.managers.excxeption;

public class VDS_FADException extends Exception
{

	private int errorCode;

	public VDS_FADException(int errorCode)
	{
		super("VDS_FADException: " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

}
