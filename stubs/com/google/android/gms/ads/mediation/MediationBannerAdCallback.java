// Stand-in for the mediation SDK's MediationBannerAdCallback (the SDK is not served here); only the members this project calls.
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback extends MediationAdCallback {}
