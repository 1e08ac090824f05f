/*
 * Binds a Sentry DbService to its SentryServiceHandler as a connector of SentryConnector.TYPE, and
 * rejects a service whose type differs from the handler's.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.google.common.base.Preconditions;

/**
 * This is the connector for Sentry services.
 */
public class SentryConnectorImpl extends AbstractServiceConnector
    implements SentryConnector {
  public SentryConnectorImpl(DbService service, SentryServiceHandler handler) {
    super(TYPE, service, handler);
    Preconditions.checkArgument(service.getServiceType().equals(handler.getServiceType()));
  }
}
