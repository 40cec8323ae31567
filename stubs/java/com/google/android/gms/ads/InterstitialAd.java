/* Stand-in for the Google Mobile Ads 19 API, which no registry here serves: see README. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** Loads a blank interstitial; showing it closes it at once. */
public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i(MobileAds.TAG, "load interstitial " + adUnitId);
        MobileAds.later(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i(MobileAds.TAG, "show interstitial " + adUnitId);
        loaded = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
