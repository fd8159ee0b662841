/*
 * Factory for the AdError values the Mintegral custom events report, all in the Mintegral domain.
 * The missing-id message names the server parameter, since both Mintegral ids arrive packed in
 * that one JSON string.
 */
package com.common.android.mkcustomevent;

import com.common.android.base.CustomEventErrorCode;
import com.google.android.gms.ads.AdError;

/**
 * The errors the Mintegral custom events report to mediation.
 */
public class MintegralCustomEventError {

    public static final String CUSTOM_EVENT_ERROR_DOMAIN = "com.common.android.mkcustomevent.mintegral";

    public static AdError createCustomEventNoAdIdError() {
        return new AdError(CustomEventErrorCode.NO_AD_ID, "Server parameter is empty", CUSTOM_EVENT_ERROR_DOMAIN);
    }

    public static AdError createCustomEventNoActivityContextError() {
        return new AdError(CustomEventErrorCode.NO_ACTIVITY_CONTEXT,
                "An activity context is required to show the ad", CUSTOM_EVENT_ERROR_DOMAIN);
    }

    public static AdError createCustomEventMediationSdkError(int errorCode) {
        return new AdError(errorCode, "The Mintegral SDK failed to load an ad", CUSTOM_EVENT_ERROR_DOMAIN);
    }
}
