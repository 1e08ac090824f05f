/*
 * Ties a Hive service and its handler to HS2Connector.TYPE, refusing any service whose type
 * differs from the handler's.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.google.common.base.Preconditions;

/**
 * Base implementation for HS2 connectors.
 */
public class HS2ConnectorImpl extends AbstractServiceConnector
    implements HS2Connector {

  public HS2ConnectorImpl(DbService service, AbstractHiveServiceHandler handler) {
    super(HS2Connector.TYPE, service, handler);
    // Throws IllegalArgumentException on a type mismatch, after the superclass constructor has
    // run.
    Preconditions.checkArgument(
      service.getServiceType().equals(handler.getServiceType()));
  }
}
