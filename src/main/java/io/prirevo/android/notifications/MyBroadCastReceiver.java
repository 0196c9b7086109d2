/*
 * Handles a broadcast carrying notification extras. If the activity is running, it records the
 * notification id there and pauses the activity. It then sets an immediate RTC_WAKEUP alarm that
 * starts an activity for action "<package>.notifier.run". That intent carries the alert text,
 * title, sound and id, plus whether the running activity was already told.
 */
package io.prirevo.android.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.prirevo.android.SpratAndroidActivity;

public class MyBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Stays false unless a running activity received the id.
		boolean eventFired = false;

		if(SpratAndroidActivity.getInstance() != null)
		{
			SpratAndroidActivity.getInstance().setNotificationID(String.valueOf(intent.getExtras().getInt("notificationId")));
			SpratAndroidActivity.getInstance().setNotificationType(0);
			SpratAndroidActivity.getInstance().setNotificationData("", 0);

			SpratAndroidActivity.getInstance().pause();

			eventFired = true;
		}

		String packageName = context.getPackageName();
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// create a new intent using packageName as a prefix e.g.
		// <package>.notifier.run
		Intent i = new Intent(packageName + ".notifier.run");

		// Clears FLAG_ACTIVITY_BROUGHT_TO_FRONT.
		i.setFlags( ( i.getFlags() & ~Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) );

		i.putExtra("notif_eventFired", eventFired);
		i.putExtra("isPrirevoNotification", true);
		i.putExtra("isPushNotification", false);
		i.putExtra("alertText", intent.getExtras().getString("alertText"));
		i.putExtra("alertTitle", intent.getExtras().getString("alertTitle"));
		i.putExtra("sound", intent.getExtras().getString("sound"));
		i.putExtra("notificationId", intent.getExtras().getInt("notificationId"));

        // notificationId is the request code. FLAG_CANCEL_CURRENT drops any earlier PendingIntent
        // for that id, so the new one carries these extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.getExtras().getInt("notificationId"), i,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // The trigger time is now, so the alarm fires at once and wakes the device.
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);

	}
}
