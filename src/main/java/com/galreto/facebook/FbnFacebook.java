package com.galreto.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

/**
 * Static wrappers around the Facebook SDK. The app id comes from the manifest's
 * com.facebook.sdk.ApplicationId meta-data.
 */
public class FbnFacebook {
    private static final String TAG = "five-bn: FbnFacebook";
    private static Activity appActivity;
    private static CallbackManager callbackManager;

    public static void Init(Activity activity) {
        appActivity = activity;
        try {
            FacebookSdk.sdkInitialize(appActivity.getApplicationContext());
            AppEventsLogger.activateApp(appActivity.getApplication());
            callbackManager = CallbackManager.Factory.create();
        } catch (Exception e) {
            Log.e(TAG, "Facebook Init exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Hands an activity result to the SDK, which passes it on to the callbacks registered with it.
     */
    public static void GetActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
