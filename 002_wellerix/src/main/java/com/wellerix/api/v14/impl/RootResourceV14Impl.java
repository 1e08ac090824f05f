/*
 * Root of the v14 resource tree. It overrides the manager-level and clusters entry points to
 * return v14 implementations, and it adds an external-accounts entry point. Each call builds a new
 * sub-resource from the inherited DAO factory, and the inherited SSL helper goes only to the
 * manager-level resource.
 */
package com.wellerix.api.v14.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v13.impl.RootResourceV13Impl;
import com.wellerix.api.v14.ExternalAccountsResourceV14;
import com.wellerix.api.v14.RootResourceV14;
import com.wellerix.cmf.security.components.SslHelper;

public class RootResourceV14Impl extends RootResourceV13Impl
    implements RootResourceV14 {

  protected RootResourceV14Impl() {
    super(null, null);
  }

  public RootResourceV14Impl(DAOFactory daoFactory, SslHelper helper) {
    super(daoFactory, helper);
  }

  @Override
  public ClouderaManagerResourceV14Impl getClouderaManagerResource() {
    return new ClouderaManagerResourceV14Impl(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV14Impl getClustersResource() {
    return new ClustersResourceV14Impl(daoFactory);
  }

  @Override
  public ExternalAccountsResourceV14 getExternalAccountsResource() {
    return new ExternalAccountsResourceV14Impl(daoFactory);
  }
}
