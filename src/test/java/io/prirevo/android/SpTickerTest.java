package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.TextView;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** The ticker driven the way the engine drives it: event ref 5. */
@RunWith(RobolectricTestRunner.class)
public class SpTickerTest {
    private SpratAndroidActivity act;
    private SpTicker ticker;

    @Before
    public void setUp() {
        // the scroll never ends: frames must wait for the clock, or idling never returns
        ShadowChoreographer.setPaused(true);
        act = Robolectric.buildActivity(WalksApp.class).setup().get();
        ticker = new SpTicker(act);
        act.currentPage.addView(ticker);
        ticker.setPosition__N(0, 0, 300, 40, 0, 0);
        ticker.setForeground__N(null, null, 0xff000000, 0, 0, 0, 14, 10, false, false, false, false, false, false, false, 1, false);
        idle(100);
        EngineLog.clear();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private TextView text() {
        return (TextView) ticker.getChildAt(0);
    }

    private static long scrollDuration(Animation set) {
        return ((AnimationSet) set).getAnimations().get(0).getDuration();
    }

    private static List<String> events(String prefix) {
        List<String> out = new ArrayList<String>();
        for (String call : EngineLog.calls()) {
            if (call.startsWith("io.prirevo.android.SpratAndroidActivity.fireNativeEvent(" + prefix)) {
                out.add(call.substring(call.indexOf('(')));
            }
        }
        return out;
    }

    @Test
    public void textScrollsAndANewTextOrRateFadesIn() {
        System.out.println("DBGP " + ticker.getLayoutParams().width + " " + ticker.getWidth() + " at " + SystemClock.uptimeMillis() + " shown=" + ticker.isShown() + " lp=" + act.currentPage.isLayoutRequested());
        ticker.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                System.out.println("DBGL " + l + "," + t + "," + r + "," + b + " was " + ol + "," + ot + "," + or + "," + ob + " at " + SystemClock.uptimeMillis());
            }
        });
        ticker.setTextValue__N("first\r\nline");
        idle(100);
        assertEquals("first line", ticker.getTextValue__N());
        assertEquals(5000, scrollDuration(text().getAnimation()));
        System.out.println("DBG " + text().getAnimation() + " " + text().getCurrentTextColor());

        ticker.setTextValue__N("second");
        idle(100);
        assertEquals("first line", ticker.getTextValue__N());
        idle(600);
        AnimationSet dbg = (AnimationSet) text().getAnimation();
        System.out.println("DBG " + dbg + " started=" + dbg.hasStarted() + " ended=" + dbg.hasEnded() + " " + ticker.getTextValue__N());
        for (Animation a : dbg.getAnimations()) System.out.println("DBG   " + a + " " + a.hasStarted() + " " + a.hasEnded() + " start=" + a.getStartTime() + " dur=" + a.getDuration() + " now=" + android.view.animation.AnimationUtils.currentAnimationTimeMillis());
        assertEquals("second", ticker.getTextValue__N());

        ticker.setRefreshRate__N(0);
        idle(700);
        assertEquals(50, scrollDuration(text().getAnimation()));
        ticker.setRefreshRate__N(10);
        idle(700);
        assertEquals(500, scrollDuration(text().getAnimation()));
    }
}
