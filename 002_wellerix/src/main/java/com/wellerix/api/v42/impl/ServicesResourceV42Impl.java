/*
 * Serves service-level calls for one cluster, adding replication, snapshot and HDFS file
 * operations. Subresources get this factory and cluster name plus the chosen service name. The
 * other methods forward their arguments to a new service manager scoped by the cluster name.
 */
package com.wellerix.api.v42.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.internal.Internal;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHBaseReplicationSetupCommandArgs;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.v41.impl.ServicesResourceV41Impl;
import com.wellerix.api.v42.ServicesResourceV42;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState.Feature;

public class ServicesResourceV42Impl extends ServicesResourceV41Impl
    implements ServicesResourceV42 {
  protected ServicesResourceV42Impl() {
    this(null, null);
  }

  public ServicesResourceV42Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  @Override
  @BelongsTo(Feature.BDR)
  public ReplicationsResourceV42Impl getReplicationsResource(String serviceName) {
    // Builds a new replication resource bound to this cluster and the named service.
    return new ReplicationsResourceV42Impl(daoFactory, clusterName, serviceName);
  }

  @Override
  @Internal
  public String createHdfsFile(String serviceName, String path, byte[] payload) {
    // Returns the manager's String result. The path and payload bytes are passed on without
    // checks.
    return daoFactory.newServiceManager().createHdfsFile(clusterName,
        serviceName, path, payload);
  }

  @Override
  @BelongsTo(Feature.BDR)
  @Internal
  public ApiCommand copyHdfsFile(String serviceName, String sourcePath,
                                 String destinationPath, ApiServiceRef destinationServiceRef) {
    // Returns the manager's command for copying sourcePath to destinationPath, with
    // destinationServiceRef naming the target service.
    return daoFactory.newServiceManager().copyHdfsFile(clusterName,
            serviceName, sourcePath, destinationPath, destinationServiceRef);
  }

  @Override
  @BelongsTo(Feature.BDR)
  public SnapshotsResourceV42Impl getSnapshotsResource(String serviceName) {
    // Builds a new snapshots resource that shares this factory and cluster and is bound to the
    // named service.
    return new SnapshotsResourceV42Impl(this.daoFactory, this.clusterName, serviceName);
  }

  @Override
  @BelongsTo(Feature.BDR)
  @Internal
  public ApiCommand hbaseReplicationSetupAdmin(
      String serviceName, String op, String user, String path, String cmPeerDefinitionName) {
    // The op, user, path and peer definition name strings are forwarded without validation.
    return daoFactory.newServiceManager().hbaseReplicationSetupAdmin(this.clusterName,
        serviceName, op, user, path, cmPeerDefinitionName);
  }

  @Override
  @BelongsTo(Feature.BDR)
  @Internal
  public ApiCommand hbaseReplicationSetup(String serviceName, ApiHBaseReplicationSetupCommandArgs args) {
    // Forwards the setup arguments together with the cluster and service names and returns the
    // resulting command.
    return daoFactory.newServiceManager().hbaseReplicationSetup(this.clusterName, serviceName, args);
  }

}
