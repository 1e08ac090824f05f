/*
 * Forms the root of the v6 API tree: each getter builds a new sub-resource on every call, sharing
 * this root's daoFactory, and one of them also receives sslHelper.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v5.impl.RootResourceV5Impl;
import com.wellerix.api.v6.BatchResource;
import com.wellerix.api.v6.RootResourceV6;
import com.wellerix.api.v6.TimeSeriesResourceV6;
import com.wellerix.cmf.security.components.SslHelper;

public class RootResourceV6Impl extends RootResourceV5Impl implements RootResourceV6 {

  protected RootResourceV6Impl() {
    this(null, null);
  }

  public RootResourceV6Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ClustersResourceV6Impl getClustersResource() {
    return new ClustersResourceV6Impl(daoFactory);
  }

  @Override
  public BatchResource getBatchResource() {
    // The batch resource is built from daoFactory alone, like the clusters and time series
    // resources.
    return new BatchResourceImpl(daoFactory);
  }

  @Override
  public ClouderaManagerResourceV6Impl getClouderaManagerResource() {
    // This is the only sub-resource given sslHelper as well as daoFactory.
    return new ClouderaManagerResourceV6Impl(daoFactory, sslHelper);
  }

  @Override
  public TimeSeriesResourceV6 getTimeSeriesResource() {
    return new TimeSeriesResourceV6Impl(daoFactory);
  }
}
