/*
 * Gives full-screen ad managers a shared context, app listener, reload handler and auto-show flag.
 * Subclasses supply loading, showing, teardown and the holding and resuming of requests. The
 * subclasses read and write these fields directly, since they are protected.
 */
package com.common.android.ads.platform;

import android.content.Context;
import android.os.Handler;

import com.common.android.ads.listener.AdsListener;

/**
 * The calls an app makes on a full-screen ad manager.
 */
public abstract class BaseInterstitial {

    protected Context mContext;
    protected AdsListener adsListener;
    protected Handler mReloadHandler;
    protected boolean isAutoShow;

    /**
     * Leaves mContext null; a subclass built this way must set it before anything uses it.
     */
    public BaseInterstitial() {
    }

    public BaseInterstitial(Context context) {
        this.mContext = context;
    }

    public void setAdsListener(AdsListener listener) {
        this.adsListener = listener;
    }

    public abstract void initInterstitial();

    public abstract void preload();

    public abstract boolean isPreloaded();

    public abstract boolean isLoad();

    public abstract boolean show();

    public abstract void setAutoShow(boolean auto);

    public abstract boolean isAutoShow();

    public abstract void onDestroy();

    public abstract void recoveryRequests();

    public abstract void interruptRequests();
}
