/*
 * Drives an SpRepeatBoxNew inside a real activity and reads the calls it makes to the engine from
 * EngineLog, split by prefix into calls on the box and calls on the activity. setUp gives every
 * test a 400 x 800 box with refs 1 and 2 and row heights for item types 0 and 1, then clears the
 * log. Work posted to the main looper runs only when idle() advances it, so tests idle after each
 * step whose effect is queued. Rows are found among the ListView's current children by their row
 * index tag, and touches are built with times taken from the looper's clock.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.prirevo.android.ui.rpbxpullitems.PullToRefreshListView;
import io.prirevo.engine.EngineLog;
import io.prirevo.walks.R;
import io.prirevo.walks.WalksApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The repeat box driven the way the engine drives it: object ref 1, event ref 2. */
@RunWith(RobolectricTestRunner.class)
public class SpRepeatBoxNewTest {
    private static final String BOX = "io.prirevo.android.SpRepeatBoxNew.";
    private static final String ACT = "io.prirevo.android.SpratAndroidActivity.";

    private SpratAndroidActivity act;
    private SpRepeatBoxNew box;
    private ListView list;

    @Before
    public void setUp() {
        // buildActivity(...).setup() takes the activity through create, start and resume, so its
        // current page can take views.
        act = Robolectric.buildActivity(WalksApp.class).setup().get();
        box = new SpRepeatBoxNew(act);
        box.setJniRefs__N(1, 2);
        // Type 1 rows are 50 tall and type 0 rows 60; the data rows built later use type 1, which
        // is why they measure 50.
        box.setItemProperties__N(1, 50, 0xffff0000, 0, 0, 0, null, false);
        box.setItemProperties__N(0, 60, 0xff00ff00, 0, 0, 0, null, false);
        box.enableTouch__N(true, true);
        act.currentPage.addView(box);
        box.setPosition__N(0, 0, 400, 800, 0, 0);
        list = box.listView;
        // Runs what the layout queued, then clears the log so each test sees only its own calls.
        idle(0);
        EngineLog.clear();
    }

    private void idle(long ms) {
        // Robolectric's paused main looper runs posted tasks only when told; idleFor also advances
        // the clock by ms, so delayed tasks and animations of that length can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Only rows currently laid out are children of the list, so this returns null for a row
     * scrolled out of view.
     */
    private View row(int index) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (Integer.valueOf(index).equals(v.getTag(R.id.RPBX_ROW_INDEX))) {
                return v;
            }
        }
        return null;
    }

    /**
     * Returns what follows the prefix in each matching call, so assertions compare only the
     * argument part, for example (1, 1, true) for notifySelectedRow.
     */
    private List<String> engine(String prefix) {
        List<String> out = new ArrayList<String>();
        for (String call : EngineLog.calls()) {
            if (call.startsWith(prefix)) {
                out.add(call.substring(prefix.length()));
            }
        }
        return out;
    }

    /** A drag on the view from (x, y0) to (x, y1) over the given time, then a lift. */
    private static void drag(View v, float x0, float y0, float x1, float y1, long ms) {
        // Event times start from the looper's current clock, so they line up with the time
        // Robolectric reports to the views.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Each of the five moves covers a fifth of the distance and of the time; a 300 px drag
        // over 50 ms moves 60 px every 10 ms.
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 5, MotionEvent.ACTION_MOVE,
                x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void rowsAreBuiltByTheEngineAndTappingReportsTheSelection() {
        box.prepareHeader__N(false);
        box.setRowCount__N(3);
        idle(0);
        // The adapter holds two entries beyond the three data rows.
        assertEquals(3, list.getAdapter().getCount() - 2);
        for (int i = 0; i < 3; i++) {
            assertEquals(50, row(i).getHeight());
            // The box asks the engine to build each row, passing its ref 1, the row index and the
            // item type 1.
            assertTrue(engine(BOX).contains("constructRow(1, " + i + ", 1, -1, null, null, null)"));
        }
        EngineLog.clear();
        // touch turned off by the engine: a tap selects nothing
        box.enableTouch__N(false, true);
        row(1).performClick();
        assertTrue(engine(BOX + "notifySelectedRow").isEmpty());
        assertTrue(engine(ACT).isEmpty());

        box.enableTouch__N(true, true);
        row(1).performClick();
        idle(0);
        // A tap selects row 1 once, fires events 15 and then 14 on event ref 2, and makes row 1
        // the active row.
        assertEquals("[(1, 1, true)]", engine(BOX + "notifySelectedRow").toString());
        assertEquals("[(15, 2), (14, 2)]", engine(ACT + "fireNativeEvent").toString());
        assertEquals(1, box.getActiveRow__N());

        EngineLog.clear();
        row(2).performLongClick();
        assertEquals("[(1, 2, true)]", engine(BOX + "notifySelectedRow").toString());
        // A long press differs from the tap only in firing 59 first.
        assertEquals("[(59, 2), (14, 2)]", engine(ACT + "fireNativeEvent").toString());

        EngineLog.clear();
        box.deletingAllowationUpdated__N(true);
        row(0).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With deleting allowed, a long press asks for confirmation before anything reaches the
        // engine.
        assertEquals("Continue deleting item", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("[(150, \"{\"rowIndex\":0}\", 2)]", engine(ACT + "fireNativeEvent").toString());
        // Confirming fires event 150 with the row index and then asks the engine to delete row 0.
        assertEquals("[(1, 0)]", engine(BOX + "deleteRow").toString());
    }

    private void pullProperties() {
        box.setRepeatboxProperties__N(0, 0, 0, false, true, false, false, true, true, true, 0, 0);
    }

    @Test
    public void pullingPastAnEndRefreshesAndScrollingIsReported() {
        pullProperties();
        box.setItemProperties__N(4, 40, 0xff0000ff, 0, 0, 0, null, false);
        box.setItemProperties__N(5, 40, 0xff0000ff, 0, 0, 0, null, false);
        box.enableEvent__N(0, 140);
        box.setRowCount__N(3);
        idle(0);
        // With these properties the box also builds a type 4 row and a type 5 row at index 0; both
        // are 40 tall.
        assertTrue(engine(BOX).contains("constructRow(1, 0, 4, -1, null, null, null)"));
        assertTrue(engine(BOX).contains("constructRow(1, 0, 5, -1, null, null, null)"));
        TextView pullText = new TextView(act);
        // The text view goes into the type 4 row, the one shown while pulling down.
        box.addViewToRepeatRow__N(4, pullText, 7, 8);
        pullProperties();
        idle(0);
        // The ListView sits inside the pull-to-refresh wrapper, whose header and footer loading
        // views the test watches.
        PullToRefreshListView pull = (PullToRefreshListView) list.getParent();
        EngineLog.clear();

        // three rows do not fill the box: pulling up is not offered
        drag(box, 200, 140, 200, 10, 200);
        idle(300);
        // Three rows of 50 fill only 150 of the 800 px, so an upward drag has nothing to reveal
        // and fires no 85.
        assertTrue(engine(ACT + "fireNativeEvent(85").isEmpty());
        // a short pull down stays below the pull row's height
        drag(box, 200, 100, 200, 150, 200);
        idle(300);
        assertTrue(engine(ACT + "fireNativeEvent(84").isEmpty());
        assertEquals(View.GONE, pull.getHeaderLoadingView().getVisibility());

        drag(box, 200, 100, 200, 400, 200);
        assertTrue(pullText.isShown());
        // A 300 px pull fires event 84 once, with only the event ref 2 after it, and the scroll is
        // reported while it moves.
        assertEquals("[, 2)]", engine(ACT + "fireNativeEvent(84").toString());
        assertFalse(engine(BOX + "notifyOnScroll(1, false, 0, 0, ").isEmpty());
        idle(300);
        assertEquals(View.VISIBLE, pull.getHeaderLoadingView().getVisibility());
        // After the settle the header loading row stays open at 40 px, the height given to type 4.
        assertEquals(40, pull.getHeaderLoadingView().getHeight());
        // the engine answers with more rows, which closes the loading row
        box.setRowCount__N(20);
        idle(300);
        assertEquals(View.GONE, pull.getHeaderLoadingView().getVisibility());
        // A scroll of 0 shows the wrapper has gone back to its rest position.
        assertEquals(0, pull.getScrollY());

        EngineLog.clear();
        pullProperties();
        list.setSelection(20);
        idle(0);
        // At row 20 the list reports scrolling with the first child's top and the first visible
        // position.
        assertTrue(engine(BOX + "notifyOnScroll(1, true, ").contains(list.getChildAt(0).getTop() + ", " + list.getFirstVisiblePosition() + ", 0)"));
        drag(box, 200, 700, 200, 400, 200);
        idle(300);
        // From the end of the list a 300 px upward drag fires 85 and opens the footer loading row,
        // which stays open until closePullItems__N.
        assertEquals("[, 2)]", engine(ACT + "fireNativeEvent(85").toString());
        assertEquals(View.VISIBLE, pull.getFooterLoadingView().getVisibility());
        box.closePullItems__N();
        idle(300);
        assertEquals(View.GONE, pull.getFooterLoadingView().getVisibility());
    }

    /**
     * A 30 ms press and lift at one point, timed from t.
     */
    private static void tap(View v, long t, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void gesturesAndRowSwipesOnTheRowsReachTheEngine() {
        box.setRowCount__N(3);
        idle(0);
        box.addGesture__N("g", "swipe", "left", 1, 1);
        box.addGesture__N("t", "tap", "", 1, 2);
        box.enableEvent__N(0, 88);
        EngineLog.clear();
        // only a left swipe is registered: a right fling is a row swipe but no gesture
        drag(box, 50, 75, 350, 75, 50);
        // A drag at y 75 is reported as row index 1, the second 50 px row.
        idle(250);
        assertTrue(engine(ACT + "fireNativeEvent(50").isEmpty());
        // The row swipe goes to event 88, set by enableEvent__N, with direction 0 for right.
        assertEquals("[\"{\"gestureDirection\":0,\"rowIndex\":1,\"type\":\"swipeRight\"}\", 2)]",
            engine(ACT + "fireNativeEvent(88, ").toString());

        EngineLog.clear();
        drag(box, 350, 75, 50, 75, 50);
        idle(250);
        List<String> events = engine(ACT + "fireNativeEvent(504, ");
        assertEquals(1, events.size());
        // The left drag matches gesture g and fires it once, while the row swipe reports direction
        // 2 and no touch end 90 follows.
        assertTrue(events.get(0).contains("\"id\":\"g\",\"gestureType\":\"swipe\",\"direction\":\"left\""));
        assertEquals("[\"{\"gestureDirection\":2,\"rowIndex\":1,\"type\":\"swipeLeft\"}\", 2)]",
            engine(ACT + "fireNativeEvent(88, ").toString());
        assertTrue(engine(ACT + "fireNativeEvent(90").isEmpty());

        EngineLog.clear();
        // The taps start a second ahead of the clock at y 125, and the second goes down 100 ms
        // after the first.
        long t = SystemClock.uptimeMillis() + 1000;
        tap(box, t, 100, 125);
        tap(box, t + 100, 100, 125);
        events = engine(ACT + "fireNativeEvent(60, ");
        // The two taps report gesture t exactly once.
        assertEquals(1, events.size());
        assertTrue(events.get(0).contains("\"id\":\"t\""));
    }

    @Test
    public void deletingARowInAScrolledListAnimatesThatRowThenDeletesIt() {
        box.setRowCount__N(30);
        idle(0);
        // Scrolling to row 10 leaves row 12 on screen, so its view can be found and animated.
        list.setSelection(10);
        idle(0);
        box.setDeleteAnimationType__N(0);
        EngineLog.clear();
        box.deleteRow__N(12);
        assertNotNull(row(12).getAnimation());
        // The engine is not told while the animation runs.
        assertTrue(engine(BOX + "deleteRow").isEmpty());
        idle(700);
        // After 700 ms the animation has ended and the engine is asked to delete row 12.
        assertEquals("[(1, 12)]", engine(BOX + "deleteRow").toString());
    }
}
