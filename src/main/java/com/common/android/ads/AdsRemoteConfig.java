package com.common.android.ads;

import android.content.Context;

/**
 * Ad unit ids from the app's remote config; when the app hands one to AdsManager it replaces the
 * manifest meta-data. Each value is a comma-separated list of unit entries.
 */
public interface AdsRemoteConfig {

    String getPhoneHouseInterstitialIds();

    String getPadHouseInterstitialIds();

    String getAdsIds(Context context, int adType);
}
