package com.wellerix.csd.descriptors.generators;

import java.util.Set;

/**
 * A properties file that lists parameters of the peer roles.
 */
public interface PeerConfigGenerator {

  String getFilename();

  /** Role type of the peers; all roles of the service when null. */
  String getRoleName();

  Set<String> getParams();

  boolean isRefreshable();
}
