package com.common.android.ads;

/**
 * The kinds of ad the managers serve.
 */
public class AdType {

    public static final int AdTypeHouseInterstitialAds = 8;
    public static final int AdTypeRewardedAds = 16;
}
