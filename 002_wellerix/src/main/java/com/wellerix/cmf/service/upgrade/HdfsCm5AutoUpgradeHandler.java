/*
 * Moves the quorum journal name from HDFS service configs down to each NameNode role. The upgrade
 * walks every cluster and every HDFS service and reads its raw service config. If the parameter is
 * explicitly set, its value is written to every NAMENODE role and the service-level value is then
 * cleared. Each write uses REV_MSG as its revision message.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

/**
 * Migrates the value of the dfs_namenode_quorum_journal_name parameter from
 * the HDFS service level to the NameNode roles. The service level value is
 * then returned to the default (equivalent to an unset parameter).
 */
@RegisteredVersion("5.0")
public class HdfsCm5AutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {

  @VisibleForTesting
  static final String TEMPLATE_NAME = "dfs_namenode_quorum_journal_name";

  @VisibleForTesting
  static final String REV_MSG = "Migrated QJ name from service to " +
      "NameNode level";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();

    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());

      for (ApiService service : servicesResource.readServices(
          DataView.SUMMARY)) {
        if (!service.getType().equals("HDFS")) {
          continue;
        }

        ApiServiceConfig hdfsConfigs =
            servicesResource.readServiceConfigRaw(service.getName());

        // The first config with a matching name is taken, and a service without one is left
        // untouched.
        ApiConfig oldQjNameConfig = null;
        for (ApiConfig cfg : hdfsConfigs.getConfigs()) {
          if (TEMPLATE_NAME.equals(cfg.getName())) {
            oldQjNameConfig = cfg;
            break;
          }
        }
        if (oldQjNameConfig != null) {
          String oldValue = oldQjNameConfig.getValue();
          // One config list is built per service and reused for every NameNode role, so all of
          // them receive the identical value.
          ApiConfigList nnConfigs = new ApiConfigList();
          nnConfigs.add(new ApiConfig(TEMPLATE_NAME, oldValue));
          RolesResourceV6Impl rolesResource =
              servicesResource.getRolesResource(service.getName());
          // Only roles of type NAMENODE are updated. If a service has several NameNodes, each one
          // gets its own role-level copy.
          for (ApiRole role : rolesResource.readRoles()) {
            if (role.getType().equals("NAMENODE")) {
              rolesResource.updateRoleConfigRaw(role.getName(), REV_MSG,
                  nnConfigs);
            }
          }
          // The service-level value is cleared only after the role loop has copied it. Clearing it
          // first would lose the value before the roles receive it.
          ApiServiceConfig newHdfsConfigs = new ApiServiceConfig();
          // Sending null unsets the parameter at service level rather than storing an empty name.
          newHdfsConfigs.add(new ApiConfig(TEMPLATE_NAME, null));
          servicesResource.updateServiceConfigRaw(service.getName(), REV_MSG,
              newHdfsConfigs);
        }
      }
    }
  }
}
