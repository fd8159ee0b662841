package com.common.android.ads.platform.multiple;

/**
 * What an MkInterstitial reports to the manager that holds it.
 */
public interface MkInnerInterstitialListener {

    void onInterstitialAdLoaded(MkInterstitial ad);

    void onInterstitialAdOpened(MkInterstitial ad);

    void onInterstitialAdFailedToLoad(MkInterstitial ad, String errorInfo);

    void onInterstitialAdOpenedFailed(MkInterstitial ad);

    void onInterstitialAdClosed(MkInterstitial ad);

    void onInterstitialAdLeftApplication(MkInterstitial ad);
}
