package io.prirevo.walks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.prirevo.android.SpButton;
import io.prirevo.engine.EngineLog;

/**
 * Plays the engine's part for one control: mvn -B -q test -Dtest=ButtonExample. The engine
 * chooses the button's native reference and the code it registers for the press.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonExample {

	@Test
	public void pressButton() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		long buttonRef = 0x5001;
		int pressEvent = 1;

		SpButton button = new SpButton(app);
		app.currentPage.addView(button);
		button.setTextValue__N("Start walking");
		button.setPosition__N(20, 40, 300, 80, 0, 0);
		button.enableEvent__N(buttonRef, pressEvent);
		button.enableTouch__N(true, true);
		shadowOf(Looper.getMainLooper()).idle();
		EngineLog.clear();

		button.performClick();
		System.out.println("Reached the engine: " + EngineLog.calls());
	}
}
