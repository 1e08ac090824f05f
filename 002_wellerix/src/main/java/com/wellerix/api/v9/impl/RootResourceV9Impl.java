/*
 * Root resource for API version 9, differing from version 8 only in serving the version 9 clusters
 * resource built on the same DAO factory.
 */
package com.wellerix.api.v9.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v8.impl.RootResourceV8Impl;
import com.wellerix.api.v9.RootResourceV9;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * The root resource for API version 9.
 */
public class RootResourceV9Impl extends RootResourceV8Impl implements
    RootResourceV9 {

  protected RootResourceV9Impl() {
    super(null, null);
  }

  public RootResourceV9Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV9Impl getClustersResource() {
    // Creates a new clusters resource on each call; it holds no state beyond the factory.
    return new ClustersResourceV9Impl(daoFactory);
  }
}
