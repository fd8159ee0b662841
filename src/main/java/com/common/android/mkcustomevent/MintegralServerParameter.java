/*
 * Turns the JSON server parameter into an AdUnitConfig, with unitId as the ad unit and placementId
 * as the placement. Any unusable input returns null, so a caller needs only one null check.
 */
package com.common.android.mkcustomevent;

import android.text.TextUtils;

import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.utils.TLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The Mintegral server parameter: {"placementId":"…","unitId":"…"}.
 */
public class MintegralServerParameter {

    private static final String TAG = "MintegralServerParameter";

    /**
     * The config of the parameter, or null when it is no JSON object or has no unitId.
     */
    public static AdUnitConfig parseFromServerParameter(String serverParameter) {
        try {
            JsonObject json = JsonParser.parseString(serverParameter).getAsJsonObject();
            // A missing key gives null, and so does an empty unitId on the next check, e.g.
            // {"unitId":""}.
            String unitId = json.has("unitId") ? json.get("unitId").getAsString() : null;
            if (TextUtils.isEmpty(unitId)) {
                return null;
            }
            AdUnitConfig config = new AdUnitConfig();
            config.setAdUnit(unitId);
            // placementId is optional and stays null when it is absent.
            config.setPlacementId(json.has("placementId") ? json.get("placementId").getAsString() : null);
            return config;
        } catch (RuntimeException e) {
            TLog.e(TAG, "Bad server parameter: " + e.getMessage());
            return null;
        }
    }
}
