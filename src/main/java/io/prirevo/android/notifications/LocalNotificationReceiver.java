/*
 * Forwards each broadcast's extras to LocalNotificationService by starting it with a new intent.
 */
package io.prirevo.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent service = new Intent(context, LocalNotificationService.class);
        service.putExtras(intent);
        context.startService(service);
    }
}
