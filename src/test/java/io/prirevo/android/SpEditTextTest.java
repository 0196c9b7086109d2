/*
 * Puts an SpEditText on the current page of a fresh WalksApp and checks what reaches the engine
 * while the test taps, types, presses keys and ends editing. The engine's side is read from
 * EngineLog as fireNativeEvent and notifyNativeText calls. field() gives each field the same
 * start: engine reference 99, a 300 by 60 frame, and a focusable sibling that takes the focus when
 * editing ends. enableEvent__N(handle, type) ties an event type to a handle, and a fired event is
 * logged with the type first and the handle last; work the field posts only runs in idle(), so
 * each step idles before its result is checked.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class SpEditTextTest {

	static final String FIRE = "io.prirevo.android.SpratAndroidActivity.fireNativeEvent(";
	/**
	 * Text reports carry the field's engine reference, the 99 set in field().
	 */
	static final String TEXT = "io.prirevo.android.SpEditText.notifyNativeText(99, ";

	static void idle() {
		// Runs main-looper tasks due within the next 200 ms, delayed ones included, not only those
		// ready now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A tap at the right end of the view. */
	static void tap(View v) {
		// Two pixels in from the right edge, halfway down.
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() - 2, v.getHeight() / 2);
		touch(v, MotionEvent.ACTION_UP, v.getWidth() - 2, v.getHeight() / 2);
		idle();
	}

	/** Types the text one character at a time at the end of the field. */
	static void type(SpEditText e, String s) {
		for (char c : s.toCharArray()) {
			// Appending to the Editable passes through the field's filters and text watchers as
			// typing would; idling after each character lets every reaction run before the next.
			e.getText().append(c);
			idle();
		}
	}

	static SpEditText field(WalksApp app) {
		// Where the focus goes when editing ends
		LinearLayout rest = new LinearLayout(app);
		// It must be focusable in touch mode to take the focus from the field.
		rest.setFocusableInTouchMode(true);
		app.currentPage.addView(rest);
		SpEditText e = new SpEditText(app, null);
		app.currentPage.addView(e);
		e.setDefaultRequestUi(rest);
		// Placed at 10,10 with size 300 by 60, so a touch at y 300 later lies outside it.
		e.setPosition__N(10, 10, 300, 60, 0, 0);
		e.setNativeObjectRef__N(99);
		e.setVisible__N(true, true, false);
		e.setTextValue__N("");
		idle();
		return e;
	}

	@Test
	public void typingFocusReturnAndKeysReachTheEngine() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpEditText e = field(app);
		// Handles 31 to 35 take event types 14, 44, 75, 76 and 139 in that order.
		e.enableEvent__N(31, 14);
		e.enableEvent__N(32, 44);
		e.enableEvent__N(33, 75);
		e.enableEvent__N(34, 76);
		e.enableEvent__N(35, 139);
		e.setTextValue__N("Walk");
		idle();
		EngineLog.clear();

		// Touch is not enabled yet: the tap does not start editing.
		tap(e);
		assertFalse(e.hasFocus());
		assertEquals(Collections.emptyList(), EngineLog.calls());

		e.enableTouch__N(true, true);
		tap(e);
		assertTrue(e.hasFocus());
		assertEquals(Arrays.asList(FIRE + "44, 32)"), EngineLog.calls());

		EngineLog.clear();
		// KEYCODE_S is 47 on Android, the keyCode reported below.
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S));
		idle();
		assertEquals("Walks", e.getTextValue__N());
		List<String> calls = EngineLog.calls();
		// The key event is reported first and change event 14 last, with the text report between
		// them.
		assertEquals(FIRE + "139, \"{\"keyCode\":47}\", 35)", calls.get(0));
		assertTrue(calls.contains(TEXT + "\"Walks\")"));
		assertEquals(FIRE + "14, 31)", calls.get(calls.size() - 1));

		EngineLog.clear();
		// Done reports event 14, then 75, then 76.
		e.onEditorAction(EditorInfo.IME_ACTION_DONE);
		calls = EngineLog.calls();
		assertTrue(calls.indexOf(FIRE + "14, 31)") < calls.indexOf(FIRE + "75, 33)"));
		assertTrue(calls.indexOf(FIRE + "75, 33)") < calls.indexOf(FIRE + "76, 34)"));

		// The engine sets a new text: it shows and is not reported back.
		EngineLog.clear();
		e.setTextValue__N("Run");
		idle();
		assertEquals("Run", e.getText().toString());
		assertEquals(Collections.emptyList(), EngineLog.calls());

		// Editing again, then a touch outside the field ends it.
		tap(e);
		EngineLog.clear();
		// The touch reaches the surface listener at y 300, below the field's 10 to 70.
		touch(e.surfaceListener, MotionEvent.ACTION_DOWN, 200, 300);
		idle();
		assertFalse(e.hasFocus());
		assertEquals(Arrays.asList(FIRE + "75, 33)"), EngineLog.calls());
	}

	@Test
	public void behaviourFiltersCharactersUpperCasesAndKeepsNumbersNumeric() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpEditText e = field(app);

		// The seventh argument sets how the character list is used: 2 drops listed characters, so
		// "axbz" with "xyz" keeps "ab", while 1 below keeps only listed ones. The ninth argument
		// is the hint.
		e.setBehaviour__N(2, "", 0, 0, 0, 0, 2, "xyz", "Name", false);
		idle();
		type(e, "axbz");
		assertEquals("ab", e.getTextValue__N());
		assertEquals("Name", e.getHint().toString());

		e.setBehaviour__N(2, "", 0, 0, 0, 0, 1, "0123456789", null, false);
		e.setTextValue__N("");
		idle();
		type(e, "1a2");
		assertEquals("12", e.getTextValue__N());

		e.setBehaviour__N(2, "", 0, 0, 0, 0, 0, "", null, false);
		e.setEnableUpperCase__N(true);
		// Upper case applies to the engine's text too: "go" becomes "GO", and typing "on" gives
		// "GOON".
		e.setTextValue__N("go");
		idle();
		type(e, "on");
		assertEquals("GOON", e.getTextValue__N());
		e.setEnableUpperCase__N(false);

		// A number field with a text keyboard: a letter is a mistake that empties the field.
		e.setBehaviour__N(5, "", 0, 0, 0, 0, 0, "", null, false);
		// First argument 5 makes the field numeric; input type 1 still offers letters, which is
		// the case tested.
		e.setInputType__N(1);
		e.setTextValue__N("12");
		idle();
		type(e, "3");
		assertEquals("123", e.getTextValue__N());
		type(e, "a");
		assertEquals("", e.getTextValue__N());

		// A mask's maximum counts its digits: the 6th digit of "(###) ###-####" is at index 8.
		e.setBehaviour__N(4, "(###) ###-####", 0, 6, 0, 0, 0, "", null, false);
		idle();
		// The length filter is the first filter, and its maximum is 9, one past index 8, so it
		// counts the mask's brackets, space and dash as well as its digits.
		assertEquals(9, ((InputFilter.LengthFilter) e.getFilters()[0]).getMax());
		// a null text under a mask empties the field; a foreground change keeps a password hidden
		e.setTextValue__N(null);
		e.setIsPassword__N(true);
		e.setForeground__N(null, null, 0, 0, 1, 1, 20f, 0f, false, false, false, false, false, false, false, 1f, false);
		idle();
		assertEquals("", e.getTextValue__N());
		assertTrue(String.valueOf(e.getTransformationMethod()), e.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void validationReportsTooShortAndOutOfRangeValues() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpEditText e = field(app);
		// 2 acts as a minimum length and 10 to 20 as the allowed range: "5" is too short and too
		// small, "25" too large, "" too short, and only "15" passes.
		e.setBehaviour__N(5, "", 2, 0, 10, 20, 0, "", null, false);
		e.enableEvent__N(555, 56);
		for (String text : new String[] { "5", "15", "25", "" }) {
			e.setTextValue__N(text);
			idle();
			EngineLog.clear();
			e.validateContents();
			assertEquals(text, "15".equals(text) ? Collections.emptyList() : Arrays.asList(FIRE + "56, 555)"), EngineLog.calls());
		}
	}

	@Test
	public void clearButtonShowsWhileEditingAndClearsTheText() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpEditText e = field(app);
		e.enableEvent__N(31, 14);
		e.enableTouch__N(true, true);
		e.setClearButtonEnable__N(true);
		idle();
		// Padding before editing, to compare against once the clear button takes room.
		int padding = e.getPaddingRight();
		tap(e);
		type(e, "ab");

		ImageButton clear = null;
		// The clear button is looked up as the first child of a group on the page.
		for (int i = 0; i < app.currentPage.getChildCount(); i++) {
			View child = app.currentPage.getChildAt(i);
			if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof ImageButton)
				clear = (ImageButton) ((ViewGroup) child).getChildAt(0);
		}
		assertEquals(View.VISIBLE, clear.getVisibility());
		assertTrue(e.isClearButtonDrawing());
		// 32 px icon plus a quarter gap, less half the gap
		assertEquals(padding + 40 - 4, e.getPaddingRight());

		EngineLog.clear();
		// Clearing empties the text, hides the button, restores the padding, and reports the empty
		// text and change event 14.
		clear.performClick();
		idle();
		assertEquals("", e.getTextValue__N());
		assertEquals(View.GONE, clear.getVisibility());
		assertEquals(padding, e.getPaddingRight());
		assertTrue(EngineLog.calls().contains(TEXT + "\"\")"));
		assertTrue(EngineLog.calls().contains(FIRE + "14, 31)"));
	}
}
