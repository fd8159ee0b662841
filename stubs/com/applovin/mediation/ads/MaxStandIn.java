// Stand-in control for the network SDK stand-in (the SDK is not served here).
// NOT part of the SDK: it is what a test or the README example does in place of the ad server and the user.
package com.applovin.mediation.ads;

/**
 * Drives the stand-in ads. The user actions act on the current ad: the last full-screen ad
 * displayed, or the last banner that loaded. Each returns whether there was a current ad to act
 * on. Call on the main thread.
 */
public final class MaxStandIn {
  private MaxStandIn() {}

  /** Loads of this ad unit fail with "No fill" from now on. */
  public static void markNoFill(String adUnitId) {
    MaxStandInAd.noFillUnits.add(adUnitId);
  }

  /** Clears the no-fill set and the current ad. */
  public static void reset() {
    MaxStandInAd.noFillUnits.clear();
    MaxStandInAd.current = null;
  }

  /** The user clicks the current ad (a banner then opens its landing overlay). */
  public static boolean click() {
    MaxStandInAd ad = MaxStandInAd.current;
    if (ad == null) {
      return false;
    }
    ad.click();
    return true;
  }

  /** The user closes the current full-screen ad, or a banner's landing overlay. */
  public static boolean close() {
    MaxStandInAd ad = MaxStandInAd.current;
    if (ad == null) {
      return false;
    }
    ad.close();
    return true;
  }

  /** The user watches the current rewarded ad to the end and is rewarded; false for other ads. */
  public static boolean watchToEnd() {
    MaxStandInAd ad = MaxStandInAd.current;
    return ad != null && ad.watchToEnd();
  }
}
