package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tracks the app's started activities, so the ad managers can tell a return from the background
 * from a switch between the app's own activities. BaseApplication registers it before any manager
 * registers its own callbacks, so its state is current when theirs run.
 */
public class CustomActivityManager implements Application.ActivityLifecycleCallbacks {

    private static final CustomActivityManager instance = new CustomActivityManager();
    private Application mApplication;
    private int mStartedActivityCount = 0;
    private boolean mWentToBackground = false;
    private boolean mBackFromBackground = false;

    public static CustomActivityManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        mApplication = application;
        mStartedActivityCount = 0;
        mWentToBackground = false;
        mBackFromBackground = false;
        application.registerActivityLifecycleCallbacks(this);
    }

    public Context getApplicationContext() {
        return mApplication;
    }

    /**
     * True when no activity of the app is started.
     */
    public boolean isAppBackground() {
        return mStartedActivityCount == 0;
    }

    /**
     * False for the resume that brings the app back from the background, true for any other.
     */
    public boolean resumeFromInAppActivity(Activity activity) {
        return !mBackFromBackground;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStartedActivityCount == 0 && mWentToBackground) {
            mBackFromBackground = true;
        }
        mStartedActivityCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mBackFromBackground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mStartedActivityCount > 0) {
            mStartedActivityCount--;
        }
        if (mStartedActivityCount == 0) {
            mWentToBackground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
