/*
 * Wraps an Android MenuItem for native code. The constructor links this object to a native
 * reference and reports each click of the item back to it. Each __N setter stores the requested
 * value in the field its getter returns, then posts the real MenuItem change to the activity's UI
 * thread. setItemProperties applies all five properties in one call.
 */
package io.prirevo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;

public class SpActionMenuItem {
	public MenuItem menuItem;
	public long nativeObjectRef;
	private int showAsAction;
	private String title;
	private boolean visible;
	private String icon;
	private String id;

	public SpActionMenuItem(MenuItem _menuItem, long _nativeObjectRef) {
		menuItem = _menuItem;
		nativeObjectRef = _nativeObjectRef;
		// Links this Java object to the native reference before any click can be reported.
		setJniObjectRef(this, _nativeObjectRef);
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				fireOnSelectedEvent(nativeObjectRef);
				// Returning false leaves the click unconsumed, so Android's normal menu-item
				// handling still runs after the native event.
				return false;
			}
		});
	}

	public void setId__N(String _id){
		id = _id;
	}
	
	public String getId(){
		return id;
	}
	
	public void setTitle__N(final String _title) {
		if (menuItem != null) {
			title = _title;
			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					menuItem.setTitle(_title);
				}
			});
		}
	}

	public String getTitle() {
		return title;
	}

	public void setVisible__N(final boolean _visible) {
		if (menuItem != null) {
			visible = _visible;
			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					menuItem.setVisible(_visible);
				}
			});
		}
	}

	public boolean getVisible() {
		return visible;
	}

	public void setIcon__N(String _icon) {
		// A null icon is ignored entirely. An empty name is still stored, but only the bitmap
		// branch acts on it.
		if (menuItem != null && _icon != null) {
			icon = _icon;
			boolean isbuffer = false;
			String _iconCopy = _icon;
			if (_iconCopy.startsWith("temp_adwnMx_")) {
				isbuffer = true;
			}
			// Names with the temp_adwnMx_ prefix, and all names on an emulator, come from the
			// activity's getBitmap. Other names are drawable resources: "Gear.PNG" is cut at the
			// first '.' and lowercased to "gear".
			if (!isbuffer && !SpratAndroidActivity.getInstance().isemulator) {
				if (_icon.length() > 0) {
					if (_iconCopy.contains(".")) {
						_iconCopy = _iconCopy.substring(0, _iconCopy.indexOf('.'));
					}
					_iconCopy = _iconCopy.toLowerCase();
					Context context = SpratAndroidActivity.getInstance();
					final int id = context.getResources().getIdentifier(_iconCopy, "drawable", context.getPackageName());
					// getIdentifier returns 0 for an unknown name, so the icon stays unchanged
					// even though the field holds the new name.
					if (id != 0) {
						SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								menuItem.setIcon(id);
							}
						});
						
					}
				}
			} else {
				final Bitmap _bmp = SpratAndroidActivity.getInstance().getBitmap(_icon);
				if (_bmp != null) {
					final BitmapDrawable bmpDrawable = new BitmapDrawable(_bmp);
					SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							menuItem.setIcon(bmpDrawable);
						}
					});
				}
			}
		}
	}

	public String getIcon() {
		return icon;
	}

	public void setShowAsAction__N(final int _showAsAction) {
		if (menuItem != null) {
			SpratAndroidActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Unlike the other setters, this field is written on the UI thread, so
					// getShowAsAction can return the old value until the posted runnable runs.
					showAsAction = _showAsAction;
					menuItem.setShowAsAction(_showAsAction);
				}
			});
		}
	}

	public int getShowAsAction() {
		return showAsAction;
	}

	public void setItemProperties(String _id, String _title, boolean _visible, String _icon, int _showAsAction) {

		// Each setter posts its own UI update, so the updates are applied in this order.
		setId__N(_id);
		setTitle__N(_title);
		setVisible__N(_visible);
		setIcon__N(_icon);
		setShowAsAction__N(_showAsAction);
	}

	private native void setJniObjectRef(Object _spObj, long _objRef);

	private native void fireOnSelectedEvent(long nativeObjRef);
}
