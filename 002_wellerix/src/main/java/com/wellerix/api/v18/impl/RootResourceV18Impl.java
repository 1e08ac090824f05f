/*
 * Entry point of the v18 API tree. It overrides the clusters and manager getters so that clients
 * reach the v18 implementations. Each is built new per call from this root's daoFactory, with the
 * sslHelper added for the manager resource.
 */
package com.wellerix.api.v18.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v17.impl.RootResourceV17Impl;
import com.wellerix.api.v18.RootResourceV18;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * Implementation of the API v18
 */
public class RootResourceV18Impl
    extends RootResourceV17Impl implements RootResourceV18 {

  protected RootResourceV18Impl() {
    super(null, null);
  }

  public RootResourceV18Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV18Impl getClustersResource() {
    return new ClustersResourceV18Impl(daoFactory);
  }

  @Override
  public ClouderaManagerResourceV18Impl getClouderaManagerResource() {
    return new ClouderaManagerResourceV18Impl(daoFactory, sslHelper);
  }
}
