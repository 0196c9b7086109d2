/*
 * Builds an SpMenu with two entries, one whose picture loads and one whose picture is missing, and
 * opens it through showMenu__N in each mode its third argument selects. Mode 2 shows a popup on
 * the anchor, and mode 3 a popup over the page with a separator between entries. Mode 0 shows an
 * AlertDialog list, or the action bar's overflow list when the action bar is not in use. Popup
 * rows report the choice's index, title and picture, list rows only its rowIndex, and every report
 * ends with the chosen item's reference. The last test covers IconContextMenu alone, which hands
 * the chosen tag to a listener instead.
 */
package io.prirevo.android;

import static io.prirevo.android.SpActionBarTest.find;
import static io.prirevo.android.EngineDriven.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.shadows.ShadowDialog;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.R;
import io.prirevo.walks.WalksApp;

/** Engine menus shown as popup, page menu or context menu; a choice goes to the engine as event 15. */
@RunWith(RobolectricTestRunner.class)
public class SpMenuTest {
	/**
	 * The rest of a report, the choice as JSON and the item's reference, is added per assertion.
	 */
	private static final String FIRE = "io.prirevo.android.SpratAndroidActivity.fireNativeEvent(15, ";
	private WalksApp app;
	private SpMenu menu;
	private View anchor;

	@Before
	public void start() {
		app = Robolectric.buildActivity(WalksApp.class).setup().get();
		anchor = new View(app);
		app.currentPage.addView(anchor, new AbsoluteLayout.LayoutParams(100, 40, 10, 10));
		menu = new SpMenu(app);
		// The second picture does not exist: that entry shows its title alone.
		menu.addItem__N(item("Walk", "icon.png", 11));
		menu.addItem__N(item("Ride", "missing.png", 12));
		// Cleared after idling, so calls made while adding the items are not counted.
		idle();
		EngineLog.clear();
	}

	private SpMenuItem item(String title, String picture, long jni) {
		SpMenuItem it = new SpMenuItem(app);
		// The third argument is the reference this item's choices are reported with: 11 for Walk,
		// 12 for Ride.
		it.initItem__N(title, picture, jni);
		return it;
	}

	@Test
	public void popupOnAnchorSendsChoice() {
		menu.showMenu__N(anchor, "Go", 2);
		idle();
		// The application's shadow keeps the latest popup shown.
		PopupWindow popup = shadowOf(app.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The activity marks a menu as showing while the popup is up.
		assertTrue(app.showingMenu);
		ViewGroup tracks = popup.getContentView().findViewById(R.id.tracks);
		assertEquals(2, tracks.getChildCount());
		assertNotNull(((ImageView) tracks.getChildAt(0).findViewById(R.id.iv_icon)).getDrawable());
		assertEquals(View.GONE, tracks.getChildAt(1).findViewById(R.id.iv_icon).getVisibility());

		// Choosing reports the choice and closes the popup.
		tracks.getChildAt(1).performClick();
		assertEquals("[" + FIRE + "\"{\"index\":1,\"title\":\"Ride\",\"image\":\"missing.png\"}\", 12)]",
				EngineLog.calls().toString());
		assertFalse(popup.isShowing());
	}

	@Test
	public void menuOverPageSendsChoice() {
		menu.showMenu__N(null, "Go", 3);
		idle();
		PopupWindow popup = shadowOf(app.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup tracks = popup.getContentView().findViewById(R.id.tracks);
		// An entry, a separator, an entry.
		assertEquals(3, tracks.getChildCount());
		assertEquals("Walk", ((TextView) tracks.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

		tracks.getChildAt(0).performClick();
		assertEquals("[" + FIRE + "\"{\"index\":0,\"title\":\"Walk\",\"image\":\"icon.png\"}\", 11)]",
				EngineLog.calls().toString());
		assertFalse(popup.isShowing());
	}

	@Test
	public void optionsMenuWithActionBarOpensAsContextMenuAndSendsChoice() {
		menu.showMenu__N(anchor, "Go", 0);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(2, dialog.getListView().getAdapter().getCount());

		// Row 1 is Ride, so rowIndex 1 is reported with its reference 12.
		dialog.getListView().performItemClick(null, 1, 1);
		assertEquals("[" + FIRE + "\"{\"rowIndex\":1}\", 12)]", EngineLog.calls().toString());
	}

	@Test
	public void menusWithNoViewOrNoActionBarOpenAndSendChoice() {
		// A context menu with no view opens on the page.
		menu.showMenu__N(null, "Go", 0);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// Without the action bar in use, the options menu opens as the action bar's overflow.
		SpratAndroidActivity.useActionBar = false;
		menu.showMenu__N(null, "Go", 0);
		SpratAndroidActivity.useActionBar = true;
		idle();
		ListView list = (ListView) find(shadowOf(app.getApplication()).getLatestPopupWindow().getContentView(), ListView.class, null);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		// Both choices are logged in order: row 0 from the dialog, then row 1 from the overflow.
		assertEquals("[" + FIRE + "\"{\"rowIndex\":0}\", 11), " + FIRE + "\"{\"rowIndex\":1}\", 12)]", EngineLog.calls().toString());
	}

	@Test
	public void iconDialogMenuHandsOnChosenTagAndMenuKeyClosesIt() {
		IconContextMenu icons = new IconContextMenu(app, 1);
		final long[] chosen = { 0 };
		// Each addItem takes a title, a picture and the tag handed to the listener when that row
		// is chosen.
		icons.addItem(app.getResources(), "Walk", "icon.png", 7);
		icons.addItem(app.getResources(), "Ride", "missing.png", 8);
		icons.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			public void onClick(long actionTag) {
				chosen[0] = actionTag;
			}
		});
		// createMenu shows the dialog at once; no idle is needed before checking it.
		AlertDialog dialog = (AlertDialog) icons.createMenu("Go");
		assertTrue(dialog.isShowing() && icons.isShowing());
		android.widget.Adapter rows = dialog.getListView().getAdapter();
		// The picture is each row's second child; a missing picture leaves it without a drawable
		// rather than hiding it.
		assertNotNull(((ImageView) ((ViewGroup) rows.getView(0, null, null)).getChildAt(1)).getDrawable());
		assertEquals(null, ((ImageView) ((ViewGroup) rows.getView(1, null, null)).getChildAt(1)).getDrawable());
		// Choosing row 1, Ride, hands its tag 8 to the listener.
		dialog.getListView().performItemClick(null, 1, 8);
		assertEquals(8, chosen[0]);

		IconContextMenu again = new IconContextMenu(app, 2);
		again.addItem(app.getResources(), "Walk", null, 7);
		dialog = (AlertDialog) again.createMenu("Go");
		// The menu key closes the dialog, and the menu no longer counts as showing.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(dialog.isShowing() || again.isShowing());
	}
}
