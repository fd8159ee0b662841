package com.common.android.ads.platform.multiple;

public enum AdVendor {
    APPLOVIN,
    MINTEGRAL,
    /** The house promos of PromoAdCreativeManager. */
    DFP_CUSTOM_PROMO
}
