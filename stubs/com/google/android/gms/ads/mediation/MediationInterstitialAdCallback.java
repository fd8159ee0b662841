// Stand-in for the mediation SDK's MediationInterstitialAdCallback (the SDK is not served here); only the members this project calls.
package com.google.android.gms.ads.mediation;

public interface MediationInterstitialAdCallback extends MediationAdCallback {
  void onAdLeftApplication();
}
