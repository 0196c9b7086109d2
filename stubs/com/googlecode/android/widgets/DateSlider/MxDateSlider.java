/*
 * Small working replacement for the outside widget com.googlecode.android.widgets.DateSlider.MxDateSlider,
 * which no registry serves; not the real library. It has only the members SpDatePicker calls: a
 * dialog with a date picker limited to the given range and a button that hands the picked date
 * to the listener.
 */
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

public class MxDateSlider extends Dialog
{
	public interface OnDateSetListener
	{
		void onDateSet(MxDateSlider view, Calendar selectedDate);
	}

	private final DatePicker picker;

	/**
	 * @param format the date pattern shown as the title, e.g. "DD.MM.YYYY"
	 * @param minDate earliest date that can be picked, or null
	 * @param maxDate latest date that can be picked, or null
	 * @param interval step of the slider; a date slider moves one day at a time
	 */
	public MxDateSlider(Context context, String format, final OnDateSetListener listener, Calendar initialTime,
			Calendar minDate, Calendar maxDate, int interval)
	{
		super(context);
		setTitle(format);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		picker = new DatePicker(context);
		picker.setCalendarViewShown(false);
		if (minDate != null)
			picker.setMinDate(minDate.getTimeInMillis());
		if (maxDate != null)
			picker.setMaxDate(maxDate.getTimeInMillis());
		picker.updateDate(initialTime.get(Calendar.YEAR), initialTime.get(Calendar.MONTH),
				initialTime.get(Calendar.DAY_OF_MONTH));
		content.addView(picker);
		Button set = new Button(context);
		set.setText(android.R.string.ok);
		set.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Calendar c = Calendar.getInstance();
				c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
				dismiss();
				if (listener != null)
					listener.onDateSet(MxDateSlider.this, c);
			}
		});
		content.addView(set);
		setContentView(content);
	}
}
