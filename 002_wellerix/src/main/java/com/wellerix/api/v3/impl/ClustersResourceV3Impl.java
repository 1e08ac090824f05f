/*
 * Adds version-3 operations to the cluster resource. Sub-resources for services, parcels and host
 * templates are created on each call and scoped to the named cluster. Host membership calls go
 * straight to a new cluster manager from the inherited factory. No input is checked here, so the
 * manager decides what happens with unknown clusters or hosts.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.v2.impl.ClustersResourceV2Impl;
import com.wellerix.api.v3.ClustersResourceV3;
import com.wellerix.api.v3.HostTemplatesResource;
import com.wellerix.api.v3.ParcelsResource;
import com.wellerix.api.v3.ServicesResourceV3;

/**
 * Implementation for {@link ClustersResourceV3}
 */
public class ClustersResourceV3Impl extends ClustersResourceV2Impl
    implements ClustersResourceV3 {

  public ClustersResourceV3Impl(DAOFactory factory) {
    super(factory);
  }

  @Override
  public ServicesResourceV3 getServicesResource(String clusterName) {
    return new ServicesResourceV3Impl(daoFactory, clusterName);
  }

  @Override
  public ParcelsResource getParcelsResource(String clusterName) {
    return new ParcelsResourceImpl(daoFactory, clusterName);
  }

  @Override
  public HostTemplatesResource getHostTemplatesResource(String clusterName) {
    return new HostTemplateResourceImpl(daoFactory, clusterName);
  }

  @Override
  public ApiHostRefList listHosts(String clusterName) {
    return daoFactory.newClusterManager().listHosts(clusterName);
  }

  @Override
  public ApiHostRefList addHosts(String clusterName, ApiHostRefList hostList) {
    return daoFactory.newClusterManager().addHosts(clusterName, hostList);
  }

  @Override
  public ApiHostRef removeHost(String clusterName, String hostId) {
    // Returns a single host reference, unlike the list-returning calls around it.
    return daoFactory.newClusterManager().removeHost(clusterName, hostId);
  }

  @Override
  public ApiHostRefList removeAllHosts(String clusterName) {
    return daoFactory.newClusterManager().removeAllHosts(clusterName);
  }
}
