/*
 * Posts a notification when a scheduled broadcast arrives. onReceive first makes sure FBNLocalPush
 * is set up with the application context. It then builds the notification from the intent's title,
 * content, url and large-icon extras. On Android 8 and later it makes sure the channel exists, and
 * finally it posts the notification under the id the intent carries.
 */
package com.galreto.fbn_push_notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Receives the alarms that FBNLocalPush schedules and posts their notifications.
 */
public class NotificationPublisher extends BroadcastReceiver {
    private static final String TAG = "five-bn: NotificationPublisher";
    /**
     * Serves both as the channel id and as its user-visible name.
     */
    private static final String CHANNEL_ID = "galreto";

    /**
     * Keys of the intent extras that carry the scheduled values; whoever writes the intent must
     * use the same strings.
     */
    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION_CONTENT = "notification-content";
    public static final String NOTIFICATION_TITLE = "notification-title";
    public static final String NOTIFICATION_URL = "notification-url";
    public static final String NOTIFICATION_ICON_LARGE = "notification-icon-large";
    public static final String NOTIFICATION_INTENT = "notification-intent";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The alarm may wake a new process, where nothing has initialised FBNLocalPush yet.
            FBNLocalPush.Initialize(context.getApplicationContext());

            // A missing id reads as 0. Posting again under an id that is already showing replaces
            // that notification.
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            Notification notification = FBNLocalPush.createNotification(
                    intent.getStringExtra(NOTIFICATION_TITLE),
                    intent.getStringExtra(NOTIFICATION_CONTENT),
                    intent.getStringExtra(NOTIFICATION_URL),
                    intent.getStringExtra(NOTIFICATION_ICON_LARGE));

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8 on, a notification shows only on an existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                // The channel is created once; on later broadcasts the lookup finds it and this
                // step is skipped.
                notificationManager.createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
            }
            notificationManager.notify(id, notification);
            Log.d(TAG, "Notification posted id=" + id);
        } catch (Exception e) {
            // Any failure is only printed, so the broadcast ends without a notification.
            e.printStackTrace();
        }
    }
}
