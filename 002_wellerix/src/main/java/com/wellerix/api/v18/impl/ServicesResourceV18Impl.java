/*
 * Adds v18 service-level operations scoped to the clusterName fixed at construction. Two HA toggle
 * commands are passed straight to dedicated command-manager calls, and two utilization reports are
 * provided. Both reports follow the same order: read the SUMMARY view of the service, require its
 * type to be "YARN" or "IMPALA" respectively, then query the service manager with the unchanged
 * filters. A v18 replications sub-resource is also handed out.
 */
package com.wellerix.api.v18.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDisableSentryHaArgs;
import com.wellerix.api.model.ApiEnableSentryHaArgs;
import com.wellerix.api.model.ApiImpalaUtilization;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiYarnUtilization;
import com.wellerix.api.v17.impl.ServicesResourceV17Impl;
import com.wellerix.api.v18.ServicesResourceV18;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Implementation of the API v18
 */
public class ServicesResourceV18Impl
    extends ServicesResourceV17Impl
    implements ServicesResourceV18 {

  protected ServicesResourceV18Impl() {
    super(null, null);
  }

  public ServicesResourceV18Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  /**
   * The caller's args object goes unchanged to the command manager, which issues the enable
   * command for this cluster and service.
   */
  @Override
  public ApiCommand enableSentryHaCommand(String serviceName, ApiEnableSentryHaArgs args) {
    return daoFactory.newCommandManager().issueEnableSentryHaCommand(
        clusterName, serviceName, args);
  }

  @Override
  public ApiCommand disableSentryHaCommand(String serviceName, ApiDisableSentryHaArgs args) {
    return daoFactory.newCommandManager().issueDisableSentryHaCommand(
        clusterName, serviceName, args);
  }

  /**
   * Belongs to the OPERATIONAL_REPORTS feature; the type check runs before any report work is
   * done.
   */
  @BelongsTo(ProductState.Feature.OPERATIONAL_REPORTS)
  @Override
  public ApiYarnUtilization getYarnUtilization(
      String serviceName, String from, String to, String tenantType,
      List<String> daysOfWeek, int startHourOfDay, int endHourOfDay) {
    final ServiceManagerDao mgr = daoFactory.newServiceManager();
    // Get the type of the service, and make sure it is YARN.
    ApiService service = mgr.getService(clusterName, serviceName, DataView.SUMMARY);
    // For example, a service whose type is "HDFS" fails here with an IllegalArgumentException
    // saying "This report is not applicable to service type: HDFS".
    Preconditions.checkArgument(
        "YARN".equals(service.getType()),
        "This report is not applicable to service type: " + service.getType());
    // Unlike the Impala report, serviceName is not passed to this query, only the cluster and the
    // filters.
    return mgr.getYarnUtilization(
        clusterName, from, to, tenantType,
        daysOfWeek, startHourOfDay, endHourOfDay);
  }

  @BelongsTo(ProductState.Feature.OPERATIONAL_REPORTS)
  @Override
  public ApiImpalaUtilization getImpalaUtilization(
      String serviceName, String from, String to, String tenantType,
      List<String> daysOfWeek, int startHourOfDay, int endHourOfDay) {
    final ServiceManagerDao mgr = daoFactory.newServiceManager();
    // Get the type of the service, and make sure it is IMPALA.
    ApiService service = mgr.getService(clusterName, serviceName, DataView.SUMMARY);
    // Works like the YARN check, but requires the type to be "IMPALA".
    Preconditions.checkArgument(
        "IMPALA".equals(service.getType()),
        "This report is not applicable to service type: " + service.getType());
    // This report also passes serviceName to the query along with the cluster and filters.
    return mgr.getImpalaUtilization(
        clusterName, serviceName, from, to, tenantType,
        daysOfWeek, startHourOfDay, endHourOfDay);
  }

  /**
   * Belongs to the BDR feature; each call builds a replications resource bound to clusterName and
   * the given serviceName.
   */
  @BelongsTo(ProductState.Feature.BDR)
  @Override
  public ReplicationsResourceV18Impl getReplicationsResource(final String serviceName) {
    return new ReplicationsResourceV18Impl(daoFactory, clusterName, serviceName);
  }
}
