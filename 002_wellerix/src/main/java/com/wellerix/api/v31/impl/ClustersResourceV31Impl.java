/*
 * Adds two version 31 cluster commands: log expiration and a per-cluster performance inspector.
 * Both are issued through the command manager against a named cluster. The class also returns the
 * version 31 services resource, so navigation from a cluster leads on to the version 31 role
 * operations.
 */
package com.wellerix.api.v31.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiClusterPerfInspectorArgs;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiPerfInspectorPingArgs;
import com.wellerix.api.v30.impl.ClustersResourceV30Impl;
import com.wellerix.api.v31.ClustersResourceV31;
import com.wellerix.cmf.cluster.ClusterPerfInspectorCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.PerfInspectorPingArgs;
import com.wellerix.cmf.service.bdr.BDRLogExpirationCommand;
import com.wellerix.cmf.service.bdr.LogExpireCmdArgs;
import com.google.common.base.Preconditions;

public class ClustersResourceV31Impl
  extends ClustersResourceV30Impl
  implements ClustersResourceV31 {

  protected ClustersResourceV31Impl() {
    super(null);
  }

  public ClustersResourceV31Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ServicesResourceV31Impl getServicesResource(String clusterName) {
    return new ServicesResourceV31Impl(daoFactory, clusterName);
  }

  @Override
  public ApiCommand expireLogs(String clusterName, Long days) {
    // A null day count is replaced by the constant BDRLogExpirationCommand.CM_CONFIGURED before
    // the command arguments are built.
    if (days == null) {
      days = BDRLogExpirationCommand.CM_CONFIGURED;
    }
    // The second argument to LogExpireCmdArgs is always false here.
    return daoFactory.newCommandManager().issueClusterCommand(clusterName,
        CommandPurpose.EXPIRE_LOGS, LogExpireCmdArgs.of(days, false));
  }

  @Override
  public ApiCommand perfInspectorCommand(String clusterName,
      ApiClusterPerfInspectorArgs args) {
    // A null cluster name fails at once with NullPointerException, before any command is issued.
    Preconditions.checkNotNull(clusterName);
    ApiPerfInspectorPingArgs pargs;
    // Default ping arguments are used when the args object is null or carries no ping arguments,
    // so the request body is optional.
    if (args != null && args.getPingArgs() != null) {
      pargs = args.getPingArgs();
    } else {
      pargs = new ApiPerfInspectorPingArgs();
    }
    return daoFactory.newCommandManager().
      issueClusterCommand(
          clusterName,
          "ClusterPerfInspector",
          ClusterPerfInspectorCmdArgs.of(
            PerfInspectorPingArgs.of(pargs.getPingTimeoutSecs(),
                pargs.getPingCount(),
                pargs.getPingPacketSizeBytes()))
            );
  }

}
