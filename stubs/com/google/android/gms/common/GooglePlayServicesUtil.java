/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (a push/sign-in service that no
 * registry here serves), not the real library: only the member PushNotifications calls. Play
 * services count as available when their package is installed on the device.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil
{
    public static int isGooglePlayServicesAvailable(Context context)
    {
        try
        {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // the library's SERVICE_MISSING
            return 1;
        }
    }
}
