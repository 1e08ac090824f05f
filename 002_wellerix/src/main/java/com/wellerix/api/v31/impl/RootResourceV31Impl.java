/*
 * Links the version 31 API tree to its root by returning the version 31 manager, cluster and host
 * resources. Each of them is built fresh on the root's DAO factory, and the manager resource also
 * gets the SSL helper.
 */
package com.wellerix.api.v31.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v30.impl.RootResourceV30Impl;
import com.wellerix.api.v31.RootResourceV31;
import com.wellerix.cmf.security.components.SslHelper;

public class RootResourceV31Impl extends RootResourceV30Impl implements RootResourceV31 {

  protected RootResourceV31Impl() {
    super(null, null);
  }

  public RootResourceV31Impl(DAOFactory daoFactory,
      SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  /**
   * The narrowed return types let callers chain into version 31 methods without casting.
   */
  @Override
  public ClouderaManagerResourceV31Impl getClouderaManagerResource() {
    return new ClouderaManagerResourceV31Impl(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV31Impl getClustersResource() {
    return new ClustersResourceV31Impl(daoFactory);
  }

  @Override
  public HostsResourceV31Impl getHostsResource() {
    return new HostsResourceV31Impl(daoFactory);
  }
}
