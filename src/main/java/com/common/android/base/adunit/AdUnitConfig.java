package com.common.android.base.adunit;

/**
 * What a plugin requests: the network's ad unit id, the placement id (Mintegral) and the kind of ad.
 */
public class AdUnitConfig {

    private String adUnit;
    private String placementId;
    private boolean isRewardAd;
    private boolean isFullScreenAd;

    public String getAdUnit() {
        return adUnit;
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public boolean isRewardAd() {
        return isRewardAd;
    }

    public void setIsRewardAd(boolean isRewardAd) {
        this.isRewardAd = isRewardAd;
    }

    public boolean isFullScreenAd() {
        return isFullScreenAd;
    }

    public void setIsFullScreenAd(boolean isFullScreenAd) {
        this.isFullScreenAd = isFullScreenAd;
    }
}
