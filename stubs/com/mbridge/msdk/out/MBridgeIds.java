// Stand-in for the network SDK's MBridgeIds (the SDK is not served here); only the members this project calls.
package com.mbridge.msdk.out;

public class MBridgeIds {
  private final String placementId;
  private final String unitId;

  public MBridgeIds(String placementId, String unitId) {
    this.placementId = placementId;
    this.unitId = unitId;
  }

  public String getPlacementId() {
    return placementId;
  }

  public String getUnitId() {
    return unitId;
  }
}
