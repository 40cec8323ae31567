/*
 * Drives FbnHelper and FbnNativeActivity the way the engine would, then checks the engine lines,
 * logs, intents, views, files and preferences that result. Most tests first start the app on the
 * simulated phone that TestApp provides. The device-id, recursive-delete and
 * uninitialised-preference tests set up only what they need.
 */
package com.galreto.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.galreto.TestApp;
import com.galreto.engine.google.FbnNativeActivity;
import com.galreto.trickydoors.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {

    @Test
    public void softKeyboardSendsTypedTextAndDeletionsToTheEngine() {
        MainActivity game = TestApp.start().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        InputMethodManager ime = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);

        FbnHelper.setText("door");
        FbnHelper.showSoftKeyboard();
        TestApp.idle();
        // showSoftKeyboard adds the field as the second child of the content view, holding the
        // text that was set before it.
        FbnEditText field = (FbnEditText) content.getChildAt(1);
        assertEquals("door", field.getText().toString());
        assertTrue(field.hasFocus());
        assertTrue(shadowOf(ime).isSoftInputVisible());

        int from = TestApp.engine().size();
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("k", 1);
        // A request to delete two characters before the cursor becomes two deleteLastSymbol calls.
        keyboard.deleteSurroundingText(2, 0);
        keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // Only the key-down of DEL deletes; the key-up is consumed without an engine call, which
        // makes three deletions in all.
        keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        // A hardware key types its character; shift has none and types nothing.
        field.onKey(field, KeyEvent.KEYCODE_D, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
        field.onKey(field, KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        assertEquals(Arrays.asList("stringFromSoftKeyboard text=k", "deleteLastSymbol", "deleteLastSymbol",
                "deleteLastSymbol", "stringFromSoftKeyboard text=d"), TestApp.engineSince(from));

        FbnHelper.hideSoftKeyboard();
        TestApp.idle();
        // Hiding the keyboard removes the field again, leaving one child.
        assertEquals(1, content.getChildCount());
        assertFalse(shadowOf(ime).isSoftInputVisible());
    }

    @Test
    public void advertisingIdFallsBackToAndroidIdAndReachesEngineAndCrashReporting() throws Exception {
        TestApp.start();
        // With no Play services the advertising id falls back to ANDROID_ID, which arrives through
        // background work, so the test waits for it.
        TestApp.awaitEngine("reciveIDFAAsync idfa=" + TestApp.ANDROID_ID);

        assertTrue(TestApp.engine().contains("reciveIDFAAsync idfa=" + TestApp.ANDROID_ID));
        // The id is also saved in the IDFA preference, passed to crash reporting as the user id,
        // and returned by getIDFA.
        assertEquals(TestApp.ANDROID_ID, FbnHelper.getSharedPrefValue("IDFA"));
        assertTrue(TestApp.log("CrashlyticsStandIn").contains("setUserId " + TestApp.ANDROID_ID));
        assertEquals(TestApp.ANDROID_ID, FbnNativeActivity.getIDFA());
    }

    @Test
    public void advertisingIdIsAnsweredFromThePreferenceWithoutALookup() {
        TestApp.start();
        // newProcess clears the cached id, so the answer has to come from the preference.
        TestApp.newProcess();
        FbnHelper.setSharedPrefValue("IDFA", "saved-id");

        assertEquals("saved-id", FbnNativeActivity.getIDFA());
        // No lookup was started, since _getIDFA stays null.
        assertNull(ReflectionHelpers.getStaticField(FbnNativeActivity.class, "_getIDFA"));
    }

    @Test
    public void deviceFactsDescribeThePhone() {
        MainActivity game = TestApp.start().get();

        // The version reads as ANDROID followed by an API level, here 35.
        assertEquals("ANDROID 35", FbnHelper.getApiVersion());
        assertEquals(System.getProperty("os.arch"), FbnHelper.getArchitecture());
        // The total memory is the 3 GiB that TestApp.device set, given as a decimal string.
        assertEquals(Long.toString(TestApp.MEMORY), FbnHelper.getMemTotal());
        assertEquals(Integer.toString(game.getResources().getDisplayMetrics().densityDpi), FbnHelper.getPPI());
        assertEquals(Float.toString(game.getResources().getDisplayMetrics().density), FbnHelper.getLogicalPPI());
        assertEquals(game.getResources().getDisplayMetrics().widthPixels, FbnHelper.GetScreenWidth());
        assertEquals(game.getResources().getDisplayMetrics().heightPixels, FbnHelper.GetScreenHeight());
        assertTrue(FbnHelper.GetDeviceScreenDiagonal() > 0);
        // On this screen the four safe-area insets add up to 0.
        assertEquals(0, FbnHelper.GetInterfaceSafeAreaLeft() + FbnHelper.GetInterfaceSafeAreaRight()
                + FbnHelper.GetInterfaceSafeAreaTop() + FbnHelper.GetInterfaceSafeAreaBottom());
        assertEquals("com.galreto.trickydoors", FbnHelper.GetPackageName());
        assertTrue(FbnHelper.isNetworkAvailable());
    }

    @Test
    public void deviceIdCapitalisesTheMakerAndNamesItOnce() {
        // The maker is capitalised and put in front of a model that does not start with it.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "acme");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "x-1 pro");
        assertEquals("Acme x-1 pro", FbnHelper.getDeviceID());

        ReflectionHelpers.setStaticField(Build.class, "MODEL", "acme phone z1");
        // A model that already starts with the maker is used alone, with each word capitalised.
        assertEquals("Acme Phone Z1", FbnHelper.getDeviceID());

        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Acme Z1");
        // The maker check is case-sensitive: a model starting with Acme does not match acme, so
        // the maker is added again.
        assertEquals("Acme Acme Z1", FbnHelper.getDeviceID());
    }

    @Test
    public void storageAndSettingsPointIntoTheApp() {
        MainActivity game = TestApp.start().get();

        FbnHelper.setSharedPrefValue("level", "7");
        assertEquals("7", FbnHelper.getSharedPrefValue("level"));
        String telemetry = FbnHelper.getTelemetryId();
        // The telemetry id is 36 characters long and is kept, so a second call returns the same
        // value.
        assertEquals(36, telemetry.length());
        assertEquals(telemetry, FbnHelper.getTelemetryId());
        assertEquals(game.getFilesDir().getAbsolutePath(), FbnHelper.getPrivateWritablePath());
        // The public path is the app's folder under Android/data of the external storage.
        assertEquals(Environment.getExternalStorageDirectory() + "/Android/data/com.galreto.trickydoors",
                FbnHelper.getPublicWritablePath());
        assertEquals(game.getObbDir().getAbsolutePath(), FbnHelper.getObbLocationPath());
        assertEquals(game.getPackageResourcePath(), FbnHelper.getResourcesLocationDir());
        assertNotNull(FbnHelper.getAssetManager());
    }

    @Test
    public void publicPathKeepsItsLastValueWhileStorageIsNotMounted() {
        TestApp.start();
        String mounted = FbnHelper.getPublicWritablePath();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(new File("/elsewhere").toPath());
        // With storage unmounted the path is not recomputed and keeps its last value, even though
        // the directory has moved.
        assertEquals(mounted, FbnHelper.getPublicWritablePath());
    }

    @Test
    public void recursiveDeleteRemovesNestedFolders() throws Exception {
        File root = new File(TestApp.app().getFilesDir(), "a");
        new File(root, "b/c").mkdirs();
        new File(root, "b/c/file.txt").createNewFile();
        new File(root, "top.txt").createNewFile();

        // Deletes files at several depths and then the root folder itself.
        FbnHelper.recursiveDelete(root);
        assertFalse(root.exists());
    }

    @Test
    public void preferencesBeforeInitAreEmptyAndNotWritten() {
        // With no activity the preferences cannot be reached, so writes are dropped and reads
        // return the empty string.
        ReflectionHelpers.setStaticField(FbnHelper.class, "appActivity", null);

        FbnHelper.setSharedPrefValue("IDFA", "x");
        assertEquals("", FbnHelper.getSharedPrefValue("IDFA"));
    }

    @Test
    public void actionsOpenScreensAndShowTheDialog() throws Exception {
        MainActivity game = TestApp.start().get();

        assertTrue(FbnHelper.openURL("https://example.org/help"));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());

        assertTrue(FbnHelper.SendMail("Hi", "<b>Body</b>", "a@example.org"));
        // SendMail wraps its send intent in a chooser, so the mail intent is read from the
        // chooser's EXTRA_INTENT.
        Intent mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("a@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // HTML in the body is reduced to its text, so <b>Body</b> arrives as Body.
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        // ShowDialog takes the message first and the title second.
        FbnHelper.ShowDialog("Saved", "Game");
        TestApp.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        assertEquals("Game", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // The positive button closes the dialog.
        assertFalse(dialog.isShowing());

        FbnHelper.hideVirtualButton();
        assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        File screenshot = new File(game.getExternalFilesDir(null), "last_screen.jpg");
        FbnHelper.takeScreenshot();
        // The screenshot is written by background work, so the test polls until the file exists.
        TestApp.await(screenshot::exists);
        assertTrue(screenshot.length() > 0);
        FbnHelper.TestMethod();
        assertTrue(TestApp.log("gamecore:java").contains("gamecore: test method"));
    }

    @Test
    public void obbAssetsAndPackagesAnswerTheEngine() throws Exception {
        MainActivity game = TestApp.start().get();

        // An empty file named in the main OBB pattern, placed in the app's OBB folder.
        File obb = new File(game.getObbDir(), "main.10010.com.galreto.trickydoors.obb");
        obb.createNewFile();
        FbnNativeActivity.mountObbJNI(obb.getPath());
        TestApp.idle();
        // Once the looper has run the mount, sObbPath holds the mounted file's path.
        assertEquals(obb.getPath(), FbnNativeActivity.sObbPath);
        FbnNativeActivity.getMountedObbPathJNI();
        // These two are called only for their effects; nothing is asserted about their results.
        FbnNativeActivity.isMountCallbackHappend();

        // The fbndata asset folder holds exactly these two files, listed in this order.
        assertEquals(Arrays.asList("click.wav", "music.wav"), Arrays.asList(FbnNativeActivity.getListOfAssetsJNI("fbndata")));
        assertEquals(Environment.getExternalStorageDirectory() + "/Pictures", FbnNativeActivity.getAbsPathPicturesJNI());
        assertTrue(game.isPackageExisted("com.galreto.trickydoors"));
        assertFalse(game.isPackageExisted("com.example.none"));

        FbnNativeActivity.androidBillingInitialize("key", true);
        assertTrue(TestApp.log("gamestudio:java").contains(
                "androidBillingInitialize - com.galreto.android_billing.FBNAndroidBilling class does not exist"));
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // The TRIM_MEMORY_UI_HIDDEN level is logged by name.
        assertTrue(TestApp.log("gamestudio:java").contains("INFO: TRIM_MEMORY_UI_HIDDEN"));
    }
}
