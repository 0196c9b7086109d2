package io.prirevo.android.ui.rpbxpullitems.internal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The loading row a pull-to-refresh list shows while it refreshes. Child 0 is the row frame; it
 * holds a small progress indicator that turns while the row is refreshing.
 */
public class LoadingLayout extends FrameLayout {
    private final FrameLayout mInnerLayout;
    private final ProgressBar mProgress;

    public LoadingLayout(Context context, int gravity) {
        super(context);
        mInnerLayout = new FrameLayout(context);
        addView(mInnerLayout, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            gravity));
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setIndeterminate(true);
        mInnerLayout.addView(mProgress, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));
        // Until the owner sizes it, the row is as tall as a list row usually is (48 dp).
        setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            (int) (48 * context.getResources().getDisplayMetrics().density),
            gravity));
        reset();
    }

    /** Shows the row with its indicator turning. */
    public void refreshing() {
        mProgress.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }

    /** Hides the row; the list closes the space it took. */
    public void reset() {
        mProgress.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }

    /** The height the row takes while it is shown. */
    public int getRowHeight() {
        int height = getLayoutParams() != null ? getLayoutParams().height : 0;
        return height > 0 ? height : getHeight();
    }
}
