/*
 * Extends the v12 cluster resource so that each services sub-resource it creates is the v13
 * implementation, built from the inherited DAO factory and the requested cluster name.
 */
package com.wellerix.api.v13.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v12.impl.ClustersResourceV12Impl;
import com.wellerix.api.v13.ClustersResourceV13;

public class ClustersResourceV13Impl extends ClustersResourceV12Impl
    implements ClustersResourceV13 {
  protected ClustersResourceV13Impl() {
    super(null);
  }

  public ClustersResourceV13Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV13Impl getServicesResource(String clusterName) {
    return new ServicesResourceV13Impl(daoFactory, clusterName);
  }
}
