/* Stand-in for Firebase Crashlytics, which no registry here serves at a fitting version: see README. */
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * A plain crash-reporting stand-in: each call is written to the Android log under one tag.
 */
public final class FirebaseCrashlytics {
    private static final String TAG = "CrashlyticsStandIn";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "setCrashlyticsCollectionEnabled " + enabled);
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    public void log(String message) {
        Log.i(TAG, "log " + message);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }

    public void setCustomKey(String key, int value) {
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }

    public void setCustomKey(String key, double value) {
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }

    public void setCustomKey(String key, float value) {
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }

    public void setCustomKey(String key, long value) {
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }
}
