/*
 * Extends the v13 cluster resource so that each services sub-resource it creates is the v14
 * implementation, which leads on to the v14 nameservice and watched-directory resources.
 */
package com.wellerix.api.v14.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v13.impl.ClustersResourceV13Impl;
import com.wellerix.api.v14.ClustersResourceV14;

public class ClustersResourceV14Impl extends ClustersResourceV13Impl
    implements ClustersResourceV14 {
  protected ClustersResourceV14Impl() {
    super(null);
  }

  public ClustersResourceV14Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV14Impl getServicesResource(String clusterName) {
    return new ServicesResourceV14Impl(daoFactory, clusterName);
  }
}
