/*
 * Renders one textured page from a bitmap: onSurfaceCreated uploads the texture and sets shading
 * and depth state, onSurfaceChanged sets a 45° perspective, and each frame clears, places the page
 * two units back, shifted and rotated −90° about the view axis, and draws it.
 */
package io.prirevo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CurlRenderer implements GLSurfaceView.Renderer {

	/**
	 * Public so the animation can move the curl between frames.
	 */
	public CurlUtils page;
	private Context context;
	private Bitmap bitmap;

	public CurlRenderer(Context context, Bitmap bitmap) {
		this.context = context;
		this.bitmap = bitmap;
		this.page = new CurlUtils();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Loaded here because the GL context exists only once the surface is created.
		this.page.loadGLTexture(gl, this.context, this.bitmap);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glShadeModel(GL10.GL_SMOOTH);

		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);

		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();
		gl.glTranslatef(0.0f, 0.0f, -2.0f);
		gl.glTranslatef(-0.5f, 0.5f, 0.0f);
		gl.glRotatef(-90, 0, 0, 1);
		page.draw(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Keeps the aspect-ratio divisor non-zero.
		if (height == 0) {
			height = 1;
		}

		gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		GLU.gluPerspective(gl, 45.0f, (float) width / (float) height, 0.1f,
				100.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
}
