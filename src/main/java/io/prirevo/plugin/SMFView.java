/*
 * Base view type whose methods have empty default bodies, with getters that return null, for a
 * subclass to override.
 */
package io.prirevo.plugin;

import android.graphics.Rect;

public class SMFView 
{
	public void changeObjectValue(String targetAttribute, String value)
	{
		
	}
	public String getObjectValue(String targetAttribute)
	{
		return null;
	}
	public void unload()
	{
		
	}
	public void assignDefaultValue(String attribute, String value)
	{
		
	}
	public void reset(boolean isCreateRect)
	{
		
	}
	public void parsePrivateData(byte[] values)
	{
		
	}
	public void setRect(final Rect frame, boolean isAbsolute) 
	{
		
	}
	public Rect getRect() 
	{
		return null;
	}
	
}
