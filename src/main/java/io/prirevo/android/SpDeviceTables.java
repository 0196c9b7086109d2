/*
 * Builds string tables of device data: contacts, installed non-system apps, device and telephony
 * properties, and image, video and sound files found on storage. Each table is an array of rows,
 * with the captions or ids in row 0. readDeviceTable picks a reader by numeric table id, and
 * loadDeviceTable copies some of those tables into SQLite through the activity's database manager.
 * The contacts copy runs on a background thread that calls native code for each waiting dataset
 * when it finishes. readApplicationTable fills the uid map that launchApp reads, so apps can be
 * launched only after that table has been read.
 */
package io.prirevo.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.ViewConfiguration;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Contact-load flags, waiting datasets and the uid-to-app map belong to each instance. The
 * column-index caches and the phone query argument array are static, so every instance shares
 * them.
 */
public class SpDeviceTables {
	private SpratAndroidActivity spratActivity;
	/**
	 * Refreshed by updateExternalStorageState. Only the available flag is read below, so a
	 * read-only mount is still scanned.
	 */
	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;
	/**
	 * The single selection argument of each phone query, overwritten with the current contact id
	 * before each query runs.
	 */
	private static String[] _phone_type_id = new String[1];
	/**
	 * True from the moment the contacts thread is created until it has committed the table.
	 */
	private boolean contactListLoading;
	/**
	 * Datasets waiting for the running contacts load. The caller thread adds to it and the loader
	 * thread iterates and clears it; Vector synchronizes each of these calls.
	 */
	private Vector<Long> contactListDataSets = new Vector<Long>();
	/**
	 * Set on the first device-info load of this instance, so only that load empties the table and
	 * inserts its single row.
	 */
	private boolean deviceInfoRowAdded;
	/**
	 * Keyed by the uid string that readApplicationTable writes into the AppsUID column.
	 */
	private HashMap<String, ApplicationInfo> applicationList;
	public SpDeviceTables(SpratAndroidActivity spratActivity) {
		this.spratActivity = spratActivity;
		applicationList = new HashMap<String, ApplicationInfo>();
	}

	/**
	 * Returns null for any id other than the six handled here. Id 35 reads the full default id
	 * list, not a caller-chosen one.
	 */
	public String[][] readDeviceTable(int deviceTableid) {
		String[][] result = null;
		switch (deviceTableid) {
		case 26:
			result = readContactTable();
			break;

		case 30:
			result = readApplicationTable();
			break;

		case 35:
			result = readDeviceInfoTable(device_info_ids);
			break;

		case 24:
			result = readImageGallery();
			break;

		case 23:
			result = readVideoGallery();
			break;

		case 25:
			result = readSoundGallery();
			break;
		}
		return result;
	}

	/**
	 * Only ids 35, 26 and 24 write anything. fieldids is used only for 35, and dataset_pointer
	 * only for 26.
	 */
	public void loadDeviceTable(int deviceTableid, String[] fieldids,
			final long dataset_pointer) {
		if (deviceTableid == 35) {
			SpSqliteManager db = (SpSqliteManager) spratActivity
					.getDatabaseManager__N(null);
			db.open();
			int cursor_id = db.getNewCursorKey__N();
			db.beginTransaction__N(cursor_id);
			// The update below has no WHERE clause, so it sets every row; keeping exactly one row
			// here makes that the single device-info record.
			if (!deviceInfoRowAdded) {
				deviceInfoRowAdded = true;
				db.executeUpdate__N(cursor_id, "delete from \"Device Info\"");
				db.executeUpdate__N(cursor_id,
						"insert into \"Device Info\"(UID) select NULL ");
			}
			// Row 0 holds the ids exactly as passed, so qualified ids still need trimming below.
			String[][] result = readDeviceInfoTable(fieldids);
			StringBuffer sql = new StringBuffer();
			sql.append("update \"Device Info\" set ");
			for (int i = 0; i < result[0].length; i++) {
				sql.append("\"");
				String deviceInfoID = result[0][i];
				// Keeps the text after the first dot, so a qualified id such as "Device
				// Info.GpsStatus" becomes the column name "GpsStatus".
				if (deviceInfoID.indexOf('.') != -1) {
					deviceInfoID = deviceInfoID.substring(deviceInfoID
							.indexOf('.') + 1);
				}
				// Column names are double-quoted identifiers, so any embedded double quote is
				// doubled.
				sql.append(deviceInfoID.replace("\"", "\"\""));
				sql.append("\"");
				sql.append("=\"");
				// These five columns take their values from native getValue rather than from
				// readDeviceInfoTable, and a null answer is written as an empty string.
				if (deviceInfoID.equals("ModifiedOS")
						|| deviceInfoID.equals("AppID")
						|| deviceInfoID.equals("PrirevoAppName")
						|| deviceInfoID.equals("PrirevoUID")
						|| deviceInfoID.equals("PrirevoAppVersion")) {
					String val = getValue(deviceInfoID);
					if (val == null) {
						val = "";
					}
					sql.append(val.replace("\"", "\"\""));

				} else {
					sql.append(result[1][i].replace("\"", "\"\""));
				}
				// Every pair but the last ends with a comma. For ids A and B with values 1 and 2
				// this yields: update "Device Info" set "A"="1","B"="2".
				if (i != result[0].length - 1) {
					sql.append("\",");
				} else {
					sql.append("\"");
				}
			}
			db.executeUpdate__N(cursor_id, sql.toString());
			db.commitTransaction__N(cursor_id);
			db.closeCursor__N(cursor_id);
		} else if (deviceTableid == 26) {
			// A second request that arrives while a load is running does not start another thread;
			// its dataset waits for that load. A request after a load has finished loads again.
			contactListDataSets.add(dataset_pointer);
			// The flag is tested and set on the caller's thread, before the loader thread exists.
			if (!contactListLoading) {
				contactListLoading = true;
				Thread th = new Thread() {
					@Override
					public void run() {
						SpSqliteManager db = (SpSqliteManager) spratActivity
								.getDatabaseManager__N(null);
						db.open();
						int cursor_id = db.getNewCursorKey__N();
						db.beginTransaction__N(cursor_id);
						// Creating the table if needed and then deleting from it means each load
						// starts from an empty table.
						db.executeUpdate__N(
								cursor_id,
								"CREATE TABLE IF NOT EXISTS \"Device Contacts\" (_id INTEGER PRIMARY KEY, GivenName TEXT,FamilyName TEXT,PhoneNumber TEXT,Email TEXT) ");
						db.executeUpdate__N(cursor_id,
								"delete from \"Device Contacts\" ");
						// Row 0 is the caption row, so inserts start at row 1. readContactTable
						// has already turned null fields into "", so replace never sees null.
						final String[][] result = readContactTable();
						StringBuffer buf = new StringBuffer();
						for (int i = 1; i < result.length; i++) {
							// values are double-quoted, so embedded quotes are doubled
							buf.append("insert into \"Device Contacts\"(GivenName,FamilyName,PhoneNumber,Email) values (\"");
							buf.append(result[i][0].replace("\"", "\"\""));
							buf.append("\",\"");
							buf.append(result[i][1].replace("\"", "\"\""));
							buf.append("\",\"");
							buf.append(result[i][2].replace("\"", "\"\""));
							buf.append("\",\"");
							buf.append(result[i][3].replace("\"", "\"\""));
							buf.append("\")");
							db.executeUpdate__N(cursor_id, buf.toString());
							// Clears the buffer so the next contact starts a fresh statement.
							buf.delete(0, buf.length());
						}
						db.commitTransaction__N(cursor_id);
						db.closeCursor__N(cursor_id);
						db.close();
						// Cleared only after commit. Every dataset queued so far is then notified
						// on this background thread, and the list is emptied.
						contactListLoading = false;
						for (int i = 0; i < contactListDataSets.size(); i++) {
							notifyDeviceContactsReaded(contactListDataSets.elementAt(i).longValue());
						}
						contactListDataSets.clear();
					}
				};
				th.start();
			}
		} else if (deviceTableid == 24) {
			// "Device Images" is not created here, so it must already exist with six columns in
			// the order ID, Type, FileName, File, DataTime, Size, because the insert has no column
			// list.
			SpSqliteManager db = (SpSqliteManager) spratActivity
					.getDatabaseManager__N(null);
			db.open();
			int cursor_id = db.getNewCursorKey__N();
			String[][] s = readImageGallery();
			db.beginTransaction__N(cursor_id);
			db.executeUpdate__N(cursor_id, "delete from \"Device Images\"");
			for (int i = 1; i < s.length; i++) {
				// ID and Size go in unquoted as numbers. The type and the dd.MM.yyyy date are
				// quoted without escaping. The file name and path have single quotes doubled, so
				// /x/it's.jpg becomes '/x/it''s.jpg'.
				String sql = "insert into \"Device Images\" values ("
						+ s[i][0]
						+ ",'"
						+ s[i][1]
						+ "','"
						+ s[i][2].replace("'", "''")
						+ "','"
						+ s[i][3].replace("'", "''")
						+ "','"
						+ s[i][4]
						+ "'," + s[i][5] + ");";
				db.executeUpdate__N(cursor_id, sql);
			}
			db.commitTransaction__N(cursor_id);
			db.close();
		}
	}

	/**
	 * Only files under the activity's database path are moved; any other path is returned
	 * unchanged. Types 24, 23 and 25 pick the Pictures, Movies or Music folder under external
	 * storage. Any other type goes to the storage root with no prefix or extension.
	 */
	public String moveDeviceTableFileToGallery(String currentPath,
			String newName, int fileType) {
		String fileName = null;
		if (currentPath.startsWith(spratActivity.getDbPath__N())) {
			String moving_path = externalPath();
			String photo_fn = "";
			String tmp_fn = "";
			if (fileType == 24) {
				moving_path = moving_path + "Pictures/";
				photo_fn = ".jpg";
				tmp_fn = "IMG_";
			} else if (fileType == 23) {
				moving_path = moving_path + "Movies/";
				photo_fn = ".mpeg";
				tmp_fn = "VID_";
			} else if (fileType == 25) {
				moving_path = moving_path + "Music/";
				photo_fn = ".mp3";
				tmp_fn = "SND_";
			}

			File oldF = new File(currentPath);
			// With no name given, the name is built from the file's last-modified time. Modified 5
			// March 2014 09:07:03, with the clock's milliseconds at 42, type 24 gives
			// IMG_20140305_090703_42.jpg.
			if (newName == null || newName.length() == 0) {
				Date d = new Date(oldF.lastModified());
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				newName = c.get(Calendar.YEAR) + "";
				if (c.get(Calendar.MONTH) + 1 < 10) {
					newName = newName + "0";
				}
				newName = newName + (c.get(Calendar.MONTH) + 1);
				if (c.get(Calendar.DAY_OF_MONTH) < 10) {
					newName = newName + "0";
				}
				newName = newName + c.get(Calendar.DAY_OF_MONTH);
				newName = newName + "_";
				if (c.get(Calendar.HOUR_OF_DAY) < 10) {
					newName = newName + "0";
				}
				newName = newName + c.get(Calendar.HOUR_OF_DAY);
				if (c.get(Calendar.MINUTE) < 10) {
					newName = newName + "0";
				}
				newName = newName + c.get(Calendar.MINUTE);
				if (c.get(Calendar.SECOND) < 10) {
					newName = newName + "0";
				}
				newName = newName + c.get(Calendar.SECOND);

				// Taken from the current clock, not the file's time, and not zero-padded, so files
				// modified in the same second usually get different names.
				newName = newName + "_" + System.currentTimeMillis() % 1000;
				newName = newName + photo_fn;
				newName = tmp_fn + newName;
			} else {
				// A name with no dot gets the type's extension, so "beach" becomes "beach.jpg". A
				// name with any dot is kept as given.
				if (newName.indexOf(".") == -1) {
					newName = newName + photo_fn;
				}
			}
			moving_path = moving_path + newName;
			File newF = new File(moving_path);
			// If the rename fails, the file stays where it was and its old path is returned, so
			// callers can always use the result as the file's location.
			if (oldF.renameTo(newF)) {
				fileName = moving_path;
			} else {
				fileName = currentPath;
			}
		} else {
			fileName = currentPath;
		}

		return fileName;
	}

	public void launchApp(String appuid) {
		// Only apps recorded by an earlier readApplicationTable call can be launched. Unknown uids
		// are ignored, and so are apps with no launcher activity.
		if (applicationList.containsKey(appuid)) {
			Intent LaunchIntent = spratActivity.getPackageManager()
					.getLaunchIntentForPackage(
							applicationList.get(appuid).packageName);
			if (LaunchIntent != null)
				spratActivity.startActivity(LaunchIntent);
		}
	}

	/**
	 * Scans the fixed DCIM path plus the Movies, Download and Podcasts folders under external
	 * storage. Without external storage only DCIM is scanned, and a missing DCIM folder gives a
	 * captions-only table.
	 */
	private String[][] readVideoGallery() {
		String[] paths = new String[4];
		paths[0] = "/sdcard/DCIM";
		// Each externalPath call refreshes the storage state, so the three folders are checked
		// against separate readings.
		paths[1] = (externalPath() == null ? "" : (externalPath() + "Movies/"));
		paths[2] = (externalPath() == null ? "" : (externalPath() + "Download/"));
		paths[3] = (externalPath() == null ? "" : (externalPath() + "Podcasts/"));
		String[] format = new String[] { "avi", "mpg", "mpeg", "3gp", "3gpp" };
		String[] captions = new String[] { "ID", "Type", "FileName", "File",
				"DataTime", "Size" };
		String Type = "Video";
		Vector<File> files = new Vector<File>();
		for (int i = 0; i < paths.length; i++) {
			if (paths[i].length() > 0) {
				File f = new File(paths[i]);
				if (f.exists()) {
					loadFiles(files, f, format);
				}
			}
		}
		String[][] result = new String[files.size() + 1][];
		result[0] = captions;
		copyFilesToDeviceTable(files, Type, result);
		return result;
	}

	/**
	 * Returns the external storage directory with a trailing slash, so "/storage/emulated/0"
	 * becomes "/storage/emulated/0/". Returns null when storage is neither mounted nor mounted
	 * read-only, or when the path is empty.
	 */
	private String externalPath() {
		String externalPath = null;
		updateExternalStorageState();
		if (mExternalStorageAvailable) {
			File f = Environment.getExternalStorageDirectory();
			if (f != null) {
				externalPath = f.getAbsolutePath();
				if (externalPath.length() == 0) {
					externalPath = null;
				} else {
					if (!externalPath.endsWith("/")) {
						externalPath = externalPath + "/";
					}
				}
			}
		}
		return externalPath;
	}

	/**
	 * Repeats externalPath's logic inline. Only Music and Download are scanned; there is no fixed
	 * path here, so an unavailable storage gives a captions-only table.
	 */
	private String[][] readSoundGallery() {
		updateExternalStorageState();
		String externalPath = null;
		updateExternalStorageState();
		if (mExternalStorageAvailable) {
			File f = Environment.getExternalStorageDirectory();
			if (f != null) {
				externalPath = f.getAbsolutePath();
				if (externalPath.length() == 0) {
					externalPath = null;
				} else {
					if (!externalPath.endsWith("/")) {
						externalPath = externalPath + "/";
					}
				}
			}
		}
		String[] paths = new String[2];
		paths[0] = (externalPath == null ? "" : (externalPath + "Music/"));
		paths[1] = (externalPath == null ? "" : (externalPath + "Download/"));
		String[] format = new String[] { "mp3", "midi", "wav" };
		String[] captions = new String[] { "ID", "Type", "FileName", "File",
				"DataTime", "Size" };
		String Type = "Sound";
		Vector<File> files = new Vector<File>();
		for (int i = 0; i < paths.length; i++) {
			if (paths[i].length() > 0) {
				File f = new File(paths[i]);
				if (f.exists()) {
					loadFiles(files, f, format);
				}
			}
		}
		String[][] result = new String[files.size() + 1][];
		result[0] = captions;
		copyFilesToDeviceTable(files, Type, result);
		return result;
	}

	/**
	 * Fills result[1..n] from files, using ids that start at 1. result must already have
	 * files.size()+1 rows, with the captions in row 0. The date is written as dd.MM.yyyy.
	 * For example, 5 March 2014 gives "05.03.2014".
	 */
	private static void copyFilesToDeviceTable(Vector<File> files,
			String fileType, String[][] result) {
		String[] cols;
		// One Calendar is reused for all files; setTime replaces its time for each file.
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < files.size(); i++) {
			cols = new String[result[0].length];
			// Ids are list positions, renumbered on every read, so the same file can get a
			// different id on the next scan.
			cols[0] = (i + 1) + "";
			cols[1] = fileType;
			cols[2] = files.elementAt(i).getName();
			cols[3] = files.elementAt(i).getAbsolutePath();
			c.setTime(new Date(files.elementAt(i).lastModified()));
			int d = c.get(Calendar.DAY_OF_MONTH);
			int m = c.get(Calendar.MONTH) + 1;
			int y = c.get(Calendar.YEAR);
			String s;
			if (d < 10) {
				s = "0" + d;
			} else {
				s = d + "";
			}
			if (m < 10) {
				s = s + ".0" + m;
			} else {
				s = s + "." + m;
			}
			s = s + "." + y;
			cols[4] = s;
			// File.length gives the size in bytes.
			cols[5] = files.elementAt(i).length() + "";
			result[i + 1] = cols;
		}
	}

	/**
	 * The Download folder is scanned by all three gallery readers, and each keeps only names
	 * ending in its own suffixes.
	 */
	private String[][] readImageGallery() {
		updateExternalStorageState();
		String externalPath = null;
		updateExternalStorageState();
		if (mExternalStorageAvailable) {
			File f = Environment.getExternalStorageDirectory();
			if (f != null) {
				externalPath = f.getAbsolutePath();
				if (externalPath.length() == 0) {
					externalPath = null;
				} else {
					if (!externalPath.endsWith("/")) {
						externalPath = externalPath + "/";
					}
				}
			}
		}
		String[] paths = new String[3];
		paths[0] = "/sdcard/DCIM";
		paths[1] = (externalPath == null ? "" : (externalPath + "Pictures/"));
		paths[2] = (externalPath == null ? "" : (externalPath + "Download/"));
		String[] format = new String[] { "jpg", "gif", "png" };
		String[] captions = new String[] { "ID", "Type", "FileName", "File",
				"DataTime", "Size" };
		String Type = "Image";
		Vector<File> files = new Vector<File>();
		for (int i = 0; i < paths.length; i++) {
			if (paths[i].length() > 0) {
				File f = new File(paths[i]);
				if (f.exists()) {
					loadFiles(files, f, format);
				}
			}
		}
		String[][] result = new String[files.size() + 1][];
		result[0] = captions;
		copyFilesToDeviceTable(files, Type, result);

		return result;
	}

	/**
	 * Walks the tree depth-first and appends matching plain files to v. A name matches when it
	 * ends with any suffix, case-sensitive and without a dot, so "PHOTO.JPG" is skipped. The order
	 * follows listFiles, which is unspecified.
	 */
	private void loadFiles(Vector<File> v, File f, String[] format) {
		if (!f.isDirectory()) {
			for (int i = 0; i < format.length; i++) {
				if (f.getName().endsWith(format[i])) {
					v.add(f);
					break;
				}
			}
		} else {
			// listFiles returns null for an unreadable directory; that branch is skipped instead
			// of failing the scan.
			File[] files = f.listFiles();
			if (files == null) {
				return;
			}
			for (int i = 0; i < files.length; i++) {
				// Hidden entries and names starting with a dot are not descended into or
				// collected.
				if (!files[i].isHidden() && !files[i].getName().startsWith(".")) {
					loadFiles(v, files[i], format);
				}
			}
		}
	}

	/**
	 * Mounted sets both flags, read-only mounted sets only availability, and any other state
	 * clears both.
	 */
	private void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
	}

	/**
	 * Called by loadDeviceTable for five device-info columns; a null answer is written there as an
	 * empty string.
	 */
	private native String getValue(String fieldid);

	/**
	 * Called on the contacts loader thread once for each dataset queued during that load.
	 */
	private native void notifyDeviceContactsReaded(long dataset_pointer);

	/**
	 * An instance field, so it is set before the constructor body runs and before any
	 * readDeviceTable(35) call.
	 */
	private String[] device_info_ids = new String[] { "PrirevoPlatform",
			"PrirevoPlatformID", "PrirevoSubPlatform",
			"PrirevoSubPlatformID", "DeviceScreenWidth", "DeviceScreenHeight",
			"DeviceIMEI", "GpsStatus", "GpsLatitude", "GpsLongitude",
			"DeviceCellID", "DeviceCurrentDate", "RoamingStatus",
			"CarrierNames", "MCC", "MNC", "SMSServiceCenter", "DeviceOS",
			"DeviceOSVersion", "TouchScreenSupport", "LAC", "DeviceIMSI",
			"MacID", "UID", "IMSI", "HasMenuKey", "SMSHandlingCapability",
			"BrandName", "BrandModel", "FirmwareVersion" };

	/**
	 * Returns row 0 holding the ids as passed and row 1 holding the values. Ids are matched with
	 * endsWith in the order written below, so qualified ids work, but the order matters.
	 * "PrirevoUID" must come before the "UID" test. "DeviceIMSI" is caught by the IMEI branch
	 * before the "IMSI" branch, and "PrirevoPlatformID" can never reach its own branch because
	 * the "PrirevoPlatform" test has no ID suffix and matches first only if the id ends exactly
	 * with it. Any value left unset ends up as "".
	 */
	private String[][] readDeviceInfoTable(String[] DeviceInfoTableIDs) {
		// Row 0 is the caller's own array, not a copy, so the result and the argument share those
		// ids.
		String[][] result = new String[2][DeviceInfoTableIDs.length];
		result[0] = DeviceInfoTableIDs;
		// Fetched lazily once per call and reused by every later id that needs them.
		TelephonyManager tm = null;
		CellLocation cl = null;
		for (int i = 0; i < DeviceInfoTableIDs.length; i++) {
			if (DeviceInfoTableIDs[i].endsWith("PrirevoPlatform")) {
				result[1][i] = "Android";
			} else if (DeviceInfoTableIDs[i].endsWith("PrirevoPlatformID")) {
				result[1][i] = "6";
			} else if (DeviceInfoTableIDs[i].endsWith("PrirevoSubPlatform")) {
				result[1][i] = "Android";
			} else if (DeviceInfoTableIDs[i]
					.endsWith("PrirevoSubPlatformID")) {
				result[1][i] = "1";
			} else if (DeviceInfoTableIDs[i].endsWith("PrirevoUID")) {
				result[1][i] = "";
			} else if (DeviceInfoTableIDs[i].endsWith("DeviceScreenWidth")) {
				result[1][i] = spratActivity.getScreenWidth__N() + "";
			} else if (DeviceInfoTableIDs[i].endsWith("DeviceScreenHeight")) {
				result[1][i] = spratActivity.getScreenHeight__N() + "";
			} else if (DeviceInfoTableIDs[i].endsWith("GpsStatus")) {
				try {
					// A missing location provider gives "0". An exception leaves the entry unset,
					// and it becomes "" at the end.
					if (spratActivity.getLocationProvider() == null) {
						result[1][i] = "0";
					} else {
						result[1][i] = spratActivity.getLocationProvider()
								.getStatus() + "";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (DeviceInfoTableIDs[i].endsWith("GpsLatitude")) {
				try {
					if (spratActivity.getLocationProvider() == null) {
						result[1][i] = "0";
					} else {
						result[1][i] = spratActivity.getLocationProvider()
								.getLatitute() + "";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (DeviceInfoTableIDs[i].endsWith("GpsLongitude")) {
				try {
					if (spratActivity.getLocationProvider() == null) {
						result[1][i] = "0";
					} else {
						result[1][i] = spratActivity.getLocationProvider()
								.getLongtitute() + "";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (DeviceInfoTableIDs[i].endsWith("DeviceCurrentDate")) {
				// Format is dd.MM.yyyy HH:mm:ss SSS. 5 March 2014 09:07:03.045 gives "05.03.2014
				// 09:07:03 045"; MONTH is zero-based, hence the test against 9.
				Calendar c = Calendar.getInstance();
				StringBuffer buf = new StringBuffer();
				if (c.get(Calendar.DAY_OF_MONTH) < 10) {
					buf.append('0');
				}
				buf.append(c.get(Calendar.DAY_OF_MONTH));
				buf.append('.');
				if (c.get(Calendar.MONTH) < 9) {
					buf.append('0');
				}
				buf.append(c.get(Calendar.MONTH) + 1);
				buf.append('.');
				buf.append(c.get(Calendar.YEAR));
				buf.append(' ');
				if (c.get(Calendar.HOUR_OF_DAY) < 10) {
					buf.append('0');
				}
				buf.append(c.get(Calendar.HOUR_OF_DAY));
				buf.append(':');
				if (c.get(Calendar.MINUTE) < 10) {
					buf.append('0');
				}
				buf.append(c.get(Calendar.MINUTE));
				buf.append(':');
				if (c.get(Calendar.SECOND) < 10) {
					buf.append('0');
				}
				buf.append(c.get(Calendar.SECOND));
				buf.append(' ');
				if (c.get(Calendar.MILLISECOND) < 10) {
					buf.append("00");
				} else if (c.get(Calendar.MILLISECOND) < 100) {
					buf.append("0");
				}
				buf.append(c.get(Calendar.MILLISECOND));
				result[1][i] = buf.toString();
			} else if (DeviceInfoTableIDs[i].endsWith("RoamingStatus")) {
				try {
					if (tm == null) {
						tm = (TelephonyManager) spratActivity
								.getSystemService(Context.TELEPHONY_SERVICE);
					}
					// Both inner branches write "1", so any roaming gives "1" whether or not the
					// SIM and network countries match.
					if (tm.isNetworkRoaming()) {
						if (tm.getSimCountryIso().equals(
								tm.getNetworkCountryIso())) {
							result[1][i] = "1";
						} else {
							result[1][i] = "1";
						}
					} else {
						result[1][i] = "0";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (DeviceInfoTableIDs[i].endsWith("CarrierNames")) {
				try {
					if (tm == null) {
						tm = (TelephonyManager) spratActivity
								.getSystemService(Context.TELEPHONY_SERVICE);
					}
					// Concatenation turns a null operator name into the text "null" instead of
					// leaving the entry unset.
					result[1][i] = "" + tm.getNetworkOperatorName();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (DeviceInfoTableIDs[i].endsWith("DeviceIMEI")
					|| DeviceInfoTableIDs[i].endsWith("DeviceIMSI")
					|| DeviceInfoTableIDs[i].endsWith("MacID")
					|| DeviceInfoTableIDs[i].endsWith("UID")) {
				try {
					if (tm == null) {
						tm = (TelephonyManager) spratActivity
								.getSystemService(Context.TELEPHONY_SERVICE);
					}
					result[1][i] = "" + tm.getDeviceId();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (DeviceInfoTableIDs[i].endsWith("DeviceCellID")) {
				try {
					if (tm == null) {
						tm = (TelephonyManager) spratActivity
								.getSystemService(Context.TELEPHONY_SERVICE);
					}
					if (cl == null) {
						cl = tm.getCellLocation();
					}
					// Only a GSM cell location yields a value. Any other kind leaves the entry
					// unset, and it ends up as "". The location is fetched once and shared with
					// LAC.
					if (cl instanceof GsmCellLocation) {
						GsmCellLocation gcl = (GsmCellLocation) cl;
						result[1][i] = gcl.getCid() + "";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (DeviceInfoTableIDs[i].endsWith("LAC")) {
				try {
					if (tm == null) {
						tm = (TelephonyManager) spratActivity
								.getSystemService(Context.TELEPHONY_SERVICE);
					}
					if (cl == null) {
						cl = tm.getCellLocation();
					}
					if (cl instanceof GsmCellLocation) {
						GsmCellLocation gcl = (GsmCellLocation) cl;
						result[1][i] = gcl.getLac() + "";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (DeviceInfoTableIDs[i].endsWith("MCC")) {
				result[1][i] = "0";
				String operator = "";
				try {
					if (tm == null) {
						tm = (TelephonyManager) spratActivity
								.getSystemService(Context.TELEPHONY_SERVICE);
					}
					operator = tm.getNetworkOperator();
					result[1][i] = operator.substring(0, 3);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (DeviceInfoTableIDs[i].endsWith("MNC")) {
				result[1][i] = "0";
				String operator = "";
				try {
					if (tm == null) {
						tm = (TelephonyManager) spratActivity
								.getSystemService(Context.TELEPHONY_SERVICE);
					}
					operator = tm.getNetworkOperator();
					// An operator of exactly three characters gives an empty MNC. An empty one
					// throws, leaving "0".
					result[1][i] = operator.substring(3);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (DeviceInfoTableIDs[i].endsWith("SMSServiceCenter")) {
				result[1][i] = "";
			} else if (DeviceInfoTableIDs[i].endsWith("DeviceOS")) {
				result[1][i] = "Android";
			} else if (DeviceInfoTableIDs[i].endsWith("DeviceOSVersion")) {
				result[1][i] = "" + Build.VERSION.RELEASE;
			} else if (DeviceInfoTableIDs[i].endsWith("TouchScreenSupport")) {
				result[1][i] = "1";
			} else if (DeviceInfoTableIDs[i].endsWith("IMSI")) {
				result[1][i] = "0";
				try {
					if (tm == null) {
						tm = (TelephonyManager) spratActivity
								.getSystemService(Context.TELEPHONY_SERVICE);
					}
					if (tm.getSubscriberId() != null
							&& tm.getSubscriberId().trim().length() != 0) {
						result[1][i] = tm.getSubscriberId() + "";
					} else {
						result[1][i] = "0";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (DeviceInfoTableIDs[i].endsWith("HasMenuKey")) {
				try {
					// hasPermanentMenuKey is looked up by reflection. When the method is missing
					// or the call fails for any reason, the value falls back to "1".
					ViewConfiguration w = ViewConfiguration.get(spratActivity);
					Method m = ViewConfiguration.class
							.getMethod("hasPermanentMenuKey");
					boolean b = (Boolean) (m.invoke(w));
					if (b) {
						result[1][i] = "1";
					} else {
						result[1][i] = "0";
					}
				} catch (Exception e) {
					result[1][i] = "1";
				}
			} else if (DeviceInfoTableIDs[i].endsWith("SMSHandlingCapability")) {
				result[1][i] = "1";
			} else if (DeviceInfoTableIDs[i].endsWith("BrandName")) {
				result[1][i] = "" + Build.BRAND;
			} else if (DeviceInfoTableIDs[i].endsWith("BrandModel")) {
				result[1][i] = "" + Build.MODEL;
			} else if (DeviceInfoTableIDs[i].endsWith("FirmwareVersion")) {
				// Read from the JVM's os.version system property, with null written as the text
				// "null".
				result[1][i] = "" + System.getProperty("os.version");
			}
		}
		// Entries left unset by an unknown id, a caught exception or a non-GSM cell become "".
		for (int i = 0; i < result[1].length; i++) {
			if (result[1][i] == null) {
				result[1][i] = "";
			}
		}
		return result;
	}

	private String[][] readApplicationTable() {
		PackageManager pm = spratActivity.getPackageManager();
		List<ApplicationInfo> appList = pm
				.getInstalledApplications(PackageManager.GET_ACTIVITIES);
		ApplicationInfo ap;
		Vector<String[]> data = new Vector<String[]>();
		String[] captions = { "ID", "AppsUID", "AppsCaption", "AppsIcon",
				"Platform", "LastOpenedDate" };
		data.add(captions);
		int cnt = 0;
		for (int i = 0; i < appList.size(); i++) {
			ap = appList.get(i);
			if (!isSystemPackage(ap)) {
				String[] row = new String[captions.length];
				row[0] = cnt + 1 + "";
				row[1] = ap.uid + "";
				row[2] = pm.getApplicationLabel(ap) + "";
				row[3] = "appicon://" + ap.packageName;
				row[4] = "Android";
				row[5] = "01-01-0000";
				cnt++;
				data.add(row);
				// Packages that share a uid share a key, so the one later in the list is what
				// launchApp starts. The map is only added to.
				applicationList.put(row[1], ap);
			}
		}
		String[][] result = new String[data.size()][];
		data.copyInto(result);
		return result;
	}

	private static boolean isSystemPackage(ApplicationInfo pkgInfo) {
		// Tests the FLAG_SYSTEM bit of the flags.
		return ((pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? true
				: false;
	}

	/**
	 * Fetched on the first contact read and reused after that.
	 */
	private ContentResolver contentResolver;

	/**
	 * -2 means the column has not been looked up yet, and -1 means getColumnIndex found no such
	 * column. The caches are static, so the first lookup serves every later cursor over the same
	 * table.
	 */
	private static int _name_column = -2;
	private static int _id_column = -2;
	private static int _has_phone_index = -2;
	private static int _number = -2;
	private static int _email_column = -2;

	/**
	 * Returns one row per contact after the caption row, with given name, family name, phone and
	 * email. Each contact runs one phone query and one email query.
	 */
	private String[][] readContactTable() {
		if (contentResolver == null) {
			contentResolver = spratActivity.getContentResolver();
		}
		String[] fields = { "GivenName", "FamilyName", "PhoneNumber", "EMail" };
		Cursor people = contentResolver.query(Contacts.CONTENT_URI, null, null,
				null, null);
		Vector<String[]> data = new Vector<String[]>();
		data.add(fields);
		while (people.moveToNext()) {
			// Tries the "name" column first, then "display_name". If neither exists, both name
			// fields stay "".
			if (_name_column == -2) {
				int _column = people.getColumnIndex("name");
				if (_column == -1) {
					_column = people.getColumnIndex("display_name");
				}
				_name_column = _column;
			}
			String[] row = new String[fields.length];
			if (_id_column == -2) {
				_id_column = people.getColumnIndex(Contacts._ID);
			}
			int id = people.getInt(_id_column);
			if (_name_column != -1) {
				String name = (people.getString(_name_column));
				if (name == null) {
					name = "";
				}
				row[0] = name;
				// Splits at the last space, so "A B C" gives given name "A B" and family name "C".
				// A name with no space becomes the given name alone, with the family name "".
				int index = name.lastIndexOf(' ');
				if (index == -1) {
					row[0] = name;
				} else {
					row[0] = name.substring(0, index);
					row[1] = name.substring(index + 1, name.length());
				}
			}
			if (_has_phone_index == -2) {
				_has_phone_index = people
						.getColumnIndex(Contacts.HAS_PHONE_NUMBER);
			}
			String hasPNumber = people.getString(_has_phone_index);
			// Any value other than "0" triggers the phone query.
			if (!hasPNumber.equals("0")) {
				Uri PURI = Phone.CONTENT_URI;
				String CID = Phone.CONTACT_ID;
				_phone_type_id[0] = "" + id;
				Cursor pCur = contentResolver.query(PURI, null, CID + " = ?",
						_phone_type_id, null);
				// Each phone row overwrites the last, so the final number returned is the one
				// kept.
				while (pCur.moveToNext()) {
					if (_number == -2) {
						_number = pCur.getColumnIndex(Phone.NUMBER);
					}
					String number = pCur.getString(_number);
					row[2] = number;
				}
				pCur.close();
			}
			// The numeric contact id is appended straight into the selection. Each non-empty
			// address overwrites the last, so the final one is kept.
			Cursor emails = contentResolver.query(Email.CONTENT_URI, null,
					Email.CONTACT_ID + " = " + id, null, null);
			while (emails.moveToNext()) {
				if (_email_column == -2) {
					_email_column = emails.getColumnIndex(Email.DATA);
				}
				String email = emails.getString(_email_column);
				if (email != null && email.length() > 0) {
					row[3] = email;
				}
			}
			emails.close();
			for (int i = 0; i < row.length; i++) {
				if (row[i] == null) {
					row[i] = "";
				}
			}
			data.add(row);
			if (data.size() > 50) {
			}
		}
		String[][] result = new String[data.size()][];
		data.copyInto(result);
		return result;
	}
}
