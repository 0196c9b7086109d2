/*
 * Posts or cancels a local notification described by the extras of its start intent. onCreate
 * starts NLService on API 18 and above. That service's static notificationsMap decides whether a
 * cancel or a firingDate -3 re-show goes ahead. onStart resolves drawables by name from the
 * extras, builds the notification, and posts it under the "id" extra. It also reports the post to
 * a running activity. When a progress maximum is given, a thread keeps reposting the same builder
 * under the same id until the progress ends, then applies the post-progress icon and body.
 */
package io.prirevo.android.notifications;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import io.prirevo.android.SpratAndroidActivity;
import io.prirevo.walks.WalksApp;
import io.prirevo.walks.R;

@SuppressLint("NewApi")
public class LocalNotificationService extends Service
{
    /**
     * These hold the values of the latest start. The progress thread works on its own copies of
     * the references, so a later start that replaces these fields does not redirect a running
     * thread.
     */
    private NotificationManager mNotifyMgr;
    private NotificationCompat.Builder mBuilder;
    private int mNotificationId;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Only started, never bound: binding yields no interface.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Below API 18 this code does not start NLService, so notificationsMap may stay null and
        // the null branches in onStart apply.
        if((Build.VERSION.SDK_INT >= 18))
        {
            Intent nlservice = new Intent(this, NLService.class);
            startService(nlservice);
        }
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);

        // A null intent or one without extras does nothing.
        if (intent != null && intent.getExtras() != null)
        {
            // This id keys the posted notification, the PendingIntent request code and any cancel.
            // Bundle.getInt gives 0 when the key is missing.
            mNotificationId = intent.getExtras().getInt("id");

            mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (intent.getExtras().getBoolean("calledFromCancelLocalNotification"))
            {
                // Cancels when the id is already posted, or whenever notificationsMap is still null
                // because NLService has not been created.
                if (NLService.notificationsMap == null || NLService.notificationsMap.containsKey(mNotificationId))
                    mNotifyMgr.cancel(mNotificationId);
            }
            else
            {
                // A firingDate of -3 means show again only if the notification is still posted, or
                // may be because notificationsMap is still null; any other value always posts it.
                if (intent.getExtras().getLong("firingDate") != -3 || NLService.notificationsMap == null || NLService.notificationsMap.containsKey(mNotificationId))
                {
                    int sIcomId = 0;
                    // The extra is expected to be present; an empty string leaves the id at 0.
                    // Names are normalized by cutting at the first dot and lowercasing, so
                    // "Alarm.PNG" is looked up as drawable "alarm". getIdentifier returns 0 when
                    // nothing matches, and 0 later selects R.drawable.icon.
                    String smallIcon = (String) intent.getExtras().getCharSequence("smallIcon");
                    if (smallIcon.length() > 0)
                    {
                        if (smallIcon.contains("."))
                            smallIcon = smallIcon.substring(0, smallIcon.indexOf('.'));

                        smallIcon = smallIcon.toLowerCase();
                        sIcomId = getResources().getIdentifier(smallIcon, "drawable", getPackageName());
                    }

                    int bPictureId;
                    // The key is read as "bigPricture". It uses the same name normalization, and a
                    // bitmap is decoded only when the drawable resolves.
                    String bigPicture = (String) intent.getExtras().getCharSequence("bigPricture");
                    Bitmap bigPictureBitmap = null;
                    if (bigPicture.length() > 0)
                    {
                        if (bigPicture.contains("."))
                            bigPicture = bigPicture.substring(0, bigPicture.indexOf('.'));

                        bigPicture = bigPicture.toLowerCase();
                        bPictureId = getResources().getIdentifier(bigPicture, "drawable", getPackageName());

                        if (bPictureId != 0)
                            bigPictureBitmap = BitmapFactory.decodeResource(getResources(), bPictureId);
                    }

                    int launchImageId;
                    // Same normalization. The bitmap stays null when no drawable matches.
                    String launchImage = (String) intent.getExtras().getCharSequence("launchImage");
                    Bitmap launchImageBitmap = null;
                    if (launchImage.length() > 0)
                    {
                        if (launchImage.contains("."))
                            launchImage = launchImage.substring(0, launchImage.indexOf('.'));

                        launchImage = launchImage.toLowerCase();
                        launchImageId = getResources().getIdentifier(launchImage, "drawable", getPackageName());
                        if (launchImageId != 0)
                            launchImageBitmap = BitmapFactory.decodeResource(getResources(), launchImageId);
                    }

                    // Tapping opens WalksApp. The received flag and id are added only when
                    // SpratAndroidActivity has no instance.
                    Intent notificationIntent = new Intent(this, WalksApp.class);
                    if (SpratAndroidActivity.getInstance() == null)
                    {
                        notificationIntent.putExtra("localNotificationReceived", true);
                        notificationIntent.putExtra("id", mNotificationId);
                    }

                    // Using the id as request code gives each id its own PendingIntent.
                    // FLAG_UPDATE_CURRENT replaces its extras with those of the latest post for
                    // that id.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, mNotificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder = new NotificationCompat.Builder(this)
                            .setContentIntent(contentIntent)
                            .setContentTitle(intent.getExtras().getCharSequence("alertTitle"))
                            .setContentText(intent.getExtras().getCharSequence("alertBody"))
                            .setAutoCancel(intent.getExtras().getBoolean("autoCancel"))
                            .setUsesChronometer(intent.getExtras().getBoolean("usesChronometer"));


                    // Sentinel values leave the builder default in place: -1 for number and when,
                    // -100 for priority, and an empty string for ticker, sound, subText and
                    // bigText.
                    if (intent.getExtras().getInt("number") != -1)
                        mBuilder.setNumber(intent.getExtras().getInt("number"));

                    if (intent.getExtras().getInt("priority") != -100)
                        mBuilder.setPriority(intent.getExtras().getInt("priority"));

                    if (intent.getExtras().getCharSequence("ticker").length() > 0)
                        mBuilder.setTicker(intent.getExtras().getCharSequence("ticker"));

                    if (intent.getExtras().getLong("when") != -1)
                        mBuilder.setWhen(intent.getExtras().getLong("when"));

                    if (intent.getExtras().getCharSequence("sound").length() > 0)
                        mBuilder.setSound(Uri.parse((String) intent.getExtras().getCharSequence("sound")));


                    if (intent.getExtras().getCharSequence("subText").length() > 0)
                        mBuilder.setSubText(intent.getExtras().getCharSequence("subText"));

                    if (intent.getExtras().getCharSequence("bigText").length() > 0)
                        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(intent.getExtras().getCharSequence("bigText")));

                    // Both bitmaps go to setLargeIcon. The big picture is set last, so it wins
                    // when both resolve.
                    if (launchImageBitmap != null)
                        mBuilder.setLargeIcon(launchImageBitmap);

                    if (bigPictureBitmap != null)
                        mBuilder.setLargeIcon(bigPictureBitmap);

                    if (sIcomId == 0)
                        mBuilder.setSmallIcon(R.drawable.icon);
                    else
                        mBuilder.setSmallIcon(sIcomId);

                    // Posting again with the same id replaces the notification already shown under
                    // it.
                    mNotifyMgr.notify(mNotificationId, mBuilder.build());

                    // A running activity is told directly, with the id as a string, type 0 and
                    // empty data.
                    if (SpratAndroidActivity.getInstance() != null)
                    {
                        SpratAndroidActivity.getInstance().setNotificationID(String.valueOf(mNotificationId));
                        SpratAndroidActivity.getInstance().setNotificationType(0);
                        SpratAndroidActivity.getInstance().setNotificationData("", 0);
                        SpratAndroidActivity.getInstance().onReceiveNotification();
                    }

                /* Receive progress values if exists */

                    final int max = intent.getExtras().getInt("progMax");
                    // A progMax of -1 disables the progress thread below. progressUpdateTimeMillis
                    // is the pause between updates.
                    final int progress = intent.getExtras().getInt("progress");
                    final boolean indeterminate = intent.getExtras().getBoolean("progInde");
                    final long progressUpdateMillis = intent.getExtras().getLong("progressUpdateTimeMillis");

                /* States applied after the progress completes */

                    final boolean closePostProgress = intent.getExtras().getBoolean("closePostProgress");

                    // The same name normalization as the small icon applies. 0 means the icon is
                    // left unchanged after progress.
                    int id = 0;
                    String iconPostProgress = (String) intent.getExtras().getCharSequence("iconPostProgress");
                    if (iconPostProgress.length() > 0)
                    {
                        if (iconPostProgress.contains("."))
                            iconPostProgress = iconPostProgress.substring(0, iconPostProgress.indexOf('.'));

                        iconPostProgress = iconPostProgress.toLowerCase();
                        id = getResources().getIdentifier(iconPostProgress, "drawable", getPackageName());
                    }
                    final int IconPostId = id;
                    final String bodyPostProgress = (String) intent.getExtras().getCharSequence("bodyPostProgress");

                /* Start a progress thread if a progress maximum is sent and no sub text is set. */

                    if (max != -1 && intent.getExtras().getCharSequence("subText").length() == 0)
                    {
                        final NotificationCompat.Builder builder = mBuilder;
                        final NotificationManager notifyMgr = mNotifyMgr;
                        final int notificationId = mNotificationId;
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The sound is cleared so the repeated posts under the same id
                                // stay silent.
                                builder.setSound(null);
                                // Steps from 1 by progress up to max + 1, e.g. max 100 and
                                // progress 25 post 1, 26, 51, 76. A progress of 0 posts once and stops.
                                for (int incr = 1; incr <= max + 1; incr = incr + progress)
                                {
                                    builder.setProgress(max, incr, indeterminate);
                                    notifyMgr.notify(notificationId, builder.build());
                                    // With a progress of 0 or less the counter would not advance,
                                    // so the thread ends after one post and skips the
                                    // post-progress steps below.
                                    if (progress <= 0)
                                        return;
                                    try
                                    {
                                        // An interrupt only cuts the current pause short; the loop
                                        // carries on.
                                        Thread.sleep(progressUpdateMillis);
                                    }
                                    catch (InterruptedException e)
                                    {
                                    }
                                }

                                // setProgress(0, 0, ...) removes the progress bar from the
                                // notification.
                                if (closePostProgress)
                                    builder.setProgress(0, 0, indeterminate);

                                if (IconPostId != 0)
                                    builder.setSmallIcon(IconPostId);

                                if (bodyPostProgress.length() > 0)
                                    builder.setContentText(bodyPostProgress);

                                // This final post under the same id shows the completed state.
                                notifyMgr.notify(notificationId, builder.build());
                            }
                        }).start();
                    }
                }
            }
        }
    }


}
