// Stand-in for the network SDK's MBNewInterstitialHandler (the SDK is not served here); only the members this project calls.
package com.mbridge.msdk.out;

import android.content.Context;

public class MBNewInterstitialHandler extends MBStandInAd {
  private NewInterstitialListener listener;

  public MBNewInterstitialHandler(Context context, String placementId, String unitId) {
    super(placementId, unitId);
  }

  public void setInterstitialVideoListener(NewInterstitialListener listener) {
    this.listener = listener;
  }

  @Override
  void loaded() {
    if (listener != null) {
      listener.onResourceLoadSuccess(ids);
    }
  }

  @Override
  void loadFailed(String message) {
    if (listener != null) {
      listener.onResourceLoadFail(ids, message);
    }
  }

  /**
   * This stub fires only onAdShow, while the SDK's interstitial listener also reports video
   * completion and end-card display.
   */
  @Override
  void shown() {
    if (listener != null) {
      listener.onAdShow(ids);
    }
  }

  @Override
  void clicked() {
    if (listener != null) {
      listener.onAdClicked(ids);
    }
  }

  @Override
  void closed(RewardInfo info) {
    if (listener != null) {
      listener.onAdClose(ids, info);
    }
  }
}
