/*
 * Drives an SpRectangle the way the engine does, then checks the gradient background it builds and
 * which events a touch produces as swipe and tap gestures are added and removed. The rectangle
 * sits at 10, 20, is 100 x 50 and has event ref 5, so every fired event ends in 5.
 */
package io.prirevo.android;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;

import org.junit.Test;

import java.util.List;

/** SpRectangle and the GestureParams it reports. */
public class SpRectangleTest extends EngineDriven {

	private static final String SWIPE_LEFT = FIRE + "504, \"{\"swipe_left\":\"{\\\"id\\\":\\\"s1\\\",\\\"type\\\":\\\"swipe\\\","
			+ "\\\"direction\\\":\\\"left\\\",\\\"requiredTouches\\\":1,\\\"requiredTaps\\\":1}\",\"id\":\"s1\",\"gestureType\":\"swipe\","
			+ "\"direction\":\"left\",\"requiredTouches\":1,\"requiredTaps\":1}\", 5)";

	/**
	 * A 30 ms horizontal drag at y 25, half the rectangle's height, with one move at the midpoint
	 * and one at the end before the finger lifts.
	 */
	private static void swipe(SpRectangle r, float x0, float x1, int t) {
		touch(r, at(ACTION_DOWN, x0, 25, t), at(ACTION_MOVE, (x0 + x1) / 2, 25, t + 10), at(ACTION_MOVE, x1, 25, t + 20),
				at(ACTION_UP, x1, 25, t + 30));
	}

	@Test
	public void filledRectangleReportsTouchEndSwipeAndTap() {
		SpRectangle r = add(new SpRectangle(app));
		r.setPosition__N(10, 20, 100, 50, 0, 0);
		r.setColor__N(0x336699, 0x000000, false, 1f, 4, 0, true, 0x112233, 0x445566, 1);
		r.enableEvent__N(5, 90);
		r.enableTouch__N(true, true);
		engine();
		GradientDrawable bg = (GradientDrawable) r.getBackground();
		assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, bg.getOrientation());
		assertEquals(100, r.getWidth());

		// A tap: touch end in the parent's coordinates.
		touch(r, at(ACTION_DOWN, 5, 5, 0), at(ACTION_UP, 5, 5, 50));
		// The touch at 5, 5 is reported in the parent's coordinates by adding the rectangle's
		// offset: 5 + 10 = 15 and 5 + 20 = 25.
		assertTrue(engine().contains(FIRE + "90, \"{\"left\":15,\"top\":25,\"x\":15,\"y\":25}\", 5)"));

		// With a left swipe registered, a left swipe is reported instead of the touch end; a
		// right swipe has no gesture and reports nothing.
		r.addGesture__N("s1", "swipe", "left", 1, 1);
		swipe(r, 90, 10, 1000);
		List<String> calls = engine();
		assertTrue(calls.toString(), calls.contains(SWIPE_LEFT));
		// No touch end, the event numbered 90 as passed to enableEvent__N, is recorded for the
		// swipe.
		assertFalse(calls.toString(), calls.toString().contains("90, \"{"));
		swipe(r, 10, 90, 2000);
		// The unregistered direction records no event with a JSON body at all.
		assertFalse(engine().toString().contains("\"{"));

		// A tap gesture: two taps report it; removing the gestures brings the touch end back.
		r.addGesture__N("t1", "tap", null, 1, 2);
		touch(r, at(ACTION_DOWN, 50, 25, 3000), at(ACTION_UP, 50, 25, 3050));
		touch(r, at(ACTION_DOWN, 50, 25, 3150), at(ACTION_UP, 50, 25, 3200));
		assertTrue(engine().contains(FIRE + "60, \"{\"tap\":\"{\\\"id\\\":\\\"t1\\\",\\\"type\\\":\\\"tap\\\",\\\"requiredTouches\\\":1,"
				+ "\\\"requiredTaps\\\":2}\",\"id\":\"t1\",\"gestureType\":\"tap\",\"requiredTouches\":1,\"requiredTaps\":2}\", 5)"));
		r.removeGesture__N("s1");
		r.removeGesture__N("t1");
		touch(r, at(ACTION_DOWN, 50, 25, 4000), at(ACTION_UP, 50, 25, 4050));
		// With no gestures left, the tap at 50, 25 comes back as a touch end at 50 + 10 = 60 and
		// 25 + 20 = 45.
		assertTrue(engine().contains(FIRE + "90, \"{\"left\":60,\"top\":45,\"x\":60,\"y\":45}\", 5)"));
	}
}
