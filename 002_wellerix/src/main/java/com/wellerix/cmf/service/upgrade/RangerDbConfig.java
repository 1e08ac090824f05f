/*
 * Moves Ranger database settings from RANGER_ADMIN role-level config to service-level config, as
 * defined by the handler for the version this instance is registered for. The flow first returns
 * early if the current handler already has the service-level host parameter. Otherwise it reads
 * five role values from the first RANGER_ADMIN role and maps the type text to an enum and a
 * default port. It splits any port out of the host, writes six service configs, and only then
 * deletes the five role configs. The registered version is passed to the constructor rather than
 * given by annotation.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

/**
 * Converts the Ranger database type, host, name, user and password from the
 * RANGER_ADMIN role configuration to the RANGER_DATABASE_TYPE, ...,
 * RANGER_DATABASE_PASSWORD service configuration.
 */
class RangerDbConfig extends AbstractUpgradeHandler {

  private final ServiceDataProvider sdp;
  /**
   * Serves as both the reported version and the key for the target ServiceHandler in
   * convertConfigs.
   */
  private final Release registeredVersion;

  RangerDbConfig(Release registeredVersion, ServiceDataProvider sdp) {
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
    ServiceHandler sh = shr.get(service);
    RoleHandler rh = sh.getRoleHandler("RANGER_ADMIN");
    // The target handler defines the new service-level parameters, which the service's current
    // handler may not have.
    ServiceHandler shTarget =
        shr.get(service.getServiceType(), getRegisteredVersion());

    // If the current handler already defines the service-level host, the service is on the new
    // layout. Returning here skips every read and write, so a repeat run changes nothing.
    if (sh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_HOST)
        != null) {
      // Upgrade already performed
      return;
    }

    // Extract params from Ranger role
    StringEnumParamSpec dbType = (StringEnumParamSpec) rh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_TYPE.getTemplateName());
    StringParamSpec dbHost = (StringParamSpec) rh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_HOST.getTemplateName());
    StringParamSpec dbName = (StringParamSpec) rh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_NAME.getTemplateName());
    StringParamSpec dbUser = (StringParamSpec) rh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_USER.getTemplateName());
    PasswordParamSpec dbPassword = (PasswordParamSpec) rh.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_PASSWORD.getTemplateName());

    // Extract params from new Ranger service
    EnumParamSpec<DatabaseParamSpecs.DBType> dbTypeTarget = shTarget.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_DB_TYPE);
    StringParamSpec dbHostTarget = shTarget.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_HOST);
    StringParamSpec dbNameTarget = shTarget.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_NAME);
    StringParamSpec dbUserTarget = shTarget.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_USER);
    PasswordParamSpec dbPasswordTarget = shTarget.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_PASSWORD);
    PortNumberParamSpec dbPortTarget = shTarget.getConfigSpec()
        .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_DATABASE_PORT);

    // Only the first RANGER_ADMIN role is read, and its values become the service values. With no
    // such role, checkNotNull throws NullPointerException with this message before any write.
    DbRole role = Iterables.getFirst(
        service.getRolesWithType("RANGER_ADMIN"), null);
    Preconditions.checkNotNull(role, "Could not find any RANGER_ADMIN role");
    try {
      // Parse configs from Ranger admin role
      String effectiveValueDbType =
          Preconditions.checkNotNull(dbType.extract(role));
      // Each checkNotNull throws NullPointerException on a missing value. That happens before any
      // setConfig call, so nothing is written partway.
      String effectiveValueDbHost =
          Preconditions.checkNotNull(dbHost.extract(role));
      String effectiveValueDbName =
          Preconditions.checkNotNull(dbName.extract(role));
      String effectiveValueDbUser =
          Preconditions.checkNotNull(dbUser.extract(role));
      String effectiveValueDbPassword =
          Preconditions.checkNotNull(dbPassword.extract(role));

      // These defaults stay if the type text matches none of the three names below: port 0 and a
      // null enum, which is passed to setConfig as is. Matching ignores case, so "postgresql"
      // gives POSTGRESQL with port 5432.
      Long effectiveValueDbPort = 0L;
      DatabaseParamSpecs.DBType effectiveValueDbTypeEnum = null;
      if (effectiveValueDbType.equalsIgnoreCase("PostgreSQL")) {
        effectiveValueDbTypeEnum = DatabaseParamSpecs.DBType.POSTGRESQL;
        effectiveValueDbPort = 5432L;
      }
      if (effectiveValueDbType.equalsIgnoreCase("MySQL")) {
        effectiveValueDbTypeEnum = DatabaseParamSpecs.DBType.MYSQL;
        effectiveValueDbPort = 3306L;
      }
      if (effectiveValueDbType.equalsIgnoreCase("Oracle")) {
        effectiveValueDbTypeEnum = DatabaseParamSpecs.DBType.ORACLE;
        effectiveValueDbPort = 1521L;
      }

      // Extract port
      if (effectiveValueDbHost.contains(":")) {
        String[] parts = effectiveValueDbHost.split(":");
        effectiveValueDbHost = parts[0];
        effectiveValueDbPort = Long.valueOf(parts[1]);
      }

      // Set parsed config into the new Ranger service
      om.setConfig(em, dbHostTarget, effectiveValueDbHost, service, null, null,
          null, null);
      om.setConfig(em, dbNameTarget, effectiveValueDbName, service, null, null,
          null, null);
      om.setConfig(em, dbUserTarget, effectiveValueDbUser, service, null, null,
          null, null);
      om.setConfig(em, dbPasswordTarget, effectiveValueDbPassword, service,
          null, null, null, null);
      om.setConfig(em, dbTypeTarget, effectiveValueDbTypeEnum, service, null,
          null, null, null);
      om.setConfig(em, dbPortTarget, effectiveValueDbPort, service, null, null,
          null, null);
    } catch (ParamParseException e) {
      // Throwables.propagate rethrows the checked exception wrapped in a RuntimeException, so the
      // role configs below are not deleted.
      Throwables.propagate(e);
    }

    // Now remove the configs set on the old role
    om.deleteConfigIfFound(em, service, dbType, "RANGER_ADMIN");
    om.deleteConfigIfFound(em, service, dbHost, "RANGER_ADMIN");
    om.deleteConfigIfFound(em, service, dbName, "RANGER_ADMIN");
    om.deleteConfigIfFound(em, service, dbUser, "RANGER_ADMIN");
    om.deleteConfigIfFound(em, service, dbPassword, "RANGER_ADMIN");
  }
}
