package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class AutoFontSizeTest {

	static final String LONG = "A long walk along the river to the old mill";

	// Under Robolectric's legacy graphics a character measures 1 px whatever the size, so the
	// views are narrow.
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** The text shrinks to fit the width, not below the minimum; a short text keeps the full size. */
	static void assertShrinks(TextView v, Runnable longText, Runnable shortText) {
		longText.run();
		idle();
		float size = v.getTextSize();
		assertTrue(v.getClass().getSimpleName() + " " + size, size < 40 && size >= 10);
		assertTrue(v.getPaint().measureText(v.getText().toString()) <= v.getWidth() || size == 10);
		shortText.run();
		idle();
		assertEquals(40f, v.getTextSize(), 0f);
	}

	@Test
	public void textShrinksToFitButtonFieldAndLabel() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();

		final SpButton b = new SpButton(app);
		app.currentPage.addView(b);
		b.setPosition__N(0, 0, 40, 80, 0, 0);
		b.setForeground__N(null, null, 0, 0, 1, 1, 40f, 10f, false, false, false, true, false, false, false, 1f, false);
		idle();
		assertShrinks(b, () -> b.setTextValue__N(LONG), () -> b.setTextValue__N("Go"));

		final SpEditText e = new SpEditText(app, null);
		app.currentPage.addView(e);
		e.setPosition__N(0, 100, 30, 80, 0, 0);
		e.setFontSize__N(10, true, 40, false);
		idle();
		assertShrinks(e, () -> e.setTextValue__N(LONG), () -> e.setTextValue__N("Go"));
		// A minimum above the size is a mistake: the size is kept as it is.
		e.setFontSize__N(50, true, 40, false);
		e.setTextValue__N(LONG);
		idle();
		assertEquals(40f, e.getTextSize(), 0f);

		final SpTimePicker t = new SpTimePicker(app);
		app.currentPage.addView(t);
		t.setPosition__N(0, 200, 3, 80, 0, 0);
		t.setProperties__N(null, null, 1, true, false);
		t.setForeground__N(null, null, 0, 0, 1, 1, 40f, 10f, false, false, false, true, false, false, false, 1f, false);
		idle();
		final TextView label = (TextView) t.getChildAt(0);
		assertShrinks(label, () -> t.setTextValue__N("23:59"), () -> label.setText(":"));
	}

	/** Automatic size turned off (for multi-line text) with a larger size: that size is shown, not the shrunken one. */
	@Test
	public void sizeSetWithAutomaticSizeOffIsShown() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SpButton b = new SpButton(app);
		app.currentPage.addView(b);
		b.setPosition__N(0, 0, 40, 80, 0, 0);
		b.setForeground__N(null, null, 0, 0, 1, 1, 40f, 10f, false, false, false, true, false, false, false, 1f, false);
		b.setTextValue__N(LONG);
		idle();
		b.setForeground__N(null, null, 0, 0, 1, 1, 30f, 10f, true, false, false, false, false, false, false, 1f, false);
		idle();
		assertEquals(30f, b.getTextSize(), 0f);
	}
}
