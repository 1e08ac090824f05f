/*
 * Turns service table rows into their services and decides whether every service, apart from data
 * context connectors, counts as stopped; the first method's output fits the second's input
 * alongside a status map.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for the services page.
 */
public class ServicesPageModel {

  /**
   * Gets the services from helpers.
   */
  public static Collection<DbService> getServicesFromHelpers(
    Collection<ControllerUtils.ServiceTableHelper> helpers) {
    // Null helpers fail at once; an empty collection yields an empty list.
    Preconditions.checkNotNull(helpers);
    List<DbService> services = Lists.newArrayList();
    for (ControllerUtils.ServiceTableHelper helper : helpers) {
      services.add(helper.service);
    }
    return services;
  }

  /**
   * Returns true if all services are stopped.
   */
  public static boolean allServicesStopped(Collection<DbService> services,
    Map<DbService, ServiceStatus> serviceStatus) {
    Preconditions.checkNotNull(services);
    Preconditions.checkNotNull(serviceStatus);
    for (DbService service : services) {
      // Data context connectors are not taken into account
      if ("DATA_CONTEXT_CONNECTOR".equals(service.getServiceType())) {
        continue;
      }
      ServiceStatus status = serviceStatus.get(service);
      // Every service not skipped must have an entry in the status map; a missing one makes Guava
      // throw NullPointerException here.
      Preconditions.checkNotNull(status);
      ServiceState state = status.getScmServiceState();
      // NA counts as stopped, so a service with no applicable state does not block a true result;
      // an empty collection also returns true.
      if (state != ServiceState.STOPPED && state != ServiceState.NA) {
        return false;
      }
    }
    return true;
  }
}
