// Stand-in for the network SDK's MaxAd (the SDK is not served here); only the members this project calls.
package com.applovin.mediation;

public interface MaxAd {
  String getAdUnitId();
}
