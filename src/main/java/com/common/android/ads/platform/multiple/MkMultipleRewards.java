/*
 * Treats a list of rewarded ad units as one rewarded ad. On the first initInterstitial call it
 * reads a comma-separated ID list, drops blank and duplicate IDs, and builds one MkInterstitial
 * per remaining ID. preload then loads the units one second apart through a main-looper handler,
 * and the rewarded queue timer starts once every unit has been handled. show plays the first
 * loaded, unexpired unit in list order. Unit callbacks keep the shared full-screen flag current
 * and trigger reloads, and activity lifecycle callbacks pause the units when the app goes to the
 * background and resume them on return.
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

public class MkMultipleRewards extends BaseInterstitial implements MkInnerInterstitialListener, Application.ActivityLifecycleCallbacks {

  private final static String TAG = "RewardedLog";
  /**
   * The handler's `what` code that marks a delayed per-unit initial preload.
   */
  private static final int MESSAGE_REWARDED_RELOAD = 60101;
  /**
   * Parallel to mRewardAds: entry k holds the parsed ID data for the unit at position k, and both
   * are appended together in initIds.
   */
  private List<AdUnitEntry> mAdUnitIDs = new ArrayList<>();
  private List<MkInterstitial> mRewardAds = new ArrayList<>();
  private static MkMultipleRewards instance;
  private boolean bInited = false;
  /**
   * Counts units already preloaded by the handler plus units skipped as repeated IDs; the queue
   * timer starts when it equals the unit count.
   */
  private int mInitPreloadFinishedCounter = 0;

  /**
   * Both constructors register this object for activity lifecycle callbacks when the SDK has an
   * Application, which is what drives pause and resume of the units.
   */
  private MkMultipleRewards() {
    if (MkSDK.getInstance().getApplication() != null) {
      MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
    }
  }

  private MkMultipleRewards(Context context) {
    super(context);
    if (MkSDK.getInstance().getApplication() != null) {
      MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
    }
  }

  /**
   * 获取MkMultipleRewards 单例
   */
  @Deprecated
  public static MkMultipleRewards getInstance(Context context) {
    if (instance == null) {
      instance = new MkMultipleRewards(context);
    }
    return instance;
  }

  public static MkMultipleRewards getInstance() {
    if (instance == null) {
      synchronized (MkMultipleRewards.class) {
        if (instance == null) {
          instance = new MkMultipleRewards();
        }
      }
    }
    return instance;
  }

  @Override
  public void setAdsListener(AdsListener listerner) {
    super.setAdsListener(listerner);
    if (isInterstitialArrayAviable()) {
      for (MkInterstitial interstitial : mRewardAds) {
        interstitial.setAdsListener(listerner);
      }
    }
  }

  private int getAdsCount() {
    return mAdUnitIDs.size();
  }

  /**
   * 获取有资源的第一个index
   */
  private int getPriorityIndex() {
    if (isInterstitialArrayAviable()) {
      for (int i = 0; i < mRewardAds.size(); i++) {
        MkInterstitial rewardedVideo = mRewardAds.get(i);
        if (rewardedVideo.isLoaded() && !rewardedVideo.isAdExpired()) {
          return i;
        }
      }
    }
    return 0;//全部都没有资源
  }

  private void initIds() {
    // Test-ads mode leaves adUnits null, so no units are built. Otherwise the phone or pad
    // metadata value is read, and a non-null remote config replaces it with its own value.
    Context context = CustomActivityManager.getInstance().getApplicationContext();
    String adUnits = null;
    if (AppUtils.isTestAds(context)) {
      adUnits = null;
    } else {
      getAdsCount();
      String metaDataKey = "Phone Rewarded";
      boolean isTablet = AppUtils.isTablet(context);
      if (isTablet) {
        metaDataKey = "Pad Rewarded";
      }

      AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
      adUnits = AppUtils.getMetaData(context, metaDataKey);
      if (remoteConfig != null) {
        adUnits = remoteConfig.getAdsIds(context, AdType.AdTypeRewardedAds);
      }
    }

    if (adUnits != null) {
      String[] adUnitArray = adUnits.split(",");
      if (adUnitArray == null) {
        return;
      }
      //验证名称是否重复--去重
      for (int i = 0; i < adUnitArray.length; i++) {
        String adUnitID = adUnitArray[i].trim();
        TLog.d(TAG, "Initiate: Ad unit[" + i + "] = " + adUnitID);
        if (TextUtils.isEmpty(adUnitID) || mAdUnitIDs == null) {
          continue;
        }
        if (!isAdUnitContained(adUnitID)) {
          //不存在重复id
          AdUnitEntry adUnitEntry = AdUnitEntry.createAdUnitEntry(adUnitID);
          mAdUnitIDs.add(adUnitEntry);
          MkInterstitial mkCustomInterstitial = new MkInterstitial.Builder(context)
              .setAdListener(adsListener)
              .setMkCustomInterstitialListener(this)
              .setAdVendor(adUnitEntry.getVendor())
              .setAdID(adUnitEntry.getAdUnitId())
              .setIndex(i)
              .setContainer(mRewardAds)
              .setExtra(adUnitEntry.getExtra())
              .setAdPrefix(adUnitEntry.getPrefix())
              .setAdType(AdType.AdTypeRewardedAds)
              .build();
          mRewardAds.add(mkCustomInterstitial);
        }
      }

      // 有被跳过的id时，重新整理index
      if (mRewardAds.size() != adUnitArray.length) {
        for (int j = 0; j < mRewardAds.size(); j++) {
          MkInterstitial rewardedVideo = mRewardAds.get(j);
          if (rewardedVideo != null) {
            rewardedVideo.setIndex(j);
          }
        }
      }
    }
  }

  private boolean isAdUnitContained(String adUnitID) {
    // A blank ID counts as already present, so it is never added.
    if (TextUtils.isEmpty(adUnitID)) {
      return true;
    }

    if (mAdUnitIDs != null) {
      int adUnitIdsSize = mAdUnitIDs.size();
      for (int index = 0; index < adUnitIdsSize; index++) {
        AdUnitEntry adUnitEntry = mAdUnitIDs.get(index);
        if (adUnitEntry != null && adUnitID.equals(adUnitEntry.getAdUnitId())) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public void initInterstitial() {
    // bInited makes ID parsing run only once, so repeated calls do not duplicate units.
    if (!bInited) {
      initIds();
      bInited = true;
    }

    if (mReloadHandler == null) {
      // Bound to the main looper, so each delayed preload and the timer start run on the main
      // thread.
      mReloadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          if (msg.what == MESSAGE_REWARDED_RELOAD && msg.obj instanceof MkInterstitial) {
            MkInterstitial rewardedVideo = (MkInterstitial) msg.obj;
            rewardedVideo.preload("initiate");
            // Counts this unit as handled once its preload has been requested, not when the load
            // finishes.
            mInitPreloadFinishedCounter++;
            if (mRewardAds != null
                && mInitPreloadFinishedCounter == mRewardAds.size()) {
              TLog.d(TAG, "Start Rewarded Ad queue timer");
              AdsManager.getInstance().startQueueTimer(AdType.AdTypeRewardedAds);
            }
          }
        }
      };
    }
  }

  @Override
  public void preload() {
    // Runs initInterstitial first so mReloadHandler exists before messages are obtained from it.
    initInterstitial();
    if (isInterstitialArrayAviable()) {
      for (int i = 0; i < mRewardAds.size(); i++) {
        Message msg = mReloadHandler.obtainMessage();
        msg.obj = mRewardAds.get(i);
        msg.what = MESSAGE_REWARDED_RELOAD;
        String adUnitID = mRewardAds.get(i).getAdUnitId();
        // A unit whose ID BaseApplication reports as repeated gets no message here, but it is
        // counted in mInitPreloadFinishedCounter so the queue timer still starts.
        boolean adIdRepeat = BaseApplication.isAdIdRepeat(adUnitID);
        if (adIdRepeat) {
          TLog.d(TAG, "Ad ID repeat, do not to preload, adUnitId = " + adUnitID);
          mInitPreloadFinishedCounter++;
        } else {
          // Staggers the loads: with three units, the preloads fire at 0 s, 1 s and 2 s.
          mReloadHandler.sendMessageDelayed(msg, i * 1000L);
        }
      }
    }
  }

  /**
   * Scans from the start of the list and returns the first unit that is unloaded or expired,
   * skipping preLoadedIndex. Example: if unit 0 fails, unit 1 is ready and unit 2 is unloaded, it
   * returns unit 2. It returns null if no such unit exists.
   */
  private MkInterstitial getNextAdToLoad(int preLoadedIndex) {
    MkInterstitial nextAdToLoad = null;
    for (int itemIndex = 0; itemIndex < mRewardAds.size(); itemIndex++) {
      nextAdToLoad = mRewardAds.get(itemIndex);
      if ((!nextAdToLoad.isLoaded() || nextAdToLoad.isAdExpired()) && itemIndex != preLoadedIndex) {
        return nextAdToLoad;
      }
    }
    return null;
  }

  @Override
  public boolean isPreloaded() {
    return isLoad();
  }

  @Override
  public boolean isLoad() {
    if (isInterstitialArrayAviable()) {
      for (int i = 0; i < mRewardAds.size(); i++) {
        MkInterstitial rewardedVideo = mRewardAds.get(i);
        if (rewardedVideo.isLoaded() && !rewardedVideo.isAdExpired()) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean show() {
    // The shared call counter is incremented before any check, so every show attempt is numbered
    // in the placement and status events.
    AdsMsg.CALL_SHOW_REWARD_COUNT ++;
    boolean showResult = false;
    AdsMsg.sendAdPlacementEvent("reward", AdsMsg.CALL_SHOW_REWARD_COUNT);
    String prefix = "reward_ads_show_failed";
    if (!isLoad()) {
      String reason = "loaded_failed";
      AdsMsg.sendAdsShowStatusEvent(prefix, reason, AdsMsg.CALL_SHOW_REWARD_COUNT);
      return showResult;
    } else if (BaseApplication.isFullScreenAdShowing) {
      showResult = true;
      String reason = "show_exist";
      AdsMsg.sendAdsShowStatusEvent(prefix, reason, AdsMsg.CALL_SHOW_REWARD_COUNT);
      return showResult;
    }

    if (isInterstitialArrayAviable()) {
      // Earlier units that are loaded but expired are re-preloaded while the loop moves on to the
      // first ready unit. Only that one unit is shown, and its result is returned.
      for (int i = 0; i < mRewardAds.size(); i++) {
        MkInterstitial rewardedVideo = mRewardAds.get(i);
        if (rewardedVideo != null) {
          if (rewardedVideo.isLoaded() && !rewardedVideo.isAdExpired()) {
            boolean showRet = rewardedVideo.show();
            if (!showRet) {
              String reason = "render_error";
              AdsMsg.sendAdsShowStatusEvent(prefix, reason, AdsMsg.CALL_SHOW_REWARD_COUNT);
            }
            return showRet;
          }

          if (rewardedVideo.isLoaded() && rewardedVideo.isAdExpired()) {
            rewardedVideo.preload("Expired");
          }
        }
      }
    }

    // Reached only if no unit passes the readiness check inside the loop, even though isLoad
    // returned true just before.
    String reason = "Unknown";
    AdsMsg.sendAdsShowStatusEvent(prefix + "_2", reason, AdsMsg.CALL_SHOW_REWARD_COUNT);
    return showResult;
  }

  @Override
  public void setAutoShow(boolean autoShow) {
    this.isAutoShow = autoShow;
  }

  @Override
  public boolean isAutoShow() {
    return isAutoShow;
  }

  @Override
  public void onDestroy() {
    // Drops pending delayed preloads so they do not run on units destroyed below.
    if (mReloadHandler != null) {
      mReloadHandler.removeCallbacksAndMessages(null);
    }
    if (mRewardAds != null) {
      for (MkInterstitial interstitial : mRewardAds) {
        interstitial.destroy();
      }

      mRewardAds.clear();
      // After this, isInterstitialArrayAviable is false, so methods guarded by it do nothing.
      // Clearing instance lets getInstance build a fresh object.
      mRewardAds = null;
    }

    if (MkSDK.getInstance().getApplication() != null) {
      MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
    }
    instance = null;
  }

  @Override
  public void recoveryRequests() {
    for (MkInterstitial video : mRewardAds) {
      video.recoveryRequests();
    }
  }

  @Override
  public void interruptRequests() {
    for (MkInterstitial video : mRewardAds) {
      video.interruptRequests();
    }
  }

  @Override
  public void onInterstitialAdLoaded(MkInterstitial mkCustomInterstitial) {
  }

  @Override
  public void onInterstitialAdOpened(MkInterstitial mkCustomInterstitial) {
    // Sets the shared flag that show checks, so a second show call does not start another
    // full-screen ad.
    BaseApplication.isFullScreenAdShowing = true;
  }

  @Override
  public void onInterstitialAdLeftApplication(MkInterstitial mkCustomInterstitial) {
  }

  @Override
  public synchronized void onInterstitialAdFailedToLoad(MkInterstitial mkCustomInterstitial,
                                           String errorCode) {
  }

  @Override
  public void onInterstitialAdOpenedFailed(MkInterstitial mkCustomInterstitial) {
    // Clears the flag, then asks a different unloaded or expired unit to load, in place of the one
    // that failed to open.
    BaseApplication.isFullScreenAdShowing = false;
    adFailedEventTriggerNextPriorityLogic(mkCustomInterstitial);

  }

  @Override
  public void onInterstitialAdClosed(MkInterstitial mkCustomInterstitial) {
    BaseApplication.isFullScreenAdShowing = false;
    adCloseEventTriggerNextPriorityLogic(mkCustomInterstitial);
  }

  private void adCloseEventTriggerNextPriorityLogic(MkInterstitial mkCustomInterstitial) {
    // Units of this vendor are not reloaded after closing.
    if (mkCustomInterstitial.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
      TLog.w(TAG, "Moki_vitial will skip the adCloseEventTriggerNextPriorityLogic");
      return;
    }
    if (isInterstitialArrayAviable() && mkCustomInterstitial != null) {
      int closeAdIndex = mkCustomInterstitial.getIndex();
      TLog.i(TAG, "Ad_" + (closeAdIndex + 1) + " *Closed*,trigger to request itself one more time right now!");
      // A closed unit has used its ad, so it reloads itself at once to be ready for the next show.
      mkCustomInterstitial.preload("ads_closed");
    }
  }

  private void adFailedEventTriggerNextPriorityLogic(MkInterstitial mkCustomInterstitial) {
    if (isInterstitialArrayAviable() && mkCustomInterstitial != null) {
      int failedAdIndex = mkCustomInterstitial.getIndex();
      MkInterstitial nextAd = this.getNextAdToLoad(failedAdIndex);
      // Rechecks readiness before preloading; getNextAdToLoad already selects only unloaded or
      // expired units.
      if (null != nextAd && (!nextAd.isLoaded() || nextAd.isAdExpired())) {
        TLog.d(TAG, "Ad_" + (failedAdIndex + 1) + " *Failed*,trigger to request Ad_" + (nextAd.getIndex() + 1));
        nextAd.preload("show time out, request next ad_" + (nextAd.getIndex() + 1));
      }
    }
  }

  @SuppressWarnings("unused")
  private MkInterstitial getNextSingleInterstitialByVendor(MkInterstitial failedVideo, int index) {
    return null;
  }

  private boolean isInterstitialArrayAviable() {
    return mRewardAds != null && !mRewardAds.isEmpty();
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityStarted(Activity activity) {

  }

  @Override
  public void onActivityResumed(Activity activity) {
    // Resumes units only when the app returns from outside its own activities and the units have
    // been initialized, and leaves any unit that is still showing alone.
    if (!CustomActivityManager.getInstance().resumeFromInAppActivity(activity) && bInited) {
      TLog.d(TAG, "Native App Resumed,resume all interstitial ads");
      for (MkInterstitial rewardedVideo : mRewardAds) {
        if (rewardedVideo != null && !rewardedVideo.isShowing()) {
          rewardedVideo.resume();
        }
      }
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {

  }

  @Override
  public void onActivityStopped(Activity activity) {
    // Pauses the units only when the whole app has gone to the background, not on each activity
    // stop.
    if (CustomActivityManager.getInstance().isAppBackground()) {
      TLog.d(TAG, "App Paused,pause all interstitial ads");
      for (MkInterstitial rewardedVideo : mRewardAds) {
        if (rewardedVideo != null) {
          rewardedVideo.pause();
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
