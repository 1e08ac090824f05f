/*
 * Root of the v13 resource tree: it extends the v12 root and overrides the clusters entry point,
 * so navigation from here continues into the v13 clusters, services and replications resources.
 */
package com.wellerix.api.v13.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v12.impl.RootResourceV12Impl;
import com.wellerix.api.v13.RootResourceV13;
import com.wellerix.cmf.security.components.SslHelper;

public class RootResourceV13Impl extends RootResourceV12Impl
    implements RootResourceV13 {
  protected RootResourceV13Impl() {
    super(null, null);
  }

  public RootResourceV13Impl(DAOFactory daoFactory, SslHelper helper) {
    super(daoFactory, helper);
  }

  @Override
  public ClustersResourceV13Impl getClustersResource() {
    return new ClustersResourceV13Impl(daoFactory);
  }
}
