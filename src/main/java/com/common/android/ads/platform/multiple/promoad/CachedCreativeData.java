package com.common.android.ads.platform.multiple.promoad;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;

import java.util.ArrayList;

/**
 * The cached JSON of a creative's promos.
 */
public class CachedCreativeData {

    public ArrayList<DfpCustomPromo> cachedDfpCustomPromoList;
}
