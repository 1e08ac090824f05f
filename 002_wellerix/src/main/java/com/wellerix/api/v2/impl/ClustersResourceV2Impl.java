/*
 * Extends the v1 cluster operations with v2 ones: updating cluster attributes, moving a cluster
 * into or out of maintenance mode, and deploying client configuration across a cluster. Most
 * methods check their arguments with Guava Preconditions, then delegate to a cluster or command
 * manager that they take from the DAO factory on each call. getServicesResource passes the cluster
 * name down to a v2 services resource, so nested service and role calls are scoped to that
 * cluster.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v1.impl.ClustersResourceImpl;
import com.wellerix.api.v2.ClustersResourceV2;
import com.wellerix.api.v2.ServicesResourceV2;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;

import javax.annotation.security.RolesAllowed;

public class ClustersResourceV2Impl extends ClustersResourceImpl implements ClustersResourceV2 {
  public ClustersResourceV2Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV2 getServicesResource(String clusterName) {
    return new ServicesResourceV2Impl(daoFactory, clusterName);
  }

  @Override
  public ApiCluster updateCluster(String clusterName, ApiCluster cluster) {
    // Both checks throw IllegalArgumentException; cluster is checked first, so a call with both
    // values null reports the missing attributes.
    Preconditions.checkArgument(cluster != null, "Cluster attributes must be specified");
    Preconditions.checkArgument(clusterName != null, "The cluster name must be specified");

    return daoFactory.newClusterManager().updateCluster(clusterName, cluster);
  }

  @Override
  @RolesAllowed("AUTH_MAINTENANCE_MODE")
  public ApiCommand enterMaintenanceMode(String clusterName) {
    Preconditions.checkArgument(clusterName != null, "The cluster name must be specified");
    // Only callers holding AUTH_MAINTENANCE_MODE reach this; the cluster manager builds and
    // returns the command.
    return  daoFactory.newClusterManager().enterMaintenanceMode(clusterName);
  }

  @Override
  @RolesAllowed("AUTH_MAINTENANCE_MODE")
  public ApiCommand exitMaintenanceMode(String clusterName) {
    Preconditions.checkArgument(clusterName != null, "The cluster name must be specified");
    return  daoFactory.newClusterManager().exitMaintenanceMode(clusterName);
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand deployClientConfig(String clusterName) {
    // Issues the DEPLOY_CLIENT_CONFIG purpose at cluster scope with empty basic arguments; the
    // cluster name is passed on without a null check.
    return daoFactory.newCommandManager().
        issueClusterCommand(clusterName, CommandPurpose.DEPLOY_CLIENT_CONFIG,
            BasicCmdArgs.of());
  }
}
