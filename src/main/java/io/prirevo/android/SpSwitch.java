/*
 * A Switch driven by the native UI layer through the AndroidUI interfaces: geometry, visibility,
 * elevation, events, touch and animation calls go to one shared AndroidUI helper, while ripple,
 * gesture, pinch and background calls do nothing. Color, alpha and check-state setters post their
 * work to the UI thread so they can be called from other threads. Sizes are reported in dp, with
 * fixed defaults before layout. Touch reaches the Switch only after enableTouch__N has set both
 * touch flags true.
 */
package io.prirevo.android;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.Switch;

public class SpSwitch extends Switch implements AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithBackground, AndroidUI.WithEvents, AndroidUI.WithAnimatable, AndroidUI.WithEffects, AndroidUI.WithAccessibilityIdentifier {
	/**
	 * One helper serves every SpSwitch; each call passes the instance itself.
	 */
	private static AndroidUI androidUi = new AndroidUI();
	private SpratAndroidActivity spratActivity;
	/**
	 * Both flags start false, so the switch ignores touches until enableTouch__N is called.
	 */
	private boolean parentTouchEnable;
	private boolean touchEnable;
    private int tintColor;
    private int onTintColor;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int densityDpi;
	/**
	 * Handler returned by AndroidUI; it is passed back in on later event and touch calls so the
	 * helper can reuse or update it.
	 */
	private AndroidUI.EventNativeBridge jniEvents;
	private long eventJniRef;
	private float currentScale = 1.0f;

    private int dpWidth;
    private int dpHeight;
    
    
    public SpSwitch(SpratAndroidActivity spratActivity) {
		super(spratActivity);
		this.spratActivity = spratActivity;
        // Padding at construction is kept for restorePadding.
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();
        densityDpi = spratActivity.getResources().getDisplayMetrics().densityDpi;
        dpHeight = 0;
        dpWidth = 0;
        setTextOff("  O  ");
        setTextOn("  I  ");

        if (android.os.Build.VERSION.SDK_INT >= 21) {
        	// Removing the state list animator stops the platform from animating elevation on
        	// state changes such as press.
        	setStateListAnimator(null);
        }

	}

	private void setThumbColor__N(final int color) {
        // -1 means no color and leaves the thumb unchanged.
        if (color == -1)
            return;
        if (Build.VERSION.SDK_INT >= 16) {
        	final SpSwitch current = this;
			spratActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Make a Color value to be able to use on tintColor etc. ThumbColor changes in this method 
					int i_alpha = 255;
					i_alpha = i_alpha << 24;
					int i_red = (color & 0xFF0000) >> 16;
					int i_green = (color & 0xFF00);
					int i_blue = (color & 0xFF) << 16;
					// For 0x123456 this gives 0xFF563412: opaque, with red and blue swapped.
					int colorWithChannels = i_alpha | i_red | i_blue | i_green;
					
    				Drawable thumbDrawable = current.getThumbDrawable();
    				// SRC_ATOP paints the color only over the drawable's opaque pixels, so the
    				// thumb keeps its shape.
    				thumbDrawable.setColorFilter(new PorterDuffColorFilter(colorWithChannels, PorterDuff.Mode.SRC_ATOP));
    			    current.setThumbDrawable(thumbDrawable);
    			    if (Build.VERSION.SDK_INT >= 21) {
			    		// On API 21 and later the track takes the same color, through a second
			    		// posted task.
			    		setTrackColor__N(color);
					}
    				tintColor = color;
				}
			});
        }
	}
	
	public void setTrackColor__N(final int color) {
        if (color == -1)
            return;
        if (Build.VERSION.SDK_INT >= 16) {
        	final SpSwitch current = this;
			spratActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Make a Color value to be able to use on onTintColor etc. TrackColor changes in this method
					int i_alpha = 255;
					i_alpha = i_alpha << 24;
					int i_red = (color & 0xFF0000) >> 16;
					int i_green = (color & 0xFF00);
					int i_blue = (color & 0xFF) << 16;
					int colorWithChannels = i_alpha | i_red | i_blue | i_green;

    				Drawable trackDrawable = current.getTrackDrawable();
    				trackDrawable.setColorFilter(new PorterDuffColorFilter(colorWithChannels, PorterDuff.Mode.SRC_ATOP));
    			    current.setTrackDrawable(trackDrawable);
				}
			});
        }
	}

	private void calcSize() {
        Resources r = getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Pixels divided by density give dp; 141 px wide at density 3.0 gives 47.
        dpWidth = Math.round(getWidth() / metrics.density);
        dpHeight = Math.round(getHeight() / metrics.density);
	}

	/**
	 * Returns the height in dp, or a default height while the view has not been laid out.
	 */
	public int getSwitchHeight__N() {
		calcSize();
		if (dpHeight == 0) {
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				dpHeight = 28;
			}
			else {
				dpHeight = 27;
			}
		}
		return dpHeight;
	}

	/**
	 * Returns the width in dp, or a default width while the view has not been laid out.
	 */
	public int getSwitchWidth__N() {
		calcSize();
		if (dpWidth == 0) {
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				dpWidth = 47;
			} else {
				dpWidth = 99;
			}
		}
		return dpWidth;
	}

	@Override
    public void setPosition__N(int left, int top, int width, int height, int right, int bottom) {
		// The given width and height are replaced by WRAP_CONTENT, so the switch keeps its own
		// measured size.
		restorePadding(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		androidUi.setPosition(this, left, top, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, right, bottom);    	
    }

    @Override
    public void setVisible__N(boolean isVisible, boolean useAnim, boolean isLayout) {
    	androidUi.setVisible(this, isVisible, useAnim, isLayout);    	
    }
    @Override
    public void setElevation__N(float elevation) {
        androidUi.setElevation(this, elevation);
    }

    @Override
    public void resetZ__N(float amount) {
        androidUi.resetZ(this, amount);
    }

    @Override
    public void setRippleEffectColor__N(int color) {

    }
    
    @Override
    public void setRippleEffectMask__N(String ImageFile) {

    }
    @Override
    public void setRippleEffectEnabled__N(boolean enable) {

    }

    @Override
    public void enableEvent__N(long eventRef, int event) {
    	eventJniRef = eventRef;
    	// The event ref is kept, and AndroidUI creates or updates the handler for the given event
    	// type.
    	this.jniEvents = androidUi.createEventHandler(spratActivity, this, jniEvents, eventRef, event);
    }

    @Override
    public boolean isPinchEnabled() {
    	return false;
    }

    @Override
    public void setPinchEnabled(boolean enabled) {
        /* There is no implementation for ANDROID.
         */
    }

    @Override
	public void addGesture__N(String name, String parameters, String tappingType,
						   int delay, int requiredTapCount) {

	}

	@Override
	public void removeGesture__N(String name) {

	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Returning false without calling super drops the event when either flag is off.
		return (touchEnable && parentTouchEnable) ? super.onTouchEvent(event) : false;
    }

    @Override
    public void enableTouch__N(boolean touchEnable, boolean parentTouchEnable) {
    	this.parentTouchEnable = parentTouchEnable;
    	this.touchEnable = touchEnable;
    	// The helper receives the combined flag, so the switch reacts only when both it and its
    	// parent allow touch.
    	jniEvents = androidUi.enableTouch(this, jniEvents, (touchEnable && parentTouchEnable));
    }

    @Override
    public boolean getTouchEnabled() {
    	return touchEnable;
    }
    
    public void setAlpha__N(final float alpha) {
        spratActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// View alpha is changed on the UI thread, hence the posted task.
				setAlpha(alpha);	
			}
		});
    }

	@Override
	public void draw(Canvas canvas) {
		// currentScale is never set here and stays 1.0, so this scaling branch is skipped.
		if (currentScale != 1.0f) {
			densityDpi = canvas.getDensity();
			canvas.setDensity((int) (densityDpi * currentScale));
		}
		super.draw(canvas);
		if (currentScale != 1.0f) {
			canvas.setDensity(densityDpi);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (currentScale != 1.0f) {
			canvas.setDensity(densityDpi);
		}
		super.onDraw(canvas);
	}

	private void restorePadding(int width, int height) {
		// Only positive sizes reset the padding; WRAP_CONTENT and MATCH_PARENT are negative, so
		// the call from setPosition__N leaves padding as it is.
		if (height > 0 && width > 0) {
			int left = paddingLeft;
			int top = paddingTop;
			int right = paddingRight;
			int bottom = paddingBottom;
			setPadding(left, top, right, bottom);
		}
	}

	@Override
	public void animate__N(long animatorJniRef, String properties, String values, int ease, int duration, long eventJniRef) {
		androidUi.animate(this, animatorJniRef, properties, values, ease, duration, eventJniRef);
	}

	@Override
	public void revealAnimate__N(long animatorJniRef, String values, int x, int y, int from, int to, long eventJniRef) {
		androidUi.revealAnimate(this, animatorJniRef, values, x, y, from, to, eventJniRef);
	}

	@Override
	public void setChecked(final boolean checked) {
		// The change is posted, so callers see the new state only after the task has run.
		SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setThisChecked(checked);
			}
		});
	}

	private void setThisChecked(boolean checked) {
		// Calls super directly so the posted task does not re-enter the override and post again.
		super.setChecked(checked);
	}

	@Override
	public void setAccessibilityIdentifier__N(String id) {
		// getIdentifier returns 0 for a name with no id resource in the app package, and that 0
		// then becomes the view id.
		setId(getResources().getIdentifier(id, "id", spratActivity.getPackageName()));
	}

	@Override
	public void setBackground__N(boolean forceCustomBackground, float alpha, float radius,
			float borderWth, int bgColNor, int strokeColNor, int bgColHigh, int strokeColHigh,
			int widthWrapSize, int heightWrapSize) {
		
	}
}
