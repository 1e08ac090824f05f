package com.wellerix.csd.descriptors;

/**
 * The key management server a service provides.
 */
public interface LegacyProvidesKms {

  /** Role type of the key management servers. */
  String getRoleName();

  String getLoadBalancerUrl();

  String getInsecureUrl();

  String getSecureUrl();
}
