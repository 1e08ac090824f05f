/*
 * Builds the immutable registry from Impala health-test unique names to their advice, populated
 * once in the static initializer and read through the public map. Every entry uses the plain
 * advice type, and each passes a different set of monitoring parameters after the two message
 * keys.
 */
package com.wellerix.server.web.kaiser.impala;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmon.kaiser.impala.ImpalaTestDescriptors;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.ImmutableMap;

public class ImpalaAdvice {

  public static final ImmutableMap<String, HealthAdvice> all;

  static {
    ImmutableMap.Builder<String, HealthAdvice> b = ImmutableMap.builder();

    // Impala

    b.put(ImpalaTestDescriptors.IMPALAD_CONNECTIVITY.getUniqueName(),
      new HealthAdvice("advice.impalad_connectivity",
        ImpalaTestDescriptors.IMPALAD_CONNECTIVITY.getDescriptionKey(),
        MonitoringParams.IMPALAD_CONNECTIVITY_HEALTH_ENABLED,
        MonitoringParams.IMPALAD_CONNECTIVITY_TOLERANCE,
        MonitoringParams.STATESTORE_STARTUP_TOLERANCE));

    b.put(ImpalaTestDescriptors.IMPALAD_FRONTEND_CONNECTIONS.getUniqueName(),
      new HealthAdvice("advice.impalad_frontend_connections",
        ImpalaTestDescriptors.IMPALAD_FRONTEND_CONNECTIONS.getDescriptionKey(),
        MonitoringParams.IMPALAD_FRONTEND_CONNECTIONS_HEALTH_THRESHOLDS));

    b.put(ImpalaTestDescriptors.CATALOGSERVER_CONNECTIVITY.getUniqueName(),
      new HealthAdvice("advice.catalogserver_connectivity",
        ImpalaTestDescriptors.CATALOGSERVER_CONNECTIVITY.getDescriptionKey(),
        MonitoringParams.CATALOGSERVER_CONNECTIVITY_HEALTH_ENABLED,
        MonitoringParams.CATALOGSERVER_CONNECTIVITY_TOLERANCE,
        MonitoringParams.STATESTORE_STARTUP_TOLERANCE));

    b.put(ImpalaTestDescriptors.IMPALAD_READY_STATUS.getUniqueName(),
      new HealthAdvice("advice.impalad_ready_status",
        ImpalaTestDescriptors.IMPALAD_READY_STATUS.getDescriptionKey(),
        MonitoringParams.IMPALAD_READY_STATUS_CHECK_ENABLED,
        MonitoringParams.IMPALAD_READY_STATUS_CHECK_STARTUP_TOLERANCE));

    // Takes five parameters, the most of any entry in this file: an enable flag, two periods, a
    // failure window and failure thresholds, in that order.
    b.put(ImpalaTestDescriptors.QUERY_MONITORING_STATUS.getUniqueName(),
      new HealthAdvice("advice.impalad_query_monitoring_status",
        ImpalaTestDescriptors.QUERY_MONITORING_STATUS.getDescriptionKey(),
        MonitoringParams.IMPALAD_QUERY_MONITORING_STATUS_CHECK_ENABLED,
        MonitoringParams.IMPALAD_QUERY_MONITORING_PERIOD,
        MonitoringParams.IMPALAD_QUERY_MONITORING_FULL_SYNC_PERIOD,
        MonitoringParams.IMPALAD_QUERY_MONITORING_FAILURE_WINDOW,
        MonitoringParams.IMPALAD_QUERY_MONITORING_FAILURE_THESHOLDS));



    all = b.build();
  }

}
