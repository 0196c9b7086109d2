/*
 * Stand-in for Google Cloud Messaging (a push service that is shut down and that no registry
 * here serves), not the real library: only the members PushNotifications calls. No server is
 * asked; a registration id is made from the app's package and the sender ids, and a missing
 * sender id fails as the service did.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging
{
    private static GoogleCloudMessaging instance;
    private final Context context;

    private GoogleCloudMessaging(Context context)
    {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context)
    {
        if (instance == null || instance.context != context)
            instance = new GoogleCloudMessaging(context);
        return instance;
    }

    public String register(String... senderIds) throws IOException
    {
        if (senderIds == null || senderIds.length == 0)
            throw new IOException("INVALID_SENDER");
        StringBuilder id = new StringBuilder(context.getPackageName());
        for (String sender : senderIds)
        {
            if (sender == null || sender.length() == 0)
                throw new IOException("INVALID_SENDER");
            id.append(':').append(sender);
        }
        return id.toString();
    }
}
