package io.prirevo.android.ui.rpbxpullitems;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

/**
 * Pull-to-refresh for list-like views: a pull may start when the list shows its first or last
 * item in full, and every move of a pull is reported to the PullItemsScrollNotifier.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    /** Told how far a pull has moved the list content (positive down, negative up). */
    public interface PullItemsScrollNotifier {
        void onScroll(int top);
    }

    private PullItemsScrollNotifier mPullItemsScrollNotifier;

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public void setPullItemsScrollNotifier(PullItemsScrollNotifier notifier) {
        mPullItemsScrollNotifier = notifier;
    }

    @Override
    protected void onPullScrollChanged(int top) {
        if (mPullItemsScrollNotifier != null) {
            mPullItemsScrollNotifier.onScroll(top);
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        T list = getRefreshableView();
        Adapter adapter = list.getAdapter();
        if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
            return true;
        }
        View first = list.getChildAt(0);
        return list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        T list = getRefreshableView();
        Adapter adapter = list.getAdapter();
        if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
            return true;
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        return list.getLastVisiblePosition() >= adapter.getCount() - 1
            && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }
}
