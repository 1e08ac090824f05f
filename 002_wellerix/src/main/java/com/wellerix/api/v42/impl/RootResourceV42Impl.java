/*
 * Serves as the API root, handing out cluster and host resources that share its DAOFactory.
 */
package com.wellerix.api.v42.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v41.impl.RootResourceV41Impl;
import com.wellerix.api.v42.RootResourceV42;
import com.wellerix.cmf.security.components.SslHelper;

public class RootResourceV42Impl extends RootResourceV41Impl implements RootResourceV42 {
  protected RootResourceV42Impl() {
    this(null,
      null);
  }

  public RootResourceV42Impl(DAOFactory daoFactory,
                             SslHelper sslHelper) {
    // sslHelper is only passed up to the superclass and is not used directly here.
    super(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV42Impl getClustersResource() {
    // Each call builds a new clusters resource, so no per-request state is kept between calls.
    return new ClustersResourceV42Impl(daoFactory);
  }

  @Override
  public HostsResourceV42Impl getHostsResource() {
    return new HostsResourceV42Impl(daoFactory);
  }
}
