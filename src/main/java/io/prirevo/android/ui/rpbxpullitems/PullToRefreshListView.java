/*
 * Builds the refreshable list as a plain ListView whose first and last rows are frames, each
 * wrapping one LoadingLayout, and drives those rows from the base class's refresh callbacks.
 * onRefreshing shows the row at the pulled end and scrolls to it, getRefreshingHeight reports that
 * row's height, and onReset hides both rows and returns the height that closed. Pulling is blocked
 * while an attached repeat box reports scrolling disabled; with no parent set, pulling is allowed.
 */
package io.prirevo.android.ui.rpbxpullitems;

import android.content.Context;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import io.prirevo.android.SpRepeatBoxNew;
import io.prirevo.android.ui.rpbxpullitems.internal.LoadingLayout;

/**
 * The repeat box's list. Its first and last list items are frames holding the loading rows, which
 * open while a refresh runs, so the list itself shows the loading row at the pulled end.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    private final LoadingLayout mHeaderLoadingView;
    private final LoadingLayout mFooterLoadingView;
    private SpRepeatBoxNew repeatBoxParent;

    public PullToRefreshListView(Context context) {
        super(context);
        ListView list = getRefreshableView();
        mHeaderLoadingView = new LoadingLayout(context, Gravity.BOTTOM);
        mFooterLoadingView = new LoadingLayout(context, Gravity.TOP);
        // The false flag makes these rows unselectable, so taps on them are not item clicks.
        list.addHeaderView(createLoadingFrame(context, mHeaderLoadingView), null, false);
        list.addFooterView(createLoadingFrame(context, mFooterLoadingView), null, false);
    }

    private static FrameLayout createLoadingFrame(Context context, LoadingLayout loadingView) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        frame.addView(loadingView);
        return frame;
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        return new ListView(context);
    }

    public void setRepeatBoxParent(SpRepeatBoxNew parent) {
        repeatBoxParent = parent;
    }

    @Override
    protected boolean isPullAllowed() {
        return repeatBoxParent == null || repeatBoxParent.getEnableScrolling();
    }

    public LoadingLayout getHeaderLoadingView() {
        return mHeaderLoadingView;
    }

    public LoadingLayout getFooterLoadingView() {
        return mFooterLoadingView;
    }

    @Override
    protected int getRefreshingHeight(Mode end) {
        // Every mode other than PULL_FROM_END maps to the header row.
        return end == Mode.PULL_FROM_END ? mFooterLoadingView.getRowHeight() : mHeaderLoadingView.getRowHeight();
    }

    @Override
    protected void onRefreshing() {
        ListView list = getRefreshableView();
        if (getCurrentMode() == Mode.PULL_FROM_END) {
            mFooterLoadingView.refreshing();
            // getCount includes the header and footer, so count - 1 is the footer frame itself;
            // selecting it scrolls the opened row into view.
            list.setSelection(list.getCount() - 1);
        } else {
            mHeaderLoadingView.refreshing();
            list.setSelection(0);
        }
    }

    @Override
    protected int onReset() {
        LoadingLayout open = getCurrentMode() == Mode.PULL_FROM_END ? mFooterLoadingView : mHeaderLoadingView;
        // Visibility must be read before the resets below hide both rows; a row that was never
        // shown reports 0, so a reset without a refresh closes nothing.
        int closed = open.getVisibility() == VISIBLE ? open.getRowHeight() : 0;
        mHeaderLoadingView.reset();
        mFooterLoadingView.reset();
        return closed;
    }
}
