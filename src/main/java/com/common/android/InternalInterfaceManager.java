/*
 * Reports whether a package is installed by asking the application context's package manager for
 * the package's info. A missing context or an empty name returns false without a lookup.
 */
package com.common.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.common.android.utils.CustomActivityManager;

public class InternalInterfaceManager {

    private static final InternalInterfaceManager instance = new InternalInterfaceManager();

    public static InternalInterfaceManager getInstance() {
        return instance;
    }

    /**
     * True when the package manager knows the package.
     */
    public boolean checkAppInstalled(String packageName) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 asks for no extra info. Only whether this throws NameNotFoundException
            // matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
