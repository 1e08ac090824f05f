/*
 * Accumulates the state of one cluster's services. The caller constructs it with isBaseCluster and
 * then calls add once per service. Each call ORs that service's flags into cluster-wide flags,
 * clears allServicesStopped if the service is running, and appends display and raw-status entries.
 * Flags only ever go from false to true, except allServicesStopped, which only goes from true to
 * false. The getters therefore reflect only the services added so far.
 */
package com.wellerix.server.web.cmf.home;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.server.web.cmf.menu.ClusterActionsMenuHelper;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class ClusterServiceState {
  private final boolean isBaseCluster;
  private boolean isStale;
  private boolean isStaleRefreshable;
  private boolean isClientStale;
  private boolean allServicesStopped;
  private boolean containsHdfsService;
  private boolean allowsAddComputeCluster;
  private List<ServiceDisplayModel> serviceDisplayList;
  private Map<DbService, ServiceStatus> serviceStatusByServiceMap;
  private List<DbService> serviceList;
  private MenuItem menuItem;
  private boolean isAnyServiceMaintenanceModeOn;

  public ClusterServiceState(boolean isBaseCluster) {
    this.isBaseCluster = isBaseCluster;
    this.isStale = false;
    this.isStaleRefreshable = false;
    this.isClientStale = false;
    // Starts true, so a cluster with no counted services reports all stopped. The first counted
    // service that is not stopped flips it to false permanently.
    this.allServicesStopped = true;
    this.containsHdfsService = false;
    this.allowsAddComputeCluster = false;
    this.serviceStatusByServiceMap = Maps.newHashMap();
    this.serviceDisplayList = Lists.newArrayList();
    this.serviceList = Lists.newArrayList();
    this.isAnyServiceMaintenanceModeOn = false;
  }

  public void add(DbService service, ServiceStateModel serviceState, boolean dataConnectorBaseService) {
    // Services flagged as data-connector base services are left out of every flag and out of the
    // display list. They are still recorded in the status map and the service list below, so for
    // example one such service plus one ordinary service gives one display entry but two list
    // entries.
    if (!dataConnectorBaseService) {
      this.isStale = isStale || serviceState.getIsStale();
      this.isStaleRefreshable = isStaleRefreshable || serviceState.getIsStaleRefreshable();
      this.isClientStale = isClientStale || serviceState.getIsClientStale();
      if (!serviceState.getIsStopped()) {
        allServicesStopped = false;
      }
      // The match is exact and case-sensitive against the type string, and getServiceType must not
      // return null because equals is called on its result.
      if (service.getServiceType().equals("HDFS")) {
        containsHdfsService = true;
      }

      // Only a base cluster can gain this flag. On a non-base cluster it stays false whatever
      // services are added.
      if (isBaseCluster && ClusterActionsMenuHelper.getServiceAllowsAddComputeCluster(service.getServiceType())) {
        allowsAddComputeCluster = true;
      }

      isAnyServiceMaintenanceModeOn = isAnyServiceMaintenanceModeOn || serviceState.getIsMaintenanceModeOn();
      serviceDisplayList.add(new ServiceDisplayModel(service, serviceState.getStatus()));
    }
    // The map is keyed by service, so adding the same service twice keeps only the later raw
    // status. The list, however, gets a duplicate entry.
    serviceStatusByServiceMap.put(service, serviceState.getRawStatus());
    serviceList.add(service);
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

  public boolean getAllServicesStopped() {
    return allServicesStopped;
  }

  public boolean getContainsHdfsService() {
    return containsHdfsService;
  }

  public boolean getAllowsAddComputeCluster() {
    return allowsAddComputeCluster;
  }

  public List<ServiceDisplayModel> getServiceDisplayList() {
    return serviceDisplayList;
  }

  public Map<DbService, ServiceStatus> getServiceStatusByServiceMap() {
    return serviceStatusByServiceMap;
  }

  public List<DbService> getServiceList() {
    return serviceList;
  }

  public boolean getIsAnyServiceMaintenanceModeOn() {
    return isAnyServiceMaintenanceModeOn;
  }

  public MenuItem getMenuItem() {
    return menuItem;
  }
}
