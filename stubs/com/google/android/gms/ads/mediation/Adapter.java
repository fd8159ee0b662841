// Stand-in for the mediation SDK's Adapter base class (the SDK is not served here); only the members this project calls.
package com.google.android.gms.ads.mediation;

public abstract class Adapter {
  public abstract void loadBannerAd(
      MediationBannerAdConfiguration configuration,
      MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback);

  public abstract void loadInterstitialAd(
      MediationInterstitialAdConfiguration configuration,
      MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback);

  public abstract void loadRewardedAd(
      MediationRewardedAdConfiguration configuration,
      MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback);
}
