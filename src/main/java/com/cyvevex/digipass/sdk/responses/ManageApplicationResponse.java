/*
 * On a failure constructor the dynamic vector stays null. Only the two-argument form sets it.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * Result of enabling or disabling a crypto application.
 */
public class ManageApplicationResponse extends DigipassResponse
{
	private byte[] dynamicVector;

	public ManageApplicationResponse(int returnCode)
	{
		super(returnCode);
	}

	public ManageApplicationResponse(int returnCode, Throwable cause)
	{
		super(returnCode, cause);
	}

	public ManageApplicationResponse(int returnCode, byte[] dynamicVector)
	{
		super(returnCode);
		this.dynamicVector = dynamicVector;
	}

	public byte[] getDynamicVector()
	{
		return dynamicVector;
	}
}
