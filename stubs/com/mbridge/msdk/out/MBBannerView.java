// Stand-in for the network SDK's MBBannerView (the SDK is not served here); only the members this project calls.
package com.mbridge.msdk.out;

import android.content.Context;
import android.widget.RelativeLayout;

public class MBBannerView extends RelativeLayout {
  private Banner banner = new Banner(null, null);
  private BannerAdListener listener;

  public MBBannerView(Context context) {
    super(context);
  }

  /**
   * Unlike the SDK, whose init also takes a banner size ahead of the placement and unit ids, this
   * stub takes only the two ids.
   */
  public void init(String placementId, String unitId) {
    banner = new Banner(placementId, unitId);
  }

  public void setBannerAdListener(BannerAdListener listener) {
    this.listener = listener;
  }

  public void load() {
    banner.load();
  }

  /** The shared stand-in behaviour, adjusted for a banner. */
  private class Banner extends MBStandInAd {
    Banner(String placementId, String unitId) {
      super(placementId, unitId);
    }

    @Override
    void loaded() {
      current = this;
      if (listener != null) {
        listener.onLoadSuccessed(ids);
      }
    }

    @Override
    void loadFailed(String message) {
      if (listener != null) {
        listener.onLoadFailed(ids, message);
      }
    }

    @Override
    void clicked() {
      if (listener != null) {
        listener.onClick(ids);
        listener.showFullScreen(ids);
      }
    }

    @Override
    void close() {
      if (listener != null) {
        listener.closeFullScreen(ids);
      }
    }

    @Override
    boolean watchToEnd() {
      return false;
    }
  }
}
