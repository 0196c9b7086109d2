/*
 * Drives the navigation bar, the static status bar setters and the tab bar as the engine would,
 * and reads the views and window flags back. Taps go through dispatchTouchEvent as a down and an
 * up 50 ms apart. The looper then runs so queued engine calls land before the log is read. Status
 * bar state is set through static calls and SpPage.transparentStatusBar, so a second activity is
 * built to see start-up apply the hidden state.
 */
package io.prirevo.android;

import static io.prirevo.android.SpActionBarTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

/** The navigation bar, the status bar and the tab bar as the engine drives them. */
public class SpBarsTest extends EngineDriven {

	/** What the start sent is not part of the job. */
	@Before
	public void clearStartCalls() {
		idle();
		EngineLog.clear();
	}

	@Test
	public void navigationBarShowsImageAndPassesTapsToEngine() {
		SpNavigationBar bar = new SpNavigationBar(app);
		app.currentPage.addView(bar);
		bar.setPosition__N(0, 0, 300, 50, 0, 0);
		// icon.png becomes the bitmap of the first child, the background ImageView.
		bar.setImages__N(1f, 0, 0, "icon.png", null, null, null, false, 0);
		// -1 is no listener: this event type is not registered.
		bar.enableEvent__N(-1, 2);
		bar.enableEvent__N(31, 1);
		// With the second flag false the tap below reaches nothing; the same tap after
		// enableTouch__N(true, true) is reported as type 1 with reference 31.
		bar.enableTouch__N(true, false);
		idle();
		ImageView background = (ImageView) bar.getChildAt(0);
		assertNotNull(((BitmapDrawable) background.getDrawable()).getBitmap());
		assertEquals(300, ((AbsoluteLayout.LayoutParams) bar.getLayoutParams()).width);
		tap(bar);
		assertEquals("[]", EngineLog.calls().toString());

		bar.enableTouch__N(true, true);
		tap(bar);
		assertEquals("[io.prirevo.android.SpratAndroidActivity.fireNativeEvent(1, 31)]", EngineLog.calls().toString());
	}

	private static void tap(View v) {
		// Both events share the down time t, so they form one gesture.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		idle();
	}

	@Test
	public void statusBarTakesColourTranslucencyAndVisibility() {
		SpStatusBar.setBackGroundColor__N(0x112233);
		idle();
		WindowManager.LayoutParams attrs = app.getWindow().getAttributes();
		// The colour arrives as 0xBBGGRR and is set opaque, so 0x112233 shows as 0xFF332211.
		assertEquals(0xFF332211, app.getWindow().getStatusBarColor());
		assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
		SpStatusBar.setBackGroundColor__N(0x445566);
		SpStatusBar.setTransparent__N(true);
		idle();
		assertEquals(0xFF665544, app.getWindow().getStatusBarColor());
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
		// transparentStatusBar is expected to be 1 after transparency is turned on and 2 after it
		// is turned off again.
		assertEquals(1, SpPage.transparentStatusBar);
		SpStatusBar.setTransparent__N(false);
		idle();
		assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		assertEquals(2, SpPage.transparentStatusBar);

		SpStatusBar.setVisible__N(false);
		idle();
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The call is expected to return 1 when it shows a hidden bar and 0 when the bar is
		// already shown.
		assertEquals(1, SpStatusBar.setVisible__N(true));
		assertEquals(0, SpStatusBar.setVisible__N(true));
		idle();
		assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// the start applies it too
		SpStatusBar.setVisible__N(false);
		idle();
		WalksApp next = Robolectric.buildActivity(WalksApp.class).setup().get();
		assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(SpStatusBar.getStatusBarHeight__N() > 0);
	}

	@Test
	public void tabBarShowsTabsAndSwitchesOnTap() {
		SpTabBar tabs = new SpTabBar(app);
		app.parent_layout.addView(tabs);
		View home = new View(app), map = new View(app);
		tabs.addTabView__N(home, 101, "Home", "icon.png", "up.png", 0xFF0000FF);
		// The pictures of the second tab do not exist: it shows its name alone.
		tabs.addTabView__N(map, 102, "Map", "missing.png", null, 0xFF00FF00);
		assertTrue(tabs.getTabBarHeight__N() > 0);
		idle();
		// Tabs are located by their label text.
		TextView homeTab = (TextView) find(tabs, TextView.class, "Home"), mapTab = (TextView) find(tabs, TextView.class, "Map");
		// Index 1 of the compound drawables is the top one, where the tab picture shows.
		assertNotNull(homeTab.getCompoundDrawables()[1]);
		assertNull(mapTab.getCompoundDrawables()[1]);
		// The first tab added is current, so its view shows and the other view is GONE.
		assertEquals(View.VISIBLE, home.getVisibility());
		assertEquals(View.GONE, map.getVisibility());

		mapTab.performClick();
		assertEquals(View.GONE, home.getVisibility());
		assertEquals(View.VISIBLE, map.getVisibility());
		// setCurrentTab switches views just as a tap does and marks that tab's label selected.
		tabs.setCurrentTab(0);
		assertEquals(View.VISIBLE, home.getVisibility());
		assertTrue(homeTab.isSelected());
	}
}
