// Stand-in for the network SDK's NewInterstitialListener (the SDK is not served here); only the members this project calls.
package com.mbridge.msdk.out;

public interface NewInterstitialListener {
  void onResourceLoadSuccess(MBridgeIds ids);

  void onResourceLoadFail(MBridgeIds ids, String errorMsg);

  void onAdShow(MBridgeIds ids);

  void onAdClose(MBridgeIds ids, RewardInfo info);

  void onAdClicked(MBridgeIds ids);
}
