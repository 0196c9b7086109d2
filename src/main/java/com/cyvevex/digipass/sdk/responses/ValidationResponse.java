package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a password validation; on success it carries the unlocking key.
 */
public class ValidationResponse extends DigipassResponse
{
	private byte status;
	private byte[] dynamicVector;
	private int attemptLeft;
	private byte[] encryptionKey;

	public ValidationResponse(int returnCode)
	{
		super(returnCode);
	}

	public ValidationResponse(int returnCode, Throwable cause)
	{
		super(returnCode, cause);
	}

	public ValidationResponse(int returnCode, byte status, byte[] dynamicVector, int attemptLeft, byte[] encryptionKey)
	{
		super(returnCode);
		this.status = status;
		this.dynamicVector = dynamicVector;
		this.attemptLeft = attemptLeft;
		this.encryptionKey = encryptionKey;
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

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}
}
