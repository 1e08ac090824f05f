package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.v3.impl.MgmtServiceResourceV3Impl;
import com.wellerix.api.v6.impl.MgmtServiceResourceV6Impl;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for auto upgrade handlers that rewrite configs of management service roles. For each role
 * type, the named configs of its role config groups and then of its roles are rewritten to
 * {@link #getUpdatedValue} where {@link #shouldUpdateConfig} says so. Unset configs are left alone.
 */
public abstract class MgmtUpdateValueAutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {
  private static final Logger LOG =
      LoggerFactory.getLogger(MgmtUpdateValueAutoUpgradeHandler.class);

  private final Multimap<String, String> configsByRoleType;
  private final String revMsg;

  /**
   * @param configsByRoleType names of the configs to look at, by management role type
   * @param revMsg the revision message of the updates
   */
  protected MgmtUpdateValueAutoUpgradeHandler(Multimap<String, String> configsByRoleType,
      String revMsg) {
    this.configsByRoleType = Preconditions.checkNotNull(configsByRoleType);
    this.revMsg = Preconditions.checkNotNull(revMsg);
  }

  /** The new value of a config for which {@link #shouldUpdateConfig} is true. */
  protected abstract String getUpdatedValue(ApiConfig cfg);

  /** Whether this set config must be rewritten. */
  protected abstract boolean shouldUpdateConfig(ApiConfig cfg);

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return revMsg;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    MgmtServiceResourceV6Impl mgmt = api.getRootV6().getClouderaManagerResource()
        .getMgmtServiceResource();
    MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper rcgResource;
    try {
      rcgResource = mgmt.getRoleConfigGroupsResource();
    } catch (Exception e) {
      LOG.info("Caught exception getting management service. Assuming there is none and"
          + " skipping this upgrade step: " + revMsg);
      return;
    }
    for (ApiRoleConfigGroup rcg : rcgResource.readRoleConfigGroups()) {
      if (!configsByRoleType.containsKey(rcg.getRoleType())) {
        continue;
      }
      ApiConfigList update = getUpdates(rcg.getRoleType(),
          rcgResource.readConfigRaw(rcg.getName()), rcg.getName());
      if (update != null) {
        rcgResource.updateConfigRaw(rcg.getName(), revMsg, update);
      }
    }

    MgmtServiceResourceV6Impl.RolesResourceWrapperV6 rolesResource = mgmt.getRolesResource();
    for (ApiRole role : rolesResource.readRoles()) {
      if (!configsByRoleType.containsKey(role.getType())) {
        continue;
      }
      ApiConfigList update = getUpdates(role.getType(),
          rolesResource.readRoleConfigRaw(role.getName()), role.getName());
      if (update != null) {
        rolesResource.updateRoleConfigRaw(role.getName(), revMsg, update);
      }
    }
  }

  /**
   * @return the updated configs, or null if there is none
   */
  private ApiConfigList getUpdates(String roleType, ApiConfigList configs, String containerName) {
    ApiConfigList update = new ApiConfigList();
    for (ApiConfig cfg : configs) {
      if (!configsByRoleType.containsEntry(roleType, cfg.getName()) || cfg.getValue() == null
          || !shouldUpdateConfig(cfg)) {
        continue;
      }
      String newValue = getUpdatedValue(cfg);
      LOG.info("Updating " + cfg.getName() + " of " + containerName + " from '"
          + cfg.getValue() + "' to '" + newValue + "'");
      update.add(new ApiConfig(cfg.getName(), newValue));
    }
    return update.getConfigs().isEmpty() ? null : update;
  }
}
