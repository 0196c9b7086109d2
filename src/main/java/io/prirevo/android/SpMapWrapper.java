package io.prirevo.android;

import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The frame that holds a map. Inside a slider drawer it keeps its touches, so that dragging the
 * map does not pull the drawer.
 */
public class SpMapWrapper extends FrameLayout {

	private boolean inSliderDrawer = false;

	public SpMapWrapper(SpratAndroidActivity activity) {
		super(activity);
	}

	void inSliderDrawer(boolean inside) {
		inSliderDrawer = inside;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (inSliderDrawer && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}
}
