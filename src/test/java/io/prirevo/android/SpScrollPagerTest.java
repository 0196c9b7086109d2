package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import io.prirevo.engine.EngineLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A scroll view as the engine makes it: its own content view and pager. */
public class SpScrollPagerTest extends EngineDriven {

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
        SpScrollView scrollView = add(new SpScrollView(app));
        scrollView.setLayoutParams(new AbsoluteLayout.LayoutParams(300, 200, 0, 0));
        // the engine's control makes the content three pages wide and tall
        SpRectangle control = new SpRectangle(app);
        scrollView.addView(control);
        control.setPosition__N(0, 0, 900, 600, 0, 0);
        idle(0);
        EngineLog.clear();

        // paging turned off: the pager leaves the view alone
        fling(scrollView, -200, 0);
        assertEquals(0, scrollView.getScrollX());
        assertTrue(pages().isEmpty());

        scrollView.setPagingEnabled__N(false, true);
        fling(scrollView, -200, 0);
        assertEquals(300, scrollView.getScrollX());
        fling(scrollView, -200, 0);
        assertEquals(600, scrollView.getScrollX());
        fling(scrollView, 200, 0);
        assertEquals(300, scrollView.getScrollX());
        assertEquals("[(1), (2), (1)]", pages().toString());

        scrollView.setPagingEnabled__N(true, false);
        fling(scrollView, 0, -150);
        assertEquals(200, scrollView.getScrollY());
        assertEquals(300, scrollView.getScrollX());
        assertEquals("[(1), (2), (1), (1)]", pages().toString());

        // the engine goes to a page itself
        scrollView.scrollToPage__N(2, false);
        idle(0);
        assertEquals(400, scrollView.getScrollY());
        assertEquals(300, scrollView.getScrollX());
    }
}
