package com.galreto.trickydoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.internal.CallbackManagerImpl;
import com.galreto.TestApp;
import com.galreto.engine.FbnHelper;
import com.galreto.engine.google.FbnPermissionsSplash;
import com.galreto.facebook.FbnFacebook;
import com.galreto.fbn_push_notifications.FBNLocalPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchWithStorageGrantedStartsEverySubsystem() {
        MainActivity game = TestApp.start().get();

        assertEquals(game.getPackageName(), FbnHelper.GetPackageName());
        assertTrue(TestApp.log("androidsoundlib").contains(
                "FbnAudioManger FbnAudioManager(com.galreto.trickydoors, 10001, true)"));
        assertTrue(TestApp.log("CrashlyticsStandIn").contains("setCrashlyticsCollectionEnabled true"));
        assertTrue(TestApp.engine().contains("cppInitializedCallback success=true"));
    }

    @Test
    public void splashWithStorageGrantedClearsLocalPushesStartsTheGameActivityAndFinishes() {
        FBNLocalPush.Initialize(TestApp.app());
        FBNLocalPush.ShedulePush("Come back", "Doors await", 30, 7);
        TestApp.newProcess();
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FbnPermissionsSplash splash = TestApp.launchSplash().get();
        AlarmManager alarms = (AlarmManager) splash.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.galreto.trickydoors.Game", next.getAction());
        assertEquals(MainActivity.class.getName(),
                TestApp.app().getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void obbFileStartsTheGameWithoutAskingAndGivesTheSoundVersion() throws Exception {
        TestApp.device();
        // A patch file alone gives no version, so the default stays.
        new ZipOutputStream(new FileOutputStream(
                new File(TestApp.app().getObbDir(), "patch.10010.com.galreto.trickydoors.obb"))).close();
        TestApp.start();
        assertTrue(TestApp.log("androidsoundlib").contains(
                "FbnAudioManger FbnAudioManager(com.galreto.trickydoors, 10001, true)"));
        new ZipOutputStream(new FileOutputStream(
                new File(TestApp.app().getObbDir(), "main.10010.com.galreto.trickydoors.obb"))).close();

        FbnPermissionsSplash splash = TestApp.launchSplash().get();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertTrue(splash.isFinishing());

        TestApp.start();
        assertTrue(TestApp.log("androidsoundlib").contains(
                "FbnAudioManger FbnAudioManager(com.galreto.trickydoors, 10010, true)"));
    }

    @Test
    public void withoutStorageTheSplashAsksAndARefusalShowsTheDialog() {
        FbnPermissionsSplash splash = TestApp.launchSplash().get();
        assertFalse(splash.isFinishing());

        TestApp.answerPrompt(splash, PackageManager.PERMISSION_DENIED);
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Try again", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Tricky Doors", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(splash.getString(R.string.permission_denied_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Try again asks again; granted then, the game starts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        TestApp.answerPrompt(splash, PackageManager.PERMISSION_GRANTED);
        assertEquals("com.galreto.trickydoors.Game", shadowOf(splash).getNextStartedActivity().getAction());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void emptyPermissionResultLeavesTheSplashOpen() {
        FbnPermissionsSplash splash = TestApp.launchSplash().get();
        splash.onRequestPermissionsResult(FbnPermissionsSplash.MY_WRITE_EXTERNAL_STORAGE, new String[0], new int[0]);

        assertNull(ShadowAlertDialog.getLatestDialog());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void backIsSwallowedResultsReachFacebookAndDestroyEndsBilling() {
        ActivityController<MainActivity> controller = TestApp.start();
        MainActivity game = controller.get();

        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(game.isFinishing());

        AtomicInteger results = new AtomicInteger();
        CallbackManager callbacks = ReflectionHelpers.getStaticField(FbnFacebook.class, "callbackManager");
        ((CallbackManagerImpl) callbacks).registerCallback(77, (resultCode, data) -> results.incrementAndGet() > 0);
        game.startActivityForResult(new Intent("pick"), 77);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), -1, new Intent());
        assertEquals(1, results.get());

        controller.pause().stop().destroy();
        assertTrue(TestApp.log("BillingStandIn").contains("endConnection"));
    }
}
