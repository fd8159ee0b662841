// Stand-in for the mediation SDK's MediationBannerAdConfiguration (the SDK is not served here); only the members this project calls.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public class MediationBannerAdConfiguration extends MediationAdConfiguration {
  public MediationBannerAdConfiguration(Context context, Bundle serverParameters) {
    super(context, serverParameters);
  }
}
