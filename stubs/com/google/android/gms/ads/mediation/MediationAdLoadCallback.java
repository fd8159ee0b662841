// Stand-in for the mediation SDK's MediationAdLoadCallback (the SDK is not served here); only the members this project calls.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {
  MediationAdCallbackT onSuccess(MediationAdT ad);

  void onFailure(AdError adError);
}
