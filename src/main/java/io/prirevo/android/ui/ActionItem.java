package io.prirevo.android.ui;

import android.graphics.drawable.Drawable;

/**
 * One entry of a popup menu (QuickAction, ContextMenuWithMenuIcon): an id, a title and an icon,
 * plus the native handle that receives the entry's click event.
 */
public class ActionItem {
	private int actionId;
	private String title;
	private Drawable icon;
	/**
	 * A sticky entry keeps its popup open after a click.
	 */
	private boolean sticky;

	/**
	 * Native handle that the owner of the popup reports the click to.
	 */
	public long eventJniRef;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Null when the entry has no picture; the popup then shows the title alone.
	 */
	public Drawable getIcon() {
		return icon;
	}

	public boolean isSticky() {
		return sticky;
	}
}
