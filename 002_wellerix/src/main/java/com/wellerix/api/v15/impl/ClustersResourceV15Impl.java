/*
 * Extends the v14 clusters resource so per-cluster service lookups return the v15 services
 * resource, built from this resource's DAO factory.
 */
package com.wellerix.api.v15.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v14.impl.ClustersResourceV14Impl;
import com.wellerix.api.v15.ClustersResourceV15;

public class ClustersResourceV15Impl extends ClustersResourceV14Impl
    implements ClustersResourceV15 {

  /**
   * Null factory; service lookups need the public constructor.
   */
  protected ClustersResourceV15Impl() {
    super(null);
  }

  public ClustersResourceV15Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV15Impl getServicesResource(String clusterName) {
    // A new resource is made on each call, bound to that cluster name.
    return new ServicesResourceV15Impl(daoFactory, clusterName);
  }
}
