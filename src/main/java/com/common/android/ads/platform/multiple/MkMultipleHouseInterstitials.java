/*
 * Manages a group of house interstitial ads built from a comma-separated list of ad unit ids and
 * presents them as one interstitial. The first initInterstitial or preload call builds one
 * MkInterstitial per distinct id and a main-looper handler, and preload then starts each ad one
 * second after the previous one. Once every ad has received its initial preload, the AdsManager
 * queue timer for house interstitials starts. show displays the first ready, unexpired ad in list
 * order, and the inner-ad callbacks keep the shared full-screen flag in step and request
 * replacements. Activity lifecycle callbacks pause the ads when the app goes to the background and
 * resume them when it returns.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;

public class MkMultipleHouseInterstitials extends BaseInterstitial implements MkInnerInterstitialListener,Application.ActivityLifecycleCallbacks{

    private static String TAG = "HouseLog";
    //------------------ Ad unit IDs ---------------------------------------------------
    private List<AdUnitEntry> mAdUnitIDs = new ArrayList<AdUnitEntry>();

    /**
     * Holds one ad per entry in mAdUnitIDs, in the same order; each ad also receives this list as
     * its container, so the ads and this class share the same object.
     */
    private List<MkInterstitial> mInterstitialAds = new ArrayList<MkInterstitial>();
    //----------------------------------------------------------------------------------

    private static MkMultipleHouseInterstitials instance;
    /**
     * Guards initIds so the ids are parsed and the ads are built at most once per instance.
     */
    private boolean                   bInited = false;
    /**
     * Registers for activity lifecycle callbacks only when the SDK already has an Application;
     * otherwise the pause and resume handling below never runs.
     */
    private MkMultipleHouseInterstitials(Context c) {
        super(c);
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    private MkMultipleHouseInterstitials() {
        super();
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    @Deprecated
    public static MkMultipleHouseInterstitials getInstance(Context c) {
        // This overload has no lock, unlike the no-argument getInstance, so concurrent first calls
        // could each build an instance.
        if (instance == null) {
            instance = new MkMultipleHouseInterstitials(c);
        }
        return instance;
    }

    /**
     * Double-checked creation under the class lock; after onDestroy sets instance to null, the
     * next call builds a new instance that parses the ids again.
     */
    public static MkMultipleHouseInterstitials getInstance() {
        if (instance == null) {
            synchronized (MkMultipleHouseInterstitials.class) {
                if (instance == null) {
                    instance = new MkMultipleHouseInterstitials();
                }
            }
        }
        return instance;
    }

    @Override
    public void setAdsListener(AdsListener l) {
        // Ads built after this call pick up the listener in initIds through adsListener; ads that
        // already exist are updated here.
        super.setAdsListener(l);
        if (isInterstitialArrayAviable()) {
            for (MkInterstitial ins : mInterstitialAds) {
                ins.setAdsListener(l);
            }
        }
    }

    private int getAdsCount(){
        return mAdUnitIDs.size();
    }

    /**
     * Returns the position of the first loaded, unexpired ad, falling back to 0 when none is
     * ready, so a result of 0 alone does not show that ad 0 is ready.
     */
    private int getPriorityIndex() {
        MkInterstitial mInterstitialAd = null;
        if (isInterstitialArrayAviable()) {
            for (int i = 0;i < mInterstitialAds.size();i++) {
                mInterstitialAd = mInterstitialAds.get(i);
                if (mInterstitialAd.isLoaded() && !mInterstitialAd.isAdExpired()) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void initIds(){
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String adUnitID = null;
        // In test-ads mode adUnitID stays null and no ads are built.
        if (!AppUtils.isTestAds(context)) {
            getAdsCount();
            String type = AppUtils.isTablet(context) ? "Pad House Interstitial" : "Phone House Interstitial";
            AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
            adUnitID = AppUtils.getMetaData(context, type);
            // When a remote config exists, its phone or pad id list replaces the value read from
            // the manifest metadata.
            if (remoteConfig != null) {
                adUnitID = AppUtils.isTablet(context)?remoteConfig.getPadHouseInterstitialIds():remoteConfig.getPhoneHouseInterstitialIds();
            }
        }
        if (adUnitID != null) {
            String[] unitIds = adUnitID.split(",");
            if (unitIds != null) {
                for (int i = 0;i < unitIds.length;i++) {
                    String id = unitIds[i].trim();
                    TLog.d(TAG, "Initiate: Ad unit[" + i + "] = " + id);
                    // Trimmed ids that are empty or already present are skipped, so "a, a ,b"
                    // yields two ads.
                    if (!TextUtils.isEmpty(id) && mAdUnitIDs != null && !isAdUnitContained(id)) {
                        AdUnitEntry aue = AdUnitEntry.createAdUnitEntry(id);
                        mAdUnitIDs.add(aue);
                        MkInterstitial mInterstitialAd = new MkInterstitial.Builder(context)
                                .setAdListener(adsListener)
                                .setMkCustomInterstitialListener(this)
                                .setAdVendor(aue.getVendor())
                                .setAdID(aue.getAdUnitId())
                                .setIndex(i)
                                .setContainer(mInterstitialAds)
                                .setExtra(aue.getExtra())
                                .setAdPrefix(aue.getPrefix())
                                .setAdType(AdType.AdTypeHouseInterstitialAds)
                                .build();
                        mInterstitialAds.add(mInterstitialAd);
                    }
                }

                // Renumbers the ads to match their list positions when any id was skipped; for "a,
                // ,b" the ad for b was built with index 2 and becomes 1, which getNextAdToLoad's
                // exclusion check and the 1-based log numbers rely on.
                if (mInterstitialAds.size() != unitIds.length) {
                    for (int i = 0;i < mInterstitialAds.size();i++) {
                        MkInterstitial ins = mInterstitialAds.get(i);
                        if (ins != null) {
                            ins.setIndex(i);
                        }

                    }
                }
            }
        }

    }

    /**
     * Treats an empty id as already contained so that callers drop it.
     */
    private boolean isAdUnitContained(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return true;
        }

        if (mAdUnitIDs != null) {
            int size = mAdUnitIDs.size();
            for (int i = 0; i < size; i++) {
                AdUnitEntry unitEntry = mAdUnitIDs.get(i);
                if (unitEntry != null && adUnitId.equals(unitEntry.getAdUnitId())) {
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    public void initInterstitial() {
        if (!bInited) {
            initIds();
            bInited = true;
        }

        if(mReloadHandler == null) {
            // The handler is bound to the main looper, so each scheduled preload runs on the UI
            // thread whichever thread called preload.
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == MSG_RELOAD_TYPE && msg.obj instanceof MkInterstitial) {
                        MkInterstitial mkIns = (MkInterstitial) msg.obj;
                        mkIns.preload("initiate");
                        // The counter only goes up and is never reset, so it equals the list size
                        // at most once per instance and the queue timer starts from this point at
                        // most once.
                        mInitPreloadFinishedCounter++;
                        // once every ad has started its initial preload, start the queue timer
                        if (mInterstitialAds != null && mInitPreloadFinishedCounter == mInterstitialAds.size()) {
                            TLog.d(TAG,"Start House Interstitial queue timer");
                            AdsManager.getInstance().startQueueTimer(AdType.AdTypeHouseInterstitialAds);
                        }
                    }

                }

            };
        }
    }

    /**
     * Message code that marks the delayed preload messages this handler acts on.
     */
    private static final int MSG_RELOAD_TYPE = 60101;
    private int mInitPreloadFinishedCounter = 0;
    /**
     * schedule the preload of every ad, one second apart
     */
    @Override
    public void preload() {
        initInterstitial();
        if (isInterstitialArrayAviable()) {
            for(int i = 0; i < mInterstitialAds.size();i++){
                // Ad i is delayed by i*1000 ms; with three ads the preloads fire at 0, 1000 and
                // 2000 ms, and the third one starts the queue timer.
                Message msg = mReloadHandler.obtainMessage();
                msg.obj = mInterstitialAds.get(i);
                msg.what = MSG_RELOAD_TYPE;
                mReloadHandler.sendMessageDelayed(msg,i*1000);
            }

        }
    }

    /**
     * Returns the first ad in list order that is unloaded or expired, skipping the ad at position
     * index, or null when every other ad is ready.
     */
    private MkInterstitial getNextAdToLoad(int index) {
        MkInterstitial next = null;
        for (int i = 0;i < mInterstitialAds.size();i++) {
            next = mInterstitialAds.get(i);
            if ((!next.isLoaded() || next.isAdExpired()) && i != index) {
                return next;
            }
        }
        return null;
    }

    private MkInterstitial getNextSingleInterstitialByVendor(MkInterstitial ins,int index) {
        return null;
    }

    @Override
    public boolean isPreloaded() {
        // Reports the same readiness as isLoad: true when any single ad is loaded and unexpired.
        return isLoad();
    }

    @Override
    public boolean isLoad() {
        if (isInterstitialArrayAviable()) {
            for (int i = 0;i < mInterstitialAds.size();i++) {
                MkInterstitial mMkInterstitial = mInterstitialAds.get(i);
                if (mMkInterstitial.isLoaded() && !mMkInterstitial.isAdExpired()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean show() {
        // Every call increments the global show counter and sends a placement event before any
        // readiness check, so failed calls are counted as well.
        boolean showResult = true;
        AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT++;
        AdsMsg.sendAdPlacementEvent("interstitial", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);
        String showFailedEvent = "interstitial" + "_" + "ads_show_failed";
        if (!isLoad()) {
            AdsMsg.sendAdsShowStatusEvent(showFailedEvent, "loaded_failed", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);
            return false;
        } else if (BaseApplication.isFullScreenAdShowing) {
            AdsMsg.sendAdsShowStatusEvent(showFailedEvent, "show_exist", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);
            return true;
        } else if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkInterstitial mMkInterstitial = mInterstitialAds.get(i);
                // Shows only the first ready ad in list order, so earlier ids take priority over
                // later ones.
                if (mMkInterstitial != null && mMkInterstitial.isLoaded() && !mMkInterstitial.isAdExpired()) {
                    showResult = mMkInterstitial.show();
                    if (!showResult) {
                        AdsMsg.sendAdsShowStatusEvent(showFailedEvent, "render_error", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);
                    }
                    return showResult;
                } else if (mMkInterstitial.isLoaded() && mMkInterstitial.isAdExpired()) {
                    mMkInterstitial.preload("Expired");
                }

            }
        }

        // Reached only when isLoad reported a ready ad but the loop found none, for example if
        // that ad expired between the two checks.
        AdsMsg.sendAdsShowStatusEvent(showFailedEvent+"_2", "Unknown", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);

        return false;
    }

    @Override
    public void setAutoShow(boolean auto){
        this.isAutoShow = auto;
    }

    @Override
    public boolean isAutoShow(){
        return isAutoShow;
    }

    /**
     * Drops the pending preloads, destroys every ad, drops the list and unregisters the callbacks.
     * Clearing instance makes getInstance() build a fresh one with re-read ids.
     */
    @Override
    public void onDestroy() {

        if (mReloadHandler != null) {
            // Passing null removes every pending message, so scheduled preloads cannot run on ads
            // that are destroyed here.
            mReloadHandler.removeCallbacksAndMessages(null);
        }
        if (mInterstitialAds != null) {
            for (MkInterstitial ins : mInterstitialAds) {
                ins.destroy();
            }
            mInterstitialAds.clear();
            mInterstitialAds = null;
        }
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        instance = null;
    }

    @Override
    public void recoveryRequests() {
        // Forwards the call to every ad in turn and has no effect of its own.
        for(MkInterstitial interstitial : mInterstitialAds){
            interstitial.recoveryRequests();
        }

    }

    @Override
    public void interruptRequests() {
        for(MkInterstitial interstitial : mInterstitialAds){
            interstitial.interruptRequests();
        }
    }

    @Override
    public void onInterstitialAdLoaded(MkInterstitial ad) {

    }

    @Override
    public void onInterstitialAdOpened(MkInterstitial ad) {
        // Sets the app-wide flag that show checks, so no second full-screen ad is shown over this
        // one.
        BaseApplication.isFullScreenAdShowing = true;
    }

    @Override
    public synchronized void onInterstitialAdFailedToLoad(MkInterstitial ad, String errorInfo) {

    }

    @Override
    public void onInterstitialAdOpenedFailed(MkInterstitial ad) {
        // The ad failed to open, so the flag is cleared and another ad that is not yet ready is
        // requested in its place.
        BaseApplication.isFullScreenAdShowing = false;
        adFailedEventTriggerNextPriorityLogic(ad);
    }

    @Override
    public void onInterstitialAdClosed(MkInterstitial ad) {
        // Clears the full-screen flag and then requests the same ad again so that it is ready for
        // the next show.
        BaseApplication.isFullScreenAdShowing = false;
        adCloseEventTriggerNextPriorityLogic(ad);
    }

    @Override
    public void onInterstitialAdLeftApplication(MkInterstitial ad) {
    }

    private void adCloseEventTriggerNextPriorityLogic(MkInterstitial currentAd) {
        // Ads from the DFP custom promo vendor are not reloaded after they close.
        if (currentAd.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
            TLog.w(TAG,"Moki_vitial will skip the adCloseEventTriggerNextPriorityLogic");
            return;
        }
        if (!isInterstitialArrayAviable() || currentAd == null) {
            return;
        }
        // Log messages add one to the index to number the ads from 1.
        TLog.i(TAG, "Ad_" + (currentAd.getIndex() + 1) + " *Closed*,trigger to request itself one more time right now!");
        //request this ad again
        currentAd.preload("ads_closed");
    }

    private void adFailedEventTriggerNextPriorityLogic(MkInterstitial currentAd) {
        if (!isInterstitialArrayAviable() || currentAd == null) {
            return;
        }
        // Looks for a different ad that is not yet ready; if every other ad is already loaded and
        // unexpired, nothing is requested.
        MkInterstitial nextAd = getNextAdToLoad(currentAd.getIndex());
        //only on empty or expired, try to request the ad
        if (nextAd != null && (!nextAd.isLoaded() || nextAd.isAdExpired())) {
            TLog.d(TAG, "Ad_" + (currentAd.getIndex() + 1) + " *Failed*,trigger to request Ad_" + (nextAd.getIndex() + 1));
            nextAd.preload("show time out, request next ad_" + (nextAd.getIndex() + 1));
        }
    }

    private boolean isInterstitialArrayAviable() {
        // False both after onDestroy has set the list to null and when no valid ids were found.
        return mInterstitialAds != null && !mInterstitialAds.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resuming from one of the app's own in-app activities does not count as the app coming
        // back, so the ads stay as they are.
        if (!CustomActivityManager.getInstance().resumeFromInAppActivity(activity)) {
            // Before initIds has run there are no ads to resume.
            if (!bInited) {
                return;
            }
            TLog.d(TAG, "Native App Resumed,resume all interstitial ads");
            for (MkInterstitial ins : mInterstitialAds) {
                // An ad that is currently showing is left alone; only the others are resumed.
                if (ins != null && !ins.isShowing()) {
                    ins.resume();
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pauses the ads only when the whole app has gone to the background, not each time a
        // single activity stops.
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d(TAG, "App Paused,pause all interstitial ads");
            for (MkInterstitial ins : mInterstitialAds) {
                if (ins != null) {
                    ins.pause();
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
