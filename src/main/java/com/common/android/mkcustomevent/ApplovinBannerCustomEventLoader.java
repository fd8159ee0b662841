/*
 * Lets the Google Mobile Ads mediation API load one banner through the inherited AppLovin plugin.
 * The constructor only stores the configuration and the load callback. loadAd reads the ad unit
 * from the "parameter" server value, registers this object as the plugin listener, sets the unit
 * config and requests a banner. Plugin events come back through the MkAdPluginListener methods: a
 * load success passes this object to onSuccess and keeps the returned banner callback, which the
 * open and close events then use.
 */
package com.common.android.mkcustomevent;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.common.android.base.CustomEventErrorCode;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.mkapplovinadapter.MkAppLovinPlugin;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

public class ApplovinBannerCustomEventLoader extends MkAppLovinPlugin implements MkAdPluginListener,
    MediationBannerAd {
  /**
   * The Mintegral banner loader uses the same tag string, so log lines from the two banner loaders
   * cannot be told apart by tag.
   */
  private static final String TAG = "BannerCustomEvent";

  /**
   * Null until onAdPluginLoaded stores the callback returned by onSuccess, so the open and close
   * handlers need a load success first.
   */
  private MediationBannerAdCallback bannerAdCallback;
  private final MediationBannerAdConfiguration mediationBannerAdConfiguration;
  private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
      mediationAdLoadCallback;

  public ApplovinBannerCustomEventLoader(MediationBannerAdConfiguration mediationBannerAdConfiguration,
                                         MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
    this.mediationBannerAdConfiguration = mediationBannerAdConfiguration;
    this.mediationAdLoadCallback = mediationAdLoadCallback;
  }

  public void loadAd() {
    Log.i(TAG, "Begin loading banner ad.");
    // Extract the ad unit id from the server parameter.
    String slotId =
        mediationBannerAdConfiguration.getServerParameters().getString("parameter");
    // A missing key and an empty string both fail the load here, before any listener is registered
    // or request is made.
    if (TextUtils.isEmpty(slotId)) {
      mediationAdLoadCallback.onFailure(ApplovinCustomEventError.createCustomEventNoAdIdError());
      return;
    } else {
      Log.d(TAG, "Received server parameter.");
    }

    // The listener is registered before the request, so the plugin's load result and later events
    // reach this object.
    setMkAdPluginListener(this);
    AdUnitConfig sdkParams = new AdUnitConfig();
    sdkParams.setAdUnit(slotId);
    setAdUnitConfig(sdkParams);

    requestBannerAd();
  }

  @Override
  public View getView() {
    // The view comes from the inherited plugin's getAdView; this class keeps no view of its own.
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
    // The plugin's error text is dropped, and every load failure is reported with the UNKNOWN
    // code.
    mediationAdLoadCallback.onFailure(ApplovinCustomEventError.createCustomEventMediationSdkError(CustomEventErrorCode.UNKNOWN));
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
