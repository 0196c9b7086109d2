/*
 * A toggle button that the native side positions, shows, animates and wires for events by
 * delegating to one shared AndroidUI helper. The constructor saves the default padding and the
 * background's minimum size, and it clears the on and off labels. Each setPosition__N call
 * restores that padding and then shrinks it along with a drawing scale when the given box is
 * smaller than the background needs. draw and onDraw use that scale to draw the background at a
 * reduced canvas density. Touches reach the toggle only after enableTouch__N has set both touch
 * flags.
 */
package io.prirevo.android;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ToggleButton;

public class SpSwitchButton extends ToggleButton implements AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithBackground, AndroidUI.WithEvents, AndroidUI.WithAnimatable, AndroidUI.WithEffects,
        AndroidUI.WithAccessibilityIdentifier {
    /**
     * One helper instance, created in the static block, is shared by every button.
     */
    private static AndroidUI androidUI;
    private AndroidUI.EventNativeBridge jniEvents;
    private SpratAndroidActivity spratActivity;
    private float currentScale = 1.0f;
    /**
     * Both flags start false, so touches are ignored until enableTouch__N is called.
     */
    private boolean touchEnable;
    private boolean parentTouchEnable;

    /**
     * The padding the constructor reads is kept so that each resize starts again from the unscaled
     * values.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * The draw method overwrites this with the canvas density so that it can restore that density
     * afterwards.
     */
    private int densityDpi;
    /**
     * These come from the background and are the width and height at which no scaling is needed.
     */
    private int minimumWidth;
    private int minimumHeight;

    static {
        androidUI = new AndroidUI();
    }

    @SuppressWarnings("deprecation")
    public SpSwitchButton(SpratAndroidActivity activity) {
        super(activity);

        spratActivity = activity;

        paddingLeft = this.getPaddingLeft();
        paddingTop = this.getPaddingTop();
        paddingRight = this.getPaddingRight();
        paddingBottom = this.getPaddingBottom();

        Drawable drawable = this.getBackground();
        if (drawable instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) drawable;
            Drawable.ConstantState constantState = stateListDrawable.getConstantState();
            if (constantState instanceof DrawableContainer.DrawableContainerState) {
                DrawableContainer.DrawableContainerState listState = (DrawableContainer.DrawableContainerState) constantState;
                Drawable[]  children = listState.getChildren();
                // A bitmap drawable created without a bitmap, shared by every empty slot, so that
                // each state has a drawable to show.
                BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getResources());

                // Replace missing state drawables with an empty bitmap
                for (int i = 0, length= children.length; i < length; i++) {
                    if (children[i] == null){
                        children[i] = bitmapDrawable;
                    }
                }
            }
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        densityDpi = metrics.densityDpi;
        // If the background is a state list with children, these sizes are read after its empty
        // slots were filled.
        minimumWidth = drawable.getMinimumWidth();
        minimumHeight = drawable.getMinimumHeight();

        // Empty labels keep the toggle from showing on and off text.
        this.setTextOff("");
        this.setTextOn("");

        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later this removes any default state-change animation on the button.
            this.setStateListAnimator(null);
        }

    }

    @Override
    public void setPosition__N(int x, int y, int width, int height, int type, int anchor) {

        // Padding is reset before layout so that the scaling in adjustPadding does not compound
        // across calls.
        restorePadding(width, height);
        androidUI.setPosition(this, x, y, width, height, type, anchor);
        adjustPadding(width, height);
    }


    @Override
    public void setVisible__N(boolean visible, boolean touch, boolean top) {
        androidUI.setVisible(this, visible, touch, top);
    }

    @Override
    public void setElevation__N(float elevation) {
        androidUI.setElevation(this, elevation);
    }

    @Override
    public void resetZ__N(float z) {
        androidUI.resetZ(this, z);
    }

    @Override
    public void enableEvent__N(long pointer, int type) {
        // The returned handler is stored and passed back on later calls, so the helper can reuse
        // or replace it.
        jniEvents = androidUI.createEventHandler(spratActivity, this, jniEvents, pointer, type);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If either flag is false, this returns false, so the toggle neither consumes the event
        // nor changes state.
        return touchEnable && parentTouchEnable? super.onTouchEvent(event) : false ;
    }

    @Override
    public void enableTouch__N(boolean touch, boolean parentTouch) {
        parentTouchEnable = parentTouch;
        touchEnable = touch;
        // The helper gets only the combined flag, but both values are kept for onTouchEvent.
        jniEvents = androidUI.enableTouch(this, jniEvents, touch && parentTouch);

    }

    @Override
    public void setBackground__N(boolean isTransparent, float cornerRadius, float borderWidth, float shadow,
                                 int normalColor, int normalBorderColor, int activeColor, int activeBorderColor,
                                 int shadowColor, int extensionValue) {
        //Do nothing
    }

    @Override
    public void draw(Canvas canvas) {
        // With a scale of 0.5 on a canvas at 480, the density becomes 240 during the draw.
        if (currentScale != 1){
            densityDpi = canvas.getDensity();
            int density = (int) (currentScale*densityDpi);
            canvas.setDensity(density);
        }
        // View.draw draws the background and then calls onDraw, so only the background uses the
        // scaled density.
        super.draw(canvas);
        if (currentScale != 1){
            canvas.setDensity(densityDpi);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (currentScale != 1) {
            // This puts the saved canvas density back before the content is drawn.
            canvas.setDensity(densityDpi);
        }
        super.onDraw(canvas);
    }


    private void restorePadding(int width, int height) {
        if (height > 0 && width > 0) {
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    private void adjustPadding(int width, int height) {
        int textHeight = (int) getTextSize();
        // With a top and bottom padding of 10 each, text size 20 and a minimum height of 30, the
        // needed height is max(40, 30) = 40.
        int minimumHeightWithText = Math.max(paddingTop+paddingBottom+textHeight,minimumHeight);

        if (height > 0 && width > 0) {
            if (height < minimumHeightWithText || width < minimumWidth) {
                float yScale = (float) height / (float) minimumHeightWithText;
                float xScale = (float) width / (float) minimumWidth;
                // With a height of 20 and a width of 100 against 40 and 80, the scales are 0.5 and
                // 1.25, so 0.5 is used.
                currentScale = Math.min(xScale, yScale);
                // This scales the padding restored just before, since getPadding* returns the
                // saved values at this point.
                setPadding((int) (getPaddingLeft() * currentScale), (int) (getPaddingTop() * currentScale), (int) (getPaddingRight() * currentScale), (int) (getPaddingBottom() * currentScale));
            } else {
                currentScale = 1;
            }
        }

    }

    @Override
    public void setAccessibilityIdentifier__N(String text) {
        // An unknown name makes getIdentifier return 0, which then becomes the view id.
        int id = getResources().getIdentifier(text, "id", spratActivity.getPackageName());
        setId(id);
    }

    @Override
    public void animate__N(long uiObject, String property, String endValue, int ease, int duration, long eventJniRef) {
        androidUI.animate(this, uiObject, property, endValue, ease, duration, eventJniRef);
    }

    @Override
    public void addGesture__N(String id, String type, String direction, int finger, int numberOfTaps) {
    }

    @Override
    public void removeGesture__N(String id) {
    }

    @Override
    public boolean isPinchEnabled() {
        return false;
    }

    @Override
    public void setPinchEnabled(boolean value) {

    }

    @Override
    public void setRippleEffectColor__N(int color) {
        //No implementation available
    }

    @Override
    public void setRippleEffectEnabled__N(boolean newRipple) {
    }

    @Override
    public void setRippleEffectMask__N(String mask) {
    }

    @Override
    public void revealAnimate__N(long source, String property, int revealCenterX, int revealCenterY, int from, int to, long finishEvent) {
        androidUI.revealAnimate(this, source, property, revealCenterX, revealCenterY, from, to, finishEvent);
    }

    @Override
    public boolean getTouchEnabled() {
        return touchEnable;
    }
}
