/*
 * Extends GenericResponse with the unlocking key. Its failure constructors leave that key null,
 * along with the inherited fields.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a password validation; on success it carries the unlocking key.
 */
public class ValidationResponse extends GenericResponse
{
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
		super(returnCode, status, dynamicVector, attemptLeft);
		this.encryptionKey = encryptionKey;
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}
}
