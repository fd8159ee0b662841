package com.common.android.ads.listener;

/**
 * The app's callbacks of the ad managers; adType is one of the AdType values.
 */
public interface AdsListener {

    void onAdsLoaded(int adType);

    void onAdsFailed(int adType);

    void onAdsOpened(int adType);

    void onAdsClicked(int adType);

    void onAdsClosed(int adType);

    void onAdsRewarded(int adType);
}
