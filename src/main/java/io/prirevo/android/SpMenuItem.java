/*
 * Holds one menu entry's title, picture path and native event reference, all set by initItem__N,
 * and turns them into an Android menu item or into a drawable for SpMenu's popups. When added to a
 * Menu through update, the item becomes its own click listener and reports its recorded position
 * to native code as event 15.
 */
package io.prirevo.android;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class SpMenuItem extends View implements AndroidUI.WithEvents, AndroidUI.WithEffects, MenuItem.OnMenuItemClickListener
{
    private String picture;
    private String name;
    private long jni;
    private SpratAndroidActivity spratAndroid;
    /**
     * Position in the last Menu this item was added to by update; it stays 0 until then.
     */
    int id = 0;

    private static AndroidUI androidUI = new AndroidUI();
    private boolean touchEnable, parentTouchEnable;
    
    SpMenuItem(SpratAndroidActivity activity) {
        super(activity);
        spratAndroid = activity;
    }
    
	@Override
    public void enableEvent__N(long jni, int eventType) 
    {
	}

	@Override
    public void enableTouch__N(boolean value, boolean parent)
    {
        touchEnable = value;
        parentTouchEnable = parent;
    }
	
	public void initItem__N(String title, String picture, long enable_event_jni)
	{
	    this.name = title;
	    this.picture = picture;
	    this.jni = enable_event_jni;
	}
    
    public String getTitle()
    {
        return name;
    }
    
    public long getEventJniRef()
    {
        return jni;
    }
    
    public String getPicture()
    {
        return picture;
    }

	public void addItem__N(Object item) 
	{

	}

	/**
	 * Returns the menu position, not a View id.
	 */
	public int getId() 
	{
		return id;
	}
	
	/**
	 * Adds the entry with its icon, then finds the new MenuItem by identity to record its
	 * position. Example: added to a menu that already holds two items, it gets id 2.
	 */
	void update(Menu menu)
	{
		MenuItem item = menu.add(name);
		if (picture != null)
        {
            Bitmap bm = spratAndroid.getBitmap(picture);
            if (bm != null)
            {
                BitmapDrawable d = androidUI.createDrawable(getResources(), 1.0f, 0, 0, bm);
                item.setIcon(d);
            }
        }
		for (int i = 0; i < menu.size(); i++) {
			if (item == menu.getItem(i))
				id = i;
		}
		item.setOnMenuItemClickListener(this);
	}
	
	/**
	 * Returns null when there is no picture or its bitmap cannot be loaded, so the popup entry
	 * then has no icon.
	 */
	public Drawable createDrawable(){
			if (picture != null)
            {
                Bitmap bm = spratAndroid.getBitmap(picture);
                if (bm != null)
                {
                    return androidUI.createDrawable(getResources(), 1.0f, 0, 0, bm);
                }
            }
			return null;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		JSONObject jsobj = new JSONObject();
		try 
		{
			// The payload uses the key rowIndex, unlike the index key in SpMenu's events.
			jsobj.put("rowIndex", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		spratAndroid.fireNativeEvent(15, jsobj.toString() , this.jni);
		
		return true;
	}

    @Override
    public void setRippleEffectColor__N(int color) {
    	
    }

    @Override
    public void setRippleEffectEnabled__N(boolean enabled) {
    	
    }
    
    @Override
    public void setRippleEffectMask__N(String maskPath) {
    	
    }

	@Override
	public boolean getTouchEnabled() {
		return touchEnable;
	}
	
}
