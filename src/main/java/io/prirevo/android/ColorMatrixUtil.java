/*
 * Builds android ColorMatrix adjustments for tinting: saturation, a hue rotation done on 4×4 float
 * arrays, a lightness scale, and a gloss tint that offsets channels by a colour relative to a
 * luminance level. The rotation helpers accumulate into one array, which apply then appends with
 * postConcat. The levels beg, mid and end are static state shared by all calls; they stay 0, 127
 * and 255 until init replaces them once from a bitmap's alpha-weighted histogram.
 */
package io.prirevo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.widget.Button;

public class ColorMatrixUtil {

	private static final float M_PI = 3.1415927f;
	/**
	 * Luma weights summing to 1, so every row of the saturation matrices sums to 1 and greys keep
	 * their value.
	 */
	private static final float LUM_R = 0.299f;
	private static final float LUM_G = 0.587f;
	private static final float LUM_B = 0.114f;
	private static final float SQRT_2_0 = 1.4142135f;
	private static final float SQRT_3_0 = 1.7320508f;

	private static final boolean USE_SIMPLE = true;

	/**
	 * Never cleared, so init calls after the first successful one do nothing.
	 */
	private static boolean init = false;

	private static int beg = 0, mid = 127, end = 255;

	/**
	 * Tilts the grey axis onto blue with a red-axis turn (sin = cos = 1/√2) and a green-axis turn
	 * (sin = −1/√3, cos = √2/√3), rotates about blue by degrees, then undoes the tilts in reverse
	 * order, since rotations don't commute.
	 */
	private static void addSimpleHueRotate(ColorMatrix cmx, float degrees) {
		float[] mmat = { 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f,
				0f, 0f, 1f, };

		float mag = SQRT_2_0;
		float xrs = 1.0f / mag, xrc = 1.0f / mag;
		rotateMatrixRed(mmat, xrs, xrc);
		mag = SQRT_3_0;
		float yrs = -1.0f / mag, yrc = SQRT_2_0 / mag;
		rotateMatrixGreen(mmat, yrs, yrc);

		float zrs = (float) Math.sin(degrees * M_PI / 180.0f);
		float zrc = (float) Math.cos(degrees * M_PI / 180.0f);
		rotateMatrixBlue(mmat, zrs, zrc);

		rotateMatrixGreen(mmat, -yrs, yrc);
		rotateMatrixRed(mmat, -xrs, xrc);
		apply(cmx, mmat);
	}

	private static void addHueRotate(ColorMatrix cmx, float degrees) {
		float[] mmat = { 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f,
				0f, 0f, 1f };

		float mag = SQRT_2_0;
		float xrs = 1.0f / mag, xrc = 1.0f / mag;

		rotateMatrixRed(mmat, xrs, xrc);

		mag = SQRT_3_0;
		float yrs = -1.0f / mag, yrc = SQRT_2_0 / mag;

		rotateMatrixGreen(mmat, yrs, yrc);

		float[] xyz = transformPoint(mmat, LUM_R, LUM_G, LUM_B);

		float zsx = xyz[0] / xyz[2], zsy = xyz[1] / xyz[2];

		shearMatrixZ(mmat, zsx, zsy);

		float zrs = (float) Math.sin(M_PI * degrees / 180.0f);
		float zrc = (float) Math.cos(M_PI * degrees / 180.0f);

		rotateMatrixBlue(mmat, zrs, zrc);
		shearMatrixZ(mmat, -zsx, -zsy);
		rotateMatrixGreen(mmat, -yrs, yrc);
		rotateMatrixRed(mmat, -xrs, xrc);
		apply(cmx, mmat);
	}

	private static void rotateMatrixRed(float[] lhs, float rs, float rc) {
		float[] rmat = { 1f, 0f, 0f, 0f, 0f, rc, rs, 0f, 0f, -rs, rc, 0f, 0f,
				0f, 0f, 1f };
		multiplyMatrix(rmat, lhs, lhs);
	}

	private static void rotateMatrixGreen(float[] lhs, float rs, float rc) {
		float[] mat = { rc, 0f, -rs, 0f, 0f, 1f, 0f, 0f, rs, 0f, rc, 0f, 0f,
				0f, 0f, 1f };
		multiplyMatrix(mat, lhs, lhs);
	}

	private static void rotateMatrixBlue(float[] lhs, float rs, float rc) {
		float[] mat = { rc, rs, 0f, 0f, -rs, rc, 0f, 0f, 0f, 0f, 1f, 0f, 0f,
				0f, 0f, 1f };
		multiplyMatrix(mat, lhs, lhs);
	}

	/**
	 * Computes rhs × lhs as row-major arrays (tmp[y][x] = Σ rhs[y][k]·lhs[k][x]) into a temporary
	 * before copying, so r may alias an input; every caller passes the accumulated matrix as both
	 * rhs and r.
	 */
	private static void multiplyMatrix(float[] lhs, float[] rhs, float[] r) {
		float[] tmp = new float[16];
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				tmp[(y * 4) + x] = (rhs[(y * 4) + 0] * lhs[x + 0])
						+ (rhs[(y * 4) + 1] * lhs[x + 4])
						+ (rhs[(y * 4) + 2] * lhs[x + 8])
						+ (rhs[(y * 4) + 3] * lhs[x + 12]);
			}
		}
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				r[(y * 4) + x] = tmp[(y * 4) + x];
			}
		}
	}

	private static void shearMatrixZ(float[] mat, float dx, float dy) {
		float[] mmat = { 1f, 0f, dx, 0f, 0f, 1f, dy, 0f, 0f, 0f, 1f, 0f, 0f,
				0f, 0f, 1f };
		multiplyMatrix(mmat, mat, mat);
	}

	/**
	 * Transposes into a 4×5 ColorMatrix: output channel i takes mmat[i], mmat[4+i] and mmat[8+i]
	 * as its R, G and B weights and mmat[12+i] as its offset, with alpha passed through.
	 */
	private static void apply(ColorMatrix cm, float[] mmat) {
		cm.postConcat(new ColorMatrix(new float[] { mmat[0], mmat[4], mmat[8],
				0f, mmat[12], mmat[1], mmat[5], mmat[9], 0f, mmat[13], mmat[2],
				mmat[6], mmat[10], 0f, mmat[14], 0f, 0f, 0f, 1f, 0f }));
	}

	private static float[] transformPoint(float[] mat, float x, float y, float z) {
		float tx = mat[0] * x + mat[4] * y + mat[8] * z + mat[12];
		float ty = mat[1] * x + mat[5] * y + mat[9] * z + mat[13];
		float tz = mat[3] * x + mat[6] * y + mat[10] * z + mat[14];
		return new float[] { tx, ty, tz };
	}

	public static void setHueSaturation(ColorMatrix cm, int hueColor,
			float saturation) {

		// Ignores alpha; e.g. 0xFF8000 gives r = 1, g ≈ 0.502, b = 0 and a hue near 30°.
		float r = ((hueColor & 0xFF0000) >> 16) / 255.0f;
		float g = ((hueColor & 0xFF00) >> 8) / 255.0f;
		float b = ((hueColor & 0xFF) >> 0) / 255.0f;
		float degree = toHue(r, g, b);
		setGlossColor(cm, saturation, r, g, b, degree);

	}

	public static void setHueSaturation(ColorMatrix cm, float degree,
			float saturation) {
		float r, g, b;
		float[] hueColor = toRGB(degree);
		r = hueColor[0];
		g = hueColor[1];
		b = hueColor[2];

		setGlossColor(cm, saturation, r, g, b, degree);

	}

	private static void setGlossColor(ColorMatrix cm, float saturation,
			float r, float g, float b, float degree) {

		setGlossColor(cm, r, g, b, saturation);
	}

	/**
	 * Picks the sextant of a fully saturated colour; e.g. 90° gives seg 1.5 and x = 0.5, and the
	 * second branch returns (0.5, 1, 0); hues below 0 or from 360 up yield black.
	 */
	private static float[] toRGB(float hue) {
		// segment the range
		float seg = hue / 60;

		float c = 1f;
		float x = 1f - Math.abs(seg % 2f - 1f);

		if (0f <= seg && seg < 1) {
			return combine(c, x, 0f);
		} else if (1f <= seg && seg < 2) {
			return combine(x, c, 0f);
		} else if (2f <= seg && seg < 3) {
			return combine(0f, c, x);
		} else if (3f <= seg && seg < 4) {
			return combine(0f, x, c);
		} else if (4f <= seg && seg < 5) {
			return combine(x, 0f, c);
		} else if (5f <= seg && seg < 6) {
			return combine(c, 0f, x);
		}
		return new float[3];
	}

	private static float[] combine(float red, float green, float blue) {
		return new float[] { red, green, blue };
	}

	/**
	 * Each branch orders the channels as highest, middle and lowest, and sets the sextant start i
	 * and direction pn; e.g. (0, 1, 0) takes the second branch: 60·(2 − 0) = 120°.
	 */
	private static float toHue(float r, float g, float b) {
		if (r >= g && g >= b)
			return calc(r, g, b, 0, 1);
		if (g > r && r >= b)
			return calc(g, r, b, 2, -1);
		if (g >= b && b > r)
			return calc(g, b, r, 2, 1);
		if (b > g && g > r)
			return calc(b, g, r, 4, -1);
		if (b > r && r >= g)
			return calc(b, r, g, 4, 1);
		if ((r >= b && b >= g))
			return calc(r, b, g, 6, -1);
		return 0;
	}

	private static float calc(float h, float m, float l, int i, int pn) {
		float hue = 60 * ((float) i + pn * (m - l) / (h - l));
		return hue;
	}

	// setSaturation, hue adjustment, lightness
	public static void setHueSaturation(ColorMatrix cmx, float hue,
			float saturation, float lightness) {

		// Zero rotation at hue 120, pure green.
		float rotation = hue - toHue(0, 1f, 0);

		float c = 1f / 255f;
		// Lightness 0..1 scales the final channels by 0.25..1.
		float fl = .25f + .75f * lightness;

		// Non-positive values go to setSaturation negated, so 0 is grey and −1 is identity;
		// positive values mix each channel with luma, 1 being identity and larger values
		// oversaturating.
		if (saturation <= 0) {
			cmx.setSaturation(-saturation);
		} else {
			cmx.set(new ColorMatrix(new float[] {// Matrix R
					saturation + (1 - saturation) * LUM_R,
					(1 - saturation) * LUM_G, (1 - saturation) * LUM_B, 0, 0, // R
					(1 - saturation) * LUM_R,
					saturation + (1 - saturation) * LUM_G,
					(1 - saturation) * LUM_B, 0, 0, // G
					(1 - saturation) * LUM_R, (1 - saturation) * LUM_G,
					saturation + (1 - saturation) * LUM_B, 0, 0, // B
					0, 0, 0, 1, 0 }));

		}

		// Together with the next matrix, R and B map to 2v − 255 and G maps to 2v; e.g. v = 200
		// gives 145 and 400.
		cmx.postConcat(new ColorMatrix(new float[] {// Matrix R
				c, 0, 0, 0, 0, // R
				0, c, 0, 0, 0, // G
				0, 0, c, 0, 0, // B
				0, 0, 0, 1, 0 }));

		cmx.postConcat(new ColorMatrix(new float[] {// Matrix R
				510, 0, 0, 0, -255, // R
				0, 510, 0, 0, 0, // G
				0, 0, 510, 0, -255, // B
				0, 0, 0, 1, 0 }));

		addSimpleHueRotate(cmx, rotation);

		cmx.postConcat(new ColorMatrix(new float[] {// Matrix R
				fl, 0, 0, 0, 0, // R
				0, fl, 0, 0, 0, // G
				0, 0, fl, 0, 0, // B
				0, 0, 0, 1, 0 }));
	}

	public static void setGlossColor(ColorMatrix cm, float r, float g, float b,
			float saturation) {

		if (saturation <= 0) {
			cm.setSaturation(-saturation);
		} else {
			cm.set(new ColorMatrix(new float[] {// Matrix 5X5
					saturation
							+ ((1 - saturation) * LUM_R), (1 - saturation)
							* LUM_G, (1 - saturation) * LUM_B, 0, 0,// R
					(1 - saturation) * LUM_R, saturation
							+ ((1 - saturation) * LUM_G),
					(1 - saturation) * LUM_B, 0, 0,// G
					(1 - saturation) * LUM_R, (1 - saturation) * LUM_G,
					saturation + ((1 - saturation) * LUM_B), 0, 0,// B
					0, 0, 0, 1, 0 }));
		}

		// The channel sum 0..3 maps through the levels: it lerps beg..mid below 1, holds mid from
		// 1 to 2, and lerps mid..end up to 3; e.g. (1, 0.5, 0) gives 1.5 and lumOff = mid.
		float luminosity = r + g + b;
		int lumOff;

		if (luminosity < 0) {
			lumOff = beg;
		} else if (luminosity < 1) {
			lumOff = (int) ((beg + (mid - beg) * (luminosity)));
		} else if (luminosity < 2) {
			lumOff = mid;
		} else if (luminosity < 3) {
			lumOff = (int) ((mid + (end - mid) * (luminosity - 2)));
		} else {
			lumOff = end;
		}

		// Shifts down by the level, then up by the tint; with mid at 127 the example nets R +128,
		// G +0.5, B −127.
		lumOff = -lumOff;
		cm.postConcat(new ColorMatrix(new float[] { 1, 0, 0, 0, lumOff,// R
				0, 1, 0, 0, lumOff,// G
				0, 0, 1, 0, lumOff,// B
				0, 0, 0, 1, 0 }));

		cm.postConcat(new ColorMatrix(new float[] { 1, 0, 0, 0, r * 255,// R
				0, 1, 0, 0, g * 255,// G
				0, 0, 1, 0, b * 255,// B
				0, 0, 0, 1, 0 }));

	}

	/**
	 * A null bitmap is replaced by a 100×100 render of a default Button; init is set only after
	 * initFrom returns, so if initFrom throws, a later call retries.
	 */
	public static void init(Context context, Bitmap bmp) {
		if (!init) {
			if (bmp == null) {
				Button b = new Button(context);
				b.setDrawingCacheEnabled(true);
				b.layout(0, 0, 100, 100);
				b.buildDrawingCache();
				bmp = Bitmap.createBitmap(b.getDrawingCache());
				b.setDrawingCacheEnabled(false);
			}
			initFrom(bmp);
			init = true;
		}
	}

	private static void initFrom(Bitmap bmp) {
		// get histogram
		int w = bmp.getWidth() - 2;
		int h = bmp.getHeight() - 2;
		int[] pixels = new int[(w * h)];
		bmp.getPixels(pixels, 0, w, 1, 1, w, h);

		int[] h3 = createLuminanceHistogram(w, h, pixels);
		int total = calculateTotalLuminance(h3);
		// The trims zero and reduce bins of h3 in place, so the total is recomputed below over
		// what remains.
		beg = removeBottomFivePercent(total, h3);
		end = removeTopFivePercent(total, h3);
		long sum = 0;
		for (int i = 0, n = h3.length; i < n; ++i) {
			sum += (long) h3[i] * i;
		}
		total = calculateTotalLuminance(h3);
		// An all-transparent bitmap has total 0: both trims see only empty bins and return 0 and
		// 255, and mid falls back to 127.
		if (total == 0) {
			mid = 127;
		} else {
			// Weighted mean bin divided by 3; e.g. all weight in bin 381 gives 127.
			mid = (int) (sum / total / 3);
		}
	}

	private static int calculateTotalLuminance(int[] hist) {
		int sum = 0;
		for (int h : hist) {
			sum += h;
		}
		return sum;
	}

	private static int[] createLuminanceHistogram(int w, int h, int[] pixels) {
		int[] hist = new int[3 * 256];
		for (int y = 0; y < h; ++y) {
			int ofs = y * w;
			for (int x = 0; x < w; ++x) {
				int c = pixels[ofs + x];
				int a = (c >> 24) & 0xff;
				int r = (c >> 16) & 0xff;
				int g = (c >> 8) & 0xff;
				int b = (c >> 0) & 0xff;
				hist[r + g + b] += a; // the alpha channel is used as a weight
			}
		}
		return hist;
	}

	/**
	 * Zeroes bins from the dark end until one covers the rest of the 5% quota, reduces that bin
	 * and returns its index /3; with a total under 20 the quota is 0 and the first non-empty bin
	 * wins.
	 */
	private static int removeBottomFivePercent(int sum, int[] hist) {
		int og = sum / 20; // 5% percent threshold
		// remove 5% of the original luminance of the dark side
		for (int i = 0, nb = hist.length; i < nb; ++i) {
			int b = hist[i];
			if (b == 0)
				continue;
			if (b >= og) {
				hist[i] -= og;
				return i / 3;
			} else {
				og -= b;
				hist[i] = 0;
			}
		}
		return 0;
	}

	/**
	 * Mirror of the dark-side trim, from the bright end; returns 255 when no bin is non-empty.
	 */
	private static int removeTopFivePercent(int sum, int[] hist) {
		int og = sum / 20; // 5% percent threshold
		// remove 5% of the original luminance of the light side
		for (int i = hist.length - 1; i >= 0; --i) {
			int b = hist[i];
			if (b == 0)
				continue;
			if (b >= og) {
				hist[i] -= og;
				return i / 3;
			} else {
				og -= b;
				hist[i] = 0;
			}
		}
		return 255;
	}
}
