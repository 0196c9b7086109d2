/*
 * The failure constructors leave the parsed message null. Callers read getMessage only when the
 * return code is 0.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;

/**
 * Result of a secure channel message parsing.
 */
public class SecureChannelParseResponse extends DigipassResponse
{
	private SecureChannelMessage message;

	public SecureChannelParseResponse(int returnCode)
	{
		super(returnCode);
	}

	public SecureChannelParseResponse(int returnCode, Throwable cause)
	{
		super(returnCode, cause);
	}

	public SecureChannelParseResponse(int returnCode, SecureChannelMessage message)
	{
		super(returnCode);
		this.message = message;
	}

	public SecureChannelMessage getMessage()
	{
		return message;
	}
}
