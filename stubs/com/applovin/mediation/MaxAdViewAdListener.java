// Stand-in for the network SDK's MaxAdViewAdListener (the SDK is not served here); only the members this project calls.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
  void onAdExpanded(MaxAd ad);

  void onAdCollapsed(MaxAd ad);
}
