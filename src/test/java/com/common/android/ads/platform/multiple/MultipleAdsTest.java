/*
 * Robolectric tests that drive the house-interstitial and rewarded managers from start to finish,
 * under a BaseApplication. The ad ids come from the app's manifest meta-data or from a remote
 * config. MaxStandIn and MBridgeStandIn let a test click, close, watch to the end, or mark a unit
 * id as having no fill. Every listener call is recorded as an event name plus the adType, and the
 * tests expect 8 for the house manager and 16 for the rewarded manager. tearDown resets the
 * process-wide managers, flags and SDK state after every test.
 */
package com.common.android.ads.platform.multiple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.applovin.mediation.ads.MaxStandIn;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.listener.AdsListener;
import com.common.android.base.application.BaseApplication;
import com.common.android.mkcustomevent.ApplovinCustomEvent;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.mbridge.msdk.out.MBridgeStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The house interstitial and rewarded managers, started through BaseApplication.
 */
@RunWith(RobolectricTestRunner.class)
public class MultipleAdsTest {

    /**
     * An ordered record of every listener call, e.g. opened8; tests compare the whole list or
     * count entries in it.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * setUp makes this bundle the package's meta-data, so a test's later puts are what the
     * managers find when they build ads.
     */
    private final Bundle metaData = new Bundle();
    /**
     * Appending the adType keeps the two managers' events apart in one list.
     */
    private final AdsListener recorder = new AdsListener() {
        public void onAdsLoaded(int adType) { events.add("loaded" + adType); }
        public void onAdsFailed(int adType) { events.add("failed" + adType); }
        public void onAdsOpened(int adType) { events.add("opened" + adType); }
        public void onAdsClicked(int adType) { events.add("clicked" + adType); }
        public void onAdsClosed(int adType) { events.add("closed" + adType); }
        public void onAdsRewarded(int adType) { events.add("rewarded" + adType); }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // BaseApplication.onCreate gives CustomActivityManager and MkSDK the application, and the
        // plugins build their SDK objects on that context.
        assertTrue(app instanceof BaseApplication);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    @After
    public void tearDown() {
        // The managers are singletons that outlive a test, so they are destroyed here. A test may
        // also call this part-way through to start a second phase.
        MkMultipleHouseInterstitials.getInstance().onDestroy();
        MkMultipleRewards.getInstance().onDestroy();
        AdsManager.getInstance().setRemoteConfig(null);
        // This flag is a public static, so a test that ends during a show would leave it true for
        // the next test.
        BaseApplication.isFullScreenAdShowing = false;
        MaxStandIn.reset();
        MBridgeStandIn.reset();
    }

    private static void idle(long seconds) {
        // Advances the main looper's clock and runs every task that falls due, so posted loads,
        // callbacks and timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static int count(List<String> list, String event) {
        return Collections.frequency(list, event);
    }

    @Test
    public void houseInterstitialsLoadOneAdPerIdShowTheFirstAndReloadItOnClose() {
        // Three entries with one duplicate. The test expects two ads, one for each distinct id.
        metaData.putString("Phone House Interstitial", "applovin:h1, applovin:h1, mintegral:u2:p2");
        MkMultipleHouseInterstitials house = MkMultipleHouseInterstitials.getInstance();
        house.setAdsListener(recorder);
        house.preload();
        idle(3);
        assertEquals(2, count(events, "loaded8"));
        assertTrue(house.isLoad());

        // The first id is an AppLovin one, so the ad that MaxStandIn clicks and closes is the one
        // shown.
        assertTrue(house.show());
        idle(1);
        assertTrue(MaxStandIn.click());
        assertTrue(MaxStandIn.close());
        idle(1);
        // The exact order is two loads, then open, click and close for the shown ad, then one more
        // load as the closed ad reloads.
        assertEquals(List.of("loaded8", "loaded8", "opened8", "clicked8", "closed8", "loaded8"), events);
        // The close must clear the flag; while it is true, the test below shows that a further
        // show opens nothing.
        assertFalse(BaseApplication.isFullScreenAdShowing);
    }

    @Test
    public void rewardedAdWatchedToTheEndRewardsTheAppBeforeItCloses() {
        metaData.putString("Phone Rewarded", "mintegral:r1:p1");
        MkMultipleRewards rewards = MkMultipleRewards.getInstance();
        rewards.setAdsListener(recorder);
        rewards.preload();
        idle(1);
        assertTrue(rewards.show());
        idle(1);
        // Watching to the end before the close is what earns the reward: rewarded16 is expected
        // before closed16.
        assertTrue(MBridgeStandIn.watchToEnd());
        assertTrue(MBridgeStandIn.close());
        // Only the first four events are checked, which leaves room for a reload after the close.
        assertEquals(List.of("loaded16", "opened16", "rewarded16", "closed16"), events.subList(0, 4));
    }

    @Test
    public void remoteConfigReplacesMetaDataAndTestAdsBuildNone() {
        metaData.putString("Phone House Interstitial", "applovin:meta");
        metaData.putString("Phone Rewarded", "applovin:meta");
        // The remote config gives Mintegral ids for the phone house interstitial and for adType
        // 16, and null for anything else.
        AdsManager.getInstance().setRemoteConfig(new AdsRemoteConfig() {
            public String getPhoneHouseInterstitialIds() { return "mintegral:remote:p"; }
            public String getPadHouseInterstitialIds() { return null; }
            public String getAdsIds(Context context, int adType) { return adType == 16 ? "mintegral:remote16:p" : null; }
        });
        // Had the meta-data id been used, it would fail to fill and a failed event would appear.
        // The expected list has none.
        MaxStandIn.markNoFill("meta");
        MkMultipleHouseInterstitials.getInstance().setAdsListener(recorder);
        MkMultipleHouseInterstitials.getInstance().preload();
        MkMultipleRewards.getInstance().setAdsListener(recorder);
        MkMultipleRewards.getInstance().preload();
        idle(1);
        assertEquals(List.of("loaded8", "loaded16"), events);
        assertTrue(MkMultipleHouseInterstitials.getInstance().show());
        idle(1);
        // MBridgeStandIn can close the shown ad, which shows it came from the remote Mintegral id.
        assertTrue(MBridgeStandIn.close());

        // Second phase: the singletons and the remote config are reset, then Test Ads is turned
        // on.
        tearDown();
        events.clear();
        metaData.putBoolean("Test Ads", true);
        MkMultipleHouseInterstitials.getInstance().setAdsListener(recorder);
        MkMultipleHouseInterstitials.getInstance().preload();
        MkMultipleRewards.getInstance().preload();
        idle(2);
        // With Test Ads true, no ad is expected to be built, so no events follow even after two
        // seconds.
        assertTrue(events.isEmpty());
        // The rewarded manager has no listener in this phase, so isLoad is what confirms it loaded
        // nothing.
        assertFalse(MkMultipleHouseInterstitials.getInstance().isLoad() || MkMultipleRewards.getInstance().isLoad());
    }

    @Test
    public void showWhileAFullScreenAdIsShowingOpensNoSecondAd() {
        metaData.putString("Phone House Interstitial", "applovin:a, applovin:b");
        MkMultipleHouseInterstitials house = MkMultipleHouseInterstitials.getInstance();
        house.setAdsListener(recorder);
        house.preload();
        idle(2);
        assertTrue(house.show());
        idle(1);
        assertTrue(BaseApplication.isFullScreenAdShowing);
        // The second show still returns true, but no second ad may open while the flag is set.
        assertTrue(house.show());
        idle(1);
        assertEquals(1, count(events, "opened8"));
        // The second ad stays loaded and ready for a later show.
        assertTrue(house.isLoad());
    }

    @Test
    public void failedOpenAsksTheNextEmptyAdToLoad() {
        metaData.putString("Phone Rewarded", "applovin:shared, applovin:next");
        // shared loads and next gets no fill, giving one loaded event and one failed event.
        MaxStandIn.markNoFill("next");
        MkMultipleRewards rewards = MkMultipleRewards.getInstance();
        rewards.setAdsListener(recorder);
        rewards.preload();
        idle(2);
        assertEquals(List.of("loaded16", "failed16"), events);

        // The mediation host loads and shows the same network unit, so the manager's ad can't open.
        MaxStandIn.reset();
        // Collects the ad passed to the host's success callback, so it can be shown below.
        List<MediationRewardedAd> host = new ArrayList<>();
        new ApplovinCustomEvent().loadRewardedAd(new MediationRewardedAdConfiguration(
                RuntimeEnvironment.getApplication(), parameter("shared")),
                new MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>() {
                    public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) {
                        host.add(ad);
                        // A dynamic proxy whose every method returns null, since the test only
                        // needs the host's load to succeed.
                        return (MediationRewardedAdCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                                new Class<?>[] {MediationRewardedAdCallback.class}, (proxy, method, args) -> null);
                    }
                    public void onFailure(AdError adError) { }
                });
        idle(1);
        host.get(0).showAd(Robolectric.buildActivity(Activity.class).setup().get());
        idle(1);

        // The manager's shared ad cannot open, so show returns false. The extra loaded16 that
        // follows is next, whose no-fill mark was cleared by the reset, being asked to load.
        assertFalse(rewards.show());
        idle(1);
        assertEquals(List.of("loaded16", "failed16", "loaded16"), events);
        // A failed open must leave the showing flag false.
        assertFalse(BaseApplication.isFullScreenAdShowing);
    }

    /**
     * Puts the value under the key parameter, which is where the mediation configuration carries
     * the custom event's server parameter.
     */
    private static Bundle parameter(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("parameter", value);
        return bundle;
    }

    @Test
    public void rewardedIdThatAnotherAdHoldsIsNotPreloaded() {
        metaData.putString("Phone House Interstitial", "applovin:same");
        metaData.putString("Phone Rewarded", "applovin:same");
        // Builds the house ads without a listener, so the id same is already held when the
        // rewarded manager preloads.
        MkMultipleHouseInterstitials.getInstance().initInterstitial();
        MkMultipleRewards rewards = MkMultipleRewards.getInstance();
        rewards.setAdsListener(recorder);
        rewards.preload();
        idle(2);
        assertTrue(events.isEmpty());
        assertFalse(rewards.isLoad());
    }

    @Test
    public void adsPauseInTheBackgroundAndResumeWhenTheAppComesBackNotOnAnInAppSwitch() {
        metaData.putString("Phone House Interstitial", "applovin:p");
        // The first preload fails, so the ad stays empty and waits for a reload.
        MaxStandIn.markNoFill("p");
        MkMultipleHouseInterstitials house = MkMultipleHouseInterstitials.getInstance();
        house.setAdsListener(recorder);
        house.preload();
        idle(1);
        assertEquals(List.of("failed8"), events);
        MaxStandIn.reset();

        // first starts, then pauses before second starts, as in a normal switch between two of the
        // app's activities.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.stop();
        idle(1);
        // The started count never drops to zero during the switch, so no reload is expected.
        assertEquals(List.of("failed8"), events);

        // Stopping second drops the count to zero, so the app counts as having gone to the
        // background. The preload that follows is expected to do nothing.
        second.pause().stop();
        house.preload();
        idle(1);
        assertEquals(List.of("failed8"), events);

        // Starting from zero after going to the background marks a return from the background, and
        // only this resume brings the reload.
        second.start().resume();
        idle(1);
        assertEquals(List.of("failed8", "loaded8"), events);
    }

    @Test
    public void queueTimerRequestsAnExpiredAdAgain() {
        metaData.putString("Phone House Interstitial", "applovin:q");
        MkMultipleHouseInterstitials house = MkMultipleHouseInterstitials.getInstance();
        house.setAdsListener(recorder);
        house.preload();
        idle(1);
        assertEquals(List.of("loaded8"), events);
        // About 59 minutes after the first load, no new load has happened yet.
        idle(59 * 60);
        assertEquals(List.of("loaded8"), events);
        idle(2 * 60);
        // About 61 minutes after the first load, the queue timer has requested the ad again. The
        // expiry therefore falls between those two points.
        assertEquals(List.of("loaded8", "loaded8"), events);
        assertTrue(house.isLoad());
    }
}
