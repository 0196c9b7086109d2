/*
 * Puts an SpActivityIndicator on the page and walks it through the engine's calls: position,
 * visibility, events, touch, ripple and reset. engine() both runs the UI work and drains the log,
 * so each check sees only the calls made since the previous one.
 */
package io.prirevo.android;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class SpActivityIndicatorTest extends EngineDriven {

	@Test
	public void spinnerShowsHidesAndPassesTapsWhenTouchable() throws Exception {
		SpActivityIndicator spinner = add(new SpActivityIndicator(app));
		spinner.setPosition__N(5, 5, 50, 50, 0, 0);
		// With the first flag false the spinner is expected to be INVISIBLE rather than GONE.
		spinner.setVisible__N(false, true, false);
		spinner.enableEvent__N(31, 7);
		engine();
		assertTrue(spinner.isIndeterminate());
		assertEquals(View.INVISIBLE, spinner.getVisibility());
		spinner.setVisible__N(true, true, false);
		idle();
		assertTrue(spinner.isShown());
		assertEquals(50, spinner.getWidth());

		// Not yet touchable: the tap is not taken.
		touch(spinner, at(ACTION_DOWN, 10, 10, 0), at(ACTION_UP, 10, 10, 50));
		assertEquals(Collections.emptyList(), engine());
		spinner.enableTouch__N(true, true);
		// The times move on past the first gesture so this is a new down and up, now reported as
		// type 7 with reference 31.
		touch(spinner, at(ACTION_DOWN, 10, 10, 100), at(ACTION_UP, 10, 10, 150));
		assertEquals(Arrays.asList(FIRE + "7, 31)"), engine());

		// Ripple colour comes as 0xBBGGRR; resetZ takes the ripple and the background away.
		spinner.setRippleEffectColor__N(0x112233);
		spinner.setRippleEffectEnabled__N(true);
		idle();
		RippleDrawable ripple = (RippleDrawable) spinner.getBackground();
		// The ripple colour sits in RippleDrawable's private state, so it is read by reflection
		// through mState and then mColor.
		java.lang.reflect.Field state = RippleDrawable.class.getDeclaredField("mState");
		state.setAccessible(true);
		Object rs = state.get(ripple);
		java.lang.reflect.Field color = rs.getClass().getDeclaredField("mColor");
		color.setAccessible(true);
		assertEquals(0xFF332211, ((ColorStateList) color.get(rs)).getDefaultColor());
		spinner.resetZ__N(0);
		idle();
		assertNull(spinner.getBackground());
		assertFalse(spinner.isEnabled());
	}
}
