package io.prirevo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The page of the page-curl animation: a textured grid over the unit square (x 0..1, y 0..-1)
 * whose part right of the curl line is wrapped round a cylinder. curlCirclePosition runs from
 * 25 (flat page) to 0 (curl line at the left edge).
 */
public class CurlUtils {

	private static final int GRID = 20;
	private static final float RADIUS = 0.1f;

	public float curlCirclePosition = 25;

	private final FloatBuffer vertices;
	private final FloatBuffer texture;
	private final ShortBuffer indices;
	private final int[] textures = new int[1];

	public CurlUtils() {
		vertices = floats((GRID + 1) * (GRID + 1) * 3);
		texture = floats((GRID + 1) * (GRID + 1) * 2);
		for (int j = 0; j <= GRID; j++)
			for (int i = 0; i <= GRID; i++) {
				texture.put((float) i / GRID);
				texture.put((float) j / GRID);
			}
		texture.position(0);
		indices = ByteBuffer.allocateDirect(GRID * GRID * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int j = 0; j < GRID; j++)
			for (int i = 0; i < GRID; i++) {
				short a = (short) (j * (GRID + 1) + i), b = (short) (a + 1), c = (short) (a + GRID + 1), d = (short) (c + 1);
				indices.put(a).put(c).put(b).put(b).put(c).put(d);
			}
		indices.position(0);
	}

	private static FloatBuffer floats(int n) {
		return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public void loadGLTexture(GL10 gl, Context context, Bitmap bitmap) {
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	private void bend() {
		float curlX = curlCirclePosition / 25f;
		vertices.position(0);
		for (int j = 0; j <= GRID; j++)
			for (int i = 0; i <= GRID; i++) {
				float x = (float) i / GRID, y = -(float) j / GRID, z = 0;
				float d = x - curlX;
				if (d > 0) {
					double angle = d / RADIUS;
					if (angle < Math.PI) {
						x = curlX + (float) (RADIUS * Math.sin(angle));
						z = (float) (RADIUS * (1 - Math.cos(angle)));
					} else {
						x = curlX - (float) (d - Math.PI * RADIUS);
						z = 2 * RADIUS;
					}
				}
				vertices.put(x).put(y).put(z);
			}
		vertices.position(0);
	}

	public void draw(GL10 gl) {
		bend();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture);
		gl.glDrawElements(GL10.GL_TRIANGLES, GRID * GRID * 6, GL10.GL_UNSIGNED_SHORT, indices);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
