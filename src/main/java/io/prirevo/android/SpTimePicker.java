/*
 * Shows a time as a tappable label with an optional icon at its right edge, and opens the platform
 * time picker dialog for editing. Setters with the __N suffix take properties from the host, while
 * the time itself lives in the date field: setTextValue__N parses text into it, setDate replaces
 * it, and getTextValue__N formats it back for the label. Touches and pick__N open a
 * TimePickerDialog seeded from that date, with the set listener taken from the event bridge built
 * by enableEvent__N. Ripple setters build a RippleDrawable around the current background, and the
 * nested dialog subclass clamps the chosen time to a range.
 */
package io.prirevo.android;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TimePicker;

import io.prirevo.android.ui.AutoFontSizeTextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

/**
 * TimePicker element.
 */
public class SpTimePicker extends AbsoluteLayout implements 
    AndroidUI.WithEvents, AndroidUI.WithBackground, AndroidUI.WithTextString, AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithBitmap, AndroidUI.WithForeground, AndroidUI.WithAnimatable, AndroidUI.WithEffects, AndroidUI.WithAccessibilityIdentifier 
{

    /**
     * One helper shared by every instance, doing the common layout, styling, event and animation
     * work.
     */
    private static AndroidUI androidUi = new AndroidUI();
    private SpratAndroidActivity spratActivity;
    /**
     * While true, setTextValue__N stores the time but leaves the placeholder label in place.
     */
    private boolean firstShow = true;
    
    private String iconPath;
    private int minuteInterval;
    private boolean format24;

    private AndroidUI.EventNativeBridge jniEvents;

    /**
     * Path of the icon now shown; setImages__N skips reloading while it equals the requested path,
     * and onDraw clears it.
     */
    private String showingPath;
    /**
     * Alpha from the last icon load, reused when onDraw reloads the icon.
     */
    private float aplha;

    /**
     * Touch reacts only when this flag and touchEnable are both true.
     */
    private boolean parentTouchEnable;

    private boolean touchEnable;

    /**
     * Holds the selected time; only its hour and minute are shown or edited here.
     */
    private Date date;
	private ImageView image;
	private AutoFontSizeTextView text;
	
	public SpTimePicker(SpratAndroidActivity spratActivity) {
		super(spratActivity);
		this.spratActivity = spratActivity;
		
		date = new Date();
		text = new AutoFontSizeTextView(spratActivity);
		image = new ImageView(spratActivity);
		
		text.setId(spratActivity.getNewViewId());
		image.setId(spratActivity.getNewViewId());
		
		// The label fills the whole view while the icon starts at the left edge with its own
		// width; setImages__N later resizes and moves it.
		LayoutParams l = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);
		LayoutParams l1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 0);
		text.setLayoutParams(l);
		image.setLayoutParams(l1);
		addView(text);
		addView(image);
		
		// Removing the state list animator on API 21 and above drops any default state animation
		// on this view.
		if (Build.VERSION.SDK_INT >= 21) {
			setStateListAnimator(null);
		}
	}
	
	/**
	 * The placeholder is written only when firstShow is true; the icon path and 24-hour flag are
	 * kept for later drawing and dialogs.
	 */
	public void setProperties__N(String placeHolder, String iconPath, int minuete, boolean format, boolean firstShow) {
		this.iconPath = iconPath;
		this.minuteInterval = minuete;
		this.format24 = format;
		this.firstShow = firstShow;
		if (placeHolder != null && firstShow) {
			text.setText(placeHolder);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Clearing the cached path makes setImages__N reload and relayout the icon on every draw,
		// so its width follows the current height.
		showingPath = null;
		setImages__N(aplha, 0,0, iconPath, null,null,null, true, -1);
	}

	public void setImages__N(float alpha, int drawMode, int drawPosition, String normal, String active, String pressed, String disabled, boolean force, int repeatBoxContainedRowIndex) {

		// Reload only when the path differs; equalStrings treats two nulls as equal, so a null
		// icon path with nothing shown does nothing.
		if (!equalStrings(this.showingPath, normal)) {
			this.aplha = alpha;
	
			Bitmap bitmap = spratActivity.getBitmap(normal);
		
			if (bitmap != null) {
				// Keeps the aspect ratio at the view's height: a 40x20 bitmap in a 60-pixel-high
				// view gets width 40*60/20 = 120.
				int w = bitmap.getWidth() * getHeight() / bitmap.getHeight();
				BitmapDrawable b = androidUi.createDrawable(spratActivity.getResources(), alpha, 1, drawPosition, bitmap);
				LayoutParams mainLay = (AbsoluteLayout.LayoutParams) getLayoutParams();
				LayoutParams lay = (AbsoluteLayout.LayoutParams) image.getLayoutParams();
				lay.width = w;
				// Right-aligns the icon: in a 300-pixel-wide layout a 120-pixel icon starts at x =
				// 180.
				lay.x = mainLay.width - w;
				image.setLayoutParams(lay);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setImageDrawable(b);
				// Only a successful load updates the cache, so a missing bitmap is tried again on
				// the next call.
				showingPath = normal;
			}
		}
	}
	public void setForeground__N(String fontName, String fontFamilyName, int color, int pressedColor, int textAlignH, int textAlignV, float fontSize, float fontSizeMin, boolean multiLine, boolean showScrollBar, boolean autoLink, boolean autoAdjustFontSize, boolean bold, boolean italic, boolean underlined, float alpha, boolean strikeThrough) {
		Typeface tf = spratActivity.getFont(fontName, fontFamilyName, italic, bold);
		
		// False is passed for multi-line and strike-through whatever the caller asks, so the label
		// stays on one line.
		androidUi.setForeground(text, tf, color, pressedColor, textAlignH, textAlignV, fontSize, fontSizeMin, false, showScrollBar, autoLink, autoAdjustFontSize, underlined, alpha, false);
		androidUi.setTextStyle(text, bold, italic, underlined);
	}	
		
	/**
	 * True for the same reference, including both null, or for equal content.
	 */
	private static boolean equalStrings(String s1, String s2) {
    	return (s1==s2) || (s1 != null && s1.equals(s2));
	}
	
	public void setTextValue__N(String newValue) {
        StringBuffer b = new StringBuffer();
        
    	// Null or empty input returns at once and leaves the stored time and label unchanged.
    	if(newValue == null || newValue.length() == 0) return;
    	
        int index = 0;
        // The first run of digits is the hour; a string that starts with a non-digit leaves the
        // hour at 0.
        while (index < newValue.length()){
            char c = newValue.charAt(index);
            if (Character.isDigit(c)){
                b.append(c);
                index++;
            } else {
                break;
            }
        }
        
        int hour = 0;
        if (b.length() > 0){
            hour = Integer.parseInt(b.toString());
        }
        
        b.delete(0, b.length());
        
        // Skips exactly one separator character, such as the colon in "7:05".
        if(index < newValue.length() && !Character.isDigit(newValue.charAt(index))) {
            index++;
        }
        
        while (index < newValue.length()) {
            char c = newValue.charAt(index);
            if (Character.isDigit(c)){
                b.append(c);
                index++;
            } else {
                break;
            }
        }
        
        // For "7:05 PM" this reads 05, giving minute 5, and leaves index at the space before PM.
        int minute=0;
        if (b.length() > 0){
            minute = Integer.parseInt(b.toString());
        }

        // A trailing PM moves a 12-hour hour to the afternoon, and a trailing AM makes 12 midnight.
        String marker = newValue.substring(index).trim().toUpperCase();
        // Traced: "7:05 PM" gives hour 19, "12:30 AM" gives hour 0, and lower-case markers match
        // too after toUpperCase.
        if (marker.startsWith("PM") && hour < 12) {
            hour += 12;
        } else if (marker.startsWith("AM") && hour == 12) {
            hour = 0;
        }

        // Date.setHours is lenient, so an hour above 23 rolls into the next day instead of
        // failing; a digit run beyond int range makes parseInt throw NumberFormatException before
        // this point.
        date.setHours(hour);
        date.setMinutes(minute);
        // The label is rewritten in the formatted form only after the first show.
        if(!firstShow){
        	androidUi.setTextValue(text, getTextValue__N());
        }
	}
	
	public String getTextValue__N(){
		
		// The same text as the label that setTextValue__N and setDate show, so a stored time reads
		// back in the "HH:MM" form, with AM or PM in the 12-hour form.
		Calendar c = Calendar.getInstance();
		// Calendar reads the date in the default time zone, the same one Date.setHours uses in
		// setTextValue__N.
		c.setTime(date);
		
		StringBuffer b = new StringBuffer();
		int h ;
		if(format24){
            h = c.get(Calendar.HOUR_OF_DAY);
        }else{
            // Calendar.HOUR is 0 to 11; noon and midnight show as 12, followed by AM or PM.
            h = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
        }
		
        // Zero-pads to two digits: 13:05 reads "01:05 PM" in 12-hour form and "13:05" in 24-hour
        // form.
        if (h < 10){
        	b.append('0');
        }
        b.append(h);
        b.append(':');
        if(c.get(Calendar.MINUTE) < 10){
        	b.append('0');
        }
        b.append(c.get(Calendar.MINUTE));
        if (!format24) {
            b.append(c.get(Calendar.AM_PM) == Calendar.AM ? " AM" : " PM");
        }
        return b.toString(); 
	}
	
    
	public void setPosition__N(int left, int top, int width, int height, int right, int bottom) {
		androidUi.setPosition(this, left, top, width, height, right, bottom);
	}

	
	public void setVisible__N(boolean visible, boolean enabled, boolean showOnTop) {
		androidUi.setVisible(this, visible, enabled, showOnTop);
	}

	
	public void setElevation__N(float elevation) {
		androidUi.setElevation(this, elevation);
	}

	
	public void resetZ__N(float alpha) {
		androidUi.resetZ(this, alpha);
	}
	
	/**
	 * The three __N ripple entry points forward to the helpers below, which do nothing below API
	 * 21.
	 */
	@Override
	public void setRippleEffectColor__N(int colorValue) {
	    setRippleEffectColor(colorValue);
	    
	}
	
	@Override
	public void setRippleEffectEnabled__N(boolean enabled) {
	    setRippleEffectEnabled(this,enabled);
	    
	}
	@Override
	public void setRippleEffectMask__N(String path) {
	    setRippleEffectMask(path);
	    
	}
	
	void setRippleEffectColor(int colorValue) {
        if(Build.VERSION.SDK_INT < 21){
        }else{
            // Forces full opacity and swaps the lowest and third bytes while keeping the middle
            // one: 0x00112233 becomes 0xFF332211.
            int alpha=255;
            alpha = alpha<<24;
            int red = (0x00FF0000 & colorValue);
            red =   (red >> 16);
            int blue = 0x000000FF & colorValue;
            blue = blue <<16;
            int green = (0x0000FF00 & colorValue);
            int fullValue = alpha |red | blue| green;
            int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}};
            int[] colors = new int[]{fullValue};
            // A single-state list applies the color in the enabled state; it takes effect only in
            // the next RippleDrawable built by setRippleEffectEnabled.
            rippleColorState = new ColorStateList(states, colors);
        }
    }
    
        /**
         * Per-view ripple state: the last ripple built, its color, its mask, and the background it
         * wraps so disabling can restore it.
         */
        private Drawable rippleDrawable = null;
        private ColorStateList rippleColorState = null;
        private Drawable rippleMask = null;
        private Drawable rippleContent = null;
    
        void setRippleEffectEnabled(final View v, boolean enabled) {
            if(Build.VERSION.SDK_INT < 21){
    
            }else{
                Drawable list = v.getBackground();
                // A new ripple is built when there is none, the view has no background, or the
                // background is no longer the ripple, so enabling twice does not wrap a ripple in
                // another ripple.
                if(enabled && (rippleDrawable == null || list ==null ||(list!= null && rippleDrawable != null && !list.equals(rippleDrawable)))){
                    // White is used when no ripple color was set.
                    if(rippleColorState == null ){
                        int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}};
                        int[] colors = new int[]{Color.WHITE};
                        rippleColorState = new ColorStateList(states, colors);
                    }                  
                    rippleContent = list;
                    rippleDrawable = new RippleDrawable(rippleColorState, list, rippleMask);
    
                    // The background change is posted to the UI thread so the view is touched
                    // there whatever thread calls this.
                    SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                v.setBackground(rippleDrawable);
                                v.setClickable(true);                          
                            }
                    });
                }else if(!enabled && rippleDrawable != null && list == rippleDrawable){
                    final Drawable content = rippleContent;
                    SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                v.setBackground(content);
                                v.setClickable(false);
                            }
                    });
                }
    
            }
        }
        
        /**
         * The mask is read when the next ripple is built, so it must be set before enabling; null
         * clears it.
         */
        void setRippleEffectMask(String path) {
            if(path == null){
                    rippleMask = null;
            }else{
                    boolean isAsync =false;
                    if(path.startsWith("temp_adwnMx_")){
                            isAsync = true;
                    }
    
                    // Paths with that prefix, or any path on an emulator, load through the
                    // activity's bitmap loader; others resolve as drawable resources.
                    if(isAsync || SpratAndroidActivity.getInstance().isemulator) {
                            Bitmap iconBitmap = SpratAndroidActivity.getInstance().getBitmap(path);
                            if (iconBitmap != null) {
                                    rippleMask = new BitmapDrawable(iconBitmap);
                            }
                    }
                    else{
                           // The resource name is the path before the first dot, lower-cased, so
                           // "Mask.png" becomes "mask"; an empty path or an unknown name (id 0)
                           // leaves the previous mask.
                           if (path.length() > 0) {
                                            // Drop the file extension to get the resource name
                                             if (path.contains("."))
                                                 path = path.substring(0, path.indexOf('.'));
        
                                            path = path.toLowerCase();
                                            Context context = SpratAndroidActivity
                                                        .getInstance();
                                            int id = context.getResources().getIdentifier(path,
                                                        "drawable", context.getPackageName());
                                            
                                            if (id != 0)
                                                	rippleMask = SpratAndroidActivity.getInstance().getResources().getDrawable(id);
                             }
                    }
    
            }
        }


	
	public void setBackground__N(boolean transparent, float alpha, float borderRadius, float borderWidth, int normalFillColor, int normalBorderColor, int activeFillColor, int activeBorderColor, int horizontalPad, int verticalPad) {
		androidUi.setBackground(this, normalFillColor, normalBorderColor, transparent, alpha, borderRadius, borderWidth, horizontalPad, verticalPad);
	}

	
	public void enableEvent__N(final long jniRef, int eventType) {
		// Keep the returned bridge, since onTouchEvent and pick__N read its timeSetListener.
		jniEvents = androidUi.createEventHandler(spratActivity, this, jniEvents, jniRef, eventType);
	}
	
	public void enableTouch__N(boolean touchEnabled, boolean parentTouchEnable) {
		this.parentTouchEnable = parentTouchEnable;
		this.touchEnable = touchEnabled;
		// The helper gets one combined flag, true only when both this view and its parent allow
		// touch.
		this.jniEvents = androidUi.enableTouch(this, jniEvents, touchEnabled && parentTouchEnable);
	}
	
	/**
	 * With touch off it returns false so the event goes on to the parent; a press opens the dialog
	 * at the stored hour and minute, in 24-hour form when format24 is set.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean c = false;
		if (touchEnable && parentTouchEnable) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if(jniEvents != null && jniEvents.timeSetListener != null) {
					Calendar c1 = Calendar.getInstance();
					c1.setTime(date);
					TimePickerDialog p = new TimePickerDialog(spratActivity, jniEvents.timeSetListener, c1.get(Calendar.HOUR_OF_DAY) , c1.get(Calendar.MINUTE), format24);
					p.show();
				}
			}
			c = super.onTouchEvent(event);
		}
		return c;
	}
	
	/**
	 * Keeps the given Date object itself, not a copy, and rewrites the label even before the first
	 * show.
	 */
	public void setDate(Date date) {
		this.date = date;
		text.setText(getTextValue__N());
	}



	/**
	 * Needs enableEvent__N to have set jniEvents first; otherwise reading timeSetListener throws
	 * NullPointerException.
	 */
	public void pick__N() {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		TimePickerDialog p = new TimePickerDialog(spratActivity, jniEvents.timeSetListener, c.get(Calendar.HOUR_OF_DAY) , c.get(Calendar.MINUTE), format24);
		p.show();
	}
	
    /**
     * Looks up localized OK and Cancel labels, falling back to the platform strings when a lookup
     * returns null.
     */
    private void setButtonTexts(TimePickerDialog p) {
        String ok_str = null;
        String cancel_str = null;
        ok_str = SpratAndroidActivity.getLangString("ok");
        cancel_str = SpratAndroidActivity.getLangString("cancel");
        if (ok_str == null) {
            try {
                ok_str = spratActivity.getResources().getString(android.R.string.ok);
            } catch (Exception e){}
        }
        if (cancel_str == null) {
            try {
                cancel_str = spratActivity.getResources().getString(android.R.string.cancel);
            } catch (Exception e){}
        }
    }

	
	public void animate__N(long objectId, String propertyName, String propertyValue, int easingType, int durationType, long animatableJniRef) {
		androidUi.animate(this, objectId, propertyName, propertyValue, easingType,durationType, animatableJniRef);
	}

	
	public void revealAnimate__N(long objectId, String property, int revealCenterX, int revealCenterY, int from, int to, long animatableJniRef) {
		androidUi.revealAnimate(this, objectId, property, revealCenterX, revealCenterY, from, to, animatableJniRef);
	}

	
	
	public void setHtmlTextValue__N(String newValue) {
		
	}




	public void addGesture__N(String gestureId, String type, String direction, int requiredTouches, int requiredTaps) {
		
		
	}





	public void removeGesture__N(String gestureId) {
		
		
	}
    /**
     * A time picker dialog that snaps the chosen time back into an optional minimum and maximum.
     */
    public static class SpTimePickerDialog extends TimePickerDialog {
        /**
         * The defaults lie outside every real hour and minute, so without a range no time is
         * clamped.
         */
        private int  minHour=-1, minMinute=-1, maxHour=25, maxMinute=61;
        private int currentHour=0, currentMinute=0;

        public SpTimePickerDialog(Context context, int maxTime, int minTime, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
            currentHour = hourOfDay;
            currentMinute = minute;
            // Both bounds are seconds since the epoch and apply only when both are positive; Date
            // turns each into a local hour and minute, keeping only the time of day.
            if (minTime > 0 && maxTime > 0) {
                Date maxTimeDate = new Date(maxTime * 1000L);
                maxHour = maxTimeDate.getHours();
                maxMinute = maxTimeDate.getMinutes();
                Date minTimeDate = new Date(minTime * 1000L);
                minHour = minTimeDate.getHours();
                minMinute = minTimeDate.getMinutes();
            }
            try {
                // The inner TimePicker is reached through the parent class's mTimePicker field so
                // this dialog can listen for changes; if the field is missing or unreadable, the
                // exception is swallowed and no clamping happens.
                Class<?> superclass = getClass().getSuperclass();
                Field mTimePickerField = superclass.getDeclaredField("mTimePicker");
                mTimePickerField.setAccessible(true);
                TimePicker  mTimePicker = (TimePicker) mTimePickerField.get(this);
                mTimePicker.setIs24HourView(is24HourView);
                mTimePicker.setOnTimeChangedListener(this);
                updateTime(currentHour, currentMinute);
            } catch (NoSuchFieldException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }

        @Override
        public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
            boolean validTime = true;
            //Validate the time before proceeding
            //Check 1: if it's before min time or after max time, do not allow
            if ((hourOfDay < minHour) || (hourOfDay == minHour && minute < minMinute)) {
                validTime = false;
                currentHour = minHour;
                currentMinute = minMinute;
            }
            if ((hourOfDay > maxHour) || (hourOfDay == maxHour && minute > maxMinute)) {
                validTime = false;
                currentHour = maxHour;
                currentMinute = maxMinute;
            }

            if (validTime) {
                currentHour = hourOfDay;
                currentMinute = minute;
            }

            // Pushes the kept time back to the picker, which undoes any move outside the range.
            updateTime(currentHour, currentMinute);
        }
    }


    @Override
    public void setAccessibilityIdentifier__N(String accId) {
        // getIdentifier returns 0 when no such id resource exists, and 0 then becomes the view id.
        setId(getResources().getIdentifier(accId,"id", spratActivity.getPackageName()));
    }
    
    
    /**
     * Pinch is not supported here; the setter below ignores its value.
     */
    public boolean isPinchEnabled() {
        return false;
    }
    public void setPinchEnabled(boolean value) {
    }

    @Override
    public boolean getTouchEnabled() {
        return touchEnable;
    }


	
}
