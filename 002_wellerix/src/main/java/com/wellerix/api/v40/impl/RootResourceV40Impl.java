/*
 * Serves as the v40 entry point that hands out sub-resources, each constructed fresh per call with
 * the shared daoFactory. Overrides narrow the return types to the v40 implementations so callers
 * get the newer endpoints, while any getter not overridden is inherited from the v33 root.
 */
package com.wellerix.api.v40.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v33.impl.RootResourceV33Impl;
import com.wellerix.api.v40.RootResourceV40;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * Implementation for RootResourceV40.
 */
public class RootResourceV40Impl extends RootResourceV33Impl
    implements RootResourceV40 {

  @SuppressWarnings("unused")
  protected RootResourceV40Impl() {
    super(null, null);
  }

  public RootResourceV40Impl(DAOFactory daoFactory,
                             SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  /**
   * A new resource object per call means these getters share no state between requests.
   */
  @Override
  public ClustersResourceV40Impl getClustersResource() {
    return new ClustersResourceV40Impl(daoFactory);
  }

  @Override
  public CertManagerResourceV40Impl getCertManagerResource() {
    return new CertManagerResourceV40Impl(daoFactory);
  }

  @Override
  public CommandsResourceV40Impl getCommandsResource() {
    return new CommandsResourceV40Impl(daoFactory);
  }

  @Override
  public HostsResourceV40Impl getHostsResource() {
    return new HostsResourceV40Impl(daoFactory);
  }

  @Override
  public UsersResourceV40Impl getUsersResource() {
    return new UsersResourceV40Impl(daoFactory);
  }

}
