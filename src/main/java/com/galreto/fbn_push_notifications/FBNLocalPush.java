/*
 * Schedules, builds and cancels local notifications through AlarmManager. Initialize must run
 * first: it stores the context, loads an activity class by name and opens the default shared
 * preferences, all in static fields that the other methods read. doShedulePush records each event
 * id under a "localpush" key. It then sets an elapsed-realtime alarm whose broadcast PendingIntent
 * carries the title, text, url, icon name and tap intent as extras for NotificationPublisher.
 * createNotification builds a displayable notification from such values. ClearAll and ClearById
 * walk the stored keys, rebuild the matching broadcasts and cancel them.
 */
package com.galreto.fbn_push_notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Map;

public class FBNLocalPush {
    private static final String TAG = "five-bn: fbnLocalPush";
    /**
     * This activity is opened when a notification has no url; it is set by Initialize.
     */
    private static Class<?> m_activityClass = null;
    /**
     * This stays null until Initialize assigns it; the scheduling and clearing methods check it
     * and only log when it is null.
     */
    private static Context m_context = null;
    private static SharedPreferences m_sPref = null;
    /**
     * Delays are in minutes. For example, 30 gives 1,800,000 ms.
     */
    private static int MINUTE = 60 * 1000;

    /**
     * The argument is cast, so a non-Context value throws ClassCastException, which is caught and
     * leaves the earlier static state unchanged. Calling again replaces the stored context.
     */
    public static void Initialize(Object context) {
        try {
            m_context = (Context)context;
            m_activityClass = Class.forName("com.galreto.engine.google.FbnPermissionsSplash");
            if (m_activityClass == null) {
                m_context = null;
            }
            if (m_context != null) {
                m_sPref = PreferenceManager.getDefaultSharedPreferences(m_context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a notification with no url or icon name, so tapping it opens m_activityClass and
     * the large icon is the app icon; the delay is in minutes.
     */
    public static void ShedulePush(String title, String description, int delay, int eventId) {
        try {
            doShedulePush(title, description, delay, eventId, null, null);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void ShedulePushOpenUrl(String title, String description, int delay, int eventId,
                                          final String url, final String largeIconRes) {
        try {
            doShedulePush(title, description, delay, eventId, url, largeIconRes);
            Log.d(TAG, "ShedulePushOpenUrl notification scheduled");
        } catch (Exception e) {
            Log.e(TAG, "ShedulePushOpenUrl error");
            e.printStackTrace();
        }
    }

    private static void doShedulePush(String title, String description, int delay, int eventId,
                                      final String url, final String largeIconRes) {
        if (m_context == null) {
            Log.e(TAG, "ShedulePush error: context is null.");
        } else {
            // The key and the value both hold the event id; ClearAll and ClearById read these
            // values back to rebuild the matching PendingIntents. commit writes synchronously, so
            // the id is stored before the alarm is set.
            final String key = "localpush" + eventId;
            SharedPreferences.Editor editor = m_sPref.edit();
            editor.putInt(key, eventId);
            editor.commit();

            Intent mainIntent = createMainIntent(url);
            // Request code 0 is used for every tap intent, and intents differ only by action, data
            // and component, so all url-less notifications share one content PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(m_context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent notificationIntent = new Intent(m_context, NotificationPublisher.class);
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, eventId);
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_CONTENT, description);
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_TITLE, title);
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_URL, url);
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ICON_LARGE, largeIconRes);
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_INTENT, contentIntent);
            // Using the event id as the request code keeps alarms for different ids apart.
            // Scheduling the same id again yields the same PendingIntent, so set replaces the
            // earlier alarm and FLAG_UPDATE_CURRENT swaps in the new extras.
            PendingIntent broadcast = PendingIntent.getBroadcast(m_context, eventId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Elapsed realtime keeps counting during sleep and ignores wall-clock changes, and the
            // WAKEUP type wakes the device. The long cast keeps large minute counts from
            // overflowing int.
            long futureInMillis = SystemClock.elapsedRealtime() + ((long) delay * MINUTE);
            AlarmManager alarmManager = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
            // On API 19 and later set is inexact, so the system may deliver the alarm somewhat
            // after futureInMillis.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, broadcast);
        }
    }

    /**
     * Reads m_context, so Initialize must have run. The tap intent is built from url the same way
     * doShedulePush builds it.
     */
    public static Notification createNotification(
            final String title,
            final String description,
            final String url,
            final String largeIconRes
    ) {
        Intent resultIntent = createMainIntent(url);
        PendingIntent contentIntent = PendingIntent.getActivity(m_context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int iconIdLarge = m_context.getApplicationInfo().icon;
        // getIdentifier returns 0 when no drawable has the given name in the app package.
        if (largeIconRes != null) {
            iconIdLarge = m_context.getResources().getIdentifier(largeIconRes, "drawable",
                    m_context.getPackageName());
        }
        Bitmap largeIcon = BitmapFactory.decodeResource(m_context.getResources(), iconIdLarge);
        // The small icon is always looked up under the fixed drawable name fbn_logo.
        int smallIcon = m_context.getResources().getIdentifier("fbn_logo", "drawable",
                m_context.getPackageName());

        Log.d(TAG, "Create notification start===========");
        // On Android 8 and later, the notification is shown only if a channel with the id "galreto"
        // exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, "galreto");
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(description);
        // This second setDefaults call replaces the first, so the defaults keep sound and lights
        // but drop vibration.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        builder.setSmallIcon(smallIcon);
        builder.setLargeIcon(largeIcon);
        builder.setContentIntent(contentIntent);
        builder.setContentInfo("FIVE-BN");
        Notification notification = builder.build();
        Log.d(TAG, "Create notification finish===========");
        return notification;
    }

    /**
     * A url gives an ACTION_VIEW intent for whatever app handles that uri; without a url, the
     * intent targets m_activityClass.
     */
    private static Intent createMainIntent(final String url) {
        Intent resultIntent;
        if (url != null) {
            resultIntent = new Intent(Intent.ACTION_VIEW);
            resultIntent.setData(Uri.parse(url));
        } else {
            resultIntent = new Intent(m_context, m_activityClass);
        }
        return  resultIntent;
    }

    /**
     * Rebuilds each stored broadcast with its id as the request code, then cancels both the alarm
     * and the PendingIntent. The rebuilt intent has no extras, and PendingIntent matching ignores
     * extras, so it still finds the one that doShedulePush created.
     */
    public static void ClearAll() {
        try {
            if (m_context == null) {
                Log.e(TAG, "ClearAll error: activity is null.");
            } else {
                Log.i(TAG, "Clearall");
                Intent notificationIntent = new Intent(m_context, NotificationPublisher.class);
                AlarmManager alarmManager = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
                Map<String, ?> prefsMap;
                prefsMap = m_sPref.getAll();
                SharedPreferences.Editor mEditor = m_sPref.edit();
                if (prefsMap != null) {
                    for (Map.Entry<String, ?> pref : prefsMap.entrySet())   {
                        // indexOf matches "localpush" anywhere in the key, not only at its start.
                        int index = pref.getKey().indexOf("localpush");
                        if (index >= 0) {
                            // The cast expects an int, as doShedulePush writes. Any other type
                            // throws ClassCastException, which is caught below before commit, so
                            // no key is removed.
                            int cid = (Integer) pref.getValue();
                            Log.i(TAG, "Clear id=" + cid);
                            PendingIntent broadcast = PendingIntent.getBroadcast(m_context, cid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager.cancel(broadcast);
                            broadcast.cancel();
                            // Removal goes through the editor, not prefsMap, and takes effect only
                            // at commit.
                            mEditor.remove(pref.getKey());
                        }
                    }
                }
                // Only the ids go: the same preferences hold the game's own settings.
                mEditor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same walk as ClearAll but acts only on keys whose stored id equals eventId. An
     * unknown id cancels nothing, and an edit with no changes is committed.
     */
    public static void ClearById(int eventId) {
        try {
            if (m_context == null) {
                Log.e(TAG, "ClearAll error: activity is null.");
            } else {
                Log.i(TAG, "Clear by id=" + eventId);
                Intent notificationIntent = new Intent(m_context, NotificationPublisher.class);
                AlarmManager alarmManager = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
                Map<String, ?> prefsMap;
                prefsMap = m_sPref.getAll();
                SharedPreferences.Editor mEditor = m_sPref.edit();
                if (prefsMap != null) {
                    for (Map.Entry<String, ?> pref : prefsMap.entrySet())   {
                        int index = pref.getKey().indexOf("localpush");
                        if (index >= 0) {
                            int cid = (Integer) pref.getValue();
                            if (cid == eventId) {
                                Log.i(TAG, "Clear id=" + cid);
                                PendingIntent broadcast = PendingIntent.getBroadcast(m_context, cid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                alarmManager.cancel(broadcast);
                                broadcast.cancel();
                                mEditor.remove(pref.getKey());
                            }
                        }
                    }
                }
                mEditor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
