/*
 * Receives Firebase Cloud Messaging callbacks and turns data messages into delayed local
 * notifications. onMessageReceived passes a non-empty data map to handleMessageDataPayload. That
 * method reads the title, body, target local time, channel id, url and large icon name, works out
 * the minutes until that time, and asks FBNLocalPush to schedule the notification. onNewToken
 * stores each new registration token in the default shared preferences, along with a flag marking
 * it as still to be sent. Each callback catches its own exceptions, so a bad message or a failed
 * write is only logged.
 */
package com.galreto.fbn_push_notifications;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class FBNFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "five-bn: FCM";
    private static final String sendTokenURL = "https://push.example/customers/save_fcm_token.php";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.

            Map<String, String> params = remoteMessage.getData();
            // Messages that carry only a notification part have an empty data map and are ignored
            // here.
            if (params.size() > 0 ) {
                handleMessageDataPayload(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a new token is generated; the token is stored in preferences.
     */
    @Override
    public void onNewToken(String token) {
        Log.v(TAG, "New token: " + token);

        try {
            Log.d(TAG, "Refreshed token: " + token);
            saveTokenToPreferences(token);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle data into a message.
     */
    private void handleMessageDataPayload(final Map<String,String> dataPayload) {
        try {
            String title = dataPayload.get("msg_title");
            String body = dataPayload.get("msg_body");
            String msg_local_date_time = dataPayload.get("msg_local_date_time");
            String channelId = dataPayload.get("channel_id");
            String url = dataPayload.get("url");
            String largeIconResName = dataPayload.get("large_icon_res_name");

            if (title != null && body != null && msg_local_date_time != null && dataPayload != null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The pattern parses in the device's default time zone, so the time is read as
                // device local time; a string that does not match throws ParseException, which is
                // logged below.
                Date eventDate = simpleDateFormat.parse(msg_local_date_time);
                Calendar calendar = Calendar.getInstance();
                Date nowDate = calendar.getTime();
                // A missing or non-numeric channel_id throws here, and nothing is scheduled. The
                // value becomes the event id, so a later message with the same id replaces the
                // pending alarm.
                int channel_id = Integer.parseInt(channelId);
                // delay in minutes
                long delay = (eventDate.getTime() - nowDate.getTime()) / 1000 / 60;
                // Integer division truncates: an event 90 seconds ahead gives 1 minute, while one
                // 50 seconds ahead gives 0 and is dropped, just like an event already in the past.
                if (delay > 0) {
                    // This sets the static context that FBNLocalPush needs; without it, scheduling
                    // only logs an error.
                    FBNLocalPush.Initialize(getApplicationContext());
                    FBNLocalPush.ShedulePushOpenUrl(title, body, (int) delay, channel_id, url, largeIconResName);
                } else {
                    Log.d(TAG, "handleMessageDataPayload wrong datetime");
                }
            } else {
                Log.e(TAG, "handleMessageDataPayload - invalid data payload");
            }
        } catch(Exception e) {
            Log.d(TAG, "handleMessageDataPayload error");
            e.printStackTrace();
        }
        Log.d(TAG, "handleMessageDataPayload done");
    }

    /**
     * Save firebase token(registration id) to shared preferences.
     */
    private void saveTokenToPreferences(final String token) {
        Log.d(TAG, "save token to preference");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings.edit().putString("fbn_fcm_token", token).apply();
        // Each apply writes asynchronously; both keys go to the same default preferences file.
        settings.edit().putString("fbn_fcm_token_need_send", "yes").apply();
    }
}
