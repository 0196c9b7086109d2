/*
 * The failure constructors leave status and remaining reactivations at 0, and both vectors null.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * Result of an activation: the new dynamic vector and, on success, the static vector.
 */
public class ActivationResponse extends DigipassResponse
{
	private byte status;
	private byte[] dynamicVector;
	private int remainingReactivations;
	private byte[] staticVector;

	public ActivationResponse(int returnCode)
	{
		super(returnCode);
	}

	public ActivationResponse(int returnCode, Throwable cause)
	{
		super(returnCode, cause);
	}

	/**
	 * This constructor takes no static vector, so it stays null until setStaticVector is called.
	 */
	public ActivationResponse(int returnCode, byte status, byte[] dynamicVector, int remainingReactivations)
	{
		super(returnCode);
		this.status = status;
		this.dynamicVector = dynamicVector;
		this.remainingReactivations = remainingReactivations;
	}

	public byte getStatus()
	{
		return status;
	}

	public byte[] getDynamicVector()
	{
		return dynamicVector;
	}

	public int getRemainingReactivations()
	{
		return remainingReactivations;
	}

	public byte[] getStaticVector()
	{
		return staticVector;
	}

	/**
	 * Stores the array reference as given. A later change to the caller's array shows through the
	 * getter.
	 */
	public void setStaticVector(byte[] staticVector)
	{
		this.staticVector = staticVector;
	}
}
