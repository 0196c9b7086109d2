/*
 * A container whose background is a full-size ImageView stretched to fit, showing only the normal
 * image passed to setImages__N. Touch handling depends on two flags set by enableTouch__N, which
 * also updates the native event bridge created by enableEvent__N.
 */
package io.prirevo.android;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SpNavigationBar extends SpContainer implements AndroidUI.WithBitmap, AndroidUI.WithEvents
{
    private static AndroidUI androidUI = new AndroidUI();
    private SpratAndroidActivity spratAndroid;
    private ImageView background;
    private AndroidUI.EventNativeBridge jniEvents;
    long jni = 0;

    public SpNavigationBar(SpratAndroidActivity ctx) 
    {
        super(ctx);
        spratAndroid = ctx;
        background = new ImageView(spratAndroid);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
     
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(background, params);        
    }
    
	@Override
	public void setImages__N(float zoom, int basecolor, int imageFillType,
			String normal, String active, String pressed, String disabled,
			boolean isGif, int index)
	{
		Bitmap iconBitmap = spratAndroid.getBitmap(normal, 0, 0);
		background.setImageBitmap(iconBitmap);
	}
	
	@Override
    public void setPosition__N(int left, int top, int width, int height, int safePortState, int safeX) 
    {
        super.setPosition__N(left, top,  width,  height, safePortState, safeX);
    }
	
	/**
	 * Always makes the bar visible; the arguments are not read.
	 */
	@Override
	public void setVisible__N(boolean visible, boolean inVisibility, boolean isPage) 
	{
		setVisibility(VISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		boolean result = false;
		if (!touchEnable) 
		{
			result = super.onInterceptTouchEvent(ev);
		} 
		else 
		{
			// With touch enabled, the parent is told not to intercept, so it cannot take this
			// gesture away from the bar.
			getParent().requestDisallowInterceptTouchEvent(true);
			result = super.onInterceptTouchEvent(ev);
		}
		return result;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
    {
		boolean result = false;
		// Touches are consumed only when both the bar and its parent allow them; otherwise
		// returning false passes them on.
		if (touchEnable && parentTouchEnable) 
		{
			return super.onTouchEvent(event);
		}
		return result;
    }
	
	@Override
    public void enableEvent__N(long jni, int eventType)
    {
    	this.jni = jni;
        // A reference of -1 is stored, but no handler is created for it.
        if (jni != -1) 
        {
        	jniEvents = androidUI.createEventHandler(this.spratAndroid, this, jniEvents, jni, eventType);
        } 
    }
	
	@Override
	public void enableTouch__N(boolean value, boolean parent) 
	{
		parentTouchEnable = parent;
		touchEnable = value;
		// The bridge is updated with the combined flag, and the reference it returns replaces the
		// current one.
		jniEvents = androidUI.enableTouch(this, jniEvents, (value && parent));
	}
	
	@Override
	public boolean getTouchEnabled() 
	{
		return touchEnable;
	}
}
