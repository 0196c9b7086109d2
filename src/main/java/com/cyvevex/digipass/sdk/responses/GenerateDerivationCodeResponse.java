/*
 * The failure constructors leave the serial number, dynamic vector and derivation code null, and
 * attemptLeft at 0.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a derivation code generation.
 */
public class GenerateDerivationCodeResponse extends DigipassResponse
{
	private String serialNumber;
	private byte[] dynamicVector;
	private int attemptLeft;
	private String derivationCode;

	public GenerateDerivationCodeResponse(int returnCode)
	{
		super(returnCode);
	}

	public GenerateDerivationCodeResponse(int returnCode, Throwable cause)
	{
		super(returnCode, cause);
	}

	/**
	 * The success form sets the return code and all four result fields together. There is no
	 * setter, so nothing changes after construction.
	 */
	public GenerateDerivationCodeResponse(int returnCode, String serialNumber, byte[] dynamicVector, int attemptLeft, String derivationCode)
	{
		super(returnCode);
		this.serialNumber = serialNumber;
		this.dynamicVector = dynamicVector;
		this.attemptLeft = attemptLeft;
		this.derivationCode = derivationCode;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public byte[] getDynamicVector()
	{
		return dynamicVector;
	}

	public int getAttemptLeft()
	{
		return attemptLeft;
	}

	public String getDerivationCode()
	{
		return derivationCode;
	}
}
