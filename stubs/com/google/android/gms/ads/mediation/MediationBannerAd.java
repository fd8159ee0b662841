// Stand-in for the mediation SDK's MediationBannerAd (the SDK is not served here); only the members this project calls.
package com.google.android.gms.ads.mediation;

import android.view.View;

public interface MediationBannerAd {
  View getView();
}
