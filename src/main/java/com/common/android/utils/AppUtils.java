package com.common.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

public class AppUtils {

    /**
     * The boolean meta-data "Test Ads" of the app's manifest.
     */
    public static boolean isTestAds(Context context) {
        Bundle metaData = getMetaDataBundle(context);
        return metaData != null && metaData.getBoolean("Test Ads", false);
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A string meta-data value of the app's manifest, or null.
     */
    public static String getMetaData(Context context, String key) {
        Bundle metaData = getMetaDataBundle(context);
        return metaData == null ? null : metaData.getString(key);
    }

    private static Bundle getMetaDataBundle(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The extension of the url's last path segment with its point, e.g. ".png"; "" when it has none.
     */
    public static String getFileExtFromUrl(String url) {
        String fileName = getFileNameFromUrl(url);
        int point = fileName.lastIndexOf('.');
        return point < 0 ? "" : fileName.substring(point);
    }

    /**
     * The last path segment of the url, the query left out.
     */
    public static String getFileNameFromUrl(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        return segment == null ? "" : segment;
    }
}
