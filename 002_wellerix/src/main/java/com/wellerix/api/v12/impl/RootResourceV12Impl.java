/*
 * Root of the V12 API: returns V12 cluster-manager and clusters sub-resources, each built anew per
 * call from the inherited daoFactory and sslHelper. The return types are narrowed to the V12
 * implementations.
 */
package com.wellerix.api.v12.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v11.impl.RootResourceV11Impl;
import com.wellerix.api.v12.RootResourceV12;
import com.wellerix.cmf.security.components.SslHelper;

public class RootResourceV12Impl extends RootResourceV11Impl
    implements RootResourceV12 {

  protected RootResourceV12Impl() {
    this(null, null);
  }

  public RootResourceV12Impl(DAOFactory daoFactory,
      SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClouderaManagerResourceV12Impl getClouderaManagerResource() {
    return new ClouderaManagerResourceV12Impl(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV12Impl getClustersResource() {
    return new ClustersResourceV12Impl(daoFactory);
  }
}
