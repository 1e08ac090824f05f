/*
 * Root of the v3 resource tree. It keeps the inherited daoFactory plus an SslHelper and builds a
 * new v3 manager resource or clusters resource on each getter call.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v2.impl.RootResourceV2Impl;
import com.wellerix.api.v3.ClouderaManagerResourceV3;
import com.wellerix.api.v3.ClustersResourceV3;
import com.wellerix.api.v3.RootResourceV3;
import com.wellerix.cmf.security.components.SslHelper;

public class RootResourceV3Impl
    extends RootResourceV2Impl
    implements RootResourceV3 {

  protected final SslHelper sslHelper;

  public RootResourceV3Impl(DAOFactory daoFactory,
      SslHelper sslHelper) {
    super(daoFactory);
    this.sslHelper = sslHelper;
  }

  @Override
  public ClouderaManagerResourceV3 getClouderaManagerResource() {
    // sslHelper is handed only to this resource; the clusters resource receives the factory alone.
    return new ClouderaManagerResourceV3Impl(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV3 getClustersResource() {
    return new ClustersResourceV3Impl(daoFactory);
  }
}
