/*
 * Loads and shows a rewarded ad through the inherited Mintegral plugin for the Google Mobile Ads
 * mediation API. loadAd parses the "parameter" server string into an AdUnitConfig and fails if it
 * is empty or unparsable. It then registers this object as the listener, marks the config as both
 * full-screen and reward, sets it and starts a full-screen request. A load success passes this
 * object to onSuccess and keeps the rewarded callback. showAd and every plugin event report
 * through that callback, and a completed close grants a fixed reward before the close is reported.
 */
package com.common.android.mkcustomevent;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.base.CustomEventErrorCode;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.mkmintegralplugin.MkMintegralPlugin;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;

public class MintegralRewardedCustomEventLoader extends MkMintegralPlugin implements MkAdPluginListener,
        MediationRewardedAd {
  private static final String TAG = "RewardedCustomEvent";

  /**
   * Null until onAdPluginLoaded stores the callback from onSuccess; showAd's failure branch and
   * every event handler dereference it.
   */
  private MediationRewardedAdCallback rewardedAdCallback;
  private final MediationRewardedAdConfiguration mediationRewardedAdConfiguration;
  private final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
      mediationAdLoadCallback;

  public MintegralRewardedCustomEventLoader(MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                                            MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
    this.mediationRewardedAdConfiguration = mediationRewardedAdConfiguration;
    this.mediationAdLoadCallback = mediationAdLoadCallback;
  }

  public void loadAd() {
    Log.i(TAG, "Begin loading rewarded ad.");
    // Extract the ad unit parameters from the server parameter.
    String slotId =
        mediationRewardedAdConfiguration.getServerParameters().getString("parameter");
    // Null or empty input fails with the no-ad-id error before parsing is attempted.
    if (TextUtils.isEmpty(slotId)) {
      mediationAdLoadCallback.onFailure(MintegralCustomEventError.createCustomEventNoAdIdError());
      return;
    } else {
      Log.d(TAG, "Received server parameter.");
    }

    // A null config fails the load here, with no listener registered and no request made.
    AdUnitConfig sdkParams = MintegralServerParameter.parseFromServerParameter(slotId);
    if (sdkParams == null) {
      mediationAdLoadCallback.onFailure(MintegralCustomEventError.createCustomEventNoAdIdError());
      return;
    }

    setMkAdPluginListener(this);
    // Both flags are set on the parsed config before it is passed to setAdUnitConfig, so the
    // request that follows uses a full-screen reward unit.
    sdkParams.setIsFullScreenAd(true);
    sdkParams.setIsRewardAd(true);
    setAdUnitConfig(sdkParams);

    requestFullScreenAd();
  }

  @Override
  public void showAd(Context context) {
    // Only an Activity context is accepted; any other context, null included, reports a show
    // failure and returns without calling the plugin.
    if (!(context instanceof Activity)) {
      rewardedAdCallback.onAdFailedToShow(MintegralCustomEventError.createCustomEventNoActivityContextError());
      Log.d(TAG, "The rewarded ad failed to show.");
      return;
    }

    showInterstitialOrRewardAd();
  }

  @Override
  public void onAdPluginBeforeToLoad() {

  }

  @Override
  public void onAdPluginLoaded() {
    rewardedAdCallback = mediationAdLoadCallback.onSuccess(this);
  }

  @Override
  public void onAdPluginFailedToLoad(String error) {
    // The plugin's error string is dropped, and each failure maps to the UNKNOWN code, while the
    // AppLovin rewarded loader passes its error text through.
    mediationAdLoadCallback.onFailure(MintegralCustomEventError.createCustomEventMediationSdkError(CustomEventErrorCode.UNKNOWN));
  }

  @Override
  public void onAdPluginClicked() {
    // A click is reported as an ad click.
    rewardedAdCallback.reportAdClicked();
  }

  @Override
  public void onAdPluginOpened() {
    rewardedAdCallback.onAdOpened();
  }

  @Override
  public void onAdPluginClosed(AdCloseType adCloseType) {
    // A reward is granted only when the close type is COMPLETED; other close types only report the
    // close.
    if (adCloseType == AdCloseType.COMPLETED) {
      RewardItem rewardItem =
          new RewardItem() {
            @Override
            public int getAmount() {
              return 1;
            }

            @Override
            public String getType() {
              return "rewardType";
            }
          };
      Log.d(TAG, "The user earned a reward.");
      // Sent before onAdClosed below, so the mediation layer receives the reward ahead of the
      // close.
      rewardedAdCallback.onUserEarnedReward(rewardItem);
    }
    rewardedAdCallback.onAdClosed();
  }
}
