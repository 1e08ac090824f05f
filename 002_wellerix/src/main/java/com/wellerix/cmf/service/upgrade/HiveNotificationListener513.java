/*
 * Upgrade handler for HIVE that turns on the database notification setting for Hive metastores,
 * but only when the service is linked to a Sentry service. After the version change it sets the
 * value to true on each metastore role config group where it is not already enabled. It then
 * deletes any role-level value on metastore roles, so no role override remains over the group
 * setting.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;

import java.util.Set;

/**
 * Enables the metastore database notification listener in 5.13.
 */
@RegisteredVersion("5.13")
public class HiveNotificationListener513 extends AbstractUpgradeHandler {

  private final ServiceDataProvider sdp;

  protected HiveNotificationListener513(ServiceDataProvider sdp) {
    super("HIVE");
    this.sdp = sdp;
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em,
      DbService hiveService) {
    // Only update configuration if the Hive service has been configured to use
    // Sentry.
    try {
      // A null Sentry dependency leaves the service unchanged, while a parse failure aborts the
      // upgrade as an unchecked exception.
      DbService sentry = HiveParams.SENTRY.extract(hiveService);
      if (sentry == null) {
        return;
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    OperationsManager operationsManager = sdp.getOperationsManager();

    // Update hive config for Hive metastore
    Set<DbRoleConfigGroup> groups = hiveService.getRoleConfigGroups(
        HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
    try {
      for (DbRoleConfigGroup rcg : groups) {
        // Groups that are already enabled are skipped, so only groups that need the change get a
        // new write.
        boolean enabled = HiveParams.HIVE_ENABLE_DB_NOTIFICATION.extract(rcg);
        if (!enabled) {
          operationsManager.setConfig(em, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, true, hiveService, /* role */
              null, rcg, /* host */null, /* hostConfigGroup */null);
        }
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    // Cleanup any overrides for Hive Metastore roles.
    Set<DbRole> hmsRoles = hiveService.getRolesWithType(
        HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
    // Each metastore role is cleared whether or not it carries an override; where none exists,
    // deleteConfigIfFound has nothing to remove.
    for (DbRole r : hmsRoles) {
      operationsManager.deleteConfigIfFound(em, HiveParams.HIVE_ENABLE_DB_NOTIFICATION,
          hiveService,
          r,
          null,
          null,
          null);
    }
  }
}
