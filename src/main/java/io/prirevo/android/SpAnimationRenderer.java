/*
 * Connects a GLSurfaceView renderer to native animation code. Each GL-thread callback forwards to
 * a static native function with the stored object reference, so setNativeObjectRef__N must be
 * called before the surface is created, or the natives receive 0.
 */
package io.prirevo.android;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SpAnimationRenderer implements GLSurfaceView.Renderer{

	private long nativeObjectRef;

	@Override
	public void onDrawFrame(GL10 gl) {
		AnimationRender(nativeObjectRef);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		AnimationResize(nativeObjectRef, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		AnimationInit(nativeObjectRef);
	}

	public void setNativeObjectRef__N(long objRef){
		nativeObjectRef = objRef;
	}

	private static native void AnimationInit(long objref);
	private static native void AnimationRender(long objref);
	private static native void AnimationResize(long objref, int width, int height);
}
