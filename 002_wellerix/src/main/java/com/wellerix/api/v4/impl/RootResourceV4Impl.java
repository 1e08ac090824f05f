/*
 * Builds the version 4 sub-resources from the root. It passes on the DAO factory and, for audits
 * only, the SSL helper held by the version 3 parent.
 */
package com.wellerix.api.v4.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v3.impl.RootResourceV3Impl;
import com.wellerix.api.v4.AuditsResource;
import com.wellerix.api.v4.ClustersResourceV4;
import com.wellerix.api.v4.RootResourceV4;
import com.wellerix.api.v4.TimeSeriesResource;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * Root resource for API version 4: adds time series and audits.
 */
public class RootResourceV4Impl extends RootResourceV3Impl implements RootResourceV4 {

  public RootResourceV4Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV4 getClustersResource() {
    // Each locator creates a new resource per call, and nothing is cached between calls.
    return new ClustersResourceV4Impl(daoFactory);
  }

  @Override
  public TimeSeriesResource getTimeSeriesResource() {
    return new TimeSeriesResourceImpl(daoFactory);
  }

  @Override
  public AuditsResource getAuditsResource() {
    return new AuditsResourceImpl(daoFactory, sslHelper);
  }
}
