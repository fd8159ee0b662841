/*
 * A singleton that stores the Application handed to setApplication; getApplication returns null
 * until that call.
 */
package com.common.android.utils;

import android.app.Application;

/**
 * Holds the application that BaseApplication hands over at start.
 */
public class MkSDK {

    private static final MkSDK instance = new MkSDK();
    private Application mApplication;

    public static MkSDK getInstance() {
        return instance;
    }

    public Application getApplication() {
        return mApplication;
    }

    public void setApplication(Application application) {
        mApplication = application;
    }
}
