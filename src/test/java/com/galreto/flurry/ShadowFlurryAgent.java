/*
 * Each intercepted static call first appends a line to received. It then forwards the call to
 * FlurryAgent's own code through the Agent reflector, whose @Direct methods run the real
 * implementation instead of coming back into this shadow. The list is static and shared across
 * tests, so callers clear it before checking. Parameter maps are recorded through their toString.
 */
package com.galreto.flurry;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Notes what reaches the real Flurry library, which then gets the call as usual. */
@Implements(value = FlurryAgent.class, isInAndroidSdk = false)
public class ShadowFlurryAgent {
    /**
     * Lines in call order: a bare event name, a name followed by its map, or "user " followed by
     * the id.
     */
    static final List<String> received = new ArrayList<>();

    @Implementation
    protected static FlurryEventRecordStatus logEvent(String name) {
        received.add(name);
        return reflector(Agent.class).logEvent(name);
    }

    @Implementation
    protected static FlurryEventRecordStatus logEvent(String name, Map<String, String> params) {
        received.add(name + " " + params);
        return reflector(Agent.class).logEvent(name, params);
    }

    @Implementation
    protected static void setUserId(String id) {
        received.add("user " + id);
        reflector(Agent.class).setUserId(id);
    }

    @ForType(FlurryAgent.class)
    interface Agent {
        @Static @Direct
        FlurryEventRecordStatus logEvent(String name);

        @Static @Direct
        FlurryEventRecordStatus logEvent(String name, Map<String, String> params);

        @Static @Direct
        void setUserId(String id);
    }
}
