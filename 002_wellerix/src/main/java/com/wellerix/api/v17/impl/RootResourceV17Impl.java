/*
 * Entry point of the v17 API tree. It overrides the two sub-resource getters so that clients reach
 * the v17 clusters and manager resources. Each is built new per call from this root's daoFactory,
 * and the manager resource also receives the sslHelper.
 */
package com.wellerix.api.v17.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v16.impl.RootResourceV16Impl;
import com.wellerix.api.v17.RootResourceV17;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * Implementation of the API v17
 */
public class RootResourceV17Impl
    extends RootResourceV16Impl implements RootResourceV17 {

  protected RootResourceV17Impl() {
    super(null, null);
  }

  public RootResourceV17Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV17Impl getClustersResource() {
    return new ClustersResourceV17Impl(daoFactory);
  }

  @Override
  public ClouderaManagerResourceV17Impl getClouderaManagerResource() {
    return new ClouderaManagerResourceV17Impl(daoFactory, sslHelper);
  }
}
