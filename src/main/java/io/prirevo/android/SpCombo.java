/*
 * A Spinner-based combo box that a native layer drives through the methods ending in __N.
 * setOptions__N stores an array of strings, and the inner adapter turns each entry into an
 * AutoFontSizeTextView row, styled from a snapshot of the settings saved by setForeground__N. The
 * selection crosses the boundary as a decimal index in text form. Colours, geometry and up to four
 * state images all feed updateBackground. It rebuilds a StateListDrawable of layered fill, stroke
 * and image, and sets padding so the right-aligned image has room. A ripple can wrap that
 * background, and turning the ripple off rebuilds it.
 */
package io.prirevo.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;

import io.prirevo.android.ui.AutoFontSizeTextView;

/**
 * Holds all per-widget state: the option strings, a style snapshot for rows, background colours
 * and geometry, and up to four source bitmaps, each with a cached scaled copy.
 */
@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
public class SpCombo extends Spinner
		   implements AndroidUI.WithTextString, AndroidUI.WithGeometry, AndroidUI.WithGesture, 
		   			  AndroidUI.WithBackground, AndroidUI.WithForeground, AndroidUI.WithBitmap,
		   			  AndroidUI.WithEvents, AndroidUI.WithAnimatable, AndroidUI.WithEffects, AndroidUI.WithAccessibilityIdentifier
{
	// In a StateListDrawable state set, a negated attribute matches when that state is absent, so
	// this entry applies while the view is not enabled.
	private static final int STATE_DISABLED = -android.R.attr.state_enabled;
	private static final int STATE_FOCUSED = android.R.attr.state_focused;
	private static final int STATE_PRESSED = android.R.attr.state_pressed;
	// Shared by every combo instance; layout, events, animation, alpha and base drawables all go
	// through this helper.
	private static AndroidUI androidUI = new AndroidUI();

	// ----------------------------------------------------------------------
	// --                        MEMBER VARIABLES                          --
	// ----------------------------------------------------------------------

	public long jniRef;
	SpratAndroidActivity spratAndroid;
	// Replaced by the value returned from createEventHandler and enableTouch, and the current
	// bridge is passed back into each call.
	private AndroidUI.EventNativeBridge jniEvents;
	private BaseAdapter adapter;
	// True between prepare and clear calls, so selection changes caused by new data can be told
	// apart from changes the user makes.
	private boolean indexChangesComesFromDataSet;
	private boolean transparent;
	private boolean touchEnable, parentTouchEnable;
	private float alpha, roundedEdge, strokeWidth;
	// comboH is the last height given to setPosition__N; scaling and the right padding depend on
	// it.
	private int activeFillColor, activeStrokeColor, normalFillColor,
	normalStrokeColor, bitmapW, bitmapH, comboH;
	// Each path is the one last loaded; it is compared in setImages__N to skip reloading an
	// unchanged image.
	private String activePath, disabledPath, normalPath, pressedPath;
	private Bitmap activeBitmap, activeBitmapScaled;
	private Bitmap disabledBitmap, disabledBitmapScaled;
	private Bitmap normalBitmap, normalBitmapScaled;
	private Bitmap pressedBitmap, pressedBitmapScaled;
	
	// ----------------------------------------------------------------------
	// --                        METHODS                                   --
	// ----------------------------------------------------------------------

	public SpCombo(final SpratAndroidActivity spratAndroid)
	{
		super(spratAndroid);
		this.spratAndroid = spratAndroid;
		// options starts as an empty array rather than null, so getTextValue__N reports the
		// Spinner's selection instead of taking the null branch.
		adapter = new StringArrayAdapter();
		setAdapter(adapter);
		options = new String[0];
		
		// Clears the state-driven view animator that API 21 and later may attach.
		if (Build.VERSION.SDK_INT >= 21)
			setStateListAnimator(null);
	}
	
	// Gesture and pinch hooks are accepted but have no effect on this widget.
	@Override
	public void addGesture__N(String gestureId, String type, String direction, int requiredTouches, int requiredTaps) {

	}
	
	@Override
	public void removeGesture__N(String gestureId) {
		
	}
	
	@Override
	public boolean isPinchEnabled()
	{
		return false;
	}

	@Override
	public void setPinchEnabled(boolean value)
	{

	}

	// ----------------------------------------------------------------------
	// --                        METHODS for ACCESSIBILITY                 --
	// ----------------------------------------------------------------------

	@Override
	public void setAccessibilityIdentifier__N(String identifier)
	{
		// getIdentifier returns 0 when the app package has no id resource of that name, so the
		// view then gets id 0.
		int nativeId = getResources().getIdentifier(identifier, "id", spratAndroid.getPackageName());
		setId(nativeId);
	}

	// ----------------------------------------------------------------------
	// --                        METHODS for SPRAT -> Prirevo             --
	// ----------------------------------------------------------------------

	public int getSelectedItemPosition__N()
	{
		return super.getSelectedItemPosition();
	}

	String[] options;
	Object[] adapterStyle;
	// The array is stored by reference, not copied; notifying the adapter makes the Spinner query
	// getCount and getView again.
	public void setOptions__N(String[] options)
	{
		this.options = options;
		adapter.notifyDataSetChanged();
	}
	
	// Callers bracket a data-set update with this call and clearIndexChangesComesFromDataSet__N;
	// between the two, isItemSelectedEventAvailable returns false.
	public void prepareIndexChangesComesFromDataSet__N() {
		indexChangesComesFromDataSet = true;
	}
	
	public void clearIndexChangesComesFromDataSet__N() {
		indexChangesComesFromDataSet = false;
	}
	
	boolean isItemSelectedEventAvailable() {
		return !indexChangesComesFromDataSet;
	}
	
	public void setSelection__N(int position) {
		super.setSelection(position);
	}

	// ----------------------------------------------------------------------
	// --                        METHODS for Prirevo -> SPRAT             --
	// ----------------------------------------------------------------------

	@Override
	public void setTextValue__N(String text)
	{
		// The text is a decimal index, not an item label: "2" selects the third option, with
		// animation. Text that is not a number throws NumberFormatException, which is printed and
		// ignored, so the selection stays unchanged.
		if (null == this.options) {
			return;
		}
		try {
			final int i = Integer.parseInt(text);
			setSelection(i, true);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getTextValue__N()
	{
		// Mirrors setTextValue__N: returns the selected position as text, such as "2". It returns
		// an empty string when there is no options array or when the Spinner reports no selection
		// (-1).
		String sResult = "";
		if (this.options == null) {
			sResult = "";
		} else {
			int index = getSelectedItemPosition();
			sResult = index == -1 ? "" : String.valueOf(index);
		}
		return sResult;
	}

	@Override
	public void setHtmlTextValue__N(String text) {
		
	}

	@Override
	public void setElevation__N(float elevation) {
		androidUI.setElevation(this, elevation);
	}

	@Override
	public void resetZ__N(float f) {
		// Switches the ripple off first, which restores the plain state background if a ripple was
		// installed, and then hands the z reset to the helper.
		setRippleEffectEnabled(this, false);
		androidUI.resetZ(this, f);
	}
	
	// ----------------------------------------------------------------------
	// --                        EVENT METHODS                             --
	// ----------------------------------------------------------------------

	@Override
	public void enableEvent__N(long jniRef, int event)
	{
		jniEvents = androidUI.createEventHandler(spratAndroid, this, jniEvents, jniRef, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Both flags start false, so touches are ignored until enableTouch__N turns on the view
		// and all its parents. Returning false leaves the event unconsumed.
		return touchEnable && parentTouchEnable ? super.onTouchEvent(e) : false;
	}
	
	@Override
	public void enableTouch__N(boolean enable, boolean allParentsEnabled)
	{
		parentTouchEnable = allParentsEnabled;
		this.touchEnable = enable;
		
		// The helper receives the combined flag, so one disabled parent disables touch as fully as
		// the view's own flag does.
		jniEvents = androidUI.enableTouch(this, jniEvents, touchEnable && parentTouchEnable);
	}
	
	// ----------------------------------------------------------------------
	// --                        GEOMETRY METHODS                          --
	// ----------------------------------------------------------------------

	@Override
	public void setPosition__N(int left, int top, int width, int height, int parentWidth, int parentHeight)
	{
		androidUI.setPosition(this,left, top, width, height, parentWidth, parentHeight);
		// The background is rebuilt at once, because a new height changes the scaled image size
		// and the right padding.
		comboH = height;
		updateBackground();
	}
	
	@Override
	public void setVisible__N(boolean visible, boolean isOnSameScene, boolean animated)
	{
		androidUI.setVisible(this, visible, isOnSameScene, animated);
	}

	// ----------------------------------------------------------------------
	// --                        BACKGROUND METHODS                        --
	// ----------------------------------------------------------------------

	@Override
	public void setBackground__N(boolean transparent, float opaque, float cornerData, float strokeWidth,
							   int normalFillColor, int normalStrokeColor,
							   int activeFillColor, int activeStrokeColor, int xPadding, int yPadding)
	{
		this.transparent = transparent;
		this.alpha = opaque;
		this.roundedEdge = cornerData;
		this.strokeWidth = strokeWidth;
		this.normalFillColor = normalFillColor;
		this.normalStrokeColor = normalStrokeColor;
		this.activeFillColor = activeFillColor;
		this.activeStrokeColor = activeStrokeColor;
		// Every colour and shape value is kept in a field, so later rebuilds triggered by
		// setPosition__N or setImages__N reuse them.
		updateBackground();
	}

	@Override
	public void setForeground__N(String androidFont, String iosFont,
			int fontColor, int smFontColor, int textAlignH,
			int textAlignV, float fontSize, float minFontScale,
			boolean multiline, boolean showScrollBar, boolean linkify,
			boolean autoAdjustFontSize, boolean isBold,
			boolean isItalic, boolean isUnderline, float fontOpacity, boolean isStrikeThrough) {
		// The font is resolved once here, and the remaining values are stored as a positional
		// array that getView unpacks by index. The order here and the casts there must stay in
		// step. Only rows created after this call pick up the style.
		final Typeface tf = spratAndroid.getFont(androidFont, iosFont, isItalic, isBold);
		adapterStyle = new Object[] { tf, fontColor, smFontColor, textAlignH, textAlignV, fontSize,
				minFontScale, multiline, showScrollBar, linkify, autoAdjustFontSize, isUnderline,
				fontOpacity};
	}

	// ----------------------------------------------------------------------
	// --                        IMAGE METHODS                             --
	// ----------------------------------------------------------------------

	@Override
	public void setImages__N(float lightness, int stretchMode, int alignMode,
			String normalPath, String activePath, String pressedPath,
			String disabledPath, boolean bCircle, int indexIfSubImage) {
		// The maximum sizes are reset here and grown by createAndUpdate for paths that changed and
		// below for bitmaps whose path stayed the same.
		bitmapW = bitmapH = 0;
		// eq treats two nulls as equal, so an unchanged or still-absent path is not reloaded.
		// Clearing the scaled copy makes scale() rebuild it from the new source.
		if (!eq(this.normalPath, normalPath)) {
			normalBitmap = createAndUpdate(normalPath);
			normalBitmapScaled = null;
			this.normalPath = normalPath;
		}
		if (!eq(this.activePath, activePath)) {
			this.activeBitmap = createAndUpdate(activePath);
			this.activeBitmapScaled = null;
			this.activePath = activePath;
		}
		if (!eq(this.pressedPath, pressedPath)) {
			this.pressedBitmap = createAndUpdate(pressedPath);
			this.pressedBitmapScaled = null;
			this.pressedPath = pressedPath;
		}
		if (!eq(this.disabledPath, disabledPath)) {
			this.disabledBitmap = createAndUpdate(disabledPath);
			this.disabledBitmapScaled = null;
			this.disabledPath = disabledPath;
		}
		// The loop also covers bitmaps whose path did not change. For example, normal 40x20 and
		// pressed 48x16 give a shared 48x20 target for all four.
		for (Bitmap b : new Bitmap[] { normalBitmap, activeBitmap, pressedBitmap, disabledBitmap }) {
			if (b != null) {
				bitmapW = Math.max(bitmapW, b.getWidth());
				bitmapH = Math.max(bitmapH, b.getHeight());
			}
		}
		updateBackground();
	}
	
	// Returns null when the activity has no bitmap for the path; that state then has no image and
	// does not affect the maximum sizes.
	private Bitmap createAndUpdate(String path) {
		Bitmap bitmap = spratAndroid.getBitmap(path);
		if (bitmap == null) {
			bitmap = null;
		} else {
			bitmapW = Math.max(bitmapW, bitmap.getWidth());
			bitmapH = Math.max(bitmapH, bitmap.getHeight());
		}
		return bitmap;
	}
	
	private void updateBackground() {
		// Each scaled copy is kept when it already has the target size, so repeated rebuilds from
		// geometry or colour changes skip rescaling.
		normalBitmapScaled = scale(normalBitmapScaled, normalBitmap);
		activeBitmapScaled = scale(activeBitmapScaled, activeBitmap);
		disabledBitmapScaled = scale(disabledBitmapScaled, disabledBitmap);
		pressedBitmapScaled = scale(pressedBitmapScaled, pressedBitmap);
		final StateListDrawable list = new StateListDrawable();
		
		// The default state takes the first image available in the order normal, active, disabled,
		// pressed, so an image still appears when only some state images are set.
		Bitmap anyBitmapScaled;
		if (normalBitmapScaled != null)
			anyBitmapScaled = normalBitmapScaled;
		else if (activeBitmapScaled != null)
			anyBitmapScaled = activeBitmapScaled;
		else if (disabledBitmapScaled != null)
			anyBitmapScaled = disabledBitmapScaled;
		else
			anyBitmapScaled = pressedBitmapScaled;
		
		final LayerDrawable activeBg = createBackgroundDrawable(activeFillColor, activeStrokeColor, transparent, alpha, roundedEdge, strokeWidth, activeBitmapScaled);
		final LayerDrawable pressedBg = createBackgroundDrawable(activeFillColor, activeStrokeColor, transparent, alpha, roundedEdge, strokeWidth, pressedBitmapScaled);
		final LayerDrawable disabledBg = createBackgroundDrawable(normalFillColor, normalStrokeColor, transparent, alpha, roundedEdge, strokeWidth, disabledBitmapScaled);
		final LayerDrawable normalBg = createBackgroundDrawable(normalFillColor, normalStrokeColor, transparent, alpha, roundedEdge, strokeWidth, anyBitmapScaled);
				
		// StateListDrawable uses the first entry whose states match. Focused therefore wins over
		// pressed, and normalBg, with its empty state set, must come last to catch every other
		// case.
		add(list, activeBg, STATE_FOCUSED);
		add(list, pressedBg, STATE_PRESSED);
		add(list, disabledBg, STATE_DISABLED);
		add(list, normalBg);
		
		list.setDither(true);
		androidUI.setAlpha(list, alpha);
		setBackgroundDrawable(list);
		// Inner padding is the corner radius plus 2, rounded; a roundedEdge of 6.4 gives
		// round(8.4) = 8 on each side.
		final int f = Math.round(roundedEdge + 2);
		
		if (bitmapW > 0) {
			int w = bitmapW;
			// Right padding reserves the width of the scaled image so the text does not run under
			// it. A 24x16 image in a combo 40 high scales to 40*24/16 = 60, so the right padding
			// becomes 8 + 60 = 68.
			if (comboH > bitmapH) {
				w = (comboH * bitmapW / bitmapH);
			}
			setPadding(f, f, f + w, f);
			setHorizontalFadingEdgeEnabled(true);
			setFadingEdgeLength(Math.round(roundedEdge + 2));
		}
		else {
			setPadding(f, f, f, f);
			setHorizontalFadingEdgeEnabled(false);
		}
	}
	
	// Uses the shared maximum size. When the combo is taller, it scales to the combo height
	// instead, keeping the maximum's aspect ratio, and integer division truncates the width.
	private Bitmap scale(Bitmap bitmapScaled, Bitmap bitmap) {
		if (bitmap == null)
			return null;
		
		int w = bitmapW;
		int h = bitmapH;
		if (comboH > bitmapH) {
			w = (comboH * bitmapW / bitmapH);
			h = comboH;
		}
		
		// A new bitmap is made only when there is no cached copy or its size differs from the
		// target.
		if (bitmapScaled == null || bitmapScaled.getWidth() != w || bitmapScaled.getHeight() != h) {
			return Bitmap.createScaledBitmap(bitmap, w, h, true);
		}
		else {
			return bitmapScaled;
		}
	}
	
	// Varargs lets the default entry be added with an empty state set, which matches any state.
	private static void add(final StateListDrawable list, final LayerDrawable bg, final int ... states) {
		list.addState(states, bg);
	}

	// Null-safe equality: two nulls are equal, while null and a string are not.
	private static boolean eq(String s1, String s2) {
		return s1 == s2 || (s1 != null && s1.equals(s2));
	}
	
	private static LayerDrawable createBackgroundDrawable(int fill, int stroke, boolean bTransparent, float opaque, float cornerData, float strokeWidth, Bitmap bitmap) {
		// Layers 0 and 1 of the helper's drawable serve as fill and stroke, and a new three-layer
		// drawable puts the image on top of them.
		LayerDrawable bg = androidUI.createBackgroundDrawable(fill, stroke, cornerData, strokeWidth, bTransparent);
		if (bitmap != null) {
			BitmapDrawable image = new BitmapDrawable(bitmap);
			// Right-aligned, clipped vertically
			final int gravity = Gravity.RIGHT | Gravity.CLIP_VERTICAL;
			image.setGravity(gravity);
			Drawable fillDrawable = bg.getDrawable(0);
			Drawable strokeDrawable = bg.getDrawable(1);
			bg = new LayerDrawable (new Drawable[] { fillDrawable , strokeDrawable , image });
		}
		// Alpha is applied to each layered drawable here, and again to the whole state list in
		// updateBackground.
		androidUI.setAlpha(bg, opaque);
		return bg;
	}

	// ----------------------------------------------------------------------
	// --                        ANIMATION METHODS                         --
	// ----------------------------------------------------------------------

	@Override
	public void animate__N(long eventJniRef, String animationKeyPaths, String valuesAsJSON, int options, int duration, long jniRef) 
	{
		// Animation requests pass straight to the shared helper, together with the event and
		// object references.
		androidUI.animate(this, eventJniRef, animationKeyPaths, valuesAsJSON, options, duration, jniRef);		
	}
	
	@Override
	public void revealAnimate__N(long eventJniRef, String animationKeyPaths, int x, int y, int animationType, int options, long jniRef) {
		androidUI.revealAnimate(this, eventJniRef, animationKeyPaths, x, y, animationType, options, jniRef);
	}

	@Override
	public void setRippleEffectColor__N(int color) {
		setRippleEffectColor(color);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void setRippleEffectEnabled__N(boolean enable) {
		setRippleEffectEnabled(this, enable);
	}
	
	@Override
	public void setRippleEffectMask__N(String imageName) {
		setRippleEffectMask(imageName);
	}
	
	// ----------------------------------------------------------------------
	// --                        METHODS                                   --
	// ----------------------------------------------------------------------

	private final class StringArrayAdapter extends BaseAdapter
	{

		/**
		 * Rows are built on demand from the options array, so they always show the current strings
		 * after notifyDataSetChanged.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Creating internal TextView-like control
			AutoFontSizeTextView result;
			// A recycled row keeps the style it was created with; style is applied only to rows
			// built here.
			if (convertView != null && convertView instanceof AutoFontSizeTextView) {
				result = (AutoFontSizeTextView)convertView;
			} else {
				result = new AutoFontSizeTextView(spratAndroid);
				if (adapterStyle != null) {
					final Typeface tf = (Typeface)adapterStyle[0];
					final int fontColor = (Integer)adapterStyle[1];
					final int smFontColor = (Integer)adapterStyle[2];
					final int textAlignH = (Integer)adapterStyle[3];
					final int textAlignV = (Integer)adapterStyle[4];
					// Size and minimum scale are truncated to int, so 14.7f becomes 14.
					final int fontSize = ((Float)adapterStyle[5]).intValue();
					final int minFontScale = ((Float)adapterStyle[6]).intValue();
					final boolean multiline = (Boolean)adapterStyle[7];
					final boolean showScrollBar = (Boolean)adapterStyle[8];
					final boolean linkify = (Boolean)adapterStyle[9];
					final boolean autoAdjustFontSize = (Boolean)adapterStyle[10];
					final boolean isUnderline = (Boolean)adapterStyle[11];
					final float fontOpacity = (Float)adapterStyle[12];
					androidUI.setForeground(result ,tf, fontColor, smFontColor, textAlignH,
							textAlignV, fontSize, minFontScale,
							multiline, showScrollBar, linkify,
							autoAdjustFontSize, isUnderline, fontOpacity,
							false);
				}
			}
			
			// Setting the text
			String sItem;
			// A null array or a position out of range gives an empty row instead of throwing.
			if (options == null || position < 0 || position >= options.length) {
				sItem = "";
			} else {
				sItem = options[position];
			}
			
			result.setText(sItem);
			
			return result;
			
		}
		
		@Override
		public long getItemId(int position)
		{
			// The position doubles as the item id, so ids follow the order of the array.
			return position;
		}
		
		@Override
		public Object getItem(int position)
		{
			return options[position];
		}
		
		@Override
		public int getCount()
		{
			// A null array counts as empty, which gives the Spinner nothing to show.
			return options == null ? 0 : options.length;
		}
	}

	// ----------------------------------------------------------------------
	// --                       RIPPLE EFFECT METHODS                      --
	// ----------------------------------------------------------------------

	private ColorStateList rippleColorState = null;
	
	private Drawable rippleDrawable = null;
	
	private Drawable rippleMask = null;
	
	// The colour is only stored here and takes effect the next time the ripple is enabled. For
	// example, 0x112233 becomes 0xFF332211.
	void setRippleEffectColor(int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Opaque alpha with red and blue channels swapped
			int colorWitAlpha = (255 << 24);
			
			colorWitAlpha |= ((color & 0xff0000) >> 16);
							 			  
			colorWitAlpha |= ((color & 0x000000ff) << 16);
								
			colorWitAlpha |= (color & 0x0000ff00);
			
			rippleColorState = new ColorStateList(new int[][] { new int[] {android.R.attr.state_enabled}}, new int[] {colorWitAlpha});
		}
	}
	
	void setRippleEffectEnabled(View view, boolean enabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final View v = view;
			// The current background, normally the state list, becomes the ripple's content, so
			// the state appearance stays under the ripple.
			final Drawable list = v.getBackground();
			if (enabled) {
				if (rippleColorState == null) {
					// Without a stored colour, the ripple defaults to opaque white.
					rippleColorState = new ColorStateList(new int[][] { new int[] {android.R.attr.state_enabled}}, new int[] {0xFFFFFFFF});
				}
				
				rippleDrawable = new RippleDrawable(rippleColorState, list, rippleMask);
				
				// The background and clickable changes are posted to the UI thread. Disabling acts
				// only when the installed background is the ripple this object created.
				SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						v.setBackground(rippleDrawable);
						// Marking the view clickable lets presses drive the ripple's pressed
						// state.
						v.setClickable(true);
					}
				});
			}
			else if (list != null && list == rippleDrawable) {
				// Rebuilding the state background replaces the ripple wrapper.
				SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateBackground();
					}
				});
			}
		}	
	}
	
	// Null clears the mask. Names with the prefix, or any name on an emulator, load through
	// getBitmap. Other names are looked up as drawable resources, lowercased and cut at the first
	// dot, so "Mask.Round.png" becomes "mask". A missing bitmap or resource, or an empty name,
	// keeps the previous mask, and the mask only applies the next time the ripple is enabled.
	void setRippleEffectMask(String maskImageName) {
		if (maskImageName == null)
			rippleMask = null;
		else {
			boolean isNewMethod = false;
			if (maskImageName.startsWith("temp_adwnMx_"))
				isNewMethod = true;
			
			if (isNewMethod || SpratAndroidActivity.getInstance().isemulator) {
				final Bitmap iconBitmap = SpratAndroidActivity.getInstance().getBitmap(maskImageName);
				if (iconBitmap != null) {
					rippleMask = new BitmapDrawable(iconBitmap);
				}
			}
			else {		
				if (maskImageName.length() > 0) {
					if (maskImageName.contains("."))
						maskImageName = maskImageName.substring(0, maskImageName.indexOf('.'));
					
					maskImageName = maskImageName.toLowerCase();
					
					Context context = SpratAndroidActivity.getInstance();
					final int resId = context.getResources().getIdentifier(maskImageName, "drawable", context.getPackageName());
					if (resId != 0)
						rippleMask = SpratAndroidActivity.getInstance().getResources().getDrawable(resId);
				}
			}
		}
	}
		
	// ----------------------------------------------------------------------
	// --                    METHODS for JS interface                      --
	// ----------------------------------------------------------------------
	
	@Override
	public boolean getTouchEnabled() {
		// Reports only the view's own flag; the parents' flag passed to enableTouch__N is not
		// included.
		return this.touchEnable;
	}
	
}
