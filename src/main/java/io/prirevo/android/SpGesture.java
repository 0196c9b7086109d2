/*
 * Hosts a full-size inner AbsoluteLayout whose touch listener feeds each event to a
 * GestureDetector, and forwards to onTouchEvent only the events the detector reports as handled.
 * onTouchEvent and the gesture callbacks report downs, moves, lifts, double taps and swipes to the
 * activity's native side, tagged with jniRef. Swipes are classified in onFling into four
 * directions and sent as JSON, using distance limits that setPosition__N scales from the view
 * size. Until enableEvent__N runs, events carry jniRef 0, and nothing is handled until
 * enableTouch__N sets both touch flags.
 */
package io.prirevo.android;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import org.json.JSONObject;

public class SpGesture extends AbsoluteLayout implements AndroidUI.WithGeometry, AndroidUI.WithEvents, AndroidUI.WithAccessibilityIdentifier {

	/**
	 * One static helper is shared by every instance, so it must keep no per-view state of its own.
	 */
	private static AndroidUI androidUi = new AndroidUI();

	private SpratAndroidActivity spratAndroid;
	private AndroidUI.EventNativeBridge jniEvents;
	private long jniRef;
	/**
	 * Handling needs both flags: touchEnable is this view's own state and parentTouchEnable is the
	 * origin state passed to enableTouch__N.
	 */
	private boolean touchEnable, parentTouchEnable;
	private static final int SWIPE_LEFT_TO_RIGHT = 0;
	private static final int SWIPE_UP_TO_DOWN = 1;
	private static final int SWIPE_RIGHT_TO_LEFT = 2;
	private static final int SWIPE_BOTTOM_TO_UP = 3;
	/**
	 * These four limits are defaults that setPosition__N overwrites with size-based values.
	 */
	private int SWIPE_HORIZONTAL_MIN_DISTANCE = 100;
	private int SWIPE_VERTICAL_MIN_DISTANCE = 100;
	private int SWIPE_HORIZONTAL_MAX_OFF_PATH = 1000;
	private int SWIPE_VERTICAL_MAX_OFF_PATH = 1000;
	/**
	 * Fling velocities from GestureDetector are in pixels per second, so a swipe needs more than
	 * 200 px/s on its main axis.
	 */
	private int SWIPE_THRESHOLD_VELOCITY = 200;

	AbsoluteLayout content;
	private GestureDetector gestureDetector;
	OnTouchListener gestureListener;
	private VelocityTracker mVelocityTracker = null;

	public SpGesture(final SpratAndroidActivity spratActivity) {
		super(spratActivity);
		this.spratAndroid = spratActivity;
		content = new AbsoluteLayout(spratActivity);
		// onDown in MyGestureDetector returns true, so the detector reports every ACTION_DOWN as
		// handled and the listener always forwards it to onTouchEvent.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (touchEnable && parentTouchEnable) {
					if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						// The lift is reported here before the detector runs, whether or not the
						// detector later handles the event.
						spratAndroid.fireNativeEvent(90, jniRef);
					}

					if (gestureDetector.onTouchEvent(event)) {
						return onTouchEvent(event);
					}
				}
				return false;
			}
		};
		content.setOnTouchListener(gestureListener);
		// The inner layout fills this view, so all touches inside its bounds reach
		// gestureListener.
		content.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
		this.addView(content);
	}

	public void setPosition__N(int left, int top, int width, int height, int right, int bottom) {
		androidUi.setPosition(this, left, top, width, height, right, bottom);
		// With a width of 500 the minimum horizontal swipe is 100 px and the horizontal off-path
		// limit is 550 px.
		SWIPE_HORIZONTAL_MIN_DISTANCE = (int) (width * 0.2);
		SWIPE_VERTICAL_MIN_DISTANCE = (int) (height * 0.2);

		SWIPE_HORIZONTAL_MAX_OFF_PATH = (int) (width * 1.1);
		SWIPE_VERTICAL_MAX_OFF_PATH = (int) (height * 1.1);
	}

	public void setVisible__N(boolean state, boolean invalidate, boolean setViewHierarchy) {
		androidUi.setVisible(this, state, invalidate, setViewHierarchy);
	}

	public void setElevation__N(float elevation) {

	}

	public void resetZ__N(float newZ) {
	}

	public void enableEvent__N(long jniRef, int event) {
		this.jniRef = jniRef;
		this.jniEvents = androidUi.createEventHandler(spratAndroid, this, this.jniEvents, jniRef, event);
	}

	public void enableTouch__N(boolean state, boolean originEnabledState) {
		this.parentTouchEnable = originEnabledState;
		this.touchEnable = state;
		// The native handler receives one combined flag, enabled only when both states are true,
		// and its previous value is passed in along with it.
		this.jniEvents = androidUi.enableTouch(this, this.jniEvents, state && originEnabledState);
	}

	public void setAccessibilityIdentifier__N(String accessibilityIdentifier) {
		// An identifier name that is not found makes getIdentifier return 0, which then becomes
		// this view's id.
		this.setId(this.getResources().getIdentifier(accessibilityIdentifier, "id", spratAndroid.getPackageName()));
	}

	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = false;
		if (touchEnable && parentTouchEnable) {
			final int pIndex = ev.getActionIndex(); // get pointer index from the event object
			final int action = ev.getActionMasked();
			final int pId = ev.getPointerId(pIndex); // get pointer ID
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					spratAndroid.fireNativeEvent(57, jniRef);
					// The tracker is reused across gestures: it is cleared on each down and
					// released only on cancel.
					if (mVelocityTracker == null) {
						// Retrieve a new VelocityTracker object to watch the velocity of a motion.
						mVelocityTracker = VelocityTracker.obtain();
					} else {
						// Reset the velocity tracker back to its initial state.
						mVelocityTracker.clear();
					}
					// Add a user's movement to the tracker.
					mVelocityTracker.addMovement(ev);
					break;
				case MotionEvent.ACTION_UP:
					spratAndroid.fireNativeEvent(90, jniRef);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					spratAndroid.fireNativeEvent(61, jniRef);
					mVelocityTracker.addMovement(ev);
					// When you want to determine the velocity, call
					// computeCurrentVelocity(). Then call getXVelocity() and getYVelocity()
					// to retrieve the velocity for each pointer ID. 1000 means we calculate pixels per second.
					mVelocityTracker.computeCurrentVelocity(1000);
					break;
				case MotionEvent.ACTION_POINTER_UP: {
					break;
				}
				case MotionEvent.ACTION_CANCEL:
					// Return a VelocityTracker object back to be re-used by others.
					if (mVelocityTracker != null) {
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
					break;
			}
			// The result comes from the superclass only while both touch flags are set; otherwise
			// the event is reported as not handled.
			ret = super.onTouchEvent(ev);
		}

		return ret;
	}

	public boolean getTouchEnabled() {
		return touchEnable;
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// A fling whose travel on either axis exceeds that axis's off-path limit is
				// ignored.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_VERTICAL_MAX_OFF_PATH) return false;
				if (Math.abs(e1.getX() - e2.getX()) > SWIPE_HORIZONTAL_MAX_OFF_PATH) return false;
				// right to left swipe
				JSONObject jsobj;
				// Horizontal tests come first, so a diagonal fling that passes both axes is
				// reported as horizontal. For example, from (300,400) to (100,380) with velocityX
				// -800 and minimum 100, the 200 px travel gives swipeLeft with direction 2.
				if (e1.getX() - e2.getX() > SWIPE_HORIZONTAL_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					jsobj = new JSONObject();
					jsobj.put("gestureDirection", SWIPE_RIGHT_TO_LEFT);
					jsobj.put("gestureTypePtr", "swipeLeft");
					spratAndroid.fireNativeEvent(88, jsobj.toString(), jniRef);

				}
				// left to right swipe
				else if (e2.getX() - e1.getX() > SWIPE_HORIZONTAL_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					jsobj = new JSONObject();
					jsobj.put("gestureDirection", SWIPE_LEFT_TO_RIGHT);
					jsobj.put("gestureTypePtr", "swipeRight");
					spratAndroid.fireNativeEvent(88, jsobj.toString(), jniRef);
				}
				// bottom to top swipe
				else if (e1.getY() - e2.getY() > SWIPE_VERTICAL_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					jsobj = new JSONObject();
					jsobj.put("gestureDirection", SWIPE_BOTTOM_TO_UP);
					jsobj.put("gestureTypePtr", "swipeUp");
					spratAndroid.fireNativeEvent(88, jsobj.toString(), jniRef);
				}
				// top to bottom swipe
				else if (e2.getY() - e1.getY() > SWIPE_VERTICAL_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					jsobj = new JSONObject();
					jsobj.put("gestureDirection", SWIPE_UP_TO_DOWN);
					jsobj.put("gestureTypePtr", "swipeDown");
					spratAndroid.fireNativeEvent(88, jsobj.toString(), jniRef);
				}
			} catch (Exception e) {

			}

			// Returning false leaves the fling unconsumed even when a swipe was reported.
			return false;
		}

		public boolean onDown(MotionEvent e) {
			return true;
		}

		public boolean onDoubleTap(MotionEvent e) {
			spratAndroid.fireNativeEvent(60, jniRef);
			// The double tap is reported before the default handling, whose result is returned.
			return super.onDoubleTap(e);
		}
	}

}
