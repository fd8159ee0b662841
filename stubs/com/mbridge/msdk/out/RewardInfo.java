// Stand-in for the network SDK's RewardInfo (the SDK is not served here); only the members this project calls.
package com.mbridge.msdk.out;

public class RewardInfo {
  private final boolean isCompleteView;
  private final String rewardName;
  private final String rewardAmount;

  public RewardInfo(boolean isCompleteView, String rewardName, String rewardAmount) {
    this.isCompleteView = isCompleteView;
    this.rewardName = rewardName;
    this.rewardAmount = rewardAmount;
  }

  public boolean isCompleteView() {
    return isCompleteView;
  }

  public String getRewardName() {
    return rewardName;
  }

  public String getRewardAmount() {
    return rewardAmount;
  }
}
