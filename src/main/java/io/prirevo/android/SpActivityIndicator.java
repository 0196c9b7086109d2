/*
 * Implements a ProgressBar view driven from native code. Geometry, visibility, elevation,
 * animation and event wiring are delegated to one AndroidUI helper shared by all indicators. Touch
 * gating and the ripple effect are handled here. The ripple colour and mask are only stored when
 * set, and take effect when the ripple is enabled, because that is when the RippleDrawable is
 * built around the current background. Touches are refused until enableTouch__N turns on both the
 * view's own flag and its parent flag.
 */
package io.prirevo.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

public class SpActivityIndicator extends ProgressBar implements AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithEvents, AndroidUI.WithAnimatable, AndroidUI.WithEffects, AndroidUI.WithAccessibilityIdentifier {

	private SpratAndroidActivity spratActivity;
	private AndroidUI.EventNativeBridge jniEvents;
	/**
	 * Static, so every indicator uses the same helper instance.
	 */
	private static AndroidUI androidUI = new AndroidUI();
	private long objectJniRef = 0;
	private boolean touchEnable;
	private boolean parentTouchEnable;

	private Drawable rippleDrawable = null;
	private Drawable originalDrawable = null;
	private ColorStateList rippleColorState = null;
	private Drawable rippleMask = null;

	@Override
	public void setAccessibilityIdentifier__N(String _id) {
		// Resolves the string as an "id" resource of the app package. getIdentifier yields 0 for
		// an unknown name, and that 0 becomes the view id.
		this.setId(getResources().getIdentifier(_id, "id", spratActivity.getPackageName()));
	}

	public SpActivityIndicator(SpratAndroidActivity context) {
		super(context);
		spratActivity = context;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Removing the state-list animator stops the default state-driven animations on
			// Lollipop and later.
			this.setStateListAnimator(null);
		}
	}

	@Override
	public void setPosition__N(int left, int top, int width, int height, int right, int bottom) {
		androidUI.setPosition(this, left, top, width, height, right, bottom);
	}

	public void setStyle__N(int style) {

	}

	@Override
	public void setVisible__N(boolean visible, boolean enabled, boolean shown) {
		androidUI.setVisible(this, visible, enabled, shown);
	}

	@Override
	public void setElevation__N(final float elevation) {
		androidUI.setElevation(this, elevation);
	}

	@Override
	public void animate__N(final long uiObject, final String property, final String endValue, final int ease, final int duration, final long eventJniRef) {
		androidUI.animate(this, uiObject, property, endValue, ease, duration, eventJniRef);
	}

	@Override
	public void revealAnimate__N(final long uiObject, final String action, final int x, final int y, final int startRadius, final int endRadius,
			final long eventJniRef) {
		androidUI.revealAnimate(this, uiObject, action, x, y, startRadius, endRadius, eventJniRef);
	}

	public void setNativeObjectRef__N(long ref) {
		this.objectJniRef = ref;
	}

	@Override
	public void enableTouch__N(boolean touchEnabled, boolean parentsTouchEnabled) {
		this.parentTouchEnable = parentsTouchEnabled;
		this.touchEnable = touchEnabled;
	    // Touch handling is switched on only when both flags are true. The returned bridge
	    // replaces jniEvents, which enableEvent__N also passes through AndroidUI.
	    jniEvents = androidUI.enableTouch(this, jniEvents, touchEnable && parentTouchEnable);
	}

	/***************SPRAT EVENTS**********************/

	@Override
	public void enableEvent__N(long key, int event) {
		// Passes the current bridge and keeps whatever AndroidUI returns, so touch and event
		// wiring share one bridge.
		jniEvents = androidUI.createEventHandler(spratActivity, this, jniEvents, key, event);
	}

	/***************SPRAT GESTURES**********************/

	@Override
	public void addGesture__N(String nativeKey, String type, String direction, int tapCount, int fingerCount) {

	}

	@Override
	public void removeGesture__N(String nativeKey) {

	}

	@Override
	public boolean isPinchEnabled() {
		return false;
	}

	@Override
	public void setPinchEnabled(boolean pinchEnabled) {

	}

	@Override
	public boolean getTouchEnabled() {
		return touchEnable;
	}

	// ripple --start
	@Override
	public void setRippleEffectColor__N(int color) {
		setRippleEffectColor(color);
	}

	@Override
	public void setRippleEffectEnabled__N(boolean enabled) {
		setRippleEffectEnabled(this, enabled);

	}

	@Override
	public void setRippleEffectMask__N(String maskImage) {
		setRippleEffectMask(maskImage);
	}

	@Override
	public void resetZ__N(final float z) {
		// The ripple is switched off before the z reset, which also clears the background and
		// disables the view.
		setRippleEffectEnabled(this, false);
		androidUI.resetZ(this, z);

	}

	void setRippleEffectColor(int rippleColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Forces full alpha and swaps the red and blue bytes. For example, 0x80112233 becomes
			// 0xFF332211: alpha 0x80 is dropped, red 0x11 moves low, blue 0x33 moves high and
			// green stays. Below Lollipop nothing is stored.
			int alphaValue = 0xFF;
			alphaValue = alphaValue << 24;
			int redValue = (rippleColor & 0x00FF0000);
			redValue = redValue >> 16;
			int greenValue = (rippleColor & 0x0000FF00);
			int blueValue = (rippleColor & 0x000000FF) << 16;
			int colorParams = alphaValue | redValue | greenValue | blueValue;
			// A single state, so the colour applies whenever the view is enabled.
			int[][] states = new int[][] { new int[] { android.R.attr.state_enabled } };
			int[] colors = new int[] { colorParams };
			rippleColorState = new ColorStateList(states, colors);
		}
	}

	void setRippleEffectEnabled(View v, boolean enabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Drawable localDrawable = this.getBackground();
			if (enabled) {
				// Wraps only when no original background has been captured since the last disable
				// and the current background is not already the ripple, so a second enable does
				// nothing.
				if (originalDrawable == null && (localDrawable == null || rippleDrawable == null || !localDrawable.equals(rippleDrawable))) {
					originalDrawable = this.getBackground();
					// White is used when no colour was set. Colour and mask are read only here, so
					// later changes need a disable and a re-enable to show.
					if (rippleColorState == null) {
						int[][] states = new int[][] { new int[] { android.R.attr.state_enabled } };
						int[] colors = new int[] { 0xFFFFFFFF };
						rippleColorState = new ColorStateList(states, colors);
					}
					rippleDrawable = new RippleDrawable(rippleColorState, localDrawable, rippleMask);
					SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SpActivityIndicator.this.setBackground(rippleDrawable);
							// The view is made clickable and enabled so presses can drive the
							// ripple.
							SpActivityIndicator.this.setClickable(true);
							SpActivityIndicator.this.setEnabled(true);
						}
					});
				}
			} else if (enabled == false) {
				// Disabling forgets both drawables, clears the background to null, and also marks
				// the view unclickable and disabled.
				originalDrawable = null;
				rippleDrawable = null;
				spratActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SpActivityIndicator.this.setBackground(null);
						SpActivityIndicator.this.setClickable(false);
						SpActivityIndicator.this.setEnabled(false);
					}
				});
			}
		}
	}

	void setRippleEffectMask(String maskImage) {
		if (maskImage == null) {
			rippleMask = null;
		} else {
			String _iconCopy = maskImage;
			boolean isbuffer = false;
			// Temp-buffer names and all names on an emulator are loaded through getBitmap. Other
			// names lose everything from the first '.' and are lowercased before the drawable
			// lookup.
			if (_iconCopy.startsWith("temp_adwnMx_")) {
				isbuffer = true;
			}
			if (!isbuffer && !SpratAndroidActivity.getInstance().isemulator) {
				if (maskImage.length() > 0) {
					if (_iconCopy.contains(".")) {
						_iconCopy = _iconCopy.substring(0, _iconCopy.indexOf('.'));
					}
					_iconCopy = _iconCopy.toLowerCase();
					Context context = SpratAndroidActivity.getInstance();
					int id = context.getResources().getIdentifier(_iconCopy, "drawable", context.getPackageName());
					// An unknown name (id 0) or an empty name leaves the previous mask in place.
					// Only null clears it.
					if (id != 0) {
						rippleMask = SpratAndroidActivity.getInstance().getResources().getDrawable(id);
					}
				}
			} else {
				Bitmap _bmp = SpratAndroidActivity.getInstance().getBitmap(maskImage);
				if (_bmp != null) {
					rippleMask = new BitmapDrawable(_bmp);

				}
			}
		}
	}
	// ripple --end

	// helper function disable enable touching for views.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both flags default to false, so touches go unhandled until enableTouch__N sets both.
		if (!touchEnable || !parentTouchEnable) {
			return false;
		}
		return super.onTouchEvent(event);
	}
}
