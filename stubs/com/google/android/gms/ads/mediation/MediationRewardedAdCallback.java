// Stand-in for the mediation SDK's MediationRewardedAdCallback (the SDK is not served here); only the members this project calls.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardItem;

public interface MediationRewardedAdCallback extends MediationAdCallback {
  void reportAdClicked();

  void onAdFailedToShow(AdError adError);

  void onUserEarnedReward(RewardItem rewardItem);
}
