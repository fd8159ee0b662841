package com.common.android.base.application;

import android.app.Application;

import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's start: the app's Application class (or its parent).
 */
public class BaseApplication extends Application {

    /**
     * True while a full-screen ad of the managers is open.
     */
    public static boolean isFullScreenAdShowing = false;

    /**
     * How many built ads hold each ad unit id.
     */
    private static final Map<String, Integer> sAdIdHolders = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        MkSDK.getInstance().setApplication(this);
        // Registered before any ad manager registers its callbacks.
        CustomActivityManager.getInstance().init(this);
    }

    /**
     * True when more than one ad holds this ad unit id.
     */
    public static synchronized boolean isAdIdRepeat(String id) {
        Integer holders = sAdIdHolders.get(id);
        return holders != null && holders > 1;
    }

    public static synchronized void registerAdId(String id) {
        Integer holders = sAdIdHolders.get(id);
        sAdIdHolders.put(id, holders == null ? 1 : holders + 1);
    }

    public static synchronized void unregisterAdId(String id) {
        Integer holders = sAdIdHolders.get(id);
        if (holders == null || holders <= 1) {
            sAdIdHolders.remove(id);
        } else {
            sAdIdHolders.put(id, holders - 1);
        }
    }
}
