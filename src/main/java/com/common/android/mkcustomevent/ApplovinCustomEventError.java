/*
 * Builds the AdError values the AppLovin custom events hand to mediation, all under one error
 * domain. The codes come from CustomEventErrorCode, except the SDK error, which passes the
 * network's own code through.
 */
package com.common.android.mkcustomevent;

import com.common.android.base.CustomEventErrorCode;
import com.google.android.gms.ads.AdError;

/**
 * The errors the AppLovin custom events report to mediation.
 */
public class ApplovinCustomEventError {

    public static final String CUSTOM_EVENT_ERROR_DOMAIN = "com.common.android.mkcustomevent.applovin";

    public static AdError createCustomEventNoAdIdError() {
        return new AdError(CustomEventErrorCode.NO_AD_ID, "Ad unit id is empty", CUSTOM_EVENT_ERROR_DOMAIN);
    }

    public static AdError createCustomEventNoActivityContextError() {
        return new AdError(CustomEventErrorCode.NO_ACTIVITY_CONTEXT,
                "An activity context is required to show the ad", CUSTOM_EVENT_ERROR_DOMAIN);
    }

    public static AdError createCustomEventMediationSdkError(int errorCode) {
        return new AdError(errorCode, "The AppLovin SDK failed to load an ad", CUSTOM_EVENT_ERROR_DOMAIN);
    }

    /**
     * Uses code UNKNOWN (0), with the caller's text as the message.
     */
    public static AdError createCustomEventWithError(String error) {
        return new AdError(CustomEventErrorCode.UNKNOWN, error, CUSTOM_EVENT_ERROR_DOMAIN);
    }
}
