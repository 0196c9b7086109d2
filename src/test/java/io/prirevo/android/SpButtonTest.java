/*
 * Builds a text button and an image button on the page, sets them up through the engine's setters,
 * and checks what they show and which engine call a tap sends. tap presses the view's centre, so
 * it relies on the size from setPosition__N having been laid out by idle. Each block clears the
 * log after its set-up so only the tap's calls are compared.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class SpButtonTest {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger down and up in the middle of the view, as the window hands it over. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// These are the centre coordinates of the laid-out view; before layout both are 0 and the
		// tap would land at the corner.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void buttonShowsTextAndStateColoursAndItsPressReachesTheEngine() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpButton b = new SpButton(app);
		app.currentPage.addView(b);
		b.setTextValue__N("Start walking");
		// Unlike the bar colours, the button's colours keep their byte order and only gain full
		// alpha: 0x0000FF shows as 0xFF0000FF.
		b.setForeground__N(null, null, 0x0000FF, 0x00FF00, 1, 1, 20f, 0f, false, false, false, false, true, false, false, 1f, false);
		b.setPosition__N(10, 20, 300, 80, 0, 0);
		// The background is expected to become a StateListDrawable with 0x112233 normally and
		// 0x445566 while pressed, and the last value, 6, becomes the top padding.
		b.setBackground__N(true, 1f, 0, 0, 0x112233, 0, 0x445566, 0, 4, 6);
		// Reference 0x5001 appears as 20481 in the engine call, that is 5 × 4096 + 1.
		b.enableEvent__N(0x5001, 1);
		b.enableTouch__N(true, true);
		idle();
		EngineLog.clear();

		assertEquals("Start walking", b.getText().toString());
		assertEquals(6, b.getPaddingTop());
		assertEquals(0xFF0000FF, b.getCurrentTextColor());
		StateListDrawable list = (StateListDrawable) b.getBackground();
		assertEquals(0xFF112233, ((ColorDrawable) list.getCurrent()).getColor());
		b.setPressed(true);
		assertEquals(0xFF445566, ((ColorDrawable) list.getCurrent()).getColor());
		b.setPressed(false);

		tap(b);
		assertEquals(Arrays.asList("io.prirevo.android.SpratAndroidActivity.fireNativeEvent(1, 20481)"), EngineLog.calls());

		// A second text and a second press reference
		b.setTextValue__N("Stop");
		// A new reference replaces the old one, so the next tap carries 0x5002, which is 20482.
		b.enableEvent__N(0x5002, 1);
		idle();
		EngineLog.clear();
		tap(b);
		assertEquals("Stop", b.getTextValue__N());
		assertEquals(Arrays.asList("io.prirevo.android.SpratAndroidActivity.fireNativeEvent(1, 20482)"), EngineLog.calls());

		// The engine takes touch away: the press stays away from it and the disabled font colour
		// shows.
		b.enableTouch__N(false, true);
		// The disabled colour also keeps its byte order, so 0x00FF0000 shows as 0xFFFF0000.
		b.setDisabledFontColor__N(0x00FF0000);
		idle();
		EngineLog.clear();
		tap(b);
		assertFalse(b.isEnabled());
		assertEquals(0xFFFF0000, b.getCurrentTextColor());
		assertEquals(0, EngineLog.calls().size());
	}

	@Test
	public void imageButtonReportsImageLoadsShowsItsImageAndItsPressReachesTheEngine() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpImageButton b = new SpImageButton(app);
		app.currentPage.addView(b);
		b.setPosition__N(0, 0, 96, 96, 0, 0);
		b.enableEvent__N(9, 1);
		b.setVisible__N(true, true, false);
		b.enableTouch__N(true, true);
		idle();
		EngineLog.clear();

		// A successful load is reported as event 58 with the original path for that slot,
		// walk.png, even though icon.png is the file loaded. A missing file is reported as event
		// 149 with the path that was tried.
		b.setOriginalPaths__N("walk.png", "gone.png", null, null);
		b.setImages__N(1f, 0, 4, "icon.png", "gone.png", null, null, false, -1);
		idle();
		assertEquals(Arrays.asList(
				"io.prirevo.android.SpratAndroidActivity.fireNativeEvent(58, \"{\"originalSource\":\"walk.png\",\"imageType\":\"defaultImage\"}\", 9)",
				"io.prirevo.android.SpratAndroidActivity.fireNativeEvent(149, \"{\"message\":\"Image Path is Wrong : gone.png\",\"imageType\":\"focusedImage\"}\", 9)"),
				EngineLog.calls());
		StateListDrawable list = (StateListDrawable) b.getBackground();
		// The normal-state image shown is icon.png, expected at 48 pixels wide.
		assertEquals(48, ((BitmapDrawable) list.getCurrent()).getBitmap().getWidth());

		// The same paths again load nothing and report nothing; a new normal path is reported.
		EngineLog.clear();
		// Repeating identical paths is skipped. Only the call that brings up.png into the normal
		// slot produces a report, and gone.png is not reported again.
		b.setImages__N(1f, 0, 4, "icon.png", "gone.png", null, null, false, -1);
		b.setOriginalPaths__N("up.png", "gone.png", null, null);
		b.setImages__N(1f, 0, 4, "up.png", "gone.png", null, null, false, -1);
		idle();
		assertEquals(1, EngineLog.calls().size());
		assertTrue(EngineLog.calls().get(0).contains("\"originalSource\":\"up.png\""));
		assertEquals(32, ((BitmapDrawable) ((StateListDrawable) b.getBackground()).getCurrent()).getBitmap().getHeight());

		EngineLog.clear();
		tap(b);
		assertEquals(Arrays.asList("io.prirevo.android.SpratAndroidActivity.fireNativeEvent(1, 9)"), EngineLog.calls());

		// Focused, not pressed: the focused image shows.
		b.setImages__N(1f, 0, 4, "up.png", "icon.png", null, null, false, -1);
		idle();
		assertTrue(b.requestFocus());
		assertEquals(48, ((BitmapDrawable) ((StateListDrawable) b.getBackground()).getCurrent()).getBitmap().getHeight());
	}
}
