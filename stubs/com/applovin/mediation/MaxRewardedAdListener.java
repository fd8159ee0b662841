// Stand-in for the network SDK's MaxRewardedAdListener (the SDK is not served here); only the members this project calls.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
  void onUserRewarded(MaxAd ad, MaxReward reward);
}
