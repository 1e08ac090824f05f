/*
 * A version 33 root that overrides only the clusters getter. The other sub-resources still come
 * from the version 32 getters.
 */
package com.wellerix.api.v33.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v32.impl.RootResourceV32Impl;
import com.wellerix.api.v33.RootResourceV33;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * Implementation of RootResourceV33.
 */
public class RootResourceV33Impl extends RootResourceV32Impl
  implements RootResourceV33 {

  protected RootResourceV33Impl() {
    super(null, null);
  }

  public RootResourceV33Impl(DAOFactory daoFactory, SslHelper sslHelperV21) {
    super(daoFactory, sslHelperV21);
  }

  @Override
  public ClustersResourceV33Impl getClustersResource() {
    // Through this override, every services and replications resource reached from this root is
    // the version 33 one.
    return new ClustersResourceV33Impl(daoFactory);
  }
}
