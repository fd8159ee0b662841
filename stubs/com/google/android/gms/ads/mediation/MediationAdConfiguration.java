// Stand-in for the mediation SDK's MediationAdConfiguration (the SDK is not served here); only the members this project calls.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public class MediationAdConfiguration {
  private final Bundle serverParameters;

  public MediationAdConfiguration(Context context, Bundle serverParameters) {
    this.serverParameters = serverParameters;
  }

  public Bundle getServerParameters() {
    return serverParameters;
  }
}
