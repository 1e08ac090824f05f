/*
 * Handles version 32 cluster requests. It lists clusters filtered by type, issues the auto-TLS
 * services command against one named cluster, and hands out version 32 services sub-resources.
 * Each call obtains a fresh manager from the inherited daoFactory.
 */
package com.wellerix.api.v32.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiClusterFilterType;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v31.impl.ClustersResourceV31Impl;
import com.wellerix.api.v32.ClustersResourceV32;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;

public class ClustersResourceV32Impl extends ClustersResourceV31Impl
  implements ClustersResourceV32 {

  protected ClustersResourceV32Impl() {
    super(null);
  }

  public ClustersResourceV32Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ApiClusterList readClusters(DataView view, ApiClusterFilterType clusterType) {
    // Both the view and the filter type go straight to the cluster manager, which does the
    // filtering.
    return daoFactory.newClusterManager().listClusters(view, clusterType);
  }

  @Override
  public ApiCommand configureAutoTlsServicesCommand(String clusterName) {
    // This is a cluster-scoped command with empty basic arguments. The target is identified only
    // by clusterName.
    return daoFactory.newCommandManager().issueClusterCommand(clusterName,
        CommandPurpose.CONFIGURE_AUTO_TLS_SERVICES, BasicCmdArgs.of());
  }

  @Override
  public ServicesResourceV32Impl getServicesResource(String clusterName) {
    // Returns a new sub-resource on each call, bound to this factory and the given cluster name.
    return new ServicesResourceV32Impl(daoFactory, clusterName);
  }
}
