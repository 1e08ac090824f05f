/*
 * Version 8 API root: it overrides the cluster and manager getters to return version 8 resources
 * and adds an audits getter. Each getter builds a new resource per call from the factory and SSL
 * helper held by this root. The helper is passed on to the manager and audits resources.
 */
package com.wellerix.api.v8.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v7.impl.RootResourceV7Impl;
import com.wellerix.api.v8.AuditsResourceV8;
import com.wellerix.api.v8.RootResourceV8;
import com.wellerix.cmf.security.components.SslHelper;

public class RootResourceV8Impl extends RootResourceV7Impl implements RootResourceV8 {

  protected RootResourceV8Impl() {
    super(null, null);
  }

  public RootResourceV8Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV8Impl getClustersResource() {
    return new ClustersResourceV8Impl(daoFactory);
  }

  @Override
  public ClouderaManagerResourceV8Impl getClouderaManagerResource() {
    return new ClouderaManagerResourceV8Impl(daoFactory, sslHelper);
  }

  @Override
  public AuditsResourceV8 getAuditsResource() {
    return new AuditsResourceV8Impl(daoFactory, sslHelper);
  }
}
