/*
 * Checks how promo creatives filter, cache, pick and download promo entries, and how a house
 * interstitial and a rewarded ad show them, all under Robolectric. Each test builds a JSON array
 * with the promo and array helpers and passes it to initDataFromJson under its own key. It then
 * reads back the list saved in shared preferences through cached and cachedPromo. Asset URLs are
 * file URIs into a temporary folder, so downloads read local files, and await polls the main
 * looper until a background result shows up. tearDown destroys the two ad singletons and clears
 * the full-screen flag, so a loaded ad from one test does not reach the next.
 */
package com.common.android.ads.platform.multiple.promoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.MkMultipleHouseInterstitials;
import com.common.android.ads.platform.multiple.MkMultipleRewards;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.MD5Util;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Promo creatives, and a house interstitial of the promo vendor showing one.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoAdCreativeTest {

    /**
     * Holds the image and video files for one test; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder assets = new TemporaryFolder();

    private Application app;
    private String imageUrl;
    private String videoUrl;
    /**
     * AdsListener callbacks from the house interstitial, in arrival order; the test compares the
     * whole list at once.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Promos reported by onPromoAdAssetDownloaded, in order; tests wait on the size of this list
     * and read its entries by index.
     */
    private final List<DfpCustomPromo> downloaded = new ArrayList<>();

    /**
     * Only the download callback records anything; "marker" matches the marker the tests pass to
     * checkCurrentPromoAdIsChanged.
     */
    private final PromoAdStateListener listener = new PromoAdStateListener() {
        public String getAdMarker() { return "marker"; }
        public void onPromoAdChanged(DfpCustomPromo promo, String adType) { }
        public void onPromoAdAssetDownloaded(DfpCustomPromo promo, String adType, boolean alreadyLoaded) {
            downloaded.add(promo);
        }
        public void onPromoAdUpdated(DfpCustomPromo promo, String adType) { }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        File image = assets.newFile("creative.png");
        // A real 4x3 PNG is written so the image file can be decoded; the video file only needs
        // non-empty content, because the tests check that the copied file's length is above zero.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", image);
        File video = assets.newFile("creative.mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // File URIs make every asset download a read of these local files.
        imageUrl = image.toURI().toString();
        videoUrl = video.toURI().toString();
        // A promo whose bundleId is com.installed counts as an already installed app.
        installApp("com.installed");
    }

    @After
    public void tearDown() {
        MkMultipleHouseInterstitials.getInstance().onDestroy();
        MkMultipleRewards.getInstance().onDestroy();
        BaseApplication.isFullScreenAdShowing = false;
    }

    private void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Builds one promo entry with frequency 1 and type FLAG_VITIAL by plain string concatenation,
     * so the arguments must not contain quotes.
     */
    private String promo(String uuid, String bundleId, int rank, String image, String video) {
        return "{\"uuid\":\"" + uuid + "\",\"bundleId\":\"" + bundleId + "\",\"rank\":" + rank
                + ",\"frequency\":1,\"type\":\"" + DfpCustomPromo.FLAG_VITIAL + "\",\"imageUrl\":\"" + image
                + "\",\"videoUrl\":\"" + video + "\"}";
    }

    private String promo(String uuid, String bundleId, int rank) {
        return promo(uuid, bundleId, rank, imageUrl, videoUrl);
    }

    private static String array(String... promos) {
        return "[" + String.join(",", promos) + "]";
    }

    /**
     * Decodes the JSON saved under key into CachedCreativeData with Gson.
     */
    private static CachedCreativeData cached(String key) {
        return new Gson().fromJson(BaseInternalManager.getLocalValueFromSP(key), CachedCreativeData.class);
    }

    /**
     * Linear search by uuid; returning null lets a test assert that an entry was dropped from the
     * cache.
     */
    private static DfpCustomPromo cachedPromo(String key, String uuid) {
        for (DfpCustomPromo promo : cached(key).cachedDfpCustomPromoList) {
            if (uuid.equals(promo.getUuid())) {
                return promo;
            }
        }
        return null;
    }

    /**
     * Polls up to 500 times, idling the main looper and then sleeping 10 ms, so the wait lasts
     * about five seconds at most. The final assert makes a timeout fail the test instead of
     * hanging it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void promoJsonIsFilteredCachedAndItsPickedAssetsDownloaded() throws Exception {
        PromoAdCreative creative = PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey("j9");
        // Four entries go in, but only three are cached: the entry for this app's own package is
        // dropped. The com.installed entry is kept and flagged as installed.
        creative.initDataFromJson(DfpCustomPromo.FLAG_VITIAL, array(promo("own", app.getPackageName(), 1),
                promo("installed", "com.installed", 1), promo("a", "com.a", 1), promo("b", "com.b", 2)), "j9");
        assertEquals(3, cached("j9").cachedDfpCustomPromoList.size());
        assertTrue(cachedPromo("j9", "installed").isAppInstalled());

        creative.addPromoAdStateListener(listener);
        // With a matching marker this starts the asset download. The first callback is "a":
        // "installed" shares rank 1 but is passed over.
        creative.checkCurrentPromoAdIsChanged("marker");
        await(() -> downloaded.size() == 2);
        assertEquals("a", downloaded.get(0).getUuid());
        assertTrue(downloaded.get(0).isAssetsLoaded());
        // Each asset is stored in the app files directory, named by the MD5 of its URL plus its
        // extension.
        assertTrue(new File(app.getFilesDir(), MD5Util.encodeByMD5(imageUrl) + ".png").length() > 0);
        assertTrue(new File(app.getFilesDir(), MD5Util.encodeByMD5(videoUrl) + ".mp4").length() > 0);

        // An app installed later is flagged and saved, and the creative picks again.
        installApp("com.a");
        // Cleared first so that only callbacks from the new pick are counted.
        downloaded.clear();
        // Re-checks installed apps and saves the flag for "a"; the next pick then falls to "b" at
        // rank 2.
        creative.updateAppInstalledState();
        assertTrue(cachedPromo("j9", "a").isAppInstalled());
        await(() -> downloaded.size() == 1);
        assertEquals("b", downloaded.get(0).getUuid());
    }

    @Test
    public void promoHouseInterstitialLoadsShowsTheScreenAndClosesWithoutReload() throws Exception {
        Bundle metaData = new Bundle();
        // This meta-data entry points the phone house interstitial at the promo creative stored
        // under key "house".
        metaData.putString("Phone House Interstitial", "promo:house");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey("house")
                .initDataFromJson(DfpCustomPromo.FLAG_VITIAL, array(promo("h", "com.h", 1)), "house");
        MkMultipleHouseInterstitials house = MkMultipleHouseInterstitials.getInstance();
        house.setAdsListener(new AdsListener() {
            public void onAdsLoaded(int adType) { events.add("loaded"); }
            public void onAdsFailed(int adType) { events.add("failed"); }
            public void onAdsOpened(int adType) { events.add("opened"); }
            public void onAdsClicked(int adType) { events.add("clicked"); }
            public void onAdsClosed(int adType) { events.add("closed"); }
            public void onAdsRewarded(int adType) { events.add("rewarded"); }
        });
        // Loading waits for the asset download, so the test polls isLoad instead of asserting at
        // once.
        house.preload();
        await(house::isLoad);
        // A successful show saves showedCounter 1 for promo "h" in the cache.
        assertTrue(house.show());
        assertEquals(1, cachedPromo("house", "h").getShowedCounter());

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PromoAdActivity.class.getName(), intent.getComponent().getClassName());
        // show only starts the activity, so the test builds PromoAdActivity from the recorded
        // intent to drive the screen.
        ActivityController<PromoAdActivity> screen = Robolectric.buildActivity(PromoAdActivity.class, intent).setup();
        ViewGroup root = (ViewGroup) screen.get().findViewById(android.R.id.content);
        ViewGroup content = (ViewGroup) root.getChildAt(0);
        // The first child of the content view opens the store page built from the bundleId; the
        // second child finishes the screen.
        content.getChildAt(0).performClick();
        Intent store = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.h", store.getDataString());
        content.getChildAt(1).performClick();
        assertTrue(screen.get().isFinishing());
        // The closed callback arrives only after destroy and a looper idle. The final isLoad check
        // shows that closing does not start a reload.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loaded", "opened", "clicked", "closed"), events);
        assertFalse(house.isLoad());
    }

    @Test
    public void promoAdLoadsTheCurrentPromoDownloadedBeforeWhileAnotherStillFails() throws Exception {
        // This file is never created, so every download of "br" fails.
        String missing = new File(assets.getRoot(), "missing.png").toURI().toString();
        PromoAdCreative creative = PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey("imgonly");
        // "br" at rank 1 fails and "img" at rank 2 loads; isAdAssetsAvailable turns true once
        // "img" is on disk.
        creative.initDataFromJson(DfpCustomPromo.FLAG_VITIAL,
                array(promo("br", "com.br", 1, missing, missing), promo("img", "com.img", 2)), "imgonly");
        creative.addPromoAdStateListener(listener);
        creative.checkCurrentPromoAdIsChanged("marker");
        await(creative::isAdAssetsAvailable);

        Bundle metaData = new Bundle();
        // Points the rewarded ad at the creative under key "imgonly", whose assets are already
        // downloaded.
        metaData.putString("Phone Rewarded", "promo:imgonly");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        MkMultipleRewards rewards = MkMultipleRewards.getInstance();
        rewards.preload();
        // A single idle is enough here, with no polling, because the assets are already on disk.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rewards.isLoad());
        assertTrue(rewards.show());
        // The shown image path is the local file for imageUrl, the one that "img" downloaded.
        assertEquals(DfpCustomPromo.getAssetFile(imageUrl).getPath(),
                shadowOf(app).getNextStartedActivity().getStringExtra(PromoAdActivity.EXTRA_IMAGE_PATH));
    }

    @Test
    public void imageOnlyPromoWithoutAVideoUrlIsPreloadedAndPicked() throws Exception {
        PromoAdCreative creative = new PromoAdCreative();
        // The empty videoUrl leaves an image-only promo, which is still downloaded and picked.
        creative.initDataFromJson(DfpCustomPromo.FLAG_VITIAL, array(promo("io", "com.io", 1, imageUrl, "")), "io");
        creative.checkCurrentPromoAdIsChanged("marker");
        await(creative::isAdAssetsAvailable);
        assertEquals("io", creative.getCurrentDfpCustomPromo().getUuid());
    }

    @Test
    public void cacheMergesWithin24HoursKeepingCountersAndIsReplacedAfter() {
        PromoAdCreative first = new PromoAdCreative();
        first.initDataFromJson(DfpCustomPromo.FLAG_VITIAL, array(promo("a", "com.a", 1), promo("b", "com.b", 2)), "merge");
        // Rank 1 gives "a"; its counter is raised and written back to the cache, so the merge
        // below has a value to keep.
        DfpCustomPromo shown = first.pickAvailableDfpCustomPromoByRank(1);
        shown.updateShowedCounter();
        first.updateCachedList(shown);

        // Drops "b" and adds "c". Within 24 hours the merge keeps the showed counter of "a", adds
        // "c" and removes "b".
        String fresh = array(promo("a", "com.a", 1), promo("c", "com.c", 3));
        new PromoAdCreative().initDataFromJson(DfpCustomPromo.FLAG_VITIAL, fresh, "merge");
        assertEquals(1, cachedPromo("merge", "a").getShowedCounter());
        assertNotNull(cachedPromo("merge", "c"));
        assertEquals(null, cachedPromo("merge", "b"));
        // New JSON that doesn't parse keeps the cache.
        new PromoAdCreative().initDataFromJson(DfpCustomPromo.FLAG_VITIAL, "not json", "merge");
        assertEquals(1, cachedPromo("merge", "a").getShowedCounter());

        // Moves the saved time 25 hours back, past the 24-hour window, so the next load replaces
        // the cache and the counter of "a" returns to 0.
        BaseInternalManager.saveLocalValueToSP("merge_TIME", "" + (System.currentTimeMillis() - 25 * 3600 * 1000L));
        new PromoAdCreative().initDataFromJson(DfpCustomPromo.FLAG_VITIAL, fresh, "merge");
        assertEquals(0, cachedPromo("merge", "a").getShowedCounter());
    }

    @Test
    public void pickByRankPassesOverAnEmptyRank() {
        PromoAdCreative creative = new PromoAdCreative();
        // The rank-1 promo's app is installed and there is no rank 2, so picking from rank 1 moves
        // on to "three" at rank 3.
        creative.initDataFromJson(DfpCustomPromo.FLAG_VITIAL,
                array(promo("one", "com.installed", 1), promo("three", "com.three", 3)), "ranks");
        assertEquals("three", creative.pickAvailableDfpCustomPromoByRank(1).getUuid());
    }

    @Test
    public void failingDownloadIsRetriedUpToTheLimitThenStops() throws Exception {
        String missing = new File(assets.getRoot(), "missing.png").toURI().toString();
        PromoAdCreative creative = new PromoAdCreative();
        creative.initDataFromJson(DfpCustomPromo.FLAG_VITIAL,
                array(promo("bad", "com.bad", 1, missing, missing.replace(".png", ".mp4"))), "retry");
        DfpCustomPromo promo = creative.pickAvailableDfpCustomPromo();
        creative.tryDownloadAssets(promo);
        // Waits for the fourth failure, then sleeps and idles once more. The counter must stay at
        // 4 with no retry left, which shows that retrying stopped.
        await(() -> promo.getDownloadFailedCounter() == 4);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, promo.getDownloadFailedCounter());
        assertFalse(promo.canRetryDownload());
    }
}
