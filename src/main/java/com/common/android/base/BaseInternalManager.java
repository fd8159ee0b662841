/*
 * Holds one process-wide cached thread pool and two static helpers that read and write strings in
 * a private SharedPreferences file. The helpers reach the file through CustomActivityManager's
 * application context. They therefore fail with a NullPointerException if called before
 * BaseApplication has passed the application to that manager.
 */
package com.common.android.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.android.utils.CustomActivityManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseInternalManager {

    private static final String SP_NAME = "mk_internal_values";
    private static final BaseInternalManager instance = new BaseInternalManager();
    /**
     * A cached pool starts a new thread whenever no idle one is free and reuses idle threads, with
     * no upper limit on their number.
     */
    private final ExecutorService mThreadPool = Executors.newCachedThreadPool();

    public static BaseInternalManager getInstance() {
        return instance;
    }

    public ExecutorService getThreadPool() {
        return mThreadPool;
    }

    public static String getLocalValueFromSP(String key) {
        // Returns null for a key that was never saved.
        return getSharedPreferences().getString(key, null);
    }

    public static void saveLocalValueToSP(String key, String value) {
        getSharedPreferences().edit().putString(key, value).apply();
    }

    private static SharedPreferences getSharedPreferences() {
        return CustomActivityManager.getInstance().getApplicationContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
