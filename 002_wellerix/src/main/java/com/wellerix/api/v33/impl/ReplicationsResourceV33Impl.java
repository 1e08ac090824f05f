package com.wellerix.api.v33.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.v32.impl.ReplicationsResourceV32Impl;
import com.wellerix.api.v33.ReplicationsResourceV33;

/**
 * Implementation of ReplicationsResourceV33.
 * <p>
 * Typically (but not necessarily), there will be one instance of this resource
 * per request.
 */
public class ReplicationsResourceV33Impl extends ReplicationsResourceV32Impl
    implements ReplicationsResourceV33 {

  /**
   * Adds nothing over v32; exists so the v33 interface and navigation chain resolve to a v33 type.
   */
  public ReplicationsResourceV33Impl() {
    super(null, null, null);
  }

  public ReplicationsResourceV33Impl(DAOFactory daoFactory,
      String clusterName, String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }
}
