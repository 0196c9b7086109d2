/*
 * Covers the GL surface the engine draws into and the two page transitions, curl and flip.
 * drawFrames stands in for the GL thread by calling the surface's renderer directly, so each
 * engine call lands in the log in order. Curl and flip are checked by asking for their
 * transformation at a chosen time, with a linear interpolator over 1000 ms, and reading back the
 * renderer state or the camera angle.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Camera;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import io.prirevo.engine.EngineLog;

/** The engine-drawn GL surface and the page transitions (curl, flip). */
public class SpAnimationTest extends EngineDriven {
	/**
	 * This is the prefix of every renderer call recorded in the engine log.
	 */
	private static final String R = "io.prirevo.android.SpAnimationRenderer.";

	/** What the start sent is not part of the job. */
	@Before
	public void clearStartCalls() {
		idle();
		EngineLog.clear();
	}

	/** Calls the renderer that the surface hands its GL thread, as that thread would. */
	private static void drawFrames(GLSurfaceView surface, int w, int h) {
		// mRenderer is the GLSurfaceView field that holds the renderer set on the surface.
		GLSurfaceView.Renderer r = ReflectionHelpers.getField(surface, "mRenderer");
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, w, h);
		r.onDrawFrame(null);
	}

	@Test
	public void surfaceFramesAreDrawnByEngineAcrossAnimation() {
		SpAnimationSurfaceView s = new SpAnimationSurfaceView(app);
		app.currentPage.addView(s, new AbsoluteLayout.LayoutParams(320, 200, 0, 0));
		// Reference 5 is passed to the engine by every renderer call.
		s.setNativeObjectRef__N(5);
		s.addForAnim();
		// Adding it again while attached is skipped.
		s.addForAnim();
		// The single child is the GLSurfaceView that addForAnim inserted.
		assertEquals(1, s.getChildCount());
		drawFrames((GLSurfaceView) s.getChildAt(0), 320, 200);
		assertEquals(Arrays.asList(R + "AnimationInit(5)", R + "AnimationResize(5, 320, 200)", R + "AnimationRender(5)"), EngineLog.calls());

		// Hiding removes the surface; showing adds it back as visible, and its next size change
		// reaches the engine again.
		s.hideBeforeAnimation();
		assertEquals(0, s.getChildCount());
		s.showAfterAnimation();
		idle();
		assertEquals(View.VISIBLE, s.getChildAt(0).getVisibility());
		EngineLog.clear();
		drawFrames((GLSurfaceView) s.getChildAt(0), 200, 320);
		// Index 1 is checked because onSurfaceCreated logs its init call first.
		assertEquals(R + "AnimationResize(5, 200, 320)", EngineLog.calls().get(1));
	}

	@Test
	public void curlBendsPageSnapshotAsTimePasses() {
		CurlAnimation curl = new CurlAnimation(app, app.currentPage);
		assertTrue(curl.getAnimView() instanceof GLSurfaceView);
		curl.initialize(100, 100, 100, 100);
		curl.setInterpolator(new LinearInterpolator());
		curl.setDuration(1000);
		curl.setStartTime(0);
		// At 600 of 1000 ms on a linear curve the curl circle is expected at position 10.
		curl.getTransformation(600, new Transformation());
		CurlRenderer renderer = ReflectionHelpers.getField(curl, "renderer");
		assertEquals(10f, renderer.page.curlCirclePosition, 1e-4);

		final List<String> gl = new ArrayList<String>();
		// A proxy GL10 records each method name, adds arguments only for glViewport, and does
		// nothing else.
		GL10 recorder = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				gl.add(m.getName() + (m.getName().equals("glViewport") ? Arrays.asList(a) : ""));
				return null;
			}
		});
		// A zero height would divide by zero: the viewport gets a height of 1.
		renderer.onSurfaceChanged(recorder, 320, 0);
		assertEquals("glViewport[0, 0, 320, 1]", gl.get(0));
		gl.clear();
		renderer.onDrawFrame(recorder);
		// Only the first six calls are fixed in order; glDrawElements just has to appear somewhere
		// after them.
		assertEquals(Arrays.asList("glClear", "glLoadIdentity", "glTranslatef", "glTranslatef", "glRotatef", "glBindTexture"), gl.subList(0, 6));
		assertTrue(gl.contains("glDrawElements"));
	}

	@Test
	public void flipTurnsOutSideFirstAndInSideSecond() {
		// The outer side turns from 0 to 90 over the first half and then holds: 45 at 250 ms, and
		// 90 at both 600 and 1000 ms.
		assertEquals(45f, flip(false, 250), 1e-4);
		assertEquals(90f, flip(false, 600), 1e-4);
		assertEquals(90f, flip(false, 1000), 1e-4);
		// The inner side holds its start angle of 45 through the first half, then turns from 45 to
		// 90 over the second half, giving 67.5 at 750 ms.
		assertEquals(45f, flip(true, 250), 1e-4);
		assertEquals(67.5f, flip(true, 750), 1e-4);
	}

	/** The angle the flip turns the view by at the given time (its camera records it). */
	private static float flip(boolean in, long at) {
		Animation a = in ? new FlipAnimation(50, 50, 45, 90, true) : new FlipAnimation(50, 50, 0, 90, false);
		a.initialize(100, 100, 100, 100);
		a.setInterpolator(new LinearInterpolator());
		a.setDuration(1000);
		a.setStartTime(0);
		final float[] turned = { Float.NaN };
		// The flip's private camera is replaced by one that records the last Y rotation; NaN
		// remaining means no rotation happened.
		ReflectionHelpers.setField(a, "camera", new Camera() {
			@Override
			public void rotateY(float deg) {
				turned[0] = deg;
			}
		});
		a.getTransformation(at, new Transformation());
		return turned[0];
	}
}
