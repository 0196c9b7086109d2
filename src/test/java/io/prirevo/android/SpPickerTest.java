/*
 * Puts an SpDatePicker or SpTimePicker on the current page and taps it as a user would, through
 * the root view at the field's window position, so the picker dialog opens. The test then sets a
 * date or time in the dialog, presses a button, and checks the field's label, its text value and
 * the calls logged for the engine. Text the engine sets is rewritten to the field's pattern, with
 * day, month, hour and minute padded to two digits.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class SpPickerTest {

	/**
	 * The date field's setFirstShow call for reference 321; the boolean follows, true after setup
	 * and false once a day is picked.
	 */
	static final String DATE = "io.prirevo.android.SpDatePicker.setFirstShow(321, ";
	/**
	 * Date events are logged through fireEvent, while the time field uses fireNativeEvent.
	 */
	static final String FIRE = "io.prirevo.android.SpratAndroidActivity.fireEvent(";

	static void idle() {
		// Runs main-looper tasks due within the next 200 ms, delayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** The user's tap 10 px into v, as the window hands it down. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		int[] at = new int[2];
		// Window coordinates of the view's top left, so the tap lands 10 px right of and below it.
		v.getLocationInWindow(at);
		// Dispatching at the root lets every parent on the way see the touch, as with a real tap.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
		idle();
	}

	/**
	 * Depth-first search that checks v itself, then its children in order, returning the first
	 * view of the given type or null.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void dateFieldOpensItsDialogAndReportsPickAndCancel() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpDatePicker d = new SpDatePicker(app);
		app.currentPage.addView(d);
		d.setNativeObjectRef__N(321);
		d.setPosition__N(0, 0, 300, 60, 0, 0);
		EngineLog.clear();
		// Label, pattern, and first and last allowed days; at setup the label shows the prompt,
		// while the text value below already holds the date.
		d.setProperties__N("Pick a day", "DD.MM.YYYY", "01.01.2020", "31.12.2030", null, true);
		d.setTextValue__N("7.3.2024");
		d.enableEvent__N(44, 14);
		d.enableTouch__N(true, true);
		idle();
		TextView label = find(d, TextView.class);
		assertEquals("Pick a day", label.getText().toString());
		// "7.3.2024" is rewritten with the pattern's two-digit day and month.
		assertEquals("07.03.2024", d.getTextValue__N());
		assertEquals(Arrays.asList(DATE + "true)"), EngineLog.calls());

		// Cancel
		EngineLog.clear();
		tap(d);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog opens on the field's current year.
		assertEquals(2024, find(dialog.getWindow().getDecorView(), DatePicker.class).getYear());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel reports event 67 on handle 44 and leaves the label unchanged.
		assertEquals(Arrays.asList(FIRE + "67, 44)"), EngineLog.calls());
		assertEquals("Pick a day", label.getText().toString());

		// A day in range
		EngineLog.clear();
		tap(d);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 5 is June, shown as "15.06.2024".
		find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2024, 5, 15);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("15.06.2024", label.getText().toString());
		// A pick reports setFirstShow false first, then change event 14.
		assertEquals(Arrays.asList(DATE + "false)", FIRE + "14, 44)"), EngineLog.calls());

		// A day after the limit is a mistake: the last day allowed is taken.
		tap(d);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2031, 0, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("31.12.2030", label.getText().toString());

		// Another pattern
		d.setProperties__N(null, "yyyy-mm-dd", null, null, null, false);
		// The slash-separated input is read year first and rewritten with dashes and a padded
		// month and day.
		d.setTextValue__N("2024/3/7");
		idle();
		assertEquals("2024-03-07", label.getText().toString());
	}

	@Test
	public void timeFieldShowsTheTimeOpensItsDialogAndReportsTheSetTime() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpTimePicker t = new SpTimePicker(app);
		app.currentPage.addView(t);
		t.setPosition__N(0, 100, 300, 60, 0, 0);
		// The fourth argument true gives the 24-hour form, as "09:05" shows; false below gives AM
		// and PM.
		t.setProperties__N("--:--", null, 1, true, false);
		t.setTextValue__N("9:5");
		t.enableEvent__N(66, 14);
		t.enableTouch__N(true, true);
		idle();
		TextView label = find(t, TextView.class);
		assertEquals("09:05", label.getText().toString());
		// An empty text is a mistake that changes nothing.
		t.setTextValue__N("");
		idle();
		assertEquals("09:05", t.getTextValue__N());

		EngineLog.clear();
		// Opening the time dialog reports nothing to the engine.
		tap(t);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(Collections.emptyList(), EngineLog.calls());
		((TimePickerDialog) dialog).updateTime(18, 30);
		((TimePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("18:30", label.getText().toString());
		// Setting a time reports change event 14 on handle 66 through fireNativeEvent.
		assertEquals(Arrays.asList("io.prirevo.android.SpratAndroidActivity.fireNativeEvent(14, 66)"), EngineLog.calls());

		// The 12-hour form
		t.setProperties__N(null, null, 1, false, false);
		t.setTextValue__N("12:45");
		idle();
		assertEquals("12:45 PM", label.getText().toString());
		// The value read back sets the same time again.
		t.setTextValue__N(t.getTextValue__N());
		idle();
		assertEquals("12:45 PM", label.getText().toString());
		t.setTextValue__N("0:15");
		// Hour 0 shows as 12 AM, and the value reads back at once, without idling.
		assertEquals("12:15 AM", t.getTextValue__N());
	}
}
