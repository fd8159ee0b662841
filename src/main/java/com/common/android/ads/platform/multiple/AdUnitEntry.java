package com.common.android.ads.platform.multiple;

/**
 * One configured unit: "applovin:&lt;adUnitId&gt;", "mintegral:&lt;unitId&gt;:&lt;placementId&gt;" or
 * "promo:&lt;advertisementId&gt;". The whole entry is its ad unit id, the text before the first colon
 * its prefix, the text after the second colon its extra.
 */
public class AdUnitEntry {

    private String adUnitId;
    private String prefix;
    private String extra;
    private AdVendor vendor;

    public static AdUnitEntry createAdUnitEntry(String entry) {
        AdUnitEntry adUnitEntry = new AdUnitEntry();
        adUnitEntry.adUnitId = entry;
        String[] parts = entry.split(":", 3);
        adUnitEntry.prefix = parts.length > 1 ? parts[0] : null;
        adUnitEntry.extra = parts.length > 2 ? parts[2] : null;
        if ("applovin".equals(adUnitEntry.prefix)) {
            adUnitEntry.vendor = AdVendor.APPLOVIN;
        } else if ("mintegral".equals(adUnitEntry.prefix)) {
            adUnitEntry.vendor = AdVendor.MINTEGRAL;
        } else if ("promo".equals(adUnitEntry.prefix)) {
            adUnitEntry.vendor = AdVendor.DFP_CUSTOM_PROMO;
        }
        return adUnitEntry;
    }

    public AdVendor getVendor() {
        return vendor;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getExtra() {
        return extra;
    }

    public String getPrefix() {
        return prefix;
    }
}
