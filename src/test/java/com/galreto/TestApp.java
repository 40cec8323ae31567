package com.galreto;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.galreto.engine.google.FbnPermissionsSplash;
import com.galreto.trickydoors.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Starts the app as a phone would and reads what the engine stand-in received. */
public final class TestApp {

    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    public static final long MEMORY = 3L << 30;
    private static Application deviceOf;

    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new process: the app's statics start empty again, as the sandbox keeps them between tests.
     */
    public static void newProcess() {
        Object sounds = ReflectionHelpers.getStaticField(com.galreto.soundlib.fbnAndroidSounds.class, "Instanse");
        ReflectionHelpers.setField(sounds, "fam", null);
        ReflectionHelpers.setStaticField(com.galreto.android_billing_v3.FBNBillingClient.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(com.galreto.engine.google.FbnNativeActivity.class, "IDFA", "");
        ReflectionHelpers.setStaticField(com.galreto.engine.google.FbnNativeActivity.class, "_getIDFA", null);
        ReflectionHelpers.setStaticField(com.galreto.fbn_push_notifications.FBNLocalPush.class, "m_context", null);
    }

    /** Taps the launcher icon with storage granted and follows the splash into the game. */
    public static ActivityController<MainActivity> start() {
        newProcess();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FbnPermissionsSplash splash = launchSplash().get();
        Intent game = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, game).setup();
        idle();
        return controller;
    }

    /**
     * The phone: mounted external storage, an ANDROID_ID, 3 GiB of memory and no Play services
     * (their advertising-id service cannot be bound); set once a test.
     */
    public static void device() {
        if (deviceOf == app()) {
            return;
        }
        deviceOf = app();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The external storage folder outlives a test here: a new phone's is empty.
        Path storage = ShadowEnvironment.addExternalDir("sdcard").toPath();
        try (Stream<Path> files = Files.walk(storage)) {
            files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(storage)).forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = MEMORY;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    public static ActivityController<FbnPermissionsSplash> launchSplash() {
        device();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(FbnPermissionsSplash.class, launcher).setup();
    }

    /** The user answers the permission prompt that the splash opened. */
    public static void answerPrompt(FbnPermissionsSplash splash, int result) {
        Intent prompt = shadowOf(splash).getNextStartedActivity();
        shadowOf(splash).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until background work has brought about a condition, 10 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        idle();
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    public static void awaitEngine(String line) throws InterruptedException {
        await(() -> engine().contains(line));
    }

    /** The lines logged under a tag, in order; "Game" is what the engine received. */
    public static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    public static List<String> engine() {
        return log("Game");
    }

    /** What the engine received from a line on, less the advertising id that arrives on its own. */
    public static List<String> engineSince(int from) {
        List<String> lines = engine();
        lines = lines.subList(from, lines.size());
        lines.removeIf(l -> l.startsWith("reciveIDFAAsync"));
        return lines;
    }
}
