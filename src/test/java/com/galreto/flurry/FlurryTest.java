/*
 * Checks that FbnFlurry drops events sent before Start. After Start, events, parameter maps and
 * user ids reach FlurryAgent, as ShadowFlurryAgent records them. The trailing "c" with no value is
 * left out of the map, and both SetUserId and setUserID end in setUserId.
 */
package com.galreto.flurry;

import static org.junit.Assert.assertEquals;

import com.galreto.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlurryTest {

    @Test
    public void eventsReachFlurryOnlyAfterStart() {
        TestApp.start();
        // The recorded list is static, so calls left from earlier tests are cleared first.
        ShadowFlurryAgent.received.clear();

        FbnFlurry.LogEvent("early");
        FbnFlurry.LogEventParams("early", "a|1");
        FbnFlurry.Start("idfa", "player");
        FbnFlurry.LogEvent("level_up");
        FbnFlurry.LogEventParams("win", "a|1|b|2|c");
        FbnFlurry.SetUserId("user-7");
        FbnFlurry.setUserID("user-8");
        assertEquals(Arrays.asList("level_up", "win {a=1, b=2}", "user user-7", "user user-8"), ShadowFlurryAgent.received);
    }
}
