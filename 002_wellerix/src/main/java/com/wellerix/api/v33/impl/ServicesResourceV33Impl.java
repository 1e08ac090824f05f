/*
 * Provides version 33 services for one cluster. The only difference from version 32 is that it
 * returns version 33 replications sub-resources.
 */
package com.wellerix.api.v33.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v32.impl.ServicesResourceV32Impl;
import com.wellerix.api.v33.ServicesResourceV33;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;

public class ServicesResourceV33Impl extends ServicesResourceV32Impl
  implements ServicesResourceV33 {

  protected ServicesResourceV33Impl() {
    super(null, null);
  }

  public ServicesResourceV33Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  @BelongsTo(ProductState.Feature.BDR)
  @Override
  public ReplicationsResourceV33Impl getReplicationsResource(String serviceName) {
    // A new instance is created on each call, bound to this cluster and the given service name.
    return new ReplicationsResourceV33Impl(daoFactory, clusterName, serviceName);
  }
}
