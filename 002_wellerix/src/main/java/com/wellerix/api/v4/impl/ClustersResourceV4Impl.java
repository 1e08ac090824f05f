/*
 * Implements the version 4 clusters resource on top of the version 3 implementation. It builds
 * version 4 services resources and issues cluster rolling restarts through the command manager.
 */
package com.wellerix.api.v4.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRollingRestartClusterArgs;
import com.wellerix.api.v3.impl.ClustersResourceV3Impl;
import com.wellerix.api.v4.ClustersResourceV4;
import com.wellerix.api.v4.ServicesResourceV4;
import com.google.common.base.Preconditions;

import javax.annotation.security.RolesAllowed;

public class ClustersResourceV4Impl extends ClustersResourceV3Impl implements ClustersResourceV4 {

  public ClustersResourceV4Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV4 getServicesResource(String clusterName) {
    // Builds a fresh services resource on each call, bound to the cluster named in the path.
    return new ServicesResourceV4Impl(daoFactory, clusterName);
  }

  @Override
  @RolesAllowed("AUTH_POWER_OPS")
  public ApiCommand rollingRestart(String clusterName, ApiRollingRestartClusterArgs args) {
    // A POST with no body leaves args null, and Guava then throws IllegalArgumentException before
    // any command is issued.
    Preconditions.checkArgument(args != null, "Rolling restart arguments must be provided.");
    return daoFactory.newCommandManager().issueRollingRestartClusterCommand(clusterName, args);
  }
}
