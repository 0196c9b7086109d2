/*
 * Turns animation progress into a page-curl position: the constructor snapshots the old view as a
 * bitmap and sets up a translucent GLSurfaceView that draws it through a CurlRenderer, which
 * callers place via getAnimView.
 */
package io.prirevo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class CurlAnimation extends Animation {
	
	private CurlRenderer renderer;
	
	private GLSurfaceView glSurface;
	
	private Bitmap bitmap;
	
	public CurlAnimation(Context context, View oldView) {
				
		this.bitmap = SpPage.loadBitmapFromView(oldView);		
		
		this.glSurface = new GLSurfaceView(context);
		this.renderer = new CurlRenderer(context, this.bitmap);
		
		// Set up the glSurfaceView.
		this.glSurface.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		// Alpha in the 8-8-8-8 config plus a translucent surface let views behind show through.
		this.glSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		
		this.glSurface.setRenderer(this.renderer);
	}
	
	public View getAnimView() {
		return this.glSurface;
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
		Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// Written on the animation's thread and read on the GL thread; progress 0..1 moves it from
		// 25 to 0, e.g. 12.5 halfway.
		renderer.page.curlCirclePosition = (1.0f -interpolatedTime)*25;
	}
	
	
}
