package com.cyvevex.digipass.sdk.responses;

/**
 * Base of the SDK responses: a return code, 0 on success, and the cause of an unexpected error.
 */
public class DigipassResponse
{
	private int returnCode;
	private Throwable cause;

	public DigipassResponse(int returnCode)
	{
		this.returnCode = returnCode;
	}

	public DigipassResponse(int returnCode, Throwable cause)
	{
		this.returnCode = returnCode;
		this.cause = cause;
	}

	public int getReturnCode()
	{
		return returnCode;
	}

	public Throwable getCause()
	{
		return cause;
	}
}
