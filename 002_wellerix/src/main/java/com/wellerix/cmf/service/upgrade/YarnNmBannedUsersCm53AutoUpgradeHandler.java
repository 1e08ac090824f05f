/*
 * An automatic upgrade run through the v6 API. It walks every cluster, then its services, keeping
 * only those of type YARN, then their role config groups, keeping only those of role type
 * NODEMANAGER. It writes the same one-entry config list to each such group under one revision
 * message, replacing any value already set there.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

/**
 * Adds container_executor_banned_users=mapred,hdfs,bin to all NM role
 * config groups
 */
@RegisteredVersion("5.3")
public class YarnNmBannedUsersCm53AutoUpgradeHandler
    extends AbstractApiAutoUpgradeHandler {
  @VisibleForTesting
  static final String BANNED_USERS_TEMPLATE_NAME =
      "container_executor_banned_users";

  @VisibleForTesting
  static final String BANNED_USERS_CDH_DEFAULT = "mapred,hdfs,bin";

  /**
   * The commas are widened for display, giving "Set container_executor_banned_users to: mapred,
   * hdfs, bin".
   */
  @VisibleForTesting
  static final String REV_MSG =
      "Set " + BANNED_USERS_TEMPLATE_NAME + " to: " +
      BANNED_USERS_CDH_DEFAULT.replaceAll(",", ", ");

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();

    // Built once and reused for every group, since each gets the same single setting.
    ApiConfigList newCfgs = new ApiConfigList();
    newCfgs.add(new ApiConfig(BANNED_USERS_TEMPLATE_NAME,
        BANNED_USERS_CDH_DEFAULT));

    // Clusters and services are read in the summary view; only their names and types are used
    // below.
    for (ApiCluster cluster : clustersResource
        .readClusters(DataView.SUMMARY)) {
      ServicesResourceV6Impl servicesResource =
          clustersResource
            .getServicesResource(cluster.getName());

      for (ApiService service : servicesResource
          .readServices(DataView.SUMMARY)) {
        if (!"YARN".equals(service.getType())) {
          continue; // not MR2 service, skip
        }
        RoleConfigGroupsResourceV6Impl rcgResource =
            servicesResource
              .getRoleConfigGroupsResource(service.getName());

        // Every NodeManager group is written, whether or not it already holds a value.
        for (ApiRoleConfigGroup rcg : rcgResource.readRoleConfigGroups()) {
          if (!"NODEMANAGER".equals(rcg.getRoleType())) {
            continue;
          }
          // set the banned users on this NodeManager role config group
          rcgResource.updateConfigRaw(rcg.getName(), REV_MSG, newCfgs);
        }
      }
    }
  }
}
