/*
 * Exercises SpSliderDrawer inside the activity's DrawerLayout: attaching and detaching it as a
 * drawer fragment, opening and closing it by engine call and by the home menu item, locking it,
 * moving it to the right edge, and setting its ripple mask. Posted work runs only when the
 * Robolectric main looper is idled. frames() also calls computeScroll so the slide animation
 * advances. engine() reads EngineLog, keeping only the drawer's own calls and fireEvent, trimmed
 * to method name and arguments.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The drawer driven the way the engine drives it: object ref 7, event ref 9. */
@RunWith(RobolectricTestRunner.class)
public class SpSliderDrawerTest {

    /**
     * Runs main-looper tasks that fall due within ms of simulated time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Time passes frame by frame; each frame lets the drawer slide as drawing it would. */
    private static void frames(DrawerLayout layout, long ms) {
        // A frame is 16 ms, so frames(layout, 1000) runs 63 steps (t = 0 to 992). Without
        // computeScroll the drawer would never finish sliding.
        for (long t = 0; t < ms; t += 16) {
            idle(16);
            layout.computeScroll();
        }
    }

    private static List<String> engine() {
        List<String> out = new ArrayList<String>();
        for (String call : EngineLog.calls()) {
            if (call.startsWith("io.prirevo.android.SpSliderDrawer.") || call.startsWith("io.prirevo.android.SpratAndroidActivity.fireEvent")) {
                // The dot is searched backwards from the first parenthesis, so dots inside the
                // arguments are ignored: "io.prirevo.android.SpSliderDrawer.performLayout(7)"
                // becomes "performLayout(7)".
                out.add(call.substring(call.lastIndexOf('.', call.indexOf('(')) + 1));
            }
        }
        return out;
    }

    @Test
    public void drawerOpensAndClosesAroundEngineContent() {
        SpratAndroidActivity act = Robolectric.buildActivity(WalksApp.class).setup().get();
        SpSliderDrawer drawer = new SpSliderDrawer(act);
        drawer.setNativeObjectRef__N(7);
        drawer.enableEvent__N(9, 0);
        View content = new View(act);
        drawer.addView(content);
        drawer.setPosition__N(0, 0, 300, 800, 0, 0);
        // Clears setup calls so the log starts at the attach.
        EngineLog.clear();
        drawer.addDrawerFragment(true);
        // Gives the posted attach time to run.
        idle(100);
        DrawerLayout layout = act.parent_layout;
        // Attaching moves the content into mcontainer, which becomes a child of the activity's
        // parent_layout.
        assertSame(layout, drawer.mcontainer.getParent());
        assertSame(drawer.mcontainer, content.getParent());
        assertEquals("[performLayout(7)]", engine().toString());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, layout.getDrawerLockMode(Gravity.LEFT));

        drawer.show__N();
        frames(layout, 1000);
        assertTrue(layout.isDrawerOpen(Gravity.LEFT));
        drawer.hide__N();
        frames(layout, 1000);
        assertFalse(layout.isDrawerOpen(Gravity.LEFT));
        // Opening and closing each add one fireEvent carrying the event ref 9: 10 on open, 11 on
        // close.
        assertEquals("[performLayout(7), fireEvent(10, 9), fireEvent(11, 9)]", engine().toString());

        // the home button toggles the drawer, but not while the engine has locked it
        drawer.setSliderDrawerLock__N(false);
        // idle(0) runs only tasks already due, which is enough for the posted lock to apply before
        // the assertion.
        idle(0);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout.getDrawerLockMode(Gravity.LEFT));
        act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        frames(layout, 1000);
        assertFalse(layout.isDrawerOpen(Gravity.LEFT));
        drawer.setSliderDrawerLock__N(true);
        idle(0);
        act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        frames(layout, 1000);
        assertTrue(layout.isDrawerOpen(Gravity.LEFT));
        act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        frames(layout, 1000);
        // The press made while locked adds nothing. The two presses made after unlocking add one
        // more open and close pair.
        assertEquals("[performLayout(7), fireEvent(10, 9), fireEvent(11, 9), fireEvent(10, 9), fireEvent(11, 9)]", engine().toString());

        // on the right side
        drawer.setDrawerPosition__N(true);
        idle(0);
        drawer.show__N();
        frames(layout, 1000);
        assertTrue(layout.isDrawerOpen(Gravity.RIGHT));
        // On the right the container keeps the 300 px width from setPosition__N, and its left edge
        // is the layout width minus 300.
        assertEquals(300, drawer.mcontainer.getWidth());
        assertEquals(layout.getWidth() - 300, drawer.mcontainer.getLeft());

        // attached, it was the page's drawer; removed, it is no more
        drawer.addDrawerFragment(false);
        idle(100);
        assertNull(act.pageSliderDrawer);
        assertTrue(act.firstSliderDrawer);
    }

    @Test
    public void clearingTheRippleMaskClearsTheContainersMask() {
        SpratAndroidActivity act = Robolectric.buildActivity(WalksApp.class).setup().get();
        SpSliderDrawer drawer = new SpSliderDrawer(act);
        drawer.setRippleEffectMask__N("Icon.png");
        assertNotNull(drawer.mcontainer.rippleMask);
        drawer.setRippleEffectMask__N(null);
        assertNull(drawer.mcontainer.rippleMask);
    }
}
