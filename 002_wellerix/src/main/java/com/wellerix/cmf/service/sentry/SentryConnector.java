package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;

/**
 * This is the connector implemented by sentry.
 */
public interface SentryConnector extends ServiceConnector {
  /**
   * Key under which Sentry services expose their connector. Lookups by this type are typed as
   * SentryConnector.
   */
  static final ServiceConnectorType<SentryConnector>
      TYPE = ServiceConnectorType.create(SentryConnector.class);
}
