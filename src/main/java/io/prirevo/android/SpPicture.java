/*
 * Shows one image inside a FrameLayout and loads its bitmap either on the calling thread or
 * through a background AsyncTask. It places the bitmap with an image matrix chosen by a draw mode
 * and draw position, and lets the user pan it, pinch-zoom it and double-tap it back to where it
 * started. The __N entry points hand most view work to the UI thread, and results go back to
 * native code as events tagged with eventJniRef, with zoom changes reported through
 * notifyZoomLevel. The matrix field is written by setImagePosition, setZoomLevel__N, onTouchEvent
 * and the posted animation runnables. setImagePosition records the initial scroll and zoom that
 * the later zoom math divides by. Registered gestures drive the GestureDetector and
 * ScaleGestureDetector callbacks, which fire tap, swipe and pinch events.
 */
package io.prirevo.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import io.prirevo.walks.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the AndroidUI capability interfaces so the shared AndroidUI helper can position,
 * animate and wire events for this view. It is also its own gesture and scale-gesture listener.
 */
public class SpPicture extends FrameLayout implements AndroidUI.WithGeometry, AndroidUI.WithBitmap, AndroidUI.WithEvents, AndroidUI.WithAnimatable, AndroidUI.WithEffects, AndroidUI.WithGesture, GestureDetector.OnGestureListener, AndroidUI.WithWeakHolder, ScaleGestureDetector.OnScaleGestureListener, AndroidUI.WithAccessibilityIdentifier {
	
	/**
	 * A single helper instance is shared by every picture, so it must not hold per-view state for
	 * this class.
	 */
	private static AndroidUI androidUi = new AndroidUI();
	/**
	 * Child view that fills the frame; every drawable, scale type and image matrix change in this
	 * class targets it.
	 */
	private ImageView imageView;
	/**
	 * The bitmap last decoded for normalPath. The worker task reuses it when asked for the same
	 * path, cancelTask clears it, and a null value makes reloadForRepeatBox ask native code to
	 * reload.
	 */
	private Bitmap normalBitmap;
	private String normalPath;
	/**
	 * Reported back in the load-success and load-failure event payloads.
	 */
	private String originalSource;
	/**
	 * Last size received by setPosition__N; used to size the decoded bitmap and to place it in
	 * setImagePosition.
	 */
	private int height,  width;
	/**
	 * A value of -1 means not yet set, and setImagePosition then leaves the matrix at identity.
	 */
	private int drawMode = -1, drawPosition = -1;
	
	public boolean isInRepeatBox = false;
	/**
	 * Zoom bounds are ratios to initialZoomX, the scale left in the matrix by setImagePosition,
	 * and not absolute matrix scales.
	 */
	private double minZoomLevel = 0.1;
	private double maxZoomLevel = 5.0;
	
	/**
	 * 1 means the scale that setImagePosition produced; 2 means twice that scale.
	 */
	public double zoomLevel = 1;
	/**
	 * Handle passed to the native static methods; onPostExecute also compares it so a result
	 * decoded for an earlier binding is dropped.
	 */
	private long objectJniRef = 0;
	private SpratAndroidActivity spratActivity;
	private static native void notifyZoomLevel(long id, double zoomLevel);
	private static native void cancelTask(long id);
	/**
	 * When this is 1, animateChangeControl fades the view in after each image change.
	 */
	private int changingAnimation = -1;
	/**
	 * Dragging is refused while zoomLevel is below this value and the image still sits at its
	 * initial translation.
	 */
	private float scrollThreshold = 1f;
	/**
	 * Values for the mode field: no gesture, one-finger drag, or two-finger pinch.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * lastZoombeforeZero and zeroZoomLevel let setZoomLevel__N restore the last requested zoom on
	 * the call after one made while maxZoomLevel was 0.
	 */
	float lastZoombeforeZero;
	boolean zeroZoomLevel;
	/**
	 * Translation and scale read from the matrix at the end of setImagePosition; the double-tap
	 * reset and the zoom clamping measure against them.
	 */
	private float initialScrollX = 0f;
    private float initialScrollY = 0f;
    private float initialZoomX = 1f;
    private float initialZoomY = 1f;
    Matrix initialMatrix;
    private int pictureWidth = 0;
    private int pictureHeight = 0;
    /**
     * True for draw mode 3; with zoom and scroll both off, the image is then stretched with FIT_XY
     * and the matrix is not used.
     */
    private boolean isTileMode = false;
    /**
     * Fed with every down and move event; onScale reads its last computed velocity, and it is
     * recycled only on ACTION_CANCEL.
     */
    private VelocityTracker mVelocityTracker = null;
    
    /**
     * Defaults used until setPosition__N recomputes them from the view size.
     */
    private int SWIPE_HORIZONTAL_MIN_DISTANCE = 100;
    private int SWIPE_VERTICAL_MIN_DISTANCE = 100;
    private int SWIPE_HORIZONTAL_MAX_OFF_PATH = 1000;
    private int SWIPE_VERTICAL_MAX_OFF_PATH = 1000;
    private int SWIPE_THRESHOLD_VELOCITY = 200;
    private boolean isScrolling = false;
    private boolean isVelocityTrackerRecycled = false;
    private boolean pinchEnabled = false;
    
    /**
     * addGesture__N removes any entry with the same id first, so ids are unique. onDoubleTap uses
     * the first "tap" entry, while onFling keeps the last swipe entry for each direction.
     */
    public Vector<GestureParams> gestures = new Vector<GestureParams>();
    
    /**
     * Event time of the last fired gesture; onTouchEvent skips its touch-end event for an
     * ACTION_UP carrying the same time.
     */
    long gestureEventTime = -1;
    
	private static final int SWIPE_LEFT_TO_RIGHT = 0;
	private static final int SWIPE_UP_TO_DOWN = 1;
	private static final int SWIPE_RIGHT_TO_LEFT = 2;
	private static final int SWIPE_BOTTOM_TO_UP = 3;
	
	/**
	 * Passed to spratActivity.getBitmap so a repeat load of the same path fetches the bitmap
	 * again.
	 */
	private boolean overrideCache = false;
	/**
	 * True when the current image came through the background task or from a path with the
	 * temp_adwnMx_ prefix; cancelTask clears the image view only in that case.
	 */
	private boolean settingImageInTask = false;
	/**
	 * Set by cancelAnimatinOnce; the next setImage then loads on the calling thread, and
	 * animateChangeControl skips its next fade and resets the flag.
	 */
	private boolean cancelAnimationOnce;
	
	/**
	 * Read by setOutline__N: -1 outlines the whole view, -2 a square of the view width, -3 a
	 * square of the view height, and 0 uses drawableLeft/drawableTop with the bitmap size.
	 */
	private int drawableClipMode = 0; 
	
	/**
	 * Ripple state kept across image changes; setImage re-wraps each new drawable through
	 * setRippleEffectEnabled__N(rippleEnabled).
	 */
	private Drawable rippleDrawable = null;
	private ColorStateList rippleColorState = null;
	private Drawable rippleMask = null;
	private boolean rippleEnabled = false;
	
	/**
	 * Event handler built by AndroidUI; onTouchEvent reads it to decide whether to send the
	 * touch-end event.
	 */
	private AndroidUI.EventNativeBridge jniEvents;
	/**
	 * Row this view is bound to inside a repeat box; setImages__N ignores image requests tagged
	 * for another row.
	 */
	private int repeatBoxContainedRowIndex;
	/**
	 * Last alpha passed to setImages__N; setImage also stores it in the VIEW_ALPHA tag that the
	 * worker task and the fade read.
	 */
	private float alpha = 1f;
	/**
	 * Key built from the last setPosition__N arguments, so repeated identical layouts skip the UI
	 * work.
	 */
	private String positionHash = "";
	
	
	/**
	 * Builds the full-size image child and wires the gesture detectors. It must receive the
	 * activity, which serves as context, UI-thread runner and event sink.
	 */
	public SpPicture(SpratAndroidActivity act) {
		super(act);
		rippleDrawable = null;
		imageView = new ImageView(act);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		imageView.setVerticalFadingEdgeEnabled(true);
		imageView.setHorizontalFadingEdgeEnabled(true);
		// Fading edges 5 pixels long soften the image border when it is panned past the view edge.
		imageView.setFadingEdgeLength(5);
		overrideCache = false;
		spratActivity = act;
		normalPath = originalSource = null;
		
		
		addView(imageView);
		
		// The detectors are created inside a UI-thread runnable. The GestureDetector constructor
		// used here attaches to the calling thread's looper, and the UI thread is the one that
		// delivers the touch events.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				sgd = new ScaleGestureDetector(act, SpPicture.this);
				gd = new GestureDetector(SpPicture.this);
				gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						return false;
					}

					@Override
					public boolean onDoubleTap(final MotionEvent e) {
						// With no registered gestures and no zoom or scroll, a double tap does
						// nothing and is not consumed.
						if ((gestures.size() == 0) && !enableZoom && !enableScroll)
						{
							return false;
						}
						// A view inside a repeat box never resets or fires on double tap, even
						// with zoom enabled.
						if (!touchEnable || !parentTouchEnable || isInRepeatBox) {
							return false;
						}
						// Animates the image back to its initial placement; this needs a drawable
						// because its bounds are measured below.
						if ((enableZoom || enableScroll) && imageView.getDrawable() != null) 
						{
							/* Fade to original position */
							/* get current matrix */
				            matrix.reset();
				            // Copies the live image matrix because touch handling writes the view
				            // matrix and the shared matrix field in step.
				            matrix.set(imageView.getImageMatrix());
				            float[] mValues = new float[9];
				            final float[] imagePoint = new float[9];
				            Matrix inverted = new Matrix();

				            // get values
				            matrix.getValues(mValues);
				            
				            // The inverse maps the offset of the current translation from the
				            // initial one back into image space, and that point serves as the
				            // pre-translation origin of the animation.
				            matrix.invert(inverted);
				            
				            // Offset of the current translation from the initial one; for example,
				            // an initial scroll of 20 and a current translation of 80 give x = 60.
				            final float x = -initialScrollX + mValues[2];
				            final float y = -initialScrollY + mValues[5];

				            imagePoint[0] = x;
				            imagePoint[1] = y;

				            inverted.mapPoints(imagePoint);

				            // assign the temporary variables
				            final float scale = mValues[0];
				            final float translateX = x;
				            final float translateY = y;

				            // set the target scale and translation
				            final float targetScale = initialZoomX;
				            final float targetX;
				            final float targetY;
				            if (targetScale <= initialZoomX) {
				                // Scales the drawable bounds with the target transform and
				                // computes the offset that centres the result. For example, a
				                // 400-wide view and a 200-wide scaled image with left 0 give
				                // offsetX = 100.
				                RectF unfitted = new RectF(imageView.getDrawable().getBounds());
				            	matrix.reset();
				            	matrix.postTranslate( -imagePoint[0], -imagePoint[1]);
				            	matrix.postScale(targetScale, targetScale);
		    	                matrix.mapRect(unfitted);
	                            float horizontalDifference = (imageView.getWidth() - unfitted.width()) / 2f;
	                            float offsetX = horizontalDifference - unfitted.left;
	                            float verticalDifference = (imageView.getHeight() - unfitted.height()) / 2f;
	                            float offsetY = verticalDifference - unfitted.top;
		    	                targetX = offsetX;
				            	targetY = offsetY;
				            } else {
		    	                targetX = x;
		    	                targetY = y;
				            }
				            

							final Interpolator interpolator = new AccelerateDecelerateInterpolator();
							final long startTime = System.currentTimeMillis();
							// Duration is 100 ms times the ratio between the current and initial
							// scale, whichever way round. For example, 3x the initial scale gives
							// 300 ms, and half of it gives 200 ms.
							final long duration = (long) (100 * ((scale < initialZoomX) ? initialZoomX/scale : scale/initialZoomX));
				            
                            // Each posted frame computes elapsed time as a fraction, eases it,
                            // rebuilds the matrix from the start and end values, and reposts
                            // itself until the fraction reaches 1.
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    float t = (float) (System.currentTimeMillis() - startTime) / duration;
                                    if (t > 1f) {
                                        t = 1f;
                                    }
                                    float interPolatedRatio = interpolator.getInterpolation(t);

                                    float tempScale = scale + (targetScale - scale) * interPolatedRatio;
                                    float tempTranslateX = translateX + (targetX - translateX) * interPolatedRatio;
                                    float tempTranslateY = translateY + (targetY - translateY) * interPolatedRatio;

                                    // Rebuilding from reset on every frame keeps rounding errors
                                    // from earlier frames out of the result.
                                    matrix.reset();
                                    matrix.postTranslate(-imagePoint[0], -imagePoint[1]);
                                    matrix.postScale(tempScale, tempScale);
                                    matrix.postTranslate(tempTranslateX, tempTranslateY);
                                    imageView.setImageMatrix(matrix);
                                    if (t < 1f)
                                    	imageView.post(this);
                                }
                            });

				            // Native code is told the zoom is 1 as soon as the animation starts,
				            // before the frames finish.
				            notifyZoomLevel(objectJniRef, 1);
						}
						// Only the first registered tap gesture is reported. Its event time is
						// recorded so onTouchEvent does not also send a touch-end event for the
						// same ACTION_UP.
						boolean hasDouble = false;
						for (int i = 0; i < gestures.size(); i++) {
							if (gestures.get(i).getGestureType().contentEquals("tap")) {
								hasDouble = true;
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
								
								act.fireNativeEvent(60, jsobj.toString(), eventJniRef);
								gestureEventTime = e.getEventTime();
								break;
							}
						}
						// Both outcomes return false, so the detector never reports the double tap
						// as consumed.
						if (hasDouble) {
							return false;	
						} else {
							return false;
						}
					}

					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						if (e.getAction() == MotionEvent.ACTION_MOVE) {
							
						}
						else if (e.getAction() == MotionEvent.ACTION_UP) {
						}
						return false;
					}
					
				});
				
			}
		});
		
		// Removing the state list animators stops the default pressed-state elevation animation on
		// API 21 and later.
		if (Build.VERSION.SDK_INT >= 21) {
    		setStateListAnimator(null);
			imageView.setStateListAnimator(null);
    	}
	}
	
	public void setImageOriginalSource__N(String name) {
		originalSource = name;
	}
	
	private void animateImageZoom(float touchedX, float touchedY, float inversedDranslateX, float inversedDranslateY, final float scale, final float targetScale, final long duration) {
		final Interpolator interpolator = new AccelerateDecelerateInterpolator();
		final long startTime = System.currentTimeMillis();
        RectF unfitted = new RectF(imageView.getDrawable().getBounds());
        
    	matrix.reset();
    	matrix.postTranslate( -inversedDranslateX, -inversedDranslateY);
    	matrix.postScale(targetScale, targetScale);
        matrix.mapRect(unfitted);
        
        final float finalX = (initialScrollX - unfitted.left);
    	final float finalY = (initialScrollY - unfitted.top);
    	
    	imageView.post(new Runnable() {
			@Override
			public void run() {
				float t = (float) (System.currentTimeMillis() - startTime) / duration;
                if (t > 1f) {
                    t = 1f;
                }
                float interpolatedRatio = interpolator.getInterpolation(t);

                float tempScale = scale + (targetScale - scale) * interpolatedRatio;
                float tempTranslateX = touchedX + (finalX - touchedX) * interpolatedRatio;
                float tempTranslateY = touchedY + (finalY - touchedY) * interpolatedRatio;

                matrix.reset();
                matrix.postTranslate(-inversedDranslateX, -inversedDranslateY);
                matrix.postScale(tempScale, tempScale);
                matrix.postTranslate(tempTranslateX, tempTranslateY);
                imageView.setImageMatrix(matrix);
                if (t < 1f)
                	imageView.post(this);
			}
		});
	}
	
	@Override
	public Object getWeaksObjectFromTag__N() {
		Object temp = null;
		temp = getTag(R.id.WEAK_HOLDER);
		return temp;
	}
	
	/**
	 * Rebinding to another row cancels the pending load. cancel(false) lets a running decode
	 * finish, but AsyncTask then skips onPostExecute, and clearing task also fails the task ==
	 * this check there.
	 */
	public void setRepeatBoxContainedRowIndex__N(int index) {
		repeatBoxContainedRowIndex = index;
		if (task != null) {
			task.cancel(false);
			task = null;
		}
	}

	@Override
	public void setPosition__N(final int left, final int top, final int width, final int height, final int right, final int bottom)
    {
        // Each argument is mixed with fixed shifts and joined with commas; the string serves only
        // as an equality key. For example, width 16 becomes (16 >>> 16) | (16 << 16) = 1048576.
        String hasher = "";
        hasher += ((left >>> 0) | (left << 32)) + ",";
        hasher += ((top >>> 8) | (top << 24)) + ",";
        hasher += ((width >>> 16) | (width << 16)) + ",";
        hasher += ((height >>> 24) | (height << 8)) + ",";
        hasher += ((right >>> 0) | (right << 32)) + ",";
        hasher += ((bottom >>> 16) | (bottom << 16)) + ",";
        
        // Identical geometry returns before anything is posted to the UI thread.
        if (positionHash.contentEquals(hasher)) {
            return;
        }
        positionHash = hasher;
        
        SpratAndroidActivity.runUiOperation(new Runnable() {
			@Override
			public void run() {
				androidUi.setPosition(SpPicture.this, left, top, width, height, right, bottom);
				// A size change re-runs placement, because every draw position and the stretch and
				// fit modes depend on width and height.
				if (SpPicture.this.height != height || SpPicture.this.width != width) {
					SpPicture.this.height = height;
					SpPicture.this.width = width;
					setImagePosition(drawMode, drawPosition, false);
				}
				// A swipe must cover 20% of the view along its axis and may drift up to 110%
				// across it. For example, a 500-pixel-wide view needs 100 pixels horizontally and
				// allows 550 pixels of horizontal drift on a vertical swipe.
				SWIPE_HORIZONTAL_MIN_DISTANCE = (int) (width * 0.2);
				SWIPE_VERTICAL_MIN_DISTANCE = (int) (height * 0.2);
				SWIPE_HORIZONTAL_MAX_OFF_PATH = (int) (width * 1.1);
				SWIPE_VERTICAL_MAX_OFF_PATH = (int) (height * 1.1);
			}
        });
    }
	
	@Override
	public void setVisible__N(boolean visible, boolean enabled, boolean showOnTop)
	{
		androidUi.setVisible(this, visible, enabled, showOnTop);
	}
	
	@Override
	public void setElevation__N(float value)
  	{
		androidUi.setElevation(this, value);
    }

  	@Override
  	public void resetZ__N(float value)
  	{
	  	// The ripple is removed before the outline is cleared, so the image view goes back to the
	  	// plain drawable.
	  	setRippleEffectEnabled__N(false);
  		androidUi.resetZ(this, value);
  		if (Build.VERSION.SDK_INT >= 21) {
  			setOutlineProvider(null);
  			setClipToOutline(false);
  		}
    }

  	@Override
  	public void setRippleEffectColor__N(int color)
  	{
  		setRippleEffectColor(color);
    }

  	@Override
  	public void setRippleEffectEnabled__N(final boolean enabled)
  	{
        // Below API 21 this does nothing. Otherwise, on the UI thread, it wraps the current
        // drawable in a RippleDrawable, using a white enabled-state color when no color was set,
        // or unwraps it.
        if (Build.VERSION.SDK_INT >= 21) { 
        	spratActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rippleEnabled = enabled;
		            // actualDrawable is read when the runnable runs, so a setImage that ran just
		            // before is already included.
		            Drawable content = actualDrawable;
		        	if (enabled) {
		        		if (rippleColorState == null) {
			        		int[][] state = new int[][] {
			    				new int[] { android.R.attr.state_enabled}, // enabled
	
			    			};
		
			    			int[] color = new int[] {
			    			        Color.WHITE
		
			    			};
			    			
			    			rippleColorState = new ColorStateList(state, color);
		        		}
		        		
		        		rippleDrawable = new RippleDrawable(rippleColorState, content, rippleMask);
		        		imageView.setImageDrawable(rippleDrawable);
		        	} else if (rippleDrawable != null) {
		        		// The plain drawable is restored only if the ripple is still the one
		        		// shown, so an image set in the meantime is not overwritten.
		        		if (imageView.getDrawable() == rippleDrawable) {
		        			imageView.setImageDrawable(content);
		        		}
		        		rippleDrawable = null;
		        	}
		        	
				}
        	});
		}
    }

	@Override
	public void setRippleEffectMask__N(String mask)
	{
		setRippleEffectMask(mask);
	}
  	
	void setRippleEffectColor(int color)
	{
        if (Build.VERSION.SDK_INT >= 21) { 
        	// Forces full opacity and swaps the lowest and third bytes, so the input is read with
        	// red in its low byte. For example, 0x112233 becomes 0xFF332211.
        	int argb = (255 << 24) | ((color & 0xFF0000) >> 16) | ((color & 0xFF) << 16) | (color & 0xFF00);
            // Create custom RippleDrawable
    		int[][] state = new int[][] {
    			new int[] { android.R.attr.state_enabled}, // enabled
    		};

    		int[] colorInt = new int[] {
    			argb

    		};
    		
    		// The new color is used only when the next RippleDrawable is built in
    		// setRippleEffectEnabled__N; a ripple already shown keeps its color.
    		rippleColorState = new ColorStateList(state, colorInt);
        }
	}
	
	void setRippleEffectMask(String mask)
	{
		// A null mask clears the mask. An empty string changes nothing, and neither does a bitmap
		// or resource that cannot be found; the previous mask stays in those cases.
		if (mask == null) {
			rippleMask = null;
			return;
		}
		
	    boolean areaPictureTempPath = mask.startsWith("temp_adwnMx_");
		// Names with the temp prefix, and every name on an emulator, load as bitmaps through the
		// activity; all other names resolve as drawable resources.
		if(areaPictureTempPath || SpratAndroidActivity.getInstance().isemulator) {
	    	Bitmap iconBitmap = SpratAndroidActivity.getInstance().getBitmap(mask);  
		    if (iconBitmap != null){
		    	rippleMask = new BitmapDrawable(iconBitmap);
		    }
		} else if (mask.length() > 0) {
	    	
	    	// The name is cut at its first dot and lowercased to form a resource name; for
	    	// example, "Mask.PNG" becomes "mask" and "a.b.png" becomes "a".
	    	if (mask.contains(".")) {
				mask = mask.substring(0, mask.indexOf('.'));
			}
			
			mask = mask.toLowerCase();
			
			Context context = SpratAndroidActivity.getInstance();
			int id = context.getResources().getIdentifier(mask, "drawable", context.getPackageName());
			if (id != 0) {
				rippleMask = SpratAndroidActivity.getInstance().getResources().getDrawable(id);
			}
			
		}
	}
  	
  	/**
  	 * Clips the view to a rectangle, a rounded rectangle with radius value, or an oval (shapes 0,
  	 * 1 and 2) on API 21 and later. It returns early with no drawable or with shape -1, and
  	 * setImages__N clears the outline again on every image change.
  	 */
  	public void setOutline__N(final int shape, final int value)
  	{
        if (Build.VERSION.SDK_INT >= 21) { 
        	if (actualDrawable == null || shape == -1) {
        		return;
        	}

        	setClipToOutline(true);
        	setOutlineProvider(new ViewOutlineProvider() {
				
				@Override
				public void getOutline(View view, Outline outline) {

					// The fallback outline is clamped to the smaller of view size and bitmap size,
					// so a small image at the origin is clipped to its own bounds.
					int leftClip = getWidth();
					int topClip = getHeight();
					int bitmapLeft;
					int bitmapTop;
					if (actualDrawable.getBitmap().getWidth() < leftClip) {
						leftClip = actualDrawable.getBitmap().getWidth();
					}
					if (actualDrawable.getBitmap().getHeight() < topClip) {
						topClip = actualDrawable.getBitmap().getHeight();
					}
					
					// Within each shape the clip mode picks the area: -1 the whole view, -2 a
					// width-sized square, -3 a height-sized square, otherwise the bitmap rectangle
					// at its placement offset. Any other shape leaves the outline empty.
					switch (shape) {
					case 0: // Rect
						if (drawableClipMode == -1) {
        					outline.setRect(0, 0, getWidth(), getHeight());
        				} else if (drawableClipMode == -2){
        					outline.setRect(0, 0, getWidth(), getWidth());
        				} else if (drawableClipMode == -3){
        					outline.setRect(0, 0, getHeight(), getHeight());
        				} else if (drawableLeft == 0 && drawableTop == 0){
        					outline.setRect(0, 0, leftClip, topClip);
        				} else {
        					bitmapLeft = drawableLeft;
        					bitmapTop = drawableTop;
        					outline.setRect(bitmapLeft, bitmapTop, bitmapLeft + actualDrawable.getBitmap().getWidth(), bitmapTop + actualDrawable.getBitmap().getHeight());
        				}
						break;
					case 1: // Round Rect
						if (drawableClipMode == -1) {
        					outline.setRoundRect(0, 0, getWidth(), getHeight(), value);
        				} else if (drawableClipMode == -2){
        					outline.setRoundRect(0, 0, getWidth(), getWidth(), value);
        				} else if (drawableClipMode == -3){
        					outline.setRoundRect(0, 0, getHeight(), getHeight(), value);
        				} else if (drawableLeft == 0 && drawableTop == 0){
        					outline.setRoundRect(0, 0, leftClip, topClip, value);
        				} else {
        					bitmapLeft = drawableLeft;
        					bitmapTop = drawableTop;
        					outline.setRoundRect(bitmapLeft, bitmapTop, bitmapLeft + actualDrawable.getBitmap().getWidth(), bitmapTop + actualDrawable.getBitmap().getHeight(), value);
        				}
						break;
					case 2: // Oval
						if (drawableClipMode == -1) {
        					outline.setOval(0, 0, getWidth(), getHeight());
        				} else if (drawableClipMode == -2){
        					outline.setOval(0, 0, getWidth(), getWidth());
        				} else if (drawableClipMode == -3){
        					outline.setOval(0, 0, getHeight(), getHeight());
        				} else if (drawableLeft == 0 && drawableTop == 0){
        					outline.setOval(0, 0, leftClip, topClip);
        				} else {
        					bitmapLeft = drawableLeft;
        					bitmapTop = drawableTop;
        					outline.setOval(bitmapLeft, bitmapTop, bitmapLeft + actualDrawable.getBitmap().getWidth(), bitmapTop + actualDrawable.getBitmap().getHeight());
        				}
						break;

					default:
						break;
					}
					
					
				}
			});
        }
  	}
  	


	/**
	 * -1 means no event target; every fireNativeEvent call that passes a message string checks it
	 * first.
	 */
	public long eventJniRef = -1;
	
	@Override
	public void enableEvent__N(long objectJniRef, int eventType)
	{
		// A handle of -1 is ignored and leaves the existing event wiring unchanged.
		if (objectJniRef != -1) {
			eventJniRef = objectJniRef;
			jniEvents = androidUi.createEventHandler(spratActivity, this, jniEvents, objectJniRef, eventType);
			if (imageView != null && imageView.getClass().equals(SpImageView.class))
				((SpImageView)imageView).setEventJniRef(objectJniRef);
		}
	}
	
	public void setNativeObjectRef__N(long objRef) {
		// A zero handle also resets the JNIOBJECTREF tag to 0.
		if (objRef == 0) {
			setTag(R.id.JNIOBJECTREF, 0);
		}
		objectJniRef = objRef;
	}
	
	/**
	 * All four flags start false, so a new view takes no touch, zoom or scroll until native code
	 * enables them.
	 */
	private boolean enableZoom, enableScroll, touchEnable, parentTouchEnable;
	
	
	/**
	 * Tile mode with zoom and scroll both off stretches the image with FIT_XY; any other
	 * combination needs MATRIX so the matrix field takes effect.
	 */
	public void enableZoom__N(boolean zoom) {
		enableZoom = zoom; 
		
		if (!enableZoom && !enableScroll && isTileMode)
		{
			imageView.setScaleType(ScaleType.FIT_XY);
		}
		else 
		{
			imageView.setScaleType(ScaleType.MATRIX);
		}
	}
	
	public void enableScroll__N(boolean scroll) {
		enableScroll = scroll; 
		
		if (!enableZoom && !enableScroll && isTileMode)
		{
			imageView.setScaleType(ScaleType.FIT_XY);
		}
		else 
		{
			imageView.setScaleType(ScaleType.MATRIX);
		}
	}
	
	@Override
	public void enableTouch__N(boolean touch, boolean parentTouch) {
		parentTouchEnable = parentTouch; 
		touchEnable = touch;
		
		jniEvents = androidUi.enableTouch(this, jniEvents, touch && parentTouch); 
	}
	
	@Override
	public void setImages__N(final float alpha, final int drawMode, final int drawPosition, final String normal, String active, final String pressed, String disabled, final boolean force, final int repeatBoxContainedRowIndex)
	{
		this.alpha = alpha;
		SpratAndroidActivity.runUiOperation(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= 21) { 
					setOutlineProvider(null);
					setClipToOutline(false);
				}
				// -1 marks a view outside a repeat box; inside one, only a request for the row
				// currently bound is applied.
				if (repeatBoxContainedRowIndex == -1) {
					setImage(alpha, drawMode, drawPosition, normal, force, repeatBoxContainedRowIndex);
				}
				else if (repeatBoxContainedRowIndex == SpPicture.this.repeatBoxContainedRowIndex) {
					setImage(alpha, drawMode, drawPosition, normal, force, repeatBoxContainedRowIndex);
				}
			}
		});

	}
	
	public void cancelAnimatinOnce() {
		cancelAnimationOnce = true;
	}
	
	/**
	 * When changingAnimation is 1, drops alpha to 0 and then fades to the VIEW_ALPHA tag value
	 * over 500 ms. The fade needs API 16, but the one-shot skip flag is consumed from API 12.
	 */
	private void animateChangeControl() {

        if (Build.VERSION.SDK_INT >= 12) {
        	if (cancelAnimationOnce) { 
        		cancelAnimationOnce = false;
        		return;
        	}
    		if (changingAnimation == 1) {
    			final float finalAlpha = (getTag(R.id.VIEW_ALPHA) == null ? 1 : (Float) getTag(R.id.VIEW_ALPHA));
    			if (Build.VERSION.SDK_INT >= 16) {
					animate().alpha(0).setDuration(0).withEndAction(new Runnable() {
						@Override
						public void run() {
							animate().alpha(finalAlpha).setDuration(500).start();
						}
					}).start();
    			}
    		}
    		
    	}
	}
	
	void setChangingAnimation__N(int value) { 
		changingAnimation = value;
	}
	void setOverrideCache__N(boolean b) {
		overrideCache = b;
	}
	/**
	 * Cancels the native download task of this picture.
	 */
	public void cancelDownloadTask() {
		cancelTask(objectJniRef);		
	}
	/**
	 * Cancels the image setting task and the native download task.
	 */
	public void cancelTask() {
		
		if (task != null && task.getStatus() != Status.FINISHED) {
			task.cancel(true);		
		}
		task = null;
		
		normalBitmap = null;
		normalPath = null;
		
		cancelTask(objectJniRef);
	    
		// The image view is cleared only when the current image came through the asynchronous or
		// temp-prefix path.
		if (settingImageInTask) {
	        imageView.setImageDrawable(null);
		}
	}
	
	/**
	 * Returns true when there is no decoded bitmap and a native reload was requested.
	 */
	public boolean reloadForRepeatBox() {
    	if (normalBitmap == null) {
    		reloadForRepeatBox(objectJniRef);
    		return true;
    	}
    	return false;
	}
	
	private static native void reloadForRepeatBox(long objectJniRef);

	@SuppressLint("NewApi")
	private class BitmapWorkerTask extends AsyncTask<String, Void, BitmapDrawable> {
		private final WeakReference<SpPicture> imageViewReference;
	    private SpratAndroidActivity spratActivity;
		private Bitmap normalBitmap;
		private String normalPath;
		private int width, height, drawMode, drawPosition;
		private long objectJniRef;
		private float alpha;
		private String normal;

		public BitmapWorkerTask(SpPicture picture) {
			normalPath = picture.normalPath;
			normalBitmap = picture.normalBitmap;
			spratActivity = picture.spratActivity;
			width = picture.width;
			height = picture.height;
			drawMode = picture.drawMode;
			drawPosition = picture.drawPosition;
			objectJniRef = picture.objectJniRef;
			// setImage stores the VIEW_ALPHA tag before it creates a task; without that tag this
			// unboxing would throw.
			alpha = (Float) picture.getTag(R.id.VIEW_ALPHA);
		    imageViewReference = new WeakReference<SpPicture>(picture);
		}

		// Decode image in background.
		@Override
		protected BitmapDrawable doInBackground(String... params) {
			if (isCancelled()) {
				return null;
			}
			normal = params[0];
			// The copied bitmap is reused when the path matches the last one, unless overrideCache
			// asks for a fresh fetch.
			if (!eq(normalPath, normal) || overrideCache) {
				normalBitmap = spratActivity.getBitmap(normal, width, height, overrideCache);
				normalPath = normal;
			}
			BitmapDrawable b = androidUi.createDrawable(spratActivity.getResources(), alpha, drawMode, drawPosition, normalBitmap);
			return b;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(BitmapDrawable b) {
			// A cancelled load sends the failure event with a cancellation message.
			if (isCancelled()) {
				JSONObject jsFail = new JSONObject();
	        	try {
					jsFail.put("message", "Image load is cancelled");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (eventJniRef != -1)
					spratActivity.fireNativeEvent(149, jsFail.toString(), eventJniRef);
				return;
			}
			// A null drawable sends the path failure event, and nothing is applied to the view.
			if (b == null) {
				JSONObject jsFail = new JSONObject();
	        	try {
					jsFail.put("message", "Image Path is Wrong : " + originalSource);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (eventJniRef != -1)
					spratActivity.fireNativeEvent(149, jsFail.toString(), eventJniRef);
			}
			if (imageViewReference != null && b != null) {
				SpPicture pic = imageViewReference.get();
				// The result is applied only if the view still exists, this is still its current
				// task, and the view is still bound to the same native object.
				if ((pic != null) && (pic.task == this) && (pic.objectJniRef == objectJniRef)) {
					JSONObject js = new JSONObject();
					try {
						js.put("originalSource", originalSource);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (eventJniRef != -1)
						spratActivity.fireNativeEvent(58, js.toString(), eventJniRef);
					// On API 11 and later rotation uses the view property, set before the
					// drawable; older versions rotate through the image matrix after it.
					if (Build.VERSION.SDK_INT >= 11) {
						setRotationToBigger11(imageView, normal);
					}
					pic.imageView.setImageDrawable(b);
					actualDrawable = b;
					setRippleEffectEnabled__N(rippleEnabled);
					if (Build.VERSION.SDK_INT < 11) {
						setRotationToSmaller11(imageView, normal);
					}
					// Copies the decoded path and bitmap back to the view so a later load of the
					// same path can skip decoding.
					pic.normalPath = normal;
					pic.normalBitmap = normalBitmap;
					if (!pic.enableZoom && !pic.enableScroll && pic.isTileMode)
					{
						pic.imageView.setScaleType(ScaleType.FIT_XY);
					}
					else 
					{
						if (pic.matrix == null) {
							pic.matrix = new Matrix();
						}
						if (pic.savedMatrix == null) {
							pic.savedMatrix = new Matrix();
						}
						pic.setImagePosition(drawMode, drawPosition, true);
					}
					
					// The current zoom level is reapplied after placement, scaling about mid,
					// which setImagePosition has just set to the drawable's top-left offset.
					if (enableZoom) {
			            notifyZoomLevel(objectJniRef, zoomLevel);
				        float[] mValues = new float[9];
				        float[] imagePoint = new float[9];

				        // get values
				        pic.matrix.getValues(mValues);
				        
				        pic.matrix.mapPoints(imagePoint);

				        pic.matrix.postScale((float)zoomLevel, (float)zoomLevel, mid.x, mid.y);
				        pic.imageView.setImageMatrix(matrix);
					}

					// The task is cleared only after the fade starts, so calls made until then
					// still see a pending load.
					pic.animateChangeControl();
					pic.task = null;
				}
			}
		}
	}
	
	private int getid() {
		int id = 0;
		if (getTag(R.id.SMFID) != null) {
			id = (Integer) getTag(R.id.SMFID);
		}
		return id;
	}
	
	private void print(String str) {
			String row = "";
			if (getTag(R.id.SMFID) != null) {
				int id = (Integer) getTag(R.id.SMFID);
				if (id != 131) return;
				row += getTag(R.id.RPBX_ROW_INDEX);
				System.out.println("--image log:" + str + " [id=" + id + ", row=" + row + ",this=" + this + "]");
			}
	}
	 
	/**
	 * Loads and shows the image synchronously or through BitmapWorkerTask. Callers reach it on the
	 * UI thread through setImages__N. It records mode and position, stores alpha in the VIEW_ALPHA
	 * tag, and cancels a running worker before choosing a path.
	 */
	void setImage(final float alpha, final int drawMode, final int drawPosition, final String normal, final boolean force, final int repeatBoxContainedRowIndex) {
		// Tile mode outlines the whole view when it cannot move, and the placed bitmap when zoom
		// or scroll is on.
		isTileMode = drawMode == 3;
		if (isTileMode) {
			if (!enableZoom && !enableScroll) {
				drawableClipMode = -1;
			} else {
				drawableClipMode = 0;
			}
		}
		this.drawMode = drawMode;
		this.drawPosition = drawPosition;
		
		setTag(R.id.VIEW_ALPHA, new Float(alpha));
		
		boolean force2 = force;
		if (cancelAnimationOnce) {
			force2= true;
		}
		// Only a RUNNING task is cancelled here. A pending one is replaced when task is
		// reassigned, and its onPostExecute then fails the task == this check.
		if (task != null && task.getStatus() == Status.RUNNING) {
			task.cancel(true);
		}
		String tmpNormal = normal;
		
		if (tmpNormal != null) {
		
			// Keeps only the part after the last slash; for example, "img/dir/photo.png" becomes
			// "photo.png", which is checked for the temp prefix.
			while (tmpNormal.contains("/")) {
				tmpNormal = tmpNormal.substring(tmpNormal.indexOf("/") + 1);
			}
		}
		
		// An empty or null path clears the image and the cache but leaves the matrix untouched.
		if (normal == null || normal.length() == 0) {
			settingImageInTask = false;
			normalPath = "";
			normalBitmap = null;
			imageView.setImageDrawable(null);
		} else if (!force2 && 
				!SpBitmapRef.pictureIsInCache(normal) && 
				(tmpNormal.startsWith("temp_adwnMx_") || repeatBoxContainedRowIndex != -1)) {
			settingImageInTask = true;
			 
			// Inside a repeat box, a temp-prefixed load clears the image first, so the old image
			// is not shown while the new one decodes.
			if (isInRepeatBox) {
			    if (normalPath != null)  {
			    	if(tmpNormal.startsWith("temp_adwnMx_")){
			    		imageView.setImageDrawable(null);
			    	}
			    }
			}
			task = new BitmapWorkerTask(this);
			task.execute(normal);
		} else {
		    if (tmpNormal.startsWith("temp_adwnMx_")) {
            	settingImageInTask = true;
            } else {
            	settingImageInTask = false;
            }

			// The cache override applies only when the same path is reloaded; for example, "a.png"
			// after "a.png" passes overrideCache, and "b.png" after "a.png" passes false.
			boolean cache_override = eq(normalPath, normal) ? overrideCache : false;
			normalBitmap = spratActivity.getBitmap(normal, width, height, cache_override);
			normalPath = normal;
			// A null bitmap sends the failure event, and the drawable below is still built from
			// that null bitmap.
			if (normalBitmap == null) {
				JSONObject jsFail = new JSONObject();
	        	try {
					jsFail.put("message", ("Image Path is Wrong : " + originalSource));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (eventJniRef != -1)
					spratActivity.fireNativeEvent(149, jsFail.toString(), eventJniRef);
			} else {
				JSONObject js = new JSONObject();
				try {
					js.put("originalSource", originalSource);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (eventJniRef != -1)
					spratActivity.fireNativeEvent(58, js.toString(), eventJniRef);
			}
			BitmapDrawable b = androidUi.createDrawable(spratActivity.getResources(), alpha, drawMode, drawPosition, normalBitmap);
			if (Build.VERSION.SDK_INT >= 11) {
				setRotationToBigger11(imageView, normal);
			}
			imageView.setImageDrawable(b);
			actualDrawable = b;
			setRippleEffectEnabled__N(rippleEnabled);
			if (Build.VERSION.SDK_INT < 11) {
				setRotationToSmaller11(imageView, normal);
			}
			if (!enableZoom && !enableScroll && isTileMode)
			{
				imageView.setScaleType(ScaleType.FIT_XY);
			}
			else 
			{
				if (matrix == null) {
					matrix = new Matrix();
				}
				if (savedMatrix == null) {
					savedMatrix = new Matrix();
				}
				setImagePosition(drawMode, drawPosition, true);
			}

			// A forced load, or one made while the view is not shown, skips the fade.
			if (!force2 && isShown()) {
				animateChangeControl();
			}
			
			// Reapplies the stored zoom on top of the fresh placement and reports it again to
			// native code.
			if (enableZoom) {
	            notifyZoomLevel(objectJniRef, zoomLevel);
		        float[] mValues = new float[9];
		        float[] imagePoint = new float[9];

		        // get values
		        matrix.getValues(mValues);

		        matrix.mapPoints(imagePoint);

		        matrix.postScale((float)zoomLevel, (float)zoomLevel, mid.x, mid.y);
		        imageView.setImageMatrix(matrix);
			}
		}
		
	}
	
	/**
	 * Rotates through the image matrix from the file's EXIF orientation; only the 90, 180 and 270
	 * values are handled. An IOException, for example when the path is not a readable file, leaves
	 * the image unrotated.
	 */
	private void setRotationToSmaller11(ImageView image, String normal) {
		int rotation = 0;
		try {
			ExifInterface exif = new ExifInterface(normal);
			rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch(rotation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				Matrix rotation90 = new Matrix();
				image.setScaleType(ScaleType.MATRIX);
				rotation90.postRotate(90);
				image.setImageMatrix(rotation90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				Matrix rotation180 = new Matrix();
				image.setScaleType(ScaleType.MATRIX);
				rotation180.postRotate(180);
				image.setImageMatrix(rotation180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				Matrix rotation270 = new Matrix();
				image.setScaleType(ScaleType.MATRIX);
				rotation270.postRotate(270);
				image.setImageMatrix(rotation270);
				break;
			default:
				break;
			}
		} catch (IOException e) {}
	}
	
private void setRotationToBigger11(ImageView image, String normal) {
	  	int rotation = 0;
	  	// Resets rotation first, so an image without EXIF rotation does not keep the previous
	  	// image's rotation.
	  	image.setRotation(0);
		try {
			ExifInterface exif = new ExifInterface(normal);
			rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch(rotation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				image.setRotation(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				image.setRotation(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				image.setRotation(270);
				break;
			default:
				break;
			}
		} catch (IOException e) {}
  	}
	
	public void setScrolling(boolean b) {
		boolean scrollingEnded = isScrolling && !b;
		isScrolling = b;
		if (scrollingEnded && task == null) {
		}
	}
	
	private BitmapWorkerTask task;

	private int pictureMatrixHeight;

	@Override
	public void setAccessibilityIdentifier__N(String str) {
		// A name with no matching id resource yields 0, which is then set as the view id.
		int resId = getResources().getIdentifier(str, "id", spratActivity.getPackageName());
        setId(resId);
	}
	
	private BitmapDrawable actualDrawable = null;
	private int drawableLeft = 0;
	private int drawableTop = 0;
	/**
	 * Rebuilds the matrix from scratch for the current bitmap and view size. It then records the
	 * translation, scale and pivot that the zoom, reset and drag code measure against. An unset
	 * mode or position, or no bitmap, leaves the matrix at identity.
	 */
	private void setImagePosition(int drawMode, int drawPosition, boolean settingImage) {
		matrix.reset();
        if (drawMode == -1 || drawPosition == -1 || normalBitmap == null) {
            return;
        }
		float x = 0;
		float y = 0;
		if (drawMode == 0) {
			drawableClipMode = 0;
		}
		// Mode 3 (tile) adds no transform; mode 1 stretches the bitmap to fill the view; other
		// modes anchor it at one of nine positions.
		if (drawMode == 3) {
			drawableLeft = 0;
			drawableTop = 0;
		} else if (drawMode == 1){	
			drawableLeft = 0;
			drawableTop = 0;
			
			drawableClipMode = -1;
			// Centres first, then scales about the view centre. For example, a 100x50 bitmap in a
			// 200x200 view moves to (50,75) and then scales by (2,4), which maps its corners to
			// (0,0) and (200,200).
			matrix.postTranslate((width - normalBitmap.getWidth())/2, (height - normalBitmap.getHeight())/2);
			matrix.postScale((float)width/(float)normalBitmap.getWidth(), (float)height/(float)normalBitmap.getHeight(), width/2f, height/2f);
			
		} else {
			// Positions 0 to 8 run left to right and top to bottom over a 3x3 grid. x and y become
			// the matching anchor point in the view, which mode 4 uses as its scale pivot.
			// drawableLeft and drawableTop keep the integer offsets for setOutline__N.
			if (drawPosition == 0) {
				drawableLeft = 0;
				drawableTop = 0;
			} else if (drawPosition == 1){
				drawableLeft = (width - normalBitmap.getWidth())/2;
				drawableTop = 0;
				matrix.postTranslate((width - normalBitmap.getWidth())/2f, 0);
				x = width/2f;
			} else if (drawPosition == 2) {
				drawableLeft = width - normalBitmap.getWidth();
				drawableTop = 0;
				matrix.postTranslate(width - normalBitmap.getWidth(), 0);
				x = width;
			} else if (drawPosition == 3) {
				drawableLeft = 0;
				drawableTop = (height - normalBitmap.getHeight())/2;
				matrix.postTranslate(0, (height - normalBitmap.getHeight())/2f);
				y = height/2f;
			} else if (drawPosition == 4) {
				drawableLeft = (width - normalBitmap.getWidth())/2;
				drawableTop = (height - normalBitmap.getHeight())/2;
				matrix.postTranslate((width - normalBitmap.getWidth())/2f, (height - normalBitmap.getHeight())/2f);
				x = width/2f;
				y = height/2f;
			} else if (drawPosition == 5) {
				drawableLeft = width - normalBitmap.getWidth();
				drawableTop = (height - normalBitmap.getHeight())/2;
				matrix.postTranslate(width - normalBitmap.getWidth(), (height - normalBitmap.getHeight())/2f);
				x = width;
				y = height/2f;
			} else if (drawPosition == 6) {
				drawableLeft = 0;
				drawableTop = height - normalBitmap.getHeight();
				matrix.postTranslate(0, height - normalBitmap.getHeight());
				y = height;
			} else if (drawPosition == 7) {
				drawableLeft = (width - normalBitmap.getWidth())/2;
				drawableTop = height - normalBitmap.getHeight();
				matrix.postTranslate((width - normalBitmap.getWidth())/2f, height - normalBitmap.getHeight());
				x = width/2f;
				y = height;
			} else if (drawPosition == 8) {
				drawableLeft = width - normalBitmap.getWidth();
				drawableTop = height - normalBitmap.getHeight();
				matrix.postTranslate(width - normalBitmap.getWidth(), height - normalBitmap.getHeight());
				x = width;
				y = height;
			} else {
				drawableLeft = 0;
				drawableTop = 0;
			}
		}

		// Mode 4 fits the bitmap uniformly using the smaller of the two ratios. For example, a
		// 600x200 bitmap in a 300x200 view uses 0.5 and keeps clip mode -2, while a taller bitmap
		// limited by height switches to -3.
		if (drawMode == 4) {
			drawableClipMode = -2;
			
			float scaleX = (float)width /((float)normalBitmap.getWidth()); 
			float scaleY = (float)height/((float)normalBitmap.getHeight());
			if (scaleY < scaleX) {
				drawableClipMode = -3;
				scaleX = scaleY;
			}
			matrix.postScale(scaleX, scaleX, x, y);
		}
		// The drawable's top-left offset becomes the pivot for zoom set in code, until a pinch
		// moves it to the finger midpoint.
		this.mid.y = drawableTop;
		this.mid.x = drawableLeft;
			
		imageView.setImageMatrix(matrix);
		
		float[] mValues = new float[9];
		matrix.getValues(mValues);
		// Matrix values 2 and 5 are the x and y translation, and values 0 and 4 the x and y scale.
		this.initialScrollX = mValues[2];
        this.initialScrollY = mValues[5];
        this.initialZoomX = mValues[0];
        this.initialZoomY = mValues[4];
        this.initialMatrix = new Matrix(matrix);

        this.pictureWidth = normalBitmap.getWidth();
        this.pictureHeight = normalBitmap.getHeight();
	}

	
	/**
	 * True when both strings are null or both are equal.
	 */
	private static boolean eq(String a, String b) {
		return a == b || a != null && a.equals(b);
	}
	@Override
	public void animate__N(long uiObject, String property, String endValue, int ease, int duration, long eventJniRef)
	{
		androidUi.animate(this, uiObject, property, endValue, ease, duration, eventJniRef);
	}
	
	@Override
	public void revealAnimate__N(long uiObject, String property, int revealCenterX, int revealCenterY, int from, int to, long eventJniRef)
	{
		androidUi.revealAnimate(this, uiObject, property, revealCenterX, revealCenterY, from, to, eventJniRef);
	}

	public void setInRepeatBox__N(boolean isRepeatBox) {
		isInRepeatBox = isRepeatBox;
	}
	
	/**
	 * Reapplying the current zoom clamps it into the new bounds at once.
	 */
	public void updateMinMaxZoomLevels__N(double min, double max) {
		minZoomLevel = min;
        maxZoomLevel = max;
        setZoomLevel__N(zoomLevel);
	}
	
	/**
	 * Scales the matrix by the ratio of the clamped new level to the old one, about mid, reports
	 * the level, and posts the matrix to the view. For example, level 1 with a request of 8 and a
	 * maximum of 5 scales by 5 and stores 5.
	 */
	public void setZoomLevel__N(double zoomlevel) {

		double expectedZoomLevel = zoomlevel;
		// This flag was set by the previous call when maxZoomLevel was 0. The matrix is then reset
		// to a plain scale of the last requested level, and that level replaces the argument.
		if (zeroZoomLevel) {
			zoomlevel = lastZoombeforeZero;
			expectedZoomLevel = zoomlevel;
			zoomLevel = expectedZoomLevel;
			matrix.reset();
			matrix.setScale(lastZoombeforeZero, lastZoombeforeZero);
			spratActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					imageView.setImageMatrix(matrix);
				}
			});
		}else {
			lastZoombeforeZero = (float) zoomlevel;
		}
		float scale = 1;
		if (expectedZoomLevel > maxZoomLevel) {
			scale = (float) (maxZoomLevel / zoomLevel);
			zoomLevel = maxZoomLevel;
		} else if (expectedZoomLevel < minZoomLevel) {
			scale = (float) (minZoomLevel / zoomLevel);
			zoomLevel = minZoomLevel;
		} else {
			scale = (float) (expectedZoomLevel / zoomLevel);
			zoomLevel = expectedZoomLevel;
		}
		float[] mValues = new float[9];
        float[] imagePoint = new float[9];

        // get values
        matrix.getValues(mValues);

        matrix.mapPoints(imagePoint);

        matrix.postScale(scale, scale, mid.x, mid.y);
        
        final Matrix fMatrix = matrix;
        
		notifyZoomLevel(objectJniRef, zoomLevel);
		spratActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageView.setImageMatrix(fMatrix);
			}
		});
		
		// Sets the flag that the next call checks.
		if (maxZoomLevel == 0) {
			zeroZoomLevel = true;
		}
		else
			zeroZoomLevel = false;
	}
	
	// These matrices will be used to move and zoom image
	Matrix matrix = new Matrix();
	/**
	 * Snapshot taken on touch down and second-finger down; each pinch move rescales from it, so
	 * scale does not compound across events.
	 */
	Matrix savedMatrix = new Matrix();
	/**
	 * Finger distance when the pinch started; each pinch move divides the current distance by it.
	 */
	float oldDist = 1f;
	
	// We can be in one of these 3 states
	int mode = NONE;
	
	// Remember some things for zooming
	PointF start = new PointF();
	/**
	 * Finger position at the previous move event; dragging applies only the delta from it.
	 */
	PointF just_before_touch = new PointF();
	/**
	 * Scale pivot shared by pinch, minimum-zoom clamping and setZoomLevel__N.
	 */
	PointF mid = new PointF();
	
	
	private GestureDetector gd;
	private ScaleGestureDetector sgd;
	
	@Override
	public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
	    if (!enableScroll && !enableZoom && ((touchEnable && parentTouchEnable)
	        || isInRepeatBox)) {
	        return super.onInterceptTouchEvent(ev);
	    } else if (touchEnable && parentTouchEnable) {
	        getParent().requestDisallowInterceptTouchEvent(true);
	        return super.onInterceptTouchEvent(ev);
	    }
	    return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		
		if (!touchEnable || !parentTouchEnable) {
			return false;
		}
		
		// Moves the ripple to the finger on every event, so it spreads from where the user
		// touched.
		if (rippleDrawable != null && rippleEnabled) {
			rippleDrawable.setHotspot(event.getX(), event.getY());
			rippleDrawable.setVisible(true, true);
		}
		
	    boolean scrollHandled = false;
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Snapshots the matrix and both start points, and resets velocity tracking for the
				// new gesture.
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				just_before_touch.set(event.getX(), event.getY());
				mode = DRAG;
				if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                    isVelocityTrackerRecycled = false;
                } else {
                    mVelocityTracker.clear();
                }
                // Add a user's movement to the tracker.
                mVelocityTracker.addMovement(event);
				break;
			  case MotionEvent.ACTION_UP:
	         case MotionEvent.ACTION_POINTER_UP: {
	            mode = NONE;
	            float[] mValues = new float[9];
		        matrix.getValues(mValues);
		        // Zoom is measured against the placement scale; for example, a matrix scale of 6
		        // with initialZoomX 1 and a maximum of 5 starts an animation back to 5.
		        double newZoomLevel = mValues[0]/initialZoomX;
		        if (newZoomLevel > maxZoomLevel) {
		        	
		        	// this is the final values to bring the image to
		            final float[] mValuesF = new float[9];
		            float[] mValuesI = new float[9];
		            Matrix inverted = new Matrix();

		            // get values
		            matrix.getValues(mValuesF);
		            
		            matrix.invert(inverted);
		            
		            // assign the temporary variables
		            final float toScale = mValuesF[0];
		            final float toTranslateX = mValuesF[2];
		            final float toTranslateY = mValuesF[5];

		            // set the target scale
		            final float targetScale;
	                targetScale = (float) (maxZoomLevel * initialZoomX);
	                
		            // Same duration rule as the double tap: 100 ms per unit of scale ratio.
		            final long duration = (long) (100 * ((toScale < initialZoomX) ? initialZoomX/toScale : toScale/initialZoomX));
		            // Mapping the origin through the inverse gives the image point at the view's
		            // top-left corner. The animation translates by its negation, held at zero or
		            // above, before scaling.
		            inverted.mapPoints(mValuesI);
		            // assign the temporary variables
		            final float translateX = mValuesI[2];
		            final float translateY = mValuesI[5];
		            
		    		final Interpolator interpolator = new AccelerateDecelerateInterpolator();
		    		final long startTime = System.currentTimeMillis();
	                
	                if (normalBitmap != null && normalBitmap.getWidth() + toTranslateX > width) {
	                	float overflowX = normalBitmap.getWidth() + toTranslateX - width;
	                }
	                if (normalBitmap != null && normalBitmap.getHeight() + toTranslateY > height) {
	                	float overflowY = normalBitmap.getHeight() + toTranslateY - height;
	                }

	                // create a runnable to handle the animation
    				imageView.post(new Runnable() {
    					@Override
    					public void run() {
    						// calculate the time needed to animate
    						float t = (float) (System.currentTimeMillis() - startTime) / duration;
    		                if (t > 1f) {
    		                    t = 1f;
    		                }

    		                // calculate the intermediate values
    		                float interPolatedRatio = interpolator.getInterpolation(t);
    		                float tempScale = toScale + (targetScale - toScale) * interPolatedRatio;

    		                matrix.reset();

    		                // translate the matrix to the translation values
    		                matrix.postTranslate(-translateX > 0 ? -translateX : 0, -translateY > 0 ? -translateY : 0);
    		                // then scale it to the intermediate scale value
    		                matrix.postScale(tempScale, tempScale);

    		                imageView.setImageMatrix(matrix);
    		                // if the animation itself is not ready, call the runnable method again
    		                if (t < 1f)
    		                    imageView.post(this);
    					}
    				});
		        }
	            break;
	         }
	         case MotionEvent.ACTION_POINTER_DOWN:
	            oldDist = spacing(event);
	            // Fingers closer than 10 pixels do not start a pinch, which avoids a scale ratio
	            // against a tiny distance.
	            if (oldDist > 10f) {
	               savedMatrix.set(matrix);
	               midPoint(mid, event);
	               mode = ZOOM;
	            }
	            break;
	         case MotionEvent.ACTION_MOVE:

		         // Panning needs scroll enabled and a bitmap, and each move is checked against the
		         // image edges before it is applied.
		         if (mode == DRAG && enableScroll && normalBitmap != null) {
		        	float[] mValues = new float[9];
			        matrix.getValues(mValues);
			                        //Computing x scale factor from matrix
			        int imagewidth = (int)(normalBitmap.getWidth() * mValues[0]);
			        int imageheight = (int) (normalBitmap.getHeight() * mValues[4]);
			        int contwidth  = getWidth();
			        int contheight = getHeight();

			         // image slides to left
			        boolean toLeft = true ? event.getX() - just_before_touch.x < 0 : false;
			         // image slides to right
			        boolean toRight = true ? event.getX() - just_before_touch.x > 0 : false;
			         // image slides to top
			        boolean toTop = true ? event.getY() - just_before_touch.y < 0 : false;
			         // image slides to bottom
			        boolean toBottom = true ? event.getY() - just_before_touch.y > 0 : false;


			        boolean execute = false;

			        // check if overflowing or not
			        if (contwidth < imagewidth) {

			             // right bounds
			            boolean rightbound = contwidth - mValues[2] > imagewidth ? true : false;
			             // left bounds
			            boolean leftbound = mValues[2] > 0 ? true : false;
			             // top bound
			            boolean topbound = mValues[5] > 0 ? true : false;
			             // bottom bound
			            boolean bottombound = -mValues[5] + contheight > imageheight ? true : false;

			             // image is past its left bound
			            if (leftbound) {
			                if (toLeft) {
			                    execute = true;
			                }
			            }
			             // image is past its right bound
			            else if (rightbound) {
			                if (toRight) {
			                    execute = true;
			                }

			            }
			             // image is past its top bound
			            else if (topbound) {
			                if (toTop) {
			                    execute = true;
			                }
			            }
			             // image is past its bottom bound
			            else if (bottombound) {
			                if (toBottom) {
			                    execute = true;
			                }


			            }
			            else execute = true;

			        } else {

			             // right bound
			            boolean rightbound = -mValues[2] + width > imagewidth ? true : false;
			             // left bound
			            boolean leftbound = mValues[2] > 0 ? true : false;
			             // top bound
			            boolean topbound = -mValues[5] + height > imageheight ? true : false;
			             // bottom bound
			            boolean bottombound = mValues[5] > 0 ? true : false;


			            if ((leftbound && rightbound) || (!leftbound && rightbound && event.getX() - start.x >= 0 ) || (leftbound && !rightbound && event.getX() - start.x <=0 ) ) {


			                //right or left of screen

			                if ((topbound && bottombound) || (!topbound && bottombound && event.getY() - start.y <=0) || (topbound && !bottombound && event.getY() - start.y >= 0)) {

			                     // top or bottom of screen
			                    execute = true;
			                }


			            }
			        }


			        // no scrolling while zoomed out below the threshold at the initial position
			        if (execute && (zoomLevel >= scrollThreshold || initialScrollX != mValues[2] || initialScrollY != mValues[5])) {
			            matrix.postTranslate(event.getX() - just_before_touch.x, event.getY() - just_before_touch.y);
			        }

	                just_before_touch.set(event.getX(), event.getY());
	             } else if (mode == ZOOM && enableZoom) {
	               float newDist = spacing(event);
	               if (newDist > 10f) {
	                  matrix.set(savedMatrix);
	                  float scale = newDist / oldDist;
	                  matrix.postScale(scale, scale, mid.x, mid.y);
	               }
	               scrollHandled = true;
	            }
		         if (mVelocityTracker == null) {
	                 mVelocityTracker = VelocityTracker.obtain();
	                 isVelocityTrackerRecycled = false;
	             }
	             
	             mVelocityTracker.addMovement(event);
	             
	             // Units of 1000 give velocities in pixels per second for onScale.
	             mVelocityTracker.computeCurrentVelocity(1000);
	             
	            break;
	        
	         // The tracker is released only on cancel; other gestures reuse it through clear() on
	         // the next touch down.
	         case MotionEvent.ACTION_CANCEL:
	             if (!isVelocityTrackerRecycled && mVelocityTracker != null) {
	             	mVelocityTracker.recycle();
	             	isVelocityTrackerRecycled = true;
	             	mVelocityTracker = null;
	             }
	             break;
	            
		      }
		
		
		// Scales back up about mid when zoom falls below the minimum. Zoom above the maximum is
		// left in the matrix for the ACTION_UP animation and is not stored in zoomLevel. For
		// example, scale 0.05 with initialZoomX 1 and a minimum of 0.1 applies a post-scale of 2.
		if (enableZoom || enableScroll) { 
			float[] mValues = new float[9];
	        matrix.getValues(mValues);
	        double curZoomLevel = mValues[0]/initialZoomX;
	        float postScale = 1;
	        if (curZoomLevel < minZoomLevel) {
	        	postScale = (float) (minZoomLevel / curZoomLevel);
	        	matrix.postScale(postScale, postScale, mid.x, mid.y);
	        	zoomLevel = minZoomLevel;
	        } else if (!(curZoomLevel > maxZoomLevel)) {
		        zoomLevel = curZoomLevel;
			}
			// Only pinch moves report zoom changes to native code, so a plain drag sends no zoom
			// event.
			if (scrollHandled) {
	            notifyZoomLevel(objectJniRef, zoomLevel);
	            spratActivity.fireNativeEvent(94, eventJniRef);
	        }

            imageView.setImageMatrix(matrix);


	        float[] mValues2 = new float[9];
	        matrix.getValues(mValues2);
		}
	        
		      boolean isGD = false; 
		      boolean isSGD = false; 
		      boolean isSuper = false; 

	         // Detectors are fed only when gestures are registered, and the scale detector only
	         // when a pinch gesture is enabled.
	         if (gestures.size() > 0) {
	        	 isGD = gd.onTouchEvent(event);
		         if (isPinchEnabled()) {
		        	 isSGD = sgd.onTouchEvent(event);
		         }
		         isSuper = super.onTouchEvent(event);
	         } else {
	        	 isSuper = super.onTouchEvent(event);
	         }
	         
	         // Skipped when a gesture already fired for this exact ACTION_UP. Coordinates are
	         // given in the parent's space by adding the view's left and top.
	         if (jniEvents != null && jniEvents.isEnableOnTouchEndEvent() && event.getAction() == MotionEvent.ACTION_UP && gestureEventTime != event.getEventTime()) {
	        	 JSONObject js = new JSONObject();
	        	 try {
					js.put("left", event.getX() + getLeft());
					js.put("top", event.getY() + getTop());
					js.put("x", event.getX() + getLeft());
					js.put("y", event.getY() + getTop());
					if (isInRepeatBox) {
						js.put("rowIndex", androidUi.getRepeatboxParent(this).listView.getPositionForView(SpPicture.this));
					}
				} catch (JSONException e) {
				}
	        	 spratActivity.fireNativeEvent(90, js.toString(), eventJniRef);
	         }

	         return isGD || isSuper || isSGD;
		
		
	}
	
	
	/** Determine the space between the first two fingers */
   private float spacing(MotionEvent event) {
      // Needs at least two pointers; for example, fingers at (0,0) and (30,40) are 50 pixels
      // apart.
      float x = event.getX(0) - event.getX(1);
      float y = event.getY(0) - event.getY(1);
      return (float)Math.sqrt(x * x + y * y);
   }
   
   /** Calculate the mid point of the first two fingers */
   private void midPoint(PointF point, MotionEvent event) {
      float x = event.getX(0) + event.getX(1);
      float y = event.getY(0) + event.getY(1);
      point.set(x / 2, y / 2);
   }

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			if ((Math.abs(e1.getY() - e2.getY()) > SWIPE_VERTICAL_MAX_OFF_PATH) || (Math.abs(e1.getX() - e2.getX()) > SWIPE_HORIZONTAL_MAX_OFF_PATH)) {
                return false;
            }
			boolean isLeftEnable = false;
			boolean isRightEnable = false;
			boolean isUpEnable = false;
			boolean isDownEnable = false;
			int indexLeft = -1;
			int indexRight = -1;
			int indexUp = -1;
			int indexDown = -1;

			// Keeps the last registered swipe gesture for each direction.
			for (int i = 0; i < gestures.size(); i++) {
				if (gestures.get(i).getGestureType().contentEquals("swipe")) {
					if (gestures.get(i).getDirection().contentEquals("left")) {
						isLeftEnable = true;
						indexLeft = i;
					} else if (gestures.get(i).getDirection().contentEquals("right")) {
						isRightEnable = true;
						indexRight = i;
					} else if (gestures.get(i).getDirection().contentEquals("up")) {
						isUpEnable = true;
						indexUp = i;
					} else if (gestures.get(i).getDirection().contentEquals("down")) {
						isDownEnable = true;
						indexDown = i;
					}
				}
			}

			float horizontalDistance = Math.abs(e1.getX() - e2.getX());
			float verticalDistance = Math.abs(e1.getY() - e2.getY());
			// The dominant axis disables the other axis; with equal distances both stay enabled,
			// and left is tested first.
			if (horizontalDistance > verticalDistance) {
				isUpEnable = false;
				isDownEnable = false;
			} else if (verticalDistance > horizontalDistance) {
				isLeftEnable = false;
				isRightEnable = false;
			}
			
	        // A leftward swipe needs the start point more than the minimum distance right of the
	        // end point, and more than 200 px/s of horizontal speed.
	        if (e1.getX() - e2.getX() > SWIPE_HORIZONTAL_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && isLeftEnable) {
	        	// right to left swipe
	        	JSONObject jsobj = new JSONObject();
	        	jsobj.put("swipe_left", gestures.get(indexLeft).toString());
				jsobj.put("id", gestures.get(indexLeft).getId());
				jsobj.put("gestureType", gestures.get(indexLeft).getGestureType());
				jsobj.put("direction", gestures.get(indexLeft).getDirection());
				jsobj.put("requiredTouches", gestures.get(indexLeft).getRequiredTouches());
				jsobj.put("requiredTaps", gestures.get(indexLeft).getRequiredTaps());
	        	spratActivity.fireNativeEvent(504, jsobj.toString(), eventJniRef);
	        	gestureEventTime = e2.getEventTime();
	        } else if (e2.getX() - e1.getX() > SWIPE_HORIZONTAL_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && isRightEnable) {
	        	// left to right swipe
	        	JSONObject jsobj = new JSONObject();
	        	jsobj.put("swipe_right", gestures.get(indexRight).toString());
				jsobj.put("id", gestures.get(indexRight).getId());
				jsobj.put("gestureType", gestures.get(indexRight).getGestureType());
				jsobj.put("direction", gestures.get(indexRight).getDirection());
				jsobj.put("requiredTouches", gestures.get(indexRight).getRequiredTouches());
				jsobj.put("requiredTaps", gestures.get(indexRight).getRequiredTaps());
	        	spratActivity.fireNativeEvent(502, jsobj.toString(), eventJniRef);
	        	gestureEventTime = e2.getEventTime();
	        } else if (e1.getY() - e2.getY() > SWIPE_VERTICAL_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY && isUpEnable) {
	        	JSONObject jsobj = new JSONObject();
	        	jsobj.put("swipe_up", gestures.get(indexUp).toString());
				jsobj.put("id", gestures.get(indexUp).getId());
				jsobj.put("gestureType", gestures.get(indexUp).getGestureType());
				jsobj.put("direction", gestures.get(indexUp).getDirection());
				jsobj.put("requiredTouches", gestures.get(indexUp).getRequiredTouches());
				jsobj.put("requiredTaps", gestures.get(indexUp).getRequiredTaps());
				spratActivity.fireNativeEvent(501, jsobj.toString(), eventJniRef);
				gestureEventTime = e2.getEventTime();
	        } else if (e2.getY() - e1.getY() > SWIPE_VERTICAL_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY && isDownEnable) {
	        	JSONObject jsobj = new JSONObject();
	        	jsobj.put("swipe_down", gestures.get(indexDown).toString());
				jsobj.put("id", gestures.get(indexDown).getId());
				jsobj.put("gestureType", gestures.get(indexDown).getGestureType());
				jsobj.put("direction", gestures.get(indexDown).getDirection());
				jsobj.put("requiredTouches", gestures.get(indexDown).getRequiredTouches());
				jsobj.put("requiredTaps", gestures.get(indexDown).getRequiredTaps());
				spratActivity.fireNativeEvent(503, jsobj.toString(), eventJniRef);
				gestureEventTime = e2.getEventTime();
	        }
	    } catch (Exception e) {
	        // nothing
	    }
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void addGesture__N(String id, String gestureType, String direction, int requiredTouches, int requiredTaps) {
		removeGesture__N(id);
		GestureParams gestureClass = new GestureParams(id, gestureType, direction, requiredTouches, requiredTaps);
        gestures.add(gestureClass); 
        
    	if (gestures.size() > 0) {
    		jniEvents = androidUi.createEventHandler(spratActivity, this, jniEvents, 0, (int) eventJniRef);
			jniEvents.disableOnTouchEndEvent();
    	}
		if (gestureType.equals("pinch")) {
        	gesturePinchIndex = gestures.size() - 1;
			setPinchEnabled(true);
		}

	}

	@Override
	public void removeGesture__N(String gestureID) {
		if (gestureID == null || gestureID.length() == 0) {
			return;
		} 
		int index = -1;
		for (int i = 0; i < gestures.size(); i++) {
			if (gestureID.contentEquals(gestures.get(i).getId())) {
				index = i;
				break;
			}
		}
		
		
		if (index != -1) {
			gesturePinchIndex  = -1;
            if (gestures.get(index).getGestureType().equals("pinch")) {
	        	setPinchEnabled(false);
				gestures.remove(index);
            } else {
            	gestures.remove(index);
			}
			for (int i = 0; i < gestures.size(); i++) {
				if (gestures.get(i).getGestureType().equals("pinch")) {
					gesturePinchIndex = i;
					setPinchEnabled(true);
				}
			}
		}
		
    	
		// With no gestures left, even after removing an unknown id, the handler is rebuilt and
		// touch-end events are turned back on.
		if (gestures.size() == 0) {
    		jniEvents = androidUi.createEventHandler(spratActivity, this, jniEvents, 0, -1);
			jniEvents.enableOnTouchEndEvent();
    	}
	}

	private int gesturePinchIndex = -1;
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float velocity = 0;
		if (!isVelocityTrackerRecycled && mVelocityTracker != null) {
			velocity = (float) Math.sqrt(Math.pow(mVelocityTracker.getXVelocity(), 2) + Math.pow(mVelocityTracker.getYVelocity(), 2));
		}
    	JSONObject js = new JSONObject();
		try {
			js.put("velocity", velocity);
			js.put("scale", detector.getScaleFactor());
			if (gesturePinchIndex != -1)
				js.put("id", gestures.get(gesturePinchIndex).getId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		spratActivity.fireNativeEvent(515, js.toString(), eventJniRef);
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning false makes the scale detector ignore the gesture when pinch is disabled.
		return isPinchEnabled();
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Recording the end time stops the same ACTION_UP from also sending a touch-end event.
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

	public int getActualHeight__N() {
		// Size of the shown bitmap, or 0 before any drawable is set.
		return actualDrawable == null ? 0 : actualDrawable.getBitmap().getHeight();
	}
	public int getActualWidth__N() {
		return actualDrawable == null ? 0 : actualDrawable.getBitmap().getWidth();
	}

	@Override
	public boolean getTouchEnabled() {
		return touchEnable;
	}
	
}
