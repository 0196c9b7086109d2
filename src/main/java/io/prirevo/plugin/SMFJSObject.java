package io.prirevo.plugin;

/**
 * A JS value of the engine, by its native reference.
 */
public class SMFJSObject
{
	long jsValueRef;

	public SMFJSObject()
	{
	}
}
