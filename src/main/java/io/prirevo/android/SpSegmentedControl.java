/*
 * Shows a row of selectable segments, each a TextView with equal layout weight, and reports
 * selection changes to native code. setSegments__N rebuilds the segments on the UI thread. Each
 * segment then gets either a bitmap background from the activity or a gradient built from
 * tintColor, alpha, style and height. So setPosition__N, setBackground__N and setProperties__N
 * must run before it for those values to take effect. A touch-down on an enabled, unselected
 * segment restores the previous segment's background, tints the new one and fires event 14 with
 * the reference stored by enableEvent__N.
 */
package io.prirevo.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("ClickableViewAccessibility")
public class SpSegmentedControl extends LinearLayout implements AndroidUI.WithGeometry, AndroidUI.WithAnimatable, AndroidUI.WithEffects,
        AndroidUI.WithBackground, AndroidUI.WithEvents, AndroidUI.WithAccessibilityIdentifier {
    /**
     * Shared helper that carries out the geometry, animation, visibility and event work for this
     * control.
     */
    private static AndroidUI androidUi = new AndroidUI();
    private float alpha;
    private int height;
    private AndroidUI.EventNativeBridge nativeBridge;
    private boolean parentTouchEnable;
    /**
     * Paint for the divider drawn between segments: gray by default, switched to black by
     * setProperties__N for style 1.
     */
    private Paint line = new Paint();
    /**
     * Index of the selected segment, with -1 meaning none; the touch handler reads it to find the
     * segment whose background it must restore.
     */
    private int selectedIndex;
    private int tintColor;
    private boolean touchEnable;
    private long onChangeEventJniRef;
    private int style;
    private SpratAndroidActivity sprat;
    private ArrayList<Segment> segments;
    private RectF oval;
    private boolean momentary;

    public SpSegmentedControl(SpratAndroidActivity sprat) {
        super(sprat);
        this.sprat = sprat;
        segments = new ArrayList<SpSegmentedControl.Segment>();
        oval = new RectF();
        line.setColor(Color.GRAY);
        line.setStyle(Paint.Style.FILL);

    }

    @Override
    public void setAccessibilityIdentifier__N(String id) {
        // Looks the name up as an "id" resource in the app package, so a name with no matching
        // resource gives the id 0.
        this.setId(getResources().getIdentifier(id, "id", sprat.getPackageName()));
    }

    /**
     * Resets a segment to its unselected look, dropping any tint filter by replacing the drawable.
     * The named image is used when the activity returns a bitmap for it, and the generated
     * gradient otherwise, including when the image name is empty.
     */
    private void clearDefaultDrawable(Segment s) {
        boolean set = false;
        if (s.image.length() > 0) {
            Bitmap b = sprat.getBitmap(s.image);
            if (b != null) {
                BitmapDrawable dr = new BitmapDrawable(sprat.getResources(), b);
                dr.setGravity(Gravity.FILL);
                s.setBackgroundDrawable(dr);
                set = true;
            }
        }
        if (!set) {
            s.setBackgroundDrawable(getDefaultColoredBackground(s));
        }
    }

    @Override
    public void animate__N(long uiObject, String property, String endValue, int ease, int duration, long eventJniRef) {
        androidUi.animate(this, uiObject, property, endValue, ease, duration, eventJniRef);
    }

    @Override
    public void revealAnimate__N(long uiObject, String property, int revealCenterX, int revealCenterY, int from, int to,
            long eventJniRef) {
        androidUi.revealAnimate(this, uiObject, property, revealCenterX, revealCenterY, from, to, eventJniRef);
    }

    @Override
    public void enableEvent__N(long jni, int eventType) {
        // event type 14 is the segment change event, fired from Segment.onTouchEvent
        if (eventType == 14) {
            onChangeEventJniRef = jni;
        } else {
            // Other event types go through the shared native bridge, and the returned bridge
            // replaces the stored one.
            nativeBridge = androidUi.createEventHandler(sprat, this,
                    nativeBridge, jni, eventType);
        }
    }

    @Override
    public void enableTouch__N(boolean touchEnable, boolean parentTouchEnable) {
        // Segments react to touches only while both flags are true.
        this.parentTouchEnable = parentTouchEnable;
        this.touchEnable = touchEnable;
        nativeBridge = androidUi.enableTouch(this, nativeBridge,
                touchEnable);
    }

    @Override
    public void resetZ__N(float alpha) {
        // Not supported on Android.
    }

    public void setSegments__N(final String[] title, final String[] image, final boolean[] enabled, final int[] xOffset,
            final int[] yOffset) {
        SpratAndroidActivity.runUiOperation(new Runnable() {

            @Override
            public void run() {
                // Clearing the old views and list first means a repeated call replaces the
                // segments rather than appending to them.
                setOrientation(HORIZONTAL);
                removeAllViews();
                segments.clear();

                // The title array sets the count, so the other four arrays need at least as many
                // entries.
                for (int i = 0; i < title.length; i++) {
                    Segment s = new Segment();
                    s.title = title[i];
                    s.image = image[i];
                    s.enabled = enabled[i];
                    s.xOffset = xOffset[i];
                    s.yOffset = yOffset[i];
                    s.index = i;

                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    params.weight = 1;
                    s.setLayoutParams(params);

                    if (i == 0) {
                        s.first = true;
                    }
                    if (i == title.length - 1) {
                        s.last = true;
                    }
                    
                    s.setSingleLine(false); 
                    s.setGravity(Gravity.CENTER);
                    s.setText(s.title);
                    // Text is half the control height in pixels, using the height recorded by
                    // setPosition__N.
                    s.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 2);
                    segments.add(s);
                    addView(s);
                }
                // Backgrounds are assigned in a second pass because the gradient's corner shape
                // depends on the final segment count.
                for (int i = 0; i < segments.size(); i++) {
                    clearDefaultDrawable(segments.get(i));
                }
            }
        });
    }

    private Drawable getDefaultColoredBackground(Segment s) {
        // Packs the 0..1 alpha from setBackground__N into the top byte, for example 1.0 gives 255
        // << 24.
        int alpha = (int) (this.alpha * 0xff) << 24;
        int backColor = alpha | (tintColor & 0xFFFFFF);
        // Enabled segments fade from tint +32 at the top to tint -32 at the bottom; for tint
        // 0x336699 at full alpha that is 0xFF5386B9 to 0xFF134679. Disabled segments use +64 then
        // +32, so both ends come out lighter. Each channel is clamped to 0..255.
        int dif = 32;
        if (!s.enabled) {
            dif = 64;
        }
        int start = Color.alpha(backColor) << 24;
        start |= Math.min(255, Color.red(backColor) + dif) << 16;
        start |= Math.min(255, Color.green(backColor) + dif) << 8;
        start |= Math.min(255, Color.blue(backColor) + dif);
        if (!s.enabled) {
            dif = -32;
        }
        int end = Color.alpha(backColor) << 24;
        end |= Math.min(255, Math.max(0, Color.red(backColor) - dif)) << 16;
        end |= Math.min(255, Math.max(0, Color.green(backColor) - dif)) << 8;
        end |= Math.min(255, Math.max(0, Color.blue(backColor) - dif));
        int radius = height / 5;
        // Styles 0 and 1 ignore the tint and use a fixed gray-to-near-white gradient with larger
        // corners.
        if (style == 0 || style == 1) {
            radius = height / 3;
            start = alpha | 0x858585;
            end = alpha | 0xFAFAFA;
        }

        GradientDrawable drawable = null;
        // Corners follow the position in the row: a lone segment is fully rounded, and the first
        // gets only its left corners. Radii pairs run top-left, top-right, bottom-right,
        // bottom-left, so the last gets its right corners and middle segments stay square.
        if (segments.size() == 1) {
            drawable = new GradientDrawable(	GradientDrawable.Orientation.TOP_BOTTOM,	new int[] { start, end });
            drawable.setCornerRadius(radius);
        } else if (s.index == 0) {
            float[] radius_arr = new float[] {  radius, radius, 0, 0, 0, 0, radius, radius };
            drawable = new GradientDrawable(	GradientDrawable.Orientation.TOP_BOTTOM,	new int[] { start, end  });
            drawable.setCornerRadii(radius_arr);
        } else if (s.index == segments.size() - 1) {
            float[] radius_arr = new float[] {0, 0, radius, radius, radius, radius, 0, 0 };
            drawable = new GradientDrawable(	GradientDrawable.Orientation.TOP_BOTTOM,	new int[] { start, end  });
            drawable.setCornerRadii(radius_arr);
        } else {
            drawable = new GradientDrawable(	GradientDrawable.Orientation.TOP_BOTTOM,new int[] { start,end });
        }
        return drawable;
    }

    public void setProperties__N(int style, int selectedIndex, int tintColor, boolean momentary) {
        this.style = style;
        this.selectedIndex = selectedIndex;
        this.tintColor = tintColor;
        this.momentary = momentary;
        // Only style 1 changes the divider color; other styles keep the gray set in the
        // constructor.
        if (this.style == 1) {
            line.setColor(Color.BLACK);
        }
    }

    public void setIndex__N(int index) {
        // Only the stored index changes and a redraw is requested; segment backgrounds keep
        // whatever the last touch gave them.
        this.selectedIndex = index;
        postInvalidate();
    }

    public int getIndex__N() {
        return selectedIndex;
    }

    @Override
    public void setBackground__N(boolean transparent, float alpha, float roundedEdge, float strokeWidth,
            int normalFillColor, int normalStrokeColor, int activeFillColor, int activeStrokeColor, int horizontalPad,
            int verticalPad) {
        // Only alpha is kept here; it is read when segment gradients are built.
        this.alpha = alpha;
    }

    @Override
    public void setPosition__N(int left, int top, int width, int height, int right, int bottom) {
        androidUi.setPosition(this, left, top, width, height, right, bottom);
        // Height is saved for later use as the text size and corner radius.
        this.height = height;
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
    public void setRippleEffectColor__N(int color) {
    }

    @Override
    public void setRippleEffectEnabled__N(boolean enabled) {
    }

    @Override
    public void setRippleEffectMask__N(String mask) {
    }

    private class Segment extends TextView {

        boolean first;
        boolean last;
        String title;
        String image;
        int yOffset;
        int xOffset;
        boolean enabled;
        int index;

        public Segment() {
            super(sprat);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean onTouchEvent = false;
            if (touchEnable && parentTouchEnable) {
                if (enabled && selectedIndex != index) { // If enabled and checking event is valid
                    // Selection changes on the press itself, not on release.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (selectedIndex != -1) {
                            clearDefaultDrawable(segments.get(selectedIndex));
                        }

                        Drawable d = getBackground();
                        if (d != null) {
                            // Multiplies the current background by a darker color: style 0/1 use
                            // the tint's alpha with 0x2020FF, and other styles use each tint
                            // channel minus 32, floored at 0.
                            int c = Color.alpha(tintColor) << 24;
                            if (style == 0 || style == 1) {
                                c |= 0x20 << 16;
                                c |= 0x20 << 8;
                                c |= 0xff;
                                d.setColorFilter(c, PorterDuff.Mode.MULTIPLY);
                            } else {
                                c |= Math.max(0, Color.red(tintColor) - 32) << 16;
                                c |= Math.max(0, Color.green(tintColor) - 32) << 8;
                                c |= Math.max(0, Color.blue(tintColor) - 32);
                                d.setColorFilter(c, PorterDuff.Mode.MULTIPLY);
                            }
                            setBackgroundDrawable(d);
                        }
                        // The index is updated before the event fires, so native code reading
                        // getIndex__N sees the new selection.
                        selectedIndex = index;
                        sprat.fireEvent(14, onChangeEventJniRef);
                    }
                }
                onTouchEvent = super.onTouchEvent(event);
            }
            return onTouchEvent;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draws a one-pixel divider along the right edge of every segment except the last.
            if(!last){
                canvas.drawLine(getWidth() - 1, 0, getWidth() - 1,getHeight(), line);
            }
        }
    }

    @Override
    public boolean getTouchEnabled() {
        return touchEnable;
    }
}
