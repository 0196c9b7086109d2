/*
 * Adapts a platform ToggleButton to the shared AndroidUI bridge interfaces, so native code can
 * position, style, animate and wire events to it. Most bridge calls forward to one static
 * AndroidUI helper, and setBackground__N, setChecked and ripple installation hop to the activity's
 * UI thread. On layout, setPosition__N restores the construction-time padding, places the view,
 * and then shrinks padding and a drawing scale when the given box is smaller than the background
 * and text need. draw and onDraw read that scale later to lower the canvas density for the
 * background only. The ripple setters share color, mask and drawable fields, so a color or mask
 * set beforehand is used by the next enable.
 */
package io.prirevo.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

public class SpToggle extends ToggleButton implements AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithBackground, AndroidUI.WithEvents, AndroidUI.WithAnimatable, AndroidUI.WithEffects, AndroidUI.WithAccessibilityIdentifier
{
	/**
	 * Static, so every toggle instance shares one helper.
	 */
	private static AndroidUI androidUI = new AndroidUI(); 
	/**
	 * Replaced by whatever createEventHandler or enableTouch returns, so event and touch setup
	 * build on the same bridge object.
	 */
	private AndroidUI.EventNativeBridge jniEvents;
	/**
	 * Padding as read in the constructor; restorePadding returns to these before each rescale.
	 */
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	/**
	 * Kept by adjustPadding at 1.0 or below for an undersized box; draw and onDraw skip all
	 * density changes when it is exactly 1.0.
	 */
	private float currentScale = 1.0f;
    private int densityDpi;
    private int minimumWidth;
    private int minimumHeight;

	
	private boolean touchEnable;
	private boolean parentTouchEnable;

	public SpToggle(SpratAndroidActivity spratActivity)
	{
		super(spratActivity);
		this.spratActivity = spratActivity;
	
		// Cached before any layout so later scaling always starts from the theme's padding, not a
		// shrunken one.
		paddingLeft = this.getPaddingLeft();
		paddingTop = this.getPaddingTop();
		paddingRight = this.getPaddingRight();
		paddingBottom = this.getPaddingBottom();

        Drawable bg = getBackground();
		if (bg instanceof StateListDrawable) {
			StateListDrawable d = ((StateListDrawable) bg);
			Drawable.ConstantState constantState = d.getConstantState();
			if (constantState instanceof DrawableContainer.DrawableContainerState) {
				DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) constantState;
				// replace missing state drawables with an empty one
				Drawable[] drs = dcs.getChildren();
				// Null children in the state list's shared container state are replaced so that
				// every state has a drawable.
				BitmapDrawable emptyDrawable = new BitmapDrawable(getResources());
				for (int i = 0; i < drs.length; ++i) {
					if (drs[i] == null)
						drs[i] = emptyDrawable;
				}
			}
		}
		

		densityDpi = spratActivity.getResources().getDisplayMetrics().densityDpi;
		// Background minimum size is the reference that adjustPadding compares the layout box
		// against.
		minimumWidth = bg.getMinimumWidth();
		minimumHeight = bg.getMinimumHeight();
		// Empty on and off labels keep the toggle from drawing any text when checked or unchecked.
		setTextOff("");
		setTextOn("");
		
		if (Build.VERSION.SDK_INT >= 21)
			setStateListAnimator(null);
	}
	
	@Override
	public void setPosition__N(int position, int positionTop, int positionWidth, int positionHeight, int parentWidth, int parentHeight)
	{
		// Order matters: without restoring first, adjustPadding would scale already-scaled padding
		// and shrink it further on every call.
		restorePadding(positionWidth, positionHeight);
		androidUI.setPosition(this, position, positionTop, positionWidth, positionHeight, parentWidth, parentHeight);
		adjustPadding(positionWidth, positionHeight);
	}

	public void setThumbColor__N(int color) {

	}

	public void setTrackColor__N(int color) {

	}

	public void setBorder__N(float visible, float width, int color, int cornerRadius) {

	}
	
	@Override
	public void setVisible__N(boolean visible, boolean isUserInteractionEnabled, boolean isClipEnabled)
	{
		androidUI.setVisible(this, visible, isUserInteractionEnabled, isClipEnabled);
	}
	
	@Override
	public void setElevation__N(float elevation)
	{
		androidUI.setElevation(this, elevation);
	}
	
	@Override
	public void resetZ__N(float elevation)
	{
		androidUI.resetZ(this, elevation);
	}

    public void setAlpha__N(float alpha) {

    }

    @Override
    public void enableEvent__N(long objectId, int eventId)
    {
        jniEvents = androidUI.createEventHandler(spratActivity, this, jniEvents, objectId, eventId);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Touches are handled only when both this view and its parent allow it; otherwise the
		// event is reported unhandled.
		return (touchEnable && parentTouchEnable) ? super.onTouchEvent(event) : false; 
	}
	
	@Override
	public void enableTouch__N(boolean touchEnabled, boolean parentEnabled)
	{
		parentTouchEnable = parentEnabled;
		touchEnable = touchEnabled;
		// The helper gets the combined flag, while both parts are kept for onTouchEvent.
		jniEvents = androidUI.enableTouch(this, jniEvents, touchEnabled && parentEnabled);
	}

    @Override
    public void setBackground__N(final boolean cornerRound, final float alpha, final float cornerRadius, final float colorWidth, final int normalFillColor, final int normalStrokeColor, final int activeFillColor, final int activeStrokeColor, final int horizontalPadding, final int verticalPadding)
    {
        spratActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Only the normal fill and stroke colors reach the helper.
                androidUI.setBackground(SpToggle.this, normalFillColor, normalStrokeColor, cornerRound, alpha, cornerRadius, colorWidth, horizontalPadding, verticalPadding );
            }
        });
    }

    @Override
	public void draw(Canvas canvas)
	{
	    // Example: scale 0.5 on a 320 dpi canvas sets density 160 while the background draws; the
	    // value read here is also kept in densityDpi for onDraw.
	    if(currentScale != 1.0f) {
	    	densityDpi = canvas.getDensity();
	        int partialDPI = (int)(currentScale * densityDpi);
	        canvas.setDensity(partialDPI);
        }
        super.draw(canvas);
        if(currentScale != 1.0f) {
	    	// Puts the canvas back to the density read before super.draw.
	    	canvas.setDensity(densityDpi);
	    }
	}

    @Override
    public void onDraw(Canvas canvas)
    {
    	if(currentScale != 1.0f) {
    		// super.draw calls onDraw with the lowered density still set, so this restores the
    		// original density and only the background is drawn scaled.
    		canvas.setDensity(densityDpi);
    	}
		super.onDraw(canvas);
    }
	
	private void restorePadding(int positionWidth, int positionHeight) {
		// A zero or negative width or height leaves padding as it is.
		if(positionHeight > 0 && positionWidth > 0) 
			setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
	
	private void adjustPadding(int positionWidth, int positionHeight) {
		int textSize = (int)getTextSize();
		// Needed height is the larger of padding plus text size and the background's minimum
		// height.
		int minimumSize = Math.max(paddingTop + paddingBottom + textSize, minimumHeight);
		if(positionHeight > 0 && positionWidth > 0) {
			// Example: padding 10+10, text 20, minimumHeight 30 gives 40; a 100x20 box with
			// minimumWidth 80 gives scales 1.25 and 0.5, so the scale is 0.5 and each padding is
			// halved.
			if(positionHeight < minimumSize || positionWidth < minimumWidth) {
				float heightScale = (float)positionHeight / (float)minimumSize;
				float widthScale = (float)positionWidth / (float)minimumWidth;
				currentScale = Math.min(widthScale, heightScale);				
	            int scaledLeftPadding = (int)(getPaddingLeft() * currentScale);
	            int scaledTopPadding = (int)(getPaddingTop() * currentScale);
	            int scaledRightPadding = (int)(getPaddingRight() * currentScale);
	            int scaledBottomPadding = (int)(getPaddingBottom() * currentScale);
	            setPadding(scaledLeftPadding, scaledTopPadding, scaledRightPadding, scaledBottomPadding);
	    	}
			else
				currentScale = 1;
		}
	}

    @Override
    public void animate__N(long uiObject, String property, String endValue, int ease, int duration, long eventJniRef)
    {
        androidUI.animate(this, uiObject, property, endValue, ease, duration, eventJniRef);
    }

    @Override
    public void revealAnimate__N(long uiObject, String property, int revealCenterX, int revealCenterY, int from, int to, long eventJniRef) {
        androidUI.revealAnimate(this, uiObject, property, revealCenterX, revealCenterY, from, to, eventJniRef);
    }

    @Override
    public void setChecked(final boolean isChecked) {
        SpratAndroidActivity spratAndroidActivity = SpratAndroidActivity.getInstance();
        // The checked state changes later, on the UI thread, not before this method returns.
        spratAndroidActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setThisChecked(isChecked);
            }
        });
    }

    private void setThisChecked(boolean isChecked) {
        // Calls the superclass directly; calling setChecked here would post again instead of
        // changing state.
        super.setChecked(isChecked);
    }

    private SpratAndroidActivity spratActivity;
    /**
     * The ripple last built here; compared with the current background to tell whether it is still
     * installed.
     */
    private Drawable rippleDrawable = null;
    private ColorStateList rippleColorState = null;
    private Drawable rippleMask = null;
    /**
     * Background that the ripple wraps, handed back to removeRipple when the effect is disabled.
     */
    private Drawable rippleContent = null;

    @Override
    public void setRippleEffectColor__N(final int color) {
        setRippleEffectColor(color);
    }

    @Override
    public void setRippleEffectEnabled__N(boolean enabled) {
        setRippleEffectEnabled(this, enabled);
    }

    @Override
    public void setRippleEffectMask__N(String mask) {
        setRippleEffectMask(mask);
    }

    void setRippleEffectColor(final int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            int colorWitFullAlpha = color;
            // Forces alpha to opaque whatever alpha the caller passed.
            colorWitFullAlpha |= (0xFF << 24);

            int newColor = 0xFF000000; // SET ALPHA

            // Swaps the red and blue bytes, keeps green and sets alpha: 0x00112233 becomes
            // 0xFF332211.
            colorWitFullAlpha = (colorWitFullAlpha & 0x00FF0000) >> 16 | (newColor) | (colorWitFullAlpha & 0x0000FF) << 16 | (colorWitFullAlpha & 0x0000FF00);

            final int[][] states = new int[][] { new int[] { android.R.attr.state_enabled} };
            final int[] colors = new int[] { colorWitFullAlpha };

            // Stored only; it takes effect the next time setRippleEffectEnabled builds a ripple.
            rippleColorState = new ColorStateList(states, colors);
        }
    }

    void setRippleEffectEnabled(final View v, final boolean enabled) {
        if (Build.VERSION.SDK_INT >= 21) {
            Drawable list = v.getBackground();
            // A new ripple is built when enabling only if none exists yet, there is no background,
            // or the current background is not the ripple already applied. Disabling puts the
            // wrapped background back while the ripple is still installed.
            boolean needsAppliance = enabled && (rippleDrawable == null || list == null || (list != null && rippleDrawable != null && !list.equals(rippleDrawable)));

            if (needsAppliance)
            {
                // With no color set, the ripple defaults to opaque white (-1).
                if (rippleColorState == null)
                {
                    final int[][] states = new int[][] { new int[] { android.R.attr.state_enabled} };
                    final int[] colors = new int[] { -1 };

                    rippleColorState = new ColorStateList(states, colors);
                }
                // Built on the calling thread around the current background and mask; only
                // installing it is posted to the UI thread.
                rippleDrawable = new RippleDrawable(rippleColorState, list, rippleMask);
                rippleContent = list;
                SpratAndroidActivity spratAndroidActivity = SpratAndroidActivity.getInstance();
                spratAndroidActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        v.setBackground(rippleDrawable);
                        // Making the view clickable lets press states reach the ripple.
                        v.setClickable(true);
                    }
                });
            }
            else if (!enabled && rippleDrawable != null)
            {
                androidUI.removeRipple(v, rippleDrawable, rippleContent);
            }
        }
    }

    void setRippleEffectMask(String mask)
    {
        // A null mask clears it for the next ripple build; an installed ripple keeps its old mask.
        if (mask == null)
            rippleMask = null;
        else
        {
            boolean isTempResource = false;
            if (mask.startsWith("temp_adwnMx_"))
                isTempResource = true;

            // Names with this prefix, or any name on an emulator, are loaded as bitmaps from the
            // activity; a null bitmap leaves the previous mask.
            if (isTempResource || SpratAndroidActivity.getInstance().isemulator) {
                Bitmap iconBitmap = SpratAndroidActivity.getInstance().getBitmap(mask);
                if (iconBitmap != null) {
                    rippleMask = new BitmapDrawable(iconBitmap);
                }
            }
            else {
                if (mask.length() > 0) {
                    // remove extension
                    if(mask.contains("."))
                        mask = mask.substring(0, mask.indexOf('.'));
                    mask = mask.toLowerCase();
                    Context context = SpratAndroidActivity.getInstance();
                    int id = context.getResources().getIdentifier(mask, "drawable", context.getPackageName());
                    // getIdentifier returns 0 when no drawable has that name, leaving the previous
                    // mask in place.
                    if (id != 0) {
                        rippleMask = SpratAndroidActivity.getInstance().getResources().getDrawable(id);
                    }
                }
            }
        }
    }

    @Override
    public void addGesture__N(String gestureViewId, String gestureView, String direction, int touchCount, int countNeeded) {

    }

    @Override
    public void removeGesture__N(String gestureViewId) {

    }

    @Override
    public boolean isPinchEnabled() {
        return false;
    }

    @Override
    public void setPinchEnabled(boolean enabled) {

    }

    @Override
    public boolean getTouchEnabled() {
        return touchEnable;
    }

    @Override
    public void setAccessibilityIdentifier__N(String identifier)
    {
        // An identifier with no matching id resource resolves to 0, which is what setId receives.
        this.setId(getResources().getIdentifier(identifier, "id", spratActivity.getPackageName()));
    }

}
