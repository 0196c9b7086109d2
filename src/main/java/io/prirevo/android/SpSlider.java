/*
 * A horizontal slider view that native code drives through the methods ending in __N and that
 * draws itself by hand on a canvas. Setters for range, colours, images and value post their work
 * to the UI thread through runUiOperation, update paints and fields, then invalidate. draw maps
 * currentValue to an x position across the width and paints the min part left of x, the max part
 * right of x and a thumb centred on x, using bitmaps when loaded and filled shapes otherwise.
 * Touches map the finger position back to a value and fire native event 14, either while dragging
 * or on release depending on continuous. The height is held at the larger of defaultHeight and the
 * tallest loaded image, and any growth is reported through notifyHeight.
 */
package io.prirevo.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

public class SpSlider extends View implements AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithAnimatable, AndroidUI.WithEffects, AndroidUI.WithBitmap, AndroidUI.WithEvents, AndroidUI.WithAccessibilityIdentifier {
    /**
     * One helper instance shared by every slider; because this field has the same name as the
     * type, the AndroidUI.xxx calls below go through it.
     */
    private static AndroidUI AndroidUI = new AndroidUI();

    private AndroidUI.EventNativeBridge jniEvents;
    /**
     * Native reference for value-change events (type 45); zero means none is registered, and
     * onTouchEvent then fires nothing.
     */
    private long eventJniOnChange;
    private Paint p_track;
    private Paint p_min, p_max;
    private RectF trackRect;
    private Paint p_images;

    /**
     * currentValue is the absolute value; the slider spans minValue to minValue + rangeOfValue.
     */
    private int currentValue;
    private int minValue;
    private int rangeOfValue;
    /**
     * Pixels inset on each side when a touch position is turned into a value.
     */
    private int padding = 2;
    private boolean touchEnable;
    private boolean continuous;
    private boolean showThumb;
    private boolean parentTouchEnable;

    private Bitmap maxBitmap;
    private Rect maxBitmapRectSrc, maxBitmapRectDst;
    private Bitmap minBitmap;
    private Rect minBitmapRectSrc, minBitmapRectDst;
    private Bitmap trackBitmap;
    private Rect trackBitmapRectSrc, trackBitmapRectDst;
    /**
     * Alpha already shifted into the top byte, e.g. 0x7F000000 for alpha 0.5, so it can be OR'd
     * straight into an RGB colour.
     */
    private int alpha;
    private long nativeObjectRef = 0;
    /**
     * 32dp in pixels; used as the minimum height, as the default thumb diameter and as the basis
     * of the default track thickness.
     */
    private int defaultHeight = 0;
    private int highestImageHeight = 0;
    private SpratAndroidActivity sprat;

    public SpSlider(final SpratAndroidActivity ctx) {
        super(ctx, null, android.R.attr.progressBarStyleHorizontal);
        p_track = new Paint();
        p_min = new Paint();
        p_max = new Paint();
        trackRect = new RectF();
        p_images = new Paint();
        sprat = ctx;
        // With density 2.0 this gives 64 px.
        defaultHeight = (int) convertDpToPixel(32);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clears the view's state list animator on API 21 and later, so no state-driven
            // animation runs on this view.
            setStateListAnimator(null);
        }
    }

    public void setNativeObjectRef__N(long nativeObjectRef) {
        this.nativeObjectRef = nativeObjectRef;
    }

    public void animate__N(long uiObject, String property, String endValue, int ease, int duration, long eventJniRef) {
        AndroidUI.animate(this, uiObject, property, endValue, ease, duration, eventJniRef);
    }
    
    public void revealAnimate__N(long uiObject, String property, int revealCenterX, int revealCenterY, int from, int to, long eventJniRef) {
        AndroidUI.revealAnimate(this, uiObject, property, revealCenterX, revealCenterY, from, to, eventJniRef);
    }

    public void setPosition__N(int left, int top, int width, int height, int right, int bottom) {
        // The requested height is ignored; for example, a defaultHeight of 64 and a tallest image
        // of 80 give 80.
        height = java.lang.Math.max(defaultHeight, highestImageHeight);
        AndroidUI.setPosition(this, left, top, width, height, right, bottom);
    }

    public void setVisible__N(boolean visible, boolean enabled, boolean showOnTop) {
        AndroidUI.setVisible(this, visible, enabled, showOnTop);
    }


    public void setElevation__N(float elevation) {
        AndroidUI.setElevation(this, elevation);
    }

    public void resetZ__N(float oldZPos) {
        AndroidUI.resetZ(this, oldZPos);
    }

    /**
     * Loads the bitmap with full-size source and destination rects; draw rewrites the destination
     * each frame. If getBitmap yields null, the NPE clears all three fields so draw falls back to
     * shapes, and -1 is returned.
     */
    private int setMinImage(String img) {
        int height = -1;
        try {
            minBitmap = sprat.getBitmap(img);
            minBitmapRectSrc = new Rect(0, 0, minBitmap.getWidth(), minBitmap.getHeight());
            minBitmapRectDst = new Rect(0, 0, minBitmap.getWidth(), minBitmap.getHeight());
            height = minBitmap.getHeight();
        } catch (NullPointerException exp) {
            minBitmap = null;
            minBitmapRectSrc = null;
            minBitmapRectDst = null;
        }

        return height;
    }

    private int setMaxImage(String img) {
        int height = -1;
        try {
            maxBitmap = sprat.getBitmap(img);
            maxBitmapRectSrc = new Rect(0, 0, maxBitmap.getWidth(), maxBitmap.getHeight());
            maxBitmapRectDst = new Rect(0, 0, maxBitmap.getWidth(), maxBitmap.getHeight());
            height = maxBitmap.getHeight();
        } catch (NullPointerException exp) {
            maxBitmap = null;
            maxBitmapRectSrc = null;
            maxBitmapRectDst = null;
        }

        return height;
    }

    private int setTrackImage(String img) {
        int height = -1;
        try {
            trackBitmap = sprat.getBitmap(img);
            trackBitmapRectSrc = new Rect(0, 0, trackBitmap.getWidth(), trackBitmap.getHeight());
            trackBitmapRectDst = new Rect(0, 0, trackBitmap.getWidth(), trackBitmap.getHeight());
            height = trackBitmap.getHeight();
        } catch (NullPointerException exp) {
            trackBitmap = null;
            trackBitmapRectSrc = null;
            trackBitmapRectDst = null;
        }

        return height;
    }

    public void setImages__N(float alpha, int drawMode, int drawPosition, final String minIm, final String maxIm, final String trackIm, final String imagePressed, final boolean useTint, int thumbTintColor) {
        int _alpha;
        // Maps alpha to 0..255: below 0.002 gives 0, above 1 gives 255, otherwise it is truncated,
        // so 0.5 gives 127.
        if (alpha < 0.002f) {
            _alpha = 0;
        } else if (alpha > 1.0f) {
            _alpha = 255;
        } else {
            _alpha = (int) (255.f * alpha);
        }
        final int tmpAlpha = _alpha << 24;
        // Stored on the caller's thread right away; setProperties reads it inside its own
        // runnable, so its colours take whatever alpha is stored when that runnable runs.
        this.alpha = tmpAlpha;
        SpratAndroidActivity.runUiOperation(new Runnable() {
            public void run() {
                p_images.setAntiAlias(true);
                // Keeps the paint's RGB and swaps in the new alpha byte.
                int temp = p_images.getColor() & 0x00FFFFFF;
                int color = temp | tmpAlpha;
                p_images.setColor(color);

                // Starts at -1 so that the height is left alone when none of the three images
                // loads.
                int maxImageHeight = -1;
                maxImageHeight = Math.max(maxImageHeight, setMinImage(minIm));
                maxImageHeight = Math.max(maxImageHeight, setMaxImage(maxIm));
                maxImageHeight = Math.max(maxImageHeight, setTrackImage(trackIm));
                if (maxImageHeight != -1) {
                    highestImageHeight = maxImageHeight;
                    AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)getLayoutParams();
                    // The layout height only grows here, never shrinks; the cast expects
                    // AbsoluteLayout parameters.
                    if (layoutParams.height < highestImageHeight) {
                        layoutParams.height = maxImageHeight;
                        setLayoutParams(layoutParams);
                        // Lets the native side learn the enlarged height.
                        notifyHeight(nativeObjectRef, layoutParams.height);
                    }
                }
            }
        });
    }

    @Override
    public void enableEvent__N(long jniRef, int eventType) {
        // Type 45, value change, is kept here for onTouchEvent; every other type goes to the
        // shared handler.
        if (eventType == 45) {
        	eventJniOnChange = jniRef;
        } else {
        	jniEvents = AndroidUI.createEventHandler(sprat, this, jniEvents, jniRef, eventType);
        }
    }

    public void enableTouch__N(boolean touchEnable, boolean parentEnabled) {
    	this.parentTouchEnable = parentEnabled;
    	this.touchEnable = touchEnable;
        // Touch takes effect only when both this flag and the parent's are true; onTouchEvent
        // checks both again.
        jniEvents = AndroidUI.enableTouch(this, jniEvents, touchEnable && parentEnabled);
    }

    public void setProperties__N(final int minRangeValue, final int maxRangeValue, final int stepValue, final int minTrackColor, final int maxTrackColor, final int thumbColor, final boolean showThumb, final boolean continuous) {
        SpratAndroidActivity.runUiOperation(new Runnable() {
            public void run() {
                SpSlider.this.continuous = continuous;
                // The thumb colour goes into p_track, which paints the default round thumb; each
                // colour drops its own alpha and takes the stored one.
                int color = thumbColor & 0x00FFFFFF;
                int tTrackColor = color | SpSlider.this.alpha;
                p_track.setColor(tTrackColor);
                p_track.setStyle(Paint.Style.FILL);
                p_track.setAntiAlias(true);

                color = minTrackColor & 0x00FFFFFF;
                int mnTrackColor = color | SpSlider.this.alpha;
                p_min.setColor(mnTrackColor);
                p_min.setStyle(Paint.Style.FILL);
                p_min.setAntiAlias(true);

                color = maxTrackColor & 0x00FFFFFF;
                int mxTrackColor = color | SpSlider.this.alpha;
                p_max.setColor(mxTrackColor);
                p_max.setStyle(Paint.Style.FILL);
                p_max.setAntiAlias(true);
                SpSlider.this.minValue = minRangeValue;
                // For example, 0..100 gives 100; when max is not above min, 1 is used, which keeps
                // the divisor in draw and onTouchEvent positive.
                rangeOfValue = maxRangeValue - minRangeValue;
                if (rangeOfValue <= 0) rangeOfValue = 1;
                SpSlider.this.showThumb = showThumb;
                SpSlider.this.invalidate();
            }
        });
    }

    /**
     * Rounds up dp × density, so 32dp at density 1.5 gives 48; the result is a whole number
     * returned as a float.
     */
    public float convertDpToPixel(float dp){
        Resources resources = SpratAndroidActivity.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        SpratAndroidActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;
        int px = (int) Math.ceil(dp * logicalDensity);
        return px;
    }

    /**
     * The value is neither clamped to the range nor reported as a change event.
     */
    public void setValue__N(final int value) {
        SpratAndroidActivity.runUiOperation(new Runnable() {
            public void run() {
                currentValue = value;
                invalidate();
            }
        });
    }

    public int getValue__N() {
        // Because setValue posts its update, this can still return the older value until the
        // runnable runs.
        return currentValue;
    }

    @Override
    public void draw(Canvas canvas) {
        // Integer mapping of the value to a pixel offset: min 0, range 100, value 25 and width 400
        // give x = 100.
        int x = (currentValue - minValue) * (getWidth()) / rangeOfValue;

        if (minBitmap != null) {
            // The min bitmap is stretched from left 0, set when the rect was built, to x, and
            // centred vertically.
            minBitmapRectDst.right = x;
            minBitmapRectDst.top = (getHeight() - minBitmap.getHeight()) / 2;
            minBitmapRectDst.bottom = minBitmapRectDst.top + minBitmap.getHeight();
            canvas.drawBitmap(minBitmap, minBitmapRectSrc, minBitmapRectDst, p_images);
        } else if (p_min != null) {
            int h = defaultHeight;
            // With defaultHeight 64, r is 8, so the bar is 16 px thick: a half circle caps the
            // left end and a rectangle runs to 5 px short of x.
            int r = h / 8; // the radius of the half-circle

            float top = getHeight() / 2 - r;
            float bottom = getHeight() / 2 + r;
            RectF rect1 = new RectF(0, top, r * 2, bottom);
            canvas.drawArc(rect1, 90, 180, true, p_min);
            canvas.drawRect(r, top, x - 5, bottom, p_min);
        }

        if (maxBitmap != null) {
            // The max bitmap is stretched from x to the right edge.
            maxBitmapRectDst.right = getWidth();
            maxBitmapRectDst.left = x;
            maxBitmapRectDst.top = (getHeight() - maxBitmap.getHeight()) / 2;
            maxBitmapRectDst.bottom = maxBitmapRectDst.top + maxBitmap.getHeight();
            canvas.drawBitmap(maxBitmap, maxBitmapRectSrc, maxBitmapRectDst, p_images);
        } else if (p_max != null) {
            int h = defaultHeight;
            int r = h / 8;

            float top = getHeight() / 2 - r;
            float bottom = getHeight() / 2 + r;
            RectF rect2 = new RectF(getWidth() - r * 2, top, getWidth(), bottom);
            // The right cap is the mirror image: a half circle at the right edge and a bar
            // starting 5 px after x.
            canvas.drawArc(rect2, 270, 180, true, p_max);
            canvas.drawRect(x + 5, top, getWidth() - r, bottom, p_max);
        }

        if (showThumb) {
            if (trackBitmap != null) {
                // The thumb bitmap is centred on x, since src.right equals its width; when it is
                // narrower than the view it is pushed back inside, e.g. width 40 at x 10 gives
                // left -10, so it is moved to 0..40.
                trackBitmapRectDst.left = x - trackBitmapRectSrc.right / 2;
                trackBitmapRectDst.right = trackBitmapRectSrc.right / 2 + x;
                trackBitmapRectDst.top = (getHeight() - trackBitmap.getHeight()) / 2;
                trackBitmapRectDst.bottom = trackBitmapRectDst.top + trackBitmap.getHeight();
                if (trackBitmap.getWidth() < getWidth()) {
                    if (trackBitmapRectDst.left < 0) {
                        trackBitmapRectDst.left = 0;
                        trackBitmapRectDst.right = trackBitmap.getWidth();
                    } else if (trackBitmapRectDst.right > getWidth()) {
                        trackBitmapRectDst.left = getWidth() - trackBitmap.getWidth();
                        trackBitmapRectDst.right = getWidth();
                    }
                }
                canvas.drawBitmap(trackBitmap, trackBitmapRectSrc, trackBitmapRectDst, p_images);
            } else {
                // The default thumb is a circle of diameter defaultHeight centred on x, clamped to
                // the view edges in the same way.
                trackRect.left = x - defaultHeight/2;
                trackRect.top = getHeight()/2 - defaultHeight/2;
                trackRect.right = defaultHeight/2 + x;
                trackRect.bottom = getHeight()/2 + defaultHeight/2;

                if (trackRect.left < 0) {
                    trackRect.left = 0;
                    trackRect.right = defaultHeight;
                } else if (trackRect.right > getWidth()) {
                    trackRect.left = getWidth() - defaultHeight;
                    trackRect.right = getWidth();
                }

                canvas.drawArc(trackRect, 0, 360, true, p_track);
            }
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (touchEnable && parentTouchEnable) {
            int action = event.getAction();
            // A cancel is passed to the base view and consumed, without changing the value.
            if (action == MotionEvent.ACTION_CANCEL) {
                super.onTouchEvent(event);
                return true;
            }

            // The thumb's width is taken off the usable length, so placing the thumb centre at
            // either end reaches min or max.
            int progressBarPadding = 0;
            if (showThumb) {
                if (trackBitmap == null)
                    progressBarPadding = defaultHeight;
                else
                    progressBarPadding = trackBitmap.getWidth();
            }
            // Example: width 400, padding 2 and thumb 64 give width 332 and x_mouse = X - 34; X =
            // 200 gives 166/332 = 0.5, which is 50 for a range of 100.
            float x_mouse = event.getX() - padding - progressBarPadding / 2;
            float width = getWidth() - padding * 2 - progressBarPadding;
            int progress = java.lang.Math.round(rangeOfValue * (x_mouse / width));

            // On a press while the thumb is shown, a touch outside a band around the thumb, as
            // last laid out by draw, is refused; the band reaches 50dp left of the thumb but only
            // 25dp right of it. Returning false on ACTION_DOWN means the rest of that gesture is
            // not delivered to this view.
            if (showThumb && action == MotionEvent.ACTION_DOWN) {
                float padding_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                float trackRectLeft = 0f, trackRectRight;
                if (trackBitmap != null) //trackBitmap == null --> default track without bitmap
                    trackRectLeft = trackBitmapRectDst.left;
                else
                    trackRectLeft = trackRect.left;
                trackRectRight = trackBitmap != null ? trackBitmapRectDst.right : trackRect.right;

                if ((event.getX() > (trackRectRight + (padding_px / 2))) || event.getX() < (trackRectLeft - padding_px)) {
                    return false;
                }
            }

            // Clamping keeps currentValue within minValue..minValue + rangeOfValue.
            if (progress < 0) {
                progress = 0;
            }

            if (progress > rangeOfValue) {
                progress = rangeOfValue;
            }
            currentValue = minValue + progress;
            invalidate();

            // Continuous sliders report on press and on every move; the others report only once,
            // on release.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                if (eventJniOnChange != 0 && continuous) {
                    sprat.fireNativeEvent(14, eventJniOnChange);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                if (eventJniOnChange != 0 && !continuous) {
                    sprat.fireNativeEvent(14, eventJniOnChange);
                }
            }

            // Both branches return true, so an enabled slider consumes the event whatever the base
            // view returns.
            if (!super.onTouchEvent(event)) {
                return true;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * These effect and gesture hooks are accepted but do nothing for this view.
     */
    public void setRippleEffectMask__N(String bmp) {}
    public void setRippleEffectColor__N(int color) {}
    public void setRippleEffectEnabled__N(boolean value) {}
    public void addGesture__N(String id, String type, String direction, int numberOfFingers, int numberOfTaps) {}
    public void removeGesture__N(String id) {}
    public boolean isPinchEnabled() {return false;}
    public void setPinchEnabled(boolean isPinchEnabled) {}
    public boolean getTouchEnabled() {return touchEnable;}
    @Override
    public void setAccessibilityIdentifier__N(String identifier) {
        // The identifier is looked up as an id resource in the app package; getIdentifier returns
        // 0 when no such resource exists.
        int viewId = getResources().getIdentifier(identifier, "id", sprat.getPackageName());
        this.setId(viewId);
    }

    /**
     * Implemented in native code; receives the new pixel height together with the reference set by
     * setNativeObjectRef__N.
     */
    public native void notifyHeight(long nativeObjetRef, int height);
}
