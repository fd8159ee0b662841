/*
 * Keeps the promo creatives of one ad slot, grouped by rank, saves them as JSON in shared
 * preferences with a 24-hour timestamp, and preloads their image, GIF or video files into the
 * app's files directory. initDataFromJson has to run first. It sets the id, creates the listener
 * list, rank map and handler, and then either merges fresh JSON with a cached list that is still
 * valid or rebuilds everything from the fresh JSON. checkCurrentPromoAdIsChanged records the
 * trigger and starts a preload round: up to three items are chosen rank by rank, the ones whose
 * files are missing are downloaded one after another, and mCurrentDfpCustomPromo is then picked
 * from the pre-cached items. Only listeners whose ad marker equals the trigger hear about
 * downloads, and a main-looper handler carries retries and per-item completion counts.
 */
package com.common.android.ads.platform.multiple.promoad;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;
import com.common.android.utils.Utils;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves one creative id. mUUID is the shared-preferences key for the cached JSON,
 * and the same key with the suffix _TIME holds the time it was saved.
 */
public class PromoAdCreative {

    /**
     * Not final, because initDataFromJson appends "_id:" plus the id to it on every call. Log
     * lines written before the first call use the bare name.
     */
    private String TAG = "PromoAdCreative";
    /**
     * Set from the advertisement id in initDataFromJson and used as the preference key by
     * isExpired, updateCachedTime and updateCachedJson, so it must be set before any of them is
     * called.
     */
    private String mUUID;
    private String mAdType;
    /**
     * Sent as the "ads_id" value in every download start and success event.
     */
    private String mAdCreativeId;
    /**
     * Stored by checkCurrentPromoAdIsChanged. A listener is told about asset downloads or changes
     * only when its getAdMarker() equals this value, so while it is null no trigger-filtered
     * listener hears anything.
     */
    private String mTrigger;

    /**
     * format: {rank (which means level), promos of that rank}
     */
    private ConcurrentHashMap<Integer, List<DfpCustomPromo>> mDfpCustomPromoMap;
    /**
     * Flat, ordered form of every kept promo, serialized inside CachedCreativeData by
     * saveSerializationJson. It stays null until initDataFromJson creates it.
     */
    private ArrayList<DfpCustomPromo> cachedDfpCustomPromoList = null;


    /**
     * The promo chosen for display. The end of a batch, or a batch with nothing to download,
     * replaces it with the result of pickAvailableFromPreCachedAdsList, which may be null.
     */
    private DfpCustomPromo mCurrentDfpCustomPromo;
    /**
     * Rank keys of mDfpCustomPromoMap in ascending order, rebuilt by reSortRankKeyList at the end
     * of initDataFromJson. pickAvailableDfpCustomPromoByRank uses it to jump over missing ranks.
     */
    private ArrayList<Integer> mRankList = null;
    private Gson mGson = null;
    private List<PromoAdStateListener> mPromoAdStateListeners;
    /**
     * Created on the main looper by initHandler and set to null by release. Every post checks it
     * for null first, so after release no retry or count message is sent.
     */
    private Handler mPromoAdHandler;

    //预加载列表，最多 MAX_PRELOAD_COUNT 个
    private ArrayList<DfpCustomPromo> mPreloadList = new ArrayList<>();
    /**
     * Upper bound for mPreloadList. cachePreloadAdsList and loopProcessPreloadAdsList both stop
     * adding items once the list holds this many.
     */
    private static final int MAX_PRELOAD_COUNT = 3;
    // --------- 调度队列 -----------
    private ArrayList<DfpCustomPromo> mAssetsPreCachedList = new ArrayList<>();
    /**
     * Incremented by the handler for every MSG_RETRY_OBJ, MSG_ASSET_LOAD_FAILED and
     * MSG_ASSET_LOADED message. When it reaches maxBatchDownloadCounter, both counters go back to
     * zero and the batch listener is called.
     */
    private int downloadCounter = 0;
    /**
     * Number of items in the current batch that still need files, set by tryBatchDownloadAssets.
     * For example, with a value of 2 the first message brings downloadCounter to 1 and nothing
     * happens, while the second brings it to 2 and ends the batch.
     */
    private int maxBatchDownloadCounter = 0;

    /**
     * Null until a preload round has chosen a promo.
     */
    public DfpCustomPromo getCurrentDfpCustomPromo() {
        return mCurrentDfpCustomPromo;
    }

    /**
     * 本地缓存的广告数据是否已超过24小时
     */
    public boolean isExpired() {
        // The stored value is a millisecond time written by updateCachedTime. A missing value
        // counts as not expired, so callers must also check that the cached JSON exists, as
        // initDataFromJson does.
        String timeStampStr = BaseInternalManager.getLocalValueFromSP(mUUID + "_TIME");
        if (TextUtils.isEmpty(timeStampStr)) {
            return false;
        }
        long targetTimeStamp = Long.parseLong(timeStampStr);
        long timeStampNow = System.currentTimeMillis();
        long deltaTimeSecond = (timeStampNow - targetTimeStamp) / 1000;
        // Both divisions truncate. An age of 86,399,999 ms becomes 86,399 s and then 23 hours,
        // which is still valid, while 86,400,000 ms becomes 24 hours and is expired.
        long hour = deltaTimeSecond / 3600;
        TLog.i(TAG, "check expired: delta = " + " " + hour + " hour(s)");
        return hour >= 24;
    }

    /**
     * File kinds returned by getFileTypeFromUrl, which returns -1 for anything else. They decide
     * which analytics event and bundle key a download reports.
     */
    private static final int FILE_IMG = 1;
    private static final int FILE_VIDEO = 2;
    private static final int FILE_GIF = 3;

    /**
     * Message codes for mPromoAdHandler. MSG_UPDATE is accepted but does nothing in handleMessage.
     */
    private static final int MSG_RETRY = 1000;
    private static final int MSG_UPDATE = 1001;
    private static final int MSG_RETRY_OBJ = 1002;
    private static final int MSG_ASSET_LOADED = 1003;
    private static final int MSG_ASSET_LOAD_FAILED = 1004;
    private static final int MSG_BATCH_PRELOAD = 1005;

    /**
     * Only the rebuild path of initDataFromJson calls this. The merge path saves new JSON without
     * touching the time, so the 24-hour window keeps counting from the last full rebuild.
     */
    public void updateCachedTime() {
        BaseInternalManager.saveLocalValueToSP(mUUID + "_TIME", "" + System.currentTimeMillis());
    }

    public void updateCachedJson(String json) {
        BaseInternalManager.saveLocalValueToSP(mUUID, json);
    }

    /**
     * Must run before the other methods, because it creates the listener list, rank map, rank list
     * and handler that methods such as addPromoAdStateListener and cachePreloadAdsList dereference
     * directly. An empty json returns before any of that happens. With a cached JSON younger than
     * 24 hours it reconciles the cache with the fresh data; otherwise it parses json alone, stamps
     * the time and saves.
     */
    public void initDataFromJson(String type, String json, String advertisementId) {
        if (TextUtils.isEmpty(json)) {
            return;
        }

        // An empty id leaves both the creative id and the preference key as they were, but TAG
        // still gets the suffix.
        if (!TextUtils.isEmpty(advertisementId)) {
            this.mAdCreativeId = advertisementId;
        }
        if (!TextUtils.isEmpty(advertisementId)) {
            this.mUUID = advertisementId;
        }

        mAdType = type;
        TAG += "_id:" + advertisementId;

        // Containers that already exist are reused, so a second call adds entries to the same map
        // and lists instead of starting from empty ones.
        if (this.mPromoAdStateListeners == null) {
            this.mPromoAdStateListeners = new ArrayList<>();
        }

        if (this.mDfpCustomPromoMap == null) {
            this.mDfpCustomPromoMap = new ConcurrentHashMap<>();
        }

        if (this.mRankList == null) {
            this.mRankList = new ArrayList<>();
        }

        // The handler must exist before any download starts, because retry and completion messages
        // are posted to it.
        initHandler();

        String cachedJsonStr = BaseInternalManager.getLocalValueFromSP(mUUID);
        // The merge path needs both conditions: a timestamp under 24 hours old and a non-empty
        // cached JSON string. A missing timestamp counts as not expired, so the JSON check decides
        // in that case.
        if (!isExpired() && !TextUtils.isEmpty(cachedJsonStr)) {
            if (!TextUtils.isEmpty(cachedJsonStr)) {
                TLog.i(TAG, "数据在24小时有效期内，开始相关处理逻辑---->>>");

                // Old holds the promos decoded from the preference cache and new holds the promos
                // from the json argument. Both are compared through their unique keys below.
                List<DfpCustomPromo> mOldDataList = new ArrayList<>();
                List<DfpCustomPromo> mNewDataList = new ArrayList<>();

                // Reused if an earlier call created it, so the merged entries are appended after
                // whatever it already holds.
                if (cachedDfpCustomPromoList == null) {
                    cachedDfpCustomPromoList = new ArrayList<>();
                }

                System.out.println(mAdType + "--> cached data:" + cachedJsonStr);
                CachedCreativeData cachedCreativeData = null;
                try {
                    initGsonBuilder();
                    // Decodes the wrapper that saveSerializationJson writes. A parse error is
                    // logged and leaves the old list empty.
                    cachedCreativeData = mGson.fromJson(cachedJsonStr, CachedCreativeData.class);
                    if (cachedCreativeData != null) {
                        mOldDataList.addAll(cachedCreativeData.cachedDfpCustomPromoList);
                    }
                } catch (Exception e) {
                    TLog.e(TAG, e.getMessage());
                }

                try {
                    JsonParser jsonParser = new JsonParser();
                    // The fresh data must be a JSON array of promo objects. Anything else throws
                    // and falls through to the catch below.
                    JsonArray jsonArray = jsonParser.parse(json).getAsJsonArray();
                    Gson gson = new Gson();

                    List<DfpCustomPromo> mNewSourceDfpCustomPromoList = new ArrayList<>();
                    for (JsonElement dfpCustomPromoJsonElement : jsonArray) {
                        DfpCustomPromo dfpCustomPromo = gson.fromJson(dfpCustomPromoJsonElement, DfpCustomPromo.class);
                        // A promo whose bundle id equals this app's own package name is dropped,
                        // so the app never advertises itself.
                        if (checkIsSelfAppBundleId(dfpCustomPromo.getBundleId())) {
                            //发现推荐到自己的广告 不展示
                            continue;
                        }
                        // The install state is taken at parse time. updateAppInstalledState can
                        // change it later, but only from not installed to installed.
                        boolean installed = InternalInterfaceManager.getInstance().checkAppInstalled(dfpCustomPromo.getBundleId());
                        dfpCustomPromo.setAppInstalled(installed);
                        // Duplicates are removed with List.contains, which relies on
                        // DfpCustomPromo's equals.
                        if (!mNewSourceDfpCustomPromoList.contains(dfpCustomPromo)) {
                            mNewSourceDfpCustomPromoList.add(dfpCustomPromo);
                        }
                    }

                    mNewDataList.addAll(mNewSourceDfpCustomPromoList);


                } catch (Exception e) {
                    TLog.e(TAG, e.getMessage());
                    // New JSON that doesn't parse keeps the cached list, which then counts as
                    // unchanged.
                    mNewDataList.addAll(mOldDataList);
                }

                // Each list becomes its promos' unique keys in first-seen order, with repeated
                // keys removed.
                List<String> oldKeyStrList = getKeyListFromDataList(mOldDataList);
                List<String> newKeyStrList = getKeyListFromDataList(mNewDataList);

                // The digest covers the keys joined in order, so the same keys in a different
                // order count as a change. For example, [A,B] gives the digest of "AB" and [B,A]
                // gives the digest of "BA".
                String oldMixedKey = getAppendedKey(oldKeyStrList);
                TLog.i(TAG, "oldMixedKey:" + oldMixedKey);
                String newMixedKey = getAppendedKey(newKeyStrList);
                TLog.i(TAG, "newMixedKey:" + newMixedKey);

                boolean isDataChanged = false;

                // Both digests must be non-empty. Otherwise the whole block is skipped and the
                // rank map is not filled from this data.
                if (!TextUtils.isEmpty(oldMixedKey) && !TextUtils.isEmpty(newMixedKey)) {

                    if (!oldMixedKey.equals(newMixedKey)) {
                        //取新旧列表的交集（保持旧顺序），再补上新列表中独有的key；已缓存的项优先使用旧数据

                        List<String> mPreMixedList = mixList(oldKeyStrList, newKeyStrList);

                        // Keeps shared keys in cached order and then adds the fresh-only keys, so
                        // keys found only in the cache are dropped. For example, old [A,B,C] and
                        // new [C,D,A] mix to [A,C], and the union gives [A,C,D].
                        List<String> mKeyList = unionListWithoutRepeat(mPreMixedList, newKeyStrList);

                        isDataChanged = true;

                        if (mKeyList != null && !mKeyList.isEmpty()) {
                            for (String key : mKeyList) {
                                // For a shared key the cached object wins, so it keeps the fields
                                // it was saved with instead of the freshly parsed copy. Only keys
                                // new in this round take the fresh object.
                                DfpCustomPromo mDfpCustomPromo = getItemFromListByKey(mOldDataList, key);
                                if (mDfpCustomPromo == null) {
                                    mDfpCustomPromo = getItemFromListByKey(mNewDataList, key);
                                }

                                if (mDfpCustomPromo != null) {
                                    cachedDfpCustomPromoList.add(mDfpCustomPromo);
                                }
                            }
                        }

                    }

                    // When nothing changed, the cached list is copied unchanged and nothing is
                    // written back to preferences.
                    if (!isDataChanged) {
                        cachedDfpCustomPromoList.addAll(cachedCreativeData.cachedDfpCustomPromoList);
                    }

                    DfpCustomPromo mDfpCustomPromo;

                    // Groups the kept promos by rank into mDfpCustomPromoMap, the same way the
                    // rebuild path does below.
                    for (int j = 0; j < cachedDfpCustomPromoList.size(); j++) {

                        mDfpCustomPromo = cachedDfpCustomPromoList.get(j);

                        if (mDfpCustomPromo != null) {
                            List<DfpCustomPromo> mDfpCustomPromos = mDfpCustomPromoMap.get(mDfpCustomPromo.getRank());
                            if (mDfpCustomPromos == null) {
                                mDfpCustomPromos = new ArrayList<>();
                            }
                            if (!mDfpCustomPromos.contains(mDfpCustomPromo)) {
                                mDfpCustomPromos.add(mDfpCustomPromo);
                            }
                            // The put is needed for lists created just above, which are not in the
                            // map yet. Putting back an existing list changes nothing.
                            mDfpCustomPromoMap.put(mDfpCustomPromo.getRank(), mDfpCustomPromos);
                        }

                    }

                    //重新计算保存缓存的json
                    if (isDataChanged) {
                        // Saves the merged list only when the key set changed. The timestamp stays
                        // as it was, so the cache still expires 24 hours after the last full
                        // rebuild.
                        TLog.i(TAG, "To Update CacheJson");
                        //this.cachedDfpCustomPromoList 按照原来的顺序保留着原有的资源和新的资源
                        saveSerializationJson();
                    }
                }
            }
        } else {
            //缓存过期或不存在时，解析新的广告列表数据
            TLog.i(TAG, mAdType + "--> new data:" + json);

            // Rebuild path: every non-self promo goes both into the rank map and into the flat
            // list that is saved as JSON.
            try {
                JsonParser jsonParser = new JsonParser();
                JsonArray jsonArray = jsonParser.parse(json).getAsJsonArray();
                Gson gson = new Gson();

                for (JsonElement dfpCustomPromoJsonElement : jsonArray) {
                    DfpCustomPromo dfpCustomPromo = gson.fromJson(dfpCustomPromoJsonElement, DfpCustomPromo.class);
                    if (checkIsSelfAppBundleId(dfpCustomPromo.getBundleId())) {
                        //发现推荐到自己的广告 不展示
                        continue;
                    }

                    dfpCustomPromo.setAppInstalled(InternalInterfaceManager.getInstance().checkAppInstalled(dfpCustomPromo.getBundleId()));
                    // Promos of the same rank share one list, with duplicates removed by equals.
                    List<DfpCustomPromo> mDfpCustomPromos = mDfpCustomPromoMap.get(dfpCustomPromo.getRank());
                    if (mDfpCustomPromos == null) {
                        mDfpCustomPromos = new ArrayList<>();
                    }
                    if (!mDfpCustomPromos.contains(dfpCustomPromo)) {
                        mDfpCustomPromos.add(dfpCustomPromo);
                    }
                    mDfpCustomPromoMap.put(dfpCustomPromo.getRank(), mDfpCustomPromos);

                    //cachedDfpCustomPromoList 是 mDfpCustomPromoMap 的汇总版本，用于生成序列化 JSON
                    if (this.cachedDfpCustomPromoList == null) {
                        this.cachedDfpCustomPromoList = new ArrayList<>();
                    }

                    // updateList matches on the unique key, so a repeated key replaces the earlier
                    // entry in place instead of being added a second time.
                    updateList(this.cachedDfpCustomPromoList, dfpCustomPromo);
                }


                //保存最新缓存的json
                updateCachedTime();
                // Runs after the time stamp, so the saved JSON and its time are written together.
                // A parse error skips both and may leave the map partly filled.
                saveSerializationJson();
            } catch (Exception e) {
                TLog.e(TAG, e.getMessage());
            }
        }
        TLog.i(TAG, "mDfpCustomPromoMap size = " + mDfpCustomPromoMap.size());
        // Runs on both paths, so mRankList always reflects the ranks loaded by this call.
        reSortRankKeyList();
    }

    /**
     * The Gson instance is created once and reused to read and write CachedCreativeData. Fresh
     * JSON is parsed with a new Gson each time.
     */
    private void initGsonBuilder() {
        if (mGson == null) {
            mGson = new GsonBuilder().create();
        }
    }

    /**
     * Overwrites the preference value under mUUID with the whole flat list wrapped in
     * CachedCreativeData. It does not change the _TIME stamp.
     */
    private void saveSerializationJson() {
        initGsonBuilder();
        CachedCreativeData cachedData = new CachedCreativeData();
        cachedData.cachedDfpCustomPromoList = this.cachedDfpCustomPromoList;
        String cachedJson = mGson.toJson(cachedData);
        updateCachedJson(cachedJson);
    }

    /**
     * A null list counts as not containing the key.
     */
    private boolean isKeyContainedInList(List<String> keyList, String key) {
        if (keyList != null) {
            return keyList.contains(key);
        } else {
            return false;
        }
    }

    /**
     * An empty or null list gives an empty key list.
     */
    private List<String> getKeyListFromDataList(List<DfpCustomPromo> dataList) {
        List<String> mKeyStrList = new ArrayList<>();
        if (dataList != null && !dataList.isEmpty()) {
            String key;
            for (DfpCustomPromo dfpCustomPromo : dataList) {
                key = dfpCustomPromo.getCalculatedUniqueKey();
                if (!mKeyStrList.contains(key)) {
                    mKeyStrList.add(key);
                }
            }
        }

        return mKeyStrList;
    }

    /**
     * Keys are joined with no separator before hashing, so the digest depends on both the content
     * and the order of the keys.
     */
    private String getAppendedKey(List<String> keyStrList) {
        StringBuilder mBuilder = new StringBuilder();
        if (keyStrList != null) {
            for (String key : keyStrList) {
                mBuilder.append(key);
            }
        }
        return MD5Util.encodeByMD5(mBuilder.toString());
    }

    /**
     * Intersection that keeps listA's order and any duplicates listA has. For example, [A,B,C]
     * with [C,A] gives [A,C].
     */
    public List<String> mixList(List<String> listA, List<String> listB) {
        List<String> listNew = new ArrayList<>(listA);
        listNew.retainAll(listB);
        return listNew;
    }

    /**
     * Plain concatenation that keeps duplicates. For example, [A,B] with [B,C] gives [A,B,B,C].
     */
    public List<String> unionList(List<String> listA, List<String> listB) {
        List<String> listNew = new ArrayList<>(listA);
        listNew.addAll(listB);
        return listNew;
    }

    /**
     * Appends only the items of listB that are missing from listA, keeping listB's order. For
     * example, [A,C] with [C,D,A] gives [A,C,D].
     */
    public List<String> unionListWithoutRepeat(List<String> listA, List<String> listB) {
        List<String> listNew = new ArrayList<>(listA);
        List<String> tmpList = new ArrayList<>(listB);
        tmpList.removeAll(listNew);
        listNew.addAll(tmpList);
        return listNew;
    }

    /**
     * Linear scan that returns the first item whose unique key matches, or null.
     */
    private DfpCustomPromo getItemFromListByKey(List<DfpCustomPromo> dataList, String key) {
        DfpCustomPromo mDfpCustomPromo = null;
        if (dataList != null && !dataList.isEmpty()) {
            for (DfpCustomPromo dataItem : dataList) {
                if (dataItem.getCalculatedUniqueKey().equals(key)) {
                    mDfpCustomPromo = dataItem;
                    break;
                }
            }
        }

        return mDfpCustomPromo;
    }

    /**
     * Replaces the promo by unique key in both the pre-cached list and the flat cache list, adding
     * it if it is absent, and then rewrites the saved JSON.
     */
    public void updateCachedList(DfpCustomPromo dfpCustomPromo) {
        updateList(mAssetsPreCachedList, dfpCustomPromo);
        updateList(cachedDfpCustomPromoList, dfpCustomPromo);
        saveSerializationJson();
    }

    /**
     * The match uses getCalculatedUniqueKey, not equals. A match is replaced at the same position,
     * so the list order survives; anything else is appended.
     */
    private void updateList(ArrayList<DfpCustomPromo> targetList, DfpCustomPromo newDfpCustomPromo) {
        boolean contained = false;
        int index = -1;
        for (int j = 0; j < targetList.size(); j++) {
            DfpCustomPromo item = targetList.get(j);
            if (item.getCalculatedUniqueKey().equals(newDfpCustomPromo.getCalculatedUniqueKey())) {
                contained = true;
                index = j;
                break;
            }
        }

        if (contained) {
            if (index != -1) {
                targetList.set(index, newDfpCustomPromo);
            }
        } else {
            targetList.add(newDfpCustomPromo);
        }
    }

    /**
     * Duplicates are rejected with equals. The list exists only after initDataFromJson has run.
     */
    public void addPromoAdStateListener(PromoAdStateListener listener) {
        if (listener != null && !mPromoAdStateListeners.contains(listener)) {
            mPromoAdStateListeners.add(listener);
        }
    }

    /**
     * True only after at least one rank has been loaded.
     */
    private boolean isInited() {
        return mDfpCustomPromoMap != null && mDfpCustomPromoMap.size() > 0;
    }

    /**
     * The handler runs on the main thread, so messages posted from download callbacks on other
     * threads are handled there.
     */
    private void initHandler() {
        if (null == mPromoAdHandler) {
            mPromoAdHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_UPDATE:
                            break;

                        case MSG_RETRY:
                            // Retries mCurrentDfpCustomPromo through the older no-argument path.
                            // That path stops once the promo can no longer retry.
                            tryDownloadAssets();
                            break;

                        case MSG_RETRY_OBJ:
                            // No break here: after restarting the item's download the case falls
                            // through, so each retry message counts toward the batch total just as
                            // a result does.
                            DfpCustomPromo dfpCustomPromo = (DfpCustomPromo) msg.obj;
                            tryDownloadAssets(dfpCustomPromo);
                            // 无 break，继续执行下面的下载计数

                        case MSG_ASSET_LOAD_FAILED:
                        case MSG_ASSET_LOADED:
                            downloadCounter++;
                            // The check uses >=, so with a target of 0 the first message that
                            // arrives ends the batch at once.
                            if (downloadCounter >= maxBatchDownloadCounter) {
                                downloadCounter = 0;
                                maxBatchDownloadCounter = 0;
                                //本批次下载全部结束
                                if (mBatchPreloadAssetsListener != null) {
                                    // This is the listener stored by the latest
                                    // tryBatchDownloadAssets call.
                                    mBatchPreloadAssetsListener.onBatchPreloadFinished();
                                }
                            }
                            break;

                        case MSG_BATCH_PRELOAD:
                            TLog.i(TAG, "-------MSG_BATCH_PRELOAD-------");
                            DfpCustomPromo dfpCustomPromo2 = (DfpCustomPromo) msg.obj;
                            // Starts a download for the attached item. Unlike MSG_RETRY_OBJ, it
                            // adds nothing to the batch counter.
                            tryDownloadAssets(dfpCustomPromo2);
                            break;

                        default:
                            break;
                    }
                }
            };
        }
    }


    /**
     * Checks the installed packages again for every promo. Only a promo that was not installed can
     * change state, so once a promo is marked installed it is never checked again.
     */
    public void updateAppInstalledState() {
        if (mDfpCustomPromoMap == null || mDfpCustomPromoMap.isEmpty()) {
            return;
        }

        for (Integer rank : mDfpCustomPromoMap.keySet()) {
            List<DfpCustomPromo> mDfpCustomPromoList = mDfpCustomPromoMap.get(rank);

            if (mDfpCustomPromoList != null && !mDfpCustomPromoList.isEmpty()) {
                for (DfpCustomPromo dfpCustomPromo : mDfpCustomPromoList) {
                    String packageName = dfpCustomPromo.getBundleId();
                    if (!TextUtils.isEmpty(packageName)) {
                        boolean installed = InternalInterfaceManager.getInstance().checkAppInstalled(packageName);
                        if (!dfpCustomPromo.isAppInstalled()) {
                            dfpCustomPromo.setAppInstalled(installed);
                            // A newly installed app is written to the cache and reported to the
                            // manager under this slot's uuid and trigger.
                            if (installed) {
                                //更新缓存文件
                                updateCachedList(dfpCustomPromo);
                                //通知相关的推广广告更新缓存
                                PromoAdCreativeManager.getInstance().notifyUpdatePromoAdCreativeByKey(mUUID, mTrigger);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first promo whose uuid equals the argument. An empty argument or an empty promo
     * uuid never matches, so the result is null.
     */
    private DfpCustomPromo getDfpCustomPromoByUUId(String uuid) {
        if (mDfpCustomPromoMap == null || mDfpCustomPromoMap.isEmpty()) {
            return null;
        }

        for (Integer rank : mDfpCustomPromoMap.keySet()) {
            List<DfpCustomPromo> mDfpCustomPromoList = mDfpCustomPromoMap.get(rank);
            if (mDfpCustomPromoList != null && !mDfpCustomPromoList.isEmpty()) {
                for (DfpCustomPromo dfpCustomPromo : mDfpCustomPromoList) {
                    if (!TextUtils.isEmpty(dfpCustomPromo.getUuid())
                            && !TextUtils.isEmpty(uuid)) {
                        if (dfpCustomPromo.getUuid().equals(uuid)) {
                            return dfpCustomPromo;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * With a current promo it picks again from that promo's rank and upward; without one it picks
     * from the lowest rank. It then downloads the assets and reports the choice, which may be
     * null, to the matching listeners.
     */
    @Deprecated
    private void changeCurrentPromoAd() {
        if (mCurrentDfpCustomPromo != null) {
            DfpCustomPromo dfpCustomPromo = pickAvailableDfpCustomPromoByRank(mCurrentDfpCustomPromo.getRank());
            if (dfpCustomPromo == null) {
                TLog.i(TAG, "递归查找没有找到可用的 DfpCustomPromo, 已没有可用显示的广告");
            }
            mCurrentDfpCustomPromo = dfpCustomPromo;

        } else {
            TLog.i(TAG, "正在尝试调用pickAvailableDfpCustomPromo()获取可用对象");

            mCurrentDfpCustomPromo = pickAvailableDfpCustomPromo();
        }

        if (null != mCurrentDfpCustomPromo) {
            tryDownloadAssets();
        }

        for (PromoAdStateListener listener : mPromoAdStateListeners) {
            if (listener != null) {
                if (mTrigger != null) {
                    if (mTrigger.equals(listener.getAdMarker())) {
                        TLog.w(TAG, "onPromoAdChanged ,mTrigger : " + mTrigger + ", adMarker =" + listener.getAdMarker());
                        listener.onPromoAdChanged(mCurrentDfpCustomPromo, mAdType);
                    }
                }
            }
        }
    }

    /**
     * Uses the same filter as calculateDownloadList, so the batch target always matches the length
     * of the download list built from the same input.
     */
    private int calculateDownloadCount(List<DfpCustomPromo> srcList) {
        int counter = 0;
        for (int j = 0; j < srcList.size(); j++) {
            DfpCustomPromo dfpCustomPromo = srcList.get(j);

            if (dfpCustomPromo.canRetryDownload() && !dfpCustomPromo.checkAdFilesAvailable()) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Keeps only the items that can still retry and whose files are not yet available.
     */
    private List<DfpCustomPromo> calculateDownloadList(List<DfpCustomPromo> srcList) {
        List<DfpCustomPromo> dstList = new ArrayList<>();
        for (int j = 0; j < srcList.size(); j++) {
            DfpCustomPromo dfpCustomPromo = srcList.get(j);
            if (dfpCustomPromo.canRetryDownload() && !dfpCustomPromo.checkAdFilesAvailable()) {
                dstList.add(dfpCustomPromo);
            }
        }
        return dstList;
    }

    /**
     * Chains the two phases: cachePreloadAdsList fills the preload list, tryBatchDownloadAssets
     * fetches missing files, and the finish callback picks the promo to show. It returns false
     * whatever happens.
     */
    public boolean updatePreloadAds() {
        cachePreloadAdsList(new MkPreloadAssetsListener() {
            @Override
            public void onPreloadAssets(List<DfpCustomPromo> preloadList) {
                tryBatchDownloadAssets(preloadList, new MkBatchPreloadAssetsListener() {
                    @Override
                    public void onBatchPreloadFinished() {
                        TLog.i(TAG, "onBatchPreloadFinished------");
                        downloadCounter = 0;
                        maxBatchDownloadCounter = 0;

                        mCurrentDfpCustomPromo = pickAvailableFromPreCachedAdsList();
                    }
                });
            }
        });
        return false;
    }

    private interface MkPreloadAssetsListener {
        void onPreloadAssets(List<DfpCustomPromo> preloadList);
    }

    private interface MkBatchPreloadAssetsListener {
        void onBatchPreloadFinished();
    }

    /**
     * Stores the trigger before the round starts, so the listener notifications of this round are
     * filtered by it.
     */
    public void checkCurrentPromoAdIsChanged(String trigger) {
        this.mTrigger = trigger;

        updatePreloadAds();
    }

    /**
     * False when no promo has been picked; otherwise the picked promo's isAvailableForShow()
     * decides.
     */
    public boolean isAdAssetsAvailable() {
        boolean isAssetsAvailable = false;
        if (mCurrentDfpCustomPromo != null) {
            isAssetsAvailable = mCurrentDfpCustomPromo.isAvailableForShow();
        }

        return isAssetsAvailable;
    }

    /**
     * Static, standalone parser that builds a rank map from json without touching instance state.
     * Unlike initDataFromJson, it keeps self-promos and has no try block, so input that is not an
     * array throws to the caller.
     */
    public static ConcurrentHashMap<Integer, List<DfpCustomPromo>> generateDfpCustomPromoInfosFromJson(String json) {
        ConcurrentHashMap<Integer, List<DfpCustomPromo>> map = new ConcurrentHashMap<>();

        if (TextUtils.isEmpty(json)) {
            return map;
        }

        JsonParser jsonParser = new JsonParser();
        JsonArray jsonArray = jsonParser.parse(json).getAsJsonArray();
        Gson gson = new Gson();

        for (JsonElement dfpCustomPromoJsonElement : jsonArray) {
            DfpCustomPromo dfpCustomPromo = gson.fromJson(dfpCustomPromoJsonElement, DfpCustomPromo.class);
            boolean installed = InternalInterfaceManager.getInstance().checkAppInstalled(dfpCustomPromo.getBundleId());
            dfpCustomPromo.setAppInstalled(installed);
            List<DfpCustomPromo> list = map.get(dfpCustomPromo.getRank());
            if (list == null) {
                list = new ArrayList<>();
            }

            if (!list.contains(dfpCustomPromo)) {
                list.add(dfpCustomPromo);
            }
            map.put(dfpCustomPromo.getRank(), list);
        }

        return map;
    }

    /**
     * Looks only in the list for the new promo's rank and replaces the first entry with the same
     * bundle id. Every listener is notified, with no trigger filter. If nothing matches, nothing
     * changes.
     */
    public synchronized void updateCache(DfpCustomPromo dfpCustomPromo) {
        if (mDfpCustomPromoMap == null) {
            return;
        }
        if (dfpCustomPromo == null) {
            return;
        }

        List<DfpCustomPromo> mDfpCustomPromos = mDfpCustomPromoMap.get(dfpCustomPromo.getRank());
        if (mDfpCustomPromos == null) {
            return;
        }

        for (int i = 0; i < mDfpCustomPromos.size(); i++) {
            DfpCustomPromo mDfpCustomPromo = mDfpCustomPromos.get(i);
            if (mDfpCustomPromo.getBundleId().equals(dfpCustomPromo.getBundleId())) {
                mDfpCustomPromos.set(i, dfpCustomPromo);

                for (PromoAdStateListener listener : mPromoAdStateListeners) {
                    if (listener != null) {
                        listener.onPromoAdUpdated(dfpCustomPromo, mAdType);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the smallest rank key above currentRank, or -1 if there is none. For example, with
     * keys {1,3,5}, 3 gives 5 and 5 gives -1.
     */
    public int getNextRank(int currentRank) {
        ArrayList<Integer> rankList = new ArrayList<>(mDfpCustomPromoMap.keySet());
        Collections.sort(rankList, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs > rhs ? 1 : -1;
            }
        });

        for (int j = 0; j < rankList.size(); j++) {
            int index = rankList.get(j);
            if (index > currentRank) {
                return index;
            }
        }

        return -1;
    }

    /**
     * A missing application context or an empty bundle id counts as not self.
     */
    private boolean checkIsSelfAppBundleId(String bundleId) {
        Context mContext = CustomActivityManager.getInstance().getApplicationContext();
        if (mContext != null && !TextUtils.isEmpty(bundleId)) {
            if (bundleId.equals(mContext.getApplicationInfo().packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks uniformly at random among the promos of this rank that can be picked and whose bundle
     * ids are not excluded. If there are none, it moves to the next rank that exists and tries
     * again there. A rank that is not in the map ends the search with null.
     */
    public DfpCustomPromo pickAvailableDfpCustomPromoByRank(int rank, String...excludeList) {
        if (this.mDfpCustomPromoMap == null) {
            return null;
        }

        if (!this.mDfpCustomPromoMap.containsKey(rank)) {
            return null;
        }

        TLog.i(TAG, "===>>>Pick Available DfpCustomPromo in level:" + rank);

        List<DfpCustomPromo> promos = this.mDfpCustomPromoMap.get(rank);

        if (promos != null) {
            List<DfpCustomPromo> mUsefulDfpCustomPromoList = new ArrayList<>();

            DfpCustomPromo dfpCustomPromo;

            boolean noneAvailable = true;
            for (int j = 0; j < promos.size(); j++) {
                dfpCustomPromo = promos.get(j);
                if (null != dfpCustomPromo) {

                    if (excludeList != null) {
                        // Exclusions compare bundle ids, so every promo of an excluded app is
                        // skipped.
                        if (Arrays.asList(excludeList).contains(dfpCustomPromo.getBundleId())) {
                            continue;
                        }
                    }

                    //入选条件
                    if (dfpCustomPromo.isAvailableForPick()) {
                        mUsefulDfpCustomPromoList.add(dfpCustomPromo);
                        noneAvailable = false;
                    }
                }
            }

            if (!noneAvailable && !mUsefulDfpCustomPromoList.isEmpty()) {

                Random random = new Random();
                DfpCustomPromo mDfpCustomPromo = mUsefulDfpCustomPromoList.get(random.nextInt(mUsefulDfpCustomPromoList.size()));

                TLog.i(TAG, "     ===>>>Picked [SUCCESSFULLY] in level: " + rank);
                return mDfpCustomPromo;
            } else {
                TLog.e(TAG, "     ===>>>Picked [FAILED] in level: " + rank);
            }
        }


        // For example, with ranks [1,2,5] and nothing available at 2, index 3 is missing, the scan
        // finds 5 and the search goes on there. If 5 also fails, index 6 is beyond the maximum, so
        // the next call finds no key and returns null.
        int index = rank + 1;

        TLog.i(TAG, "递归开始,index = " + index);

        if (mRankList != null && !mRankList.isEmpty()) {
            ConcurrentHashMap<Integer, Integer> rankListHashMap = new ConcurrentHashMap<>();
            for (Integer rankItem : mRankList) {
                rankListHashMap.put(rankItem, rankItem);
            }

            Integer nextRank = rankListHashMap.get(index);
            // The last element is the largest rank because reSortRankKeyList sorts the list in
            // ascending order.
            int maxRank = mRankList.get(mRankList.size() - 1);

            if (nextRank == null) {
                for (int newRank = index; newRank <= maxRank; newRank++) {
                    Integer curRank = rankListHashMap.get(newRank);
                    if (curRank != null && index != curRank) {
                        index = curRank;
                        TLog.i(TAG, "递归index递增没有找到，直接跳到下一个index = " + index);
                        break;
                    }
                }
            }
        }

        //递归到下一个存在的 rank
        return pickAvailableDfpCustomPromoByRank(index, excludeList);
    }

    /**
     * Picks a random item and returns it if it can be shown. Otherwise it removes that item from
     * the caller's list and tries again, so the list shrinks by one per step and an empty list
     * ends with null.
     */
    public DfpCustomPromo findItemToShow(List<DfpCustomPromo> itemList) {
        if (itemList == null || itemList.isEmpty()) {
            return null;
        }

        DfpCustomPromo mDfpCustomPromo;
        Random mRandom = new Random();

        //随机选取
        int index = mRandom.nextInt(itemList.size());
        mDfpCustomPromo = itemList.get(index);

        if (mDfpCustomPromo != null) {
            TLog.i(TAG, "     ===>>> try to pickAvailableFromPreloadAdsList For next show: in level: " + mDfpCustomPromo.getRank() + ", index = " + index + ", showed times = " + mDfpCustomPromo.getShowedCounter() + ",frequency = " + mDfpCustomPromo.getFrequency());
            //入选条件
            if (mDfpCustomPromo.isAvailableForShow()) {
                TLog.i(TAG, "     ===>>> pickAvailableFromPreloadAdsList For next show: [SUCCESSFULLY] in level: " + mDfpCustomPromo.getRank() + ", index = " + index + ", showed times = " + mDfpCustomPromo.getShowedCounter() + ",frequency = " + mDfpCustomPromo.getFrequency() + ",random item =" + mDfpCustomPromo);
                return mDfpCustomPromo;
            }
            itemList.remove(mDfpCustomPromo);
        }
        return findItemToShow(itemList);
    }

    /**
     * Regroups the pre-cached items by rank into a local map that hides the field of the same
     * name, then walks the ranks upward and returns the first showable item. findItemToShow only
     * removes from these new lists, so mAssetsPreCachedList is not changed.
     */
    public DfpCustomPromo pickAvailableFromPreCachedAdsList() {
        if (!mAssetsPreCachedList.isEmpty()) {

            ConcurrentHashMap<Integer, List<DfpCustomPromo>> mDfpCustomPromoMap = new ConcurrentHashMap<>();

            for (int j = 0; j < mAssetsPreCachedList.size(); j++) {
                DfpCustomPromo item = mAssetsPreCachedList.get(j);
                TLog.i(TAG, "mAssetsPreCachedList item = " + item);
                Integer rank = item.getRank();

                if (!mDfpCustomPromoMap.containsKey(rank)) {
                    List<DfpCustomPromo> promosOfRank = new ArrayList<>();
                    promosOfRank.add(item);
                    mDfpCustomPromoMap.put(rank, promosOfRank);
                } else {
                    mDfpCustomPromoMap.get(rank).add(item);
                }
            }

            if (!mDfpCustomPromoMap.isEmpty()) {
                ArrayList<Integer> rankList = new ArrayList<>(mDfpCustomPromoMap.keySet());
                Collections.sort(rankList, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer lhs, Integer rhs) {
                        return lhs > rhs ? 1 : -1;
                    }
                });

                //此处rankList依据index递增的方向排列
                for (int j = 0; j < rankList.size(); j++) {
                    int rank = rankList.get(j);
                    List<DfpCustomPromo> mDfpCustomPromoList = mDfpCustomPromoMap.get(rank);

                    if (mDfpCustomPromoList != null) {
                        DfpCustomPromo mDfpCustomPromo = findItemToShow(mDfpCustomPromoList);
                        if (mDfpCustomPromo != null) {
                            return mDfpCustomPromo;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Copies the map's keys into a new ascending list and replaces mRankList with it.
     */
    private void reSortRankKeyList() {
        if (mDfpCustomPromoMap == null) {
            return;
        }

        ArrayList<Integer> rankList = new ArrayList<>(mDfpCustomPromoMap.keySet());
        Collections.sort(rankList, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs > rhs ? 1 : -1;
            }
        });

        mRankList = rankList;
    }

    /**
     * Compares with DfpCustomPromo.isEquals rather than equals. A null target is never found.
     */
    private boolean isContained(List<DfpCustomPromo> srcList, DfpCustomPromo targetObj) {
        boolean isContained = false;
        DfpCustomPromo item;
        for (int j = 0; j < srcList.size(); j++) {
            item = srcList.get(j);

            if (targetObj == null) {
                continue;
            }

            if (item.isEquals(targetObj)) {
                isContained = true;
                break;
            }
        }
        return isContained;
    }

    /**
     * Prunes the preload list, makes room for at least one new entry, and then fills it back up to
     * MAX_PRELOAD_COUNT from the ranks in ascending order. The result goes to the listener
     * synchronously.
     */
    private void cachePreloadAdsList(MkPreloadAssetsListener mPreloadAssetsListener) {
        TLog.i(TAG,"---------cachePreloadAdsList----");

        if (mPreloadList != null && !mPreloadList.isEmpty()) {
            ArrayList<DfpCustomPromo> tmpList = new ArrayList<>();
            for (int i = 0; i < mPreloadList.size(); i++) {
                DfpCustomPromo mPreloadItem = mPreloadList.get(i);
                TLog.i(TAG,"mPreloadList, preloadItem = "+mPreloadItem);
                //只保留仍可重试下载且尚未展示过的项
                if (mPreloadItem.canRetryDownload() && mPreloadItem.getShowedCounter() == 0) {
                    tmpList.add(mPreloadItem);
                }
            }
            TLog.i(TAG,"----cachePreloadAdsList--tmpList size="+tmpList.size());
            // If no entry survives the filter, the previous list is kept as it was rather than
            // emptied.
            if (tmpList.size() > 0) {
                mPreloadList = tmpList;
            }

            //列表已满时移除最早的一项，为新的预加载腾出位置
            if (mPreloadList.size() == MAX_PRELOAD_COUNT) {
                // Drops the oldest entry when the list is full, so every round adds at least one
                // new pick. For example, [A,B,C] becomes [B,C], and the rank loop then adds one
                // item.
                mPreloadList.remove(0);
            }
        }

        TLog.i(TAG,"----cachePreloadAdsList--mPreloadList size="+mPreloadList.size());
        // Ranks are visited in ascending order, so lower ranks fill the preload slots first.
        ArrayList<Integer> rankList = new ArrayList<>(mDfpCustomPromoMap.keySet());
        Collections.sort(rankList, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs > rhs ? 1 : -1;
            }
        });

        //此处rankList依据index递增的方向排列
        for (int j = 0; j < rankList.size() && mPreloadList.size() < MAX_PRELOAD_COUNT; j++) {
            int rank = rankList.get(j);
            List<DfpCustomPromo> srcList = mDfpCustomPromoMap.get(rank);
            List<DfpCustomPromo> dstList = new ArrayList<>();

            DfpCustomPromo dfpCustomPromo;
            //提前check数据是否符合预加载 的特定
            if (srcList != null) {
                for (int i = 0; i < srcList.size(); i++) {
                    dfpCustomPromo = srcList.get(i);

                    if (dfpCustomPromo == null) {
                        continue;
                    }

                    // Only promos that pass isAvailableForPick are candidates for preloading at
                    // this rank.
                    if (dfpCustomPromo.isAvailableForPick()) {
                        dstList.add(dfpCustomPromo);
                    }

                }
            }

            if (dstList.isEmpty()) {
                continue;
            }

            //根据预加载列表对私有变量mPreloadList进行追加填补
            loopProcessPreloadAdsList(dstList,rank);
        }

        if (mPreloadAssetsListener != null) {
            // The listener receives the mPreloadList field itself, not a copy.
            mPreloadAssetsListener.onPreloadAssets(mPreloadList);
        }

    }

    /**
     * Draws n distinct positions by removing each chosen element from the input list, so the
     * caller's list shrinks by n. n is capped at the list size, and a null or empty list gives
     * Collections.emptyList().
     */
    public static <E> List<E> randomSubList(List<E> list, int n) {
        List<E> subList = Collections.emptyList();
        if (null != list && list.size() > 0) {
            n = Math.min(list.size(), n);
            subList = new ArrayList<>(n);
            Random rnd = new Random();
            for (int i = 0; i < n; ++i) {
                int p = rnd.nextInt(list.size());
                E e = list.get(p);
                subList.add(e);
                list.remove(p);
            }
        }
        return subList;
    }

    /**
     * Treats weightList as ascending cumulative bounds and returns the first i with previous bound
     * <= r <= bound i, or 0 if none fits. For example, with [0.2,0.5,1.0] and r=0.3, index 0 fails
     * because 0.3 > 0.2, and index 1 matches because 0.2 <= 0.3 <= 0.5.
     */
    private int getRateIndex(List<Float> weightList, float r) {
        for (int i = 0; i < weightList.size(); i++) {
            if (!(r > weightList.get(i))) {
                float tempValue = i > 0 ? weightList.get(i - 1) : 0;
                if (r >= tempValue) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Fills the free preload slots with random candidates from one rank, recording each new one in
     * mAssetsPreCachedList. It calls itself again for the same rank while slots remain and unused
     * frequency is left.
     */
    private void loopProcessPreloadAdsList(List<DfpCustomPromo> srcList,int rank) {
        TLog.d(TAG,"loopProcessPreloadAdsList: rank:"+rank);
        if (srcList == null || srcList.isEmpty()) {
            return;
        }

        TLog.i(TAG,"loopProcessPreloadAdsList, rank"+rank+" srcList size ="+srcList.size());

        int totalCounter = 0;
        int usedCounter = 0;
        for (int i = 0; i < srcList.size(); i++) {
            // The total frequency caps how many slots this rank may fill. The shown counts are
            // subtracted only in the check for calling again.
            totalCounter += srcList.get(i).getFrequency();
            usedCounter += srcList.get(i).getShowedCounter();
        }

        // For example, with one item already preloaded and a total frequency of 5, loopTimes is
        // min(3-1, 5) = 2.
        int loopTimes = Math.min((MAX_PRELOAD_COUNT -mPreloadList.size()), totalCounter);//剩余没加入的频次补齐预加载列表

        if (loopTimes > 0) {
            TLog.i(TAG,"loopProcessPreloadAdsList, loopTimes = "+loopTimes);
            // Shuffles the candidate list built by cachePreloadAdsList in place. That list is a
            // local copy, so the map's lists keep their order.
            Collections.shuffle(srcList);

            //随机挑选填充预加载列表
            for (int j = 0; j < loopTimes; j++) {
                if (mPreloadList.size() < MAX_PRELOAD_COUNT) {
                    Random mRandom = new Random();
                    // Draws with replacement, so the same promo can fill more than one preload
                    // slot. mAssetsPreCachedList still gets it only once, through isContained.
                    DfpCustomPromo mRandomPromo = srcList.get(mRandom.nextInt(srcList.size()));
                    TLog.i(TAG, "loopProcessPreloadAdsList, randomItem  = " + mRandomPromo);

                    mPreloadList.add(mRandomPromo);

                    if (!isContained(mAssetsPreCachedList,mRandomPromo)) {
                        mAssetsPreCachedList.add(mRandomPromo);
                    }
                }
            }

            TLog.i(TAG, "loopProcessPreloadAdsList, mPreloadList size = " + mPreloadList.size());
            int currentDeltaCounter = (MAX_PRELOAD_COUNT - mPreloadList.size());
            // For example, with 3 free slots, a total frequency of 2 and none used, two items are
            // added, leaving 1 free slot; since 1 < 2, one more pass fills it. With a total of 1,
            // the 2 free slots are not less than 1, so the recursion stops.
            if (currentDeltaCounter > 0 && currentDeltaCounter < (totalCounter - usedCounter)) {
                loopProcessPreloadAdsList(srcList,rank);//递归行当前rank补位
            } else {
                TLog.w(TAG,"loopProcessPreloadAdsList, rank"+rank+" 跳出递归");
            }
        } else {
            TLog.w(TAG, "loopProcessPreloadAdsList, rank"+rank+" mPreloadList is full，skip！");
        }
    }

    /**
     * 按 rank 从小到大查找第一个有可用广告的级别，并随机返回其中一个
     */
    public DfpCustomPromo pickAvailableDfpCustomPromo() {
        // Same selection as pickAvailableDfpCustomPromoByRank, but it walks the sorted keys
        // directly from the lowest rank and never looks at mRankList.
        if (mDfpCustomPromoMap == null) {
            return null;
        }
        ArrayList<Integer> rankList = new ArrayList<>(mDfpCustomPromoMap.keySet());
        Collections.sort(rankList, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs > rhs ? 1 : -1;
            }
        });
        //此处rankList依据index递增的方向排列

        for (int j = 0; j < rankList.size(); j++) {

            int index = rankList.get(j);

            List<DfpCustomPromo> promos = mDfpCustomPromoMap.get(index);

            if (promos != null) {
                List<DfpCustomPromo> mUsefulDfpCustomPromoList = new ArrayList<>();
                DfpCustomPromo dfpCustomPromo;
                boolean noneAvailable = true;
                for (int i = 0; i < promos.size(); i++) {
                    dfpCustomPromo = promos.get(i);
                    if (null != dfpCustomPromo) {
                        if (dfpCustomPromo.isAvailableForPick()) {
                            mUsefulDfpCustomPromoList.add(dfpCustomPromo);
                            noneAvailable = false;
                        }
                    }
                }

                // The first rank with any pickable promo wins, and the choice within that rank is
                // uniform at random.
                if (!noneAvailable && !mUsefulDfpCustomPromoList.isEmpty()) {
                    Random random = new Random();
                    DfpCustomPromo mDfpCustomPromo = mUsefulDfpCustomPromoList.get(random.nextInt(mUsefulDfpCustomPromoList.size()));
                    TLog.i(TAG, "     ===>>>Picked [SUCCESSFULLY] in level: " + index);
                    return mDfpCustomPromo;
                } else {
                    TLog.e(TAG, "     ===>>>Picked [FAILED] in level: " + index);
                }
            }
        }

        return null;
    }

    /**
     * Files are stored in the app's files directory as the MD5 of the URL plus the URL's
     * extension. A non-empty file already there is reported as (true, true) at once, with no
     * events. Otherwise PRDownloader fetches it and the callback later gets (true, false) or
     * (false, false). The synchronized lock covers only starting the download, not the callbacks.
     */
    private synchronized void downloadPromoAdFileAssetFromUrl(final String pAdType, final String fileUrl, final MkPromoAdsFileDownloadCallback crossFileDownloadCallback) {
        Context mContext = CustomActivityManager.getInstance().getApplicationContext();
        // When the context is missing, the callback is never invoked. A caller chaining its next
        // step on the callback gets no answer in that case. An empty URL reports a failure.
        if (mContext == null) {
            return;
        }
        final String saveFileDir = mContext.getFilesDir().getAbsolutePath();

        if (!TextUtils.isEmpty(fileUrl)) {
            // Naming by the URL's hash means the same URL always maps to the same file, which is
            // how the cache is hit on later calls.
            String urlMD5 = MD5Util.encodeByMD5(fileUrl) + AppUtils.getFileExtFromUrl(fileUrl);
            final String desFilePath = saveFileDir + File.separator + urlMD5;
            File desFile = new File(desFilePath);
            // A zero-length file left behind by an earlier attempt is deleted so that the download
            // runs again instead of counting as a hit.
            if (desFile.exists() && (desFile.length() == 0)) {
                Log.e(TAG, "File is empty, deleted");
                desFile.delete();
            }
            final String fileName = AppUtils.getFileNameFromUrl(fileUrl);
            final int fileType = getFileTypeFromUrl(fileUrl);
            if (desFile.exists()) {
                if (crossFileDownloadCallback != null) {
                    crossFileDownloadCallback.MkPromoAdsFileDownloaded(true, true);
                }

            } else {
                TLog.d(TAG, "File downloading,url:" + fileUrl);
                final long downloadStartTime = System.currentTimeMillis();
                // The downloader gets the same directory and file name that make up desFilePath,
                // so the check for an existing file finds the result next time.
                PRDownloader.download(fileUrl, saveFileDir, urlMD5)
                        .build()
                        .start(new OnDownloadListener() {
                            @Override
                            public void onDownloadComplete() {

                                switch (fileType) {
                                    case FILE_IMG:
                                        // A downloaded image that Utils.isValidBitmap rejects is
                                        // reported as a failure, and no success event is sent.
                                        if (!Utils.isValidBitmap(desFilePath)) {
                                            if (crossFileDownloadCallback != null) {
                                                crossFileDownloadCallback.MkPromoAdsFileDownloaded(false, false);
                                            }

                                            return;
                                        }

                                        Bundle imgSuccessParam = new Bundle();
                                        imgSuccessParam.putString("ads_id", mAdCreativeId);
                                        imgSuccessParam.putString("image_name", fileName);
                                        // Image and GIF times are fractional seconds from the
                                        // millisecond difference. For example, 1,500 ms is sent as
                                        // "1.5".
                                        imgSuccessParam.putString("download_time", "" + (System.currentTimeMillis() - downloadStartTime) / 1000F);
                                        String imageDownloadSuccessEvent = DfpCustomPromo.FLAG_VITIAL.equals(pAdType) ? "moki_vitial_image_download_success" : "moki_banner_image_download_success";
                                        AdsMsg.sendAdsEventWithExtra(imageDownloadSuccessEvent, imgSuccessParam);

                                        break;

                                    case FILE_VIDEO:
                                        Bundle videoSuccessParam = new Bundle();
                                        videoSuccessParam.putString("ads_id", mAdCreativeId);
                                        videoSuccessParam.putString("video_name", fileName);
                                        // Video time is the difference of truncated seconds. For
                                        // example, a start at 1,999 ms and an end at 3,001 ms give
                                        // 3 - 1 = 2.
                                        long delta = System.currentTimeMillis() / 1000 - downloadStartTime / 1000;
                                        videoSuccessParam.putString("download_time", "" + delta);
                                        // This success event name is fixed and does not depend on
                                        // pAdType.
                                        AdsMsg.sendAdsEventWithExtra("moki_vitial_video_download_success", videoSuccessParam);
                                        break;

                                    case FILE_GIF:
                                        Bundle gifSuccessParam = new Bundle();
                                        gifSuccessParam.putString("ads_id", mAdCreativeId);
                                        gifSuccessParam.putString("image_name", fileName);
                                        gifSuccessParam.putString("download_time", "" + (System.currentTimeMillis() - downloadStartTime) / 1000F);
                                        AdsMsg.sendAdsEventWithExtra("moki_banner_gif_download_success", gifSuccessParam);
                                        break;
                                }

                                TLog.d(TAG, "file is downloaded,url:" + fileUrl);
                                if (crossFileDownloadCallback != null) {
                                    crossFileDownloadCallback.MkPromoAdsFileDownloaded(true, false);
                                }
                            }

                            @Override
                            public void onError(com.downloader.Error error) {
                                if (crossFileDownloadCallback != null) {
                                    crossFileDownloadCallback.MkPromoAdsFileDownloaded(false, false);
                                }
                            }
                        });
                // The start event is sent after the download has been started. For a video that is
                // not of the vitial type, a GIF of the vitial type, or a file of unknown type, the
                // event name stays empty and the bundle carries no file name.
                String eventName = "";
                Bundle startBundle = new Bundle();
                startBundle.putString("ads_id", mAdCreativeId);
                switch (fileType) {
                    case FILE_IMG:
                        startBundle.putString("image_name", fileName);
                        eventName = DfpCustomPromo.FLAG_VITIAL.equals(pAdType) ? "moki_vitial_image_download_start" : "moki_banner_image_download_start";
                        break;

                    case FILE_VIDEO:
                        startBundle.putString("video_name", fileName);
                        eventName = DfpCustomPromo.FLAG_VITIAL.equals(pAdType) ? "moki_vitial_video_download_start" : "";
                        break;

                    case FILE_GIF:
                        startBundle.putString("image_name", fileName);
                        eventName = DfpCustomPromo.FLAG_VITIAL.equals(pAdType) ? "" : "moki_banner_gif_download_start";
                        break;
                }

                AdsMsg.sendAdsEventWithExtra(eventName, startBundle);
            }
        } else if (crossFileDownloadCallback != null) {
            crossFileDownloadCallback.MkPromoAdsFileDownloaded(false, false);
        }
    }

    /**
     * Compares the extension with its leading dot, ignoring case. For example, ".JPG" gives
     * FILE_IMG, ".mp4" gives FILE_VIDEO, and ".webp" or no extension gives -1.
     */
    private int getFileTypeFromUrl(String fileUrl) {
        if (TextUtils.isEmpty(fileUrl)) {
            return -1;
        }

        String extWithPoint = AppUtils.getFileExtFromUrl(fileUrl);
        if (TextUtils.isEmpty(extWithPoint)) {
            return -1;
        }

        if (".mp4".equals(extWithPoint.toLowerCase())) {
            return FILE_VIDEO;
        }

        if (".png".equals(extWithPoint.toLowerCase())
                || ".jpg".equals(extWithPoint.toLowerCase())
                || ".jpeg".equals(extWithPoint.toLowerCase())) {
            return FILE_IMG;
        }

        if (".gif".equals(extWithPoint.toLowerCase())) {
            return FILE_GIF;
        }

        return -1;
    }

    /**
     * Older path that works on mCurrentDfpCustomPromo. Already-loaded assets are reported as
     * cached. When retries are used up, a whole new preload round starts. Otherwise the files for
     * the type are fetched and the result goes to retryDownloadAssets.
     */
    @Deprecated
    public void tryDownloadAssets() {
        if (mCurrentDfpCustomPromo == null) {
            return;
        }

        final String prefix = mCurrentDfpCustomPromo.getType() + ": Level-" + mCurrentDfpCustomPromo.getRank() + ":" + mCurrentDfpCustomPromo.getBundleId() + "[" + mCurrentDfpCustomPromo.getUuid() + "]";

        if (mCurrentDfpCustomPromo.isAssetsLoaded()) {
            TLog.i(TAG, prefix + " 广告资源已经下载。");

            for (PromoAdStateListener listener : mPromoAdStateListeners) {
                if (listener != null) {
                    if (mTrigger != null) {
                        if (mTrigger.equals(listener.getAdMarker())) {
                            listener.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, true);
                        }
                    }
                }
            }
        } else {
            if (!mCurrentDfpCustomPromo.canRetryDownload()) {
                TLog.e(TAG, prefix + " 广告资源下载重试次数已经超过3次。return");
                //重试次数用尽，直接切换到下一轮
                checkCurrentPromoAdIsChanged(mTrigger);
                return;
            }

            // A banner needs a single GIF, and the fetch is started on the shared thread pool.
            if (DfpCustomPromo.FLAG_BANNER.equals(mCurrentDfpCustomPromo.getType())) {

                BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        final String gifUrl = mCurrentDfpCustomPromo.getGifDownloadUrl();
                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_BANNER, gifUrl, new MkPromoAdsFileDownloadCallback() {
                            @Override
                            public void MkPromoAdsFileDownloaded(boolean success, boolean isHit) {
                                retryDownloadAssets(!success);
                            }
                        });
                    }
                });
            } else if (DfpCustomPromo.FLAG_SCROLLING_BANNER.equals(mCurrentDfpCustomPromo.getType())) {
                // A scrolling banner fetches the icon and then the image, starting on the calling
                // thread. Here failure is reported only when both files fail.
                final String iconUrl = mCurrentDfpCustomPromo.getIconDownloadUrl();
                final String imageUrl = mCurrentDfpCustomPromo.getGifDownloadUrl();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, iconUrl,
                        new MkPromoAdsFileDownloadCallback() {
                            @Override
                            public void MkPromoAdsFileDownloaded(boolean iconSuccess, boolean isHit) {
                                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, imageUrl,
                                        new MkPromoAdsFileDownloadCallback() {
                                            @Override
                                            public void MkPromoAdsFileDownloaded(boolean success, boolean isHit) {
                                                retryDownloadAssets((!iconSuccess) && (!success));
                                            }
                                        });

                            }
                        });
            } else {
                // Every other type is treated as vitial and fetches the image and then the video
                // on the thread pool. Failure is reported only when both fail.
                BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {

                    @Override
                    public void run() {
                        final String videoUrl = mCurrentDfpCustomPromo.getVideoDownloadUrl();
                        final String imageUrl = mCurrentDfpCustomPromo.getImageDownloadUrl();
                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, imageUrl,
                                new MkPromoAdsFileDownloadCallback() {
                                    @Override
                                    public void MkPromoAdsFileDownloaded(boolean imgSuccess, boolean isHit) {
                                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, videoUrl,
                                                new MkPromoAdsFileDownloadCallback() {
                                                    @Override
                                                    public void MkPromoAdsFileDownloaded(boolean success, boolean isHit) {
                                                        retryDownloadAssets((!imgSuccess) && (!success));
                                                    }
                                                });

                                    }
                                });
                    }
                });
            }
        }
    }


    /**
     * Resets the counters, stores the batch listener and downloads the items that need files one
     * at a time. When nothing needs downloading, it picks the promo to show at once and reports it
     * as cached, and the batch listener is not called.
     */
    public void tryBatchDownloadAssets(List<DfpCustomPromo> preloadList, MkBatchPreloadAssetsListener mBatchPreloadAssetsListener) {
        downloadCounter = 0;
        maxBatchDownloadCounter = calculateDownloadCount(preloadList);
        List<DfpCustomPromo> mDownloadList = calculateDownloadList(preloadList);
        this.mBatchPreloadAssetsListener = mBatchPreloadAssetsListener;

        TLog.i(TAG, "Batch download size = " + maxBatchDownloadCounter);

        if (!mDownloadList.isEmpty()) {
            downloadAssetsByTurn(mDownloadList, 0);
        } else {
            TLog.w(TAG, "No need to download assets!");
            mCurrentDfpCustomPromo = pickAvailableFromPreCachedAdsList();
            if (mCurrentDfpCustomPromo != null) {
                for (PromoAdStateListener listener : mPromoAdStateListeners) {
                    if (listener != null) {
                        if (mTrigger != null) {
                            if (mTrigger.equals(listener.getAdMarker())) {
                                listener.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Replaced by each tryBatchDownloadAssets call. Both the handler's counting and
     * checkNextDownloadTurn call it when a batch ends.
     */
    private MkBatchPreloadAssetsListener mBatchPreloadAssetsListener = null;

    /**
     * Success marks the item loaded and tells the matching listeners it was freshly downloaded. A
     * failure neither marks the item nor counts a retry; the turn simply moves on. The last index
     * ends the batch, and any other index starts the next item.
     */
    private void checkNextDownloadTurn(List<DfpCustomPromo> preloadList, int currentIndex, boolean isSuccess) {
        DfpCustomPromo mCurrentDfpCustomPromo = preloadList.get(currentIndex);
        if (mCurrentDfpCustomPromo == null) {
            return;
        }

        if (isSuccess) {
            mCurrentDfpCustomPromo.setAssetsLoaded(true);

            if (mCurrentDfpCustomPromo != null) {
                for (PromoAdStateListener listener : mPromoAdStateListeners) {
                    if (listener != null) {
                        if (mTrigger != null) {
                            if (mTrigger.equals(listener.getAdMarker())) {
                                listener.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, false);
                            }
                        }
                    }
                }
            }
        }

        if (currentIndex == (preloadList.size() - 1)) {
            //列表已全部处理完，结束本批次
            if (mBatchPreloadAssetsListener != null) {
                mBatchPreloadAssetsListener.onBatchPreloadFinished();
            }
        } else {
            downloadAssetsByTurn(preloadList, currentIndex + 1);
        }
    }

    /**
     * Each item starts only from the previous item's callback, so the downloads of one batch run
     * one after another, never in parallel.
     */
    public void downloadAssetsByTurn(List<DfpCustomPromo> preloadList, int currentIndex) {
        final DfpCustomPromo dfpCustomPromo = preloadList.get(currentIndex);

        if (dfpCustomPromo == null) {
            return;
        }

        if (DfpCustomPromo.FLAG_BANNER.equals(dfpCustomPromo.getType())) {

            BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    final String gifUrl = dfpCustomPromo.getGifDownloadUrl();
                    downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_BANNER, gifUrl, new MkPromoAdsFileDownloadCallback() {
                        @Override
                        public void MkPromoAdsFileDownloaded(boolean success, boolean isHit) {
                            // The turn for a banner advances on the GIF result alone.
                            checkNextDownloadTurn(preloadList, currentIndex, success);
                        }
                    });
                }
            });
        } else if (DfpCustomPromo.FLAG_SCROLLING_BANNER.equals(dfpCustomPromo.getType())) {
            final String iconUrl = dfpCustomPromo.getIconDownloadUrl();
            final String imageUrl = dfpCustomPromo.getGifDownloadUrl();
            downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, iconUrl,
                    new MkPromoAdsFileDownloadCallback() {
                        @Override
                        public void MkPromoAdsFileDownloaded(boolean iconSuccess, boolean isHit) {
                            downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, imageUrl,
                                    new MkPromoAdsFileDownloadCallback() {
                                        @Override
                                        public void MkPromoAdsFileDownloaded(boolean success, boolean isHit) {
                                            // For a scrolling banner only the image result decides
                                            // success for this turn; the icon result is not used.
                                            checkNextDownloadTurn(preloadList, currentIndex, success);
                                        }
                                    });

                        }
                    });
        } else {

            BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    final String videoUrl = dfpCustomPromo.getVideoDownloadUrl();
                    final String imageUrl = dfpCustomPromo.getImageDownloadUrl();
                    downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, imageUrl,
                            new MkPromoAdsFileDownloadCallback() {
                                @Override
                                public void MkPromoAdsFileDownloaded(boolean imgSuccess, boolean isHit) {
                                    downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, videoUrl,
                                            new MkPromoAdsFileDownloadCallback() {
                                                @Override
                                                public void MkPromoAdsFileDownloaded(boolean success, boolean isHit) {
                                                    // For vitial items only the video result decides
                                                    // success for this turn; the image result is not
                                                    // used.
                                                    checkNextDownloadTurn(preloadList, currentIndex, success);
                                                }
                                            });

                                }
                            });
                }
            });
        }
    }

    /**
     * 预加载广告素材到本地缓存
     */
    public void tryDownloadAssets(final DfpCustomPromo dfpCustomPromo) {
        // Variant for one given item, used by handler retries. Every outcome reaches the handler
        // as MSG_RETRY_OBJ, MSG_ASSET_LOADED or MSG_ASSET_LOAD_FAILED, so each one counts toward
        // the batch.
        if (dfpCustomPromo == null) {
            return;
        }

        final String prefix = dfpCustomPromo.getType() + ": Level-" + dfpCustomPromo.getRank() + ":" + dfpCustomPromo.getBundleId() + "[" + dfpCustomPromo.getUuid() + "]";

        if (dfpCustomPromo.isAssetsLoaded()) {
            TLog.i(TAG, prefix + " 广告资源已经下载。");

            for (PromoAdStateListener listener : mPromoAdStateListeners) {
                if (listener != null) {
                    if (mTrigger != null) {
                        if (mTrigger.equals(listener.getAdMarker())) {
                            listener.onPromoAdAssetDownloaded(dfpCustomPromo, mAdType, true);
                        }
                    }
                }
            }
        } else {
            // An item that can no longer retry still posts one failure message, so the batch
            // counter can reach its target.
            if (!dfpCustomPromo.canRetryDownload()) {
                TLog.e(TAG, prefix + " 广告资源下载重试次数已经超过3次。return");

                if (null != mPromoAdHandler) {
                    Message msg = mPromoAdHandler.obtainMessage();
                    msg.what = MSG_ASSET_LOAD_FAILED;
                    mPromoAdHandler.sendMessage(msg);
                }
                return;
            }

            if (DfpCustomPromo.FLAG_BANNER.equals(dfpCustomPromo.getType())){
                BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        final String gifUrl = dfpCustomPromo.getGifDownloadUrl();
                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_BANNER, gifUrl, new MkPromoAdsFileDownloadCallback() {
                            @Override
                            public void MkPromoAdsFileDownloaded(boolean success, boolean isHit) {
                                checkRetryDownloadAssets(dfpCustomPromo, !success);
                            }
                        });
                    }
                });
            } else if (DfpCustomPromo.FLAG_SCROLLING_BANNER.equals(dfpCustomPromo.getType())) {

                final String iconUrl = dfpCustomPromo.getIconDownloadUrl();
                final String imageUrl = dfpCustomPromo.getGifDownloadUrl();
                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, iconUrl,
                        new MkPromoAdsFileDownloadCallback() {
                            @Override
                            public void MkPromoAdsFileDownloaded(boolean iconSuccess, boolean isHit) {
                                downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_SCROLLING_BANNER, imageUrl,
                                        new MkPromoAdsFileDownloadCallback() {
                                            @Override
                                            public void MkPromoAdsFileDownloaded(boolean success, boolean isHit) {
                                                // Unlike downloadAssetsByTurn, this path reports
                                                // failure only when the icon and the image both
                                                // fail.
                                                checkRetryDownloadAssets(dfpCustomPromo, (!iconSuccess) && (!success));
                                            }
                                        });

                            }
                        });
            } else {
                BaseInternalManager.getInstance().getThreadPool().execute(new Runnable() {

                    @Override
                    public void run() {
                        final String videoUrl = dfpCustomPromo.getVideoDownloadUrl();
                        final String imageUrl = dfpCustomPromo.getImageDownloadUrl();
                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, imageUrl,
                                new MkPromoAdsFileDownloadCallback() {
                                    @Override
                                    public void MkPromoAdsFileDownloaded(boolean imgSuccess, boolean isHit) {
                                        downloadPromoAdFileAssetFromUrl(DfpCustomPromo.FLAG_VITIAL, videoUrl,
                                                new MkPromoAdsFileDownloadCallback() {
                                                    @Override
                                                    public void MkPromoAdsFileDownloaded(boolean success, boolean isHit) {
                                                        checkRetryDownloadAssets(dfpCustomPromo, (!imgSuccess) && (!success));
                                                    }
                                                });

                                    }
                                });
                    }
                });
            }
        }
    }

    /**
     * On failure it raises the failed counter of mCurrentDfpCustomPromo and posts MSG_RETRY. The
     * retry stops once canRetryDownload turns false. On success it marks the assets loaded and
     * tells matching listeners they were freshly downloaded.
     */
    @Deprecated
    private void retryDownloadAssets(boolean failed) {
        if (mCurrentDfpCustomPromo != null) {
            String prefix = mCurrentDfpCustomPromo.getType() + ": Level-" + mCurrentDfpCustomPromo.getRank() + ":" + mCurrentDfpCustomPromo.getBundleId() + "[" + mCurrentDfpCustomPromo.getUuid() + "]";
            if (failed) {
                mCurrentDfpCustomPromo.updateDownloadFailedCounter();
                mCurrentDfpCustomPromo.setAssetsLoaded(false);

                //通过Handler触发重试
                if (null != mPromoAdHandler) {
                    Message msg = mPromoAdHandler.obtainMessage();
                    msg.what = MSG_RETRY;
                    mPromoAdHandler.sendMessage(msg);
                }

                TLog.i(TAG, prefix + " 广告资源下载失败，重试:" + mCurrentDfpCustomPromo.getDownloadFailedCounter());
            } else {
                // The log names the attempt that worked. A counter of 0 means the first request
                // succeeded, and a counter of 2 means the second retry did.
                int retryCounter = mCurrentDfpCustomPromo.getDownloadFailedCounter();
                String tag = prefix + (retryCounter == 0 ? " --->>广告资源在第1次请求下载成功。" : (" --->>广告资源在第" + retryCounter + "次重试请求下载成功。"));
                TLog.i(TAG, tag);
                mCurrentDfpCustomPromo.setAssetsLoaded(true);

                if (mCurrentDfpCustomPromo != null) {
                    for (PromoAdStateListener listener : mPromoAdStateListeners) {
                        TLog.w(TAG, "PromoAdStateListener ,mTrigger : " + mTrigger + ", listener =" + listener);
                        if (listener != null) {
                            if (mTrigger != null) {
                                if (mTrigger.equals(listener.getAdMarker())) {
                                    listener.onPromoAdAssetDownloaded(mCurrentDfpCustomPromo, mAdType, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A retry posts MSG_RETRY_OBJ with the item attached.
     */
    private void checkRetryDownloadAssets(final DfpCustomPromo dfpCustomPromo, boolean failed) {
        // On success MSG_ASSET_LOADED is posted before the item is marked loaded. The handler
        // processes it later on the main thread, where it only adds to the batch count.
        if (dfpCustomPromo != null) {
            String prefix = dfpCustomPromo.getType() + ": Level-" + dfpCustomPromo.getRank() + ":" + dfpCustomPromo.getBundleId() + "[" + dfpCustomPromo.getUuid() + "]";
            if (failed) {
                dfpCustomPromo.updateDownloadFailedCounter();
                dfpCustomPromo.setAssetsLoaded(false);

                if (null != mPromoAdHandler) {
                    Message msg = mPromoAdHandler.obtainMessage();
                    msg.what = MSG_RETRY_OBJ;
                    msg.obj = dfpCustomPromo;
                    mPromoAdHandler.sendMessage(msg);
                }

                TLog.i(TAG, prefix + " 广告资源下载失败，重试:" + dfpCustomPromo.getDownloadFailedCounter());
            } else {
                int retryCounter = dfpCustomPromo.getDownloadFailedCounter();
                String tag = prefix + (retryCounter == 0 ? " --->>广告资源在第1次请求下载成功。" : (" --->>广告资源在第" + retryCounter + "次重试请求下载成功。"));
                TLog.i(TAG, tag);

                //更新加载成功的数据资源
                if (null != mPromoAdHandler) {
                    Message msg = mPromoAdHandler.obtainMessage();
                    msg.what = MSG_ASSET_LOADED;
                    msg.obj = dfpCustomPromo;
                    mPromoAdHandler.sendMessage(msg);
                }

                dfpCustomPromo.setAssetsLoaded(true);

                if (dfpCustomPromo != null) {
                    for (PromoAdStateListener listener : mPromoAdStateListeners) {
                        if (listener != null) {
                            if (mTrigger != null) {
                                if (mTrigger.equals(listener.getAdMarker())) {
                                    listener.onPromoAdAssetDownloaded(dfpCustomPromo, mAdType, false);
                                }
                            }
                        }
                    }
                }

            }
        }
    }


    /**
     * Drops every pending retry and count message and sets the handler to null. Later download
     * results post nothing, and a new initDataFromJson call would create a new handler.
     */
    public void release() {
        if (mPromoAdHandler != null) {
            mPromoAdHandler.removeCallbacksAndMessages(null);
        }
        mPromoAdHandler = null;
    }

    /**
     * isHit is true only when the file was already on disk and no download ran; success is then
     * also true.
     */
    private interface MkPromoAdsFileDownloadCallback {
        void MkPromoAdsFileDownloaded(boolean success, boolean isHit);
    }
}
