/*
 * The failure constructors leave the serial number, dynamic vector, response and host code null,
 * and attemptLeft at 0.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * Result of a one-time password or signature generation.
 */
public class GenerationResponse extends DigipassResponse
{
	private String serialNumber;
	private byte[] dynamicVector;
	private int attemptLeft;
	private String response;
	private String hostCode;

	public GenerationResponse(int returnCode)
	{
		super(returnCode);
	}

	public GenerationResponse(int returnCode, Throwable cause)
	{
		super(returnCode, cause);
	}

	/**
	 * The success form fills all five result fields at once. No setter exists, so the fields stay
	 * as built.
	 */
	public GenerationResponse(int returnCode, String serialNumber, byte[] dynamicVector, int attemptLeft, String response, String hostCode)
	{
		super(returnCode);
		this.serialNumber = serialNumber;
		this.dynamicVector = dynamicVector;
		this.attemptLeft = attemptLeft;
		this.response = response;
		this.hostCode = hostCode;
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

	public String getResponse()
	{
		return response;
	}

	public String getHostCode()
	{
		return hostCode;
	}
}
