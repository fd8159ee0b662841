package com.common.android.ads.platform;

import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.utils.TLog;

/**
 * The ads' analytics events. No analytics service is part of the SDK: each event is written to the
 * log with its parameters.
 */
public class AdsMsg {

    private static final String TAG = "AdsMsg";
    public static int CALL_SHOW_INTERSTITIAL_COUNT = 0;
    public static int CALL_SHOW_REWARD_COUNT = 0;

    public static void sendAdPlacementEvent(String placement, int showCount) {
        Bundle params = new Bundle();
        params.putString("placement", placement);
        params.putInt("count", showCount);
        sendAdsEventWithExtra("ad_placement", params);
    }

    public static void sendAdsShowStatusEvent(String eventName, String reason, int showCount) {
        Bundle params = new Bundle();
        params.putString("reason", reason);
        params.putInt("count", showCount);
        sendAdsEventWithExtra(eventName, params);
    }

    /**
     * An empty event name sends nothing.
     */
    public static void sendAdsEventWithExtra(String eventName, Bundle params) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        StringBuilder event = new StringBuilder(eventName);
        if (params != null) {
            for (String key : params.keySet()) {
                event.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        TLog.i(TAG, event.toString());
    }
}
