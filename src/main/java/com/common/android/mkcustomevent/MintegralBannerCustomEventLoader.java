/*
 * Lets the Google Mobile Ads mediation API load a banner through the inherited Mintegral plugin.
 * loadAd takes the "parameter" server string and parses it with MintegralServerParameter into a
 * full AdUnitConfig instead of using it as a bare unit id. The load fails if the string is empty
 * or cannot be parsed. It then registers this object as the listener, sets the parsed config and
 * requests a banner. A load success passes this object to onSuccess and keeps the returned banner
 * callback for the open and close events.
 */
package com.common.android.mkcustomevent;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.common.android.base.CustomEventErrorCode;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.mkmintegralplugin.MkMintegralPlugin;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

public class MintegralBannerCustomEventLoader extends MkMintegralPlugin implements MkAdPluginListener,
    MediationBannerAd {
  /**
   * The AppLovin banner loader uses the same tag string, so log lines from both banner loaders
   * share it.
   */
  private static final String TAG = "BannerCustomEvent";

  /**
   * Stays null until onAdPluginLoaded; the open and close handlers dereference it and so rely on a
   * load success coming first.
   */
  private MediationBannerAdCallback bannerAdCallback;
  private final MediationBannerAdConfiguration mediationBannerAdConfiguration;
  private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
      mediationAdLoadCallback;

  public MintegralBannerCustomEventLoader(MediationBannerAdConfiguration mediationBannerAdConfiguration,
                                          MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
    this.mediationBannerAdConfiguration = mediationBannerAdConfiguration;
    this.mediationAdLoadCallback = mediationAdLoadCallback;
  }

  public void loadAd() {
    Log.i(TAG, "Begin loading banner ad.");
    // Extract the ad unit parameters from the server parameter.
    String slotId =
        mediationBannerAdConfiguration.getServerParameters().getString("parameter");
    // Null or empty input fails with the no-ad-id error before parsing is attempted.
    if (TextUtils.isEmpty(slotId)) {
      mediationAdLoadCallback.onFailure(MintegralCustomEventError.createCustomEventNoAdIdError());
      return;
    } else {
      Log.d(TAG, "Received server parameter.");
    }

    // A null parse result fails the load before the listener is registered, so no request is made.
    AdUnitConfig sdkParams = MintegralServerParameter.parseFromServerParameter(slotId);
    if (sdkParams == null) {
      mediationAdLoadCallback.onFailure(MintegralCustomEventError.createCustomEventNoAdIdError());
      return;
    }

    // The listener is registered before requestBannerAd, so the load result comes back to this
    // object.
    setMkAdPluginListener(this);
    setAdUnitConfig(sdkParams);

    requestBannerAd();
  }

  @Override
  public View getView() {
    // The banner view is the one held by the inherited plugin.
    return getAdView();
  }

  @Override
  public void onAdPluginBeforeToLoad() {

  }

  @Override
  public void onAdPluginLoaded() {
    bannerAdCallback = mediationAdLoadCallback.onSuccess(this);
  }

  @Override
  public void onAdPluginFailedToLoad(String error) {
    // The plugin's error string is dropped, and every load failure maps to the UNKNOWN code.
    mediationAdLoadCallback.onFailure(MintegralCustomEventError.createCustomEventMediationSdkError(CustomEventErrorCode.UNKNOWN));
  }

  @Override
  public void onAdPluginClicked() {
  }

  @Override
  public void onAdPluginOpened() {
    bannerAdCallback.onAdOpened();
  }

  @Override
  public void onAdPluginClosed(AdCloseType adCloseType) {
    bannerAdCallback.onAdClosed();
  }
}
