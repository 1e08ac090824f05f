/*
 * Root of the version 7 API. Its getters override the version 6 ones to hand out version 7 cluster
 * and manager resources. Each is built anew on every call from the factory and SSL helper this
 * root was constructed with.
 */
package com.wellerix.api.v7.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v7.RootResourceV7;
import com.wellerix.cmf.security.components.SslHelper;

public class RootResourceV7Impl extends RootResourceV6Impl
    implements RootResourceV7 {

  protected RootResourceV7Impl() {
    super(null, null);
  }

  public RootResourceV7Impl(DAOFactory daoFactory,
      SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV7Impl getClustersResource() {
    return new ClustersResourceV7Impl(daoFactory);
  }

  @Override
  public ClouderaManagerResourceV7Impl getClouderaManagerResource() {
    return new ClouderaManagerResourceV7Impl(daoFactory, sslHelper);
  }
}
