package com.galreto.trickydoors;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galreto.TestApp;
import com.galreto.engine.google.FbnPermissionsSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start run (README: mvn -B test -Dtest=AppStart), kept out of the default test run: the host's
 * part of a phone and no more. The user taps the launcher icon, grants storage on the prompt, and
 * the splash's intent opens the game; the Android log, the engine's calls among it, is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        FbnPermissionsSplash splash = TestApp.launchSplash().get();
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestApp.answerPrompt(splash, PackageManager.PERMISSION_GRANTED);

        Intent game = shadowOf(splash).getNextStartedActivity();
        System.out.println("=== splash sent " + game + ", finishing=" + splash.isFinishing());
        Robolectric.buildActivity(MainActivity.class, game).setup();
        TestApp.idle();
        System.out.println("=== the engine received: " + TestApp.engine());
    }
}
