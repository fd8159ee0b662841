// Stand-in control for the network SDK stand-in (the SDK is not served here).
// NOT part of the SDK: it is what a test or the README example does in place of the ad server and the user.
package com.mbridge.msdk.out;

/**
 * Drives the stand-in ads. The user actions act on the current ad: the last full-screen ad shown,
 * or the last banner that loaded. Each returns whether there was a current ad to act on. Call on
 * the main thread.
 */
public final class MBridgeStandIn {
  private MBridgeStandIn() {}

  /** Loads of this unit id fail with "No fill" from now on. */
  public static void markNoFill(String unitId) {
    MBStandInAd.noFillUnits.add(unitId);
  }

  /** Clears the no-fill set and the current ad. */
  public static void reset() {
    MBStandInAd.noFillUnits.clear();
    MBStandInAd.current = null;
  }

  /** The user clicks the current ad (a banner then opens its landing page). */
  public static boolean click() {
    MBStandInAd ad = MBStandInAd.current;
    if (ad == null) {
      return false;
    }
    ad.clicked();
    return true;
  }

  /** The user closes the current full-screen ad, or a banner's landing page. */
  public static boolean close() {
    MBStandInAd ad = MBStandInAd.current;
    if (ad == null) {
      return false;
    }
    ad.close();
    return true;
  }

  /** The user watches the current full-screen ad to the end; false for a banner. */
  public static boolean watchToEnd() {
    MBStandInAd ad = MBStandInAd.current;
    return ad != null && ad.watchToEnd();
  }
}
