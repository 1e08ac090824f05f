package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;

/**
 * Connector to use when connecting to an HMS that's part of this or a peer
 * CM install.
 */

public interface HMSConnector extends ServiceConnector {
  /**
   * Key under which HMS connectors are registered and looked up.
   */
  public static final ServiceConnectorType<HMSConnector> TYPE =
    ServiceConnectorType.create(HMSConnector.class);
}
