/*
 * Callbacks through which a plugin reports each stage of one ad's life, from just before the load
 * to the close.
 */
package com.common.android.base.callback;

import com.common.android.base.adunit.AdCloseType;

/**
 * What a plugin reports of its ad.
 */
public interface MkAdPluginListener {

    void onAdPluginBeforeToLoad();

    void onAdPluginLoaded();

    void onAdPluginFailedToLoad(String error);

    void onAdPluginClicked();

    void onAdPluginOpened();

    void onAdPluginClosed(AdCloseType adCloseType);
}
