package io.prirevo.android.arabicfonts;

/**
 * Reshapes Arabic text for display: every Arabic letter is replaced by its contextual
 * presentation form (isolated, final, initial or medial) from the Unicode Arabic Presentation
 * Forms blocks, and lam followed by alef becomes the lam-alef ligature. The text stays in logical
 * order; the view's own bidi handling orders it on screen.
 */
public class ArabicUtilities {

	/**
	 * Letter, its isolated form, and the number of forms: 1 (no joining), 2 (joins only to the
	 * previous letter: isolated, final) or 4 (joins on both sides: isolated, final, initial,
	 * medial). The forms follow each other in the presentation block.
	 */
	private static final int[][] FORMS = {
			{ 0x0621, 0xFE80, 1 }, { 0x0622, 0xFE81, 2 }, { 0x0623, 0xFE83, 2 }, { 0x0624, 0xFE85, 2 },
			{ 0x0625, 0xFE87, 2 }, { 0x0626, 0xFE89, 4 }, { 0x0627, 0xFE8D, 2 }, { 0x0628, 0xFE8F, 4 },
			{ 0x0629, 0xFE93, 2 }, { 0x062A, 0xFE95, 4 }, { 0x062B, 0xFE99, 4 }, { 0x062C, 0xFE9D, 4 },
			{ 0x062D, 0xFEA1, 4 }, { 0x062E, 0xFEA5, 4 }, { 0x062F, 0xFEA9, 2 }, { 0x0630, 0xFEAB, 2 },
			{ 0x0631, 0xFEAD, 2 }, { 0x0632, 0xFEAF, 2 }, { 0x0633, 0xFEB1, 4 }, { 0x0634, 0xFEB5, 4 },
			{ 0x0635, 0xFEB9, 4 }, { 0x0636, 0xFEBD, 4 }, { 0x0637, 0xFEC1, 4 }, { 0x0638, 0xFEC5, 4 },
			{ 0x0639, 0xFEC9, 4 }, { 0x063A, 0xFECD, 4 }, { 0x0641, 0xFED1, 4 }, { 0x0642, 0xFED5, 4 },
			{ 0x0643, 0xFED9, 4 }, { 0x0644, 0xFEDD, 4 }, { 0x0645, 0xFEE1, 4 }, { 0x0646, 0xFEE5, 4 },
			{ 0x0647, 0xFEE9, 4 }, { 0x0648, 0xFEED, 2 }, { 0x0649, 0xFEEF, 2 }, { 0x064A, 0xFEF1, 4 },
			{ 0x067E, 0xFB56, 4 }, { 0x0686, 0xFB7A, 4 }, { 0x0698, 0xFB8A, 2 }, { 0x06A9, 0xFB8E, 4 },
			{ 0x06AF, 0xFB92, 4 }, { 0x06CC, 0xFBFC, 4 } };

	private static final char TATWEEL = 0x0640;
	private static final char LAM = 0x0644;

	/** Alef variants and the isolated form of their lam-alef ligature (the final form follows). */
	private static final int[][] LAM_ALEF = { { 0x0622, 0xFEF5 }, { 0x0623, 0xFEF7 }, { 0x0625, 0xFEF9 },
			{ 0x0627, 0xFEFB } };

	private static int[] forms(char c) {
		for (int[] f : FORMS) {
			if (f[0] == c)
				return f;
		}
		return null;
	}

	/** Harakat and other combining marks take no part in joining. */
	private static boolean isTransparent(char c) {
		return (c >= 0x064B && c <= 0x065F) || c == 0x0670 || (c >= 0x06D6 && c <= 0x06ED);
	}

	/** Whether the letter connects to the letter after it. */
	private static boolean joinsNext(char c) {
		if (c == TATWEEL)
			return true;
		int[] f = forms(c);
		return f != null && f[2] == 4;
	}

	/** Whether the letter connects to the letter before it. */
	private static boolean joinsPrevious(char c) {
		if (c == TATWEEL)
			return true;
		int[] f = forms(c);
		return f != null && f[2] >= 2;
	}

	private static int lamAlef(char alef) {
		for (int[] la : LAM_ALEF) {
			if (la[0] == alef)
				return la[1];
		}
		return 0;
	}

	/** The nearest letter before index i that is not a combining mark, or 0. */
	private static char previous(String s, int i) {
		for (int j = i - 1; j >= 0; j--) {
			if (!isTransparent(s.charAt(j)))
				return s.charAt(j);
		}
		return 0;
	}

	/** The index of the nearest letter after index i that is not a combining mark, or -1. */
	private static int nextIndex(String s, int i) {
		for (int j = i + 1; j < s.length(); j++) {
			if (!isTransparent(s.charAt(j)))
				return j;
		}
		return -1;
	}

	public static String reshapeSentence(String sentence) {
		if (sentence == null)
			return null;
		StringBuilder out = new StringBuilder(sentence.length());
		int n = sentence.length();
		for (int i = 0; i < n; i++) {
			char c = sentence.charAt(i);
			int[] f = forms(c);
			if (f == null) {
				out.append(c);
				continue;
			}
			char prev = previous(sentence, i);
			boolean joinPrev = prev != 0 && joinsNext(prev) && joinsPrevious(c);
			int next = nextIndex(sentence, i);
			if (c == LAM && next != -1 && lamAlef(sentence.charAt(next)) != 0) {
				// Lam and alef become one ligature, which joins only to the letter before it.
				out.append((char) (lamAlef(sentence.charAt(next)) + (joinPrev ? 1 : 0)));
				// Marks between the two letters are kept after the ligature.
				out.append(sentence, i + 1, next);
				i = next;
				continue;
			}
			boolean joinNext = next != -1 && f[2] == 4 && joinsPrevious(sentence.charAt(next));
			int form;
			if (joinPrev && joinNext)
				form = 3;
			else if (joinNext)
				form = 2;
			else if (joinPrev)
				form = 1;
			else
				form = 0;
			out.append((char) (f[1] + form));
		}
		return out.toString();
	}
}
