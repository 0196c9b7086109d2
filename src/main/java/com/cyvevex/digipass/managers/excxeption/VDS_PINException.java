/*
 * A checked exception that carries an integer error code, which also appears in its message.
 */
package com.cyvevex.digipass.managers.excxeption;

public class VDS_PINException extends Exception
{

	private int errorCode;

	public VDS_PINException(int errorCode)
	{
		super("VDS_PINException: " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

}
