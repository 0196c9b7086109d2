/*
 * A touchable rectangle view whose background, position, visibility, elevation and animations are
 * set through the __N methods, which delegate to one shared AndroidUI helper, and which reports
 * gestures to native code through fireNativeEvent with jniEventRef. Touches enter onTouchEvent,
 * feed a VelocityTracker, a GestureDetector (double tap, fling) and, once a pinch is registered, a
 * ScaleGestureDetector, whose callbacks look up the matching GestureParams in gestures and fire
 * codes 60, 501 to 504 and 515. gestureEventTime holds the time of the last reported gesture, and
 * a touch-end event (code 90) is skipped when an ACTION_UP carries that same time. Ripple colour,
 * mask and the enabled flag live in fields and are reapplied whenever setColor__N replaces the
 * background.
 */
package io.prirevo.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SpRectangle extends View implements AndroidUI.WithGeometry, AndroidUI.WithEvents, AndroidUI.WithAnimatable, AndroidUI.WithEffects, AndroidUI.WithGesture, android.view.GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener,AndroidUI.WithAccessibilityIdentifier{
	/**
	 * Static, so every instance shares one helper instance.
	 */
	private static AndroidUI androidUi = new AndroidUI();
	/**
	 * Null until enableEvent__N, enableTouch__N or a gesture change supplies a handler;
	 * onTouchEvent checks for null before reading it.
	 */
	private AndroidUI.EventNativeBridge jniEvents;
	/**
	 * Cached by setPosition__N and passed to createBackgroundDrawable; both are 0 until the first
	 * setPosition__N call.
	 */
	private int height;
	private int width;
	/**
	 * Both this flag and parentTouchEnable must be true, or onTouchEvent ignores the event and
	 * returns false.
	 */
	private boolean touchEnable;
	private boolean parentTouchEnable;
	
	/**
	 * Passed to every fireNativeEvent call; addGesture__N also casts it to int and passes it as
	 * the event type.
	 */
	long jniEventRef = 0;	
	/**
	 * Obtained only while at least one gesture is registered, and reused through clear() on later
	 * downs.
	 */
	private VelocityTracker mVelocityTracker = null;
	private GestureDetector gd;
	private ScaleGestureDetector sgd;
	/**
	 * Defaults that hold only until setPosition__N recomputes these limits from the view size; the
	 * velocity threshold is never recomputed.
	 */
	private int SWIPE_HORIZONTAL_MIN_DISTANCE = 100;
	private int SWIPE_VERTICAL_MIN_DISTANCE = 100;
	private int SWIPE_HORIZONTAL_MAX_OFF_PATH = 1000;
	private int SWIPE_VERTICAL_MAX_OFF_PATH = 1000;
	private int SWIPE_THRESHOLD_VELOCITY = 200;
	private boolean isVelocityTrackerRecycled = false;
	private SpratAndroidActivity spratAndroid;

	private boolean pinchEnabled = false;
	/**
	 * Gestures registered by addGesture__N; ids are unique, because adding first removes any entry
	 * with the same id.
	 */
	public Vector<GestureParams> gestures = new Vector<GestureParams>();
	/**
	 * -1 until a gesture is reported, so no real event time matches it at first.
	 */
	long gestureEventTime= -1;
	/**
	 * Position of the pinch entry in gestures, or -1 when none is registered; it must be
	 * recomputed whenever entries shift.
	 */
	private int gesturePinchIndex;
	/**
	 * RippleDrawable currently or last installed; compared with the view background to decide
	 * whether a new one must be built.
	 */
	private Drawable rippleDrawable = null;
	private ColorStateList rippleColorState = null;
	private Drawable rippleMask = null;
	/**
	 * The background that the ripple wraps, kept so removeRipple can restore it.
	 */
	private Drawable rippleContent = null;
	private boolean rippleEnabled = false;
	private float alpha = 1;
	public SpRectangle(final SpratAndroidActivity spratAndroid) {
		super(spratAndroid);
		this.spratAndroid = spratAndroid;
		gesturePinchIndex = -1;
		
		// The detectors are built on the UI thread, and gd and sgd stay null until this runnable
		// runs.
		spratAndroid.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sgd = new ScaleGestureDetector(SpRectangle.this.spratAndroid, SpRectangle.this);
				gd = new GestureDetector(SpRectangle.this);
		
				gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
					
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						return false;
					}
					
					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						return false;
					}
					
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Only the first registered "tap" gesture is reported, and only for a
						// double tap, because the loop breaks after firing.
						for(int i=0; i<SpRectangle.this.gestures.size(); i++){
							if(!SpRectangle.this.gestures.get(i).getGestureType().contentEquals("tap")){
								continue;
							}
							
							JSONObject jsobj = new JSONObject();
							
							try {
								jsobj.put("tap",SpRectangle.this.gestures.get(i).toString());
								jsobj.put("id", SpRectangle.this.gestures.get(i).getId());
								jsobj.put("gestureType", SpRectangle.this.gestures.get(i).getGestureType());
								jsobj.put("direction", SpRectangle.this.gestures.get(i).getDirection());
								jsobj.put("requiredTouches", SpRectangle.this.gestures.get(i).getRequiredTouches());
								jsobj.put("requiredTaps", SpRectangle.this.gestures.get(i).getRequiredTaps());
								
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							
							// Fired even if a put failed, in which case the payload holds only the
							// keys written before the failure.
							spratAndroid.fireNativeEvent(60, jsobj.toString(), jniEventRef);
							
							// Records when this gesture was reported, so that an ACTION_UP with
							// the same event time fires no touch-end event.
							gestureEventTime = e.getEventTime();
							break;
						}
						
						// Returning false leaves the double tap unconsumed as far as the detector
						// is concerned.
						return false;
					}
				});
			}
		});
		
		// On API 21 and later, clearing the state list animator stops state changes such as
		// pressing from animating the view.
		if (Build.VERSION.SDK_INT >= 21) {
			setStateListAnimator(null);	   
        }
	}
	
	
	public void setColor__N(
		int normalFillColor,
		final int normalStrokeColor,
		boolean transparent,
		final float alpha,
		final int roundedEdge,
		final int strokeWidth,
		boolean gradientFill,
		final int gradientColorStart,
		final int gradientColorEnd,
		final int gradientOrientation
	) {
		// Stored before the UI operation runs, so the field is updated at once even though the
		// drawable is built later.
		this.alpha = alpha;
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				// Uses the width and height from the last setPosition__N, so a call made before
				// positioning builds the drawable with a 0 by 0 size.
				Drawable d = androidUi.createBackgroundDrawable(normalFillColor, normalStrokeColor, transparent, alpha,
						roundedEdge, strokeWidth, gradientFill, gradientColorStart, gradientColorEnd, gradientOrientation,
						width, height
						);
				
				setBackgroundDrawable(d);
				// The new background is not the installed ripple, so if ripples are enabled a
				// fresh RippleDrawable is built around it.
				setRippleEffectEnabled(SpRectangle.this, rippleEnabled);
			}
		});
	}	
	
	public void enableEvent__N(long jni, int eventType) {		
		// Stored even when jni is -1; only the handler creation is skipped in that case.
		jniEventRef = jni;
		if(jni != -1)
			jniEvents = androidUi.createEventHandler(spratAndroid, this, jniEvents, jni, eventType);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){

		
		if (touchEnable && parentTouchEnable) {
			
			boolean gResult = false;
			boolean pResult = false;
			boolean tResult = false;
			
	    	switch (event.getAction())
	    	{
	    	case MotionEvent.ACTION_DOWN:
	    		// With no gestures registered, no tracker is obtained or fed.
	    		if (mVelocityTracker == null && gestures.size()>0) {
		    		mVelocityTracker = VelocityTracker.obtain();
		    	} else if(gestures.size()>0){
		    		mVelocityTracker.clear();
		    	}
	    			
	    		if (gestures.size()>0)
	    			mVelocityTracker.addMovement(event);
	    		

	    		break;
	    		
	        case MotionEvent.ACTION_MOVE:
	        	if (gestures.size()>0){
		        	if (mVelocityTracker == null)
	    	    		mVelocityTracker = VelocityTracker.obtain();
	    	    	
		        	mVelocityTracker.addMovement(event);
					// Units of 1000 give pixels per second, which onScale later reads from the
					// tracker.
					mVelocityTracker.computeCurrentVelocity(1000);
					
	        	}
	            break;

	        case MotionEvent.ACTION_CANCEL:
	        	// The reference is cleared after recycling, so the same tracker is never recycled
	        	// twice and later touches obtain a new one.
	        	if ((!isVelocityTrackerRecycled)  && (mVelocityTracker != null)) {
		        	mVelocityTracker.recycle();
		        	mVelocityTracker = null;
		        }
		        break;
	    	}
	    	
		   	if (gestures.size()>0){
		   		gResult = gd.onTouchEvent(event);
		   		if( isPinchEnabled() ){
		   			// The scale detector sees events only while a pinch gesture is registered.
		   			pResult = sgd.onTouchEvent(event);
		   		}
			}		   
		   	// Always called, so the normal click and pressed-state handling (and with it the
		   	// ripple) still runs.
		   	tResult = super.onTouchEvent(event);
		   	
			// Example: a double tap stores gestureEventTime, and a later ACTION_UP with a
			// different event time still fires code 90 if the handler has touch-end enabled.
			if(jniEvents != null && jniEvents.isEnableOnTouchEndEvent() && event.getAction() == MotionEvent.ACTION_UP && gestureEventTime != event.getEventTime() ){
				JSONObject js = new JSONObject();
				try {
					// Adding getLeft and getTop turns view-local coordinates into the parent's; x
					// and y repeat left and top.
					js.put("left", event.getX() + getLeft());
				js.put("top", event.getY() + getTop());
				js.put("x", event.getX() + getLeft());
				js.put("y", event.getY() + getTop());
				
				} catch (JSONException e) {
				}
				
				spratAndroid.fireNativeEvent(90, js.toString(), jniEventRef);
			}
				
			// The event is consumed if any detector or the base View consumed it.
			return gResult || tResult || pResult;
		}
		// Returning false lets the parent handle the touch.
		return false;
	}
	
	public void enableTouch__N(boolean touchEnable, boolean parentTouchEnable) {
		this.parentTouchEnable = parentTouchEnable;
		this.touchEnable = touchEnable;	
		// The handler is told touch is on only when both flags are true.
		jniEvents = androidUi.enableTouch(this, jniEvents, touchEnable && parentTouchEnable);
	}


	public void setPosition__N(int left, int top, int width, int height, int right, int bottom) {
		
		this.width = width;
		this.height = height;
		androidUi.setPosition(this, left, top, width, height, right, bottom);
		
		// Limits scale with size; for a 400 by 300 view, a swipe must cover more than 80 px
		// horizontally or 60 px vertically, and drift more than 440 px or 330 px off its axis
		// rejects it.
		SWIPE_HORIZONTAL_MIN_DISTANCE = (int) (width * 0.2);
		SWIPE_VERTICAL_MIN_DISTANCE = (int) (height * 0.2);
		SWIPE_HORIZONTAL_MAX_OFF_PATH = (int) (width * 1.1);
		SWIPE_VERTICAL_MAX_OFF_PATH = (int) (height * 1.1);
	}
	
	public void setVisible__N(boolean visible, boolean enabled, boolean showOnTop) {
		androidUi.setVisible(this, visible, enabled, showOnTop);
	}
	
	public void setElevation__N(float z) {
		androidUi.setElevation(this, z);
	}
	
	public void resetZ__N(float z) {
		// The ripple is removed first, which restores the wrapped background before the z change.
		setRippleEffectEnabled(this,false);
		androidUi.resetZ(this, z);


	}
	
	public void animate__N(long uiObject, String property, String endValue, int ease, int duration, long eventJniRef) {
		androidUi.animate(this, uiObject, property, endValue, ease, duration, eventJniRef);
	}
	
	public void revealAnimate__N(long uiObject, String property, int revealCenterX, int revealCenterY, int from, int to, long eventJniRef) {		
		androidUi.revealAnimate(this, uiObject, property, revealCenterX, revealCenterY, from, to, eventJniRef);	
	}

	/**
	 * Returning false means the detector does not consume the down; the view keeps receiving the
	 * gesture only if super.onTouchEvent or the scale detector consumed it.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try{
	        // A fling that strays too far along either axis is rejected before any direction is
	        // checked.
	        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_VERTICAL_MAX_OFF_PATH)
	            return false;
	        if (Math.abs(e1.getX() - e2.getX()) > SWIPE_HORIZONTAL_MAX_OFF_PATH)
	            return false;
	       
	        boolean leftSwipe = false;
	        boolean rightSwipe = false;
	        boolean upSwipe = false;
	        boolean downSwipe = false;
	        
	        int leftIndex = -1;
	        int rightIndex = -1;
	        int upIndex = -1;
	        int downIndex = -1;
	        
	        // If several swipes share a direction, the one registered last wins, because its index
	        // overwrites the earlier one.
	        for (int i=0; i<gestures.size(); i++){
		        if(gestures.get(i).getGestureType().contentEquals("swipe")){
		        	if (gestures.get(i).getDirection().contentEquals("left")){
		        		leftSwipe = true;
		        		leftIndex = i;
		        	}
		        	else if (gestures.get(i).getDirection().contentEquals("right")){
		        		rightSwipe = true;
		        		rightIndex = i;
		        	}
		        	else if (gestures.get(i).getDirection().contentEquals("up")){
		        		upSwipe = true;
		        		upIndex = i;
		        	}
		        	else if (gestures.get(i).getDirection().contentEquals("down")){
		        		downSwipe = true;
		        		downIndex = i;
		        	}
		        }
	        }
	        
	        float xDiff = Math.abs(e1.getX() - e2.getX());
	        float yDiff = Math.abs(e1.getY() - e2.getY());
	        
	        // Only the dominant axis may fire; when xDiff equals yDiff both axes stay allowed.
	        if( xDiff > yDiff ){
	        	upSwipe = false;
	        	downSwipe = false;
	        }else if( yDiff > xDiff ){
	        	leftSwipe = false;
	        	rightSwipe = false;
	        }
	       
	       	// Directions are checked in order: left, right, up, down, and at most one fires.
	       	// Example: on a 400 px wide view, a move of 120 px to the left at velocityX -500
	       	// exceeds both 80 and 200, so code 504 is fired.
	       	if(e1.getX() - e2.getX() > SWIPE_HORIZONTAL_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && leftSwipe) {
	     		JSONObject jsobj = new JSONObject();
	     		// A JSONException from put, or any other exception, is swallowed by the catch
	     		// below, and then no event fires for this fling.
	     		jsobj.put("swipe_left", gestures.get(leftIndex).toString());
	     		jsobj.put("id", gestures.get(leftIndex).getId());
	     		jsobj.put("gestureType", gestures.get(leftIndex).getGestureType());
	     		jsobj.put("direction", gestures.get(leftIndex).getDirection());
	     		jsobj.put("requiredTouches", gestures.get(leftIndex).getRequiredTouches());
	     		jsobj.put("requiredTaps", gestures.get(leftIndex).getRequiredTaps());
	     		spratAndroid.fireNativeEvent(504, jsobj.toString(), jniEventRef);
	        	
	        	gestureEventTime= e2.getEventTime();
	        }  
	       	else if (e2.getX() - e1.getX() > SWIPE_HORIZONTAL_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && rightSwipe) {
	     		JSONObject jsobj = new JSONObject();
	     		jsobj.put("swipe_right", gestures.get(rightIndex).toString());
	     		jsobj.put("id", gestures.get(rightIndex).getId());
	     		jsobj.put("gestureType", gestures.get(rightIndex).getGestureType());
	     		jsobj.put("direction", gestures.get(rightIndex).getDirection());
	     		jsobj.put("requiredTouches", gestures.get(rightIndex).getRequiredTouches());
	     		jsobj.put("requiredTaps", gestures.get(rightIndex).getRequiredTaps());
	     		// Code 502 is right; 501 is up and 503 is down.
	     		spratAndroid.fireNativeEvent(502, jsobj.toString(), jniEventRef);
	        	
	        	gestureEventTime = e2.getEventTime();
	        }
	       	else if(e1.getY() - e2.getY() > SWIPE_VERTICAL_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY && upSwipe){
	     		JSONObject jsobj = new JSONObject();
	     		jsobj.put("swipe_up", gestures.get(upIndex).toString());
	     		jsobj.put("id", gestures.get(upIndex).getId());
	     		jsobj.put("gestureType", gestures.get(upIndex).getGestureType());
	     		jsobj.put("direction", gestures.get(upIndex).getDirection());
	     		jsobj.put("requiredTouches", gestures.get(upIndex).getRequiredTouches());
	     		jsobj.put("requiredTaps", gestures.get(upIndex).getRequiredTaps());
	     		spratAndroid.fireNativeEvent(501, jsobj.toString(), jniEventRef);
	        	
	        	gestureEventTime = e2.getEventTime();
	        }  
	       	else if (e2.getY() - e1.getY() > SWIPE_VERTICAL_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY && downSwipe) {
	     		JSONObject jsobj = new JSONObject();
	     		jsobj.put("swipe_down", gestures.get(downIndex).toString());
	     		jsobj.put("id", gestures.get(downIndex).getId());
	     		jsobj.put("gestureType", gestures.get(downIndex).getGestureType());
	     		jsobj.put("direction", gestures.get(downIndex).getDirection());
	     		jsobj.put("requiredTouches", gestures.get(downIndex).getRequiredTouches());
	     		jsobj.put("requiredTaps", gestures.get(downIndex).getRequiredTaps());
	     		spratAndroid.fireNativeEvent(503, jsobj.toString(), jniEventRef);
	        	
	        	gestureEventTime = e2.getEventTime();
	        }
		}
		catch(Exception e){
		}
		
		// Flings are never reported to the detector as consumed.
		return false;
	 }

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	public void addGesture__N(String gestureId, String type, String direction, int requiredTouches, int requiredTaps)
	{      
		// Removing first makes re-adding an id replace its entry rather than duplicate it.
		removeGesture__N(gestureId);
	    
		gestures.add(new GestureParams(gestureId, type, direction, requiredTouches, requiredTaps));
		
		if (gestures.size() > 0){
	    	// While any gesture is registered, touch-end reporting is switched off on the returned
	    	// handler; removeGesture__N switches it back on once the list is empty.
	    	jniEvents = androidUi.createEventHandler(spratAndroid, this, jniEvents, 0, (int) jniEventRef);	    	
	    	jniEvents.disableOnTouchEndEvent();

			if( type.equals( "pinch" ) ){
				// The new entry is last, so its index is size minus one.
				gesturePinchIndex = gestures.size() - 1;
				setPinchEnabled( true );
			}
		}
	}

	/**
	 * Null or empty ids are ignored, so gestures added with an empty id can never be removed or
	 * replaced.
	 */
	public void removeGesture__N(String gestureId)
	{          		
		if(gestureId == null || gestureId.length() == 0){
			return;
		}
        
		int index = -1;
		
		for (int i=0; i<gestures.size(); i++){
			if(gestureId.contentEquals(gestures.get(i).getId())){
				index = i;
				break;
			}
		}
		
		if (index != -1){
			// Removal shifts later entries, so the pinch index is reset and then rebuilt by the
			// scan below, where the last remaining pinch wins.
			gesturePinchIndex = -1;
			if( gestures.get( index ).getGestureType().equals( "pinch" )){
				setPinchEnabled( false );
				gestures.remove( index );
			}else{
				gestures.remove( index );
			}
			for( int i = 0; i < gestures.size(); i++ )
				if( gestures.get( i ).getGestureType().equals( "pinch" ) ){
		        	gesturePinchIndex = i;
		        	setPinchEnabled( true );
				}
		}
		
		// This also runs when no entry matched; for example, the first addGesture__N call reaches
		// here with an empty list, creates a handler with -1 and enables touch-end, and
		// addGesture__N then disables it again.
		if (gestures.size() == 0){
	    	jniEvents = androidUi.createEventHandler(spratAndroid, this, jniEvents, 0, -1);
	    	jniEvents.enableOnTouchEndEvent();
		}	
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		
		float velocity = 0;
		
		if (!isVelocityTrackerRecycled && mVelocityTracker != null) {
			// Magnitude of the last computed velocity; for example, an x velocity of 300 and a y
			// velocity of 400 px/s give 500.
			velocity = (float)Math.sqrt( Math.pow( mVelocityTracker.getXVelocity(), 2) + Math.pow( mVelocityTracker.getYVelocity(), 2) );
		}
		
		JSONObject js = new JSONObject();
		try {
			js.put( "velocity", velocity );
			js.put( "scale", detector.getScaleFactor() );
			if( gesturePinchIndex != -1 )
				js.put("id", gestures.get( gesturePinchIndex ).getId() );
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Fired on each scale step; returning false makes the detector keep accumulating, so the
		// scale factor is measured from the last step it counted as handled.
		spratAndroid.fireNativeEvent(515, js.toString(), jniEventRef);
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {	
		// A scale gesture starts only while a pinch is registered.
		return isPinchEnabled();
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Suppresses the touch-end event for an ACTION_UP that carries the event time on which the
		// pinch ended.
		gestureEventTime = detector.getEventTime();
	}

	@Override
	public boolean isPinchEnabled() {
		return pinchEnabled;
	}

	@Override
	public void setPinchEnabled(boolean value) {
		pinchEnabled = value;
	}
	
	@Override
	public void setRippleEffectColor__N(int rippleColor) {
		setRippleEffectColor(rippleColor);		
	}


	@Override
	public void setRippleEffectEnabled__N(boolean enable) {
		setRippleEffectEnabled(this, enable);
		
	}


	@Override
	public void setRippleEffectMask__N(String rippleMask) {
		setRippleEffectMask(rippleMask);		
	}
	
	void setRippleEffectColor(int rippleColor){
		// The colour is built only on API 21 and later, and it is used only when the next
		// RippleDrawable is created.
		if (Build.VERSION.SDK_INT >= 21) {
			// Swap red and blue channels and force full opacity
			int alphaValue = 255 << 24;
			int redChannel = (0xff0000 & rippleColor) >> 16;
			int blueChannel =  (rippleColor & 0xff) << 16;
			int greenChannel = rippleColor & 0xff00;
			// Example: 0x112233 becomes 0xFF332211.
			int colorToAndroid = alphaValue | redChannel | blueChannel | greenChannel;
			
			int states [][] = { { android.R.attr.state_enabled} };	
			int colors [] = new int[] { colorToAndroid };
			rippleColorState = new ColorStateList( states, colors );
		}
	}
	
	
	/**
	 * Records the flag even when no ripple is built, so setColor__N can reapply it after replacing
	 * the background.
	 */
	void setRippleEffectEnabled(final View v, boolean enable){
		if (Build.VERSION.SDK_INT >= 21) {
			rippleEnabled = enable;
			Drawable list = v.getBackground();
		
			// A new ripple is built when none exists yet, when the view has no background, or when
			// the background was replaced since the last ripple.
			if(enable && (rippleDrawable == null || list == null || (list != null &&  rippleDrawable != null && !list.equals(rippleDrawable)))){
				if( rippleColorState == null){
					int states [][] = { { android.R.attr.state_enabled} };	
					// White is the default when setRippleEffectColor has not run.
					int colors [] = new int[] { Color.WHITE };
					rippleColorState = new ColorStateList( states, colors );
				}
					
				rippleDrawable = new RippleDrawable(rippleColorState, list, rippleMask);
				rippleContent = list;
				
				// The background swap is posted to the UI thread; setClickable(true) lets the base
				// View drive the pressed state that the ripple draws.
				SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
							v.setBackground(rippleDrawable);
							v.setClickable(true);
					}
				});
				
			}
			else if(!enable && rippleDrawable != null){
				// The wrapped background is put back while the ripple is still installed.
				androidUi.removeRipple(v, rippleDrawable, rippleContent);
			}
		}
	}
	
	/**
	 * The mask only affects ripples built after this call; a null name clears it.
	 */
	void setRippleEffectMask(String fileName){
		if(fileName == null){
			rippleMask = null;
		}
		else {
			// Names with this prefix, and every name while isemulator is set, are loaded as
			// bitmaps through getBitmap instead of as resources.
			boolean fromDownload = fileName.startsWith("temp_adwnMx_");			
			if(!fromDownload && !SpratAndroidActivity.getInstance().isemulator){
				if(fileName.length() > 0){
					if(fileName.contains(".")){
						// Everything from the first dot on is dropped and the rest is lowercased,
						// so "Mask.PNG" looks up the drawable "mask" and "a.b.png" looks up "a".
						fileName = fileName.substring(0, fileName.indexOf('.'));
					}
					fileName = fileName.toLowerCase();
					Context context = SpratAndroidActivity.getInstance();
					int id = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
					// getIdentifier returns 0 when there is no such drawable; the previous mask is
					// then kept, as it is for an empty name or a null bitmap.
					if(id != 0){
						rippleMask = SpratAndroidActivity.getInstance().getResources().getDrawable(id);
					}
				}
				
			}
			else{
				Bitmap iconBitmap = SpratAndroidActivity.getInstance().getBitmap(fileName);
				if(iconBitmap != null){
					rippleMask = new BitmapDrawable(iconBitmap);
				}
			}
		}
		
	}
	
	@Override
	public boolean getTouchEnabled(){
		return touchEnable;
	}


	@Override
	public void setAccessibilityIdentifier__N(String identifier) {
		// If no id resource with this name exists, getIdentifier returns 0 and the view's id is
		// set to 0.
		setId(getResources().getIdentifier(identifier, "id", spratAndroid.getPackageName()));
		
	}
}
