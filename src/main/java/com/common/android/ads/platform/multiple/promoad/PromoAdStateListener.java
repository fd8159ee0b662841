package com.common.android.ads.platform.multiple.promoad;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;

/**
 * Hears a PromoAdCreative. The download callbacks reach only the listener whose marker equals the
 * trigger of the last checkCurrentPromoAdIsChanged.
 */
public interface PromoAdStateListener {

    String getAdMarker();

    void onPromoAdChanged(DfpCustomPromo promo, String adType);

    void onPromoAdAssetDownloaded(DfpCustomPromo promo, String adType, boolean alreadyLoaded);

    void onPromoAdUpdated(DfpCustomPromo promo, String adType);
}
