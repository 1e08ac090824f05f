/*
 * Carries one service's state: the raw ServiceStatus, a display status string, and the stale,
 * stopped and maintenance flags. ClusterServiceState.add consumes it. It ORs the flags into the
 * cluster totals, uses status for the ServiceDisplayModel, and stores rawStatus in the per-service
 * status map.
 */
package com.wellerix.server.web.cmf.home;

import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;

public class ServiceStateModel {

  /**
   * The raw status is recorded even for data-connector base services, whereas the display status
   * is used only for services that are counted.
   */
  private final ServiceStatus rawStatus;
  private final String status;
  private final boolean isStale;
  private final boolean isStaleRefreshable;
  private final boolean isClientStale;
  private final boolean isStopped;
  private final boolean isMaintenanceModeOn;

  public ServiceStateModel(ServiceStatus rawStatus, String status,
                           boolean isStale, boolean isStaleRefreshable, boolean isClientStale,
                           boolean isStopped, boolean isMaintenanceModeOn) {
    this.rawStatus = rawStatus;
    this.status = status;
    this.isStale = isStale;
    // Stored exactly as given. The stale and refreshable flags can both be true here; only
    // ClusterDisplayModel makes them exclusive, at the cluster level.
    this.isStaleRefreshable = isStaleRefreshable;
    this.isClientStale = isClientStale;
    this.isStopped = isStopped;
    this.isMaintenanceModeOn = isMaintenanceModeOn;
  }

  public ServiceStatus getRawStatus() {
    return rawStatus;
  }

  public String getStatus() {
    return status;
  }

  public boolean getIsStale() {
    return isStale;
  }

  public boolean getIsStaleRefreshable() {
    return isStaleRefreshable;
  }

  public boolean getIsClientStale() {
    return isClientStale;
  }

  public boolean getIsStopped() {
    return isStopped;
  }

  public boolean getIsMaintenanceModeOn() {
    return isMaintenanceModeOn;
  }
}
