/*
 * Entry point for version 11. Each getter builds a new subresource from the shared daoFactory,
 * with sslHelper also given to the manager resource, so manager, clusters, time series, hosts,
 * users and commands requests reach version 11 implementations. Getters not overridden here, such
 * as audits, keep their version 10 behavior.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v10.impl.RootResourceV10Impl;
import com.wellerix.api.v11.RootResourceV11;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * V11 implementation of the APIs.
 */
public class RootResourceV11Impl extends RootResourceV10Impl
implements RootResourceV11 {
  /**
   * To satisfy CXF's stiffness
   */
  @SuppressWarnings("unused")
  protected RootResourceV11Impl() {
    this(null, null);
  }

  public RootResourceV11Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClouderaManagerResourceV11Impl getClouderaManagerResource() {
    return new ClouderaManagerResourceV11Impl(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV11Impl getClustersResource() {
    // The clusters resource in turn hands out version 11 services resources, which lead to the
    // version 11 roles, nameservices and replications subresources.
    return new ClustersResourceV11Impl(daoFactory);
  }

  public TimeSeriesResourceV11Impl getTimeSeriesResource() {
    return new TimeSeriesResourceV11Impl(daoFactory);
  }

  @Override
  public HostsResourceV11Impl getHostsResource() {
    return new HostsResourceV11Impl(daoFactory);
  }

  @Override
  public UsersResourceV11Impl getUsersResource() {
    return new UsersResourceV11Impl(daoFactory);
  }

  @Override
  public CommandsResourceV11Impl getCommandsResource() {
    return new CommandsResourceV11Impl(daoFactory);
  }
}
