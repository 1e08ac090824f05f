package com.wellerix.api.v11.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v11.ClouderaManagerResourceV11;
import com.wellerix.api.v11.CmPeersResourceV11;
import com.wellerix.api.v8.impl.ClouderaManagerResourceV8Impl;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * V11 implementation of the /v11/cm interface
 */
public class ClouderaManagerResourceV11Impl
  extends ClouderaManagerResourceV8Impl
  implements ClouderaManagerResourceV11 {

  /**
   * To satisfy CXF's stiffness
   */
  @SuppressWarnings("unused")
  protected ClouderaManagerResourceV11Impl() {
    // Both arguments stay null here, so an instance made this way has no DAO factory or SSL
    // helper.
    this(null, null);
  }

  /**
   * Constructs a new ClouderaManagerResourceV11Impl.
   *
   * @param daoFactory The DAO factory.
   * @param sslHelper The SSL helper.
   */
  public ClouderaManagerResourceV11Impl(DAOFactory daoFactory,
    SslHelper sslHelper) {

    super(daoFactory, sslHelper);
  }

  @Override
  public CmPeersResourceV11 getCmPeersResource() {
    // The peers resource receives the SSL helper because peer operations may open a client to a
    // remote server.
    return new CmPeersResourceV11Impl(daoFactory, sslHelper);
  }
}
