// Stand-in for the network SDK's MaxError (the SDK is not served here); only the members this project calls.
package com.applovin.mediation;

public interface MaxError {
  int getCode();

  String getMessage();
}
