package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpScrollPagerTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A horizontal or vertical drag of the given length over 50 ms, then a lift. */
    private static void fling(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 150 + dx * i / 5, 100 + dy * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 150 + dx, 100 + dy, 0));
        idle(1000);
    }

    private static List<String> pages() {
        List<String> out = new ArrayList<String>();
        for (String call : EngineLog.calls()) {
            if (call.startsWith("io.prirevo.android.SpScrollView.notifyPageChanged")) {
                out.add(call.substring(call.indexOf('(')));
            }
        }
        return out;
    }

    @Test
    public void liftingTheFingerSnapsToTheNextPage() {
        SpratAndroidActivity act = Robolectric.buildActivity(WalksApp.class).setup().get();
        SpScrollView scrollView = new SpScrollView(act);
        FrameLayout content = new FrameLayout(act);
        scrollView.addView(content, new FrameLayout.LayoutParams(900, 600));
        act.currentPage.addView(scrollView, new AbsoluteLayout.LayoutParams(300, 200, 0, 0));
        SpScrollPager pager = new SpScrollPager(act, scrollView, content);
        scrollView.setOnTouchListener(pager);
        idle(0);
        EngineLog.clear();

        // paging turned off: the pager leaves the view alone
        fling(scrollView, -200, 0);
        assertEquals(0, scrollView.getScrollX());
        assertTrue(pages().isEmpty());

        pager.setDirs(false, true);
        fling(scrollView, -200, 0);
        assertEquals(300, scrollView.getScrollX());
        fling(scrollView, -200, 0);
        assertEquals(600, scrollView.getScrollX());
        fling(scrollView, 200, 0);
        assertEquals(300, scrollView.getScrollX());
        assertEquals("[(1), (2), (1)]", pages().toString());

        pager.setDirs(true, false);
        fling(scrollView, 0, -150);
        assertEquals(200, scrollView.getScrollY());
        assertEquals(300, scrollView.getScrollX());
        assertEquals("[(1), (2), (1), (1)]", pages().toString());
    }
}
