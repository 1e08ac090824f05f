/*
 * Copies each Oozie service's Hue proxy-user groups and hosts settings into Oozie safety-valve XML
 * when they differ from the cluster's HDFS values. For each cluster, upgrade first reads the raw
 * config of the first HDFS service found. It then compares the HDFS values from getProxyCfg with
 * each OOZIE service's values from getExistingProxyCfg. Each differing setting becomes a property
 * block from getSafetyValve, and the blocks are joined by newlines. The result is appended to the
 * safety valve of each role that already has one, and to that of every role config group, which
 * gets one created if it is missing.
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
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Upgrade handler that updates the Hue proxy user configuration.
 */
@RegisteredVersion("5.2")
public class OozieHueProxyUserAutoUpgradeHandler
  extends AbstractApiAutoUpgradeHandler {
  
  @VisibleForTesting
  static final String REV_MSG = "Centralized Oozie's Hue proxy user in HDFS.";
  
  @VisibleForTesting
  static final String HUE_GROUPS = "hue_proxy_user_groups_list";
  
  @VisibleForTesting
  static final String HUE_HOSTS = "hue_proxy_user_hosts_list";
  
  @VisibleForTesting
  static final String OOZIE_SAFETY_VALVE = "oozie_config_safety_valve";
  
  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }
  
  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource =
      apiRoot.getClustersResource();
    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());
      
      // Find the HDFS configuration of Hue settings.
      ApiServiceConfig hdfsConfigs = null;
      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        if (service.getType().equals("HDFS")) {
          hdfsConfigs = servicesResource.readServiceConfigRaw(service.getName());
          break;
        }
      }
      
      // Compare the Hue proxy user settings of each Oozie service
      // with those of HDFS.
      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        if (!"OOZIE".equals(service.getType())) {
          continue;
        }
        
        
        RolesResourceV6Impl rolesResource =
            servicesResource.getRolesResource(service.getName());
        RoleConfigGroupsResourceV6Impl rcgResource =
            servicesResource.getRoleConfigGroupsResource(service.getName());
          
        // Both lookups default to "*" when the setting is not stored, so a setting absent on both
        // sides counts as equal and produces no block.
        String hdfsHueGroups = getProxyCfg(HUE_GROUPS, hdfsConfigs);
        String hdfsHueHosts = getProxyCfg(HUE_HOSTS, hdfsConfigs);
        String oozieHueGroups = getExistingProxyCfg(service, HUE_GROUPS, rolesResource, rcgResource);
        String oozieHueHosts = getExistingProxyCfg(service, HUE_HOSTS, rolesResource, rcgResource);
        
        // Now append safety valve values as required.
        List<String> updateValues = Lists.newArrayList();
        if (!Objects.equal(hdfsHueGroups, oozieHueGroups)) {
          updateValues.add(getSafetyValve("groups", oozieHueGroups));
        }
        if (!Objects.equal(hdfsHueHosts, oozieHueHosts)) {
          updateValues.add(getSafetyValve("hosts", oozieHueHosts));
        }
        if (updateValues.isEmpty()) {
          continue;
        }
        // Example: if only hosts differ and Oozie's hosts value is "h1,h2", the append is one
        // property block named oozie.service.ProxyUserService.proxyuser.hue.hosts with value
        // h1,h2.
        String safetyValveAppend = Joiner.on('\n').join(updateValues);
        
        // Update all role safety valves.
        for (ApiRole r : rolesResource.readRoles()) {
          String existing = null;
          for (ApiConfig cfg : rolesResource.readRoleConfigRaw(r.getName())) {
            if (OOZIE_SAFETY_VALVE.equals(cfg.getName())) {
              existing = cfg.getValue();
              break;
            }
          }
          if (existing != null) {
            ApiConfigList newCfgs = new ApiConfigList();
            newCfgs.add(new ApiConfig(OOZIE_SAFETY_VALVE,
                existing + "\n" + safetyValveAppend));
            rolesResource.updateRoleConfigRaw(r.getName(), REV_MSG, newCfgs);
          }
        }
        
        // Unlike the role loop, every group is written: an absent valve is treated as empty, so
        // that group's valve becomes just the appended blocks.
        for (ApiRoleConfigGroup rcg : rcgResource.readRoleConfigGroups()) {
          String existing = null;
          for (ApiConfig cfg : rcgResource.readConfigRaw(rcg.getName())) {
            if (OOZIE_SAFETY_VALVE.equals(cfg.getName())) {
              existing = cfg.getValue();
              break;
            }
          }
          if (existing != null) {
            existing = existing + "\n";
          } else {
            existing = "";
          }
          ApiConfigList newCfgs = new ApiConfigList();
          newCfgs.add(new ApiConfig(OOZIE_SAFETY_VALVE, existing + safetyValveAppend));
          rcgResource.updateConfigRaw(rcg.getName(), REV_MSG, newCfgs);
        }
      }
    }
  }
  
  /**
   * Scans roles in list order, checking each role's own raw config before its group's config, and
   * returns the first value found; "*" comes back when no role or group stores the setting.
   */
  @VisibleForTesting
  String getExistingProxyCfg(ApiService oozie, String templateName,
      RolesResourceV6Impl rolesResource,
      RoleConfigGroupsResourceV6Impl rcgResource)  {
    for (ApiRole r : rolesResource.readRoles()) {
      for (ApiConfig cfg : rolesResource.readRoleConfigRaw(r.getName())) {
        if (templateName.equals(cfg.getName())) {
          return cfg.getValue();
        }
      }
      for (ApiConfig cfg : rcgResource.readConfigRaw(
          r.getRoleConfigGroupRef().getRoleConfigGroupName())) {
        if (templateName.equals(cfg.getName())) {
          return cfg.getValue();
        }
      }
    }
    return "*";
  }
  
  @VisibleForTesting
  String getSafetyValve(String pType, String value) {
    return "<property>\n" +
      "  <name>" + String.format("oozie.service.ProxyUserService.proxyuser.hue.%s", pType) +
        "</name>\n" +
      "  <value>" + value + "</value>\n" +
      "</property>";
  }
  
  /**
   * Returns null only when there is no HDFS config at all, and "*" when HDFS exists but does not
   * store the setting, which matches the default of getExistingProxyCfg.
   */
  private String getProxyCfg(String templateName, ApiServiceConfig svcCfgs) {
    if (svcCfgs == null) {
      return null;
    }
    for (ApiConfig cfg : svcCfgs.getConfigs()) {
      if (templateName.equals(cfg.getName())) {
        return cfg.getValue();
      }
    }
    return "*";
  }
}
