package io.prirevo.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import io.prirevo.walks.R;

/**
 * The helpers shared by the controls, and the interfaces through which the engine drives them
 * (their __N methods are called from native code). The helpers that change a view queue the
 * change on the UI thread, since the engine calls from its own thread.
 */
public class AndroidUI {

	/* Interfaces the engine drives */

	public interface WithGeometry {
		void setPosition__N(int left, int top, int width, int height, int right, int bottom);

		void setVisible__N(boolean visible, boolean enabled, boolean showOnTop);

		void setElevation__N(float elevation);

		void resetZ__N(float z);
	}

	public interface WithEvents {
		void enableEvent__N(long jniRef, int eventType);

		void enableTouch__N(boolean touchEnable, boolean parentTouchEnable);

		boolean getTouchEnabled();
	}

	public interface WithAnimatable {
		void animate__N(long uiObject, String property, String endValue, int ease, int duration, long eventJniRef);

		void revealAnimate__N(long uiObject, String property, int revealCenterX, int revealCenterY, int from, int to, long eventJniRef);
	}

	public interface WithEffects {
		void setRippleEffectColor__N(int color);

		void setRippleEffectEnabled__N(boolean enabled);

		void setRippleEffectMask__N(String maskImageName);
	}

	public interface WithGesture {
		void addGesture__N(String gestureId, String type, String direction, int requiredTouches, int requiredTaps);

		void removeGesture__N(String gestureId);

		boolean isPinchEnabled();

		void setPinchEnabled(boolean enabled);
	}

	public interface WithAccessibilityIdentifier {
		void setAccessibilityIdentifier__N(String identifier);
	}

	public interface WithBackground {
		void setBackground__N(boolean transparent, float alpha, float cornerRadius, float strokeWidth, int normalFillColor, int normalStrokeColor,
				int activeFillColor, int activeStrokeColor, int horizontalPad, int verticalPad);
	}

	public interface WithForeground {
		void setForeground__N(String fontName, String fontFamilyName, int color, int pressedColor, int textAlignH, int textAlignV, float fontSize,
				float fontSizeMin, boolean multiLine, boolean showScrollBar, boolean autoLink, boolean autoAdjustFontSize, boolean bold,
				boolean italic, boolean underlined, float alpha, boolean strikeThrough);
	}

	public interface WithTextString {
		void setTextValue__N(String text);

		String getTextValue__N();

		void setHtmlTextValue__N(String html);
	}

	public interface WithBitmap {
		void setImages__N(float alpha, int drawMode, int drawPosition, String normal, String active, String pressed, String disabled,
				boolean force, int repeatBoxRowIndex);
	}

	public interface WithRefreshRate {
		void setRefreshRate__N(int refreshRate);
	}

	public interface WithWeakHolder {
		Object getWeaksObjectFromTag__N();
	}

	public interface WithInputBehaviour {
		void setBehaviour__N(int type, String mask, int lengthRangeMin, int lengthRangeMax, int valueRangeMin, int valueRangeMax,
				int constraintType, String constraintCharacters, String placeHolder, boolean upperCaseEnabled);
	}

	public interface WithOverScrollGlow {
		void setOverScrollGlowColor__N(int color);
	}

	public interface HasAutomaticFontSize {
		void setFontSizeAdjuster(FontSizeAdjuster adjuster);
	}

	/* The engine learns that an animation has finished */
	private static native void animationEnded(long uiObject, long eventJniRef);

	/* Geometry */

	/** Places the view in its absolute layout; right and bottom are the distances to the parent's edges. */
	public static void setPosition(final View v, final int left, final int top, final int width, final int height, int right, int bottom) {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				v.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));
			}
		});
	}

	public static void setVisible(final View v, final boolean visible, final boolean enabled, final boolean showOnTop) {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				v.setEnabled(enabled);
				if (showOnTop)
					v.bringToFront();
			}
		});
	}

	public static void setElevation(final View v, final float elevation) {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				v.setElevation(elevation);
			}
		});
	}

	public static void resetZ(final View v, final float z) {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				v.setZ(z);
			}
		});
	}

	/** Puts the background that a ripple wraps back in its place, on the UI thread, if that ripple is still installed. */
	public static void removeRipple(final View v, final Drawable ripple, final Drawable content) {
		SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if (v.getBackground() == ripple)
					v.setBackground(content);
			}
		});
	}

	/* Animation */

	/**
	 * Animates a property of the view (a View property name such as alpha, x, y, rotation, scaleX)
	 * to endValue; ease 0 linear, 1 in, 2 out, 3 in-out; duration in ms. The engine is told
	 * through eventJniRef when it ends.
	 */
	public static void animate(final View v, final long uiObject, final String property, final String endValue, final int ease, final int duration,
			final long eventJniRef) {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				ObjectAnimator a = ObjectAnimator.ofFloat(v, property, Float.parseFloat(endValue));
				switch (ease) {
				case 1:
					a.setInterpolator(new AccelerateInterpolator());
					break;
				case 2:
					a.setInterpolator(new DecelerateInterpolator());
					break;
				case 3:
					a.setInterpolator(new AccelerateDecelerateInterpolator());
					break;
				default:
					a.setInterpolator(new LinearInterpolator());
					break;
				}
				a.setDuration(duration);
				start(a, uiObject, eventJniRef);
			}
		});
	}

	public static void revealAnimate(final View v, final long uiObject, String property, final int centerX, final int centerY, final int fromRadius,
			final int toRadius, final long eventJniRef) {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				start(ViewAnimationUtils.createCircularReveal(v, centerX, centerY, fromRadius, toRadius), uiObject, eventJniRef);
			}
		});
	}

	private static void start(Animator a, final long uiObject, final long eventJniRef) {
		a.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animationEnded(uiObject, eventJniRef);
			}
		});
		a.start();
	}

	/* Events */

	/** Registers eventType for the view; the existing bridge is reused, so it is never null. */
	public EventNativeBridge createEventHandler(SpratAndroidActivity activity, View v, EventNativeBridge current, long jniRef, int eventType) {
		EventNativeBridge bridge = current != null ? current : new EventNativeBridge(activity, v);
		bridge.register(eventType, jniRef);
		return bridge;
	}

	public EventNativeBridge enableTouch(View v, EventNativeBridge current, boolean enabled) {
		EventNativeBridge bridge = current != null ? current : new EventNativeBridge(SpratAndroidActivity.getInstance(), v);
		bridge.touchEnabled = enabled;
		return bridge;
	}

	/**
	 * Hands a view's events to the engine: each registered event type goes to the native reference
	 * registered with it. The view's own action (a click, a check, a selection, a time set) fires
	 * the registered events while touch is enabled; other events are fired by the controls.
	 */
	public static class EventNativeBridge implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
			AdapterView.OnItemSelectedListener {

		public TimePickerDialog.OnTimeSetListener timeSetListener;

		private final SpratAndroidActivity activity;
		private final View view;
		private final SparseArray<Long> events = new SparseArray<Long>();
		private boolean touchEnabled = false;
		private boolean onTouchEndEvent = true;
		private boolean listening = false;

		EventNativeBridge(SpratAndroidActivity activity, final View view) {
			this.activity = activity;
			this.view = view;
			timeSetListener = new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
					if (view instanceof SpTimePicker) {
						Calendar c = Calendar.getInstance();
						c.set(Calendar.HOUR_OF_DAY, hourOfDay);
						c.set(Calendar.MINUTE, minute);
						((SpTimePicker) view).setDate(c.getTime());
					}
					fireAll();
				}
			};
		}

		void register(int eventType, long jniRef) {
			// A reference of 0 is no engine object (the gesture calls rebuild the bridge with it).
			if (eventType < 0 || jniRef == 0)
				return;
			events.put(eventType, jniRef);
			if (!listening) {
				listening = true;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (view instanceof AdapterView)
							((AdapterView<?>) view).setOnItemSelectedListener(EventNativeBridge.this);
						else if (view instanceof CompoundButton)
							((CompoundButton) view).setOnCheckedChangeListener(EventNativeBridge.this);
						else if (!(view instanceof SpTimePicker)) // a time picker's action is the time set
							view.setOnClickListener(EventNativeBridge.this);
					}
				});
			}
		}

		/** Fires eventType to the reference registered with it. */
		public void fire(int eventType) {
			Long jniRef = events.get(eventType);
			if (jniRef != null)
				activity.fireNativeEvent(eventType, jniRef);
		}

		/**
		 * Touch end (90), image loaded/failed (58/149) and validation failed (56) are fired by the
		 * controls themselves, with their data, so the view's action does not fire them again.
		 */
		private void fireAll() {
			if (!touchEnabled)
				return;
			for (int i = 0; i < events.size(); i++) {
				int type = events.keyAt(i);
				if (type != 90 && type != 58 && type != 149 && type != 56)
					activity.fireNativeEvent(type, events.valueAt(i));
			}
		}

		public boolean isEnableOnTouchEndEvent() {
			return onTouchEndEvent;
		}

		public void enableOnTouchEndEvent() {
			onTouchEndEvent = true;
		}

		public void disableOnTouchEndEvent() {
			onTouchEndEvent = false;
		}

		@Override
		public void onClick(View v) {
			fireAll();
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			fireAll();
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			// A combo's index set by the engine while it changes the data is not reported back.
			if (!(parent instanceof SpCombo) || ((SpCombo) parent).isItemSelectedEventAvailable())
				fireAll();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/* Backgrounds and drawables */

	public static void setBackground(final View v, final int fillColor, final int strokeColor, final boolean transparent, final float alpha,
			final float cornerRadius, final float strokeWidth, final int hPadding, final int vPadding) {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				v.setBackground(new AndroidUI().createBackgroundDrawable(fillColor, strokeColor, transparent, alpha, cornerRadius, strokeWidth));
				v.setPadding(hPadding, vPadding, hPadding, vPadding);
			}
		});
	}

	/** A rounded rectangle with fill and stroke; colours are 0xRRGGBB, alpha 0..1. */
	public Drawable createBackgroundDrawable(int fillColor, int strokeColor, boolean transparent, float alpha, float cornerRadius,
			float strokeWidth) {
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.RECTANGLE);
		d.setCornerRadius(cornerRadius);
		d.setColor(transparent ? 0 : fillColor | 0xFF000000);
		if (strokeWidth > 0)
			d.setStroke((int) strokeWidth, strokeColor | 0xFF000000);
		d.setAlpha((int) (alpha * 255));
		return d;
	}

	/** Layer 0 is the fill, layer 1 the stroke. */
	public LayerDrawable createBackgroundDrawable(int fillColor, int strokeColor, float cornerRadius, float strokeWidth, boolean transparent) {
		GradientDrawable fill = new GradientDrawable();
		fill.setCornerRadius(cornerRadius);
		fill.setColor(transparent ? 0 : fillColor | 0xFF000000);
		GradientDrawable stroke = new GradientDrawable();
		stroke.setCornerRadius(cornerRadius);
		stroke.setColor(0);
		if (strokeWidth > 0)
			stroke.setStroke((int) strokeWidth, strokeColor | 0xFF000000);
		return new LayerDrawable(new Drawable[] { fill, stroke });
	}

	/** Gradient orientation 0 top to bottom, 1 left to right, 2 bottom to top, 3 right to left. */
	public Drawable createBackgroundDrawable(int fillColor, int strokeColor, boolean transparent, float alpha, float cornerRadius,
			float strokeWidth, boolean gradientFill, int gradientStartColor, int gradientEndColor, int gradientOrientation, int width, int height) {
		GradientDrawable d = (GradientDrawable) createBackgroundDrawable(fillColor, strokeColor, transparent, alpha, cornerRadius, strokeWidth);
		if (gradientFill && !transparent) {
			GradientDrawable.Orientation[] o = { GradientDrawable.Orientation.TOP_BOTTOM, GradientDrawable.Orientation.LEFT_RIGHT,
					GradientDrawable.Orientation.BOTTOM_TOP, GradientDrawable.Orientation.RIGHT_LEFT };
			d.setOrientation(o[Math.max(0, Math.min(3, gradientOrientation))]);
			d.setColors(new int[] { gradientStartColor | 0xFF000000, gradientEndColor | 0xFF000000 });
		}
		if (width > 0 && height > 0)
			d.setSize(width, height);
		return d;
	}

	public void setAlpha(Drawable d, float alpha) {
		d.setAlpha((int) (alpha * 255));
	}

	public int getColorValueWithAlpha(int color, float alpha) {
		return (color & 0x00FFFFFF) | ((int) (alpha * 255) << 24);
	}

	/**
	 * drawMode 3 tiles, 1 stretches, others place the bitmap by drawPosition, a 3 x 3 grid (0 top
	 * left, 1 top centre ... 8 bottom right); -1 leaves it as it is.
	 */
	public static BitmapDrawable createDrawable(Resources r, float alpha, int drawMode, int drawPosition, Bitmap b) {
		BitmapDrawable d = new BitmapDrawable(r, b);
		d.setAlpha((int) (alpha * 255));
		if (drawMode == 3) {
			d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		} else if (drawMode == 1) {
			d.setGravity(Gravity.FILL);
		} else if (drawMode != -1 && drawPosition >= 0 && drawPosition <= 8) {
			int[] h = { Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT };
			int[] v = { Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM };
			d.setGravity(h[drawPosition % 3] | v[drawPosition / 3]);
		}
		return d;
	}

	/* Text */

	public static void setForeground(TextView v, Typeface tf, int color, int pressedColor, int textAlignH, int textAlignV, float fontSize,
			float fontSizeMin, boolean multiLine, boolean showScrollBar, boolean autoLink, boolean autoAdjustFontSize, boolean underlined,
			float alpha, boolean strikeThrough) {
		setForeground(v, tf, color, pressedColor, textAlignH, textAlignV, fontSize, fontSizeMin, multiLine, showScrollBar, autoLink,
				autoAdjustFontSize, underlined, alpha, strikeThrough, false);
	}

	/**
	 * Font, normal and pressed colour, alignment (0 start/top, 2 end/bottom, other centre), size in
	 * px and the text flags; ellipsize cuts a long single line at its end.
	 */
	public static void setForeground(final TextView v, final Typeface tf, int color, int pressedColor, final int textAlignH, final int textAlignV,
			final float fontSize, final float fontSizeMin, final boolean multiLine, final boolean showScrollBar, final boolean autoLink,
			final boolean autoAdjustFontSize, final boolean underlined, float alpha, final boolean strikeThrough, final boolean ellipsize) {
		AndroidUI ui = new AndroidUI();
		final ColorStateList colors = new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} },
				new int[] { ui.getColorValueWithAlpha(pressedColor, alpha), ui.getColorValueWithAlpha(color, alpha) });
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				if (tf != null)
					v.setTypeface(tf);
				v.setTextColor(colors);
				int h = textAlignH == 0 ? Gravity.START : textAlignH == 2 ? Gravity.END : Gravity.CENTER_HORIZONTAL;
				int vg = textAlignV == 0 ? Gravity.TOP : textAlignV == 2 ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
				v.setGravity(h | vg);
				// The new adjuster (or none) goes in first: the old one would refit the size set here.
				if (v instanceof HasAutomaticFontSize)
					((HasAutomaticFontSize) v).setFontSizeAdjuster(
							autoAdjustFontSize && fontSizeMin >= 2 && fontSizeMin <= fontSize ? new FontSizeAdjuster(v, fontSizeMin, fontSize, multiLine) : null);
				v.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				v.setSingleLine(!multiLine);
				v.setVerticalScrollBarEnabled(showScrollBar);
				v.setAutoLinkMask(autoLink ? Linkify.ALL : 0);
				v.setEllipsize(ellipsize && !multiLine ? TextUtils.TruncateAt.END : null);
				int flags = v.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
				if (underlined)
					flags |= Paint.UNDERLINE_TEXT_FLAG;
				if (strikeThrough)
					flags |= Paint.STRIKE_THRU_TEXT_FLAG;
				v.setPaintFlags(flags);
			}
		});
	}

	public static void setTextStyle(final TextView v, final boolean bold, final boolean italic, final boolean underlined) {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				v.setTypeface(v.getTypeface(), (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0));
				if (underlined)
					v.setPaintFlags(v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				else
					v.setPaintFlags(v.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			}
		});
	}

	public static void setTextValue(final TextView v, final String text) {
		// On the UI thread the text is set at once: callers read it or guard their watchers around it.
		if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
			v.setText(text);
			return;
		}
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				v.setText(text);
			}
		});
	}

	/** True when the text holds a letter of the Arabic blocks. */
	public static boolean isArabic(String s) {
		if (s == null)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 0x0600 && c <= 0x06FF) || (c >= 0x0750 && c <= 0x077F) || (c >= 0xFB50 && c <= 0xFDFF) || (c >= 0xFE70 && c <= 0xFEFF))
				return true;
		}
		return false;
	}

	private static TextPaint textPaint(String fontName, String fontFamilyName, float fontSize, boolean bold, boolean italic) {
		TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		p.setTypeface(SpratAndroidActivity.getInstance().getFont(fontName, fontFamilyName, italic, bold));
		p.setTextSize(fontSize);
		return p;
	}

	/** {width, height} of the text on one line. */
	public static int[] calculateMinWidth__N(String text, String fontName, String fontFamilyName, float fontSize, boolean bold, boolean italic) {
		TextPaint p = textPaint(fontName, fontFamilyName, fontSize, bold, italic);
		Paint.FontMetricsInt fm = p.getFontMetricsInt();
		return new int[] { (int) Math.ceil(p.measureText(text == null ? "" : text)), fm.bottom - fm.top };
	}

	/**
	 * {width, height} of the text; laid out within maxWidth when multiLine (the trailing values are
	 * zeros at the tree's only caller).
	 */
	public int[] getTextSize__N(String text, String fontName, String fontFamilyName, float fontSize, boolean bold, boolean italic,
			boolean underlined, int maxWidth, int maxHeight, int hPadding, int vPadding, boolean multiLine) {
		if (!multiLine || maxWidth <= 0) {
			int[] wh = calculateMinWidth__N(text, fontName, fontFamilyName, fontSize, bold, italic);
			return new int[] { wh[0] + 2 * hPadding, wh[1] + 2 * vPadding };
		}
		TextPaint p = textPaint(fontName, fontFamilyName, fontSize, bold, italic);
		StaticLayout l = new StaticLayout(text == null ? "" : text, p, Math.max(1, maxWidth - 2 * hPadding), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		int h = l.getHeight() + 2 * vPadding;
		return new int[] { maxWidth, maxHeight > 0 ? Math.min(h, maxHeight) : h };
	}

	/** Input type (0 and 5 numbers, others text; a mask takes phone digits), length, hint, capitals. */
	public void setBehaviour(EditText v, int inputType, String mask, int maxLength, int constraintType, String constraintChars, String placeHolder,
			boolean upperCase) {
		int type;
		if (mask != null && mask.length() > 0)
			type = InputType.TYPE_CLASS_PHONE;
		else if (inputType == 0 || inputType == 5)
			type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
		else
			type = InputType.TYPE_CLASS_TEXT | (upperCase ? InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS : 0);
		v.setInputType(type | (v.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE));
		ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
		if (maxLength > 0)
			filters.add(new InputFilter.LengthFilter(maxLength));
		if (upperCase)
			filters.add(new InputFilter.AllCaps());
		v.setFilters(filters.toArray(new InputFilter[0]));
		v.setHint(placeHolder);
	}

	/* Lists */

	public static void setOverScrollGlowColor(ListView lv, int color) {
		if (Build.VERSION.SDK_INT >= 29 && color != -1)
			lv.setEdgeEffectColor(color);
	}

	/** The repeat box a row view belongs to: the nearest ancestor tagged with its parent. */
	@SuppressWarnings("unchecked")
	public SpRepeatBoxNew getRepeatboxParent(View v) {
		Object p = v;
		while (p instanceof View) {
			Object tag = ((View) p).getTag(R.id.RPBX_PARENT);
			if (tag instanceof WeakReference)
				return ((WeakReference<SpRepeatBoxNew>) tag).get();
			p = ((View) p).getParent();
		}
		return null;
	}

	/* Nested helpers */

	/** Shrinks the text size between the minimum and the requested size until the text fits. */
	public static class FontSizeAdjuster {
		private final TextView view;
		private final float minFontSize;
		private final float fontSize;
		private final boolean multiLine;

		public FontSizeAdjuster(TextView view, float minFontSize, float fontSize, boolean multiLine) {
			this.view = view;
			this.minFontSize = minFontSize;
			this.fontSize = fontSize;
			this.multiLine = multiLine;
		}

		public int[] doOnMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			fit(view.getText(), view.getMeasuredWidth(), view.getMeasuredHeight());
			return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
		}

		public void doOnTextChanged(CharSequence text) {
			fit(text, view.getWidth(), view.getHeight());
		}

		public void doOnSizeChanged(int w, int oldw, int h) {
			if (w != oldw)
				fit(view.getText(), w, h);
		}

		private void fit(CharSequence text, int width, int height) {
			int availW = width - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
			int availH = height - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();
			if (availW <= 0 || text == null)
				return;
			TextPaint p = new TextPaint(view.getPaint());
			float size = fontSize;
			while (size > minFontSize && !fits(p, size, text, availW, availH))
				size -= 1;
			size = Math.max(size, minFontSize);
			if (size != view.getTextSize())
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}

		private boolean fits(TextPaint p, float size, CharSequence text, int w, int h) {
			p.setTextSize(size);
			if (!multiLine || h <= 0)
				return p.measureText(text, 0, text.length()) <= w;
			return new StaticLayout(text, p, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false).getHeight() <= h;
		}
	}

	/** The drawing order of a page's children: the ones put on top draw last. */
	public static class DrawOrder {
		private final ArrayList<View> onTop = new ArrayList<View>();

		public void changeOnTop(ViewGroup parent, View child, boolean top) {
			onTop.remove(child);
			if (top)
				onTop.add(child);
			parent.invalidate();
		}

		/** The child index to draw at position i of count children of parent. */
		int getChildDrawingOrder(ViewGroup parent, int count, int i) {
			ArrayList<View> top = new ArrayList<View>();
			for (View v : onTop)
				if (v.getParent() == parent)
					top.add(v);
			int normal = count - top.size();
			if (i >= normal)
				return parent.indexOfChild(top.get(i - normal));
			int n = -1;
			for (int k = 0; k < count; k++) {
				if (!top.contains(parent.getChildAt(k)) && ++n == i)
					return k;
			}
			return i;
		}
	}
}
