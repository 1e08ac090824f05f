package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.service.ServiceDataProvider;

/**
 * Collects the metrics chart diagnostics data of the Service Monitor, the same way the Host
 * Monitor's command does for the Host Monitor.
 */
public class ServiceMonitorMetricsCollectionCommand extends HostMonitorMetricsCollectionCommand {

  public static final String NAME = "ServiceMonitorMetricsCollection";

  public ServiceMonitorMetricsCollectionCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return NAME;
  }
}
