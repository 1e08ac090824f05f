/*
 * Walks every cluster, then every service in it, and for each service type present in the rename
 * multimap applies those RenameInfo entries whose Release range contains the cluster's parsed CDH
 * version. An entry's inner map under the null key holds service-level renames, while maps keyed
 * by role type apply to each matching role's config group and to that role's own overrides. Every
 * old name found in a raw config leads to one update that writes its value under the new name and
 * sets the old name to null. getRegisteredVersion refuses registration unless the version part at
 * index 1 is null or zero.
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
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.VersionString;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class can be used to rename parameters during the upgrade without
 * users having to re-edit the values. Service configs, role config groups and
 * role overrides holding the old name are moved to the new name.
 *
 * WARN: The rename should be done at the major revision number only.
 */
public abstract class AbstractRenameParamsAutoUpgradeHandler
  extends AbstractApiAutoUpgradeHandler {

  /**
   * This stores information about parameters to be renamed, and the range of
   * CDH versions the rename applies to.
   */
  protected static class RenameInfo {
    /**
     * Outer key is a role type, or null for service-level parameters; each inner map pairs an old
     * parameter name with its new name, and one inner map may hold several such pairs.
     */
    final Map<String, Map<String, String>> roleConfigs;
    /**
     * Cluster versions this entry applies to; upgrade skips the entry for any cluster whose parsed
     * version lies outside it.
     */
    final Range<Release> range;

    /**
     * Uses the shared Range.all() constant, so these renames apply to every cluster version.
     */
    RenameInfo(final Map<String, Map<String, String>> roleConfigs) {
      this.roleConfigs = roleConfigs;
      this.range = AbstractRenameParamsAutoUpgradeHandler.SERVICE_ALL_VERSIONS_RANGE;
    }

    /**
     * Limits the renames to clusters whose version lies in range, e.g. an entry built with
     * Range.atLeast(r) is skipped for clusters older than r.
     */
    RenameInfo(final Map<String, Map<String, String>> roleValue, Range<Release> range) {
      this.roleConfigs = roleValue;
      this.range = range;
    }

    public Range<Release> getRange() {
      return range;
    }

    public Map<String, Map<String, String>> getRoleConfigs() {
      return roleConfigs;
    }
  }

  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractRenameParamsAutoUpgradeHandler.class);
  /**
   * Range.all() contains every Release, so an entry holding it is never skipped on version.
   */
  public static final Range<Release> SERVICE_ALL_VERSIONS_RANGE = Range.all();

  /**
   * Keyed by service type; one type may hold several RenameInfo entries, and each is checked
   * against its own range independently.
   */
  private final Multimap<String, RenameInfo> configsToRename;
  /**
   * Returned unchanged as the revision message of every config update this handler sends.
   */
  private final String revMsg;

  public AbstractRenameParamsAutoUpgradeHandler(Multimap<String, RenameInfo> configsToRename,
                                                String revMsg) {
    this.configsToRename = configsToRename;
    this.revMsg = revMsg;
  }

  @Override
  public VersionString getRegisteredVersion() {
    VersionString version = super.getRegisteredVersion();
    // The part at index 1 must be null or 0: a registered version whose part there is 3 makes
    // checkState throw IllegalStateException, while one with 0 or no such part is returned
    // unchanged.
    Integer minor = version.getNthPartNumeric(1);
    Preconditions.checkState(minor == null || minor == 0,
        "Renames should not be registered for minor releases");
    return version;
  }

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return revMsg;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();
    // Fetched once and passed to every update made during this run.
    String revisionMessage = getRevisionMessage(api);

    // Get the service configs, role config groups for each service in each
    // cluster.
    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      // Parsed once per cluster and then compared against the range of each RenameInfo of each
      // service in it.
      Release cdhVersion = Release.parse("CDH", cluster.getFullVersion());
      // Iterate over all the services in the cluster
      ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());
      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        String serviceType = service.getType();
        if (!configsToRename.containsKey(serviceType)) {
          // Nothing to do for this service
          continue;
        }
        Collection<RenameInfo> renameInfos = configsToRename.get(serviceType);
        for (RenameInfo renameInfo : renameInfos) {
          if (!renameInfo.getRange().contains(cdhVersion)) {
            // Nothing to rename for this CDH version
            continue;
          }

          // Locate the service config to rename
          Map<String, String> serviceConfigs = renameInfo.getRoleConfigs().get(null);
          // Only a null-keyed inner map carries service-level renames; without one, only the
          // role-level renames below run.
          if (serviceConfigs != null) {
            // The raw service config is read once per RenameInfo; each old name found in it then
            // triggers its own update, and this snapshot is not re-read between those updates.
            ApiServiceConfig apiServiceConfig = servicesResource.readServiceConfigRaw(service.getName());
            String serviceName = service.getName();
            for (String oldTemplateName : serviceConfigs.keySet()) {
              ApiConfig configToChangeService =
                  UpgradeUtils.getConfigFromList(apiServiceConfig, oldTemplateName);
              // Names absent from the raw config are skipped, so nothing is written under the new
              // name when the old one was never set.
              if (configToChangeService != null) {
                String newTemplateName = serviceConfigs.get(oldTemplateName);
                processServiceConfigRename(servicesResource,
                    serviceName, oldTemplateName, newTemplateName, configToChangeService.getValue(), revisionMessage);
              }
            }
          }

          // Iterate over the role groups/overrides of each role in the service.
          RoleConfigGroupsResourceV6Impl rcgResource =
              servicesResource.getRoleConfigGroupsResource(service.getName());
          RolesResourceV6Impl rolesResource =
              servicesResource.getRolesResource(service.getName());
          if (rolesResource == null || rcgResource == null) {
            // Service does not support role config groups and hence does
            // not support role overrides either.
            continue;
          }

          for (ApiRole role : rolesResource.readRoles()) {
            // The group name comes from the role, so roles sharing one group each cause a separate
            // read of that group's raw config below.
            String rcgName = role.getRoleConfigGroupRef().getRoleConfigGroupName();

            // A role can have multiple old to new config replacements.
            Map<String, String> roleCfgToUpdate = renameInfo.getRoleConfigs().get(role.getType());
            // Roles whose type has no entry in this RenameInfo are left alone.
            if (roleCfgToUpdate == null) {
              continue;
            }

            // Group config and role overrides are read separately, so an old name set in both
            // places is renamed in each, carrying each place's own value.
            ApiConfigList rawGroupConfigs = rcgResource.readConfigRaw(rcgName);
            ApiConfigList rawRoleConfigs = rolesResource.readRoleConfigRaw(role.getName());
            for (String oldTemplateName : roleCfgToUpdate.keySet()) {
              String newTemplateName = roleCfgToUpdate.get(oldTemplateName);
              ApiConfig configToChangeRcg =
                  UpgradeUtils.getConfigFromList(rawGroupConfigs, oldTemplateName);
              if (configToChangeRcg != null) {
                processRoleConfigGroupRename(rcgResource,
                    rcgName, oldTemplateName, newTemplateName, configToChangeRcg.getValue(), revisionMessage);
              }

              ApiConfig configToChangeRole =
                  UpgradeUtils.getConfigFromList(rawRoleConfigs, oldTemplateName);
              if (configToChangeRole != null) {
                processRoleConfigOverrideRename(rolesResource,
                    role.getName(), oldTemplateName, newTemplateName, configToChangeRole.getValue(), revisionMessage);
              }
            }
          }
        }
      }
    }
  }

  private void processServiceConfigRename(ServicesResourceV6Impl servicesResource,
                                        String entityName,
                                        String oldConfigName,
                                        String newConfigName,
                                        String value,
                                        String revisionMessage) {
    // The value itself is not checked, so a null value found in the raw config is passed through
    // as is.
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(servicesResource);
    Preconditions.checkNotNull(oldConfigName);
    Preconditions.checkNotNull(newConfigName);
    Preconditions.checkNotNull(revisionMessage);
    // An identical old and new name is rejected with IllegalArgumentException before any update is
    // sent.
    Preconditions.checkArgument(newConfigName.equals(oldConfigName) == false);
    ApiServiceConfig cfg = new ApiServiceConfig();
    // Both entries go in one list, so the new name gains the value and the old name is set to null
    // in a single update call.
    cfg.add(new ApiConfig(newConfigName, value));
    cfg.add(new ApiConfig(oldConfigName, null));
    LOG.info("Updating service " + entityName + " renaming " + oldConfigName + " configuration to " + newConfigName);
    servicesResource.updateServiceConfigRaw(entityName, revisionMessage, cfg);
  }

  private void processRoleConfigGroupRename(RoleConfigGroupsResourceV6Impl rcgResource,
                                        String entityName,
                                        String oldConfigName,
                                        String newConfigName,
                                        String value,
                                        String revisionMessage) {
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(oldConfigName);
    Preconditions.checkNotNull(rcgResource);
    Preconditions.checkNotNull(newConfigName);
    Preconditions.checkNotNull(revisionMessage);
    // Same two-entry update as the service case, sent to the role config group named by
    // entityName.
    ApiConfigList cfg = new ApiConfigList();
    cfg.add(new ApiConfig(newConfigName, value));
    cfg.add(new ApiConfig(oldConfigName, null));
    LOG.info("Updating role config group " + entityName + " renaming " + oldConfigName + " configuration to " + newConfigName);
    rcgResource.updateConfigRaw(entityName, revisionMessage, cfg);
  }

  private void processRoleConfigOverrideRename(RolesResourceV6Impl rolesResource,
                                               String entityName,
                                               String oldConfigName,
                                               String newConfigName,
                                               String value,
                                               String revisionMessage) {
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(oldConfigName);
    Preconditions.checkNotNull(rolesResource);
    Preconditions.checkNotNull(newConfigName);
    Preconditions.checkNotNull(revisionMessage);
    // Same two-entry update, sent to the override list of the single role named by entityName.
    ApiConfigList cfg = new ApiConfigList();
    cfg.add(new ApiConfig(newConfigName, value));
    cfg.add(new ApiConfig(oldConfigName, null));
    LOG.info("Updating role override " + entityName + " renaming " + oldConfigName + " configuration to " + newConfigName);
    rolesResource.updateRoleConfigRaw(entityName, revisionMessage, cfg);
  }
}
