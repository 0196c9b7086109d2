/*
 * Drives an SpPicture and an SpImageView through the calls the engine makes, then checks the image
 * matrix, the reported sizes and the recorded engine calls. Each picture test starts from
 * picture(), which sets the refs that appear in every expected call. matrix() reads the inner
 * view's transform, so fit and zoom can be checked as numbers. Touches either go straight to the
 * picture or through the window's decor view, and AsyncTask work is forced onto the calling thread
 * so a file load is recorded before it is checked.
 */
package io.prirevo.android;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** SpPicture and SpImageView. */
public class SpPictureTest extends EngineDriven {

	/**
	 * Prefix of the zoom report for the picture whose native ref, set in picture(), is 700; each
	 * expected call appends the level and a closing parenthesis.
	 */
	private static final String ZOOM = "io.prirevo.android.SpPicture.notifyZoomLevel(700, ";

	/**
	 * Builds the picture every picture test uses: 200 x 200 at the origin, native ref 700 and
	 * event ref 500, with scrolling off and down.png as the original source, so fired events end
	 * in 500.
	 */
	private SpPicture picture() {
		SpPicture p = add(new SpPicture(app));
		p.setNativeObjectRef__N(700);
		p.enableEvent__N(500, 90);
		p.setPosition__N(0, 0, 200, 200, 0, 0);
		p.setImageOriginalSource__N("down.png");
		p.enableScroll__N(false);
		return p;
	}

	/**
	 * Returns scale x, translate x and translate y from the inner ImageView's matrix, which
	 * Android stores as scale x, skew x, translate x, skew y, scale y, translate y and then three
	 * perspective values.
	 */
	private static float[] matrix(SpPicture p) {
		float[] v = new float[9];
		((ImageView) p.getChildAt(0)).getImageMatrix().getValues(v);
		return new float[] { v[0], v[2], v[5] };
	}

	@Test
	public void imageLoadsFitsAndReportsToEngine() throws Exception {
		SpPicture p = picture();
		// The result is discarded so the next assertion sees only the calls made by setImages__N.
		engine();
		// Aspect fit, centred: the 48 x 32 image scales by 200/48 and sits 200/3 from the top.
		p.setImages__N(1f, 4, 4, "down.png", null, null, null, true, -1);
		assertEquals(Arrays.asList(FIRE + "58, \"{\"originalSource\":\"down.png\"}\", 500)"), engine());
		assertEquals(48, p.getActualWidth__N());
		// The image is 32 * 200 / 48 = 133.3 tall, leaving 66.7 of the 200, and half of that gives
		// the y offset of 100 / 3 with no x offset.
		assertArrayEquals(new float[] { 200f / 48, 0, 100f / 3 }, matrix(p), 0.01f);
		// Top right, unscaled.
		p.setImages__N(1f, 0, 2, "down.png", null, null, null, true, -1);
		engine();
		// Unscaled, the 48 wide image is pushed right by 200 - 48 = 152 and stays at the top.
		assertArrayEquals(new float[] { 1, 152, 0 }, matrix(p), 0.01f);

		p.setImages__N(1f, 4, 4, "nothere.png", null, null, null, true, -1);
		// A file that cannot be found fires an event carrying a message instead of the load event.
		assertEquals(Arrays.asList(FIRE + "149, \"{\"message\":\"Image Path is Wrong : down.png\"}\", 500)"), engine());

		// A downloaded file loads in a task.
		File f = app.getFileStreamPath("temp_adwnMx_a.png");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB), "png", f);
		// Runs each AsyncTask body on the calling thread, so the load finishes inside setImages__N
		// and its event is already recorded when engine() is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		p.setImages__N(1f, 0, 0, "temp_adwnMx_a.png", null, null, null, false, -1);
		assertEquals(Arrays.asList(FIRE + "58, \"{\"originalSource\":\"down.png\"}\", 500)"), engine());
		// The width now comes from the 30 x 20 file written above, not from down.png.
		assertEquals(30, p.getActualWidth__N());
	}

	@Test
	public void zoomPinchAndDoubleTapTellEngine() {
		SpPicture p = picture();
		p.enableZoom__N(true);
		p.enableTouch__N(true, true);
		p.setImages__N(1f, 0, 0, "down.png", null, null, null, true, -1);
		engine();
		p.setZoomLevel__N(2);
		// Setting a zoom level both reports it back and applies it as the matrix scale.
		assertEquals(Arrays.asList(ZOOM + "2)"), engine());
		assertEquals(2f, matrix(p)[0], 0.01f);
		// Above the maximum: clamped.
		p.updateMinMaxZoomLevels__N(0.1, 3);
		p.setZoomLevel__N(6);
		// The first call is the current level of 2, reported when the limits change; the request
		// for 6 is then reported as the maximum of 3.
		assertEquals(Arrays.asList(ZOOM + "2)", ZOOM + "3)"), engine());

		// A pinch from 100 to 150 px apart zooms by 1.5 and tells the engine while it moves.
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		// Both pointer ids default to 0, so the second finger needs its own id for the two to be
		// told apart.
		ids[1].id = 1;
		p.setZoomLevel__N(1);
		engine();
		p.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, 50, 100, 0));
		// The pointer index shifted into the action marks the second pointer, index 1, as the one
		// going down, 100 px from the first.
		p.dispatchTouchEvent(pinch(ids, ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 150));
		p.dispatchTouchEvent(pinch(ids, ACTION_MOVE, 25, 175));
		// The fingers are now 175 - 25 = 150 px apart against 100 at the start, so the zoom goes
		// to 150 / 100 = 1.5.
		assertEquals(Arrays.asList(ZOOM + "1.5)", FIRE + "94, 500)"), engine());

		// The double tap on a "tap" gesture resets the zoom for this picture and reports the tap.
		p.addGesture__N("g1", "tap", null, 1, 2);
		// The second down comes 150 ms after the first and each tap lasts 50 ms, so the two taps
		// together count as one double tap.
		touch(p, at(ACTION_DOWN, 100, 100, 1000), at(ACTION_UP, 100, 100, 1050));
		touch(p, at(ACTION_DOWN, 100, 100, 1150), at(ACTION_UP, 100, 100, 1200));
		List<String> calls = engine();
		assertTrue(calls.toString(), calls.contains(ZOOM + "1)"));
		assertTrue(calls.toString(), calls.contains(FIRE + "60, \"{\"tap\":\"{\\\"id\\\":\\\"g1\\\",\\\"type\\\":\\\"tap\\\","
				+ "\\\"requiredTouches\\\":1,\\\"requiredTaps\\\":2}\",\"id\":\"g1\",\"gestureType\":\"tap\",\"requiredTouches\":1,\"requiredTaps\":2}\", 500)"));
	}

	@Test
	public void doubleTapBeforeAnyImageOnlyReportsTheTap() {
		SpPicture p = picture();
		p.enableZoom__N(true);
		p.enableTouch__N(true, true);
		p.addGesture__N("g1", "tap", null, 1, 2);
		engine();
		// No image set yet: a double tap through the window reports the tap, no zoom, no crash.
		int[] xy = new int[2];
		// Window coordinates let the touches go through the decor view and reach the picture by
		// the normal dispatch path; adding 100 puts them at its centre.
		p.getLocationInWindow(xy);
		View w = app.getWindow().getDecorView();
		for (int t : new int[] { 0, 150 }) {
			w.dispatchTouchEvent(MotionEvent.obtain(1000 + t, 1000 + t, ACTION_DOWN, xy[0] + 100, xy[1] + 100, 0));
			w.dispatchTouchEvent(MotionEvent.obtain(1000 + t, 1050 + t, ACTION_UP, xy[0] + 100, xy[1] + 100, 0));
		}
		List<String> calls = engine();
		// The last call must be the tap event, and no zoom report may appear anywhere in the
		// recorded calls.
		assertTrue(calls.toString(), calls.get(calls.size() - 1).startsWith(FIRE + "60, ") && !calls.toString().contains(ZOOM));
	}

	/**
	 * Builds a two-pointer event with both fingers at y 100 and x at x0 and x1, so the span
	 * between them is x1 - x0.
	 */
	private static MotionEvent pinch(MotionEvent.PointerProperties[] ids, int action, float x0, float x1) {
		MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
		a.x = x0;
		a.y = b.y = 100;
		b.x = x1;
		// After the coordinates come meta state, button state, x and y precision of 1, device id,
		// edge flags, source and flags.
		return MotionEvent.obtain(0, 10, action, 2, ids, new MotionEvent.PointerCoords[] { a, b }, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void imageViewReportsEachDraw() {
		SpImageView v = add(new SpImageView(app, app));
		v.setEventJniRef(12);
		engine();
		Canvas c = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// Each draw fires one event for the ref 12 set above, so two draws give two identical
		// calls.
		v.draw(c);
		v.draw(c);
		String drawn = "io.prirevo.android.SpratAndroidActivity.fireEvent(128, 12)";
		assertEquals(Arrays.asList(drawn, drawn), engine());
	}
}
