/*
 * The failure constructors leave status at 0, the dynamic vector null and attemptLeft at 0.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a call that updates the dynamic vector.
 */
public class GenericResponse extends DigipassResponse
{
	private byte status;
	private byte[] dynamicVector;
	private int attemptLeft;

	public GenericResponse(int returnCode)
	{
		super(returnCode);
	}

	public GenericResponse(int returnCode, Throwable cause)
	{
		super(returnCode, cause);
	}

	/**
	 * This form leaves attemptLeft at 0, for calls that report no attempt count.
	 */
	public GenericResponse(int returnCode, byte status, byte[] dynamicVector)
	{
		super(returnCode);
		this.status = status;
		this.dynamicVector = dynamicVector;
	}

	public GenericResponse(int returnCode, byte status, byte[] dynamicVector, int attemptLeft)
	{
		super(returnCode);
		this.status = status;
		this.dynamicVector = dynamicVector;
		this.attemptLeft = attemptLeft;
	}

	public byte getStatus()
	{
		return status;
	}

	public byte[] getDynamicVector()
	{
		return dynamicVector;
	}

	public int getAttemptLeft()
	{
		return attemptLeft;
	}
}
