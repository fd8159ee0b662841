/*
 * Loads and shows an interstitial through the inherited Mintegral plugin for the Google Mobile Ads
 * mediation API. loadAd parses the "parameter" server string into an AdUnitConfig and fails if it
 * is empty or unparsable. It then registers this object as the listener, marks the config as
 * full-screen, sets it and starts a full-screen request. A load success passes this object to
 * onSuccess and stores the interstitial callback. showAd and the click, open and close events then
 * go through the plugin and that stored callback.
 */
package com.common.android.mkcustomevent;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.base.CustomEventErrorCode;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.mkmintegralplugin.MkMintegralPlugin;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

public class MintegralInterstitialCustomEventLoader extends MkMintegralPlugin implements MkAdPluginListener,
    MediationInterstitialAd {
  private static final String TAG = "InterstitialCustomEvent";

  /**
   * Set only when onAdPluginLoaded runs, so it is null after a failed or unfinished load; the
   * event handlers below rely on it.
   */
  private MediationInterstitialAdCallback interstitialAdCallback;
  private final MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration;
  private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
      mediationAdLoadCallback;

  public MintegralInterstitialCustomEventLoader(MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
                                                MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
    this.mediationInterstitialAdConfiguration = mediationInterstitialAdConfiguration;
    this.mediationAdLoadCallback = mediationAdLoadCallback;
  }

  public void loadAd() {
    Log.i(TAG, "Begin loading interstitial ad.");
    // Extract the ad unit parameters from the server parameter.
    String slotId =
        mediationInterstitialAdConfiguration.getServerParameters().getString("parameter");
    // Null or empty input fails with the no-ad-id error, and parsing is not attempted.
    if (TextUtils.isEmpty(slotId)) {
      mediationAdLoadCallback.onFailure(MintegralCustomEventError.createCustomEventNoAdIdError());
      return;
    } else {
      Log.d(TAG, "Received server parameter.");
    }

    // A null config fails the load here, before the listener is set or any request is made.
    AdUnitConfig sdkParams = MintegralServerParameter.parseFromServerParameter(slotId);
    if (sdkParams == null) {
      mediationAdLoadCallback.onFailure(MintegralCustomEventError.createCustomEventNoAdIdError());
      return;
    }

    setMkAdPluginListener(this);
    // The parsed config is marked as full-screen before it is passed to the plugin and before the
    // request starts.
    sdkParams.setIsFullScreenAd(true);
    setAdUnitConfig(sdkParams);

    requestFullScreenAd();
  }

  @Override
  public void showAd(Context context) {
    Log.d(TAG, "The interstitial ad was shown.");
    // The context is not used, and the "shown" log is written before the plugin's show call.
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
    // The error string is not passed on; every load failure becomes the UNKNOWN code.
    mediationAdLoadCallback.onFailure(MintegralCustomEventError.createCustomEventMediationSdkError(CustomEventErrorCode.UNKNOWN));
  }

  @Override
  public void onAdPluginClicked() {
    // A click is reported as the user leaving the application.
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
