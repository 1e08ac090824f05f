package com.wellerix.cmf.dataContext;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Resolves data contexts: a compute cluster reaches the services of its base cluster(s) through
 * the data context it was made from, and its data context connector service stands for them.
 */
public class DataContextHandler {
  private static final Comparator<DbService> BY_NAME = new Comparator<DbService>() {
    @Override
    public int compare(DbService a, DbService b) {
      return a.getName().compareTo(b.getName());
    }
  };

  private final ServiceDataProvider sdp;

  public DataContextHandler(ServiceDataProvider sdp) {
    this.sdp = sdp;
  }

  /**
   * The base services of the data context of the context's cluster, in name order; empty when
   * the cluster has no data context.
   */
  public List<DbService> getConnectedServices(ConnectorContext connectorCtx) {
    DbCluster cluster = connectorCtx.getCluster();
    DbDataContext dataContext = cluster == null ? null : cluster.getFromDataContext();
    if (dataContext == null) {
      return ImmutableList.of();
    }
    List<DbService> services = Lists.newArrayList(dataContext.getBaseServices());
    Collections.sort(services, BY_NAME);
    return services;
  }
}
