// Stand-in for the network SDK's MaxRewardedAd (the SDK is not served here); only the members this project calls.
package com.applovin.mediation.ads;

import android.content.Context;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxStandInAd {
  private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();
  private static final MaxReward REWARD = () -> 1;

  private MaxRewardedAd(String adUnitId) {
    super(adUnitId);
  }

  /** One instance per ad unit id. */
  public static synchronized MaxRewardedAd getInstance(String adUnitId, Context context) {
    return INSTANCES.computeIfAbsent(adUnitId, MaxRewardedAd::new);
  }

  public void setListener(MaxRewardedAdListener listener) {
    this.listener = listener;
  }

  @Override
  boolean watchToEnd() {
    if (listener != null) {
      ((MaxRewardedAdListener) listener).onUserRewarded(this, REWARD);
    }
    return true;
  }
}
