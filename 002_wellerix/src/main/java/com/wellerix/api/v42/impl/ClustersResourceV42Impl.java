/*
 * Serves cluster API calls, returning a services resource bound to a cluster and listing that
 * cluster's hosts with an optional configuration filter. Each call gets a new cluster manager from
 * the inherited factory.
 */
package com.wellerix.api.v42.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.v41.impl.ClustersResourceV41Impl;
import com.wellerix.api.v42.ClustersResourceV42;

import java.util.List;

public class ClustersResourceV42Impl extends ClustersResourceV41Impl implements ClustersResourceV42 {

  protected ClustersResourceV42Impl() {
    this(null);
  }

  public ClustersResourceV42Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV42Impl getServicesResource(
      String clusterName) {
    // Every call returns a new services resource that shares this factory and is bound to the
    // given cluster.
    return new ServicesResourceV42Impl(daoFactory, clusterName);
  }

  public ApiHostList listHosts(String clusterName, String configName, String configValue, DataView dataView) {
    List<ApiHost> hosts;
    // A null configName selects the unfiltered listing and configValue is then ignored. Otherwise
    // the name and value are both forwarded, even if the value is null.
    if (configName == null) {
      hosts = daoFactory.newClusterManager().listHosts(clusterName, dataView);
    } else {
      hosts = daoFactory.newClusterManager().listHosts(clusterName, configName, configValue, dataView);
    }
    return new ApiHostList(hosts);
  }
}
