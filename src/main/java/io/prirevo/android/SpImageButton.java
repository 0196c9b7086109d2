/*
 * Builds an image button whose background is a state list made from up to four bitmaps: normal,
 * focused, pressed and disabled. setImages__N reloads only the bitmaps whose paths changed and
 * reports each load result to native code through fireNativeEvent. It then rebuilds the state list
 * through runUiOperation, and setPosition__N rebuilds it again on a resize in draw mode 4. The
 * touch and interaction flags are shared by onTouchEvent, setEnabled and the custom
 * StateListDrawable, which draws tints when there is no disabled or pressed bitmap. On Lollipop
 * and later the state list can be wrapped in a RippleDrawable whose color and mask are set by
 * separate calls.
 */
package io.prirevo.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import io.prirevo.android.ui.AutoFontSizeButton;

import org.json.JSONException;
import org.json.JSONObject;

public class SpImageButton extends AutoFontSizeButton implements
        AndroidUI.WithTextString, AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithBackground,
        AndroidUI.WithForeground, AndroidUI.WithBitmap, AndroidUI.WithEvents, AndroidUI.WithAnimatable,
        AndroidUI.WithEffects, AndroidUI.WithAccessibilityIdentifier  {
    
    /**
     * AndroidUI is an implementation class containing the common operations
     * needed by the UI objects
     */
    private static AndroidUI androidUi = new AndroidUI();
    
    /**
     * Decoded images for the four button states. Any of them may be null; a null image gets no
     * entry in the state list, and onStateChange may draw a tint in its place.
     */
    private Bitmap normalBitmap, activeBitmap, pressedBitmap, disabledBitmap;
    /**
     * Source paths set by setOriginalPaths__N. They decide whether load results are reported and
     * fill the reported message, so they must be set before setImages__N for reporting to happen.
     */
    private String normalOriginalPath, activeOriginalPath, pressedOriginalPath, disabledOriginalPath;
    /**
     * Last paths passed to setImages__N, compared with eq so that unchanged images are not loaded
     * again.
     */
    private String normalPath, activePath, pressedPath, disabledPath;
    private SpratAndroidActivity spratAndroid;
    private AndroidUI.EventNativeBridge jniEvents;
    private boolean parentTouchEnable;
    private boolean touchEnable;
    /**
     * Interaction flag from setVisible__N. It is combined with touchEnable and parentTouchEnable
     * for setEnabled and for the disabled tint.
     */
    private boolean enabled;
    private int verticalAlignment;
    float alpha;
    Canvas canvas;
    Typeface tf;
    private long eventJniRef;
    private int drawMode;
    private int drawPosition;
    /**
     * Last size given to setPosition__N, used by add when it scales bitmaps in draw mode 4.
     */
    private int width;
    private int height;
    
    private Drawable rippleDrawable = null;
    private ColorStateList rippleColorState = null;
    private Drawable rippleMask = null;
    private Drawable rippleContent = null;
    private boolean rippleEnabled = false;
    /**
     * Incremented by every setPosition__N call. Each posted runnable keeps its own number and
     * applies the layout only if no newer call came in before it ran.
     */
    private int positionCounter = 0;

    public SpImageButton(SpratAndroidActivity spratActivity) {
        super(spratActivity);
        spratAndroid = spratActivity;
        setFocusable(true);
        normalOriginalPath = null;
        activeOriginalPath = null;
        pressedOriginalPath = null;
        disabledOriginalPath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStateListAnimator(null);
        }
    }
    
    public void setOriginalPaths__N(String normal, String active, String pressed, String disabled){
        normalOriginalPath = normal;
        activeOriginalPath = active;
        pressedOriginalPath = pressed;
        disabledOriginalPath = disabled;
    }
    
    @Override
    public void setTextValue__N(String value) {
        androidUi.setTextValue(this, value);
        setAllCaps(false);
    }

    @Override
    public String getTextValue__N() {
        return getText().toString();
    }

    @Override
    public void setPosition__N(final int absoluteX, final int absoluteY, final int width, final int height,
            final int boundsMeasuredWidth, final int boundsMeasuredHeight) {
        // Computed before the fields are overwritten. The rebuild below is not guarded by the
        // counter, so even a superseded runnable still rebuilds after a resize.
        boolean willReScaleBitmaps = this.width != width || this.height != height;
        this.width = width;
        this.height = height;
        spratAndroid.runUiOperation(new Runnable() {
        	// Captured when the runnable is created, on the calling thread.
        	int c = ++positionCounter;
            @Override
            public void run() {
            	// Skips stale layouts. If two calls are queued, the first runnable sees c=1 while
            	// positionCounter is already 2 and does nothing, which leaves the second to apply
            	// its layout.
            	if(c==positionCounter){
                    androidUi.setPosition(SpImageButton.this, absoluteX, absoluteY, width, height, boundsMeasuredWidth,
                            boundsMeasuredHeight);
                    // Applies the vertical gravity from setForeground__N again against the new
                    // height.
                    alignVerticalAlingment(verticalAlignment, height);
            	}
                // Size changed: rebuild the scaled state drawables
                if (willReScaleBitmaps && normalBitmap != null && drawMode == 4)
                        makeStateDrawableLists();

            }
        });
    }    

    public void setIsInRepeatBox__N(boolean isInRepeatBox) {
        this.isInRepeatBox = isInRepeatBox;
    }
    
    @Override
    public void setVisible__N(boolean visibility, boolean interactionEnabled, boolean showOnTop) {
        this.enabled = interactionEnabled;
        androidUi.setVisible(this, visibility, enabled, showOnTop);
        // Before Honeycomb, a button without interaction is also put into the selected state.
        if((Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) && !interactionEnabled)
            setSelected(true);
    }

    @Override
    public void setElevation__N(float elevation) {
        androidUi.setElevation(this, elevation);
    }
    
    @Override
    public void resetZ__N(float angle) {
        // Turning the ripple off also clears rippleEnabled. Later state-list rebuilds then do not
        // wrap the background again until the ripple is enabled once more.
        setRippleEffectEnabled(this, false);
        androidUi.resetZ(this, angle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are handled only when both this view and its parent allow them. Returning false
        // lets the event reach the parent views.
        return touchEnable && parentTouchEnable ? super.onTouchEvent(event) : false;
    }

    @Override
    public void setBackground__N(boolean hasBorder, float roundedRect, float strokeWidth, float bfocus, int fillColor,
            int strokeColor, int focusFillColor, int focusStrokeColor, final int padH, final int padV) {
        spratAndroid.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Horizontal padding goes to left and right and vertical padding to top and
                // bottom, applied on the UI thread.
                setPadding(padH, padV, padH, padV);
            }
        });
    }

    @Override
    public void setForeground__N(String family, String type, int fontColor, int focusColor, int alignX, int alignY,
            float size, float minSize, boolean multiline, boolean scrollBars, boolean autoLink, boolean autoSize,
            boolean isBold, boolean isItalic, boolean isUnderline, float alpha, boolean isStrikethrough) {        
        // An alignY of 0 maps to top, 2 maps to bottom and any other value to centered. The result
        // is kept so setPosition__N can apply it again.
        verticalAlignment = (alignY==0) ? Gravity.TOP : ((alignY == 2) ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
        
        tf = spratAndroid.getFont(family, type, isItalic, isBold);
        // Stored for the disabled font color and for the alpha of the state drawables built later.
        this.alpha = alpha;
        
        androidUi.setForeground(this, tf, fontColor, focusColor, alignX, alignY, size, minSize, multiline,
                scrollBars, autoLink, autoSize, isUnderline, alpha, false);
        androidUi.setTextStyle(this, isBold, isItalic, isUnderline);
        
    }

    public void setDisabledFontColor__N(final int fontColor) {
        spratAndroid.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, so the color takes effect only if the button is
                // disabled at that moment.
                if (!enabled) {
                    setTextColor(androidUi.getColorValueWithAlpha(fontColor, alpha));
                }
            }
        });
    }
    
    @Override
    public void setImages__N(float alpha, int normalImageDrawMode, int normalImagePosition, String normalImagePath,
            String focusImagePath, String highlightedImagePath, String inactiveImagePath, boolean isFromURL, int rowIndex) {
        // Draw mode and position are stored on every call and used by the rebuild at the end, even
        // when no path changed.
        drawMode = normalImageDrawMode;
        drawPosition = normalImagePosition;
        
        // Only a changed path triggers a reload and a report; eq treats two nulls as equal.
        if (!eq(normalPath, normalImagePath)) {
            normalBitmap = spratAndroid.getBitmap(normalImagePath);
            normalPath = normalImagePath;
            
            // A result is reported only when an original path was given: event 149 with a message
            // if the bitmap could not be loaded, or event 58 with the source if it could. The
            // focused, pressed and inactive images below follow the same pattern with their own
            // imageType values.
            if(normalOriginalPath != null && normalOriginalPath.length() > 0) {
                if(normalBitmap == null) {
                    JSONObject jsFail = new JSONObject();
                    try {
                        jsFail.put("message", "Image Path is Wrong : " + normalOriginalPath);
                        jsFail.put("imageType", "defaultImage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    spratAndroid.fireNativeEvent(149, jsFail.toString(), eventJniRef);
                }
                else {
                    JSONObject js = new JSONObject();
                    try {
                        js.put("originalSource", normalOriginalPath);
                        js.put("imageType", "defaultImage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    spratAndroid.fireNativeEvent(58, js.toString(), eventJniRef);
                }
            }
        }
        if (!eq(activePath, focusImagePath)) {
            activeBitmap = spratAndroid.getBitmap(focusImagePath);
            activePath = focusImagePath;
            if(activeOriginalPath != null && activeOriginalPath.length() > 0) {
                if(activeBitmap == null) {
                    JSONObject jsFail = new JSONObject();
                    try {
                        jsFail.put("message", "Image Path is Wrong : " + activeOriginalPath);
                        jsFail.put("imageType", "focusedImage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    spratAndroid.fireNativeEvent(149, jsFail.toString(), eventJniRef);
                }
                else {
                    JSONObject js = new JSONObject();
                    try {
                        js.put("originalSource", activeOriginalPath);
                        js.put("imageType", "focusedImage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    spratAndroid.fireNativeEvent(58, js.toString(), eventJniRef);
                }
            }
        }
        if (!eq(pressedPath, highlightedImagePath)) {
            pressedBitmap = spratAndroid.getBitmap(highlightedImagePath);
            pressedPath = highlightedImagePath;
            if(pressedOriginalPath != null && pressedOriginalPath.length() > 0) {
                if(pressedBitmap == null) {
                    JSONObject jsFail = new JSONObject();
                    try {
                        jsFail.put("message", "Image Path is Wrong : " + pressedOriginalPath);
                        jsFail.put("imageType", "highlightedImage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    spratAndroid.fireNativeEvent(149, jsFail.toString(), eventJniRef);
                }
                else {
                    JSONObject js = new JSONObject();
                    try {
                        js.put("originalSource", pressedOriginalPath);
                        js.put("imageType", "highlightedImage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    spratAndroid.fireNativeEvent(58, js.toString(), eventJniRef);
                }
            }
        }
        if (!eq(disabledPath, inactiveImagePath)) {
            disabledBitmap = spratAndroid.getBitmap(inactiveImagePath);
            disabledPath = inactiveImagePath;
            if(disabledOriginalPath != null && disabledOriginalPath.length() > 0) {
                if(disabledBitmap == null) {
                    JSONObject jsFail = new JSONObject();
                    try {
                        jsFail.put("message", "Image Path is Wrong : " + disabledOriginalPath);
                        jsFail.put("imageType", "inactiveImage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    spratAndroid.fireNativeEvent(149, jsFail.toString(), eventJniRef);
                }
                else {
                    JSONObject js = new JSONObject();
                    try {
                        js.put("originalSource", disabledOriginalPath);
                        js.put("imageType", "inactiveImage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    spratAndroid.fireNativeEvent(58, js.toString(), eventJniRef);
                }
            }
        }

        // The state list is rebuilt on every call, once all four bitmaps have been settled on the
        // calling thread.
        spratAndroid.runUiOperation(new Runnable() {
            @Override
            public void run() {
                makeStateDrawableLists();
            }
        });

    }

    /**
     * Builds a fresh state list from the current bitmaps and installs it as the background. This
     * replaces any earlier background, a ripple wrapper included, and the wrapper is added again
     * at the end when rippleEnabled is set.
     */
    private void makeStateDrawableLists() {
        StateListDrawable drawableListForState = new StateListDrawable() {
            @Override
            protected boolean onStateChange(int[] stateSet) {
                // With no disabled image, a disabled or untouchable button shows its current
                // drawable under a white overlay at alpha 0x64 (100 of 255, about 39%). The early
                // return skips the pressed handling below.
                if (disabledBitmap == null) {
                    if (!SpImageButton.this.enabled || !SpImageButton.this.touchEnable || !SpImageButton.this.parentTouchEnable){
                        if (getCurrent() != null)
                            super.setColorFilter(Color.argb(0x64, 0xFF, 0xFF, 0xFF), PorterDuff.Mode.SRC_ATOP);
                        return super.onStateChange(stateSet);
                    }
                    else
                        if (getCurrent() != null)
                            super.clearColorFilter();
                }
                
                // With no pressed image, pressing darkens the current drawable with a black
                // overlay at the same alpha. The pressed entry in stateSet becomes -1, so
                // STATE_NORMAL, which requires not pressed, still matches and keeps the normal
                // image under the overlay.
                if (pressedBitmap == null) {
                    boolean fakePressed = false;
                    for (int i = 0; i < stateSet.length; i++) {
                        if (stateSet[i] == android.R.attr.state_pressed){
                            fakePressed = true;
                            if (getCurrent() != null){
                                super.setColorFilter(Color.argb(0x64, 0x00, 0x00, 0x00),PorterDuff.Mode.SRC_ATOP);
                                stateSet[i]=-1;
                            }
                        }
                    }
                    if(!fakePressed)
                        if (getCurrent() != null)
                            super.clearColorFilter();
                        
                }
                
                return super.onStateChange(stateSet);
            }
        };
        // Image for the catch-all entry, taken in the order normal, focused, disabled, pressed. It
        // is null only when all four are null.
        Bitmap mainImage = normalBitmap != null ? normalBitmap : (activeBitmap != null ? activeBitmap : (disabledBitmap != null ? disabledBitmap : pressedBitmap));
        Resources res = spratAndroid.getResources();
        // A StateListDrawable uses the first entry that matches, so the order matters. Focused
        // first means a focused button shows the focused image, pressed or not.
        add(this, res, drawableListForState, alpha, drawMode, drawPosition, activeBitmap, STATE_FOCUSED);
        add(this, res, drawableListForState, alpha, drawMode, drawPosition, normalBitmap, STATE_NORMAL);
        add(this, res, drawableListForState, alpha, drawMode, drawPosition, pressedBitmap, STATE_PRESSED);
        add(this, res, drawableListForState, alpha, drawMode, drawPosition, disabledBitmap, STATE_DISABLED);
        // Passing no state arguments gives an empty state set, which matches any state. This entry
        // therefore catches every state the earlier entries miss.
        add(this, res, drawableListForState, alpha, drawMode, drawPosition, mainImage);
        drawableListForState.setDither(true);
        androidUi.setAlpha(drawableListForState, alpha);
        setBackgroundDrawable(drawableListForState);
        // Wraps the new background in a ripple again when one is enabled, because
        // setBackgroundDrawable just replaced it.
        setRippleEffectEnabled(this,rippleEnabled);
    }

    /**
     * A leading minus means the state must be absent. Focused, normal and pressed all require
     * enabled, so a disabled button falls past them to STATE_DISABLED.
     */
    private final static int[] STATE_NORMAL = { android.R.attr.state_enabled, -android.R.attr.state_pressed };
    private final static int[] STATE_PRESSED = { android.R.attr.state_pressed, android.R.attr.state_enabled };
    private final static int[] STATE_FOCUSED = { android.R.attr.state_focused, android.R.attr.state_enabled };
    private final static int[] STATE_DISABLED = { -android.R.attr.state_enabled };

    /**
     * Adds one state entry for a non-null image. A null image adds nothing, so that state falls
     * through to later entries.
     */
    private static void add(SpImageButton self, Resources res, StateListDrawable drawableListForState, float alpha,
            int drawMode, int drawPosition, Bitmap image, int... state) {
        if (image != null) {
            // Draw mode 4 scales the bitmap to fit inside the button while keeping its aspect
            // ratio. For a 200x100 button and a 400x400 image, widthRatio is 0.5 and heightRatio
            // is 0.25, so the image becomes 100x100.
            if (drawMode == 4) {
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) self.getLayoutParams();
                float widthRatio = self.width / (float) image.getWidth();
                float heightRatio = self.height / (float) image.getHeight();
                if (widthRatio < heightRatio)
                    image = Bitmap.createScaledBitmap(image, self.width,
                            (int) (((float) image.getHeight()) * widthRatio), true);
                else if (widthRatio > heightRatio)
                    image = Bitmap.createScaledBitmap(image, (int) (((float) image.getWidth()) * heightRatio),
                            self.height, true);
            }
            BitmapDrawable currentDrawable = androidUi.createDrawable(res, alpha, drawMode, drawPosition, image);
            drawableListForState.addState(state, currentDrawable);
        }
    }

    private static boolean eq(String a, String b) {
        // Null-safe string equality: two nulls are equal, and a null is never equal to a non-null
        // string.
        return (a == b) || (a != null && a.equals(b));
    }

    @Override
    public void enableEvent__N(long eventJniRef, int eventType) {
    	// Stored so that setImages__N sends its load reports to the same native target.
    	this.eventJniRef=eventJniRef;
        jniEvents = androidUi.createEventHandler(spratAndroid, this, jniEvents, eventJniRef, eventType);
    }

    @Override
    public void enableTouch__N(final boolean enableTouch, final boolean parentEnable) {
        parentTouchEnable = parentEnable;
        touchEnable = enableTouch;
        spratAndroid.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is enabled only if touch, parent touch and the interaction flag from
                // setVisible__N all allow it.
                setEnabled(enableTouch && parentEnable && enabled);
            }
        });
        // The event handler gets the same combined flag, updated on the calling thread.
        jniEvents = androidUi.enableTouch(this, jniEvents, touchEnable && parentTouchEnable && enabled);
    }

    @Override
    public void animate__N(long animationJniRef, String type, String resource, int direction, int duration, long eventJniRef) {
        androidUi.animate(this, animationJniRef, type, resource, direction, duration, eventJniRef);
    }
    
    @Override
    public void revealAnimate__N(long animationJniRef,String type, int centerX, int centerY, int v1, int v2, long eventJniRef){
        androidUi.revealAnimate(this, animationJniRef, type, centerX, centerY, v1, v2, eventJniRef);
    }
    
    @Override
    public void addGesture__N(String javaObjectId, String gestureTypeStr, String directionStr, int numOfTouches, int numOfTaps) {
        //do nothing currently
    }

    @Override
    public void removeGesture__N(String javaObjectId) {
        //do nothing currently
    }
    
    @Override
    public boolean isPinchEnabled(){
        return false;
    }
    
    @Override
    public void setPinchEnabled(boolean pinchEnabled) { /* Intentionally empty */ 
    }
    
    @Override
    public boolean getTouchEnabled() {
        return touchEnable;
    }
    
    static long longestTime = 0;
    @Override
    public void setHtmlTextValue__N(String value) {
    }

	@Override
	public void setRippleEffectColor__N(int color) {
		setRippleEffectColor(color);
	}

	@Override
	public void setRippleEffectEnabled__N(boolean enable) {
		this.setRippleEffectEnabled(this, enable);
	}

	@Override
	public void setRippleEffectMask__N(String imagePath) {
		setRippleEffectMask(imagePath);
	}

	void setRippleEffectColor(int color){
		 if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)){
			 int alpha=0xff,red,blue,green;
			 
			 // Alpha is forced to 0xFF. The red byte moves into the lowest byte and the blue byte
			 // into the red position, while green stays put, so 0x00112233 becomes 0xFF332211.
			 alpha<<= 24;
			 red = (color & 0x00FF0000) >> 16;
		     blue = (color & 0x000000FF) << 16;
		     green = (color & 0x0000FF00);
		     color = alpha | red | blue | green;
		     
			 int[][] states = new int[][] {
				    new int[] {android.R.attr.state_enabled}, // enabled
			     };

			 int[] colors = new int[] {
			            color
			     };
			 rippleColorState = new ColorStateList(states, colors);
		 }
	 }
	
	void setRippleEffectEnabled(final View v,boolean enable){
		// Below Lollipop nothing changes, not even rippleEnabled.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)){
			rippleEnabled=enable;
			// The current background becomes the ripple's content, so the state list has to be
			// installed before this call.
			Drawable last=v.getBackground();
			
			// Disabling puts the wrapped background back if the ripple is still installed.
			if(!enable && rippleDrawable!=null){
				androidUi.removeRipple(v, rippleDrawable, rippleContent);
			}
			// Nothing more to do when disabled or the ripple is already the background
			if(!enable || 
					(rippleDrawable!=null && last!=null && last.equals(rippleDrawable))
			  ) return;
			// Without a color from setRippleEffectColor, an opaque white ripple is used.
			if(rippleColorState==null){
				int[][] states = new int[][] {
				    new int[] {android.R.attr.state_enabled}, // enabled
			    };
				int[] colors = new int[] {
				    	    0xFFFFFFFF
				};
				rippleColorState = new ColorStateList(states, colors);
			}
			rippleDrawable=new RippleDrawable(rippleColorState, last, rippleMask);
			// The wrapped background is kept so that removeRipple can put it back later.
			rippleContent=last;
			
			// Only the background swap and setClickable run on the UI thread; the ripple drawable
			// is built on the calling thread.
			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					v.setBackground(rippleDrawable);
					v.setClickable(true);
				}
			});
		}
	}
	
	void setRippleEffectMask(String imagePath){
		// A null path removes the mask, and the change takes effect the next time a ripple is
		// built.
		if(imagePath==null){
			rippleMask=null;
			return;
		}
		// Paths with this prefix, and any path on an emulator, are loaded as bitmaps through
		// getBitmap. Other paths are treated as drawable resource names.
		boolean isNetworkFile=imagePath.startsWith("temp_adwnMx_");
		if(!isNetworkFile && !SpratAndroidActivity.getInstance().isemulator){
			if(imagePath.length()>0){
	    		// Everything from the first dot on is dropped and the name is lowercased, so
	    		// Mask.png is looked up as the drawable resource mask.
	    		if(imagePath.contains(".")){
					imagePath = imagePath.substring(0,imagePath.indexOf('.'));
				}
	    		imagePath=imagePath.toLowerCase();
		    	Context appC=SpratAndroidActivity.getInstance();
		    	int resID = appC.getResources().getIdentifier(imagePath, "drawable", appC.getPackageName());
	    		// When no resource matches, getIdentifier returns 0 and the previous mask stays.
	    		if(resID!=0)
	    			rippleMask=SpratAndroidActivity.getInstance().getResources().getDrawable(resID);
			}
		}else{
			Bitmap b = SpratAndroidActivity.getInstance().getBitmap(imagePath);
			// When the bitmap can't be loaded, the previous mask stays.
			if(b!=null){
				rippleMask = new BitmapDrawable(b);
			}
		}
	}

    @Override
    public void setAccessibilityIdentifier__N(String aid){
        // The identifier string is looked up as an id resource name. If no such resource exists,
        // getIdentifier returns 0, and 0 becomes the view id.
        this.setId(getResources().getIdentifier(aid, "id", spratAndroid.getPackageName()));
    }
}
