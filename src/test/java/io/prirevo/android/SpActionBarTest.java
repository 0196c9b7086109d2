/*
 * Drives the static SpActionBar setters and its menu items as the engine would. It then reads the
 * support action bar, its container and the toolbar views back. A tap on the home button and one
 * on a menu item each show which engine call they produce. find walks the view tree depth first
 * and is shared with other tests.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import io.prirevo.engine.EngineLog;

/** The engine styles and fills the activity's action bar; taps on it reach the engine. */
public class SpActionBarTest extends EngineDriven {

	/** What the start sent is not part of the job. */
	@Before
	public void clearStartCalls() {
		idle();
		EngineLog.clear();
	}

	@Test
	public void engineStylesBarAndHomeTapReachesEngine() {
		// Reference 7 is the value the home-tap event later carries.
		SpActionBar.setActionBarRef__N(7);
		SpActionBar.setTitle__N("Walks");
		SpActionBar.setSubtitle__N("Today");
		// The colour arrives as 0xBBGGRR, so the container background is expected as opaque
		// 0xFF332211, with red and blue swapped.
		SpActionBar.setBackGroundColor__N(0x112233);
		SpActionBar.setDisplayHomeAsUpEnabled__N(true);
		// A name with no drawable behind it leaves the icon as it is.
		SpActionBar.setIcon__N("NoSuchIcon.png");
		SpActionBar.setVisible__N(false);
		idle();
		// setVisible__N is expected to return 1 when it turns a hidden bar visible and 0 when the
		// bar was already visible.
		int shown = SpActionBar.setVisible__N(true);
		idle();
		int again = SpActionBar.setVisible__N(true);
		idle();

		ActionBar bar = app.getSupportActionBar();
		assertEquals("Walks", bar.getTitle());
		assertEquals("Today", bar.getSubtitle());
		assertEquals(1, shown);
		assertEquals(0, again);
		assertTrue(bar.isShowing());
		View container = app.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
		assertEquals(0xFF332211, ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor());
		// The icon id stays 0 because the icon name matched no drawable.
		assertEquals(0, SpActionBar.actionbarIconId);

		Toolbar toolbar = app.findViewById(android.support.v7.appcompat.R.id.action_bar);
		// The up button is the first ImageButton found under the toolbar.
		View up = find(toolbar, android.widget.ImageButton.class, null);
		up.performClick();
		assertEquals("[io.prirevo.android.SpActionBar.fireHomeIconSelectedEvent(7)]", EngineLog.calls().toString());
	}

	@Test
	public void engineItemsShowInBarAndTapReachesEngine() {
		// Each long is the engine reference for one item, in order. Creating the items is expected
		// to hand each reference back through setJniObjectRef, which is checked for 22 below.
		SpActionBar.setMenuItems__N(new long[] { 21, 22 });
		SpActionMenuItem map = SpActionBar.menuItems.get(0), list = SpActionBar.menuItems.get(1);
		map.setTitle__N("Map");
		map.setShowAsAction__N(2);
		// A picture name with no file behind it leaves the item without an icon, as asserted on
		// getItem(1).
		list.setItemProperties("list", "List", true, "missing.png", 2);
		idle();

		assertEquals(2, SpActionBar.getItemCount());
		assertEquals("List", SpActionBar.actionMenu.getItem(1).getTitle());
		assertEquals(null, SpActionBar.actionMenu.getItem(1).getIcon());
		assertTrue(EngineLog.calls().contains("io.prirevo.android.SpActionMenuItem.setJniObjectRef(<io.prirevo.android.SpActionMenuItem>, 22)"));
		// The set-up calls are dropped so only the tap's call is compared.
		EngineLog.clear();
		find(app.getWindow().getDecorView(), ActionMenuItemView.class, "List").performClick();
		assertEquals("[io.prirevo.android.SpActionMenuItem.fireOnSelectedEvent(22)]", EngineLog.calls().toString());
	}

	/** The first view of the given class (and text, for text views) under root. */
	static View find(View root, Class<?> type, String text) {
		// Text is compared only when one is given. A non-null text requires the matched type to be
		// a TextView for the cast.
		if (type.isInstance(root) && (text == null || text.equals(((android.widget.TextView) root).getText().toString())))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				// The search goes depth first in child order, so the first match in an earlier
				// sibling's subtree wins over later siblings.
				View v = find(((ViewGroup) root).getChildAt(i), type, text);
				if (v != null)
					return v;
			}
		return null;
	}
}
