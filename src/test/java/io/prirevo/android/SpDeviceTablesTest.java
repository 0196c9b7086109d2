/*
 * Reads the device's contacts, device info, stored images and installed apps through
 * SpDeviceTables. Each set comes back first as a string table whose first row names the columns,
 * and is then loaded into the app's database, which the tests read back through a separate
 * read-only connection. Contacts come from an in-memory provider registered under the contacts
 * authority; apps and images are set up through Robolectric's package manager and external
 * storage. Each test starts from a freshly set-up WalksApp with an empty EngineLog, so the calls
 * it asserts are only those its own steps caused.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class SpDeviceTablesTest {

	/** The device's contacts: a provider on the contacts authority over tables of this run. */
	public static class Contacts extends ContentProvider {
		/**
		 * In-memory database made in onCreate; it holds the three tables that query serves by
		 * name.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so each provider instance starts from the
			// rows below and leaves nothing on disk.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table contacts (_id integer primary key, display_name text, has_phone_number text)");
			db.execSQL("create table phones (contact_id integer, data1 text)");
			db.execSQL("create table emails (contact_id integer, data1 text)");
			// Contact 1 has two phones and an empty second email, contact 2 has a one-word name
			// and no phone, and contact 3 has quotes in its name and no email.
			db.execSQL("insert into contacts values (1, 'Ada King Lovelace', '1'), (2, 'Plato', '0'),"
					+ " (3, 'Jean \"JJ\" Dupont', '1')");
			db.execSQL("insert into phones values (1, '+44 20 7946 0000'), (1, '+44 7700 900123'), (3, '+33 1 23 45')");
			db.execSQL("insert into emails values (1, 'ada@example.org'), (1, ''), (2, 'plato@example.org')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The last path segment names the table, so a URI ending in "phones" reads the phones
			// table. The caller's sort order is ignored and rows come back by rowid, in insertion
			// order, which fixes the order of contact 1's two phone numbers.
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, "rowid");
		}

		/**
		 * Only query serves these tests; the other operations change nothing and return null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private WalksApp app;
	private SpDeviceTables tables;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so its views and database
		// manager exist before SpDeviceTables is built on it.
		app = Robolectric.buildActivity(WalksApp.class).setup().get();
		tables = new SpDeviceTables(app);
		// Drops whatever the activity's start-up logged.
		EngineLog.clear();
	}

	/**
	 * Opens the database file in the app's files folder read-only and returns every row with each
	 * column read as a string; an SQL null stays null, which the device info test relies on.
	 * Cursor and connection are closed, so the next call sees the file afresh.
	 */
	private List<List<String>> rows(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFileStreamPath("database.sqlite").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		List<List<String>> rows = new ArrayList<List<String>>();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < c.getColumnCount(); i++)
				row.add(c.getString(i));
			rows.add(row);
		}
		c.close();
		db.close();
		return rows;
	}

	/**
	 * Turns the String[][] that readDeviceTable returns into nested lists, so assertEquals
	 * compares contents rather than array identity.
	 */
	private static List<List<String>> table(String[][] t) {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (String[] r : t)
			rows.add(Arrays.asList(r));
		return rows;
	}

	@Test
	public void contactsAreReadLoadedIntoDatabaseAndEngineIsTold() throws Exception {
		// Any query on the "com.android.contacts" authority now reaches the Contacts provider
		// above.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// The last word of a display name becomes FamilyName and the rest GivenName: "Ada King
		// Lovelace" gives "Ada King" and "Lovelace", while "Plato" has an empty FamilyName.
		// Missing phones and emails are empty strings, not null.
		List<List<String>> expected = Arrays.asList(Arrays.asList("GivenName", "FamilyName", "PhoneNumber", "EMail"),
				Arrays.asList("Ada King", "Lovelace", "+44 7700 900123", "ada@example.org"),
				Arrays.asList("Plato", "", "", "plato@example.org"),
				Arrays.asList("Jean \"JJ\"", "Dupont", "+33 1 23 45", ""));
		assertEquals(expected, table(tables.readDeviceTable(26)));

		// The third argument is the dataset the notification names, here 555.
		tables.loadDeviceTable(26, null, 555);
		// The notification comes later, so this polls every 20 ms for up to ten seconds; if
		// nothing arrives, the assertion below fails on an empty list.
		long end = System.currentTimeMillis() + 10000;
		while (EngineLog.calls().isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(Arrays.asList("io.prirevo.android.SpDeviceTables.notifyDeviceContactsReaded(555)"),
				EngineLog.calls());
		// The header row is dropped; the column is queried as "Email" though the header says
		// "EMail", which works because SQLite column names ignore case.
		assertEquals(expected.subList(1, 4),
				rows("select GivenName, FamilyName, PhoneNumber, Email from \"Device Contacts\" order by _id"));

		// A later request loads again and its dataset is told too.
		EngineLog.clear();
		tables.loadDeviceTable(26, null, 556);
		end = System.currentTimeMillis() + 10000;
		while (EngineLog.calls().isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(Arrays.asList("io.prirevo.android.SpDeviceTables.notifyDeviceContactsReaded(556)"),
				EngineLog.calls());
	}

	@Test
	public void deviceInfoIsWrittenToItsRow() {
		// A name may carry a prefix before a dot, so "x.DeviceOS" fills DeviceOS. Columns not
		// asked for stay null, and AppID, fetched from the engine through getValue, comes back
		// empty here.
		tables.loadDeviceTable(35, new String[] { "x.DeviceOS", "BrandName", "MCC", "AppID" }, 0);
		// An operator too short for an MCC gives 0.
		assertEquals(Arrays.asList(Arrays.asList("Android", Build.BRAND, "0", "", null, null)),
				rows("select DeviceOS, BrandName, MCC, AppID, MNC, DeviceScreenWidth from \"Device Info\""));

		// With operator "28601", the first three digits give MCC 286 and the rest give MNC "01".
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("28601");
		tables.loadDeviceTable(35, new String[] { "MCC", "y.MNC", "DeviceScreenWidth" }, 0);
		// After the second load the table still holds a single row, and DeviceOS still reads
		// Android though this request did not name it.
		assertEquals(Arrays.asList(Arrays.asList("Android", "286", "01", app.getScreenWidth__N() + "")),
				rows("select DeviceOS, MCC, MNC, DeviceScreenWidth from \"Device Info\""));
		// The log was not cleared between the loads and only the first request named AppID, so
		// there is exactly one getValue call.
		assertEquals(Arrays.asList("io.prirevo.android.SpDeviceTables.getValue(\"AppID\")"), EngineLog.calls());
	}

	@Test
	public void deviceTableLoadLeavesEngineDatabaseOpen() {
		SpSqliteManager db = (SpSqliteManager) app.getDatabaseManager__N(null);
		db.open();
		tables.loadDeviceTable(24, null, 0);
		// The update only succeeds if loading table 24 left the engine's open connection usable.
		assertTrue(db.executeUpdate__N(db.getNewCursorKey__N(), "create table walks (n)"));
	}

	/**
	 * Writes size zero bytes and stamps the file with 5 March 2014, 09:07:02 local time;
	 * GregorianCalendar months start at 0, so 2 is March, which gives DataTime "05.03.2014".
	 */
	private static File file(File dir, String name, int size) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream o = new FileOutputStream(f);
		o.write(new byte[size]);
		o.close();
		f.setLastModified(new GregorianCalendar(2014, 2, 5, 9, 7, 2).getTimeInMillis());
		return f;
	}

	@Test
	public void imagesAreListedLoadedAndMovedToGallery() throws Exception {
		// Without a mounted state, external storage would not be searched for images.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File ext = Environment.getExternalStorageDirectory();
		File pictures = new File(ext, "Pictures");
		file(pictures, "a.jpg", 10);
		file(new File(pictures, "trip"), "b.png", 20);
		file(new File(ext, "Download"), "c.gif", 30);
		// Not images, or hidden: left out.
		file(pictures, "notes.txt", 1);
		file(pictures, ".thumb.jpg", 1);

		List<List<String>> images = table(tables.readDeviceTable(24));
		assertEquals(Arrays.asList("ID", "Type", "FileName", "File", "DataTime", "Size"), images.get(0));
		List<String> names = new ArrayList<String>();
		// Listing order is not fixed, so each row is reduced to "name date size" and the list is
		// sorted before comparing.
		for (List<String> r : images.subList(1, images.size())) {
			names.add(r.get(2) + " " + r.get(4) + " " + r.get(5));
			assertEquals("Image", r.get(1));
		}
		Collections.sort(names);
		assertEquals(Arrays.asList("a.jpg 05.03.2014 10", "b.png 05.03.2014 20", "c.gif 05.03.2014 30"), names);

		tables.loadDeviceTable(24, null, 0);
		// The three images are 10 + 20 + 30 = 60 bytes, all dated 05.03.2014.
		assertEquals(Arrays.asList(Arrays.asList("3", "60")),
				rows("select count(*), sum(Size) from \"Device Images\" where DataTime = '05.03.2014'"));

		File photo = file(app.getFilesDir(), "shot.jpg", 5);
		// A file in the app's files folder is moved into Pictures under the given name, keeping
		// its .jpg extension, and the new path is returned.
		assertEquals(pictures + "/walk.jpg", tables.moveDeviceTableFileToGallery(photo.getPath(), "walk", 24));
		assertTrue(new File(pictures, "walk.jpg").exists());
		// A file outside the app's folder stays where it is.
		File outside = new File(pictures, "a.jpg");
		assertEquals(outside.getPath(), tables.moveDeviceTableFileToGallery(outside.getPath(), "moved", 24));
	}

	@Test
	public void installedAppsAreListedAndLaunched() {
		String[][] apps = { { "org.example.maps", "Maps", "10101" }, { "org.example.steps", "Steps", "10102" },
				{ "android.system.ui", "System UI", "1000" }, { "org.example.sync", "Sync", "10103" } };
		for (String[] a : apps) {
			PackageInfo p = new PackageInfo();
			p.packageName = a[0];
			p.applicationInfo = new ApplicationInfo();
			p.applicationInfo.packageName = a[0];
			p.applicationInfo.nonLocalizedLabel = a[1];
			p.applicationInfo.uid = Integer.parseInt(a[2]);
			// A four-digit uid marks the package as a system app; only "System UI" gets one, and
			// it is the package missing from the listing.
			p.applicationInfo.flags = a[2].length() == 4 ? ApplicationInfo.FLAG_SYSTEM : 0;
			shadowOf(app.getPackageManager()).installPackage(p);
			// Sync stays installed but gets no launcher activity, so it is listed yet cannot be
			// launched.
			if (a[1].equals("Sync"))
				continue;
			ComponentName main = new ComponentName(a[0], a[0] + ".Main");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
			f.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
		}

		List<String> listed = new ArrayList<String>();
		// The row captioned Walks is skipped, so only the packages installed above are compared.
		for (String[] r : tables.readDeviceTable(30))
			if (!r[2].equals("Walks"))
				listed.add(String.join("|", r).substring(r[0].length() + 1));
		Collections.sort(listed);
		assertEquals(Arrays.asList("10101|Maps|appicon://org.example.maps|Android|01-01-0000",
				"10102|Steps|appicon://org.example.steps|Android|01-01-0000",
				"10103|Sync|appicon://org.example.sync|Android|01-01-0000",
				"AppsUID|AppsCaption|AppsIcon|Platform|LastOpenedDate"), listed);

		// Apps are launched by the uid string from the listing.
		tables.launchApp("10102");
		assertEquals("org.example.steps.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// An app that was not listed is not launched.
		tables.launchApp("1000");
		// Nor is a listed app that has no launcher activity.
		tables.launchApp("10103");
		// getNextStartedActivity already consumed the Steps start above, so null here means
		// neither later call started anything.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
