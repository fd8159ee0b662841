// Stand-in for the network SDK's RewardVideoListener (the SDK is not served here); only the members this project calls.
package com.mbridge.msdk.out;

public interface RewardVideoListener {
  void onVideoLoadSuccess(MBridgeIds ids);

  void onVideoLoadFail(MBridgeIds ids, String errorMsg);

  void onAdShow(MBridgeIds ids);

  void onAdClose(MBridgeIds ids, RewardInfo info);

  void onVideoAdClicked(MBridgeIds ids);
}
