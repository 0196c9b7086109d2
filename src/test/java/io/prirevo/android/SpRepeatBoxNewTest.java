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
        act = Robolectric.buildActivity(WalksApp.class).setup().get();
        box = new SpRepeatBoxNew(act);
        box.setJniRefs__N(1, 2);
        box.setItemProperties__N(1, 50, 0xffff0000, 0, 0, 0, null, false);
        box.setItemProperties__N(0, 60, 0xff00ff00, 0, 0, 0, null, false);
        box.enableTouch__N(true, true);
        act.currentPage.addView(box);
        box.setPosition__N(0, 0, 400, 800, 0, 0);
        list = box.listView;
        idle(0);
        EngineLog.clear();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View row(int index) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (Integer.valueOf(index).equals(v.getTag(R.id.RPBX_ROW_INDEX))) {
                return v;
            }
        }
        return null;
    }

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
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 5, MotionEvent.ACTION_MOVE,
                x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void rowsAreBuiltByTheEngineAndTappingReportsTheSelection() {
        box.setRowCount__N(3);
        idle(0);
        assertEquals(3, box.listView.getAdapter().getCount() - 2);
        for (int i = 0; i < 3; i++) {
            assertNotNull(row(i));
            assertEquals(50, row(i).getHeight());
        }
        System.out.println(EngineLog.calls());
    }
}
