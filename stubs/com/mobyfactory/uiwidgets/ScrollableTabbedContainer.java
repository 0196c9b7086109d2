/*
 * Small working replacement for the outside widget com.mobyfactory.uiwidgets.ScrollableTabbedContainer,
 * which no registry serves; not the real library. It has only the members SpTabBar calls: a
 * horizontally scrollable row of tabs (icon and name) above the content of the current tab.
 */
package com.mobyfactory.uiwidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ScrollableTabbedContainer extends LinearLayout
{
	private final LinearLayout strip;
	private final FrameLayout content;
	private final List<Tab> tabs = new ArrayList<Tab>();
	private int current = -1;

	private class Tab
	{
		TextView label;
		Bitmap normal, selected;
		View view;
		int color;
	}

	public ScrollableTabbedContainer(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
		HorizontalScrollView scroller = new HorizontalScrollView(context);
		scroller.setHorizontalScrollBarEnabled(false);
		strip = new LinearLayout(context);
		strip.setOrientation(HORIZONTAL);
		scroller.addView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		content = new FrameLayout(context);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	/**
	 * Adds a tab with its name, its icons for the normal and the selected state, the view shown
	 * while it is current and the colour of its name; the first tab added becomes current.
	 */
	public void addTab(long pageRef, String name, Bitmap normal, Bitmap selected, View view, int color)
	{
		final Tab tab = new Tab();
		tab.normal = normal;
		tab.selected = selected;
		tab.view = view;
		tab.color = color;
		tab.label = new TextView(getContext());
		tab.label.setText(name);
		tab.label.setTextColor(color);
		tab.label.setGravity(Gravity.CENTER);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		tab.label.setPadding(pad, pad, pad, pad);
		// The tab keeps the reference of the page it stands for.
		tab.label.setTag(pageRef);
		final int index = tabs.size();
		tab.label.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setCurrentTab(index);
			}
		});
		tabs.add(tab);
		strip.addView(tab.label);
		if (view != null)
		{
			if (view.getParent() instanceof ViewGroup)
				((ViewGroup) view.getParent()).removeView(view);
			content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		if (current < 0)
			setCurrentTab(0);
		else
			show(tab, false);
	}

	/** Makes the tab at index current: its view shows, its icon turns to the selected one. */
	public void setCurrentTab(int index)
	{
		if (index < 0 || index >= tabs.size())
			return;
		current = index;
		for (int i = 0; i < tabs.size(); i++)
			show(tabs.get(i), i == index);
	}

	private void show(Tab tab, boolean selected)
	{
		Bitmap icon = selected && tab.selected != null ? tab.selected : tab.normal;
		tab.label.setCompoundDrawablesWithIntrinsicBounds(null, icon == null ? null : new BitmapDrawable(getResources(), icon), null, null);
		tab.label.setSelected(selected);
		tab.label.setBackgroundColor(selected ? (tab.color & 0x00FFFFFF) | 0x33000000 : Color.TRANSPARENT);
		if (tab.view != null)
			tab.view.setVisibility(selected ? VISIBLE : GONE);
	}
}
