/* Stand-in for the Google Mobile Ads 19 API, which no registry here serves: see README. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * A blank rewarded ad carrying one reward item. Showing it reports opened, the reward earned and
 * closed, in that order; a shown ad is no longer loaded. Loads fail with no fill, and no response
 * info, only while a test's own call has set noFill.
 */
public class RewardedAd {
    private static final String TAG = "MobileAdsStandIn";
    private static final int REWARD_AMOUNT = 10;
    public static boolean noFill = false;

    private final String adUnitId;
    private boolean loaded = false;
    private final RewardItem rewardItem = new RewardItem() {
        @Override
        public int getAmount() {
            return REWARD_AMOUNT;
        }

        @Override
        public String getType() {
            return "coins";
        }
    };

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        Log.i(TAG, "load rewarded " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (noFill) {
                    callback.onRewardedAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads", null));
                    return;
                }
                loaded = true;
                callback.onRewardedAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public RewardItem getRewardItem() {
        return rewardItem;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        Log.i(TAG, "show rewarded " + adUnitId);
        loaded = false;
        callback.onRewardedAdOpened();
        Log.i(TAG, "reward " + REWARD_AMOUNT + " " + rewardItem.getType());
        callback.onUserEarnedReward(rewardItem);
        callback.onRewardedAdClosed();
    }
}
