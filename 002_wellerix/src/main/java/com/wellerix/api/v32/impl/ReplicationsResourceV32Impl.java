package com.wellerix.api.v32.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.v18.impl.ReplicationsResourceV18Impl;
import com.wellerix.api.v32.ReplicationsResourceV32;

/**
 * Implementation of ReplicationsResourceV32.
 * <p>
 * Typically (but not necessarily), there will be one instance of this resource
 * per request.
 */
public class ReplicationsResourceV32Impl extends ReplicationsResourceV18Impl
    implements ReplicationsResourceV32 {

  /**
   * Public no-argument constructor leaves factory, cluster and service null; readSchedules needs a
   * factory.
   */
  public ReplicationsResourceV32Impl() {
    super(null, null, null);
  }

  public ReplicationsResourceV32Impl(DAOFactory daoFactory,
      String clusterName, String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  /**
   * The trailing null is passed unchanged to getAllSchedules; what it means is up to the
   * replication manager.
   */
  @Override
  public ApiReplicationScheduleList readSchedules(DataView view) {
    return daoFactory.newReplicationManager().getAllSchedules(clusterName, serviceName, view, null);
  }
}
