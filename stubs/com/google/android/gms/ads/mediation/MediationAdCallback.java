// Stand-in for the mediation SDK's MediationAdCallback (the SDK is not served here); only the members this project calls.
package com.google.android.gms.ads.mediation;

public interface MediationAdCallback {
  void onAdOpened();

  void onAdClosed();
}
