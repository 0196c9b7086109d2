package io.prirevo.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The activity's bitmap cache. A name is looked up as a file (an absolute path, or a file of the
 * app such as a downloaded temp_adwnMx_ file), then as an asset, then as a drawable resource
 * (extension dropped, lower case).
 */
public class SpBitmapRef {

	private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static synchronized boolean pictureIsInCache(String path) {
		return cache.containsKey(key(path, 0, 0));
	}

	public static Bitmap getBitmap(SpratAndroidActivity a, String path, int width, int height, boolean overrideCache) {
		if (path == null || path.length() == 0)
			return null;
		String key = key(path, width, height);
		synchronized (SpBitmapRef.class) {
			if (!overrideCache && cache.containsKey(key))
				return cache.get(key);
		}
		Bitmap b = load(a, path);
		// Decoded for a target size: halved while it stays at least that size, so the aspect is kept.
		int s = 1;
		while (b != null && width > 0 && height > 0 && b.getWidth() / (2 * s) >= width && b.getHeight() / (2 * s) >= height)
			s *= 2;
		if (s > 1)
			b = Bitmap.createScaledBitmap(b, b.getWidth() / s, b.getHeight() / s, true);
		if (b != null) {
			synchronized (SpBitmapRef.class) {
				cache.put(key, b);
			}
		}
		return b;
	}

	private static String key(String path, int width, int height) {
		return width > 0 && height > 0 ? path + "@" + width + "x" + height : path;
	}

	private static Bitmap load(SpratAndroidActivity a, String path) {
		File f = path.startsWith("/") ? new File(path) : a.getFileStreamPath(path);
		if (f.exists())
			return BitmapFactory.decodeFile(f.getAbsolutePath());
		try {
			InputStream in = a.getAssets().open(path);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
		String name = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
		int id = a.getResources().getIdentifier(name.toLowerCase(), "drawable", a.getPackageName());
		return id == 0 ? null : BitmapFactory.decodeResource(a.getResources(), id);
	}
}
