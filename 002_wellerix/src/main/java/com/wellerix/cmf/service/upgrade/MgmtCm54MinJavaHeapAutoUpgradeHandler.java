package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.v3.impl.MgmtServiceResourceV3Impl;
import com.wellerix.api.v6.impl.ClouderaManagerResourceV6Impl;
import com.wellerix.api.v6.impl.MgmtServiceResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raises the heap size of Activity, Host and Service Monitor roles to at least 256 MB. It changes
 * only parseable values below that.
 */
@RegisteredVersion("5.4")
public class MgmtCm54MinJavaHeapAutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {
    private static final Logger LOG = LoggerFactory.getLogger(MgmtCm54MinJavaHeapAutoUpgradeHandler.class);
    /**
     * The two string pieces join with no space between "it" and "is".
     */
    @VisibleForTesting
    static final String REV_MSG = "Updated Java heap configuration to 256MB if it"
            + "is set to below that.";

    @VisibleForTesting
    static final String FIREHOSE_HEAPSIZE_TEMPLATE_NAME = "firehose_heapsize";

    @Override
    protected String getRevisionMessage(ApiRootResourceImpl api) {
        return REV_MSG;
    }

    private static final ImmutableSet<String> FIREHOSEN_WITH_HEAPSIZE_CONF =
            ImmutableSet.of("ACTIVITYMONITOR", "HOSTMONITOR", "SERVICEMONITOR");

    /**
     * Role config groups are processed first, then individual roles. Each config named
     * firehose_heapsize is checked on its own.
     */
    @Override
    protected void upgrade(ApiRootResourceImpl api) {
        RootResourceV6Impl apiRoot = api.getRootV6();
        ClouderaManagerResourceV6Impl cmResource = apiRoot.getClouderaManagerResource();
        MgmtServiceResourceV6Impl mgmt = cmResource.getMgmtServiceResource();
        MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper rcgWrapper=null;

        // Update the role config groups first
        try {
            // Any exception here is taken to mean there is no management service, so the whole
            // step, roles included, is skipped.
            rcgWrapper = mgmt.getRoleConfigGroupsResource();
        } catch (Exception e) {
            // Assume there is no management service and skip this step.
            LOG.info("Caught exception getting mangement service. Assuming there is none "
                    + "and skipping this upgrade step. If a management service does exist. "
                    + "The Activity Monitor, Service Monitor and Host Monitor java heaps may "
                    + "have to be manually set to 256 MB or above.");
            return;
        }
        for (ApiRoleConfigGroup rcg : rcgWrapper.readRoleConfigGroups()) {
            // Ignore non firehoses
            if (!FIREHOSEN_WITH_HEAPSIZE_CONF.contains(rcg.getRoleType())) {
                continue;
            }
            // Find and update the heap size config
            for (ApiConfig cfg : rcgWrapper.readConfigRaw(rcg.getName())) {
                if (FIREHOSE_HEAPSIZE_TEMPLATE_NAME.equals(cfg.getName())) {
                    updateRoleConfigGroup(cfg, rcg, rcgWrapper);
                }
            }
        }

        // Update roles not governed by a role config group
        MgmtServiceResourceV6Impl.RolesResourceWrapperV6 rolesResource = mgmt.getRolesResource();
        for (ApiRole role : rolesResource.readRoles()) {
            // Ignore non firehoses
            if (!FIREHOSEN_WITH_HEAPSIZE_CONF.contains(role.getType())) {
                continue;
            }
            // Find and update the heap size config
            for (ApiConfig cfg : rolesResource.readRoleConfigRaw(role.getName())) {
                if (FIREHOSE_HEAPSIZE_TEMPLATE_NAME.equals(cfg.getName())) {
                    updateRoleConfig(cfg, role, rolesResource);
                }
            }
        }
    }

    /**
     * Update the Java heap size to 256MB if it is currently lower then that.
     *
     * @param cfg The current role config group's heap size config
     * @param rcg The role config group to update
     * @param rcgWrapper A wrapper for the resource to enable making API calls for the role
     * config group
     */
    private void updateRoleConfigGroup(ApiConfig cfg, ApiRoleConfigGroup rcg,
            MgmtServiceResourceV3Impl.RoleConfigGroupsResourceWrapper rcgWrapper) {
        Preconditions.checkNotNull(cfg);
        Preconditions.checkNotNull(rcg);
        Preconditions.checkNotNull(rcgWrapper);

        // Check if the config needs updating
        if (!shouldUpdateConfig(cfg, rcg.getName())) {
            return;
        }

        LOG.info("Updating role config group" + rcg.getName() + " Java heap size configuration from "
                + cfg.getValue() + " to 256MB");
        ApiConfigList updatedConfig = new ApiConfigList();
        // 256 * 1024 * 1024 = 268435456 bytes, which fits in int arithmetic.
        updatedConfig.add(new ApiConfig(cfg.getName(), Long.toString(256 * 1024 * 1024)));
        rcgWrapper.updateConfigRaw(rcg.getName(), REV_MSG, updatedConfig);
    }

    /**
     * Returns true if the config should be updated.  The config should be updated if it is
     * set to a value less then 256MB.
     * @param cfg The configuration to check
     * @param configContainterName The name of the configuration container (role or role
     * config group)
     */
    private boolean shouldUpdateConfig(ApiConfig cfg, String configContainterName) {
        Preconditions.checkNotNull(cfg);
        Preconditions.checkNotNull(configContainterName);
        try {
            long heapSize = Long.parseLong(cfg.getValue());
            if (heapSize >= 256 * 1024 * 1024) {
                // Current conf is at or above our desired minimum.  Leave it alone
                return false;
            }
        } catch (NumberFormatException ex) {
            LOG.warn("Heap size config '" + cfg.getValue() + "' for "
                    + configContainterName + " is invalid");
            return false;
        }
        return true;
    }

    /**
     * Update the Java heap config to 256MB if it is currently lower than that.
     * @param cfg The role's current heap size config
     * @param role The role to update
     * @param rolesResource Wrapper for the resource for the persisted role to enable making API
     * calls for the role
     */
    private void updateRoleConfig(ApiConfig cfg, ApiRole role,
            MgmtServiceResourceV6Impl.RolesResourceWrapperV6 rolesResource) {
        Preconditions.checkNotNull(cfg);
        Preconditions.checkNotNull(role);
        Preconditions.checkNotNull(rolesResource);

        // Check if the config needs updating
        if (!shouldUpdateConfig(cfg, role.getName())) {
            return;
        }

        LOG.info("Updating role " + role.getName() + " Java heap size configuration from "
                + cfg.getValue() + " to 256MB");
        ApiConfigList updatedConfig = new ApiConfigList();
        updatedConfig.add(new ApiConfig(cfg.getName(), Long.toString(256 * 1024 * 1024)));
        // Writes through the role resource, so only this role's own config changes, not its
        // group's.
        rolesResource.updateRoleConfigRaw(role.getName(), REV_MSG, updatedConfig);
    }
}
