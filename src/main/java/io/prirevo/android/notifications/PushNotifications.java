/*
 * Registers the device with Google Cloud Messaging for the given sender id. register first checks
 * Play Services, then calls gcm.register on an AsyncTask. On success it stores the token on the
 * activity and fires native event 3. A failure of either step fires 4 instead. Both events use the
 * jni reference from the latest register call. senderID and eventJni are static, so a later
 * register overwrites them for a task still pending.
 */
package io.prirevo.android.notifications;

import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.prirevo.android.SpratAndroidActivity;

import java.io.IOException;

public class PushNotifications
{
    public static String senderID;
    private SpratAndroidActivity spratAndroid;
    GoogleCloudMessaging gcm;
    /**
     * The native reference passed back with each registration result event.
     */
    private static long eventJni = 0;

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public PushNotifications(SpratAndroidActivity sprat)
    {
        spratAndroid = sprat;
        gcm = GoogleCloudMessaging.getInstance(spratAndroid);

    }

    /**
     * The GCM instance is re-created here if it is null.
     */
    public void register(String senderID, long jni)
    {
        eventJni = jni;
        setSenderID(senderID);
        if (gcm == null)
        {
            gcm = GoogleCloudMessaging.getInstance(spratAndroid);
        }
        // Check device for Play Services APK.
        if (checkPlayServices())
        {
            registerForPushNotificationsInBackground();
        }
        else
        {
            // Without Play Services, no background task runs.
            spratAndroid.fireNativeEvent(4, eventJni);
            System.out.println("Push notification registration error: Play Servisleri Bulunamad\u0131...");
        }
    }

    private void registerForPushNotificationsInBackground()
    {
        new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                String regId = null;
                try
                {
                    /** Register the device for the sender id */
                    if (gcm == null)
                    {
                        gcm = GoogleCloudMessaging.getInstance(spratAndroid);
                    }
                    // gcm.register blocks on the network, so it runs in doInBackground off the
                    // main thread. An IOException leaves regId null.
                    regId = gcm.register(senderID);

                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    System.out.println("Push notification registration error: " + ex);
                }
                return regId;
            }

            @Override
            protected void onPostExecute(String regId)
            {
                // onPostExecute runs on the main thread. A null regId covers both an IOException
                // and a missing result.
                if (regId != null)
                {
                    spratAndroid.setNotificationToken(regId);                    
                    spratAndroid.fireNativeEvent(3, eventJni);
                }
                else
                {
                    spratAndroid.fireNativeEvent(4, eventJni);
                    System.out.println("Push notification registration error: Could not get registration ID...");
                }

            }
        }.execute(null, null, null);
    }

    private boolean checkPlayServices()
    {
        // Any result other than SUCCESS counts as unavailable, and no resolution dialog is shown.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(spratAndroid);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            return false;
        }
        return true;
    }

    /**
     * The value is static, so it is shared by every PushNotifications instance.
     */
    public static void setSenderID(String id)
    {
        senderID = id;
    }

}
