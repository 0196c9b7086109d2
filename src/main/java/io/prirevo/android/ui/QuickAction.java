package io.prirevo.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.prirevo.walks.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup of action items anchored to a view: a row (HORIZONTAL) or a column (VERTICAL) of icon and
 * title entries, shown below the anchor or above it when there is no room below.
 */
public class QuickAction extends PopupWindows {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private LayoutInflater mInflater;
	private LinearLayout mTrack;
	private OnActionItemClickListener mItemClickListener;
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();

	public QuickAction(Context context, int orientation) {
		super(context);
		mInflater = LayoutInflater.from(context);

		View root = mInflater.inflate(R.layout.contextmenuwithicon, null);
		mTrack = (LinearLayout) root.findViewById(R.id.tracks);
		mTrack.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		root.findViewById(R.id.arrow_up).setVisibility(View.GONE);
		root.findViewById(R.id.arrow_down).setVisibility(View.GONE);
		setContentView(root);
	}

	/**
	 * Positions passed to the click listener index this list.
	 */
	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void addActionItem(ActionItem action) {
		actionItems.add(action);

		View container = mInflater.inflate(R.layout.action_item_vertical, null);
		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);

		Drawable icon = action.getIcon();
		if (icon != null) {
			img.setImageDrawable(icon);
		} else {
			img.setVisibility(View.GONE);
		}
		if (action.getTitle() != null) {
			text.setText(action.getTitle());
		} else {
			text.setVisibility(View.GONE);
		}

		final int pos = actionItems.size() - 1;
		final int actionId = action.getActionId();
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				}
				if (!getActionItem(pos).isSticky()) {
					dismiss();
				}
			}
		});
		container.setFocusable(true);
		container.setClickable(true);
		mTrack.addView(container);
	}

	/**
	 * Shows the popup at the anchor's bottom-left corner; the window moves above the anchor when
	 * it does not fit below.
	 */
	public void show(View anchor) {
		preShow();
		mWindow.showAsDropDown(anchor);
	}

	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}
}
