package io.prirevo.android;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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

	/** The view that holds the engine's controls; it is as large as they make it. */
	final SpContainer contentView;
	final SpScrollPager pager;
	private final int touchSlop;
	/** Where the finger went down, and the scroll then. */
	private float downX, downY;
	private int downScrollX, downScrollY;

	public SpScrollView(SpratAndroidActivity activity) {
		super(activity);
		scroller = new OverScroller(activity);
		contentView = new SpContainer(activity);
		super.addView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		pager = new SpScrollPager(activity, this, contentView);
		setOnTouchListener(pager);
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	/** A drag past the touch slop is the view's, even one that starts on a control; a tap stays the control's. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			downScrollX = getScrollX();
			downScrollY = getScrollY();
		}
		return event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
	}

	/** The content follows the finger within its bounds; the pager snaps it to a page on release. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			scrollTo(within(downScrollX + downX - event.getX(), contentView.getWidth() - getWidth()),
					within(downScrollY + downY - event.getY(), contentView.getHeight() - getHeight()));
		}
		return true;
	}

	private static int within(float scroll, int max) {
		return (int) Math.max(0, Math.min(scroll, max));
	}

	/** The engine's controls go into the content view. */
	@Override
	public void addView(View child) {
		contentView.addView(child);
	}

	/** The content is measured free of the view's size, so paging reaches all of it. */
	@Override
	protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
		int any = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(any, any);
	}

	/** Turns paging on finger release on or off per direction. */
	public void setPagingEnabled__N(boolean vertical, boolean horizontal) {
		pager.setDirs(vertical, horizontal);
	}

	/** Goes to the page in each paging direction. */
	public void scrollToPage__N(final int page, final boolean animated) {
		SpratAndroidActivity.runUiOperation(new Runnable() {
			public void run() {
				int x = pager.isHorizontalPagingEnabled() ? page * getWidth() : getScrollX();
				int y = pager.isVerticalPagingEnabled() ? page * getHeight() : getScrollY();
				scrollToPage(x, y, animated, page);
			}
		});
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
		// keeps a vertical snap that was just started on the same release
		scrollToPage(originX + page * size, scroller.isFinished() ? getScrollY() : scroller.getFinalY(), animated, page);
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
