/*
 * Acts as the version 32 entry point, returning new version 32 sub-resources in place of the
 * inherited ones. Each getter builds a new object from the inherited daoFactory and, for the
 * manager resource, from sslHelper.
 */
package com.wellerix.api.v32.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v31.impl.RootResourceV31Impl;
import com.wellerix.api.v32.RootResourceV32;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * Implementation of RootResourceV32.
 */
public class RootResourceV32Impl extends RootResourceV31Impl
  implements RootResourceV32 {

  protected RootResourceV32Impl() {
    super(null, null);
  }

  public RootResourceV32Impl(DAOFactory daoFactory, SslHelper sslHelperV21) {
    super(daoFactory, sslHelperV21);
  }

  @Override
  public ClustersResourceV32Impl getClustersResource() {
    return new ClustersResourceV32Impl(daoFactory);
  }

  @Override
  public DataContextsResourceV32Impl getDataContextsResource() {
    return new DataContextsResourceV32Impl(daoFactory);
  }

  @Override
  public ClouderaManagerResourceV32Impl getClouderaManagerResource() {
    // The manager resource is the only one here that also needs the SSL helper, which is passed
    // through from this root.
    return new ClouderaManagerResourceV32Impl(daoFactory, sslHelper);
  }

  @Override
  public UsersResourceV32Impl getUsersResource() {
    return new UsersResourceV32Impl(daoFactory);
  }
}
