// Stand-in for the network SDK's MaxInterstitialAd (the SDK is not served here); only the members this project calls.
package com.applovin.mediation.ads;

import android.content.Context;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends MaxStandInAd {
  public MaxInterstitialAd(String adUnitId, Context context) {
    super(adUnitId);
  }

  public void setListener(MaxAdListener listener) {
    this.listener = listener;
  }
}
