/*
 * Raises the Sentry Server Java heap across every cluster. Each cluster's services are read, and
 * only SENTRY services are kept. For each, the SENTRY_SERVER role config groups are rewritten
 * first and then the SENTRY_SERVER roles. Both passes go through getUpdate, which borrows the
 * parse-and-compare rule and the 256 MB floor from the management handler, so both 5.5 handlers
 * apply the same threshold.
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
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

/**
 * Raises the Java heap of the Sentry Server roles of every cluster, and of their role config
 * groups, to at least 256 MB. It changes only parseable values below that.
 */
@RegisteredVersion("5.5")
public class MinJavaHeapAutoUpgradeHandler55 extends AbstractApiAutoUpgradeHandler {

  /**
   * Shared with the management handler so both 5.5 heap upgrades record the same revision message.
   */
  @VisibleForTesting
  static final String REV_MSG = MgmtCm55MinJavaHeapAutoUpgradeHandler.REV_MSG;

  private static final String SERVICE_TYPE = "SENTRY";
  private static final String ROLE_TYPE = "SENTRY_SERVER";
  @VisibleForTesting
  static final String HEAPSIZE_TEMPLATE_NAME = "sentry_server_java_heapsize";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    ClustersResourceV6Impl clustersResource = api.getRootV6().getClustersResource();
    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());
      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        if (!SERVICE_TYPE.equals(service.getType())) {
          continue;
        }
        RoleConfigGroupsResourceV6Impl rcgResource =
            servicesResource.getRoleConfigGroupsResource(service.getName());
        for (ApiRoleConfigGroup rcg : rcgResource.readRoleConfigGroups()) {
          if (!ROLE_TYPE.equals(rcg.getRoleType())) {
            continue;
          }
          ApiConfigList update = getUpdate(rcgResource.readConfigRaw(rcg.getName()));
          if (update != null) {
            rcgResource.updateConfigRaw(rcg.getName(), REV_MSG, update);
          }
        }

        RolesResourceV6Impl rolesResource = servicesResource.getRolesResource(service.getName());
        // The type filter is passed to readRoles, so unlike the role config group loop this one
        // has no type check of its own.
        for (ApiRole role : rolesResource.readRoles("type==" + ROLE_TYPE)) {
          ApiConfigList update = getUpdate(rolesResource.readRoleConfigRaw(role.getName()));
          if (update != null) {
            rolesResource.updateRoleConfigRaw(role.getName(), REV_MSG, update);
          }
        }
      }
    }
  }

  /**
   * @return the update that sets the heap size to 256 MB, or null if the configs hold no heap size
   *     below that
   */
  private static ApiConfigList getUpdate(ApiConfigList configs) {
    for (ApiConfig cfg : configs) {
      // A null or non-numeric value such as "1g" fails Long.parseLong, so isBelowMinHeap logs a
      // warning and returns false and the config is kept. For example, "134217728" (128 MB) is
      // below 268435456 and gets replaced.
      if (HEAPSIZE_TEMPLATE_NAME.equals(cfg.getName())
          && MgmtCm55MinJavaHeapAutoUpgradeHandler.isBelowMinHeap(cfg.getValue())) {
        ApiConfigList update = new ApiConfigList();
        update.add(new ApiConfig(HEAPSIZE_TEMPLATE_NAME,
            Long.toString(MgmtCm55MinJavaHeapAutoUpgradeHandler.MIN_HEAP)));
        // Returns on the first match, so the update holds at most one config.
        return update;
      }
    }
    return null;
  }
}
