/*
 * An Activity that either posts a notification or reopens the app from one, and finishes itself on
 * every path. When the extras carry notif_id and notif_type, it cancels that notification and
 * starts the launcher activity with those extras. Otherwise set builds a notification from
 * alertText, alertTitle, icon and notificationId, and tapping it relaunches the app with all the
 * original extras. Extras must be present, since getExtras is dereferenced without a check.
 */
package io.prirevo.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;

import io.prirevo.walks.WalksApp;
import io.prirevo.walks.R;

public class SpNotifications extends Activity 
{
	private String alertText;
	private String alertTitle;
	private int repeatOption;
	private int date;
	private int id;
	private String sound;
	private Notification.Builder notifications;
	private boolean isPushNotification = false;
	
	private int icon = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		notifications = new Notification.Builder(this);
		Intent intent = getIntent();
		if (intent == null)
		{
			finish();
		}
		else 
		{
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			if (intent.getExtras().getString("notif_id") != null && intent.getExtras().getString("notif_type") != null)
			{	
				// notif_id must be a decimal string here; Integer.valueOf throws
				// NumberFormatException on anything else.
				mNotificationManager.cancel(Integer.valueOf(intent.getExtras().getString("notif_id")));
				
				// the launcher activity class is looked up by name, with the bundled one as fallback
				Class c;
				try {
					c = Class.forName(getPackageName() + ".WalksApp");
				} catch (Exception e) {
					c = WalksApp.class;
				}
				
				Intent i = new Intent(getApplicationContext(), c);
				
				// A missing notif_eventFired extra is forwarded as false.
				i.putExtra("notif_eventFired", intent.getExtras().getBoolean("notif_eventFired"));
				i.putExtra("notif_id", intent.getExtras().getString("notif_id"));
				i.putExtra("notif_type", intent.getExtras().getString("notif_type"));
				
				if (intent.getExtras().getString("notif_data") != null)
					i.putExtra("notif_data", intent.getExtras().getString("notif_data"));
				
				startActivity(i);
				finish();
			}
			else
				set(intent);
		}
	}
	
	private void set(Intent intent)
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		alertText = intent.getExtras().getString("alertText");
		alertTitle = intent.getExtras().getString("alertTitle");
		sound = intent.getExtras().getString("sound");
		id = intent.getExtras().getInt("notificationId");
		isPushNotification = intent.getExtras().getBoolean("isPushNotification");
		
		String iconName = intent.getExtras().getString("icon");
		
		// Cancelling first clears any notification already shown under this id before it is posted
		// again.
		mNotificationManager.cancel(id);

		int res = getApplicationContext().checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE);

		// The 100 ms vibration runs only when the VIBRATE permission is granted.
		if (res == PackageManager.PERMISSION_GRANTED)
		{
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(100);
		}

		// Without a title, the app's label is used, or "(unknown)" if the package info cannot be
		// read.
		if (alertTitle == null)
		{
			PackageManager pm = getApplicationContext().getPackageManager();
			ApplicationInfo ai;
			try {
				ai = pm.getApplicationInfo(this.getPackageName(), 0);
			} catch (final PackageManager.NameNotFoundException e) {
				ai = null;
			}
			final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

			alertTitle = applicationName;
		}

		int icon = 0;
		// Example: "bell.png" is cut at the first dot and looked up as drawable bell; if that is
		// missing, drw_bell is tried. getIdentifier returns 0 when a name is not found.
		if (iconName != null)
		{
			if (iconName.contains("."))
			{
				iconName = iconName.substring(0, iconName.indexOf("."));
			}
			icon = this.getResources().getIdentifier(iconName, "drawable", getPackageName());
			if (icon <= 0)
			{
				icon = 0;
				try
				{
					iconName = "drw_" + iconName;
					icon = getApplicationContext().getResources().getIdentifier(iconName, "drawable", getApplicationContext().getPackageName());
				}
				catch(Exception e){}
				
			}
		}

		// When neither name resolves, or no icon was given, the bundled R.drawable.icon is used.
		if (icon <= 0)
		{
			PackageManager pm = getApplicationContext().getPackageManager();
			ApplicationInfo ai;
			try
			{
				ai = pm.getApplicationInfo(this.getPackageName(), 0);
			}
			catch (final PackageManager.NameNotFoundException e)
			{
				ai = null;
			}

			icon = R.drawable.icon;
		}

		CharSequence tickerText = alertTitle;
		long when = System.currentTimeMillis();
		Context context = getApplicationContext();
		CharSequence contentTitle = alertTitle;
		CharSequence contentText = alertText;
		
		Class c;
		try {
			c = Class.forName(getPackageName() +".WalksApp");
		} catch (Exception e) {
			c = WalksApp.class;
		}
		
		Intent notificationIntent = new Intent(this, c);
		notificationIntent.putExtras(intent.getExtras());
		
		// The notification id as request code with FLAG_UPDATE_CURRENT gives each notification its
		// own PendingIntent. Reposting the same id updates the extras of that one only.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The title also serves as ticker text, and the timestamp is the current time.
		Notification notification = notifications.setSmallIcon(icon).setTicker(tickerText).setWhen(when).setContentTitle(contentTitle).setContentIntent(contentIntent).setContentText(contentText).getNotification();
		
		// Default sound and vibration are added on top of the builder settings, and auto-cancel
		// removes the notification once it is tapped.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Posting under id replaces any notification with the same id.
		mNotificationManager.notify(id, notification);
		finish();
	}
	
	/**
	 * These lifecycle overrides only call through to Activity.
	 */
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	protected void onStop() 
	{
		super.onStop();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
}
