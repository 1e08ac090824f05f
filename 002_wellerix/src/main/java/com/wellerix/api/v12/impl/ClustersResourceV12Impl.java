/*
 * Adds cluster template export and DFS service listing to the V11 clusters resource. Each method
 * gets a new cluster manager from the DAO factory per call and returns its answer unchanged,
 * passing clusterName and the flag or view straight through.
 */
package com.wellerix.api.v12.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiClusterTemplate;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v11.impl.ClustersResourceV11Impl;
import com.wellerix.api.v12.ClustersResourceV12;

public class ClustersResourceV12Impl extends ClustersResourceV11Impl
    implements ClustersResourceV12 {

  protected ClustersResourceV12Impl() {
    this(null);
  }

  public ClustersResourceV12Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }


  @Override
  public ApiClusterTemplate export(String clusterName, boolean exportAutoConfig) {
    return daoFactory.newClusterManager().exportTemplate(clusterName, exportAutoConfig);
  }

  @Override
  public ApiServiceList listDfsServices(String clusterName, DataView view) {
    return daoFactory.newClusterManager().listDfsServices(clusterName, view);
  }



}
