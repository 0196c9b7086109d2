/*
 * Backs a native button with an Android button whose background is a normal/pressed/disabled state
 * list, optionally wrapped in a RippleDrawable. Text, typeface and alignment come from
 * setForeground__N through the shared AndroidUI helper. When the view is smaller than its
 * background minimum or its padded text height, adjustPadding lowers currentScale, and draw paints
 * the background at a proportionally lower canvas density while onDraw restores the density for
 * the text. Work that touches the view is posted through runUiOperation or runOnUiThread, while
 * the touch flags are stored at once on the calling thread.
 */
package io.prirevo.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import io.prirevo.android.ui.AutoFontSizeButton;

/**
 * The basic Button in Sprat. Uses features inherited from Android.
 */
public class SpButton extends AutoFontSizeButton implements AndroidUI.WithTextString, AndroidUI.WithGeometry,
		AndroidUI.WithGesture, AndroidUI.WithBackground, AndroidUI.WithForeground, AndroidUI.WithEvents, AndroidUI.WithAnimatable, AndroidUI.WithEffects,
		AndroidUI.WithAccessibilityIdentifier {

	/**
	 * A scale of 1 means normal drawing. adjustPadding sets it, and draw and onDraw read it.
	 */
	private float currentScale = 1;

	/**
	 * The state which is considered as normal, touch down, focused and disabled. When Background adjustments are made, it combines those for Background feature.
	 */
	final private static int[] STATE_NORMAL = { android.R.attr.state_enabled, -android.R.attr.state_pressed };
	final private static int[] STATE_PRESSED = { android.R.attr.state_pressed, android.R.attr.state_enabled };
	final private static int[] STATE_FOCUSED = { android.R.attr.state_focused, android.R.attr.state_enabled };
	/**
	 * A background entry with only the negated enabled state matches any disabled view.
	 * StateListDrawable picks the first entry that matches, so the order in which setBackground__N
	 * adds entries matters.
	 */
	final private static int[] STATE_DISABLED = { -android.R.attr.state_enabled };

	/**
	 * The class that performs the static UI functions that is valid in Frames for various elements.
	 */
	private static AndroidUI androidUi = new AndroidUI();

	Typeface tf;
	/**
	 * The alpha value from setForeground__N, in the range 0 to 1, which setDisabledFontColor__N
	 * turns into the text color's alpha byte.
	 */
	float alpha;

	private AndroidUI.EventNativeBridge jniEvents;
	private long eventJniRef;

	/**
	 * Starts as the display density; draw replaces it with the canvas density and puts it back
	 * after drawing.
	 */
	private int densityDpi;

	/**
	 * Taken from the theme's background in the constructor, these are the floor sizes below which
	 * adjustPadding shrinks the drawing.
	 */
	private int minimumWidth;
	private int minimumHeight;

	private int verticalAlignment;

	private boolean touchEnable;
	private boolean parentTouchEnable;

	private static final boolean USE_PORTER_DUFF = false;
	private static final boolean USE_MATRIX = true;
	private static final boolean USE_LIGHTING = false;

	/**
	 * These start as the theme's padding and are replaced by setBackground__N; adjustPadding adds
	 * top and bottom to the text size to get the smallest unscaled height.
	 */
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	private ColorFilter enabledFilter;
	private ColorFilter pressedFilter;
	private SpratAndroidActivity spratAndroid;

	public SpButton(SpratAndroidActivity t) {
		super(t);
		spratAndroid = t;
		setFocusable(true);
		ColorMatrixUtil.init(t, null);
		paddingLeft = getPaddingLeft();
		paddingTop = getPaddingTop();
		paddingRight = getPaddingRight();
		paddingBottom = getPaddingBottom();

		// Fill empty entries of the default state list background so none of its states is null
		Drawable backgroundDrawable = getBackground();
		if (backgroundDrawable instanceof StateListDrawable) {
			StateListDrawable d = (StateListDrawable) backgroundDrawable;
			Drawable.ConstantState constantState = d.getConstantState();
			if (constantState instanceof DrawableContainer.DrawableContainerState) {
				DrawableContainer.DrawableContainerState containerState = (DrawableContainer.DrawableContainerState) constantState;
				Drawable[] children = containerState.getChildren();
				// A single empty BitmapDrawable fills every null slot.
				BitmapDrawable emptyDrawable = new BitmapDrawable(getResources());
				int n = children.length;
				for (int i = 0; i < n; i++) {
					if (children[i] == null) {
						children[i] = emptyDrawable;
					}
				}
			}
		}

		densityDpi = t.getResources().getDisplayMetrics().densityDpi;

		minimumWidth = backgroundDrawable.getMinimumWidth();
		minimumHeight = backgroundDrawable.getMinimumHeight();

		if (Build.VERSION.SDK_INT >= 21)
			setStateListAnimator(null);
	}

	public void setIsInRepeatBox__N(boolean b) {
		isInRepeatBox = b;
	}

	@Override
	public void setTextValue__N(final String text) {
		androidUi.setTextValue(this, text);
		// All-caps is turned off after each text change, so the text shows exactly as the native
		// side gave it.
		setAllCaps(false);
	}

	@Override
	public String getTextValue__N() {
		return getText().toString();
	}

	/* WithGeometry implementation */

	@Override
	public void setPosition__N(final int left, final int top, final int width, final int height, final int right, final int bottom) {
		restorePadding(width, height);
		androidUi.setPosition(this, left, top, width, height, right, bottom);
		// Padding scale and vertical alignment are computed from the width and height passed in,
		// not from getWidth and getHeight, which may not yet show the new position.
		SpratAndroidActivity.runUiOperation(new Runnable() {
			@Override
			public void run() {
				adjustPadding(width, height);
				alignVerticalAlingment(verticalAlignment, height);
			}
		});
	}

	@Override
	public void setVisible__N(boolean visible, boolean enabled, boolean showOnTop) {
		androidUi.setVisible(this, visible, enabled, showOnTop);
	}

	@Override
	public void setElevation__N(float elevation) {
		androidUi.setElevation(this, elevation);
	}

	@Override
	public void resetZ__N(float z) {
		// Removing the ripple also sets rippleEnabled to false, so a later setBackground__N does
		// not re-wrap the background.
		setRippleEffectEnabled(this, false);
		androidUi.resetZ(this, z);
	}

	@Override
	public void setBackground__N(boolean rect, final float alpha, final float r, final float strokeSize, final int fillColor, final int strokeColor, final int pressedFillColor, final int pressedStrokeColor, final int horizontalPad, final int verticalPad) {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			@Override
			public void run() {
				paddingLeft = horizontalPad;
				paddingTop = verticalPad;
				paddingRight = horizontalPad;
				paddingBottom = verticalPad;
				StateListDrawable list = new StateListDrawable();

				Drawable d1 = androidUi.createBackgroundDrawable(fillColor, strokeColor, false, alpha, r, strokeSize);
				Drawable d2 = androidUi.createBackgroundDrawable(pressedFillColor, pressedStrokeColor, false, alpha, r, strokeSize);
                // With no radius and no stroke, plain color drawables are used, and the OR forces
                // them opaque: 0x00336699 becomes 0xFF336699. The requested alpha is then applied
                // to the whole list.
                if (r <= 0 && strokeSize <= 0) {
                    d1 = new ColorDrawable(fillColor | 0xFF_00_00_00);
                    d2 = new ColorDrawable(pressedFillColor | 0xFF_00_00_00);
                }
				list.addState(STATE_NORMAL, d1);
				list.addState(STATE_PRESSED, d2);
				list.addState(STATE_DISABLED, d1);

				androidUi.setAlpha(list, alpha);
				setBackgroundDrawable(list);
				// The new list replaces any ripple wrapper, so it is wrapped again when ripple was
				// enabled.
				setRippleEffectEnabled(SpButton.this, rippleEnabled);
			}
		});
		// This runs in a separate step queued after the background change, because setting a
		// background can replace the view's padding with the drawable's own.
		SpratAndroidActivity.runUiOperation(new Runnable() {
			@Override
			public void run() {
				setPadding(horizontalPad, verticalPad, horizontalPad, verticalPad);
			}
		});
	}

	private void restorePadding(final int width, final int height) {
	}

	public void setDisabledFontColor__N(final int fontColor) {
		spratAndroid.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// For example, alpha 0.5 gives 127, shifted to 0x7F000000 and ORed into the font
				// color. The color is applied only while touch is off.
				int a = (int) (alpha * 255);
				a <<= 24;
				int f = fontColor | a;
				if (!touchEnable) {
					setTextColor(f);
				}
			}
		});
	}

	@Override
	public void setForeground__N(String fontName, String fontFamilyName, int color, int pressedColor, int textAlignH, int textAlignV, float fontSize, float fontSizeMin, boolean multiLine, boolean showScrollBar,
			boolean autoLink, boolean autoAdjustFontSize, boolean bold, boolean italic, boolean underlined, float alpha, boolean strikeThrough) {
		int width = getWidth();
		int height = getHeight();
		// The mapping is 0 to top, 2 to bottom, and any other value to center.
		this.verticalAlignment = textAlignV == 0 ? Gravity.TOP : textAlignV == 2 ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
		restorePadding(width, height);
		tf = spratAndroid.getFont(fontName, fontFamilyName, italic, bold);
		this.alpha = alpha;
		androidUi.setForeground(this, tf, color, pressedColor, textAlignH, textAlignV, fontSize, fontSizeMin, multiLine, showScrollBar,
				autoLink, autoAdjustFontSize, underlined, alpha, false);
		// This uses getWidth and getHeight, so before layout both are 0 and the current scale is
		// left unchanged.
		adjustPadding(width, height);
		androidUi.setTextStyle(this, bold, italic, underlined);
	}

	/* Support methods */

	private static ColorFilter createFilter(int color) {
		return createHueRotationFilter(color & 0x00FFFFFF);
	}

	private static ColorFilter createHueRotationFilter(int color) {
		ColorMatrix cm = new ColorMatrix();
		ColorMatrixUtil.setHueSaturation(cm, color, 0.333f);
		return new ColorMatrixColorFilter(cm);
	}

	private static int addition(int p1) {
		int r1 = p1 >> 16 & 0xFF;
		int g1 = p1 >> 8 & 0xFF;
		int b1 = p1 >> 0 & 0xFF;

		int r = r1 / 2;
		int g = g1 / 2;
		int b = b1 / 2;
		return (r << 16 | g << 8 | b << 0) & 0x00FFFFFF;
	}

	/* WithEvents implementation */

	@Override
	public void enableEvent__N(long jni, int eventType) {
		eventJniRef = jni;
		jniEvents = androidUi.createEventHandler(spratAndroid, this, jniEvents, jni, eventType);
	}

	@Override
	public boolean isPinchEnabled() {
		return false;
	}

	@Override
	public void setPinchEnabled(boolean pinchEnabled) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return (touchEnable && parentTouchEnable) ? super.onTouchEvent(event) : false;
	}

	@Override
	public void enableTouch__N(final boolean enable, boolean parentTouchEnable) {

		// The flags are set right away on the caller's thread, so onTouchEvent and getTouchEnabled
		// see them before the posted step runs.
		this.parentTouchEnable = parentTouchEnable;
		this.touchEnable = enable;
		spratAndroid.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Disabling the view makes the background show its STATE_DISABLED entry.
				setEnabled(enable && parentTouchEnable);
				jniEvents = androidUi.enableTouch(SpButton.this, jniEvents, enable && parentTouchEnable);
			}
		});
	}

	@Override
	public boolean getTouchEnabled() {
		return touchEnable;
	}

	@Override
	public void draw(Canvas canvas) {
		if (currentScale != 1) {
			// Example: with scale 0.5 and a canvas density of 480, the canvas is set to 240, so
			// density-scaled bitmaps in the background draw at half size.
			densityDpi = canvas.getDensity();
			int density = (int) (currentScale * densityDpi);
			canvas.setDensity(density);
		}
		super.draw(canvas);
		if (currentScale != 1)
			canvas.setDensity(densityDpi);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// View.draw paints the background and then calls onDraw, so restoring the density here
		// keeps the text at normal density while only the background shrinks.
		if (currentScale != 1)
			canvas.setDensity(densityDpi);
		super.onDraw(canvas);
	}

	private void adjustPadding(int width, int height) {
		int textSize = (int) getTextSize();
		// Example: padding top and bottom of 10 and a text size of 30 give 50, and against a
		// minimumHeight of 40 the larger value, 50, is kept.
		int minHeight = Math.max(paddingTop + (paddingBottom + textSize), minimumHeight);
		// A zero or negative size leaves the scale as it was. Example: height 25 and width 100
		// with minimumWidth 80 give ratios of 0.5 and 1.25, so the scale is 0.5. If minimumWidth
		// is 0, the float width ratio is infinite and the height ratio decides.
		if (height > 0 && width > 0) {
			if (height < minHeight || width < minimumWidth) {
				float scaleHeight = (float) height / (float) minHeight;
				float scaleWidth = (float) width / (float) minimumWidth;
				currentScale = Math.min(scaleWidth, scaleHeight);
			} else {
				currentScale = 1;
			}
		}
	}

    @Override
    public void animate__N(long uiObject, String property, String end, int ease, int duration, long eventJniRef) {
        androidUi.animate(this, uiObject, property, end, ease, duration, eventJniRef);
    }

    @Override
	public void revealAnimate__N(long uiObject, String property, int revealCenterX, int revealCenterY, int from, int to, long eventJniRef) {
		androidUi.revealAnimate(this, uiObject, property, revealCenterX, revealCenterY, from, to, eventJniRef);
	}

	@Override
	public void setHtmlTextValue__N(String textValue) {

	}

	/**
	 * rippleDrawable is the wrapper that is currently installed, and rippleContent is the
	 * background it wraps, which is put back when the ripple is removed.
	 */
	private Drawable rippleDrawable = null;
	private ColorStateList rippleColorState = null;
	private Drawable rippleMask = null;
	private Drawable rippleContent = null;
	private boolean rippleEnabled = false;

	@Override
	public void setRippleEffectColor__N(final int argbValue) {
		setRippleEffectColor(argbValue);
	}


	@Override
	public void setRippleEffectEnabled__N(final boolean enabled) {
		setRippleEffectEnabled(this, enabled);
	}

	@Override
	public void setRippleEffectMask__N(String imageResId) {
		setRippleEffectMask(imageResId);
	}

	void setRippleEffectColor(int argbValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Example: 0x11223344 becomes 0xFF443322. The color is only stored here and takes
            // effect the next time a ripple is built.
            int newValue = 255 << 24;
            // Opaque color with the red and blue channels swapped
            int r = (argbValue & 0x00FF0000) >> 16;
            int b = (argbValue & 0x000000FF) << 16;
            int g = (argbValue & 0x0000FF00);
            newValue = newValue | r | b | g;

            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled}
            };
            int[] colors = new int[]{
                    newValue
            };
            rippleColorState = new ColorStateList(states, colors);
        }
    }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void setRippleEffectEnabled(final View v, final boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.rippleEnabled = enabled;
            Drawable list = v.getBackground();
            // A new ripple is built when none exists, when there is no background, or when the
            // background is no longer the current ripple, for example after setBackground__N
            // replaced it. Enabling twice in a row otherwise does nothing.
            if (enabled && (rippleDrawable == null || list == null || (list != null && rippleDrawable != null && !list.equals(rippleDrawable)))) {
                // With no color set, the ripple defaults to white for the enabled state.
                if (rippleColorState == null) {
                    int[][] states = new int[][]{
                            new int[]{android.R.attr.state_enabled}
                    };
                    int[] colors = new int[]{
                            Color.WHITE
                    };
                    rippleColorState = new ColorStateList(states, colors);
                }
                rippleDrawable = new RippleDrawable(rippleColorState, list, rippleMask);
                rippleContent = list;
                SpratAndroidActivity spratAndroid = SpratAndroidActivity.getInstance();
                spratAndroid.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        v.setBackground(rippleDrawable);
                        v.setClickable(true);
                    }
                });
            } else if (!enabled && rippleDrawable != null) {
                // The wrapped background is put back in place of the ripple.
                androidUi.removeRipple(v, rippleDrawable, rippleContent);
            }
        }
    }

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void setRippleEffectMask(String state) {
		// A null name clears the mask for ripples built after this; an installed ripple keeps its
		// mask.
		if (state == null) {
			rippleMask = null;
			return;
		}
		boolean imageState = false;
		if (state.startsWith("temp_adwnMx_")) {
			imageState = true;
		}
		// Names with this prefix, and any name on an emulator, are loaded as bitmaps through the
		// activity; other names are looked up as drawable resources.
		if (imageState || SpratAndroidActivity.getInstance().isemulator) {
			Bitmap bitmap = SpratAndroidActivity.getInstance().getBitmap(state);
			if (bitmap != null) {
				rippleMask = new BitmapDrawable(bitmap);
			}
		} else {
			// Example: "Mask.PNG" is cut at the first dot and lowercased to "mask". If no drawable
			// is found, resId is 0 and the previous mask stays.
			if (state.length() > 0) {
				if (state.contains(".")) {
					state = state.substring(0, state.indexOf('.'));
				}
				state = state.toLowerCase();
				Context context = SpratAndroidActivity.getInstance();
				int resId = context.getResources().getIdentifier(state, "drawable", context.getPackageName());
				if (resId != 0) {
					rippleMask = SpratAndroidActivity.getInstance().getResources().getDrawable(resId);
				}
			}
		}

	}

    @Override
    public void addGesture__N(String gestureId, String type, String direction, int requiredTouches, int requiredTaps) {

    }

    @Override
    public void removeGesture__N(String gestureId) {

    }

    @Override
    public void setAccessibilityIdentifier__N(String identifier) {
        // getIdentifier returns 0 when there is no id resource with that name, and the view then
        // gets id 0.
        int resId = getResources().getIdentifier(identifier, "id", spratAndroid.getPackageName());

        setId(resId);
    }
}
