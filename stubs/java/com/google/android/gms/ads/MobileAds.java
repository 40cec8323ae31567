/* Stand-in for the Google Mobile Ads 19 API, which no registry here serves: see README. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * A plain ad-service stand-in: initialising always completes, every load succeeds with a blank ad.
 * Answers come later on the main thread, never from inside the call.
 */
public class MobileAds {
    static final String TAG = "MobileAdsStandIn";

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        Log.i(TAG, "initialize");
        later(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }

    static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
