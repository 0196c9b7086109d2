package io.prirevo.android;

import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A scroll container that pages its content: after a fling (SpScrollPager) it snaps to the next,
 * previous or nearest page, one view size per page.
 */
public class SpScrollView extends FrameLayout {

	int SWIPE_THRESHOLD_VELOCITY = 1000;
	int currentPageNum = 0;
	boolean scrollWithEvent = false;
	OverScroller scroller;
	Runnable scrollerTask = new Runnable() {
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), scroller.getCurrY());
				postOnAnimation(this);
			} else if (scrollWithEvent) {
				scrollWithEvent = false;
				notifyPageChanged(currentPageNum);
			}
		}
	};

	public SpScrollView(SpratAndroidActivity activity) {
		super(activity);
		scroller = new OverScroller(activity);
	}

	/** Tells the engine the page the view settled on. */
	private native void notifyPageChanged(int page);

	void doVerticalScroll(float velocity, boolean animated, int originX, int originY) {
		int size = getHeight();
		int content = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
		int page = targetPage(getScrollY() - originY, size, content, velocity);
		scrollToPage(getScrollX(), originY + page * size, animated, page);
	}

	void doHorizontalScroll(float velocity, boolean animated, int originX, int originY) {
		int size = getWidth();
		int content = getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
		int page = targetPage(getScrollX() - originX, size, content, velocity);
		scrollToPage(originX + page * size, getScrollY(), animated, page);
	}

	/** A fast fling turns to the next or previous page, a slow one settles on the nearest. */
	private int targetPage(int offset, int size, int content, float velocity) {
		if (size <= 0)
			return 0;
		int page;
		if (velocity < -SWIPE_THRESHOLD_VELOCITY / 10f)
			page = offset / size + 1;
		else if (velocity > SWIPE_THRESHOLD_VELOCITY / 10f)
			page = (offset + size - 1) / size - 1;
		else
			page = (offset + size / 2) / size;
		int last = Math.max(0, (content - 1) / size);
		return Math.max(0, Math.min(page, last));
	}

	private void scrollToPage(int x, int y, boolean animated, int page) {
		currentPageNum = page;
		scroller.forceFinished(true);
		removeCallbacks(scrollerTask);
		if (animated) {
			scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
		} else {
			scrollTo(x, y);
		}
		post(scrollerTask);
	}
}
