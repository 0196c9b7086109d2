/*
 * Checks that a tap on a button reaches the engine. A button on the current page is given an event
 * and touch, and performClick then yields exactly one fireNativeEvent call.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class EventPathTest {

	@Test
	public void clickOnButtonReachesEngineWithRegisteredEventAndReference() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpButton button = new SpButton(app);
		app.currentPage.addView(button);
		// enableEvent__N takes the reference first and the event type second, but the engine call
		// lists them the other way round: 7, then 4242.
		button.enableEvent__N(4242, 7);
		button.enableTouch__N(true, true);
		shadowOf(Looper.getMainLooper()).idle();
		EngineLog.clear();

		button.performClick();

		assertEquals(Arrays.asList("io.prirevo.android.SpratAndroidActivity.fireNativeEvent(7, 4242)"), EngineLog.calls());
	}
}
