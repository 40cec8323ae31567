/*
 * Checks that FbnFirebase calls reach analytics and crash reporting with their arguments, by
 * comparing the lines logged under each tag in order. The parameter strings are split on "|" into
 * key-value pairs: "door|3|mode|hard" gives two pairs, and a trailing key with no value, as in
 * "a|1|b", is dropped. LogEvent with no parameters adds value=1, and Start sets the user id.
 * Custom keys of each numeric type come out in plain decimal form.
 */
package com.galreto.engine.google;

import static org.junit.Assert.assertEquals;

import com.galreto.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {

    @Test
    public void analyticsAndCrashReportingGetWhatTheEngineSends() {
        TestApp.start();

        FbnFirebase.Start("player-1");
        FbnFirebase.LogEvent("level_up");
        FbnFirebase.LogEventParams("win", "door|3|mode|hard");
        FbnFirebase.LogEventParams("lose", "a|1|b");
        FbnFirebase.SetUserId("player-2");
        FbnFirebase.SetUserProperty("tier", "gold");
        assertEquals(Arrays.asList("setUserId player-1", "logEvent level_up value=1", "logEvent win door=3 mode=hard",
                "logEvent lose a=1", "setUserId player-2", "setUserProperty tier=gold"),
                TestApp.log("FirebaseAnalyticsStandIn"));

        FbnFirebase.CrashlyticsLog("opened door");
        FbnFirebase.CrashlyticsSetCustomKey("room", "hall");
        FbnFirebase.CrashlyticsSetCustomKey("doors", 3);
        FbnFirebase.CrashlyticsSetCustomKey("ratio", 0.25d);
        FbnFirebase.CrashlyticsSetCustomKey("speed", 1.5f);
        FbnFirebase.CrashlyticsSetCustomKey("time", 9000000000L);
        // Only the last six lines are compared, so lines logged under this tag before these calls
        // do not matter.
        java.util.List<String> crash = TestApp.log("CrashlyticsStandIn");
        assertEquals(Arrays.asList("log opened door", "setCustomKey room=hall", "setCustomKey doors=3",
                "setCustomKey ratio=0.25", "setCustomKey speed=1.5", "setCustomKey time=9000000000"),
                crash.subList(crash.size() - 6, crash.size()));
    }
}
