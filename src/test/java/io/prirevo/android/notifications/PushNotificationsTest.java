/*
 * Checks that PushNotifications.register reports to the engine through fireNativeEvent: 3 with the
 * caller's code on success, after setNotificationToken, and 4 with the code on failure. Play
 * services count as present only once the com.google.android.gms package is installed. When they
 * are present, results can arrive later, so awaitCalls waits for them.
 */
package io.prirevo.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

	/**
	 * Waits until at least n calls are recorded or 10 s pass, idling the main looper each round so
	 * that posted results run.
	 */
	private static void awaitCalls(int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (EngineLog.calls().size() < n && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void registrationGivesTokenAndEvent3OrEvent4() throws Exception {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		PushNotifications push = new PushNotifications(app);
		EngineLog.clear();
		String a = "io.prirevo.android.SpratAndroidActivity.";

		// Without Play services registration fails at once.
		push.register("1234567890", 77);
		// Without Play services the failure is recorded before register returns, so no wait is
		// needed.
		assertEquals(Arrays.asList(a + "fireNativeEvent(4, 77)"), EngineLog.calls());

		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		EngineLog.clear();
		push.register("1234567890", 78);
		awaitCalls(2);
		// An empty sender id fails registration, giving event 4 with code 79.
		push.register("", 79);
		awaitCalls(3);
		// The token is the package name, a colon and the sender id.
		assertEquals(Arrays.asList(a + "setNotificationToken(\"io.prirevo.walks:1234567890\")",
				a + "fireNativeEvent(3, 78)", a + "fireNativeEvent(4, 79)"), EngineLog.calls());
	}
}
