package com.wellerix.server.web.cmf.history.navigator;

import com.wellerix.server.web.cmf.history.HistoryEventCollectorFactory;

/**
 * The base of the factories of collectors that read the audit events of one service type from the
 * audit server.
 */
public abstract class AbstractNavigatorHistoryEventCollectorFactory
    implements HistoryEventCollectorFactory {

  /** The entity type of a service's page; audit server events are per service. */
  private static final String SERVICE_ENTITY_TYPE = "SERVICE";

  private final String serviceType;

  protected AbstractNavigatorHistoryEventCollectorFactory(String serviceType) {
    this.serviceType = serviceType;
  }

  /**
   * Applies to the pages of services of this factory's service type only (the entity type being
   * the service or not given); not to the global page, which names no service type.
   */
  protected boolean isApplicable(String entityType, String serviceType) {
    return this.serviceType.equals(serviceType)
        && (entityType == null || SERVICE_ENTITY_TYPE.equals(entityType));
  }
}
