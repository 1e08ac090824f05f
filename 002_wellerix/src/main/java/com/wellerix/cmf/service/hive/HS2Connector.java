/*
 * Declares the HS2 connector interface and its TYPE key, which HS2ConnectorImpl passes to its
 * superclass constructor.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;

/**
 * Connector for a HiveServer2.
 */

public interface HS2Connector extends ServiceConnector {
  public static final ServiceConnectorType<HS2Connector> TYPE =
    ServiceConnectorType.create(HS2Connector.class);
}
