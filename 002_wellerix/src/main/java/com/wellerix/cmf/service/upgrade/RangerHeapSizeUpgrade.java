/*
 * Raises the configured max heap size of RANGER_ADMIN, RANGER_USERSYNC and RANGER_TAGSYNC to 1024
 * wherever it is set below that. The three MemoryParamSpecs come from the current service
 * handler's role handlers. The first pass checks every role config group and the second checks
 * every role, because a value can be set at either level. Each match goes to a helper that
 * extracts the value at that level and, if it is low, writes 1024 at that same level. The
 * registered version is passed in at construction.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.OperationsManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RangerHeapSizeUpgrade extends AbstractUpgradeHandler {

  private static final Logger LOG =
      LoggerFactory.getLogger(RangerHeapSizeUpgrade.class);

  private final ServiceDataProvider sdp;
  private final Release registeredVersion;

  RangerHeapSizeUpgrade(Release registeredVersion, ServiceDataProvider sdp) {
    super("RANGER");
    this.sdp = sdp;
    this.registeredVersion = registeredVersion;
  }

  @Override
  public Release getRegisteredVersion() {
    return registeredVersion;
  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    OperationsManager om = sdp.getOperationsManager();
    // Extract params from old Ranger service
    ServiceHandler shRanger = shr.get(service);
    RoleHandler rhRangerAdmin = shRanger.getRoleHandler("RANGER_ADMIN");
    RoleHandler rhRangerUsersync = shRanger.getRoleHandler("RANGER_USERSYNC");
    RoleHandler rhRangerTagsyc = shRanger.getRoleHandler("RANGER_TAGSYNC");

    // Parameters are found by name and cast. The same spec object is then used to read and write
    // at both group and role level.
    MemoryParamSpec rangerAdminMaxHeapSizePS =
        (MemoryParamSpec) rhRangerAdmin.getConfigSpec().getParam("ranger_admin_max_heap_size");

    MemoryParamSpec rangerUsersyncMaxHeapSizePS =
        (MemoryParamSpec) rhRangerUsersync.getConfigSpec().getParam("ranger_usersync_max_heap_size");

    MemoryParamSpec rangerTagsyncMaxHeapSizePS =
        (MemoryParamSpec) rhRangerTagsyc.getConfigSpec().getParam("ranger_tagsync_max_heap_size");

    // The heap size for the Ranger roles can be set in the role config group
    // of the respective roles or in the roles themselves, so check both.
    for (DbRoleConfigGroup dbRoleConfigGroup : service.getRoleConfigGroups()) {
      // A group has one role type, so at most one of these three checks matches.
      if ("RANGER_ADMIN".equals(dbRoleConfigGroup.getRoleType())) {
        updateHeapSizeUsingDbRoleConfig(em, om, rangerAdminMaxHeapSizePS,
                service, dbRoleConfigGroup);
      }
      if ("RANGER_USERSYNC".equals(dbRoleConfigGroup.getRoleType())) {
        updateHeapSizeUsingDbRoleConfig(em, om, rangerUsersyncMaxHeapSizePS,
            service, dbRoleConfigGroup);
      }
      if ("RANGER_TAGSYNC".equals(dbRoleConfigGroup.getRoleType())) {
        updateHeapSizeUsingDbRoleConfig(em, om, rangerTagsyncMaxHeapSizePS,
            service, dbRoleConfigGroup);
      }
    }

    // Roles are handled after all groups, each through the role-level helper with the spec for its
    // type.
    for (DbRole dbRole : service.getRoles()) {
      if ("RANGER_ADMIN".equals(dbRole.getRoleType())) {
        updateHeapSizeUsingDbRole(em, om, rangerAdminMaxHeapSizePS, service,
            dbRole);
      }
      if ("RANGER_USERSYNC".equals(dbRole.getRoleType())) {
        updateHeapSizeUsingDbRole(em, om, rangerUsersyncMaxHeapSizePS, service,
            dbRole);
      }
      if ("RANGER_TAGSYNC".equals(dbRole.getRoleType())) {
        updateHeapSizeUsingDbRole(em, om, rangerTagsyncMaxHeapSizePS, service,
            dbRole);
      }
    }
  }

  /**
   * Reads the group's value, logs it, and if it is below 1024 writes 1024 on that group. The role
   * argument is null and the group is given. For example, 512 becomes 1024, while 1024 or 2048 is
   * left as is.
   */
  private void updateHeapSizeUsingDbRoleConfig(CmfEntityManager em,
      OperationsManager operationsManager, MemoryParamSpec maxHeapSizeMPS,
      DbService service, DbRoleConfigGroup dbRoleConfigGroup) {
    try {
      Long maxHeapSizeConfigured = maxHeapSizeMPS.extract(dbRoleConfigGroup);
      LOG.info("Configured heap size for {} : {}.",
          dbRoleConfigGroup.getRoleType(), maxHeapSizeConfigured);
      // The comparison unboxes the Long, so a null extracted value ends in NullPointerException.
      if (maxHeapSizeConfigured < 1024L) {
        LOG.info("Configured heap size for {} : {}, is less than minimum " +
                "required 1024 MB, updating the same.",
            dbRoleConfigGroup.getRoleType(), maxHeapSizeConfigured);
        operationsManager.setConfig(em, maxHeapSizeMPS,
            Long.valueOf(1024L), service, null,
            dbRoleConfigGroup, null, null);
      }
    } catch (ParamParseException e) {
      // Wrapping aborts the whole convertConfigs. Writes already made for earlier groups or roles
      // in the loops are not undone here.
      throw new RuntimeException(e);
    }
  }

  /**
   * Same check as the group helper, but the write passes the role and a null group, so 1024 is set
   * on this role alone.
   */
  private void updateHeapSizeUsingDbRole(CmfEntityManager em,
                                         OperationsManager operationsManager,
                                         MemoryParamSpec maxHeapSizeMPS,
                                         DbService service, DbRole dbRole) {
    try {
      Long maxHeapSizeConfigured = maxHeapSizeMPS.extract(dbRole);
      LOG.info("Configured heap size for {} : {}.", dbRole.getRoleType(),
          maxHeapSizeConfigured);
      if (maxHeapSizeConfigured < 1024L) {
        LOG.info("Configured heap size for  {} : {}, is less than minimum " +
                "required 1024 MB, updating the same.",
            dbRole.getRoleType(), maxHeapSizeConfigured);
        operationsManager.setConfig(em, maxHeapSizeMPS, Long.valueOf(1024L),
            service, dbRole, null, null, null);
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

}
