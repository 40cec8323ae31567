/*
 * Static bridge between native game code and the Google Mobile Ads rewarded and interstitial ads.
 * setActivity must run before initialize, because SDK setup, ad creation and UI-thread posting all
 * use the stored Activity. initialize records the two unit IDs and, once the SDK reports ready,
 * starts loading one rewarded and one interstitial ad and calls the native onInitializedAdMob.
 * Load, close and reward events go to the native methods, and each ad is reloaded after it is
 * closed.
 */
package com.galreto.videoads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class FbnVideoAds {
    private final static String TAG = "five-bn:AdMob";

    public static Activity _activity;

    private static RewardedAd _rewardedAd;
    private static String _rewardedUnitID;
    private static InterstitialAd _interstitialAd;
    private static String _interstitialUnitID;
    /**
     * Reward amount of the most recently loaded rewarded ad; 0 until the first load succeeds.
     */
    private static int _rewardAmount;

    /**
     * Implemented in native code; these methods report ad events back to it.
     */
    public native static void onInitializedAdMob();
    public native static void onLoadAdMobInterstitial();
    public native static void onClosedAdMobInterstitial();
    public native static void onLoadAdMobRewarded();
    public native static void onRewardAdMob(int coinssReward);

    public static void initialize(String rewardedUnitID, String interstitialUnitID) {
        _rewardedUnitID = rewardedUnitID;
        _interstitialUnitID = interstitialUnitID;
        // Clearing both ads means a second initialize builds a new interstitial object rather than
        // reusing the old one.
        _rewardedAd = null;
        _interstitialAd = null;
        _rewardAmount = 0;

        MobileAds.initialize(_activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d(TAG, "onInitializationComplete: " + initializationStatus.toString());
                // Loading starts only after the SDK finishes initializing; the rewarded ad object
                // is stored at once even though it is not loaded yet.
                _rewardedAd = createAndLoadRewardedAd();
                createAndLoadInterstialAd();
                onInitializedAdMob();
            }
        });
    }

    public static void setActivity(Activity activity){ _activity = activity; }

    public static int getRewardAmount(){
        return _rewardAmount;
    }

    public static void showRewardedAd() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When no loaded ad exists the call only logs, so native code gets no reward event
                // in that case.
                if (_rewardedAd != null && _rewardedAd.isLoaded()) {
                    RewardedAdCallback adCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            // Ad opened.
                            Log.d(TAG, "onRewardedAdOpened: success");
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            // Ad closed.
                            Log.d(TAG, "onRewardedAdClosed: success");
                            // A rewarded ad can be shown only once, so a new one is created and
                            // loaded after each close.
                            _rewardedAd = createAndLoadRewardedAd();
                        }

                        // The earned amount comes from the reward item and is passed straight to
                        // native code.
                        @Override
                        public void onUserEarnedReward(RewardItem reward) {
                            // User earned reward.
                            onRewardAdMob(reward.getAmount());
                            Log.d(TAG, "onUserEarnedReward: reward=" + reward.getAmount());

                         }

                        @Override
                        public void onRewardedAdFailedToShow(AdError adError) {
                            // Ad failed to display
                            Log.e(TAG, "onRewardedAdFailedToShow: " + adError.getMessage());
                        }
                    };
                    _rewardedAd.show(_activity, adCallback);
                } else {
                    Log.d(TAG, "The rewarded ad wasn't loaded yet.");
                }
            }
        });
    }

    private static void showInterstitialAd(){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing happens before initialize has created the interstitial; an unloaded one
                // only logs.
                if (_interstitialAd != null) {
                    if (_interstitialAd.isLoaded()) {
                        _interstitialAd.show();
                    } else {
                        Log.d(TAG, "The interstitial wasn't loaded yet.");
                    }
                }
            }
        });
    }

    private static RewardedAd createAndLoadRewardedAd() {
        // The ad object is built on the calling thread while its load request is posted to the UI
        // thread, so the returned ad is not loaded yet and showRewardedAd checks isLoaded.
        final RewardedAd rewardedAd = new RewardedAd(_activity, _rewardedUnitID);
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                        // On load, the reward amount is cached for getRewardAmount before native
                        // code is told a rewarded ad is ready.
                        @Override
                        public void onRewardedAdLoaded() {
                            // Ad successfully loaded.
                            _rewardAmount = rewardedAd.getRewardItem().getAmount();
                            onLoadAdMobRewarded();
                            Log.d(TAG, "onRewardedLoad: successful");
                        }

                        // A failed load is only logged with no retry; a new rewarded ad is created
                        // only after a close or a new initialize.
                        @Override
                        public void onRewardedAdFailedToLoad(LoadAdError adError) {
                            // Ad failed to load.
                            Log.e(TAG, "onRewardedAdFailedToLoad: " + adError.getResponseInfo());
                        }
                    };
                    rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
                }
                catch(Exception e) {
                    Log.e(TAG, "onRewardedAd: callback error");
                    e.printStackTrace();
                }
            }
        });

        return rewardedAd;
    }

    private static void createAndLoadInterstialAd(){
        // The interstitial object is created once; later calls reuse it and only send a new load
        // request.
        if(_interstitialAd == null) {
            _interstitialAd = new InterstitialAd(_activity);
            _interstitialAd.setAdUnitId(_interstitialUnitID);
            _interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    onLoadAdMobInterstitial();
                    Log.d(TAG, "onInstertitialLoad: successful");
                }
                @Override
                public void onAdFailedToLoad(LoadAdError adError){
                    Log.e(TAG, "onAdFailedToLoad: " + String.format(
                            "domain: %s, code: %d, message: %s",
                            adError.getDomain(), adError.getCode(), adError.getMessage()));
                }
                @Override
                public void onAdClosed() {
                    // Reloading starts before native code hears of the close, so the next
                    // interstitial is already being requested.
                    createAndLoadInterstialAd();
                    onClosedAdMobInterstitial();
                    Log.d(TAG, "onAdClosed: successful");
                }
            });
        }
        // Reached on every call, so it also reloads the existing interstitial after a close.
        AdRequest adRequest = new AdRequest.Builder().build();
        _interstitialAd.loadAd(adRequest);
    }
}
