/*
 * Extends the v16 clusters resource with a per-cluster Kerberos info lookup through the cluster
 * manager DAO, and hands out v17 services sub-resources.
 */
package com.wellerix.api.v17.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.api.v16.impl.ClustersResourceV16Impl;
import com.wellerix.api.v17.ClustersResourceV17;

/**
 * Implementation of the API v17
 */
public class ClustersResourceV17Impl
    extends ClustersResourceV16Impl
    implements ClustersResourceV17 {

  protected ClustersResourceV17Impl() {
    super(null);
  }

  public ClustersResourceV17Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ApiKerberosInfo getKerberosInfo(String clusterName) {
    return daoFactory.newClusterManager().getKerberosInfo(clusterName);
  }

  /**
   * The covariant return type keeps the v17 tree on v17 classes; each call builds a new services
   * resource bound to clusterName.
   */
  @Override
  public ServicesResourceV17Impl getServicesResource(String clusterName) {
    return new ServicesResourceV17Impl(daoFactory, clusterName);
  }
}
