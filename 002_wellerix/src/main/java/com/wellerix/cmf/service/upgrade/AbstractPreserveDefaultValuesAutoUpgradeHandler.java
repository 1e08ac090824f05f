/*
 * Auto upgrade handler that pins configuration values still left at their defaults by writing
 * explicit values across every cluster through the version 6 API. The constructor's multimap maps
 * a service type to DefaultValueInfo rules. Each rule holds a release range and a map from role
 * type to config names and values, with the null key holding service-level configs. upgrade walks
 * clusters, then services, then matching rules, then service configs and each role's config group,
 * and writes a value only where the raw config list has no entry for that name. Each write carries
 * the revision message given to the constructor.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class
      AbstractPreserveDefaultValuesAutoUpgradeHandler extends       AbstractApiAutoUpgradeHandler {

  private static final Logger LOG = LoggerFactory.getLogger(
      AbstractPreserveDefaultValuesAutoUpgradeHandler.class);

  /**
   * One preservation rule. The one-argument constructor applies it to every release by using the
   * unbounded range.
   */
  protected static class DefaultValueInfo {
    final Range<Release> range;
    final Map<String, Map<String, Object>> roleValue;

    DefaultValueInfo(Map<String, Map<String, Object>> roleValue) {
      this.roleValue = roleValue;
      this.range = SERVICE_ALL_VERSIONS_RANGE;
    }

    DefaultValueInfo(Map<String, Map<String, Object>> roleValue,
                     Range<Release> range) {
      this.roleValue = roleValue;
      this.range = range;
    }

    public Range<Release> getRange() {
      return range;
    }

    public Map<String, Map<String, Object>> getRoleValue() {
      return roleValue;
    }
  }

  /**
   * Range.all() contains every Release, so rules built with it never skip a cluster for its
   * version.
   */
  public static final Range<Release> SERVICE_ALL_VERSIONS_RANGE = Range.all();

  private final Multimap<String, DefaultValueInfo> configPropertiesToPreserve;
  private final String revMsg;

  public AbstractPreserveDefaultValuesAutoUpgradeHandler(
      Multimap<String, DefaultValueInfo> configPropertiesToPreserve,
      String revMsg) {

    this.configPropertiesToPreserve = configPropertiesToPreserve;
    this.revMsg = revMsg;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();

    String revisionMessage = getRevisionMessage(api);

    for (ApiCluster cluster : clustersResource
        .readClusters(DataView.SUMMARY)) {
      // The cluster's full version is prefixed with "CDH " to form the Release tested against each
      // rule's range, so a full version "5.16.2" is parsed as "CDH 5.16.2".
      Release cdhVersion = Release
          .parse("CDH " + cluster.getFullVersion());

      ServicesResourceV6Impl servicesResource = clustersResource
          .getServicesResource(cluster.getName());

      for (ApiService service : servicesResource
          .readServices(DataView.SUMMARY)) {
        String serviceType = service.getType();
        // Service types with no rules are skipped before any configuration is read.
        if (!configPropertiesToPreserve.containsKey(serviceType)) {
          continue;
        }

        Collection<DefaultValueInfo> defaultValueInfos =
            configPropertiesToPreserve.get(serviceType);
        for (DefaultValueInfo defaultValueInfo : defaultValueInfos) {
          if (!defaultValueInfo.getRange().contains(cdhVersion)) {
            // continue when cdh version is not in the range
            continue;
          }

          // The null key holds service-level configs, kept apart from the role-type keys that
          // drive the role loop below.
          Map<String, Object> serviceConfigs =
              defaultValueInfo.getRoleValue().get(null);
          if (serviceConfigs != null) {
            ApiServiceConfig apiServiceConfig =
                servicesResource.readServiceConfigRaw(service.getName());

            String serviceName = service.getName();
            for (String templateName : serviceConfigs.keySet()) {
              // skip this config if it has a non-default value
              ApiConfig configToChangeService =
                  UpgradeUtils.getConfigFromList(apiServiceConfig, templateName);

              Object newValue = serviceConfigs.get(templateName);
              // Having no entry in the raw service config is taken to mean the value is still the
              // default, so the rule's value is written. An existing entry is left alone whatever
              // its value.
              if (configToChangeService == null) {
                processServiceConfigUpdate(serviceName, templateName,
                    servicesResource, String.valueOf(newValue), revisionMessage);
              }
            }
          }

          RoleConfigGroupsResourceV6Impl rcgResource =
              servicesResource.getRoleConfigGroupsResource(service.getName());

          RolesResourceV6Impl rolesResource =
              servicesResource.getRolesResource(service.getName());

          // Service-level configs have already been handled at this point, so a missing resource
          // skips only the role handling for this rule.
          if (rolesResource == null || rcgResource == null) {
            continue;
          }
          for (ApiRole role : rolesResource.readRoles()) {
            // Writes go to the role's config group, not to the role itself, so every role sharing
            // that group gets the written value.
            String rcgName = role.getRoleConfigGroupRef().getRoleConfigGroupName();

            Map<String, Object> roleCfgToUpdate =
                defaultValueInfo.getRoleValue().get(role.getType());
            if (roleCfgToUpdate == null) {
              continue;
            }
            ApiConfigList rawGroupConfigs = rcgResource.readConfigRaw(rcgName);

            for (String templateName : roleCfgToUpdate.keySet()) {
              ApiConfig configToChangeRcg =
                  UpgradeUtils.getConfigFromList(rawGroupConfigs, templateName);
              Object newValue = roleCfgToUpdate.get(templateName);

              ApiConfigList rawRoleConfigs =
                  rolesResource.readRoleConfigRaw(role.getName());

              // A write needs both no group-level entry and approval from shouldPreserve; the
              // role's own raw configs reach only that hook.
              if (configToChangeRcg == null && shouldPreserve(templateName, cluster,
                  service, role, rawGroupConfigs, rawRoleConfigs)) {
                processRoleConfigGroupUpdate(rcgName, templateName, rcgResource,
                    String.valueOf(newValue), revisionMessage);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Hook that lets subclasses veto preserving a role config based on the cluster, service, role,
   * or its group and role configs. The default approves every candidate.
   */
  protected boolean shouldPreserve(String templateName, ApiCluster cluster,
      ApiService service, ApiRole role, ApiConfigList groupConfigs,
      ApiConfigList roleConfigs) {
    // By default we don't take these parameters into consideration when deciding
    // to preserve values or not.
    return true;
  }

  private void processRoleConfigGroupUpdate(String entityName, String configName,
      RoleConfigGroupsResourceV6Impl rcgResource, String newValue,
      String revisionMessage) {

    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(configName);
    Preconditions.checkNotNull(rcgResource);
    Preconditions.checkNotNull(newValue);
    Preconditions.checkNotNull(revisionMessage);

    // Each config is sent in its own single-entry update carrying the revision message.
    ApiConfigList updatedConfig = new ApiConfigList();
    updatedConfig.add(new ApiConfig(configName, newValue));
    LOG.info("Updating role config group " + entityName + " with "
        + configName + " configuration from (default_value) to " + newValue);
    rcgResource.updateConfigRaw(entityName, revisionMessage, updatedConfig);
  }

  private void processServiceConfigUpdate(String entityName, String configName,
      ServicesResourceV6Impl servicesResource, String newValue,
      String revisionMessage) {

    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(configName);
    Preconditions.checkNotNull(servicesResource);
    Preconditions.checkNotNull(newValue);
    Preconditions.checkNotNull(revisionMessage);

    ApiServiceConfig updatedConfig = new ApiServiceConfig();
    updatedConfig.add(new ApiConfig(configName, newValue));
    LOG.info("Updating service " + entityName + " with "
        + configName + " configuration from (default_value) to " + newValue);
    servicesResource.updateServiceConfigRaw(entityName, revisionMessage,
        updatedConfig);
  }

  /**
   * Returns the constructor's message and ignores the API argument, so every write in a run shares
   * one revision message.
   */
  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return revMsg;
  }
}
