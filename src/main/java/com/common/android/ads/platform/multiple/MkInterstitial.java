/*
 * Wraps one configured unit entry of a full-screen ad manager. The constructor builds an
 * AdUnitConfig, and for AppLovin or Mintegral a plugin that calls back into this object; promo
 * entries instead fetch a PromoAdCreative on each request. preload issues a request guarded by the
 * destroyed, paused, interrupted, loading and freshness flags. Plugin or promo callbacks set
 * mLoaded and mLoadedTime, and show clears mLoaded once the ad is shown. Load, failure, click,
 * open and close callbacks reach the manager's inner listener and, when one is set, the app's
 * AdsListener.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.common.android.ads.AdType;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.promoad.PromoAdActivity;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreative;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreativeManager;
import com.common.android.ads.platform.multiple.promoad.PromoAdStateListener;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.mkapplovinadapter.MkAppLovinPlugin;
import com.common.android.mkmintegralplugin.MkMintegralPlugin;
import com.common.android.utils.TLog;

import java.util.List;

/**
 * One full-screen ad unit of a manager: an AppLovin or Mintegral interstitial or rewarded ad through
 * the plugins, or a house promo of PromoAdCreativeManager. Its events reach the manager's inner
 * listener and the app's AdsListener.
 */
public class MkInterstitial implements MkAdPluginListener, PromoAdStateListener {

    private static final String TAG = "MkInterstitial";
    /**
     * A loaded ad older than this has expired and is requested again.
     */
    private static final long AD_EXPIRE_TIME = 60 * 60 * 1000L;

    private final Context mContext;
    private AdsListener mAdsListener;
    private final MkInnerInterstitialListener mInnerListener;
    private final AdVendor mVendor;
    private final String mAdId;
    /**
     * Position among the manager's ads, shown one-based in log lines.
     */
    private int mIndex;
    /**
     * The manager's list of ads; only its size is read here, for the log prefix.
     */
    private final List<MkInterstitial> mContainer;
    private final String mExtra;
    private final String mAdPrefix;
    private final int mAdType;

    private MkAppLovinPlugin mAppLovinPlugin;
    private MkMintegralPlugin mMintegralPlugin;
    /**
     * Set by requestPromoAd. mPromo is the promo the last download callback handed over, and stays
     * null for network ads, which keeps isLoaded a plain flag check for them.
     */
    private PromoAdCreative mPromoAdCreative;
    private DfpCustomPromo mPromo;

    /**
     * mLoading blocks a second request until a load or failure callback. mPaused, mInterrupted and
     * mDestroyed each make preload skip. pause/resume and interrupt/recovery toggle the first two;
     * destroy sets mDestroyed and nothing here clears it.
     */
    private boolean mLoaded;
    private boolean mLoading;
    private boolean mShowing;
    private boolean mPaused;
    private boolean mInterrupted;
    private boolean mDestroyed;
    /**
     * Taken from SystemClock.elapsedRealtime, which does not move with wall-clock changes, and
     * compared against AD_EXPIRE_TIME.
     */
    private long mLoadedTime;

    private MkInterstitial(Builder builder) {
        mContext = builder.context;
        mAdsListener = builder.adsListener;
        mInnerListener = builder.innerListener;
        mVendor = builder.vendor;
        mAdId = builder.adId;
        mIndex = builder.index;
        mContainer = builder.container;
        mExtra = builder.extra;
        mAdPrefix = builder.adPrefix;
        mAdType = builder.adType;

        // The network id goes in as the unit and the entry's extra as the placement. The reward
        // flag follows the ad type, so the same class serves interstitials and rewarded ads.
        AdUnitConfig config = new AdUnitConfig();
        config.setAdUnit(getNetworkUnitId());
        config.setPlacementId(mExtra);
        config.setIsFullScreenAd(true);
        config.setIsRewardAd(mAdType == AdType.AdTypeRewardedAds);
        // Only AppLovin and Mintegral get a plugin. For a promo or unmatched vendor both plugin
        // fields stay null, and preload and show never touch them for those vendors.
        if (mVendor == AdVendor.APPLOVIN) {
            mAppLovinPlugin = new MkAppLovinPlugin();
            mAppLovinPlugin.setMkAdPluginListener(this);
            mAppLovinPlugin.setAdUnitConfig(config);
        } else if (mVendor == AdVendor.MINTEGRAL) {
            mMintegralPlugin = new MkMintegralPlugin();
            mMintegralPlugin.setMkAdPluginListener(this);
            mMintegralPlugin.setAdUnitConfig(config);
        }
    }

    /**
     * The network's id: the text after the prefix, up to the extra.
     */
    private String getNetworkUnitId() {
        // For "mintegral:123:456" this returns "123", and for "promo:abc" it returns "abc"; an
        // entry with no colon comes back whole.
        String[] parts = mAdId.split(":");
        return parts.length > 1 ? parts[1] : mAdId;
    }

    private String getLogPrefix() {
        // For index 0 in a three-ad list this gives "Ad_1/3[entry] ".
        return "Ad_" + (mIndex + 1) + "/" + (mContainer == null ? 0 : mContainer.size()) + "[" + mAdId + "] ";
    }

    /**
     * Requests the ad unless it is loaded and fresh, already loading, or requests are held.
     */
    public void preload(String reason) {
        // Held requests are only logged; resume and recoveryRequests call preload again once their
        // flag clears.
        if (mDestroyed || mPaused || mInterrupted) {
            TLog.d(TAG, getLogPrefix() + "requests are held, skip: " + reason);
            return;
        }
        // A loaded, unexpired ad or an in-flight request makes this a no-op, so repeated calls
        // never issue a second request.
        if (mLoading || (isLoaded() && !isAdExpired())) {
            return;
        }
        TLog.d(TAG, getLogPrefix() + "request: " + reason);
        // Clearing mLoaded first makes an expired ad count as not loaded while its replacement is
        // requested.
        mLoaded = false;
        if (mVendor == AdVendor.APPLOVIN) {
            mLoading = true;
            mAppLovinPlugin.requestFullScreenAd();
        } else if (mVendor == AdVendor.MINTEGRAL) {
            mLoading = true;
            mMintegralPlugin.requestFullScreenAd();
        } else if (mVendor == AdVendor.DFP_CUSTOM_PROMO) {
            // Promo requests leave mLoading false; their outcome arrives through the promo
            // callbacks or an immediate failure.
            requestPromoAd();
        } else {
            // An entry whose prefix matched no vendor fails at once, which also tells the app
            // onAdsFailed.
            onAdPluginFailedToLoad("Unknown ad vendor: " + mAdPrefix);
        }
    }

    /**
     * The promo creative of the id picks promos and downloads their assets; the ad is loaded when
     * it reports a downloaded promo to this ad's marker, or at once when its current promo can show.
     */
    private void requestPromoAd() {
        // The key is the advertisement id after "promo:", so ads with the same id share one
        // creative through the manager's map.
        String key = getNetworkUnitId();
        mPromoAdCreative = PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey(key);
        // With nothing to pick, the request fails before this ad is added as a listener.
        if (mPromoAdCreative.pickAvailableDfpCustomPromo() == null) {
            onAdPluginFailedToLoad("No promo to show for " + key);
            return;
        }
        mPromoAdCreative.addPromoAdStateListener(this);
        if (mPromoAdCreative.isAdAssetsAvailable()) {
            // Picked and downloaded earlier: no batch reports it again.
            onPromoAdAssetDownloaded(mPromoAdCreative.getCurrentDfpCustomPromo(), null, true);
        }
        // Passing this ad's marker as the trigger makes the creative's download callbacks address
        // this listener.
        mPromoAdCreative.checkCurrentPromoAdIsChanged(getAdMarker());
    }

    /**
     * A promo counts as loaded while it can still be shown.
     */
    public boolean isLoaded() {
        // A promo stops counting as loaded once it has been shown up to its frequency, once its
        // app is installed, or once its files are gone.
        return mLoaded && (mPromo == null || mPromo.isAvailableForShow());
    }

    public boolean isAdExpired() {
        // Example: loaded at 1,000 ms of elapsed time, the ad expires once elapsedRealtime passes
        // 3,601,000 ms. An unloaded ad is never expired.
        return mLoaded && SystemClock.elapsedRealtime() - mLoadedTime > AD_EXPIRE_TIME;
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Shows the loaded ad; false, and onInterstitialAdOpenedFailed, when it can't.
     */
    public boolean show() {
        boolean shown = false;
        if (isLoaded() && !isAdExpired()) {
            if (mVendor == AdVendor.APPLOVIN) {
                shown = mAppLovinPlugin.showInterstitialOrRewardAd();
            } else if (mVendor == AdVendor.MINTEGRAL) {
                shown = mMintegralPlugin.showInterstitialOrRewardAd();
            } else if (mVendor == AdVendor.DFP_CUSTOM_PROMO) {
                shown = showPromoAd();
            }
        }
        // Every failure, including an unloaded or expired ad and a plugin that refuses, reaches
        // only the inner listener; the app's listener hears nothing from a failed show.
        if (!shown) {
            TLog.w(TAG, getLogPrefix() + "failed to show");
            mInnerListener.onInterstitialAdOpenedFailed(this);
            return false;
        }
        // A shown ad is used up, so clearing mLoaded lets the next preload request a new one.
        mLoaded = false;
        return true;
    }

    /**
     * Opens the promo screen and counts one showing of the promo in the cache.
     */
    private boolean showPromoAd() {
        // The activity gets file paths, not urls. getAssetPath maps each url to its download file,
        // or to null when the promo has none.
        Intent intent = new Intent(mContext, PromoAdActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(PromoAdActivity.EXTRA_IMAGE_PATH, getAssetPath(mPromo.getImageDownloadUrl()))
                .putExtra(PromoAdActivity.EXTRA_VIDEO_PATH, getAssetPath(mPromo.getVideoDownloadUrl()))
                .putExtra(PromoAdActivity.EXTRA_BUNDLE_ID, mPromo.getBundleId());
        // An Intent can't carry this object, so the listener goes through a static field that the
        // activity takes and clears in onCreate.
        PromoAdActivity.sAdListener = this;
        mContext.startActivity(intent);
        // The showing is counted when the screen is started, before it reports opened.
        mPromo.updateShowedCounter();
        mPromoAdCreative.updateCachedList(mPromo);
        return true;
    }

    private static String getAssetPath(String url) {
        // An empty or null url gives null, which makes the activity skip the video or decode no
        // image.
        return TextUtils.isEmpty(url) ? null : DfpCustomPromo.getAssetFile(url).getPath();
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public AdVendor getVendor() {
        return mVendor;
    }

    public String getAdUnitId() {
        return mAdId;
    }

    public void setAdsListener(AdsListener listener) {
        mAdsListener = listener;
    }

    /**
     * Holds requests while the app is in the background.
     */
    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        if (mPromoAdCreative != null) {
            // The user may have installed a promoted app meanwhile.
            mPromoAdCreative.updateAppInstalledState();
        }
        // Requests at once if the ad is missing, expired or, for a promo, no longer showable.
        requestIfNotReady("resume");
    }

    /**
     * Holds requests until recoveryRequests.
     */
    public void interruptRequests() {
        mInterrupted = true;
    }

    public void recoveryRequests() {
        mInterrupted = false;
        requestIfNotReady("recovery");
    }

    private void requestIfNotReady(String reason) {
        if (!isLoaded() || isAdExpired()) {
            preload(reason);
        }
    }

    public void destroy() {
        // Drops the app listener, so later callbacks reach only the inner listener, and releases
        // the id that build registered.
        mDestroyed = true;
        mAdsListener = null;
        BaseApplication.unregisterAdId(mAdId);
    }

    @Override
    public void onAdPluginBeforeToLoad() {
        TLog.d(TAG, getLogPrefix() + "loading");
    }

    @Override
    public void onAdPluginLoaded() {
        // Both flags change before the listeners run, so a listener that calls show or preload
        // sees the ad as loaded.
        mLoading = false;
        mLoaded = true;
        mLoadedTime = SystemClock.elapsedRealtime();
        mInnerListener.onInterstitialAdLoaded(this);
        if (mAdsListener != null) {
            mAdsListener.onAdsLoaded(mAdType);
        }
    }

    @Override
    public void onAdPluginFailedToLoad(String error) {
        TLog.w(TAG, getLogPrefix() + "failed to load: " + error);
        // Clearing mLoading lets the next preload retry.
        mLoading = false;
        mLoaded = false;
        mInnerListener.onInterstitialAdFailedToLoad(this, error);
        if (mAdsListener != null) {
            mAdsListener.onAdsFailed(mAdType);
        }
    }

    @Override
    public void onAdPluginClicked() {
        // A click is passed to the manager as leaving the application.
        mInnerListener.onInterstitialAdLeftApplication(this);
        if (mAdsListener != null) {
            mAdsListener.onAdsClicked(mAdType);
        }
    }

    @Override
    public void onAdPluginOpened() {
        // mShowing stays true until the close callback.
        mShowing = true;
        mInnerListener.onInterstitialAdOpened(this);
        if (mAdsListener != null) {
            mAdsListener.onAdsOpened(mAdType);
        }
    }

    /**
     * A COMPLETED close of a rewarded ad tells the app of the reward before the close.
     */
    @Override
    public void onAdPluginClosed(AdCloseType adCloseType) {
        mShowing = false;
        if (mAdsListener != null) {
            if (adCloseType == AdCloseType.COMPLETED && mAdType == AdType.AdTypeRewardedAds) {
                mAdsListener.onAdsRewarded(mAdType);
            }
            // The inner listener hears the close last, after the app's callbacks, and hears it
            // even when no app listener is set.
            mAdsListener.onAdsClosed(mAdType);
        }
        mInnerListener.onInterstitialAdClosed(this);
    }

    /**
     * Unique among the ads: the unit entry and the ad type.
     */
    @Override
    public String getAdMarker() {
        // For "promo:abc" as a rewarded ad (type 16) the marker is "promo:abc#16", while the same
        // entry as a house interstitial (8) gets "promo:abc#8".
        return mAdId + "#" + mAdType;
    }

    @Override
    public void onPromoAdChanged(DfpCustomPromo promo, String adType) {
        // A changed promo reports its assets through onPromoAdAssetDownloaded.
        TLog.d(TAG, getLogPrefix() + "promo changed: " + promo);
    }

    /**
     * The downloaded promo is the one to show; the first one loads the ad.
     */
    @Override
    public void onPromoAdAssetDownloaded(DfpCustomPromo promo, String adType, boolean alreadyLoaded) {
        if (mDestroyed) {
            return;
        }
        // alreadyLoaded is not read: mPromo is replaced on every download, and mLoaded alone
        // decides whether the load callbacks fire.
        mPromo = promo;
        if (!mLoaded) {
            onAdPluginLoaded();
        }
    }

    @Override
    public void onPromoAdUpdated(DfpCustomPromo promo, String adType) {
        // isEquals compares the MD5 key of uuid, bundle id, type and urls. An update carrying new
        // counters or install state replaces the held copy, a different promo is ignored, and a
        // null mPromo matches nothing.
        if (promo.isEquals(mPromo)) {
            mPromo = promo;
        }
    }

    /**
     * Nothing is checked here. setAdID is required, because build registers the id and the
     * constructor splits it.
     */
    public static class Builder {

        private final Context context;
        private AdsListener adsListener;
        private MkInnerInterstitialListener innerListener;
        private AdVendor vendor;
        private String adId;
        private int index;
        private List<MkInterstitial> container;
        private String extra;
        private String adPrefix;
        private int adType;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdListener(AdsListener listener) {
            this.adsListener = listener;
            return this;
        }

        public Builder setMkCustomInterstitialListener(MkInnerInterstitialListener listener) {
            this.innerListener = listener;
            return this;
        }

        public Builder setAdVendor(AdVendor vendor) {
            this.vendor = vendor;
            return this;
        }

        public Builder setAdID(String adId) {
            this.adId = adId;
            return this;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setContainer(List<MkInterstitial> container) {
            this.container = container;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public Builder setAdPrefix(String adPrefix) {
            this.adPrefix = adPrefix;
            return this;
        }

        public Builder setAdType(int adType) {
            this.adType = adType;
            return this;
        }

        /**
         * The built ad holds its ad unit id until it is destroyed (BaseApplication.isAdIdRepeat).
         */
        public MkInterstitial build() {
            BaseApplication.registerAdId(adId);
            return new MkInterstitial(this);
        }
    }
}
