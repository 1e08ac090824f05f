/*
 * Adds a replication-state read to the v11 replications resource. It hands the cluster and service
 * names held by the superclass, plus the caller's view, to a replication manager.
 */
package com.wellerix.api.v13.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiReplicationState;
import com.wellerix.api.v11.impl.ReplicationsResourceV11Impl;
import com.wellerix.api.v13.ReplicationsResourceV13;

public class ReplicationsResourceV13Impl extends ReplicationsResourceV11Impl implements ReplicationsResourceV13 {

  public ReplicationsResourceV13Impl() {
    super(null, null, null);
  }

  public ReplicationsResourceV13Impl(DAOFactory daoFactory, String clusterName, String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public ApiReplicationState getReplicationState(DataView view) {
    // A new manager is taken from the factory on every call.
    return daoFactory.newReplicationManager().getReplicationState(clusterName, serviceName, view);
  }
}
