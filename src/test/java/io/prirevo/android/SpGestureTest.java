/*
 * Drives an SpGesture through EngineDriven's helpers: at builds one touch event, touch dispatches
 * a series of them to the gesture's area, and engine() both drops earlier logged calls and returns
 * new ones. With touch disabled nothing is logged. Once enabled, every touch gives events 57 and
 * 90 on handle 88, a long enough swipe adds event 88 with its direction, and a quick second tap
 * adds event 60 before its own two.
 */
package io.prirevo.android;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class SpGestureTest extends EngineDriven {

	/**
	 * Four events 10 ms apart from t: down at the start, a move to the midpoint, a move to the
	 * end, and up there.
	 */
	private static float[][] swipe(float x0, float y0, float x1, float y1, int t) {
		return new float[][] { at(ACTION_DOWN, x0, y0, t), at(ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, t + 10),
				at(ACTION_MOVE, x1, y1, t + 20), at(ACTION_UP, x1, y1, t + 30) };
	}

	@Test
	public void swipesAndTouchesReachEngine() {
		SpGesture g = add(new SpGesture(app));
		g.setPosition__N(0, 0, 500, 300, 0, 0);
		// Handle 88 receives every gesture event type below, not only 57.
		g.enableEvent__N(88, 57);
		engine();
		View area = g.getChildAt(0);
		// Touch is off: nothing is reported.
		touch(area, swipe(400, 150, 100, 150, 0));
		assertEquals(Collections.emptyList(), engine());

		g.enableTouch__N(true, true);
		// From x 400 to 100 is 300 px leftwards, more than 500 / 5 = 100 px, so it counts as
		// swipeLeft with direction 2.
		touch(area, swipe(400, 150, 100, 150, 1000));
		assertEquals(Arrays.asList(FIRE + "57, 88)", FIRE + "90, 88)",
				FIRE + "88, \"{\"gestureDirection\":2,\"gestureTypePtr\":\"swipeLeft\"}\", 88)"), engine());
		// From y 20 to 280 is 260 px downwards: swipeDown, direction 1.
		touch(area, swipe(250, 20, 250, 280, 2000));
		assertEquals(Arrays.asList(FIRE + "57, 88)", FIRE + "90, 88)",
				FIRE + "88, \"{\"gestureDirection\":1,\"gestureTypePtr\":\"swipeDown\"}\", 88)"), engine());
		// Shorter than a fifth of the width: a touch, not a swipe.
		touch(area, swipe(250, 150, 200, 150, 3000));
		assertEquals(Arrays.asList(FIRE + "57, 88)", FIRE + "90, 88)"), engine());
		// Two taps in a row: the double tap.
		touch(area, at(ACTION_DOWN, 50, 50, 4000), at(ACTION_UP, 50, 50, 4050));
		// The second tap starts 100 ms after the first one ends.
		touch(area, at(ACTION_DOWN, 50, 50, 4150), at(ACTION_UP, 50, 50, 4200));
		assertEquals(Arrays.asList(FIRE + "57, 88)", FIRE + "90, 88)", FIRE + "60, 88)", FIRE + "57, 88)", FIRE + "90, 88)"), engine());
	}
}
