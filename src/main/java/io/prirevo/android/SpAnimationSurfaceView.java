/*
 * Hosts an OpenGL surface drawn by SpAnimationRenderer inside a black frame, and forwards the
 * native side's geometry, visibility, event and animation calls to the shared AndroidUI helper.
 * The GL view is built in the constructor but not added to the frame; it appears only once
 * addForAnim or showAfterAnimation adds it. hideBeforeAnimation detaches the GL view and drops it,
 * and showAfterAnimation rebuilds and reattaches it on the UI thread with the same renderer. Touch
 * is handled only while both the view's own flag and its parent's flag are on.
 */
package io.prirevo.android;

import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

/**
 * A frame holding a GLSurfaceView. The surface view is removed before an animation and added back after it.
 */
public class SpAnimationSurfaceView extends FrameLayout
        implements SurfaceHolder.Callback, AndroidUI.WithGeometry, AndroidUI.WithGesture, AndroidUI.WithEvents, AndroidUI.WithAnimatable, AndroidUI.WithAccessibilityIdentifier {

    private GLSurfaceView surfaceView;
    private SpratAndroidActivity spratAndroid;
    /**
     * One renderer outlives every GLSurfaceView built here, so a rebuilt surface keeps drawing
     * with the native reference given through setNativeObjectRef__N.
     */
    SpAnimationRenderer renderer = new SpAnimationRenderer();
    /**
	 * A special class containing static access to UI functions.
	 */
	private static AndroidUI androidUi = new AndroidUI();

	/**
	 * Each AndroidUI call receives the current handler and its result replaces this field, so
	 * handler state carries from one event or touch call to the next.
	 */
	private AndroidUI.EventNativeBridge jniEvents;
	private boolean touchEnable;
	private boolean parentTouchEnable;

    public SpAnimationSurfaceView(SpratAndroidActivity t) {
        super(t);
        spratAndroid = t;
        setBackgroundColor(Color.BLACK);
        // No field initializer sets surfaceView, so this branch always runs during construction.
        if (surfaceView == null) {
            surfaceView = new GLSurfaceView(spratAndroid);
            surfaceView.setRenderer(renderer);
            surfaceView.getHolder().addCallback(this);
            surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // The view wraps its content and is centered in the frame.
            LayoutParams l1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            surfaceView.setLayoutParams(l1);
        }
        // From API 21, clearing the state list animator stops state changes from animating the
        // view, so Z is left to setElevation__N and resetZ__N.
        if (Build.VERSION.SDK_INT >= 21)
            setStateListAnimator(null);
    }

    /**
     * Passes the native object pointer on to the renderer.
     */
    public void setNativeObjectRef__N(long objRef) {
        if (renderer != null) {
            renderer.setNativeObjectRef__N(objRef);
        }
    }


	@Override
	public void setPosition__N(int left, int top, int width, int height, int right, int bottom) {
		androidUi.setPosition(this, left, top, width, height, right, bottom);
	}

	@Override
	public void setVisible__N(boolean visible, boolean enabled, boolean showOnTop) {
		androidUi.setVisible(this, visible, enabled, showOnTop);
	}

	@Override
	public void setElevation__N(float value) {
		androidUi.setElevation(this, value);
	}

	@Override
	public void resetZ__N(float z) {
		androidUi.resetZ(this, z);
	}

	@Override
	public void enableEvent__N(long jni, int eventType) {
		this.jniEvents = androidUi.createEventHandler(spratAndroid, this, jniEvents, jni, eventType);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // Returning false when either flag is off leaves the event unconsumed, so it reaches the
        // views behind or the parent.
        return (touchEnable && parentTouchEnable) ? super.onTouchEvent(event) : false;
	}

    @Override
    public void enableTouch__N(boolean enable, boolean parentTouchEnable) {
        this.parentTouchEnable = parentTouchEnable;
        this.touchEnable = enable;
        // Only the combined flag reaches AndroidUI: for example, enable true with parent false
        // gives false.
        jniEvents = androidUi.enableTouch(this, jniEvents, enable && parentTouchEnable);
    }

	@Override
	public void animate__N(long uiObject, String property, String endValue, int ease, int duration, long eventJniRef) {
		androidUi.animate(this, uiObject, property, endValue, ease, duration, eventJniRef);
	}

	@Override
	public void revealAnimate__N(long uiObject, String property, int revealCenterX, int revealCenterY, int from, int to, long eventJniRef) {
		androidUi.revealAnimate(this, uiObject, property, revealCenterX, revealCenterY, from, to, eventJniRef);
	}

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


    /***
     * this method adds the surface view back if it is not attached
     */
    public void addForAnim() {
        if (surfaceView != null) {
            // The parent check keeps addView from being handed a view that is already attached.
            if (surfaceView.getParent() == null) addView(surfaceView);
        }
    }

    /***
     * this method hides and removes the surface view, then drops it so that a new one is created later
     */
    public void hideBeforeAnimation() {
        if (surfaceView != null) {
            surfaceView.setVisibility(GONE);
            if (surfaceView.getParent() != null) removeView(surfaceView);
        }
        // With the field null, addForAnim does nothing, and showAfterAnimation has to build a new
        // GLSurfaceView.
        surfaceView = null;
    }

    /***
     * this method is used for showing  after animation
     */
    public void showAfterAnimation() {
        // The work is posted to the UI thread because it creates views and changes the view tree.
        spratAndroid.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (surfaceView == null) {
                    surfaceView = new GLSurfaceView(spratAndroid);
                    surfaceView.setRenderer(renderer);
                    surfaceView.getHolder().addCallback(SpAnimationSurfaceView.this);
                    surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    LayoutParams l1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                    surfaceView.setLayoutParams(l1);
                }

                // The view may still be attached if it was never hidden, so it is added only when
                // it has no parent.
                if (surfaceView.getParent() == null) addView(surfaceView);
                surfaceView.setVisibility(VISIBLE);
            }
        });
    }

	@Override
	public void addGesture__N(String gestureId, String type, String direction, int requiredTouches, int requiredTaps) {
		
	}

	@Override
	public void removeGesture__N(String gestureId) {
		
	}

	@Override
	public boolean isPinchEnabled() {
		return false;
	}

	@Override
	public void setPinchEnabled(boolean pinchEnabled) {
		
	}

	@Override
	public boolean getTouchEnabled() {
		return touchEnable;
	}

	@Override
	public void setAccessibilityIdentifier__N(String identifier) {
	    // getIdentifier returns 0 when there is no id resource with that name, and the view then
	    // gets id 0.
	    int resId = getResources().getIdentifier(identifier, "id", spratAndroid.getPackageName());

        setId(resId);
	}
}
