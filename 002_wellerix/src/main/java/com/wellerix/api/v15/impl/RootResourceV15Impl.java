/*
 * Builds the v15 REST tree by overriding the v14 root's getters so they return v15 sub-resources.
 * Each call builds a fresh one from the root's DAO factory, and the manager resource also gets its
 * SSL helper.
 */
package com.wellerix.api.v15.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v14.impl.RootResourceV14Impl;
import com.wellerix.api.v15.RootResourceV15;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * Entry point of the REST Hierarchy for v15.
 */
public class RootResourceV15Impl
    extends RootResourceV14Impl
    implements RootResourceV15 {

  /**
   * Null collaborators; sub-resources built from this would have no factory.
   */
  protected RootResourceV15Impl() {
    super(null, null);
  }

  public RootResourceV15Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClouderaManagerResourceV15Impl getClouderaManagerResource() {
    return new ClouderaManagerResourceV15Impl(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV15Impl getClustersResource() {
    return new ClustersResourceV15Impl(daoFactory);
  }
}
