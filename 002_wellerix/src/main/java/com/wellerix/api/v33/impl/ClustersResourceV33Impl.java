/*
 * A version 33 clusters resource that differs from version 32 only in handing out version 33
 * services sub-resources.
 */
package com.wellerix.api.v33.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v32.impl.ClustersResourceV32Impl;
import com.wellerix.api.v33.ClustersResourceV33;

public class ClustersResourceV33Impl extends ClustersResourceV32Impl
  implements ClustersResourceV33 {

  protected ClustersResourceV33Impl() {
    super(null);
  }

  public ClustersResourceV33Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV33Impl getServicesResource(String clusterName) {
    // Covariant return: callers typed to version 33 receive the newer services class.
    return new ServicesResourceV33Impl(daoFactory, clusterName);
  }
}
