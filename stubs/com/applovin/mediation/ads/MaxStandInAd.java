// Stand-in for the network SDK (the SDK is not served here): behaviour shared by the stand-in ad classes.
// Not part of the SDK; package-private.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import java.util.HashSet;
import java.util.Set;

/**
 * One stand-in ad: loads from no server (fills unless its unit is marked no-fill) and reacts to
 * the user actions of {@link MaxStandIn}. Defaults are those of a full-screen ad.
 */
abstract class MaxStandInAd implements MaxAd {
  private static final String TAG = "MaxStandIn";
  static final int NO_FILL = 204;
  static final Set<String> noFillUnits = new HashSet<>();
  /** The last full-screen ad displayed, or the last banner that loaded. */
  static MaxStandInAd current;

  private final String adUnitId;
  MaxAdListener listener;
  private boolean ready;

  MaxStandInAd(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  @Override
  public String getAdUnitId() {
    return adUnitId;
  }

  public void loadAd() {
    post(
        () -> {
          ready = false;
          if (adUnitId == null || adUnitId.isEmpty()) {
            failLoad("No ad unit id");
          } else if (noFillUnits.contains(adUnitId)) {
            failLoad("No fill");
          } else {
            ready = true;
            onLoaded();
            if (listener != null) {
              listener.onAdLoaded(ad());
            }
          }
        });
  }

  public boolean isReady() {
    return ready;
  }

  public void showAd() {
    if (!ready) {
      Log.w(TAG, "showAd() called but ad " + adUnitId + " is not ready");
      return;
    }
    ready = false;
    current = this;
    post(
        () -> {
          if (listener != null) {
            listener.onAdDisplayed(ad());
          }
        });
  }

  /** The object handed to listeners. */
  MaxAd ad() {
    return this;
  }

  /** Called once a load succeeded, before the listener hears of it. */
  void onLoaded() {}

  void click() {
    if (listener != null) {
      listener.onAdClicked(ad());
    }
  }

  void close() {
    current = null;
    if (listener != null) {
      listener.onAdHidden(ad());
    }
  }

  /** Returns whether watching to the end means anything for this ad. */
  boolean watchToEnd() {
    return false;
  }

  private void failLoad(String message) {
    if (listener != null) {
      listener.onAdLoadFailed(adUnitId, error(NO_FILL, message));
    }
  }

  static void post(Runnable r) {
    new Handler(Looper.getMainLooper()).post(r);
  }

  private static MaxError error(int code, String message) {
    return new MaxError() {
      @Override
      public int getCode() {
        return code;
      }

      @Override
      public String getMessage() {
        return message;
      }

      @Override
      public String toString() {
        return "MaxError{code=" + code + ", message=" + message + "}";
      }
    };
  }
}
