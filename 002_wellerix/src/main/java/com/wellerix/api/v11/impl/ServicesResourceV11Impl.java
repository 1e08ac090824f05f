/*
 * Version 11 services resource for one cluster. It reads a single service with a caller-chosen
 * view, and it builds version 11 roles, nameservices and replications subresources. Each
 * subresource is given this resource's cluster name and the service name from the path.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v10.impl.ServicesResourceV10Impl;
import com.wellerix.api.v11.ServicesResourceV11;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;

/**
 * V11 impl.
 */
public class ServicesResourceV11Impl extends ServicesResourceV10Impl
  implements ServicesResourceV11 {

  @SuppressWarnings("unused")
  protected ServicesResourceV11Impl() {
    this(null, null);
  }

  public ServicesResourceV11Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  @Override
  public RolesResourceV11Impl getRolesResource(String serviceName) {
    return new RolesResourceV11Impl(daoFactory, clusterName, serviceName);
  }

  @Override
  public NameservicesResourceV11Impl
      getNameservicesResource(String serviceName) {
    return new NameservicesResourceV11Impl(daoFactory, clusterName, serviceName);
  }

  public ApiService readService(String serviceName, DataView dataView) {
    // Unlike the inherited version 10 command methods, which read with the full view, this passes
    // the caller's view through.
    return daoFactory.newServiceManager().getService(
        clusterName, serviceName, dataView);
  }

  @BelongsTo(ProductState.Feature.BDR)
  @Override
  public ReplicationsResourceV11Impl getReplicationsResource(String serviceName) {
    return new ReplicationsResourceV11Impl(daoFactory, clusterName, serviceName);
  }

}
