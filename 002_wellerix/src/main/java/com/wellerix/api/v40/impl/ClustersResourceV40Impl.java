/*
 * Adds v40 cluster operations on top of the v33 cluster resource, reaching managers through the
 * inherited daoFactory. Host listing picks an unfiltered or a config-filtered query, client-config
 * deployment issues a cluster command, and upgrade domains are read from the cluster manager.
 */
package com.wellerix.api.v40.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHdfsUpgradeDomainList;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.v33.impl.ClustersResourceV33Impl;
import com.wellerix.api.v40.ClustersResourceV40;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;

/**
 * Implementation for ClustersResourceV40.
 */
public class ClustersResourceV40Impl extends ClustersResourceV33Impl
    implements ClustersResourceV40 {

  @SuppressWarnings("unused")
  protected ClustersResourceV40Impl() {
    super(null);
  }

  public ClustersResourceV40Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  public ApiHostRefList listHosts(String clusterName, String configName, String configValue) {
    // A null configName selects the plain listing and configValue is ignored; any non-null name
    // passes both values to the filtered overload, even when configValue is null.
    if (configName == null) {
      return daoFactory.newClusterManager().listHosts(clusterName);
    } else {
      return daoFactory.newClusterManager().listHosts(clusterName, configName, configValue);
    }
  }

  public ApiCommand deployClientConfigsAndRefresh(String clusterName) {
    return daoFactory.newCommandManager()
            .issueClusterCommand(clusterName, CommandPurpose.DEPLOY_CC_AND_REFRESH, BasicCmdArgs.of());
  }

  @Override
  public ApiHdfsUpgradeDomainList listUpgradeDomains(String clusterName) {
    return daoFactory.newClusterManager().listUpgradeDomains(clusterName);
  }

}
