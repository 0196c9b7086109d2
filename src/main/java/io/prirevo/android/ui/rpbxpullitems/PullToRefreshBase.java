package io.prirevo.android.ui.rpbxpullitems;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A view that wraps a refreshable view (T) and lets the user pull it past its start or end. A pull
 * layout sits above and below the refreshable view, outside the visible area, and the pull scrolls
 * this view so the pull layout comes into sight. Pulled far enough and released, the view turns to
 * refreshing and tells its OnRefreshListener; onRefreshComplete closes it again.
 */
public abstract class PullToRefreshBase<T extends View> extends ViewGroup {

    /** Which ends of the refreshable view the user may pull. */
    public enum Mode {
        DISABLED,
        PULL_FROM_START,
        PULL_FROM_END,
        BOTH,
        /** No pull by touch; a refresh can only be shown from code. */
        MANUAL_REFRESH_ONLY;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float FRICTION = 2.0f;
    private static final int SMOOTH_SCROLL_DURATION_MS = 200;

    static final int STATE_RESET = 0;
    static final int STATE_PULLING = 1;
    static final int STATE_RELEASE_TO_REFRESH = 2;
    static final int STATE_REFRESHING = 3;

    private final T mRefreshableView;
    private final FrameLayout mHeaderPullLayout;
    private final FrameLayout mFooterPullLayout;
    private Mode mMode = Mode.PULL_FROM_START;
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    int mState = STATE_RESET;
    private OnRefreshListener<T> mOnRefreshListener;
    private final int mTouchSlop;
    private float mInitialMotionY;
    private float mLastMotionY;
    private boolean mIsBeingDragged;
    private ValueAnimator mScrollAnimator;

    public PullToRefreshBase(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshableView = createRefreshableView(context);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mHeaderPullLayout = createPullLayout(context, Gravity.BOTTOM);
        mFooterPullLayout = createPullLayout(context, Gravity.TOP);
        addView(mHeaderPullLayout);
        addView(mFooterPullLayout);
    }

    private static FrameLayout createPullLayout(Context context, int gravity) {
        FrameLayout pullLayout = new FrameLayout(context);
        pullLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
        pullLayout.addView(frame);
        return pullLayout;
    }

    protected abstract T createRefreshableView(Context context);

    /** True when the refreshable view shows its very start, so a downward pull may begin. */
    protected abstract boolean isReadyForPullStart();

    /** True when the refreshable view shows its very end, so an upward pull may begin. */
    protected abstract boolean isReadyForPullEnd();

    /** The height a refresh keeps open at the given end. */
    protected abstract int getRefreshingHeight(Mode end);

    /** Turns the view to refreshing at the current end (shows its loading row). */
    protected abstract void onRefreshing();

    /** Closes the loading row; returns its height when closing it moved the content. */
    protected abstract int onReset();

    /** Called whenever a pull moves the content; top is how far the content moved down. */
    protected void onPullScrollChanged(int top) {
    }

    protected boolean isPullAllowed() {
        return true;
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    /** The layout revealed above the refreshable view by a pull from the start; child 0 is its frame. */
    public ViewGroup getHeaderPullLayout() {
        return mHeaderPullLayout;
    }

    /** The layout revealed below the refreshable view by a pull from the end; child 0 is its frame. */
    public ViewGroup getFooterPullLayout() {
        return mFooterPullLayout;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /** The end being pulled or refreshed now. */
    public Mode getCurrentMode() {
        return mCurrentMode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /** Ends a refresh: the loading row closes with a short slide. */
    public void onRefreshComplete() {
        if (mState == STATE_REFRESHING) {
            finishRefresh(true);
        }
    }

    /** Ends a refresh, or an unfinished pull, at once. */
    public void resetWithoutAnimation() {
        finishRefresh(false);
    }

    private void finishRefresh(boolean animate) {
        mState = STATE_RESET;
        mIsBeingDragged = false;
        int closed = onReset();
        stopScrollAnimation();
        if (animate && closed > 0) {
            // The loading row has left the refreshable view; the pull layout takes its place for
            // a moment and slides away, so the content does not jump.
            setPullScroll(mCurrentMode == Mode.PULL_FROM_END ? closed : -closed);
            smoothScrollTo(0);
        } else {
            setPullScroll(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        mRefreshableView.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        int pullWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
        int pullHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mHeaderPullLayout.measure(pullWidthSpec, pullHeightSpec);
        mFooterPullLayout.measure(pullWidthSpec, pullHeightSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = left + mRefreshableView.getMeasuredWidth();
        int bottom = top + mRefreshableView.getMeasuredHeight();
        mRefreshableView.layout(left, top, right, bottom);
        mHeaderPullLayout.layout(left, top - mHeaderPullLayout.getMeasuredHeight(), right, top);
        mFooterPullLayout.layout(left, bottom, right, bottom + mFooterPullLayout.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isPullAllowed() || mState == STATE_REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionY = mLastMotionY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float diff = event.getY() - mInitialMotionY;
                if (Math.abs(diff) > mTouchSlop) {
                    if (diff > 0 && mMode.permitsPullFromStart() && isReadyForPullStart()) {
                        startDrag(Mode.PULL_FROM_START, event.getY());
                    } else if (diff < 0 && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
                        startDrag(Mode.PULL_FROM_END, event.getY());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    private void startDrag(Mode end, float y) {
        mCurrentMode = end;
        mInitialMotionY = mLastMotionY = y;
        mIsBeingDragged = true;
        mState = STATE_PULLING;
        stopScrollAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsBeingDragged) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mLastMotionY = event.getY();
                pullTo(mLastMotionY - mInitialMotionY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                if (mState == STATE_RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    startRefresh();
                } else {
                    mState = STATE_RESET;
                    smoothScrollTo(0);
                }
                return true;
        }
        return true;
    }

    private void pullTo(float fingerTravel) {
        int distance = Math.round(fingerTravel / FRICTION);
        int limit;
        if (mCurrentMode == Mode.PULL_FROM_START) {
            limit = mHeaderPullLayout.getHeight();
            distance = Math.max(0, Math.min(distance, limit));
            setPullScroll(-distance);
        } else {
            limit = mFooterPullLayout.getHeight();
            distance = Math.max(0, Math.min(-distance, limit));
            setPullScroll(distance);
        }
        mState = distance >= getRefreshingHeight(mCurrentMode) && distance > 0
            ? STATE_RELEASE_TO_REFRESH : STATE_PULLING;
    }

    private void startRefresh() {
        mState = STATE_REFRESHING;
        onRefreshing();
        // The loading row now holds part of the pulled space inside the refreshable view, so the
        // pull layout gives that part back at once and slides the rest out of sight.
        int rowHeight = getRefreshingHeight(mCurrentMode);
        setPullScroll(mCurrentMode == Mode.PULL_FROM_END ? getScrollY() - rowHeight : getScrollY() + rowHeight);
        smoothScrollTo(0);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    private void setPullScroll(int y) {
        if (getScrollY() != y) {
            scrollTo(0, y);
            onPullScrollChanged(-y);
        }
    }

    private void stopScrollAnimation() {
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
            mScrollAnimator = null;
        }
    }

    private void smoothScrollTo(int y) {
        stopScrollAnimation();
        if (getScrollY() == y) {
            return;
        }
        mScrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
        mScrollAnimator.setDuration(SMOOTH_SCROLL_DURATION_MS);
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setPullScroll((Integer) animation.getAnimatedValue());
            }
        });
        mScrollAnimator.start();
    }
}
