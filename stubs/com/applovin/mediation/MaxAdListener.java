// Stand-in for the network SDK's MaxAdListener (the SDK is not served here); only the members this project calls.
package com.applovin.mediation;

public interface MaxAdListener {
  void onAdLoaded(MaxAd ad);

  void onAdLoadFailed(String adUnitId, MaxError error);

  void onAdDisplayed(MaxAd ad);

  void onAdHidden(MaxAd ad);

  void onAdClicked(MaxAd ad);
}
