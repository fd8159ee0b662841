// Stand-in for the network SDK's MBRewardVideoHandler (the SDK is not served here); only the members this project calls.
package com.mbridge.msdk.out;

import android.content.Context;

public class MBRewardVideoHandler extends MBStandInAd {
  private RewardVideoListener listener;

  public MBRewardVideoHandler(Context context, String placementId, String unitId) {
    super(placementId, unitId);
  }

  public void setRewardVideoListener(RewardVideoListener listener) {
    this.listener = listener;
  }

  @Override
  void loaded() {
    if (listener != null) {
      listener.onVideoLoadSuccess(ids);
    }
  }

  @Override
  void loadFailed(String message) {
    if (listener != null) {
      listener.onVideoLoadFail(ids, message);
    }
  }

  /**
   * This stub fires only onAdShow, while the SDK's reward listener also reports video completion,
   * end-card display and show failures.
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
      listener.onVideoAdClicked(ids);
    }
  }

  @Override
  void closed(RewardInfo info) {
    if (listener != null) {
      listener.onAdClose(ids, info);
    }
  }
}
