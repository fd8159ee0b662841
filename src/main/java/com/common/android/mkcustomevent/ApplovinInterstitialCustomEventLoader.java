/*
 * Loads and shows an interstitial through the inherited AppLovin plugin for the Google Mobile Ads
 * mediation API. loadAd checks the "parameter" server value, registers this object as the
 * listener, stores a unit config and starts a full-screen request. onAdPluginLoaded then passes
 * this object to onSuccess and keeps the returned interstitial callback. showAd hands off to the
 * plugin's show call, and the click, open and close events go to the stored callback, so they
 * depend on an earlier load success.
 */
package com.common.android.mkcustomevent;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.base.CustomEventErrorCode;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.mkapplovinadapter.MkAppLovinPlugin;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

public class ApplovinInterstitialCustomEventLoader extends MkAppLovinPlugin implements MkAdPluginListener,
    MediationInterstitialAd {
  private static final String TAG = "InterstitialCustomEvent";

  /**
   * Set only by onAdPluginLoaded; it stays null if the load failed or has not finished, and the
   * event handlers below dereference it.
   */
  private MediationInterstitialAdCallback interstitialAdCallback;
  private final MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration;
  private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
      mediationAdLoadCallback;

  public ApplovinInterstitialCustomEventLoader(MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
                                               MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
    this.mediationInterstitialAdConfiguration = mediationInterstitialAdConfiguration;
    this.mediationAdLoadCallback = mediationAdLoadCallback;
  }

  public void loadAd() {
    Log.i(TAG, "Begin loading interstitial ad.");
    // Extract the ad unit id from the server parameter.
    String slotId =
        mediationInterstitialAdConfiguration.getServerParameters().getString("parameter");
    // A null or empty id reports the no-ad-id error and returns before the listener or config is
    // set on the plugin.
    if (TextUtils.isEmpty(slotId)) {
      mediationAdLoadCallback.onFailure(ApplovinCustomEventError.createCustomEventNoAdIdError());
      return;
    } else {
      Log.d(TAG, "Received server parameter.");
    }

    // Registered before requestFullScreenAd so the load result is delivered to this object.
    setMkAdPluginListener(this);
    AdUnitConfig sdkParams = new AdUnitConfig();
    // Only the ad unit is set, and no full-screen or reward flag is set on this config.
    sdkParams.setAdUnit(slotId);
    setAdUnitConfig(sdkParams);

    requestFullScreenAd();
  }

  @Override
  public void showAd(Context context) {
    Log.d(TAG, "The interstitial ad was shown.");
    showInterstitialOrRewardAd();
  }

  @Override
  public void onAdPluginBeforeToLoad() {

  }

  @Override
  public void onAdPluginLoaded() {
    interstitialAdCallback = mediationAdLoadCallback.onSuccess(this);
  }

  @Override
  public void onAdPluginFailedToLoad(String error) {
    // Any plugin error string collapses to the UNKNOWN code, so the cause is not passed on.
    mediationAdLoadCallback.onFailure(ApplovinCustomEventError.createCustomEventMediationSdkError(CustomEventErrorCode.UNKNOWN));
  }

  @Override
  public void onAdPluginClicked() {
    // A click is reported to the mediation layer as the user leaving the application.
    interstitialAdCallback.onAdLeftApplication();
  }

  @Override
  public void onAdPluginOpened() {
    interstitialAdCallback.onAdOpened();
  }

  @Override
  public void onAdPluginClosed(AdCloseType adCloseType) {
    interstitialAdCallback.onAdClosed();
  }
}
