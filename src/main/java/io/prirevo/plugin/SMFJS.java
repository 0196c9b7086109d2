package io.prirevo.plugin;

/**
 * Public entry point; every call forwards to SMFJSHandler. Interface creation is deferred until
 * SMFJSHandler.initialize() has run.
 */
public final class SMFJS
{
	/** Evaluates the given JS code in the global scope */
	public static SMFJSObject evaluate(final String script) throws Exception
	{
		return SMFJSHandler.evaluate(script);
	}
	
	/** Evaluates the given JS code in the scope of the referenced object */
	public static SMFJSObject evaluate(final String script, final SMFJSObject thisObject) throws Exception
	{
		return SMFJSHandler.evaluate(script, thisObject);
	}
	
	/** Creates a JS counterpart to the given Java class without a global name */
	public static void createJSInterface(final Class javaClass) throws Exception
	{
		// A null global name is passed through unchanged.
		SMFJSHandler.createJSInterface(javaClass, null);
	}
    
	/** Creates a JS counterpart to the given Java class using the provided global name */
	public static void createJSInterface(final Class javaClass, final String globalRef) throws Exception
	{
		SMFJSHandler.createJSInterface(javaClass, globalRef);
	}
}
