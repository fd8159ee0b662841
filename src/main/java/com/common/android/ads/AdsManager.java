package com.common.android.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.common.android.ads.platform.multiple.MkMultipleHouseInterstitials;
import com.common.android.ads.platform.multiple.MkMultipleRewards;

/**
 * Holds the app's remote config and the queue timers that keep the managers' ads loaded.
 */
public class AdsManager {

    private static final long QUEUE_TIMER_INTERVAL = 30 * 1000L;
    private static AdsManager instance;
    private AdsRemoteConfig mRemoteConfig;

    /**
     * One repeating message per ad type: each asks that type's manager to preload, which requests
     * the ads that are not loaded or have expired.
     */
    private final Handler mQueueHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == AdType.AdTypeHouseInterstitialAds) {
                MkMultipleHouseInterstitials.getInstance().preload();
            } else if (msg.what == AdType.AdTypeRewardedAds) {
                MkMultipleRewards.getInstance().preload();
            }
            sendEmptyMessageDelayed(msg.what, QUEUE_TIMER_INTERVAL);
        }
    };

    public static synchronized AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public AdsRemoteConfig getRemoteConfig() {
        return mRemoteConfig;
    }

    public void setRemoteConfig(AdsRemoteConfig remoteConfig) {
        mRemoteConfig = remoteConfig;
    }

    /**
     * Starts the type's timer unless it runs already.
     */
    public void startQueueTimer(int adType) {
        if (!mQueueHandler.hasMessages(adType)) {
            mQueueHandler.sendEmptyMessageDelayed(adType, QUEUE_TIMER_INTERVAL);
        }
    }
}
