// Stand-in for the mediation SDK's MediationRewardedAdConfiguration (the SDK is not served here); only the members this project calls.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public class MediationRewardedAdConfiguration extends MediationAdConfiguration {
  public MediationRewardedAdConfiguration(Context context, Bundle serverParameters) {
    super(context, serverParameters);
  }
}
