/*
 * Stand-in engine: the Java side of stubs/engine. The native library that stands in for the
 * JavaScript engine records here every call that reaches it, one line a call, so that a run
 * can print it and read it back. It is not part of the device build.
 */
package io.prirevo.engine;

import java.util.ArrayList;
import java.util.List;

public final class EngineLog
{
	private static final List<String> calls = new ArrayList<String>();

	/** Called by the native stand-in for every native method that the project declares. */
	public static synchronized void record(String call)
	{
		calls.add(call);
		System.out.println("engine <- " + call);
	}

	/** The calls that reached the engine so far, oldest first. */
	public static synchronized List<String> calls()
	{
		return new ArrayList<String>(calls);
	}

	public static synchronized void clear()
	{
		calls.clear();
	}
}
