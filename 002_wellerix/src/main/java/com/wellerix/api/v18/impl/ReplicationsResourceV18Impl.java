/*
 * Adds an internal copy-listing command to the v13 replications resource. It forwards the caller's
 * raw cmdArgs string to the replication manager DAO, together with the cluster and service names
 * fixed at construction.
 */
package com.wellerix.api.v18.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.internal.Internal;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v13.impl.ReplicationsResourceV13Impl;
import com.wellerix.api.v18.ReplicationsResourceV18;

/**
 * Implementation of ReplicationsResource.
 */
public class ReplicationsResourceV18Impl
    extends ReplicationsResourceV13Impl
    implements ReplicationsResourceV18 {

  public ReplicationsResourceV18Impl() {
    super(null, null, null);
  }

  public ReplicationsResourceV18Impl(DAOFactory daoFactory,
                                     String clusterName, String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Internal
  @Override
  public ApiCommand runCopyListing(String cmdArgs) {
    return daoFactory.newReplicationManager().runCopyListing(clusterName, serviceName, cmdArgs);
  }

}
