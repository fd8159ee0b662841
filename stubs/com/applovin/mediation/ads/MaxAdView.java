// Stand-in for the network SDK's MaxAdView banner (the SDK is not served here); only the members this project calls.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout implements MaxAd {
  private final Banner banner;
  private MaxAdViewAdListener listener;

  public MaxAdView(String adUnitId, Context context) {
    super(context);
    banner = new Banner(adUnitId);
  }

  @Override
  public String getAdUnitId() {
    return banner.getAdUnitId();
  }

  public void setListener(MaxAdViewAdListener listener) {
    this.listener = listener;
    banner.listener = listener;
  }

  public void loadAd() {
    banner.loadAd();
  }

  /** The shared stand-in behaviour, adjusted for a banner. */
  private class Banner extends MaxStandInAd {
    Banner(String adUnitId) {
      super(adUnitId);
    }

    @Override
    MaxAd ad() {
      return MaxAdView.this;
    }

    @Override
    void onLoaded() {
      current = this;
    }

    @Override
    void click() {
      super.click();
      if (MaxAdView.this.listener != null) {
        MaxAdView.this.listener.onAdExpanded(MaxAdView.this);
      }
    }

    @Override
    void close() {
      if (MaxAdView.this.listener != null) {
        MaxAdView.this.listener.onAdCollapsed(MaxAdView.this);
      }
    }
  }
}
