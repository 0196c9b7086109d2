/*
 * Stand-in for Google Play services' ConnectionResult (a push/sign-in service that no registry
 * here serves), not the real library: only the member PushNotifications reads.
 */
package com.google.android.gms.common;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
}
