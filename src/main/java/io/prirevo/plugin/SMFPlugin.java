/*
 * Loads native libraries by name through System.loadLibrary, recording each success in a shared
 * set so repeat calls skip loading. Failures are logged and rethrown, and a failed name is not
 * recorded, so a later call tries again.
 */
package io.prirevo.plugin;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public abstract class SMFPlugin
{
	private static final String tag = "SMFPlugin";
	public static Set<String> loadedLibraries = new HashSet<String>();
    
    public static void loadLibrary(final String name)
    {
        Log.i(tag, "Trying to load library: " + name);
    	if(!loadedLibraries.contains(name))
    	{
	    	try
	    	{
	    		System.loadLibrary(name);
	    		loadedLibraries.add(name);
	    	}
	    	catch(NullPointerException e)
	    	{
	    		Log.e(tag, "Loading null library");
	    		throw e;
	    	}
	    	catch(UnsatisfiedLinkError e)
	    	{
	    		Log.e(tag,"Library " + name + " doesn't exist");
	    		throw e;
	    	}
	    	catch(SecurityException e)
	    	{
	    		Log.e(tag, "Security exception. Can't load " + name);
	    		throw e;
	    	}
	    }
    }

}
