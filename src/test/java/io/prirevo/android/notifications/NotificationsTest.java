/*
 * Checks the notification path end to end under Robolectric: an alarm broadcast reaches a
 * receiver, the receiver starts a service or activity, and that code posts, updates or cancels
 * notifications and reports to the engine. Each test drives the path by hand: alarm() or
 * fireAlarm() fires the next scheduled alarm, and the test passes the started-service intent to
 * LocalNotificationService through a ServiceController. start() sets the shared fields and empties
 * the static EngineLog before each test. Asserts then read the shadow NotificationManager and the
 * ordered engine calls in EngineLog.
 */
package io.prirevo.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.prirevo.android.SpNotifications;
import io.prirevo.engine.EngineLog;
import io.prirevo.walks.R;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	/**
	 * Prefix of every recorded engine call; the asserts add the method name and arguments to it.
	 */
	private static final String A = "io.prirevo.android.SpratAndroidActivity.";
	private ActivityController<WalksApp> walks;
	private Application app;
	private NotificationManager nm;
	/**
	 * The shadow lists scheduled alarms and fires them on demand, so no test waits for a trigger
	 * time.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume. Launch calls reach the
		// engine, which is why EngineLog is cleared afterwards.
		walks = Robolectric.buildActivity(WalksApp.class).setup();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		EngineLog.clear();
	}

	/** Sets an alarm that broadcasts to the receiver, as the engine's scheduler does, and fires it. */
	private void alarm(Class<?> receiver, int id, Bundle extras) {
		// The explicit component sends the broadcast to this receiver only. The request code is
		// the id, and FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so the
		// cancel loop can reuse id 7 with a new bundle.
		Intent i = new Intent(app, receiver).putExtras(extras);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				PendingIntent.getBroadcast(app, id, i, PendingIntent.FLAG_UPDATE_CURRENT));
		fireAlarm();
	}

	/**
	 * Fires the earliest scheduled alarm whatever its time. The main looper is then idled so that
	 * work the receiver posted, such as starting a service, has happened before the caller checks.
	 */
	private void fireAlarm() {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the four calls one plain notification makes, in order. For example, told(7, 8) gives
	 * eight lines: ID "7", type 0, empty data with type 0 and onReceiveNotification, then the same
	 * for "8".
	 */
	private static List<String> told(int... ids) {
		List<String> l = new ArrayList<String>();
		for (int id : ids)
			l.addAll(Arrays.asList(A + "setNotificationID(\"" + id + "\")", A + "setNotificationType(0)",
					A + "setNotificationData(\"\", 0)", A + "onReceiveNotification()"));
		return l;
	}

	/**
	 * Gives every key the local-notification service reads a default value. Tests then overwrite
	 * single keys, such as number or progMax, before firing.
	 */
	private static Bundle local(int id, String title, String body, String smallIcon) {
		Bundle b = new Bundle();
		b.putInt("id", id);
		b.putLong("firingDate", System.currentTimeMillis());
		b.putCharSequence("alertTitle", title);
		b.putCharSequence("alertBody", body);
		b.putBoolean("autoCancel", true);
		b.putInt("number", -1);
		b.putInt("priority", -100);
		b.putLong("when", -1);
		b.putInt("progMax", -1);
		for (String k : new String[] { "bigPricture", "launchImage", "ticker", "sound", "subText", "bigText",
				"iconPostProgress", "bodyPostProgress" })
			b.putCharSequence(k, "");
		b.putCharSequence("smallIcon", smallIcon);
		return b;
	}

	/**
	 * Extras can hold styled CharSequences, so the value is turned into a String for comparison
	 * with literals. A missing key gives null.
	 */
	private static String text(Notification n, String key) {
		CharSequence s = n.extras.getCharSequence(key);
		return s == null ? null : s.toString();
	}

	/**
	 * Notification 7 tests the plain fields and icon lookup: "Clear.PNG" must resolve to
	 * R.drawable.clear. Notification 8 tests a progress notification at 50 of 100 that ends with
	 * the text "Sent".
	 */
	@Test
	public void localNotificationAlarmPostsNotificationTellsEngineAndCancels() throws Exception {
		Bundle first = local(7, "Walk", "Time to go", "Clear.PNG");
		first.putInt("number", 3);
		first.putCharSequence("bigText", "The long way round");
		Bundle second = local(8, "Upload", "Sending", "nope.png");
		second.putInt("progMax", 100);
		second.putInt("progress", 50);
		second.putBoolean("closePostProgress", true);
		second.putCharSequence("bodyPostProgress", "Sent");

		alarm(LocalNotificationReceiver.class, 7, first);
		// Each getNextStartedService call removes the oldest started intent. This one is the
		// intent the receiver started, and startCommand delivers it as start id 1.
		ServiceController<LocalNotificationService> service = Robolectric
				.buildService(LocalNotificationService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1);
		// Handling the first command started the listener service, so its intent is next in the
		// queue and is consumed here.
		assertEquals(NLService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		alarm(LocalNotificationReceiver.class, 8, second);
		// The second notification goes to the same service instance with a new start id.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

		Notification n = shadowOf(nm).getNotification(7);
		assertEquals("Walk", text(n, Notification.EXTRA_TITLE));
		assertEquals("Time to go", text(n, Notification.EXTRA_TEXT));
		assertEquals("The long way round", text(n, Notification.EXTRA_BIG_TEXT));
		assertEquals(3, n.number);
		assertEquals(R.drawable.clear, n.getSmallIcon().getResId());
		assertEquals(WalksApp.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The progress notification changes to "Sent" some time after the command, so the test
		// checks every 20 ms for up to 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!"Sent".equals(text(shadowOf(nm).getNotification(8), Notification.EXTRA_TEXT))
				&& System.currentTimeMillis() < end)
			Thread.sleep(20);
		n = shadowOf(nm).getNotification(8);
		assertEquals("Sent", text(n, Notification.EXTRA_TEXT));
		// Once the post-progress text shows, the progress maximum is 0.
		assertEquals(0, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// An unknown icon name falls back to the app icon.
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		// Both alarms reported to the engine in firing order, 7 before 8.
		assertEquals(told(7, 8), EngineLog.calls());

		// The system binds the listener, which keeps the posted ids; a cancel of an id that is not
		// posted does nothing.
		NLService listener = Robolectric.buildService(NLService.class).create().get();
		for (StatusBarNotification sbn : nm.getActiveNotifications())
			listener.onNotificationPosted(sbn);
		// One bundle serves both cancels; only its id changes. Id 9 was never posted, so the
		// second pass must leave the posted notifications alone.
		Bundle cancel = new Bundle();
		cancel.putBoolean("calledFromCancelLocalNotification", true);
		for (int id : new int[] { 7, 9 }) {
			cancel.putInt("id", id);
			alarm(LocalNotificationReceiver.class, id, cancel);
			service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		}
		assertNull(shadowOf(nm).getNotification(7));
		// Only notification 8 remains.
		assertEquals(1, shadowOf(nm).size());
	}

	/**
	 * The engine side schedules ids 5 and 6 through the activity. The tenth argument, 2, comes
	 * back as the notification's number.
	 */
	@Test
	public void engineSchedulesAndCancelsLocalNotifications() {
		long at = System.currentTimeMillis() + 60000;
		for (int id : new int[] { 5, 6 })
			walks.get().scheduleLocalNotification__N(id, at + id, "Walk " + id, "Time to go", "clear.png", "", "", true,
					false, 2, -100, "", -1, "", "", "", -1, 0, false, 0, false, "", "");
		// One alarm per notification at its firing time: the earliest is id 5's, at at + 5.
		assertEquals(at + 5, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		// Fires only id 5's alarm, so id 6 is still pending when it is cancelled.
		fireAlarm();
		ServiceController<LocalNotificationService> service = Robolectric
				.buildService(LocalNotificationService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1);
		Notification n = shadowOf(nm).getNotification(5);
		assertEquals("Walk 5", text(n, Notification.EXTRA_TITLE));
		assertEquals(2, n.number);
		assertEquals(R.drawable.clear, n.getSmallIcon().getResId());

		NLService listener = Robolectric.buildService(NLService.class).create().get();
		for (StatusBarNotification sbn : nm.getActiveNotifications())
			listener.onNotificationPosted(sbn);
		// Drops intents that were started earlier, so each getNextStartedService in the loop
		// returns the intent its cancel started.
		shadowOf(app).clearStartedServices();
		for (int id : new int[] { 5, 6 }) {
			walks.get().cancelLocalNotification__N(id);
			service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		}
		// Cancelling id 6 before it fired must also remove its scheduled alarm.
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(0, shadowOf(nm).size());
	}

	/**
	 * Four launches: a new activity for local notification 5, then three new intents. The one
	 * marked notif_eventFired (id 8) must not reach the engine again; the other three are each
	 * reported once, in order.
	 */
	@Test
	public void notificationThatOpensTheAppIsToldToEngineOnce() {
		Intent local = new Intent(app, WalksApp.class).putExtra("localNotificationReceived", true).putExtra("id", 5);
		Robolectric.buildActivity(WalksApp.class, local).setup();
		walks.newIntent(new Intent().putExtra("notif_id", "9").putExtra("notif_type", "2").putExtra("notif_data", "{}"));
		walks.newIntent(new Intent().putExtra("isPrirevoNotification", true).putExtra("notificationId", 4));
		walks.newIntent(new Intent().putExtra("notif_id", "8").putExtra("notif_type", "1").putExtra("notif_eventFired", true));
		List<String> expected = told(5);
		expected.addAll(Arrays.asList(A + "setNotificationID(\"9\")", A + "setNotificationType(2)",
				A + "setNotificationData(\"{}\", 2)", A + "onReceiveNotification()"));
		expected.addAll(told(4));
		List<String> calls = new ArrayList<String>();
		// Only calls whose name contains "Notification" are kept, so other launch calls don't
		// affect the comparison.
		for (String c : EngineLog.calls())
			if (c.contains("Notification"))
				calls.add(c);
		assertEquals(expected, calls);
	}

	/**
	 * Notification 3 has no title and notification 4 has one. Both use request code 0, which is
	 * fine because each alarm is set and fired before the next is set.
	 */
	@Test
	public void notificationAlarmTellsEngineAndOpensNotifierThatPostsNotification() {
		String[][] alarmsSet = { { "3", null, "Walk at five" }, { "4", "Evening", "Walk at six" } };
		for (String[] a : alarmsSet) {
			Bundle b = new Bundle();
			b.putInt("notificationId", Integer.parseInt(a[0]));
			b.putString("alertTitle", a[1]);
			b.putString("alertText", a[2]);
			alarm(MyBroadCastReceiver.class, 0, b);
			// The receiver sets an alarm for now that opens the notifier.
			fireAlarm();
			// The activity may be started by an implicit intent, so the package manager resolves
			// it to its class.
			Intent run = shadowOf(app).getNextStartedActivity();
			assertEquals(SpNotifications.class.getName(),
					app.getPackageManager().resolveActivity(run, 0).activityInfo.name);
			// The started intent must carry neither CLEAR_TASK nor NO_HISTORY.
			assertEquals(0, run.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY));
			assertTrue(run.getBooleanExtra("notif_eventFired", false));
			// SpNotifications posts the notification and finishes while still in onCreate.
			assertTrue(Robolectric.buildActivity(SpNotifications.class, run).create().get().isFinishing());
		}

		// When an alarm fires, the engine gets the id, type and data followed by pause(), not
		// onReceiveNotification as in told().
		assertEquals(Arrays.asList(A + "setNotificationID(\"3\")", A + "setNotificationType(0)",
				A + "setNotificationData(\"\", 0)", A + "pause()", A + "setNotificationID(\"4\")",
				A + "setNotificationType(0)", A + "setNotificationData(\"\", 0)", A + "pause()"), EngineLog.calls());
		Notification n = shadowOf(nm).getNotification(3);
		// Without a title the app's label is shown.
		assertEquals("Walks", text(n, Notification.EXTRA_TITLE));
		assertEquals("Walk at five", text(n, Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// the older notification's tap carries its own id, not the newer one's
		assertEquals(3, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("notificationId", 0));
		// Notification 4 keeps its title, and tapping it opens WalksApp with id 4.
		n = shadowOf(nm).getNotification(4);
		assertEquals("Evening", text(n, Notification.EXTRA_TITLE));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(WalksApp.class.getName(), open.getComponent().getClassName());
		assertEquals(4, open.getIntExtra("notificationId", 0));
	}

	/**
	 * Posts notification 9 directly. Tapping notifications 9 and 10 must open WalksApp with the
	 * same id, type and data; data stays null when the tap has none. The tap on 9 must also remove
	 * notification 9.
	 */
	@Test
	public void tappedNotificationIsClearedAndOpensLauncherWithItsData() {
		Bundle post = new Bundle();
		post.putInt("notificationId", 9);
		post.putString("alertText", "New walk");
		post.putString("icon", "clear.png");
		Robolectric.buildActivity(SpNotifications.class, new Intent().putExtras(post)).create();
		assertEquals(R.drawable.clear, shadowOf(nm).getNotification(9).getSmallIcon().getResId());

		String[][] taps = { { "9", "2", "{\"walk\":1}" }, { "10", "1", null } };
		for (String[] t : taps) {
			Intent tap = new Intent().putExtra("notif_id", t[0]).putExtra("notif_type", t[1])
					.putExtra("notif_eventFired", true);
			if (t[2] != null)
				tap.putExtra("notif_data", t[2]);
			Robolectric.buildActivity(SpNotifications.class, tap).create();
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(WalksApp.class.getName(), open.getComponent().getClassName());
			assertEquals(t[0], open.getStringExtra("notif_id"));
			assertEquals(t[1], open.getStringExtra("notif_type"));
			assertEquals(t[2], open.getStringExtra("notif_data"));
			assertTrue(open.getBooleanExtra("notif_eventFired", false));
		}
		assertNull(shadowOf(nm).getNotification(9));
	}
}
