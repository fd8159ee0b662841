// Stand-in for the mediation SDK's MediationRewardedAd (the SDK is not served here); only the members this project calls.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {
  void showAd(Context context);
}
