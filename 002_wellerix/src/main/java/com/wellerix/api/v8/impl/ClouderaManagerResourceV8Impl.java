/*
 * Version 8 manager resource: it keeps all version 7 behaviour and overrides only the
 * management-service getter. That getter builds a new version 8 management-service resource from
 * the shared factory on each call.
 */
package com.wellerix.api.v8.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v7.impl.ClouderaManagerResourceV7Impl;
import com.wellerix.api.v8.ClouderaManagerResourceV8;
import com.wellerix.cmf.security.components.SslHelper;

public class ClouderaManagerResourceV8Impl extends ClouderaManagerResourceV7Impl
    implements ClouderaManagerResourceV8 {

  protected ClouderaManagerResourceV8Impl() {
    super(null, null);
  }

  public ClouderaManagerResourceV8Impl(DAOFactory daoFactory,
      SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public MgmtServiceResourceV8Impl getMgmtServiceResource() {
    return new MgmtServiceResourceV8Impl(daoFactory);
  }
}
