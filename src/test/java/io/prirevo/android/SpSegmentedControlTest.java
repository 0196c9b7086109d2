/*
 * Checks that SpSegmentedControl lays out one child per segment, selects the segment under a
 * press, and fires event 14 with ref 55 only when an enabled segment is pressed.
 */
package io.prirevo.android;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class SpSegmentedControlTest extends EngineDriven {

	@Test
	public void pressOnSegmentSelectsItAndFiresChange() {
		SpSegmentedControl c = add(new SpSegmentedControl(app));
		c.setPosition__N(0, 0, 300, 40, 0, 0);
		c.setProperties__N(2, -1, 0xff336699, false);
		c.setSegments__N(new String[] { "A", "B", "C" }, new String[] { "", "", "" }, new boolean[] { true, false, true }, new int[3], new int[3]);
		c.enableEvent__N(55, 14);
		c.enableTouch__N(true, true);
		engine();
		assertEquals(3, c.getChildCount());
		assertEquals("B", ((TextView) c.getChildAt(1)).getText().toString());
		// 300 px split over three segments gives 100 each, so the third starts at 200.
		assertEquals(200, c.getChildAt(2).getLeft());

		touch(c, at(ACTION_DOWN, 250, 20, 0), at(ACTION_UP, 250, 20, 50));
		assertEquals(2, c.getIndex__N());
		// The selected segment is tinted through a color filter on its background.
		assertNotNull(c.getChildAt(2).getBackground().getColorFilter());
		assertEquals(Arrays.asList("io.prirevo.android.SpratAndroidActivity.fireEvent(14, 55)"), engine());

		// B is disabled: the press changes nothing.
		touch(c, at(ACTION_DOWN, 150, 20, 100), at(ACTION_UP, 150, 20, 150));
		assertEquals(2, c.getIndex__N());
		assertEquals(Collections.emptyList(), engine());

		touch(c, at(ACTION_DOWN, 50, 20, 200), at(ACTION_UP, 50, 20, 250));
		assertEquals(0, c.getIndex__N());
		// Selecting segment 0 takes the filter off segment 2.
		assertNull(c.getChildAt(2).getBackground().getColorFilter());
		assertEquals(Arrays.asList("io.prirevo.android.SpratAndroidActivity.fireEvent(14, 55)"), engine());
	}
}
