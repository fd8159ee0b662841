// Stand-in for the network SDK's BannerAdListener (the SDK is not served here); only the members this project calls.
package com.mbridge.msdk.out;

public interface BannerAdListener {
  void onLoadFailed(MBridgeIds ids, String msg);

  void onLoadSuccessed(MBridgeIds ids);

  void onClick(MBridgeIds ids);

  void showFullScreen(MBridgeIds ids);

  void closeFullScreen(MBridgeIds ids);
}
