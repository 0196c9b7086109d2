package io.prirevo.android;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class SpSliderTest extends EngineDriven {

	@Test
	public void dragSetsValueAndFiresChangeImagesGrowHeight() {
		SpSlider s = add(new SpSlider(app));
		s.setNativeObjectRef__N(900);
		s.setPosition__N(0, 0, 400, 10, 0, 0);
		s.setProperties__N(0, 100, 1, 0xff0000, 0x00ff00, 0x0000ff, true, false);
		s.setValue__N(50);
		s.enableEvent__N(45, 45);
		s.enableTouch__N(true, true);
		idle();
		assertEquals(32, s.getHeight());
		s.draw(new Canvas(Bitmap.createBitmap(400, 32, Bitmap.Config.ARGB_8888)));
		engine();

		// A press far right of the thumb (at 200) is refused and changes nothing.
		touch(s, at(ACTION_DOWN, 395, 16, 0));
		assertEquals(50, s.getValue__N());
		// Not continuous: one change event, on release. x 300 maps to (300-2-16)/(400-4-32) of 100.
		touch(s, at(ACTION_DOWN, 200, 16, 100), at(ACTION_MOVE, 300, 16, 150), at(ACTION_UP, 300, 16, 200));
		assertEquals(77, s.getValue__N());
		assertEquals(Arrays.asList(FIRE + "14, 45)"), engine());

		// Continuous, range 10..20: the press itself fires, the value is clamped to the maximum.
		s.setProperties__N(10, 20, 1, 0, 0, 0, true, true);
		idle();
		s.draw(new Canvas(Bitmap.createBitmap(400, 32, Bitmap.Config.ARGB_8888)));
		touch(s, at(ACTION_DOWN, 390, 16, 300));
		assertEquals(20, s.getValue__N());
		assertEquals(Arrays.asList(FIRE + "14, 45)"), engine());

		// A 48 px thumb image makes the slider taller and the engine is told; a missing image is
		// skipped.
		s.setImages__N(1f, 0, 0, "nothere.png", null, "icon.png", null, false, 0);
		idle();
		assertEquals(48, s.getHeight());
		assertEquals(Collections.singletonList("io.prirevo.android.SpSlider.notifyHeight(900, 48)"), engine());
	}
}
