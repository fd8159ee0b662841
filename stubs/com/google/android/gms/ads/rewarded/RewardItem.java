// Stand-in for the mediation SDK's RewardItem (the SDK is not served here); only the members this project calls.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
  int getAmount();

  String getType();
}
