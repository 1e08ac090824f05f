/*
 * Entry point for version 10. Each getter builds a new subresource from the shared daoFactory, and
 * the audits resource also receives sslHelper, so clusters, hosts and audits requests reach their
 * version 10 implementations.
 */
package com.wellerix.api.v10.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v10.AuditsResourceV10;
import com.wellerix.api.v10.HostsResourceV10;
import com.wellerix.api.v10.RootResourceV10;
import com.wellerix.api.v9.impl.RootResourceV9Impl;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * V10 implementation of the APIs.
 */
public class RootResourceV10Impl extends RootResourceV9Impl
    implements RootResourceV10 {
  /**
   * To satisfy CXF's stiffness
   */
  @SuppressWarnings("unused")
  protected RootResourceV10Impl() {
    this(null, null);
  }

  public RootResourceV10Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  public ClustersResourceV10Impl getClustersResource() {
    // Returning the concrete type lets callers reach its version 10 getServicesResource result
    // without a cast.
    return new ClustersResourceV10Impl(daoFactory);
  }

  public HostsResourceV10 getHostsResource() {
    return new HostsResourceV10Impl(daoFactory);
  }

  @Override
  public AuditsResourceV10 getAuditsResource() {
    return new AuditsResourceV10Impl(daoFactory, sslHelper);
  }
}
