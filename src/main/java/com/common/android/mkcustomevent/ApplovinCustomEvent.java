/*
 * The AppLovin entry point the mediation host calls, with one load method per ad format. Each
 * method builds a fresh loader of the matching type from the host's configuration and callback,
 * then starts it. The adapter keeps no state of its own. Every request therefore gets its own
 * loader, and only that loader reports success or failure through the callback.
 */
package com.common.android.mkcustomevent;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

/**
 * The Applovin custom event the mediation host calls: each load creates the matching loader.
 */
public class ApplovinCustomEvent extends Adapter {

    @Override
    public void loadBannerAd(MediationBannerAdConfiguration configuration,
                             MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {
        // The loader is not stored, so the adapter has nothing to reuse or cancel later.
        new ApplovinBannerCustomEventLoader(configuration, callback).loadAd();
    }

    @Override
    public void loadInterstitialAd(MediationInterstitialAdConfiguration configuration,
                                   MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        new ApplovinInterstitialCustomEventLoader(configuration, callback).loadAd();
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration configuration,
                               MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        new ApplovinRewardedCustomEventLoader(configuration, callback).loadAd();
    }
}
