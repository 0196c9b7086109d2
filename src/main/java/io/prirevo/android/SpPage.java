package io.prirevo.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;

/**
 * A page: the absolute layout that holds a screen's controls.
 */
public class SpPage extends AbsoluteLayout {

	/** Whether the page content is moved below an overlaid action bar. */
	public static boolean shiftObjectsDown = false;
	/** 0 default, 1 translucent status bar, 2 cleared and laid out full screen (SpStatusBar). */
	public static int transparentStatusBar = 0;
	/** Length of a page transition in ms. */
	static final int TRANSITION_TIME = 500;

	private final AndroidUI.DrawOrder drawOrder = new AndroidUI.DrawOrder();

	public SpPage(SpratAndroidActivity activity) {
		super(activity);
		setChildrenDrawingOrderEnabled(true);
	}

	public AndroidUI.DrawOrder getDrawOrder() {
		return drawOrder;
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		return drawOrder.getChildDrawingOrder(this, childCount, i);
	}

	/**
	 * Takes the old page's place in the layout with the transition: 0 none, 1 page curl (the old
	 * page's snapshot curls away on a GL view laid over this page), 2 flip (the old page turns out
	 * during the first half, this one turns in during the second).
	 */
	void replace(ViewGroup layout, SpPage old, int transition) {
		int index = layout.indexOfChild(old);
		float centerX = old.getWidth() / 2f, centerY = old.getHeight() / 2f;
		layout.addView(this, index + 1, old.getLayoutParams());
		if (transition == 2) {
			start(old, new FlipAnimation(centerX, centerY, 0, 90, false), layout);
			start(this, new FlipAnimation(centerX, centerY, -90, 0, true), null);
			return;
		}
		CurlAnimation curl = transition == 1 ? new CurlAnimation(getContext(), old) : null;
		layout.removeView(old);
		if (curl != null) {
			layout.addView(curl.getAnimView(), index + 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			start(curl.getAnimView(), curl, layout);
		}
	}

	/** Runs the transition on v; at its end v leaves the layout, when one is given. */
	private static void start(final View v, Animation a, final ViewGroup layout) {
		a.setDuration(TRANSITION_TIME);
		if (layout != null)
			a.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					layout.removeView(v);
				}
			});
		v.startAnimation(a);
	}

	/** A snapshot of the view as it is drawn now. */
	public static Bitmap loadBitmapFromView(View v) {
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}
}
