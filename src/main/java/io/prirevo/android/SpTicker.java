/*
 * A single-line scrolling text ticker: an AbsoluteLayout that holds one AutoFontSizeTextView child
 * and moves it across its bounds with an endlessly repeating translate animation. setTextValue__N
 * and setRefreshRate__N store pending values in newText and newRefreshRate and call
 * animateTransition. If the child is already animating, animateTransition fades it out first; when
 * the fade ends, setNewParameters applies the pending values and animateTextScrolling restarts the
 * scroll. Otherwise the values are applied at once and onLayout starts the scroll. Touches pass
 * through onTouchEvent to a GestureDetector and a ScaleGestureDetector, and registered tap, swipe
 * and pinch gestures are reported through fireNativeEvent as JSON. gestureEventTime is shared with
 * the touch-end report, which is skipped when its event time matches the last gesture's.
 */
package io.prirevo.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;

import io.prirevo.android.arabicfonts.ArabicUtilities;
import io.prirevo.android.ui.AutoFontSizeTextView;
import io.prirevo.walks.R;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the text, geometry, background, foreground, refresh-rate, event, animation, ripple-effect,
 * gesture and accessibility calls from the native side. It also serves as the listener for both
 * gesture detectors it owns.
 */
public class SpTicker extends AbsoluteLayout 
implements AndroidUI.WithTextString, AndroidUI.WithGeometry, AndroidUI.WithBackground, 
AndroidUI.WithForeground, AndroidUI.WithRefreshRate, AndroidUI.WithEvents, AndroidUI.WithAnimatable, AndroidUI.WithEffects, 
AndroidUI.WithGesture, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, AndroidUI.WithAccessibilityIdentifier
{

	/**
	 * Length in ms of the fade-out and partial slide when text or rate changes. It also sets how
	 * long transitionEnds blocks a new transition.
	 */
	private final static int TRANSITION_TIME = 500;

	/**
	 * One instance shared by every ticker; used for createEventHandler, enableTouch and
	 * removeRipple.
	 */
	private static AndroidUI androidUi = new AndroidUI();
	private SpratAndroidActivity spratAndroid;
	/**
	 * Length in ms of one scroll pass. It stays at 5000 until setNewParameters sets it to
	 * newRefreshRate * 50.
	 */
	private int duration = 5000;
	/**
	 * newText is the text waiting to be shown and is null once setNewParameters applies it.
	 * currentText is the last accepted text after line-break folding and Arabic reshaping.
	 */
	private String newText, currentText;
	private float fontSize;
	/**
	 * Pending refresh rate; null means nothing is pending. setNewParameters consumes it.
	 */
	private Integer newRefreshRate;
	private int currentRefreshRate;
	/**
	 * Text color saved while the child is made transparent for a text swap. animateTextScrolling
	 * puts it back.
	 */
	private int currentColor;
	/**
	 * Last width passed to setPosition__N; it is MATCH_PARENT until then.
	 */
	private int width = ViewGroup.LayoutParams.MATCH_PARENT;
	/**
	 * Wall-clock time in ms before which animateTransition ignores new requests.
	 */
	private long transitionEnds = 0;
	private AndroidUI.EventNativeBridge jniEvents;
	/**
	 * Set by setTextValue__N. When true, animateTextScrolling scrolls left to right with wider
	 * start and end offsets.
	 */
	private boolean isArabic;

	private boolean bold, italic;
	private String fontName, fontFamilyName;
	private float textSize;

	private VelocityTracker mVelocityTracker = null;

	/**
	 * Swipe thresholds in pixels. setPosition__N replaces the two distance and two off-path values
	 * with fractions of the view size; the velocity threshold is in pixels per second.
	 */
	private int SWIPE_HORIZONTAL_MIN_DISTANCE = 100;
	private int SWIPE_VERTICAL_MIN_DISTANCE = 100;
	private int SWIPE_HORIZONTAL_MAX_OFF_PATH = 1000;
	private int SWIPE_VERTICAL_MAX_OFF_PATH = 1000;
	private int SWIPE_THRESHOLD_VELOCITY = 200;
	private long jniEventRef;
	private GestureDetector gd;
	/**
	 * Checked together with null before the tracker is read in onScale or recycled on
	 * ACTION_CANCEL.
	 */
	private boolean isVelocityTrackerRecycled = false;
	private boolean pinchEnabled = false;
	private ScaleGestureDetector sgd;
	/**
	 * Registered gestures, in the order they were added. Double tap uses the first "tap" entry,
	 * while onFling keeps the last entry for each swipe direction.
	 */
	public Vector<GestureParams> gestures = new Vector<GestureParams>();
	/**
	 * Event time of the last gesture reported, -1 before any. onTouchEvent compares it with
	 * ACTION_UP's event time to skip the touch-end report.
	 */
	long gestureEventTime = -1;
	/**
	 * Ripple state used on API 21+. rippleContent is the background that was wrapped, which
	 * removeRipple gets back. rippleEnabled lets setBackground__N rewrap a new background.
	 */
	private Drawable rippleDrawable = null;
	private ColorStateList rippleColorState = null;
	private Drawable rippleMask = null;
	private Drawable rippleContent = null;
	private boolean rippleEnabled = false;
	/**
	 * Index in gestures of the pinch entry, or -1. It must be recomputed after any removal because
	 * later indices shift down.
	 */
	private int gesturePinchIndex = -1;

	
	/**
	 * Copies the native-reference and SMFID tags onto the text child so a lookup on either view
	 * finds them. Before the child is added, getTextView returns null and only this view is
	 * tagged.
	 */
	@Override
	public void setTag(int id, Object object) {
		if ((R.id.JNIOBJECTREF == id || R.id.SMFID == id) && getTextView() != null) {
			getTextView().setTag(id, object);
		}
		super.setTag(id, object);
	}

	
	/**
	 * Builds the only child, the text view at index 0 that getTextView depends on. The child fills
	 * the layout with 10 px horizontal and 2 px vertical padding.
	 */
	public SpTicker(final SpratAndroidActivity spratAndroid) {
		super(spratAndroid);
		this.spratAndroid = spratAndroid;
		
		setHorizontalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		
		setFocusable(false);

		final AutoFontSizeTextView view = new AutoFontSizeTextView(spratAndroid);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
				);
		view.setLayoutParams(layoutParams);
		view.setPadding(10, 2, 10, 2);
		addView(view);
		// The detectors are created through runOnUiThread. On the UI thread that runs at once;
		// from another thread it is posted, so gd and sgd stay null until it runs.
		spratAndroid.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				sgd = new ScaleGestureDetector(spratAndroid, SpTicker.this);
				// This deprecated constructor takes the listener only; onFling and the other
				// OnGestureListener methods below receive its callbacks.
				gd = new GestureDetector(SpTicker.this);
				gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
					
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						return false;
					}
					
					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						return false;
					}
					
					// Reports event 60 for the first registered "tap" gesture, whatever its
					// requiredTaps value. It stores the event time of the second tap's down event
					// for the onTouchEvent comparison. Returning false tells the detector the tap
					// was not consumed.
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						
						for (int i = 0; i < gestures.size(); i++) {
							if(gestures.get(i).getGestureType().contentEquals("tap")) {
									JSONObject jsobj = new JSONObject();
									try {
										jsobj.put("tap", gestures.get(i).toString());
										jsobj.put("id", gestures.get(i).getId());
										jsobj.put("gestureType", gestures.get(i).getGestureType());
										jsobj.put("direction", gestures.get(i).getDirection());
										jsobj.put("requiredTouches", gestures.get(i).getRequiredTouches());
										jsobj.put("requiredTaps", gestures.get(i).getRequiredTaps());
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									spratAndroid.fireNativeEvent(60, jsobj.toString(), jniEventRef);
									gestureEventTime = e.getEventTime();
								break;
							}
						}
						return false;
					}
				});
			}
		});
		
		// On API 21+, removes any state-list animator so press and other state changes do not
		// animate this view's properties.
		if(android.os.Build.VERSION.SDK_INT >= 21 )
			setStateListAnimator(null);
		
	}



	/**
	 * Runs on the UI thread. It first widens the child to the measured text width plus its
	 * paddings, so the child can be wider than the ticker. Scroll offsets relative to the child
	 * are measured against that width.
	 */
	@Override
	public void setTextValue__N(final String _text) {
		spratAndroid.runOnUiThread(new Runnable() {
			public void run() {
				String text = _text;
				// Measured with the font fields stored by setForeground__N, so foreground must be
				// set before text for the width to match.
				int[] params = AndroidUI
						.calculateMinWidth__N(text, fontName, fontFamilyName,
								fontSize, bold, italic);
				int width = params[0] + getTextView().getPaddingLeft() + getTextView().getPaddingRight();
				AbsoluteLayout.LayoutParams l = (AbsoluteLayout.LayoutParams) getTextView().getLayoutParams();
				l.width = width;
				getTextView().setLayoutParams(l);
				// Folds every line break into a space so the ticker stays on one line, e.g.
				// "a\r\nb\rc" becomes "a b c".
				text = text.replace("\r\n", "\n").replace('\r', '\n')
						.replace("\n", " ");

				if (AndroidUI.isArabic(text)) {
					text = ArabicUtilities.reshapeSentence(text);
					isArabic = true;
				} else {
					isArabic = false;
				}
				// Nothing happens when the normalized text equals currentText. A pending text that
				// matches newText does not restart the transition. If a fade is already running,
				// the later text only replaces newText, and the fade's end shows whichever text is
				// pending then.
				if (!text.equals(currentText)) {
					currentText = text;
					if (!text.equals(newText)) {
						newText = text;
						animateTransition();
					}
				}
			}
		});
	}

	/**
	 * Ignored until transitionEnds has passed. With no animation on the child, the pending values
	 * are applied directly and onLayout starts scrolling. Otherwise the current animation gets a
	 * 500 ms fade, and the new text appears when that fade ends.
	 */
	private void animateTransition() {
		long timeMillis = System.currentTimeMillis();
		if (timeMillis >= transitionEnds) {
			AutoFontSizeTextView textView = getTextView();
			Animation oldAnim = textView.getAnimation();
			if (oldAnim != null) {
				transitionEnds = timeMillis + TRANSITION_TIME;
				setTransform(textView, oldAnim);
			} else {
				setNewParameters();
			}
		}

	}

	/**
	 * For a TranslateAnimation, it continues the slide at the same speed for up to 500 ms while
	 * fading. Example: beg 1000, duration 5000, timeBeg 3500 gives a fraction of 0.5 for partBegX
	 * and, with timeEnd 4000, 0.6 for partEndX. If the old pass ends within the window, e.g. end
	 * 3800, the slide runs to endX for 300 ms. For an AnimationSet, such as the one
	 * animateTextScrolling starts, only the fade is added to the running set.
	 */
	private void setTransform(AutoFontSizeTextView textView, Animation anim) {
		if (anim instanceof TranslateAnimation) {
			TranslateAnimation trans = (TranslateAnimation) anim;

			long timeBeg = AnimationUtils.currentAnimationTimeMillis();
			// Difference between the wall clock and the animation clock; it is added to the times
			// passed to getX.
			long offsetSystem = System.currentTimeMillis() - timeBeg;

			long timeEnd = timeBeg + TRANSITION_TIME;

			long beg = trans.getStartTime();
			long end = beg + trans.getDuration();

			float endX = getX(trans, beg + offsetSystem);
			float begX = getX(trans, end + offsetSystem);
			float lenX = endX - begX; // go backward
			AnimationSet set = new AnimationSet(false);
			set.setFillEnabled(true);
			set.setFillAfter(true);
			set.setFillBefore(false);

			if (timeEnd <= end) {
				float partBegX = begX + (timeBeg - beg) * lenX
						/ trans.getDuration();
				float partEndX = begX + (timeEnd - beg) * lenX
						/ trans.getDuration();
				set.addAnimation(createPartialAnimation(partBegX, partEndX,
						timeBeg, 0, TRANSITION_TIME));
			} else {
				long timeOver = timeEnd - end;
				float partBegX = begX + (timeBeg - beg) * lenX
						/ trans.getDuration();
				set.addAnimation(createPartialAnimation(partBegX, endX,
						timeBeg, 0, TRANSITION_TIME - timeOver));

			}

			addFadeToAnimation(timeBeg, set);
			textView.clearAnimation();
			textView.startAnimation(set);
		} else if (anim instanceof AnimationSet) {
			AnimationSet set = (AnimationSet) anim;
			long timeBeg = AnimationUtils.currentAnimationTimeMillis();
			addFadeToAnimation(timeBeg, set);
		}
	}

	/**
	 * The alpha animation goes from 1 to 0 and fills after, so the text stays invisible until the
	 * end listener swaps in the new text. animateTextScrolling then clears the animation and
	 * starts the next scroll.
	 */
	private void addFadeToAnimation(long timeBeg, AnimationSet set) {
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(TRANSITION_TIME);
		alpha.setStartTime(timeBeg);
		alpha.setFillEnabled(true);
		alpha.setFillAfter(true);
		alpha.setFillBefore(false);
		set.addAnimation(alpha);

		Animation.AnimationListener listener = new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				setNewParameters();
				animateTextScrolling();
			}
		};
		alpha.setAnimationListener(listener);

	}

	/**
	 * Applies whatever text and rate are pending. A pending text also queues the current rate, so
	 * duration is recomputed for the new text.
	 */
	void setNewParameters() {
		AutoFontSizeTextView textView = getTextView();
		if (newText != null) {
			// The color is saved only when it is not already transparent. Otherwise a second swap
			// before the restore would store TRANSPARENT and lose the real color.
			if (textView.getTextColors().getDefaultColor() != Color.TRANSPARENT)
				currentColor = textView.getTextColors().getDefaultColor();
			getTextView().setTextColor(Color.TRANSPARENT);
			textView.setText(newText);
			newText = null;
			if (this.newRefreshRate == null)
				this.newRefreshRate = this.currentRefreshRate;
		}

		// A pending rate of 0 leaves duration unchanged. That only happens when currentRefreshRate
		// is still its initial 0, because setRefreshRate__N stores at least 1.
		if (newRefreshRate != null && newRefreshRate != 0) {
			int length = Math.max(30, textView.getText().length());
			Typeface tf = textView.getTypeface();
			if (tf != null) {
				Paint mPaint = new Paint();
				mPaint.setStrokeWidth(5);
				mPaint.setStrokeCap(Paint.Cap.ROUND);
				mPaint.setTextSize(fontSize);
				mPaint.setTypeface(tf);
				CharSequence s = textView.getText();
				float wid = mPaint.measureText(s, 0, s.length());
				if (wid < width) {
					length = (int) (width * s.length() / wid) + 5;
				}
			}
			// Example: a rate of 100 gives 5000 ms per pass.
			duration = newRefreshRate * 50;
			this.newRefreshRate = null;

			textView.invalidate();
		}

	}

	/**
	 * Makes a linear, x-only slide with an explicit start time, so it lines up with the fade's
	 * timeBeg. A start offset is applied only when positive, and the duration is raised to at
	 * least 100 ms.
	 */
	private static TranslateAnimation createPartialAnimation(float begX,
			float endX, long start, long off, long dur) {
		TranslateAnimation anim = new TranslateAnimation(begX, endX, 0f, 0f);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		anim.setFillBefore(false);
		anim.setInterpolator(new LinearInterpolator());
		anim.setStartTime(start);
		if (off > 0)
			anim.setStartOffset(off);
		anim.setDuration(Math.max(dur, 100));
		return anim;
	}

	/**
	 * Samples the animation at the given time and returns its x translation (matrix index 2 holds
	 * the x translation). This advances the animation's state the same way drawing does.
	 */
	private static float getX(TranslateAnimation trans, long time) {
		Transformation t = new Transformation();
		trans.getTransformation(time, t);
		Matrix matrix = t.getMatrix();
		float[] values = new float[9];
		matrix.getValues(values);
		float begX = values[2];
		return begX;
	}

	/**
	 * Restarts scrolling when nothing is pending and the child has no animation, or whenever this
	 * view's bounds changed, so a resize starts the scroll from the beginning.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (newText == null && getTextView().getAnimation() == null || changed) {
			animateTextScrolling();
		}
	}

	/**
	 * Example: with a parent 400 px wide and a child 900 px wide, the text starts at x = 400, just
	 * past the right edge, and moves to -900, fully off the left. It does this in duration ms and
	 * repeats forever. With isArabic it runs from -600 to 1350, moving right.
	 */
	void animateTextScrolling() {
		final AutoFontSizeTextView textView = getTextView();
		// Resets arriving after the set has started are ignored, so a running scroll is not
		// rewound.
		AnimationSet set = new AnimationSet(false) {

			@Override
			public void reset() {
				if (!hasStarted())
					super.reset();
			}
		};
		set.setFillEnabled(true);
		set.setFillAfter(true);
		set.setFillBefore(false);

		float fromX = 1f;
		float toX = -1f;
		if (isArabic) {
			fromX = -1.5f;
			toX = 1.5f;
		}
		Animation anim;

		anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);

		setAnimParameters(anim, duration);

		Animation.AnimationListener listener = new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				// After 10 ms, copies this layout's alpha onto the child (API 11+). The child's
				// alpha is kept separately from the container's.
				getTextView().postDelayed(new Runnable() {

					public void run() {
						AutoFontSizeTextView text = getTextView();
						if (android.os.Build.VERSION.SDK_INT >= 11)
							text.setAlpha(getAlpha());
					}
				}, 10);

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {

			}

		};
		anim.setAnimationListener(listener);
		set.addAnimation(anim);
		textView.clearAnimation();
		// The color saved in setNewParameters is restored here, but only while the text is still
		// transparent.
		if (textView.getTextColors().getDefaultColor() == Color.TRANSPARENT)
			textView.setTextColor(currentColor);
		textView.startAnimation(set);
	}

	@Override
	public String getTextValue__N() {
		return this.getTextView().getText().toString();
	}

	/**
	 * Index 0 is the text view added in the constructor. The method returns null only before that
	 * addView.
	 */
	private AutoFontSizeTextView getTextView() {
		AutoFontSizeTextView textView = (AutoFontSizeTextView) getChildAt(0);
		return textView;
	}
	

	/**
	 * Linear, restarting, infinite animation. Negative durations become 0.
	 */
	private static void setAnimParameters(Animation anim, int duration) {
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(Math.max(duration, 0));
		anim.setRepeatMode(Animation.RESTART);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setFillEnabled(false);
	}

	/**
	 * Only runs when both touch flags are set; otherwise it returns false and the event goes to
	 * the parent. The velocity tracker is kept only while gestures are registered, because onScale
	 * is its only reader.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		if (this.touchEnable && this.parentTouchEnable) {
			final int action = ev.getAction();
			final int y = (int) ev.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (mVelocityTracker == null && gestures.size() > 0) {
					// Retrieve a new VelocityTracker object to watch the
					// velocity of a movement.
					mVelocityTracker = VelocityTracker.obtain();
				} else if (gestures.size() > 0) {
					// Reset the velocity tracker back to its initial state.
					mVelocityTracker.clear();
				}
				// Add a user's movement to the tracker.
				if (gestures.size() > 0)
					mVelocityTracker.addMovement(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (gestures.size() > 0) {
					if (mVelocityTracker == null) {
						// Retrieve a new VelocityTracker object to watch the
						// velocity of a movement.
						mVelocityTracker = VelocityTracker.obtain();
					}
					mVelocityTracker.addMovement(ev);
					// Velocity in pixels per second, read later by onScale.
					mVelocityTracker.computeCurrentVelocity(1000);
					
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// After recycle, the tracker is dropped so it is not recycled twice or read in
				// onScale.
				if (!isVelocityTrackerRecycled && mVelocityTracker != null) {
					// Return a VelocityTracker object back to be re-used by others.
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				break;
			}
			// The detectors are fed only while gestures exist, and the scale detector only while
			// pinch is enabled. The result is true if any of the two detectors or the base view
			// handled the event.
			boolean gResult = false, pResult = false;
			if (gestures.size() > 0) {
				gResult = gd.onTouchEvent(ev);
				if (isPinchEnabled())
					pResult = sgd.onTouchEvent(ev);
			}
			final boolean tResult = super.onTouchEvent(ev);

			if( jniEvents != null ){
				// Touch-end event 90 is sent on ACTION_UP unless a gesture carried this event's
				// time. Coordinates are shifted by this view's left and top, so they are in parent
				// space; left/x and top/y carry the same values.
				if(jniEvents.isEnableOnTouchEndEvent() && ev.getAction() == MotionEvent.ACTION_UP && (gestureEventTime != ev.getEventTime())){
					JSONObject js = new JSONObject();
					try {
						js.put("left", ev.getX() + this.getLeft());
						js.put("top", ev.getY() + this.getTop());
						js.put("x", ev.getX() + this.getLeft());
						js.put("y", ev.getY() + this.getTop());
					} catch (JSONException e) {
					}
					spratAndroid.fireNativeEvent(90, js.toString(), jniEventRef);
				}
			}

			result = gResult || tResult || pResult;
		}

		return result;
	}

	private boolean touchEnable;
	private boolean parentTouchEnable;
	/**
	 * Both flags are set by enableTouch__N and both must be true for onTouchEvent to act.
	 */
	@Override
	public void setPosition__N(int left, int top, int width, int height,
			int right, int bottom) {
		// The width is kept for setNewParameters. Example: width 500 gives a minimum horizontal
		// swipe of 100 px and a maximum off-path of 550 px.
		this.width = width;

		AndroidUI.setPosition(this, left, top, width, height, right, bottom);
		SWIPE_HORIZONTAL_MIN_DISTANCE = (int) (width * 0.2);
		SWIPE_VERTICAL_MIN_DISTANCE = (int) (height * 0.2);

		SWIPE_HORIZONTAL_MAX_OFF_PATH = (int) (width * 1.1);
		SWIPE_VERTICAL_MAX_OFF_PATH = (int) (height * 1.1);
	}

	@Override
	public void setVisible__N(boolean visible, boolean touchEnabled,
			boolean hasParent) {
		AndroidUI.setVisible(this, visible, touchEnabled, hasParent);
	}

	@Override
	public void setElevation__N(float value) {
		AndroidUI.setElevation(this, value);
	}

	
	@Override
	public void resetZ__N(float alpha) {
		setRippleEffectEnabled(this, false);
		AndroidUI.resetZ(this, alpha);
		getTextView().setAlpha(alpha);
		
	}
	
	@Override
	public void enableEvent__N(final long _jni, final int eventType) {
		this.jniEventRef = _jni;
		if (_jni != -1) {
			jniEvents = androidUi.createEventHandler(
					spratAndroid, this, jniEvents, _jni, eventType);
		}
		
	}
	
	
	@Override
	public void enableTouch__N(final boolean touchEnable, final boolean parentTouchEnable) {
		this.parentTouchEnable = parentTouchEnable;
		this.touchEnable = touchEnable;
		jniEvents = androidUi.enableTouch(this,
				jniEvents, touchEnable && parentTouchEnable);
	}

	

	/**
	 * The new background replaces any ripple. setRippleEffectEnabled then wraps the new background
	 * again if the ripple was enabled.
	 */
	@Override
	public void setBackground__N(boolean borderTransparent, float alpha, float rounded, float lineWidth, int normalFillColor, int normalStroke, int pressedFillColor, int pressedStrokeColor, int horMar, int verMar) {

		AndroidUI.setBackground(this, normalFillColor, normalStroke,
				borderTransparent, alpha, rounded, lineWidth, horMar, verMar);
		setRippleEffectEnabled(this, rippleEnabled);
	}

	/**
	 * Acts only when the rate changes. Because currentRefreshRate starts at 0, an initial call
	 * with 0 does nothing. The pending rate is raised to at least 1, e.g. 0 after 100 queues 1,
	 * which gives a 50 ms pass.
	 */
	@Override
	public void setRefreshRate__N(final int refresh_rate) {
		if (currentRefreshRate != refresh_rate) {
			currentRefreshRate = refresh_rate;
			newRefreshRate = Math.max(1, refresh_rate);
			animateTransition();
		}
		
	}

	/**
	 * Stores font name, family, size and style for the width measurement in setTextValue__N and
	 * the Paint in setNewParameters. Horizontal alignment 0 and multiline, scroll bars and
	 * auto-size set to false keep the child on one line.
	 */
	@Override
	public void setForeground__N(String pFontFamily, String fontFamilyName, int textColor, int disableTextColor, int textAlignmentHorizontal, int textAlignmentVertical, float fontSize,float minFontSize, boolean multiline, boolean scrollBars, boolean isLink, boolean autoSize, boolean isBold, boolean isItalic, boolean isUnderlined, float textAlpha, boolean strikeThrough) {
		this.fontSize = fontSize;
		this.fontName = pFontFamily;
		this.fontFamilyName =  fontFamilyName;
		this.bold = isBold;
		this.italic = isItalic;
		AutoFontSizeTextView textView = getTextView();
		Typeface tf = spratAndroid.getFont(fontName, fontFamilyName,
				isItalic, isBold);
		AndroidUI.setForeground(textView, tf, textColor,
				disableTextColor, 0,
				textAlignmentVertical, fontSize, minFontSize ,
				false, false, isLink, false,
				isUnderlined, textAlpha,	false,false);
		AndroidUI.setTextStyle(textView, isBold, isItalic, isUnderlined);
	}

	/**
	 * Resets the child's alpha to 1 before animating this view.
	 */
	@Override
	public void animate__N(long uiObject, String animationName,
			String showOrHide, int easing, int alphaDur, long _jniObjectPtr) {
		getTextView().setAlpha(1);
		AndroidUI.animate(this, uiObject, animationName,
				showOrHide, easing, alphaDur, _jniObjectPtr);
	}

	@Override
	public void revealAnimate__N(long uiObject, String property, int revealCenterX, int revealCenterY, int from, int to, long _jniObjectPtr) {
		AndroidUI.revealAnimate(this, uiObject, property, revealCenterX, revealCenterY, from, to,
				_jniObjectPtr);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}



	/**
	 * Rejects flings whose vertical or horizontal travel exceeds the off-path limits. It then
	 * allows only the dominant axis; equal travel keeps both. The first branch that matches sends
	 * event 504, 502, 501 or 503 for left, right, up or down. Example: x from 300 to 150 with a
	 * minimum of 100 and velocityX -800 reports a left swipe if one is registered. JSON errors are
	 * dropped, and the method returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_VERTICAL_MAX_OFF_PATH || Math.abs(e1.getX() - e2.getX()) > SWIPE_HORIZONTAL_MAX_OFF_PATH)
	            return false;

			
			boolean leftSwipe = false, rightSwipe = false, upSwipe = false, downSwipe = false;

			int leftIndex = -1, rightIndex = -1, upIndex = -1, downIndex = -1;

			// Later entries overwrite earlier ones, so the last registered gesture for each
			// direction is the one reported.
			for (int i = 0; i < gestures.size(); i++) {
				if(gestures.get(i).getGestureType().contentEquals("swipe")){
					if (gestures.get(i).getDirection().contentEquals("left")) {
						leftSwipe = true;
						leftIndex = i;
					} else if (gestures.get(i).getDirection().contentEquals("right")) {
						rightSwipe = true;
						rightIndex = i;
					} else if (gestures.get(i).getDirection().contentEquals("up")) {
						upSwipe = true;
						upIndex = i;
					} else if (gestures.get(i).getDirection().contentEquals("down")) {
						downSwipe = true;
						downIndex = i;
					}	
				}
			}
			final float xDiff = Math.abs(e1.getX() - e2.getX());
			final float yDiff = Math.abs(e1.getY() - e2.getY());
			if (xDiff > yDiff) {
				upSwipe = false;
				downSwipe = false;
			} else if (yDiff > xDiff) {
				leftSwipe = false;
				rightSwipe = false;
			}
			
			if (e1.getX() - e2.getX() > SWIPE_HORIZONTAL_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && leftSwipe) {
				JSONObject jsobj = new JSONObject();
				jsobj.put("swipe_left", gestures.get(leftIndex).toString());
				jsobj.put("id", gestures.get(leftIndex).getId());
				jsobj.put("gestureType", gestures.get(leftIndex).getGestureType());
				jsobj.put("direction", gestures.get(leftIndex).getDirection());
				jsobj.put("requiredTouches", gestures.get(leftIndex).getRequiredTouches());
				jsobj.put("requiredTaps", gestures.get(leftIndex).getRequiredTaps());
				spratAndroid.fireNativeEvent(504, jsobj.toString(), jniEventRef);
				gestureEventTime = e2.getEventTime();
			// left to right swipe
			} else if (e2.getX() - e1.getX() > SWIPE_HORIZONTAL_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && rightSwipe) {
				JSONObject jsobj = new JSONObject();
				jsobj.put("swipe_right", gestures.get(rightIndex).toString());
				jsobj.put("id", gestures.get(rightIndex).getId());
				jsobj.put("gestureType", gestures.get(rightIndex).getGestureType());
				jsobj.put("direction", gestures.get(rightIndex).getDirection());
				jsobj.put("requiredTouches", gestures.get(rightIndex).getRequiredTouches());
				jsobj.put("requiredTaps", gestures.get(rightIndex).getRequiredTaps());
				spratAndroid.fireNativeEvent(502, jsobj.toString(), jniEventRef);
				gestureEventTime = e2.getEventTime();
			// bottom to top
			} else if (e1.getY() - e2.getY() > SWIPE_VERTICAL_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY && upSwipe) {
				JSONObject jsobj = new JSONObject();
				jsobj.put("swipe_up", gestures.get(upIndex).toString());
				jsobj.put("id", gestures.get(upIndex).getId());
				jsobj.put("gestureType", gestures.get(upIndex).getGestureType());
				jsobj.put("direction", gestures.get(upIndex).getDirection());
				jsobj.put("requiredTouches", gestures.get(upIndex).getRequiredTouches());
				jsobj.put("requiredTaps", gestures.get(upIndex).getRequiredTaps());
				spratAndroid.fireNativeEvent(501, jsobj.toString(), jniEventRef);
				gestureEventTime = e2.getEventTime();
			// top to bottom
			} else if (e2.getY() - e1.getY() > SWIPE_VERTICAL_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY && downSwipe) {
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
		} catch (Exception e) {
		}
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



	/**
	 * Any gesture with the same id is removed first, so adding acts as a replace. The event
	 * handler is rebuilt with touch-end reports off while gestures exist. A pinch added here
	 * becomes gesturePinchIndex.
	 */
	@Override
	public void addGesture__N(String gestureId, String gestureType,
			String gestureDirection, int gestureRequiredTouches,
			int gestureRequiredTaps) {
		removeGesture__N(gestureId);
		gestures.add(new GestureParams(gestureId,gestureType,gestureDirection,gestureRequiredTouches,gestureRequiredTaps));
		if (gestures.size() > 0) {
			jniEvents = androidUi.createEventHandler(
					spratAndroid, this, jniEvents, 0, (int) jniEventRef);
			jniEvents.disableOnTouchEndEvent();
			if(gestureType.equals("pinch")) {
				gesturePinchIndex = gestures.size() - 1;
				setPinchEnabled(true);
			}
		}
	}


	/**
	 * Null or empty ids are ignored. Only the first entry with the id is removed.
	 * gesturePinchIndex is then recomputed, and the last remaining pinch wins. When the list is
	 * empty, the handler is rebuilt with -1 and touch-end reports are turned back on.
	 */
	@Override
	public void removeGesture__N(String gestureId) {
		
		if(gestureId == null || gestureId.length() == 0) return;
		int index = -1;
		for (int i = 0; i < gestures.size(); i++) {
			if(gestureId.contentEquals(gestures.get(i).getId())){
				index = i;
				break;
			}
		}
		if(index != -1) {
			gesturePinchIndex = -1;
			if(gestures.get(index).getGestureType().equals("pinch")) {
				setPinchEnabled(false);
				gestures.remove(index);
			}else{
				gestures.remove(index);
			}
			for (int i = 0; i < gestures.size(); i++) {
				if(gestures.get(i).getGestureType().equals("pinch")) {
					gesturePinchIndex = i;
					setPinchEnabled(true);
				}
			}
		}
		if (gestures.size() == 0){
			jniEvents = androidUi.createEventHandler(
					spratAndroid, this, jniEvents, 0, -1);
			jniEvents.enableOnTouchEndEvent();
		}
	}

	/**
	 * Velocity is the magnitude of the last computed tracker velocity, e.g. 300 and 400 give 500,
	 * or 0 with no tracker. Event 515 is sent on every scale step. Returning false makes the
	 * detector keep accumulating, so the scale factor is measured from the span where scaling
	 * began.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float velocity = 0.0f;
		if (!isVelocityTrackerRecycled && mVelocityTracker != null) {
			velocity = (float) Math.sqrt((Math.pow(
					(double) mVelocityTracker.getXVelocity(), 2) + Math.pow(
					(double) mVelocityTracker.getYVelocity(), 2)));
		}
		JSONObject js = new JSONObject();
		try {
			js.put("velocity", velocity);
			js.put("scale", detector.getScaleFactor());
			if(gesturePinchIndex != -1)
				js.put("id", gestures.get(gesturePinchIndex).getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		spratAndroid.fireNativeEvent(515, js.toString(), jniEventRef);
		return false;
	}

	/**
	 * Returning false stops the detector from starting a scale gesture while pinch is off.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return isPinchEnabled();
	}

	/**
	 * Records the end time for the touch-end comparison in onTouchEvent.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		gestureEventTime = detector.getEventTime();
	}
	
	@Override
	public boolean isPinchEnabled() {
		return pinchEnabled;
	}

	@Override
	public void setPinchEnabled(boolean value) {
		this.pinchEnabled = value;
	}

	@Override
	public void setHtmlTextValue__N(String value) {
	}

	@Override
	public void setRippleEffectColor__N(final int color) {
		setRippleEffectColor(color);
	}

	@Override
	public void setRippleEffectEnabled__N(final boolean value) {
		setRippleEffectEnabled(this , value);
		rippleEnabled = value;
	}

	@Override
	public void setRippleEffectMask__N(final String maskImage) {
		setRippleEffectMask(maskImage);
	}
	
	/**
	 * Example: 0x112233 gives R 0x11, B 0x330000 and G 0x2200, so newColor is 0xFF332211. The
	 * color only takes effect when setRippleEffectEnabled next builds a RippleDrawable.
	 */
	@SuppressLint("NewApi")
	void setRippleEffectColor(final int color) {
		if(android.os.Build.VERSION.SDK_INT >= 21) {
			// full alpha, red and blue channels swapped
			int mainColor = 255;
			mainColor = mainColor << 24;
			int R = (color & 0xFF0000) >> 16;
			int B = (color & 0x0000FF) << 16;
			int G = (color & 0x00FF00); 
			int newColor = mainColor | R | B | G;
			int[][] states = new int[][] {
			        new int[] { android.R.attr.state_enabled}, // enabled
			    };
			int[] colors = new int[] {
					newColor,
			    };
			rippleColorState = new ColorStateList(states, colors);
		}
	}
	
	/**
	 * A RippleDrawable is built when none exists, there is no background, or the background is no
	 * longer the current ripple. The current background becomes its content and is saved for
	 * removeRipple. The color defaults to white if none was set, and the view is made clickable so
	 * it receives pressed states. The background is set through the UI thread.
	 */
	@SuppressLint("NewApi")
	void setRippleEffectEnabled(final View v, boolean value) {
		if(android.os.Build.VERSION.SDK_INT >= 21) {
				Drawable list = v.getBackground();
				if(value && (rippleDrawable == null || list == null ||
						(list != null && rippleDrawable != null && !list.equals(rippleDrawable)))) {
					if(rippleColorState == null) {
						int[][] states = new int[][] {
						        new int[] { android.R.attr.state_enabled}, // enabled
						    };
	
						int[] colors = new int[] {
								android.graphics.Color.WHITE,
						    };
						rippleColorState = new ColorStateList(states, colors);
					}
					rippleDrawable = new RippleDrawable(rippleColorState, list , rippleMask);
					rippleContent = list;
					SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							v.setBackground(rippleDrawable);
							v.setClickable(true);
						}
					});
				} else if(!value && rippleDrawable != null) {
					androidUi.removeRipple(v, rippleDrawable, rippleContent);
				}
		}
	}
	
	/**
	 * A null name clears the mask. Names with the prefix, and all names on an emulator, are loaded
	 * as bitmaps. Otherwise the name is cut at its first '.' and lowercased to find a drawable,
	 * e.g. "Mask_Round.png" becomes "mask_round". An empty name or an unknown resource leaves the
	 * mask unchanged. The mask is used the next time a ripple is built.
	 */
	@SuppressLint("NewApi")
	void setRippleEffectMask(final String maskImage) {
		if(maskImage == null) 
			rippleMask = null;
		else {
			boolean fromNetwork = false;
			if (maskImage.startsWith("temp_adwnMx_")) {
				fromNetwork = true;
			}
			if (!fromNetwork && !SpratAndroidActivity.getInstance().isemulator) {
				String maskImageSplit = maskImage;
				if (maskImageSplit.length() > 0) {
					if (maskImageSplit.contains(".")) {
						maskImageSplit = maskImageSplit.substring(0,
								maskImageSplit.indexOf('.'));
					}
					maskImageSplit = maskImageSplit.toLowerCase();
					Context context = SpratAndroidActivity.getInstance();
					int id = context.getResources().getIdentifier(maskImageSplit,
							"drawable", context.getPackageName());
					if (id != 0)
						rippleMask = SpratAndroidActivity.getInstance().getResources().getDrawable(id);
				}
			} else {
				Bitmap iconBitmap = SpratAndroidActivity.getInstance().getBitmap(maskImage);
				if (iconBitmap != null) {
					rippleMask = new BitmapDrawable(iconBitmap);
				}
			}
		}
	}

	/**
	 * Returns this view's own flag only, not the parent's.
	 */
	@Override
	public boolean getTouchEnabled() {
		return touchEnable;
	}


	/**
	 * Looks up an id resource with this name in the app package. Resources.getIdentifier returns 0
	 * when there is none, and the view then gets id 0.
	 */
	@Override
	public void setAccessibilityIdentifier__N(String accessibilityID) {
		this.setId(getResources().getIdentifier(accessibilityID,"id", spratAndroid.getPackageName()));
	}

}
