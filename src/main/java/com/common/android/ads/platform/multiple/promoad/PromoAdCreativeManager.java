package com.common.android.ads.platform.multiple.promoad;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one PromoAdCreative per key (the advertisement id of its promo JSON).
 */
public class PromoAdCreativeManager {

    private static final PromoAdCreativeManager instance = new PromoAdCreativeManager();
    private final ConcurrentHashMap<String, PromoAdCreative> mPromoAdCreativeMap = new ConcurrentHashMap<>();

    public static PromoAdCreativeManager getInstance() {
        return instance;
    }

    /**
     * The creative of the key, created on the first call.
     */
    public PromoAdCreative getPromoAdCreativeByKey(String key) {
        return mPromoAdCreativeMap.computeIfAbsent(key, k -> new PromoAdCreative());
    }

    /**
     * The creative held under the key picks again for the trigger.
     */
    public void notifyUpdatePromoAdCreativeByKey(String key, String trigger) {
        PromoAdCreative creative = mPromoAdCreativeMap.get(key);
        if (creative != null) {
            creative.checkCurrentPromoAdIsChanged(trigger);
        }
    }
}
