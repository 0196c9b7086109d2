/*
 * Tests SpSqliteManager over the app's default database and over one the engine names by path.
 * Every operation takes an integer cursor key from getNewCursorKey__N. Two keys on the default
 * manager share one database, and a separate read-only connection checks what their joint
 * transaction wrote. Queries are stepped with next__N and read by column name or index until
 * closeCursor__N.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class SpSqliteManagerTest {

	@Test
	public void bundledDatabaseTakesUpdatesInOneSharedTransactionAndAnswersQueries() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		// A null path asks for the default manager, which must be opened before keys are taken.
		SpSqliteManager db = (SpSqliteManager) app.getDatabaseManager__N(null);
		db.open();
		int a = db.getNewCursorKey__N();
		int b = db.getNewCursorKey__N();
		// Table names containing a space need double quotes in SQL.
		assertTrue(db.tableExists__N(a, "\"Device Images\""));
		assertFalse(db.tableExists__N(a, "\"Device Sounds\""));

		db.beginTransaction__N(a);
		db.beginTransaction__N(b);
		assertTrue(db.executeUpdate__N(a, "insert into \"Device Images\" values (1,'Image','a.jpg','/x/a.jpg','.05.032014',10)"));
		assertTrue(db.executeUpdate__N(b, "insert into \"Device Images\" values (2,'Image','b.png','/x/b.png',NULL,2048)"));
		// A bad statement or an unknown key fails without spoiling the transaction.
		assertFalse(db.executeUpdate__N(a, "insert into \"Device Images\" values (3)"));
		// Key 99 was never issued by getNewCursorKey__N.
		assertFalse(db.executeUpdate__N(99, "delete from \"Device Images\""));
		// The first commit leaves the transaction to the key that still holds it.
		db.commitTransaction__N(a);
		db.commitTransaction__N(b);
		SQLiteDatabase other = SQLiteDatabase.openDatabase(app.getFileStreamPath("database.sqlite").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// Both inserts were committed even though two failing statements came between them.
		assertEquals(2, DatabaseUtils.queryNumEntries(other, "\"Device Images\""));
		other.close();

		assertTrue(db.executeQuery__N(a, "select FileName, DataTime, Size from \"Device Images\" order by ID"));
		assertEquals(3, db.getColumnCount__N(a));
		assertTrue(db.next__N(a));
		assertEquals("a.jpg", db.getColumn__N(a, "FileName"));
		assertEquals(10, db.getIntegerForColumnIndex__N(a, 2));
		assertTrue(db.next__N(a));
		// A NULL column reads back as an empty string, and so does a column name the query did not
		// select.
		assertEquals("", db.getColumn__N(a, 1));
		assertEquals("", db.getColumn__N(a, "Type"));
		assertEquals(2048, db.getIntegerForColumnIndex__N(a, 2));
		assertFalse(db.next__N(a));
		db.closeCursor__N(a);
		// After closeCursor__N the key's cursor is gone, and next__N returns false instead of
		// throwing.
		assertFalse(db.next__N(a));

		// A database the engine names is opened at once.
		String path = app.getDbPath__N() + "walks.db";
		// Creates the file first so the named manager has a database to open.
		SQLiteDatabase.openOrCreateDatabase(path, null).close();
		SpSqliteManager named = (SpSqliteManager) app.getDatabaseManager__N(path);
		int k = named.getNewCursorKey__N();
		assertTrue(named.executeUpdate__N(k, "create table walk (km real)"));
		assertTrue(named.executeUpdate__N(k, "insert into walk values (4.5)"));
		// The && short-circuits, so next__N runs only if the query succeeded.
		assertTrue(named.executeQuery__N(k, "select km from walk") && named.next__N(k));
		assertEquals("4.5", named.getColumn__N(k, "km"));
		named.closeCursor__N(k);
	}
}
