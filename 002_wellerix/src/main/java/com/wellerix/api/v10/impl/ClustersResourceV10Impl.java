/*
 * Version 10 clusters resource. It hands out a version 10 services resource bound to the requested
 * cluster, and passes rolling upgrade requests straight to a new command manager, returning the
 * issued ApiCommand.
 */
package com.wellerix.api.v10.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRollingUpgradeServicesArgs;
import com.wellerix.api.v10.ClustersResourceV10;
import com.wellerix.api.v9.impl.ClustersResourceV9Impl;

public class ClustersResourceV10Impl extends ClustersResourceV9Impl
    implements ClustersResourceV10 {

  /**
   * To satisfy CXF's stiffness
   */
  @SuppressWarnings("unused")
  protected ClustersResourceV10Impl() {
    this(null);
  }

  public ClustersResourceV10Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  public ServicesResourceV10Impl
         getServicesResource(String clusterName) {
    // A fresh subresource is made on each call and carries the cluster name from the path, so
    // requests share no state.
    return new ServicesResourceV10Impl(daoFactory, clusterName);
  }

  @Override
  public ApiCommand rollingUpgrade(String clusterName, ApiRollingUpgradeServicesArgs args) {
    return daoFactory.newCommandManager().issueRollingUpgradeCommand(clusterName, args);
  }
}
