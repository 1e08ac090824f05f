/*
 * Walks every cluster's services and, for each SPARK or SPARK_ON_YARN service, rewrites the raw
 * configuration of its gateway roles and gateway role config groups, moving each value stored
 * under an old name in TEMPLATE_NAME_CHANGES to the matching new name. upgrade drives the
 * traversal through the versioned API resources, and getConfigUpdates builds the change list for
 * one role or group from its raw configs. Writes happen only when that list is non-empty, and each
 * is tagged with REV_MSG.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Auto upgrade handler that renames the logging config templates of the
 * Spark gateway role and its role config groups.
 */
@RegisteredVersion("5.7")
public class SparkGatewayLogging57AutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {
  @VisibleForTesting
  static final String REV_MSG = "Update Spark gateway logging configuration";
  @VisibleForTesting
  static final Map<String, String> TEMPLATE_NAME_CHANGES = ImmutableMap.of(
      "spark-conf/log4j.properties_client_config_safety_valve", "log4j_safety_valve",
      "role_config_suppression_spark-conf/log4j.properties_client_config_safety_valve", "role_config_suppression_log4j_safety_valve");

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();

    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();
    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      ServicesResourceV6Impl servicesResource = clustersResource.getServicesResource(cluster.getName());
      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        // Any service of another type is skipped before its roles or groups are read.
        if (!(service.getType().equals("SPARK_ON_YARN") || service.getType().equals("SPARK"))) {
          continue;
        }

        // Role level
        RolesResourceV6Impl rolesResource = servicesResource.getRolesResource(service.getName());
        for (ApiRole role : rolesResource.readRoles("type==GATEWAY")) {
          ApiConfigList updateConfigs = getConfigUpdates(rolesResource.readRoleConfigRaw(role.getName()));
          if (updateConfigs.size() > 0) {
            rolesResource.updateRoleConfigRaw(role.getName() , REV_MSG, updateConfigs);
          }
        }

        // Group level
        RoleConfigGroupsResourceV6Impl rcgResource = servicesResource.getRoleConfigGroupsResource(service.getName());
        for (ApiRoleConfigGroup rcg : rcgResource.readRoleConfigGroups()) {
          // Groups are filtered by role type in code, since readRoleConfigGroups is called without
          // a filter, unlike readRoles above.
          if (!rcg.getRoleType().equals("GATEWAY")) {
            continue;
          }
          ApiConfigList updateConfigs = getConfigUpdates(rcgResource.readConfigRaw(rcg.getName()));
          if (updateConfigs.size() > 0) {
            rcgResource.updateConfigRaw(rcg.getName(), REV_MSG, updateConfigs);
          }
        }
      }
    }
  }

  /**
   * Make configuration updates, return a list of names and values that need to be put.
   */
  private ApiConfigList getConfigUpdates(ApiConfigList existingConfigs) {
    ApiConfigList updateConfigs = new ApiConfigList();
    for (ApiConfig cfg : existingConfigs) {
      String newName = TEMPLATE_NAME_CHANGES.get(cfg.getName());
      if (newName != null) {
        updateConfigs.add(new ApiConfig(newName, cfg.getValue()));
        // Each match adds two entries, the new name with the old value and the old name with null,
        // so one matched config gives a list of size 2.
        updateConfigs.add(new ApiConfig(cfg.getName(), null));
      }
    }
    return updateConfigs;
  }
}
