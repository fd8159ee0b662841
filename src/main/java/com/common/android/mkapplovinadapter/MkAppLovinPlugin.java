/*
 * Loads and shows AppLovin MAX banners, interstitials and rewarded ads for the one AdUnitConfig
 * set on it, and turns every MAX callback into a call on the MkAdPluginListener. Both setters must
 * run before a request, because a request calls the listener and reads the config straight away.
 * Each request stores the ad object it builds in a field, and showInterstitialOrRewardAd later
 * checks those fields. The rewardCompleted flag carries the reward callback through to the close
 * callback.
 */
package com.common.android.mkapplovinadapter;

import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

/**
 * Drives the AppLovin SDK for one ad unit and reports its events to the MkAdPluginListener.
 */
public class MkAppLovinPlugin {

    private static final String TAG = "MkAppLovinPlugin";
    private MkAdPluginListener mkAdPluginListener;
    private AdUnitConfig adUnitConfig;
    private MaxAdView adView;
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    /** Set when the user watched the rewarded ad to the end, read when it closes. */
    private boolean rewardCompleted;
    /**
     * All three ad kinds share this one instance, so they report through the same callbacks and
     * read and write the same rewardCompleted flag.
     */
    private final MaxEventListener maxListener = new MaxEventListener();

    public void setMkAdPluginListener(MkAdPluginListener listener) {
        this.mkAdPluginListener = listener;
    }

    public void setAdUnitConfig(AdUnitConfig config) {
        this.adUnitConfig = config;
    }

    public void requestBannerAd() {
        // The listener hears of the attempt before any SDK object is built.
        mkAdPluginListener.onAdPluginBeforeToLoad();
        // The banner is built on the application context, not an Activity. Each request replaces
        // the view that getAdView returns.
        adView = new MaxAdView(adUnitConfig.getAdUnit(), CustomActivityManager.getInstance().getApplicationContext());
        adView.setListener(maxListener);
        adView.loadAd();
    }

    /**
     * A rewarded ad when the config says so, else an interstitial.
     */
    public void requestFullScreenAd() {
        mkAdPluginListener.onAdPluginBeforeToLoad();
        // Neither branch clears the other ad's field. After both kinds have been requested, a
        // ready rewarded ad is shown first.
        if (adUnitConfig.isRewardAd()) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitConfig.getAdUnit(),
                    CustomActivityManager.getInstance().getApplicationContext());
            rewardedAd.setListener(maxListener);
            rewardedAd.loadAd();
        } else {
            interstitialAd = new MaxInterstitialAd(adUnitConfig.getAdUnit(),
                    CustomActivityManager.getInstance().getApplicationContext());
            interstitialAd.setListener(maxListener);
            interstitialAd.loadAd();
        }
    }

    public View getAdView() {
        return adView;
    }

    /**
     * Shows the loaded full-screen ad; false when none is ready.
     */
    public boolean showInterstitialOrRewardAd() {
        if (rewardedAd != null && rewardedAd.isReady()) {
            // Cleared before each rewarded show, so a reward from an earlier show cannot mark this
            // close as COMPLETED.
            rewardCompleted = false;
            rewardedAd.showAd();
            return true;
        }
        // Reached when no rewarded ad exists or it is not ready yet.
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd();
            return true;
        }
        TLog.w(TAG, "No AppLovin ad is ready to show");
        return false;
    }

    /**
     * One listener serves the banner, the interstitial and the rewarded ad.
     */
    private class MaxEventListener implements MaxAdViewAdListener, MaxRewardedAdListener {

        @Override
        public void onAdLoaded(MaxAd ad) {
            mkAdPluginListener.onAdPluginLoaded();
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // Only the message reaches the listener; the ad unit id and error code are not passed
            // on.
            mkAdPluginListener.onAdPluginFailedToLoad(error.getMessage());
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            mkAdPluginListener.onAdPluginOpened();
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // Example: if onUserRewarded ran after the rewarded show, the close reports COMPLETED;
            // if the ad is hidden without a reward, it reports CLOSED.
            mkAdPluginListener.onAdPluginClosed(rewardCompleted ? AdCloseType.COMPLETED : AdCloseType.CLOSED);
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            mkAdPluginListener.onAdPluginClicked();
        }

        @Override
        public void onAdExpanded(MaxAd ad) {
            // Expanding a banner counts as opening it, and collapsing it (below) counts as closing
            // it.
            mkAdPluginListener.onAdPluginOpened();
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            // Always CLOSED, since a banner carries no reward.
            mkAdPluginListener.onAdPluginClosed(AdCloseType.CLOSED);
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            // Only records the reward; the listener learns of it through the close type sent in
            // onAdHidden.
            rewardCompleted = true;
        }
    }
}
