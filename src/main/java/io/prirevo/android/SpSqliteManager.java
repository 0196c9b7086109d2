/*
 * Wraps one SQLiteDatabase shared by integer keys from getNewCursorKey__N; each key owns at most
 * one Cursor and a flag saying whether it has joined the shared transaction. With no path, the
 * constructor copies the bundled asset into app storage once and leaves opening to open(). With a
 * path, it opens that file at once and marks it as an addition database, for which closeCursor__N
 * closes the whole database. Queries store their cursor under the key for next__N and the
 * getColumn readers. Transactions are shared through the flags, and a close asked for during a
 * commit waits until that commit ends.
 */
package io.prirevo.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

public class SpSqliteManager {

	private SQLiteDatabase database;
	private String database_file_path;
	/**
	 * Keyed by Integer through autoboxing; the int keys passed to containsKey and get box the same
	 * way, so lookups match.
	 */
	private HashMap <Object, ConnectionObjects> cursors = new HashMap <Object, ConnectionObjects> ();
	private int key_counter = 0;
	/**
	 * Keys held as decimal strings: committing_keys marks keys whose commit is running,
	 * closing_keys those whose close waits for it.
	 */
	private Vector<String> commiting_keys = new Vector<String> ();
	private Vector<String> closing_keys = new Vector<String> ();
	private boolean addition_database;
	private SpratAndroidActivity sprat;
	
	private boolean error;
	
	private class ConnectionObjects {
		Cursor cursor;
		boolean transactionStarted;
	}
	
	public SpSqliteManager(SpratAndroidActivity sprat, String path) {
		this.sprat = sprat;
		if (path == null) {
			// The copy runs only when the file is missing, so a database changed by earlier runs
			// is kept.
			File file = sprat.getFileStreamPath("database.sqlite");
			if (file.exists() == false) {
				try {
					InputStream myInput = sprat.getAssets().open( "database.sqlite");
					FileOutputStream myOutput = sprat.openFileOutput("database.sqlite", Context.MODE_PRIVATE);
					
					byte[] buffer = new byte[1024];
					int length = myInput.read(buffer);
					// A read of 0 or -1 ends the copy; a failed copy removes the partial file and
					// sets the error flag, and the path is still used.
					while ( length > 0 ) {
						myOutput.write(buffer, 0, length);
						length = myInput.read(buffer);
					}
					
					myInput.close();
					myOutput.close();
				}
				catch (Exception e) {
					e.printStackTrace();
					file.delete();
					error = true;
				}
			}
			database_file_path = file.toString();
			addition_database = false;
		}
		else {
			database_file_path = path;
			addition_database = true;
			// The default path is not opened in the constructor; until open() succeeds, database
			// stays null and queries return false.
			open();
		}
	}
	
	public int getNewCursorKey__N() {
		// Keys start at 0 and grow by one per call; the new entry has no cursor and no transaction
		// yet.
		int retVal = key_counter ++;
		ConnectionObjects connectionObjects = new ConnectionObjects();
		cursors.put(retVal, connectionObjects);
		return retVal;
	}
	
	public void open() {
		try {
			// Flags 0 is OPEN_READWRITE without create, so a missing file throws, is printed, and
			// database keeps its previous value.
			if (database == null || database.isOpen() == false)
				database = SQLiteDatabase.openDatabase(database_file_path, null, 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void close() {
		if (database != null)
			database.close();
	}
	
	/**
	 * Returns false when the query throws, leaving the previous cursor in place.
	 */
	public boolean executeQuery__N(int key, String sql) {
		if (cursors.containsKey(key) == false || database == null)
			return false;
		try {
			Cursor cursor = database.rawQuery(sql, null);
			ConnectionObjects connectionObjects = cursors.get(key);
			// The old cursor is closed only once the new query has succeeded.
			if (connectionObjects.cursor != null)
				connectionObjects.cursor.close();
			connectionObjects.cursor = cursor;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * The key is only checked for existence; the statement runs on the shared connection, inside
	 * the shared transaction when one is open.
	 */
	public boolean executeUpdate__N(int key, String sql) {
		if (cursors.containsKey(key) == false || database == null)
			return false;
		try {
			database.execSQL(sql);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean next__N(int key) {
		if (cursors.containsKey(key)) {
			Cursor cursor = cursors.get(key).cursor;
			// A fresh cursor sits before the first row, so the first call moves to row one; false
			// means no rows remain.
			if (cursor != null)
				return cursor.moveToNext();
		}
		return false;
	}
	
	public String getColumn__N(int key, String columnName) {
		if (cursors.containsKey(key)) {
			Cursor cursor = cursors.get(key).cursor;
			if (cursor != null) {
				// getColumnIndex gives -1 for an unknown name; asking for "title" when only "id"
				// was selected logs and returns "".
				int index = cursor.getColumnIndex(columnName);
				if (index != -1 && index < cursor.getColumnCount()) {
					String columnText = cursor.getString(index);
					// SQL NULL becomes "", so callers cannot tell NULL from an empty string.
					return columnText == null ? "" : columnText;
				}
				else
					Log.e("SpSqlite.getCol","column name doesnt exist:" + columnName);
			}
		}
		return "";
	}
	
	public String getColumn__N(int key, int column_index) {
		if (cursors.containsKey(key)) {
			Cursor cursor = cursors.get(key).cursor;
			if (cursor != null) {
				if (column_index < cursor.getColumnCount()) {
					String columnText = cursor.getString(column_index);
					return columnText == null ? "" : columnText;
				}
				else
					Log.e("SpSqlite.getCol","column index overflow");
			}
		}
		return "";
	}
	
	public int getColumnCount__N(int key) {
		if (cursors.containsKey(key)) {
			Cursor cursor = cursors.get(key).cursor;
			if (cursor != null)
				return cursor.getColumnCount();
		}
		return 0;
	}
	
	public int getIntegerForColumnIndex__N(int key, int index) {
		if (cursors.containsKey(key)) {
			Cursor cursor = cursors.get(key).cursor;
			// Any exception from getInt, such as a cursor not on a row, yields 0, the same as a
			// stored 0.
			try {
				if (cursor != null)
					return cursor.getInt(index);
			}
			catch (Exception e) {
			}
		}
		return 0;
	}
	
	public void closeCursor__N(int key) {
		String string_key = String.valueOf(key);
		// While this key's commit runs, the close is queued in closing_keys and carried out by
		// commitTransaction__N afterwards.
		if (commiting_keys.contains(string_key) == false) {
			if (cursors.containsKey(key)) {
				Cursor cursor = cursors.get(key).cursor;
				cursors.remove(key);
				try {
					cursor.close();
				}
				catch (Exception e) {
					
				}
			}
			// For an addition database, closing any key closes the shared database for every key.
			if (addition_database) {
				try {
					database.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			closing_keys.removeElement(string_key);
		}
		else 
			// closed once the running commit for this key has finished
			closing_keys.add(string_key);
	}
	
	public boolean commitTransaction__N(int key) {
		String string_key =  String.valueOf(key);
		commiting_keys.add(string_key);
		if (database != null && database.isOpen()) {
			// The key must come from getNewCursorKey__N and not yet be closed, since its entry is
			// dereferenced below.
			ConnectionObjects me = cursors.get(key);
			boolean start_flag = false;
			for (ConnectionObjects co : cursors.values()) {
				if (co != me && co.transactionStarted) {
					start_flag = co.transactionStarted;
					break;
				}
			}
			// the shared transaction ends only when no other key still uses it
			if (start_flag == false) {
				database.setTransactionSuccessful();
				database.endTransaction();
			}
			me.transactionStarted = false;
			commiting_keys.removeElement(string_key);
			// Runs the close that closeCursor__N put off while this commit was in progress.
			if (closing_keys.contains(string_key))
				closeCursor__N(key);
			return true;
		}
		
		// With the database closed, flags stay unchanged and false is returned, but a waiting
		// close still runs.
		commiting_keys.removeElement(string_key);
		if (closing_keys.contains(string_key))
			closeCursor__N(key);
		return false;
	}
	
	public boolean beginTransaction__N(int key) {
		if (database != null) {
			// Only the first key to begin starts a real transaction: keys 0 and 1 both begin, one
			// beginTransaction runs, commit of 0 leaves it open because 1 is flagged, and commit
			// of 1 ends it.
			boolean start_flag = false;
			for (ConnectionObjects co : cursors.values()) {
				if (co.transactionStarted) {
					start_flag = co.transactionStarted;
					break;
				}
			}
			if (start_flag == false)
				database.beginTransaction();
			
			ConnectionObjects co = cursors.get(key);
			co.transactionStarted = true;
			return true;
		}
		return false;
	}
	
	public boolean tableExists__N(int key, String tablename) {
		if (database != null) {
			Cursor c = null;
			try {
				// "where 0" selects no rows, so success only shows the table can be resolved; the
				// key is not used.
				c = database.rawQuery("select * from " + tablename + " where 0", null);
				return true;
			}
			catch (Exception e) {
				return false;
			}
			finally {
				try {
					c.close();
				}
				catch (Exception e) {
					
				}
			}
		}
		return false;
	}
	
}
