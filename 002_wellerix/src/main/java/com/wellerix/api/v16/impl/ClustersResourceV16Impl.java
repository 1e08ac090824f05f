/*
 * Extends the v15 clusters resource so per-cluster service lookups return the v16 services
 * resource, built from this resource's DAO factory.
 */
package com.wellerix.api.v16.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v15.impl.ClustersResourceV15Impl;
import com.wellerix.api.v16.ClustersResourceV16;

public class ClustersResourceV16Impl extends ClustersResourceV15Impl
    implements ClustersResourceV16 {

  protected ClustersResourceV16Impl() {
    super(null);
  }

  public ClustersResourceV16Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV16Impl getServicesResource(String clusterName) {
    // A fresh resource is created per call for the named cluster.
    return new ServicesResourceV16Impl(daoFactory, clusterName);
  }
}
