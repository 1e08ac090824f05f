/*
 * Sets the Catalog Server Java heap size for Impala during upgrade, unless a group already sets it
 * explicitly. upgrade walks every cluster and every IMPALA service in it, finds that service's
 * single CATALOGSERVER role, and reads the total physical memory of that role's host. It then
 * computes one update for each CATALOGSERVER role config group through getConfigUpdates and writes
 * it. getConfigUpdates returns an empty list when hasHeapSizeOverride finds the key already
 * present, and otherwise a single entry of min(32 GiB, memory / 4) bytes. A service is skipped if
 * it has no catalog role or its host reports no memory.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v2.HostsResourceV2;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import javax.annotation.Nonnull;

@RegisteredVersion("5.8.1")
public class ImpalaCatalogJvmHeapAutoUpgradeHandler581 extends AbstractApiAutoUpgradeHandler {

  /**
   * Revision message attached to every raw config write made by this handler.
   */
  @VisibleForTesting
  static final String REV_MSG = "Updated Catalog Server Java heap configuration.";


  /**
   * Config key that is both checked for an existing value and written with the computed heap size
   * in bytes.
   */
  @VisibleForTesting
  static final String CATALOG_SERVER_JAVA_HEAPSIZE_TEMPLATE_NAME = "catalogd_embedded_jvm_heapsize";

  private static final String SERVICE_TYPE = "IMPALA";
  private static final String ROLE_TYPE = "CATALOGSERVER";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    // We need to iterate over all Impala services, and find the Catalog Server role instances;
    // then find the host on which they're running, and get the host memory.
    // Set CATALOG_SERVER_JAVA_HEAPSIZE_TEMPLATE_NAME to be min(32GB, physical.memory / 4).
    final RootResourceV6Impl apiRoot = api.getRootV6();
    final ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();
    final HostsResourceV2 hostsResource = apiRoot.getHostsResource();

    // Only cluster and service names and types are used, so the summary view is enough.
    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      final ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());
      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        if (!service.getType().equals(SERVICE_TYPE)) {
          continue;
        }

        final RolesResourceV6Impl rolesResource = servicesResource.getRolesResource(service.getName());
        // The role filter is a query string, so only CATALOGSERVER roles come back, for example
        // "type==CATALOGSERVER".
        ApiRoleList csRoleList = rolesResource.readRoles("type==" + ROLE_TYPE);
        if (csRoleList.getRoles().isEmpty()) {
          continue;
        }
        // we must be in an invalid AbstractUpgradeHandler model state otherwise
        ApiRole csRole = Iterables.getOnlyElement(csRoleList);

        // getOnlyElement above throws IllegalArgumentException when a service has more than one
        // catalog role, which aborts the upgrade; with exactly one role, its host supplies the
        // memory figure.
        ApiHost apiHost = hostsResource.readHost(csRole.getHostRef().getHostId());
        Long physMemory = apiHost.getTotalPhysMemBytes();
        // A host without a memory reading leaves this whole service unchanged, because no heap
        // size can be derived.
        if (physMemory == null) {
          continue;
        }

        final RoleConfigGroupsResourceV6Impl rcgResource =
            servicesResource.getRoleConfigGroupsResource(service.getName());
        // Every CATALOGSERVER group of the service receives the same size, taken from the one
        // catalog role's host.
        for (ApiRoleConfigGroup rcg : rcgResource.readRoleConfigGroups()) {
          if (!rcg.getRoleType().equals(ROLE_TYPE)) {
            continue;
          }
          ApiConfigList rcgRawConfigs = rcgResource.readConfigRaw(rcg.getName());
          ApiConfigList updateConfigs = getConfigUpdates(rcgRawConfigs, physMemory);
          // An empty list means the group already had the key, so no write happens and no revision
          // is recorded for it.
          if (updateConfigs.size() > 0) {
            rcgResource.updateConfigRaw(rcg.getName(), REV_MSG, updateConfigs);
          }
        }
      }
    }
  }

  /**
   * Returns true when any entry carries the heap key, whatever its value, so any existing value is
   * left alone.
   */
  private boolean hasHeapSizeOverride(ApiConfigList existingConfigs) {
    for (ApiConfig cfg : existingConfigs) {
      if (CATALOG_SERVER_JAVA_HEAPSIZE_TEMPLATE_NAME.equals(cfg.getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Calculate the updated config values for Impala role for the given existing
   * configs.
   *
   * @param existingConfigs Impala led config values
   * @param physMemory the size of the host physical memory
   * @return set of configs that need updated
   */
  @Nonnull
  private ApiConfigList getConfigUpdates(ApiConfigList existingConfigs, long physMemory) {
    // A zero or negative memory figure throws IllegalArgumentException and aborts the upgrade
    // rather than writing a zero heap.
    Preconditions.checkArgument(physMemory > 0);
    final ApiConfigList updateConfigs = new ApiConfigList();

    if (!hasHeapSizeOverride(existingConfigs)) {
      // setting to min(32GB, physical.memory / 4)
      long heapSize = Math.min(32L * (1 << 30), physMemory / 4);
      // 32L makes the product a long, giving 34359738368. A 64 GiB host gets 17179869184 (16 GiB).
      // A 256 GiB host would get 64 GiB, so it is capped at 34359738368. The value is stored as a
      // decimal string of bytes.
      updateConfigs.add(new ApiConfig(CATALOG_SERVER_JAVA_HEAPSIZE_TEMPLATE_NAME, Long.toString(heapSize)));
    }

    return updateConfigs;
  }
}
