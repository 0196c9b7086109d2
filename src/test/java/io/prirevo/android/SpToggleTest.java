/*
 * Drives the two-state controls through EngineDriven's helpers. A tap flips a control and reaches
 * the engine only once touch is on. SpToggle's background sets its colour and padding.
 * SpSwitchButton's padding follows the size it is placed at. SpSwitch tints its track.
 */
package io.prirevo.android;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.CompoundButton;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** SpToggle, SpSwitch and SpSwitchButton: two-state controls whose flip reaches the engine. */
public class SpToggleTest extends EngineDriven {

	/**
	 * Down and up at (20, 10), 50 ms apart, starting at event time t.
	 */
	private void tap(CompoundButton b, int t) {
		touch(b, at(ACTION_DOWN, 20, 10, t), at(ACTION_UP, 20, 10, t + 50));
	}

	@Test
	public void flipReachesEngineOnlyOnceTouchIsEnabled() {
		CompoundButton[] controls = { new SpToggle(app), new SpSwitch(app), new SpSwitchButton(app) };
		for (int i = 0; i < controls.length; i++) {
			CompoundButton b = add(controls[i]);
			((AndroidUI.WithGeometry) b).setPosition__N(10, 20, 120, 60, 0, 0);
			((AndroidUI.WithEvents) b).enableEvent__N(70 + i, 14);
			// Discards earlier calls so the next assertion sees only this tap's calls.
			engine();
			// Touch is still off: the tap is ignored.
			tap(b, 1000);
			assertFalse(b.isChecked());
			assertEquals(Collections.emptyList(), engine());

			((AndroidUI.WithEvents) b).enableTouch__N(true, true);
			tap(b, 2000);
			assertTrue(b.isChecked());
			// Each flip, on and off alike, sends exactly one event with 14 and the control's ref.
			assertEquals(Arrays.asList(FIRE + "14, " + (70 + i) + ")"), engine());
			tap(b, 3000);
			assertFalse(b.isChecked());
			assertEquals(Arrays.asList(FIRE + "14, " + (70 + i) + ")"), engine());
			// Flipping leaves the left edge set by setPosition__N.
			assertEquals(10, b.getLeft());
		}
	}

	@Test
	public void toggleBackgroundAndShrinkToFit() {
		SpToggle toggle = add(new SpToggle(app));
		SpSwitchButton button = add(new SpSwitchButton(app));
		int padding = toggle.getPaddingLeft();
		assertTrue(padding > 0);
		toggle.setBackground__N(false, 1f, 4f, 2f, 0x336699, 0x000000, 0xffffff, 0xffffff, 3, 5);
		idle();
		GradientDrawable bg = (GradientDrawable) toggle.getBackground();
		// The colour 0x336699 is passed without alpha and becomes opaque 0xFF336699. The last
		// argument, 5, becomes the top padding.
		assertEquals(0xFF336699, bg.getColor().getDefaultColor());
		assertEquals(5, toggle.getPaddingTop());

		// Placed smaller than the background needs, the padding shrinks with the scale; placed
		// large again, it comes back; a zero size leaves it as it is.
		int buttonPadding = button.getPaddingLeft();
		// 40 x 10 is smaller than the background needs, so the padding shrinks.
		button.setPosition__N(0, 0, 40, 10, 0, 0);
		int shrunk = button.getPaddingLeft();
		assertTrue(shrunk + " < " + buttonPadding, shrunk < buttonPadding);
		button.setPosition__N(0, 0, 0, 0, 0, 0);
		assertEquals(shrunk, button.getPaddingLeft());
		button.setPosition__N(0, 0, 400, 200, 0, 0);
		assertEquals(buttonPadding, button.getPaddingLeft());
	}

	@Test
	public void switchTrackColourSwapsRedAndBlue() {
		SpSwitch s = add(new SpSwitch(app));
		// The switch starts 47 px wide.
		assertEquals(47, s.getSwitchWidth__N());
		s.setTrackColor__N(0x0000FF);
		idle();
		// 0x0000FF comes back as the opaque filter 0xFFFF0000 in SRC_ATOP mode on the track's
		// first layer.
		assertEquals(new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP), ((LayerDrawable) s.getTrackDrawable()).getDrawable(0).getColorFilter());
		// -1 is "no colour": the track keeps its filter.
		s.setTrackColor__N(-1);
		idle();
		assertEquals(new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP), ((LayerDrawable) s.getTrackDrawable()).getDrawable(0).getColorFilter());
	}
}
