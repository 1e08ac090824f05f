/*
 * Extends the v17 clusters resource for v18. Services sub-resources become
 * ServicesResourceV18Impl, and the cluster utilization report goes straight to the cluster manager
 * DAO. Per-cluster credential deletion is issued as a cluster command rather than a global one.
 */
package com.wellerix.api.v18.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiClusterUtilization;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v17.impl.ClustersResourceV17Impl;
import com.wellerix.api.v18.ClustersResourceV18;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;

import java.util.List;

/**
 * Implementation of the API v18
 */
public class ClustersResourceV18Impl
    extends ClustersResourceV17Impl
    implements ClustersResourceV18 {

  protected ClustersResourceV18Impl() {
    super(null);
  }

  public ClustersResourceV18Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV18Impl getServicesResource(String clusterName) {
    return new ServicesResourceV18Impl(daoFactory, clusterName);
  }

  /**
   * Tied to the OPERATIONAL_REPORTS feature. The date strings, tenant type, weekdays and hour
   * window are forwarded unchanged; this method neither parses nor checks them itself.
   */
  @BelongsTo(ProductState.Feature.OPERATIONAL_REPORTS)
  @Override
  public ApiClusterUtilization getUtilizationReport(
      String clusterName, String from, String to, String tenantType,
      List<String> daysOfWeek, int startHourOfDay, int endHourOfDay) {
    return daoFactory.newClusterManager().getUtilizationReport(
          clusterName, from, to, tenantType, daysOfWeek,
          startHourOfDay, endHourOfDay);
  }

  @Override
  public ApiCommand deleteClusterCredentialsCommand(String clusterName) {
    // Issues CLUSTER_DELETE_CREDENTIALS against clusterName, and also carries the name as the
    // command's BasicCmdArgs. Compare the global "DeleteCredentials" command on the manager
    // resource.
    return daoFactory.newCommandManager().issueClusterCommand(
        clusterName, CommandPurpose.CLUSTER_DELETE_CREDENTIALS,
        BasicCmdArgs.of(clusterName));
  }
}
