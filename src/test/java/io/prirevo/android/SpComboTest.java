package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class SpComboTest {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void comboShowsThePickedOptionAndThePickReachesTheEngine() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpCombo combo = new SpCombo(app);
		app.currentPage.addView(combo);
		combo.setPosition__N(0, 0, 300, 60, 0, 0);
		combo.setOptions__N(new String[] { "Park", "River", "Hill" });
		combo.enableEvent__N(77, 14);
		combo.enableTouch__N(true, true);
		idle();
		EngineLog.clear();

		// The user opens the list and picks the third option (the list sets the spinner's selection).
		combo.performClick();
		idle();
		combo.setSelection(2, false);
		idle();
		assertEquals("2", combo.getTextValue__N());
		assertEquals("Hill", ((TextView) combo.getSelectedView()).getText().toString());
		assertEquals(Arrays.asList("io.prirevo.android.SpratAndroidActivity.fireNativeEvent(14, 77)"), EngineLog.calls());

		// The engine sets the index itself while it changes the data: no event goes back to it.
		EngineLog.clear();
		combo.prepareIndexChangesComesFromDataSet__N();
		combo.setTextValue__N("1");
		idle();
		combo.clearIndexChangesComesFromDataSet__N();
		assertEquals(1, combo.getSelectedItemPosition__N());
		assertEquals("River", ((TextView) combo.getSelectedView()).getText().toString());
		assertEquals(Collections.emptyList(), EngineLog.calls());

		// A text that is no index leaves the selection as it is.
		combo.setTextValue__N("Lake");
		idle();
		assertEquals("1", combo.getTextValue__N());
	}

	@Test
	public void comboKeepsRoomForItsImageWhenTheSameImageIsSetAgain() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpCombo combo = new SpCombo(app);
		app.currentPage.addView(combo);
		combo.setBackground__N(false, 1f, 3f, 1f, 0xFFFFFF, 0x000000, 0xEEEEEE, 0x000000, 0, 0);
		combo.setPosition__N(0, 0, 300, 96, 0, 0);
		// down.png is 48 x 32: scaled to the combo's height it is 144 wide.
		combo.setImages__N(1f, 0, 0, "down.png", null, null, null, false, -1);
		assertEquals(5 + 144, combo.getPaddingRight());
		combo.setImages__N(1f, 0, 0, "down.png", null, null, null, false, -1);
		assertEquals(5 + 144, combo.getPaddingRight());
		combo.setImages__N(1f, 0, 0, "icon.png", null, null, null, false, -1);
		assertEquals(5 + 96, combo.getPaddingRight());
	}
}
