package io.prirevo.android;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

/**
 * A plain container of controls (the base of the navigation bar and the slider drawer).
 */
public class SpContainer extends AbsoluteLayout {

	private static AndroidUI androidUi = new AndroidUI();

	protected SpratAndroidActivity spratAndroid;
	boolean touchEnable;
	boolean parentTouchEnable;
	ColorStateList rippleColorState = null;
	Drawable rippleMask = null;
	private Drawable rippleDrawable = null;
	private Drawable rippleContent = null;
	private final ArrayList<String> gestures = new ArrayList<String>();
	private final ArrayList<String> pinchGestures = new ArrayList<String>();
	private boolean pinchEnabled = false;

	public SpContainer(SpratAndroidActivity activity) {
		super(activity);
		spratAndroid = activity;
	}

	public void setPosition__N(int left, int top, int width, int height, int right, int bottom) {
		androidUi.setPosition(this, left, top, width, height, right, bottom);
	}

	public void setVisible__N(boolean visible, boolean enabled, boolean showOnTop) {
		androidUi.setVisible(this, visible, enabled, showOnTop);
	}

	public void insertViewAt__N(final View v, final int index) {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				addView(v, index);
			}
		});
	}

	public void setBackground__N(boolean transparent, float alpha, float radius, float strokeWidth, int normalFillColor, int normalStrokeColor,
			int activeFillColor, int activeStrokeColor, int hPad, int vPad) {
		AndroidUI.setBackground(this, normalFillColor, normalStrokeColor, transparent, alpha, radius, strokeWidth, hPad, vPad);
	}

	public void setAccessibilityIdentifier__N(String identifier) {
		setId(getResources().getIdentifier(identifier, "id", spratAndroid.getPackageName()));
	}

	/**
	 * Wraps the background in a ripple of rippleColorState, bounded by rippleMask. Disabling puts
	 * the wrapped background back while the ripple is still installed.
	 */
	void setRippleEffectEnabled(final View v, boolean enabled) {
		if (!enabled) {
			if (rippleDrawable != null)
				androidUi.removeRipple(v, rippleDrawable, rippleContent);
			return;
		}
		Drawable background = v.getBackground();
		if (rippleDrawable != null && rippleDrawable == background)
			return;
		ColorStateList colors = rippleColorState != null ? rippleColorState
				: new ColorStateList(new int[][] { { android.R.attr.state_enabled } }, new int[] { Color.WHITE });
		rippleDrawable = new RippleDrawable(colors, background, rippleMask);
		rippleContent = background;
		spratAndroid.runOnUiThread(new Runnable() {
			public void run() {
				v.setBackground(rippleDrawable);
				v.setClickable(true);
			}
		});
	}

	public void addGesture__N(String gestureId, String type, String direction, int requiredTouches, int requiredTaps) {
		gestures.add(gestureId);
		if ("pinch".equals(type)) {
			pinchGestures.add(gestureId);
			pinchEnabled = true;
		}
	}

	public void removeGesture__N(String gestureId) {
		gestures.remove(gestureId);
		boolean wasPinch = pinchGestures.remove(gestureId);
		if (gestures.isEmpty() || (wasPinch && pinchGestures.isEmpty()))
			pinchEnabled = false;
	}

	public boolean isPinchEnabled() {
		return pinchEnabled;
	}

	public void setPinchEnabled(boolean enabled) {
		pinchEnabled = enabled;
	}
}
