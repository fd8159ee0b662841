/*
 * Loads and shows Mintegral banners, interstitials and reward videos for one AdUnitConfig, passing
 * its placement id and unit id to each Mintegral object. Every Mintegral callback is turned into a
 * call on the MkAdPluginListener. The listener and config must be set before a request, because a
 * request uses both at once. Each request keeps its Mintegral object in a field, and
 * showInterstitialOrRewardAd shows only when the config is marked full screen, trying the reward
 * video before the interstitial. The completed-view state arrives with the close callback itself,
 * so no flag is kept between calls.
 */
package com.common.android.mkmintegralplugin;

import android.view.View;

import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBNewInterstitialHandler;
import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.NewInterstitialListener;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;

/**
 * Drives the Mintegral SDK for one unit (unit id and placement id) and reports its events to the
 * MkAdPluginListener.
 */
public class MkMintegralPlugin {

    private static final String TAG = "MkMintegralPlugin";
    private MkAdPluginListener mkAdPluginListener;
    private AdUnitConfig adUnitConfig;
    private MBBannerView bannerView;
    private MBNewInterstitialHandler interstitialHandler;
    private MBRewardVideoHandler rewardVideoHandler;
    /**
     * Serves all three ad kinds, so their callbacks all end up in the same listener calls.
     */
    private final MintegralEventListener mintegralListener = new MintegralEventListener();

    public void setMkAdPluginListener(MkAdPluginListener listener) {
        this.mkAdPluginListener = listener;
    }

    public void setAdUnitConfig(AdUnitConfig config) {
        this.adUnitConfig = config;
    }

    public void requestBannerAd() {
        mkAdPluginListener.onAdPluginBeforeToLoad();
        // Built on the application context. A new request replaces the view that getAdView
        // returns.
        bannerView = new MBBannerView(CustomActivityManager.getInstance().getApplicationContext());
        // The placement id comes first and the unit id second. The placement id may be null when
        // the server parameter had none.
        bannerView.init(adUnitConfig.getPlacementId(), adUnitConfig.getAdUnit());
        bannerView.setBannerAdListener(mintegralListener);
        bannerView.load();
    }

    /**
     * A rewarded video when the config says so, else an interstitial.
     */
    public void requestFullScreenAd() {
        mkAdPluginListener.onAdPluginBeforeToLoad();
        if (adUnitConfig.isRewardAd()) {
            // Same argument order as the banner: context, then placement id, then unit id.
            rewardVideoHandler = new MBRewardVideoHandler(CustomActivityManager.getInstance().getApplicationContext(),
                    adUnitConfig.getPlacementId(), adUnitConfig.getAdUnit());
            rewardVideoHandler.setRewardVideoListener(mintegralListener);
            rewardVideoHandler.load();
        } else {
            interstitialHandler = new MBNewInterstitialHandler(CustomActivityManager.getInstance().getApplicationContext(),
                    adUnitConfig.getPlacementId(), adUnitConfig.getAdUnit());
            interstitialHandler.setInterstitialVideoListener(mintegralListener);
            interstitialHandler.load();
        }
    }

    public View getAdView() {
        return bannerView;
    }

    /**
     * Shows the loaded full-screen ad; false for a banner config or when none is ready.
     */
    public boolean showInterstitialOrRewardAd() {
        // requestFullScreenAd does not set isFullScreenAd. Unless the caller sets it on the
        // config, a loaded ad never shows, and a null config goes straight to the warning.
        if (adUnitConfig != null && adUnitConfig.isFullScreenAd()) {
            // The reward video is tried first, so after both kinds were requested, a ready reward
            // video wins.
            if (rewardVideoHandler != null && rewardVideoHandler.isReady()) {
                rewardVideoHandler.show();
                return true;
            }
            if (interstitialHandler != null && interstitialHandler.isReady()) {
                interstitialHandler.show();
                return true;
            }
        }
        TLog.w(TAG, "No Mintegral ad is ready to show");
        return false;
    }

    /**
     * One listener serves the banner, the interstitial and the rewarded video.
     */
    private class MintegralEventListener implements BannerAdListener, NewInterstitialListener, RewardVideoListener {

        @Override
        public void onLoadSuccessed(MBridgeIds ids) {
            // All three success callbacks map to onAdPluginLoaded, so the listener learns that a
            // load finished but not which ad kind it was.
            mkAdPluginListener.onAdPluginLoaded();
        }

        @Override
        public void onResourceLoadSuccess(MBridgeIds ids) {
            mkAdPluginListener.onAdPluginLoaded();
        }

        @Override
        public void onVideoLoadSuccess(MBridgeIds ids) {
            mkAdPluginListener.onAdPluginLoaded();
        }

        @Override
        public void onLoadFailed(MBridgeIds ids, String msg) {
            // All three failure callbacks pass on only the message text; the MBridgeIds are not
            // passed on.
            mkAdPluginListener.onAdPluginFailedToLoad(msg);
        }

        @Override
        public void onResourceLoadFail(MBridgeIds ids, String errorMsg) {
            mkAdPluginListener.onAdPluginFailedToLoad(errorMsg);
        }

        @Override
        public void onVideoLoadFail(MBridgeIds ids, String errorMsg) {
            mkAdPluginListener.onAdPluginFailedToLoad(errorMsg);
        }

        @Override
        public void onClick(MBridgeIds ids) {
            // Each of the three click callbacks reports one click.
            mkAdPluginListener.onAdPluginClicked();
        }

        @Override
        public void onAdClicked(MBridgeIds ids) {
            mkAdPluginListener.onAdPluginClicked();
        }

        @Override
        public void onVideoAdClicked(MBridgeIds ids) {
            mkAdPluginListener.onAdPluginClicked();
        }

        @Override
        public void showFullScreen(MBridgeIds ids) {
            // Both showFullScreen and onAdShow count as the ad opening.
            mkAdPluginListener.onAdPluginOpened();
        }

        @Override
        public void onAdShow(MBridgeIds ids) {
            mkAdPluginListener.onAdPluginOpened();
        }

        @Override
        public void closeFullScreen(MBridgeIds ids) {
            // No reward info comes with this close, so it always reports CLOSED.
            mkAdPluginListener.onAdPluginClosed(AdCloseType.CLOSED);
        }

        @Override
        public void onAdClose(MBridgeIds ids, RewardInfo info) {
            // Example: a RewardInfo with isCompleteView true gives COMPLETED; a null info or an
            // incomplete view gives CLOSED.
            mkAdPluginListener.onAdPluginClosed(info != null && info.isCompleteView()
                    ? AdCloseType.COMPLETED : AdCloseType.CLOSED);
        }
    }
}
