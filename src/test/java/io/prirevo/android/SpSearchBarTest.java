/*
 * Checks that SpSearchBar passes the platform SearchView's focus, text and submit events to the
 * engine under ref 9, and that it can hand that SearchView to the action bar and take it back.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.SearchView;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class SpSearchBarTest extends EngineDriven {

	/**
	 * Resource name of the SearchView's inner text field, turned into an id with getIdentifier.
	 */
	private static final String SEARCH_TEXT = "android:id/search_src_text";

	@Test
	public void focusTypingAndSubmitReachEngine() {
		SpSearchBar bar = add(new SpSearchBar(app));
		bar.setPosition__N(0, 0, 300, 40, 0, 0);
		bar.enableEvent__N(9, 143);
		bar.enableTouch__N(true, true);
		SearchView view = (SearchView) bar.getChildAt(0);
		engine();
		EditText field = view.findViewById(app.getResources().getIdentifier(SEARCH_TEXT, null, null));

		// The user opens the field: it takes the focus.
		view.setIconified(false);
		assertTrue(field.hasFocus());
		assertEquals(Arrays.asList(FIRE + "141, 9)"), engine());
		field.setText("ab");
		field.append("c");
		assertEquals("abc", bar.getText__N());
		// setText and append each change the text once, so two change events arrive.
		assertEquals(Arrays.asList(FIRE + "143, 9)", FIRE + "143, 9)"), engine());

		// The engine sets the text it already has: nothing changes, the cursor stays.
		field.setSelection(1);
		bar.setQueryText__N("abc");
		// Setting the same text leaves the field alone, so the cursor set to 1 stays put.
		assertEquals(1, field.getSelectionStart());
		assertEquals(Collections.emptyList(), engine());
		bar.setQueryText__N("xyz");
		assertEquals("xyz", bar.getText__N());
		assertEquals(Arrays.asList(FIRE + "143, 9)"), engine());

		// Submit fires 142; the collapse after it sends no cancel (67) and no change.
		view.setQuery("xyz", true);
		assertEquals(Arrays.asList(FIRE + "142, 9)"), engine());
		assertTrue(view.isIconified());
	}

	@Test
	public void searchMovesIntoActionBarAndBack() {
		SpSearchBar bar = add(new SpSearchBar(app));
		SearchView view = (SearchView) bar.getChildAt(0);
		idle();
		assertNotNull(SpActionBar.actionMenu);
		bar.SetActionView__N(true);
		idle();
		// Once moved, the SearchView is the action view of the bar's menu item and the bar has no
		// children left.
		assertSame(view, bar.item.getActionView());
		assertTrue(SpActionBar.searchItems.contains(bar));
		assertEquals(0, bar.getChildCount());

		bar.SetActionView__N(false);
		idle();
		// Turning it off puts the same SearchView back under the bar and empties the shared
		// searchItems list.
		assertSame(bar, view.getParent());
		assertEquals(Collections.emptyList(), SpActionBar.searchItems);
	}
}
