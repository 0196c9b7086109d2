/*
 * Keeps a static map of currently posted notifications keyed by id, which LocalNotificationService
 * reads. The map is null until this service is created, and each creation replaces it with an
 * empty one.
 */
package io.prirevo.android.notifications;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;

public class NLService extends NotificationListenerService
{
    public static HashMap<Integer, Notification> notificationsMap;

    @Override
    public void onCreate()
    {
        super.onCreate();

        notificationsMap = new HashMap<Integer, Notification>();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        // A later post with the same id overwrites the entry. Notifications are keyed by id alone.
        notificationsMap.put(sbn.getId(), sbn.getNotification());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
        notificationsMap.remove(sbn.getId());
    }
}
