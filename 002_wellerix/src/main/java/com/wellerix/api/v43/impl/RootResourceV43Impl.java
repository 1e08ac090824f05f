/*
 * Implements the version 43 root by inheriting the version 42 implementation and overriding only
 * the clusters locator.
 */
package com.wellerix.api.v43.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v42.impl.RootResourceV42Impl;
import com.wellerix.api.v43.RootResourceV43;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * Version 43 root resource, the newest; returns the v43 clusters resource.
 */
public class RootResourceV43Impl extends RootResourceV42Impl implements RootResourceV43 {

  /**
   * Passes null for both the DAO factory and the SSL helper.
   */
  protected RootResourceV43Impl() {
    this(null, null);
  }

  public RootResourceV43Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV43Impl getClustersResource() {
    // Builds a new clusters resource on every call, sharing this root's daoFactory.
    return new ClustersResourceV43Impl(daoFactory);
  }
}
