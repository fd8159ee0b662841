// Stand-in for the network SDK (the SDK is not served here): behaviour shared by the stand-in ad classes.
// Not part of the SDK; package-private.
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.HashSet;
import java.util.Set;

/**
 * One stand-in ad: loads from no server (fills unless its unit is marked no-fill) and reacts to
 * the user actions of {@link MBridgeStandIn}. Subclasses map the events onto their listener;
 * {@link #close()} and {@link #watchToEnd()} default to a full-screen ad.
 */
abstract class MBStandInAd {
  private static final String TAG = "MBridgeStandIn";
  static final Set<String> noFillUnits = new HashSet<>();
  /** The last full-screen ad shown, or the last banner that loaded. */
  static MBStandInAd current;

  final MBridgeIds ids;
  private boolean ready;
  private boolean watchedToEnd;

  MBStandInAd(String placementId, String unitId) {
    ids = new MBridgeIds(placementId, unitId);
  }

  public void load() {
    new Handler(Looper.getMainLooper())
        .post(
            () -> {
              ready = false;
              String unitId = ids.getUnitId();
              if (unitId == null || unitId.isEmpty()) {
                loadFailed("No unit id");
              } else if (noFillUnits.contains(unitId)) {
                loadFailed("No fill");
              } else {
                ready = true;
                loaded();
              }
            });
  }

  public boolean isReady() {
    return ready;
  }

  public void show() {
    if (!ready) {
      Log.w(TAG, "show() called but unit " + ids.getUnitId() + " is not ready");
      return;
    }
    ready = false;
    watchedToEnd = false;
    current = this;
    new Handler(Looper.getMainLooper()).post(this::shown);
  }

  abstract void loaded();

  abstract void loadFailed(String message);

  abstract void clicked();

  /** Full-screen only. */
  void shown() {}

  /** Full-screen only. */
  void closed(RewardInfo info) {}

  void close() {
    current = null;
    closed(new RewardInfo(watchedToEnd));
  }

  /** Marks the ad watched to the end; returns false where that means nothing (a banner). */
  boolean watchToEnd() {
    watchedToEnd = true;
    return true;
  }
}
