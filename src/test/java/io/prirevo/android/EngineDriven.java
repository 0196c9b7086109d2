package io.prirevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

/** Starts WalksApp and plays the engine's part for the controls: UI work, touches, the calls that reached it. */
@RunWith(RobolectricTestRunner.class)
abstract class EngineDriven {
	static final String FIRE = "io.prirevo.android.SpratAndroidActivity.fireNativeEvent(";
	WalksApp app;

	@Before
	public void start() {
		app = Robolectric.buildActivity(WalksApp.class).setup().get();
	}

	<V extends View> V add(V v) {
		app.currentPage.addView(v);
		return v;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the queued UI work and returns what reached the engine since the last call. */
	static List<String> engine() {
		idle();
		List<String> calls = EngineLog.calls();
		EngineLog.clear();
		return calls;
	}

	/** Dispatches the steps made with at(...) to v as one gesture, then runs the UI work. */
	static void touch(View v, float[]... steps) {
		for (float[] s : steps)
			v.dispatchTouchEvent(MotionEvent.obtain((long) steps[0][3], (long) s[3], (int) s[0], s[1], s[2], 0));
		idle();
	}

	/** A touch step: action at (x, y) at time ms. */
	static float[] at(int action, float x, float y, float ms) {
		return new float[] { action, x, y, ms };
	}
}
