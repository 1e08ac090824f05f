/*
 * Handles cluster-level calls: validated creation, deletion, listing, reading, and start, stop,
 * restart and upgrade commands. Every call gets a new manager from the DAOFactory. The services
 * under a cluster are served by a ServicesResourceImpl that is created per request with the
 * cluster name.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.v1.ClustersResource;
import com.wellerix.api.v1.ServicesResource;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RestartClusterCmdArgs;
import com.wellerix.cmf.service.upgrade.ClusterUpgradeCmdArgs;
import com.google.common.base.Preconditions;

import javax.annotation.security.RolesAllowed;

public class ClustersResourceImpl implements ClustersResource {

  protected final DAOFactory daoFactory;

  public ClustersResourceImpl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  @Override
  public ServicesResource getServicesResource(String clusterName) {
    return new ServicesResourceImpl(daoFactory, clusterName);
  }

  @Override
  @RolesAllowed("AUTH_CREATE_CLUSTER")
  public ApiClusterList createClusters(ApiClusterList clusters) {
    // A null or empty input list is rejected before any manager is touched, and getClusters() is
    // evaluated only when clusters is non-null.
    Preconditions.checkArgument(clusters != null && !clusters.getClusters().isEmpty(),
        "List of clusters to create must be provided.");
    // Every entry is checked before any cluster is created, so one bad entry fails the whole
    // request with IllegalArgumentException. A bad entry is one that is null, has no name, or has
    // version CDH3, CDH3u4X or UNKNOWN. A null version passes these checks.
    for (ApiCluster c : clusters.getClusters()) {
      Preconditions.checkArgument(c != null && c.getName() != null,
          "Cluster information must be provided.");
      Preconditions.checkArgument(c.getVersion() != ApiClusterVersion.CDH3 &&
          c.getVersion() != ApiClusterVersion.CDH3u4X,
          "CDH 3 is no longer supported as of CM 5.0.");
      Preconditions.checkArgument(c.getVersion() != ApiClusterVersion.UNKNOWN,
          "UNKNOWN is not a valid cluster version.");
    }
    // The false flag is fixed for every API-created batch.
    return daoFactory.newClusterManager().createClusters(clusters, false);
  }

  @Override
  public ApiCluster deleteCluster(String clusterName) {
    return daoFactory.newClusterManager().deleteCluster(clusterName);
  }

  @Override
  public ApiClusterList readClusters(DataView dataView) {
    return daoFactory.newClusterManager().listClusters(dataView);
  }

  @Override
  public ApiCluster readCluster(String clusterName) {
    return daoFactory.newClusterManager().getCluster(clusterName);
  }

  @Override
  public ApiCommandList listActiveCommands(String clusterName, DataView dataView) {
    return daoFactory.newCommandManager().listActiveClusterCommands(clusterName, dataView);
  }

  @Override
  public ApiCommand upgradeServicesCommand(String clusterName) {
    // The upgrade target is fixed: 6L becomes the string "6", which is the only argument of the
    // UPGRADE_CDH command.
    String version = String.valueOf(6L);
    return daoFactory.newCommandManager().issueClusterCommand(
        clusterName, CommandPurpose.UPGRADE_CDH,
        ClusterUpgradeCmdArgs.of(version));
  }

  /**
   * Start, stop and restart require AUTH_POWER_OPS, while upgrade, delete and reads carry no role
   * annotation here.
   */
  @Override
  @RolesAllowed("AUTH_POWER_OPS")
  public ApiCommand startCommand(String clusterName) {
    return daoFactory.newCommandManager().issueClusterCommand(
        clusterName, CommandPurpose.START, BasicCmdArgs.of());
  }

  @Override
  @RolesAllowed("AUTH_POWER_OPS")
  public ApiCommand stopCommand(String clusterName) {
    return daoFactory.newCommandManager().issueClusterCommand(
        clusterName, CommandPurpose.STOP, BasicCmdArgs.of());
  }

  /**
   * Restart passes fixed options false, false and null to RestartClusterCmdArgs.of.
   */
  @Override
  @RolesAllowed("AUTH_POWER_OPS")
  public ApiCommand restartCommand(String clusterName) {
    // Call out the defaults being used for partial.
    return daoFactory.newCommandManager().issueClusterCommand(
        clusterName, CommandPurpose.RESTART,
        RestartClusterCmdArgs.of(false, false, null));
  }

}
