/*
 * Serves the app's bundled assets to readers of content URIs. openAssetFile takes the URI path
 * without its leading slash as an asset name and opens that asset. The other provider operations
 * store and return nothing.
 */
package io.prirevo.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The videos bundled with the app: SpVideo plays content://&lt;authority&gt;/&lt;name&gt;, and this
 * provider opens the asset file of that name.
 */
public class VideoProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// There is nothing to prepare, because each asset is opened when it is requested.
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			return getContext().getAssets().openFd(uri.getPath().substring(1));
		} catch (IOException e) {
			// A missing or unreadable asset is reported as FileNotFoundException, which is the
			// only checked exception this method may throw.
			throw new FileNotFoundException(uri.getPath());
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
