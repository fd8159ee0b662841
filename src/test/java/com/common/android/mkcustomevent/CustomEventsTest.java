/*
 * Drives ApplovinCustomEvent and MintegralCustomEvent through the mediation Adapter interface the
 * way the host does. load puts the parameter string into a configuration Bundle, calls the load
 * method for the chosen kind with a Rec, then idles the main looper so posted callbacks arrive.
 * Rec writes every load and ad callback to one ordered log, and each test compares the entire log.
 * MaxStandIn and MBridgeStandIn hold shared state that is reset before and after each test; their
 * click, close and watchToEnd calls raise the SDK listener events. AppLovin takes the unit id as
 * its whole parameter, while Mintegral takes JSON with placementId and unitId.
 */
package com.common.android.mkcustomevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxStandIn;
import com.common.android.base.CustomEventErrorCode;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.*;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeStandIn;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The AppLovin and Mintegral custom events, driven as the mediation host drives them. */
@RunWith(RobolectricTestRunner.class)
public class CustomEventsTest {
  /**
   * The error tests loop from BANNER to REWARDED, so the three values must stay consecutive.
   */
  private static final int BANNER = 0, INTER = 1, REWARDED = 2;
  /**
   * One adapter instance of each network is shared by every test and every load.
   */
  private static final Adapter AL = new ApplovinCustomEvent(), MB = new MintegralCustomEvent();

  /** The host's load and ad callbacks in one: logs each event. */
  @SuppressWarnings("rawtypes")
  static class Rec implements MediationAdLoadCallback, MediationBannerAdCallback,
      MediationInterstitialAdCallback, MediationRewardedAdCallback {
    final List<String> log = new ArrayList<>();
    Object ad;
    AdError error;

    /**
     * Returning this lets the same Rec also act as the ad callback the adapter receives.
     */
    public Object onSuccess(Object a) { ad = a; log.add("onSuccess"); return this; }
    public void onFailure(AdError e) { error = e; log.add("onFailure " + e.getCode()); }
    public void onAdOpened() { log.add("onAdOpened"); }
    public void onAdClosed() { log.add("onAdClosed"); }
    public void onAdLeftApplication() { log.add("onAdLeftApplication"); }
    public void reportAdClicked() { log.add("reportAdClicked"); }
    public void onAdFailedToShow(AdError e) { log.add("onAdFailedToShow " + e.getCode()); }
    public void onUserEarnedReward(RewardItem i) { log.add("reward " + i.getAmount() + " " + i.getType()); }
  }

  @Before @After
  public void resetStandIns() {
    MaxStandIn.reset();
    MBridgeStandIn.reset();
  }

  private static void idle() {
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  @SuppressWarnings("unchecked")
  private static Rec load(Adapter a, int kind, String parameter) {
    Rec r = new Rec();
    Bundle b = new Bundle();
    b.putString("parameter", parameter);
    Context c = RuntimeEnvironment.getApplication();
    if (kind == BANNER) a.loadBannerAd(new MediationBannerAdConfiguration(c, b), r);
    else if (kind == INTER) a.loadInterstitialAd(new MediationInterstitialAdConfiguration(c, b), r);
    else a.loadRewardedAd(new MediationRewardedAdConfiguration(c, b), r);
    idle();
    return r;
  }

  private static void show(Rec r, Context c) {
    // Any ad that is not rewarded is cast to an interstitial, so a banner must never be passed
    // here.
    if (r.ad instanceof MediationRewardedAd) ((MediationRewardedAd) r.ad).showAd(c);
    else ((MediationInterstitialAd) r.ad).showAd(c);
    idle();
  }

  private static Activity activity() {
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  private static String mbParam(String unitId) {
    return "{\"placementId\":\"p1\",\"unitId\":\"" + unitId + "\"}";
  }

  @Test
  public void applovinBanner_loadsTheUnitAndReportsLandingOpenAndClose() {
    Rec r = load(AL, BANNER, "unit-1");
    MaxAdView view = (MaxAdView) ((MediationBannerAd) r.ad).getView();
    assertEquals("unit-1", view.getAdUnitId());
    // For a banner, a click is reported as onAdOpened and a close as onAdClosed.
    MaxStandIn.click();
    MaxStandIn.close();
    assertEquals(List.of("onSuccess", "onAdOpened", "onAdClosed"), r.log);
  }

  @Test
  public void applovinInterstitial_showsAndReportsClickAsLeavingTheApp() {
    Rec r = load(AL, INTER, "unit-2");
    show(r, activity());
    // For an interstitial, the click adds onAdLeftApplication between open and close.
    MaxStandIn.click();
    MaxStandIn.close();
    assertEquals(List.of("onSuccess", "onAdOpened", "onAdLeftApplication", "onAdClosed"), r.log);
  }

  @Test
  public void applovinRewarded_watchedToTheEndRewardsBeforeClose() {
    Rec r = load(AL, REWARDED, "unit-1");
    show(r, activity());
    MaxStandIn.click();
    // For a rewarded ad, the click gives reportAdClicked, and watching to the end gives a reward
    // of 1 of "rewardType" before the close.
    MaxStandIn.watchToEnd();
    MaxStandIn.close();
    assertEquals(List.of("onSuccess", "onAdOpened", "reportAdClicked", "reward 1 rewardType",
        "onAdClosed"), r.log);
  }

  @Test
  public void mintegralBanner_loadsTheParsedUnitAndReportsLandingOpenAndClose() {
    Rec r = load(MB, BANNER, mbParam("u1"));
    assertTrue(((MediationBannerAd) r.ad).getView() instanceof MBBannerView);
    MBridgeStandIn.click();
    MBridgeStandIn.close();
    assertEquals(List.of("onSuccess", "onAdOpened", "onAdClosed"), r.log);
  }

  @Test
  public void mintegralInterstitial_showsAndCloses() {
    Rec r = load(MB, INTER, mbParam("u2"));
    show(r, activity());
    MBridgeStandIn.click();
    MBridgeStandIn.close();
    assertEquals(List.of("onSuccess", "onAdOpened", "onAdLeftApplication", "onAdClosed"), r.log);
  }

  @Test
  public void mintegralRewarded_rewardsOnlyWhenWatchedToTheEnd() {
    Activity activity = activity();
    Rec watched = load(MB, REWARDED, mbParam("u3"));
    show(watched, activity);
    MBridgeStandIn.click();
    MBridgeStandIn.watchToEnd();
    MBridgeStandIn.close();
    assertEquals(List.of("onSuccess", "onAdOpened", "reportAdClicked", "reward 1 rewardType",
        "onAdClosed"), watched.log);

    // The same unit is loaded again; closing without watchToEnd logs no reward.
    Rec skipped = load(MB, REWARDED, mbParam("u3"));
    show(skipped, activity);
    MBridgeStandIn.close();
    assertEquals(List.of("onSuccess", "onAdOpened", "onAdClosed"), skipped.log);
  }

  @Test
  public void loadErrors_emptyParameterAndNoFill() {
    // An empty parameter fails with NO_AD_ID on both networks for every kind. A unit marked "nf"
    // fails with UNKNOWN, and only the AppLovin rewarded error also carries the message "No fill".
    MaxStandIn.markNoFill("nf");
    MBridgeStandIn.markNoFill("nf");
    for (int kind = BANNER; kind <= REWARDED; kind++) {
      for (Adapter a : List.of(AL, MB)) {
        assertEquals(List.of("onFailure " + CustomEventErrorCode.NO_AD_ID), load(a, kind, "").log);
      }
      Rec al = load(AL, kind, "nf");
      assertEquals(List.of("onFailure " + CustomEventErrorCode.UNKNOWN), al.log);
      if (kind == REWARDED) assertEquals("No fill", al.error.getMessage());
      assertEquals(List.of("onFailure " + CustomEventErrorCode.UNKNOWN),
          load(MB, kind, mbParam("nf")).log);
    }
  }

  @Test
  public void showAndParameterErrors_noActivityAndUnparsableMintegralParameter() {
    for (Adapter a : List.of(AL, MB)) {
      Rec r = load(a, REWARDED, a == AL ? "unit-1" : mbParam("u3"));
      // Showing with null and with the application context each fail once with
      // NO_ACTIVITY_CONTEXT. close then returns false because nothing was displayed.
      show(r, null);
      show(r, RuntimeEnvironment.getApplication());
      String failed = "onAdFailedToShow " + CustomEventErrorCode.NO_ACTIVITY_CONTEXT;
      assertEquals(List.of("onSuccess", failed, failed), r.log);
    }
    assertFalse(MaxStandIn.close());
    assertFalse(MBridgeStandIn.close());

    for (int kind = BANNER; kind <= REWARDED; kind++) {
      // Mintegral parameters that are not JSON, or that lack a unitId, fail with NO_AD_ID for
      // every kind, and no ad ends up shown.
      for (String bad : List.of("not json", "{\"placementId\":\"p\"}")) {
        assertEquals(List.of("onFailure " + CustomEventErrorCode.NO_AD_ID), load(MB, kind, bad).log);
      }
    }
    assertFalse(MBridgeStandIn.close());
  }
}
