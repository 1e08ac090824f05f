package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbService;
import com.google.common.base.Preconditions;

/**
 * Connector that points to a local or peer HMS.
 */
public class HMSConnectorImpl extends AbstractHMSConnector {

  /**
   * Fails with IllegalArgumentException when the service's type differs from the handler's type,
   * so a handler is never paired with another service type.
   */
  public HMSConnectorImpl(DbService service, HiveServiceHandler handler) {
    super(service, handler);
    Preconditions.checkArgument(
      service.getServiceType().equals(handler.getServiceType()));
  }
}
