/*
 * Robolectric tests for push notifications. A data message handed to FBNFirebaseMessagingService
 * becomes an alarm, while FBNLocalPush schedules, replaces and clears alarms itself. To see a
 * notification, a test fires the alarm's PendingIntent and idles the looper, so
 * NotificationPublisher posts it, and then reads it back by id. Each scheduled id is kept in
 * default shared preferences under "localpush" plus the id. FBNLocalPush holds its context
 * statically, so setup clears it, and a test must call Initialize before scheduling.
 */
package com.galreto.fbn_push_notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.galreto.TestApp;
import com.galreto.engine.google.FbnPermissionsSplash;
import com.galreto.trickydoors.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final long MINUTE = 60 * 1000;

    private AlarmManager alarms;
    private SharedPreferences prefs;
    private FBNFirebaseMessagingService service;

    @Before
    public void phone() {
        alarms = (AlarmManager) TestApp.app().getSystemService(Context.ALARM_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(TestApp.app());
        service = Robolectric.buildService(FBNFirebaseMessagingService.class).create().get();
        // Without this, a context left by an earlier test would let scheduling work before
        // Initialize.
        ReflectionHelpers.setStaticField(FBNLocalPush.class, "m_context", null);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    /**
     * Local wall-clock time the given number of minutes from now, in the format the message's
     * date-time field takes; a negative count gives a time in the past.
     */
    private static String inMinutes(long minutes) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutes * MINUTE));
    }

    /**
     * Builds a data-only message; passing a null title leaves that field out.
     */
    private void message(String title, String time, String channel) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("msg_body", "The door is open").addData("msg_local_date_time", time)
                .addData("channel_id", channel).addData("url", "https://example.org/event")
                .addData("large_icon_res_name", "app_icon");
        if (title != null) {
            message.addData("msg_title", title);
        }
        service.onMessageReceived(message.build());
    }

    /** The alarm goes off: its broadcast reaches NotificationPublisher, which posts the notification. */
    private static Notification fire(ShadowAlarmManager.ScheduledAlarm alarm, int id) throws Exception {
        alarm.operation.send();
        TestApp.idle();
        NotificationManager manager = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void dataMessageSchedulesANotificationThatOpensItsUrl() throws Exception {
        message("Daily prize", inMinutes(90), "5");

        ShadowAlarmManager.ScheduledAlarm alarm = scheduled().get(0);
        assertEquals(1, scheduled().size());
        // The trigger time is on the elapsed-realtime clock. The formatted time drops
        // milliseconds, so the delay is at most 90 minutes, and the lower bound of 88 allows for
        // time passing during the test.
        long due = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(due > 88 * MINUTE && due <= 90 * MINUTE);
        // The channel id from the message, 5, also becomes the preference value and the
        // notification id.
        assertEquals(5, prefs.getInt("localpush5", 0));

        Notification posted = fire(alarm, 5);
        assertEquals("Daily prize", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The door is open", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.fbn_logo, posted.getSmallIcon().getResId());
        // The Android channel is "galreto" here, not the message's channel id.
        assertEquals("galreto", posted.getChannelId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.org/event", tap.getDataString());
    }

    @Test
    public void pastTimeMissingFieldsOrBadChannelScheduleNothing() {
        // Each message is refused for a different reason: its time has passed, its title is
        // missing, or its channel id is not a number.
        message("Late", inMinutes(-5), "5");
        message(null, inMinutes(90), "5");
        message("Bad channel", inMinutes(90), "five");

        assertEquals(0, scheduled().size());
    }

    @Test
    public void newTokenIsSavedToBeSent() {
        service.onNewToken("token-1");

        // The token is stored with a flag saying it still needs to be sent.
        assertEquals("token-1", prefs.getString("fbn_fcm_token", ""));
        assertEquals("yes", prefs.getString("fbn_fcm_token_need_send", ""));
    }

    @Test
    public void localPushesKeepOneAlarmAnIdAndClear() throws Exception {
        FBNLocalPush.Initialize(TestApp.app());
        // Scheduling id 7 again replaces its alarm, so the two ids leave two alarms.
        FBNLocalPush.ShedulePush("Come back", "Doors await", 30, 7);
        FBNLocalPush.ShedulePush("Come back", "New doors", 60, 7);
        FBNLocalPush.ShedulePushOpenUrl("Sale", "Keys", 10, 8, "https://example.org/sale", null);
        assertEquals(2, scheduled().size());
        assertEquals(7, prefs.getInt("localpush7", 0));

        // Id 7's alarm is the later one, since its replacement asked for 60 where id 8 asked for
        // 10.
        ShadowAlarmManager.ScheduledAlarm seven = scheduled().get(0).getTriggerAtMs() > scheduled().get(1).getTriggerAtMs()
                ? scheduled().get(0) : scheduled().get(1);
        Notification posted = fire(seven, 7);
        assertEquals("New doors", posted.extras.getString(Notification.EXTRA_TEXT));
        // A local push without a URL opens the app through the permissions splash.
        assertEquals(FbnPermissionsSplash.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing one id removes both its alarm and its preference entry.
        FBNLocalPush.ClearById(7);
        assertEquals(1, scheduled().size());
        assertFalse(prefs.contains("localpush7"));
        FBNLocalPush.ClearAll();
        assertEquals(0, scheduled().size());
    }

    @Test
    public void beforeInitializeNothingIsScheduled() {
        // Before Initialize, ShedulePush logs that the context is null, and none of the three
        // calls leaves an alarm.
        FBNLocalPush.ShedulePush("Come back", "Doors await", 30, 7);
        FBNLocalPush.ClearById(7);
        FBNLocalPush.ClearAll();

        assertEquals(0, scheduled().size());
        assertTrue(TestApp.log("five-bn: fbnLocalPush").contains("ShedulePush error: context is null."));
    }
}
