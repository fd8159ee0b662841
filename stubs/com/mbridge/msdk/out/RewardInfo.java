// Stand-in for the network SDK's RewardInfo (the SDK is not served here); only the members this project calls.
package com.mbridge.msdk.out;

public class RewardInfo {
  private final boolean isCompleteView;

  public RewardInfo(boolean isCompleteView) {
    this.isCompleteView = isCompleteView;
  }

  public boolean isCompleteView() {
    return isCompleteView;
  }
}
