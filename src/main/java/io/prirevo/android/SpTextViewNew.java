package io.prirevo.android;

import io.prirevo.android.ui.AutoFontSizeTextView;

/**
 * A label control.
 */
public class SpTextViewNew extends AutoFontSizeTextView {

	public SpTextViewNew(SpratAndroidActivity activity) {
		super(activity);
	}

	public void setIsInRepeatBox__N(boolean inRepeatBox) {
		isInRepeatBox = inRepeatBox;
	}
}
