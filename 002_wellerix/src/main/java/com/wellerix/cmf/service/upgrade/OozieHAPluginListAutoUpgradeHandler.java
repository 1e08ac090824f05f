/*
 * Appends the ZooKeeper UUID service class to the Oozie Server plugin list. It does this on
 * clusters at version 5.4.0 or later, and only for an Oozie service with more than one Oozie
 * Server role. upgrade walks the clusters, then their OOZIE services, reads each service's role
 * list once and gates on isHAEnabled. It then fixes each Oozie Server role's own config, and
 * afterwards each role config group of the service. Both rectify overloads follow the same path:
 * findOldPsConfigValue extracts the stored list, and generateCfgListIfChangeInValue builds a
 * one-entry update only when the value would change, so a rerun writes nothing.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.VersionString;
import com.google.common.annotations.VisibleForTesting;

/**
 * Upgrade handler that populates the correct Plugin Services for the Oozie service
 * when an upgrade to CDH 5.4 is detected.
 */

@RegisteredVersion("5.4.1")
public class OozieHAPluginListAutoUpgradeHandler
    extends AbstractApiAutoUpgradeHandler {

  /**
   * Revision message returned by getRevisionMessage and passed with every role and group config
   * write.
   */
  @VisibleForTesting
  static final String REV_MSG = "Update Oozie Server's plugin list for HA.";

  @VisibleForTesting
  static final String OOZIE_PLUGIN_LIST = "oozie_plugins_list";

  @VisibleForTesting
  static final String OOZIE_SERVER = "OOZIE_SERVER";

  /**
   * Class name appended to the comma-separated plugin list; presence is tested by substring match,
   * so any list already containing this text is left as it is.
   */
  final static String NEW_PLUGIN_SINCE_OOZIE_HA_CDH54 = "org.apache.oozie.service.ZKUUIDService";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  /**
   * Linear scan of raw configs by name that returns the first match, or null when the setting is
   * not stored at that level, which both callers treat as nothing to change.
   */
  @VisibleForTesting
  static String findOldPsConfigValue(String templateName, ApiConfigList configs) {
    for (ApiConfig config : configs) {
      if (config.getName().equals(templateName)) {
        return config.getValue();
      }
    }
    return null;
  }

  /**
   * Group-level counterpart of the role overload below; it is called for every group of the
   * service, but only groups that store the plugin list themselves are written.
   */
  private void rectifyPluginListForOozieHA(RoleConfigGroupsResourceV6Impl rcgResource, ApiRoleConfigGroup rcg) {

    String existing = findOldPsConfigValue(OOZIE_PLUGIN_LIST, rcgResource.readConfigRaw(rcg.getName()));
    if (existing != null) {
      ApiConfigList newCfgs = generateCfgListIfChangeInValue(existing);
      if (newCfgs.size() > 0) {
        rcgResource.updateConfigRaw(rcg.getName(), REV_MSG, newCfgs);
      }
    }
  }

  private void rectifyPluginListForOozieHA(RolesResourceV6Impl rolesResource, ApiRole oozieServer) {
    String existing = findOldPsConfigValue(OOZIE_PLUGIN_LIST, rolesResource.readRoleConfigRaw(oozieServer.getName()));
    if (existing != null) {
      ApiConfigList newCfgs = generateCfgListIfChangeInValue(existing);
      if (newCfgs.size() > 0) {
        rolesResource.updateRoleConfigRaw(oozieServer.getName(), REV_MSG, newCfgs);
      }
    }

  }

  /**
   * Example: "a.X,b.Y" becomes "a.X,b.Y,org.apache.oozie.service.ZKUUIDService"; a list already
   * containing the class comes back as the same string, which the caller reads as no change.
   */
  private String getNewOoziePluginList(String currentPluginList) {
    if (currentPluginList.contains(NEW_PLUGIN_SINCE_OOZIE_HA_CDH54)) {
      return currentPluginList;
    }
    return new StringBuilder().append(currentPluginList).append(",").append(NEW_PLUGIN_SINCE_OOZIE_HA_CDH54).toString();
  }

  /**
   * Returns an empty list rather than null when nothing changes, so callers test size instead of
   * checking for null.
   */
  private ApiConfigList generateCfgListIfChangeInValue(String currentPluginList) {
    String newPlugins = getNewOoziePluginList(currentPluginList);

    ApiConfigList newCfgs = new ApiConfigList();
    if (!newPlugins.equals(currentPluginList)) {
      newCfgs.add(new ApiConfig(OOZIE_PLUGIN_LIST, newPlugins));
    }
    return newCfgs;
  }

  /**
   * HA here means more than one role of type OOZIE_SERVER; a single server gives a count of 1,
   * which is not greater than 1, so that service is skipped.
   */
  private boolean isHAEnabled(ApiRoleList roles) {
    int numOozieServers = 0;
    for (ApiRole r : roles) {
      if (r.getType().equals(OOZIE_SERVER)) {
        numOozieServers++;
      }
    }
    return numOozieServers > 1;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource =
        apiRoot.getClustersResource();
    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      VersionString version = VersionString.of(cluster.getFullVersion());
      // A cluster below 5.4.0 makes compareTo negative and is skipped before any of its services
      // are read.
      if (version.compareTo(VersionString.of("5.4.0")) < 0) {
        continue;  // We only care about CDH 5.4+
      }

      ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());
      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        if (!"OOZIE".equals(service.getType())) {
          continue;
        }

        RolesResourceV6Impl rolesResource =
            servicesResource.getRolesResource(service.getName());
        RoleConfigGroupsResourceV6Impl rcgResource =
            servicesResource.getRoleConfigGroupsResource(service.getName());

        ApiRoleList roles = rolesResource.readRoles();


        if (!isHAEnabled(roles)) {
          continue;
        }

        // Role-level settings are handled first; roles of other types in the same service are
        // ignored here.
        for (ApiRole r : roles) {
          if (!r.getType().equals(OOZIE_SERVER)) {
            continue;
          }
          rectifyPluginListForOozieHA(rolesResource, r);
        }

        // Every group of the service is visited, not only Oozie Server groups; groups without the
        // plugin list setting get no write.
        for (ApiRoleConfigGroup rcg : rcgResource.readRoleConfigGroups()) {
          rectifyPluginListForOozieHA(rcgResource, rcg);
        }
      }
    }
  }
}
