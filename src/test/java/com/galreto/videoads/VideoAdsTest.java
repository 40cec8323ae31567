package com.galreto.videoads;

import static org.junit.Assert.assertEquals;

import com.galreto.TestApp;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {

    @Test
    public void adsLoadShowAndRewardThroughTheEngine() {
        TestApp.start();
        int from = TestApp.engine().size();

        FbnVideoAds.initialize("rewarded-unit", "interstitial-unit");
        TestApp.idle();
        assertEquals(Arrays.asList("onInitializedAdMob", "onLoadAdMobRewarded", "onLoadAdMobInterstitial"),
                TestApp.engineSince(from));
        assertEquals(10, FbnVideoAds.getRewardAmount());

        from = TestApp.engine().size();
        FbnVideoAds.showRewardedAd();
        FbnVideoAds.showRewardedAd();
        TestApp.idle();
        assertEquals(Arrays.asList("onRewardAdMob reward=10", "onLoadAdMobRewarded"), TestApp.engineSince(from));

        // With no ad to be had, the next load fails and the engine hears nothing of it.
        RewardedAd.noFill = true;
        from = TestApp.engine().size();
        FbnVideoAds.showRewardedAd();
        TestApp.idle();
        RewardedAd.noFill = false;
        assertEquals(Arrays.asList("onRewardAdMob reward=10"), TestApp.engineSince(from));

        from = TestApp.engine().size();
        ReflectionHelpers.callStaticMethod(FbnVideoAds.class, "showInterstitialAd");
        TestApp.idle();
        assertEquals(Arrays.asList("onClosedAdMobInterstitial", "onLoadAdMobInterstitial"), TestApp.engineSince(from));
    }
}
