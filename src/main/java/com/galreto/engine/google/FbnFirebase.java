/*
 * Static wrapper through which the game sends analytics events, user data and crash-report notes
 * to Firebase. Init stores the activity and Start uses it to get the FirebaseAnalytics instance.
 * So Init must run before Start, and Start before any event, user ID or property call, because
 * those use the instance without a null check. The Crashlytics methods fetch their own instance on
 * each call and depend on neither Init nor Start.
 */
package com.galreto.engine.google;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FbnFirebase {
    private static final String TAG = "gamestudio: FbnFirebase";
    private static Activity appActivity;
    private static String userId;

    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void Init(Activity activity) {
        appActivity = activity;
    }

    public static void Start(String user_id) {
        try {
            Log.v(TAG, "Firebase Start userId=" + user_id);
            userId = user_id;

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(appActivity);
            mFirebaseAnalytics.setUserId(userId);

        } catch (Exception e) {
            Log.e(TAG, "FirebaseStart exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void LogEventParams(String eventName, String params) {
        Bundle bundle = new Bundle();

        // params holds alternating keys and values split on '|'. For example, "level|3|mode|hard"
        // gives level=3 and mode=hard. A trailing key with no value is dropped: for "a|1|b", i
        // reaches 3, which is not below the length 3. Every value is stored as a string.
        String[] arrParams = params.split("\\|");
        for (int i = 0; i < arrParams.length; i++) {
            String key = arrParams[i];
            ++i;
            if (i < arrParams.length) {
                String value = arrParams[i];
                bundle.putString(key, value);
            }
        }

        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public static void LogEvent(String eventName) {
        Bundle bundle = new Bundle();
        // An event sent without parameters still carries value set to "1".
        bundle.putString("value", "1");
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public static void SetUserId(String userId) {
        mFirebaseAnalytics.setUserId(userId);
    }

    public static void SetUserProperty(String propertyName, String propertyValue) {
        mFirebaseAnalytics.setUserProperty(propertyName, propertyValue);
    }


    public static void CrashlyticsLog(String message){
        FirebaseCrashlytics.getInstance().log(message);
    }
    public static void CrashlyticsSetCustomKey(String key, String value){
        FirebaseCrashlytics.getInstance().setCustomKey(key,value);
    }
    public static void CrashlyticsSetCustomKey(String key, int value){
        FirebaseCrashlytics.getInstance().setCustomKey(key,value);
    }
    public static void CrashlyticsSetCustomKey(String key, double value){
        FirebaseCrashlytics.getInstance().setCustomKey(key,value);
    }
    public static void CrashlyticsSetCustomKey(String key, float value){
        FirebaseCrashlytics.getInstance().setCustomKey(key,value);
    }
    public static void CrashlyticsSetCustomKey(String key, long value){
        FirebaseCrashlytics.getInstance().setCustomKey(key,value);
    }
}
