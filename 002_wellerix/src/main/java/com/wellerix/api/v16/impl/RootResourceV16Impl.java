/*
 * Builds the v16 REST tree: the clusters, manager and external-accounts getters each return a new
 * v16 resource per call. All three share the root's DAO factory, and the manager resource also
 * takes the SSL helper.
 */
package com.wellerix.api.v16.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v15.impl.RootResourceV15Impl;
import com.wellerix.api.v16.RootResourceV16;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * Entry point of the REST Hierarchy for v16.
 */
public class RootResourceV16Impl
    extends RootResourceV15Impl
    implements RootResourceV16 {

  /**
   * Null collaborators; usable sub-resources need the public constructor.
   */
  protected RootResourceV16Impl() {
    super(null, null);
  }

  public RootResourceV16Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV16Impl getClustersResource() {
    return new ClustersResourceV16Impl(daoFactory);
  }

  @Override
  public ClouderaManagerResourceV16Impl getClouderaManagerResource() {
    return new ClouderaManagerResourceV16Impl(daoFactory, sslHelper);
  }

  @Override
  public ExternalAccountsResourceV16Impl getExternalAccountsResource() {
    // Unlike the manager resource, this one takes only the factory.
    return new ExternalAccountsResourceV16Impl(daoFactory);
  }
}
