/*
 * Runs replication commands for one service in one cluster. The factory, cluster name and service
 * name are fixed at construction and handed to a new replication manager on each call.
 */
package com.wellerix.api.v42.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.internal.Internal;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHive3ReplicationArguments;
import com.wellerix.api.v33.impl.ReplicationsResourceV33Impl;
import com.wellerix.api.v42.ReplicationsResourceV42;

import java.util.Map;

public class ReplicationsResourceV42Impl extends ReplicationsResourceV33Impl
        implements ReplicationsResourceV42 {

  public ReplicationsResourceV42Impl() {
    // for resource class instantiation
    this(null, null, null);
  }

  /**
   * The cluster and service names set here scope every replication call below.
   */
  public ReplicationsResourceV42Impl(DAOFactory daoFactory,
          String clusterName, String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public ApiCommand runHBaseReplicationSecurityTool(Map<String, String> cmdArgs) {
    // The argument map is forwarded exactly as received, with no checks here.
    return this.daoFactory.newReplicationManager()
            .runHBaseReplicationSecurityTool(this.clusterName, this.serviceName, cmdArgs);
  }


  @Override
  @Internal
  public ApiCommand runHiveReplicationQuery(ApiHive3ReplicationArguments cmdArgs) {
    // Returns the command the manager starts for the given Hive replication arguments.
    return this.daoFactory.newReplicationManager()
            .runHiveReplicationQuery(this.clusterName, this.serviceName, cmdArgs);
  }

  @Override
  @Internal
  public boolean rescheduleHive3ReplicationMetricsGetter(int nextStartMins) {
    // Returns the manager's boolean result. nextStartMins is forwarded without any range check.
    return this.daoFactory.newReplicationManager()
            .rescheduleHive3ReplicationMetricsGetter(this.clusterName, this.serviceName, nextStartMins);
  }
}
