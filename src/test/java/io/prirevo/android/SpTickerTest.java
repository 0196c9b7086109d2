/*
 * Tests SpTicker, which shows its text in a single TextView child that scrolls by animation. It
 * covers a new text or refresh rate fading in, text set twice before layout, and taps and gestures
 * reaching the engine. No frames are drawn, so idle() advances the child's animation by hand after
 * each 10 ms looper step. The Choreographer stays paused so endless scrolling cannot keep the
 * looper busy. change() waits on the wall clock, since fades are timed there and not by the
 * looper.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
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
    /**
     * Rebuilt by setUp before each test.
     */
    private SpratAndroidActivity act;
    private SpTicker ticker;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(WalksApp.class).setup().get();
        ticker = new SpTicker(act);
        ticker.setPosition__N(0, 0, 300, 40, 0, 0);
        // Sets the foreground colour to opaque black.
        ticker.setForeground__N(null, null, 0xff000000, 0, 0, 0, 14, 10, false, false, false, false, false, false, false, 1, false);
        // the posted foreground applies before the text, as it does for the engine's calls
        shadowOf(Looper.getMainLooper()).idle();
        // The CRLF in the text is shown as a single space, as the first test's "first line" shows.
        ticker.setTextValue__N("first\r\nline");
        // the scroll never ends: frames must wait for the clock, or idling never returns
        ShadowChoreographer.setPaused(true);
        act.currentPage.addView(ticker);
        idle(100);
        // Clears setup calls so each test sees only its own events.
        EngineLog.clear();
    }

    /** Time passes in frame-sized steps; each step plays the text's animation as a drawn frame would. */
    private void idle(long ms) {
        // The bound is inclusive, so idle(100) runs 11 steps of 10 ms.
        for (long t = 0; t <= ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Animation anim = ticker == null ? null : text().getAnimation();
            if (anim != null) {
                // Taking the transformation at the current animation time moves the animation
                // forward as a drawn frame would, which lets it start and end.
                anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
            }
        }
    }

    private TextView text() {
        return (TextView) ticker.getChildAt(0);
    }

    private static long scrollDuration(Animation set) {
        // The scroll is the first animation in the set; index 1 is checked below for the fade.
        return ((AnimationSet) set).getAnimations().get(0).getDuration();
    }

    private static List<String> events(String prefix) {
        List<String> out = new ArrayList<String>();
        for (String call : EngineLog.calls()) {
            // The prefix goes right after the opening parenthesis, so events("") matches every
            // native event and events("90") matches calls whose first argument starts with 90.
            if (call.startsWith("io.prirevo.android.SpratAndroidActivity.fireNativeEvent(" + prefix)) {
                out.add(call.substring(call.indexOf('(')));
            }
        }
        return out;
    }

    /** A change starts a fade only once the last one has ended on the wall clock. */
    private void change(Runnable r) throws InterruptedException {
        // The sleep blocks the test thread for real time; idling the looper does not move the wall
        // clock.
        Thread.sleep(550);
        r.run();
    }

    @Test
    public void textScrollsAndANewTextOrRateFadesIn() throws Exception {
        assertEquals("first line", ticker.getTextValue__N());
        assertEquals(0xff000000, text().getCurrentTextColor());
        // At the default rate one scroll pass lasts 5000 ms.
        assertEquals(5000, scrollDuration(text().getAnimation()));

        change(new Runnable() { public void run() { ticker.setTextValue__N("second"); } });
        idle(100);
        // 110 ms after the change the old text is still shown while the fade runs. After 510 ms
        // more the new text has taken its place.
        assertEquals("first line", ticker.getTextValue__N());
        assertTrue(((AnimationSet) text().getAnimation()).getAnimations().get(1) instanceof AlphaAnimation);
        idle(500);
        assertEquals("second", ticker.getTextValue__N());
        assertEquals(0xff000000, text().getCurrentTextColor());

        change(new Runnable() { public void run() { ticker.setRefreshRate__N(10); } });
        idle(600);
        // A rate of 10 gives a 500 ms pass.
        assertEquals(500, scrollDuration(text().getAnimation()));
        // a rate below 1 is taken as 1: one pass of 50 ms
        change(new Runnable() { public void run() { ticker.setRefreshRate__N(-3); } });
        idle(600);
        assertEquals(50, scrollDuration(text().getAnimation()));
    }

    @Test
    public void textSetTwiceBeforeLayoutShowsInTheSetColour() {
        SpTicker t = new SpTicker(act);
        t.setPosition__N(0, 50, 300, 40, 0, 0);
        t.setForeground__N(null, null, 0xff0000ff, 0, 0, 0, 14, 10, false, false, false, false, false, false, false, 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // the second text must not save the first one's transparency as the colour to restore
        t.setTextValue__N("one");
        t.setTextValue__N("two");
        act.currentPage.addView(t);
        idle(100);
        assertEquals("two", t.getTextValue__N());
        // The text ends blue, the colour set before either text.
        assertEquals(0xff0000ff, ((TextView) t.getChildAt(0)).getCurrentTextColor());
    }

    private void touch(int action, long down, long at, float x, float y) {
        // Arguments are down time, event time, action, x, y and meta state.
        ticker.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    @Test
    public void touchesAndGesturesReachTheEngine() {
        ticker.enableEvent__N(5, 1);
        long t = SystemClock.uptimeMillis();
        // touch is still off: the ticker ignores the tap
        touch(MotionEvent.ACTION_DOWN, t, t, 10, 12);
        touch(MotionEvent.ACTION_UP, t, t + 30, 10, 12);
        idle(50);
        // With touch off no native event is logged.
        assertTrue(events("").isEmpty());

        ticker.enableTouch__N(true, true);
        t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, t, 10, 12);
        touch(MotionEvent.ACTION_UP, t, t + 30, 10, 12);
        idle(50);
        // One tap gives event 90 with the point in JSON and the event ref 5.
        assertEquals("[(90, \"{\"left\":10,\"top\":12,\"x\":10,\"y\":12}\", 5)]", events("90").toString());

        EngineLog.clear();
        ticker.addGesture__N("s", "swipe", "left", 1, 1);
        ticker.addGesture__N("d", "tap", "", 1, 2);
        // Starts a second later so these events are not read as part of the earlier tap.
        t = SystemClock.uptimeMillis() + 1000;
        touch(MotionEvent.ACTION_DOWN, t, t, 250, 20);
        // Moves from x 250 to 50 in four 50 px steps over 40 ms: a 200 px leftward swipe finished
        // at 50 ms.
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, t, t + 10 * i, 250 - 50 * i, 20);
        }
        touch(MotionEvent.ACTION_UP, t, t + 50, 50, 20);
        t += 1000;
        // Two taps at x 100, 100 ms apart.
        touch(MotionEvent.ACTION_DOWN, t, t, 100, 20);
        touch(MotionEvent.ACTION_UP, t, t + 30, 100, 20);
        touch(MotionEvent.ACTION_DOWN, t + 100, t + 100, 100, 20);
        touch(MotionEvent.ACTION_UP, t + 100, t + 130, 100, 20);
        idle(50);
        assertEquals(1, events("504, ").size());
        assertTrue(events("504, ").get(0).contains("\"id\":\"s\",\"gestureType\":\"swipe\",\"direction\":\"left\""));
        assertEquals(1, events("60, ").size());
        assertTrue(events("60, ").get(0).contains("\"id\":\"d\",\"gestureType\":\"tap\""));
        // The swipe gives one 504 event with id s, and the two taps one 60 event with id d. With
        // gestures registered, no plain tap event 90 is sent.
        assertTrue(events("90").isEmpty());
    }
}
