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

/** A scroll view as the engine makes it: its own content view and pager, dragged through the window. */
public class SpScrollPagerTest extends EngineDriven {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger down at (x, y) in v, dragged by (dx, dy) over 50 ms and lifted, as the window hands it down. */
    private void drag(View v, float x, float y, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        x += at[0];
        y += at[1];
        View window = app.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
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

    private SpButton button(SpScrollView scrollView, int x, int y) {
        SpButton b = new SpButton(app);
        scrollView.addView(b);
        b.setPosition__N(x, y, 100, 60, 0, 0);
        b.enableEvent__N(0x5000 + x + y, 1);
        b.enableTouch__N(true, true);
        return b;
    }

    @Test
    public void theFingerScrollsTheContentAndLiftingItSnapsToAPage() {
        SpScrollView scrollView = add(new SpScrollView(app));
        scrollView.setLayoutParams(new AbsoluteLayout.LayoutParams(300, 240, 0, 0));
        // the engine's controls make the content three pages wide and more than two tall
        button(scrollView, 0, 0);
        button(scrollView, 400, 0);
        button(scrollView, 800, 0);
        button(scrollView, 0, 500);
        idle(0);
        EngineLog.clear();

        // paging off: a tap on a control is the control's; a drag from it moves the content, within its bounds
        drag(scrollView, 50, 30, 0, 0);
        assertEquals("[" + FIRE + "1, 20480)]", EngineLog.calls().toString());
        EngineLog.clear();
        drag(scrollView, 50, 30, -200, -100);
        assertEquals(200, scrollView.getScrollX());
        assertEquals(100, scrollView.getScrollY());
        drag(scrollView, 150, 150, 300, 200);
        assertEquals(0, scrollView.getScrollX());
        assertEquals(0, scrollView.getScrollY());
        assertTrue(EngineLog.calls().isEmpty());

        scrollView.setPagingEnabled__N(false, true);
        drag(scrollView, 150, 150, -200, 0);
        assertEquals(300, scrollView.getScrollX());
        drag(scrollView, 150, 150, -200, 0);
        assertEquals(600, scrollView.getScrollX());
        drag(scrollView, 150, 150, -200, 0);
        assertEquals(600, scrollView.getScrollX());
        drag(scrollView, 150, 150, 200, 0);
        assertEquals(300, scrollView.getScrollX());
        assertEquals("[(1), (2), (2), (1)]", pages().toString());

        scrollView.setPagingEnabled__N(true, false);
        drag(scrollView, 150, 150, 0, -150);
        assertEquals(240, scrollView.getScrollY());
        assertEquals(300, scrollView.getScrollX());
        assertEquals("[(1), (2), (2), (1), (1)]", pages().toString());

        // the engine goes to a page itself
        scrollView.scrollToPage__N(2, false);
        idle(0);
        assertEquals(480, scrollView.getScrollY());
        assertEquals(300, scrollView.getScrollX());

        // paging both ways: a release settles on a page across and down
        scrollView.setPagingEnabled__N(true, true);
        drag(scrollView, 150, 150, -100, 150);
        assertEquals(600, scrollView.getScrollX());
        assertEquals(240, scrollView.getScrollY());
        assertEquals("[(1), (2), (2), (1), (1), (2)]", pages().toString());

        // a parent taking the finger (cancel) still settles on a page
        int[] at = new int[2];
        scrollView.getLocationInWindow(at);
        View window = app.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 150, at[1] + 150, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, at[0] + 250, at[1] + 150, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_CANCEL, at[0] + 250, at[1] + 150, 0));
        idle(1000);
        assertEquals(300, scrollView.getScrollX());
        assertEquals(240, scrollView.getScrollY());
        assertEquals("[(1), (2), (2), (1), (1), (2), (1)]", pages().toString());
    }
}
