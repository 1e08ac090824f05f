/*
 * Provides version 32 services for one cluster. Its only change is that it returns version 32
 * replications sub-resources.
 */
package com.wellerix.api.v32.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v31.impl.ServicesResourceV31Impl;
import com.wellerix.api.v32.ServicesResourceV32;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;

public class ServicesResourceV32Impl extends ServicesResourceV31Impl
  implements ServicesResourceV32 {

  protected ServicesResourceV32Impl() {
    super(null, null);
  }

  public ServicesResourceV32Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  @BelongsTo(ProductState.Feature.BDR)
  @Override
  public ReplicationsResourceV32Impl getReplicationsResource(String serviceName) {
    // Combines the cluster name held by this resource with the requested service name.
    return new ReplicationsResourceV32Impl(daoFactory, clusterName, serviceName);
  }
}
