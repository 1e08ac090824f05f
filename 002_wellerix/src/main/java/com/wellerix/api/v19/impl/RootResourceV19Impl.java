/*
 * Serves as the v19 root resource: it keeps all v18 behaviour and changes only the management
 * resource it hands out, which is built fresh on each call from the stored DAO factory and SSL
 * helper.
 */
package com.wellerix.api.v19.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v18.impl.RootResourceV18Impl;
import com.wellerix.api.v19.RootResourceV19;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * A RootV19Impl.
 */
public class RootResourceV19Impl
  extends RootResourceV18Impl
  implements RootResourceV19 {

  protected RootResourceV19Impl() {
    super(null, null);
  }

  public RootResourceV19Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClouderaManagerResourceV19Impl getClouderaManagerResource() {
    return new ClouderaManagerResourceV19Impl(daoFactory, sslHelper);
  }
}
