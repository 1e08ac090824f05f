/*
 * Version 8 services resource for one cluster. Its getters bind version 8 roles and role-commands
 * resources to that cluster and a service name. Its service commands follow one pattern: load the
 * service in full view, require an exact type ("SENTRY", "YARN" or "HDFS"), then ask the command
 * manager to issue the command. The four Llama methods always throw ApiUnsupportedMethodException.
 */
package com.wellerix.api.v8.impl;

import com.wellerix.api.ApiUnsupportedMethodException;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDisableLlamaHaArguments;
import com.wellerix.api.model.ApiEnableLlamaHaArguments;
import com.wellerix.api.model.ApiEnableLlamaRmArguments;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiYarnApplicationDiagnosticsCollectionArgs;
import com.wellerix.api.v7.impl.ServicesResourceV7Impl;
import com.wellerix.api.v8.RoleCommandsResourceV8;
import com.wellerix.api.v8.ServicesResourceV8;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;

import java.util.Collections;

public class ServicesResourceV8Impl extends ServicesResourceV7Impl
    implements ServicesResourceV8 {

  protected ServicesResourceV8Impl() {
    super(null, null);
  }

  public ServicesResourceV8Impl(DAOFactory daoFactory,
                                String clusterName) {
    super(daoFactory, clusterName);
  }

  @Override
  public RolesResourceV8Impl getRolesResource(String serviceName) {
    // A new roles resource is made on each call, and the service name is not checked here.
    return new RolesResourceV8Impl(daoFactory, clusterName, serviceName);
  }

  @Override
  public RoleCommandsResourceV8 getRoleCommandsResource(String serviceName) {
    return new RoleCommandsResourceImplV8(daoFactory, clusterName, serviceName);
  }

  @Override
  public ApiCommand sentryUpgradeDatabaseTablesCommand(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument(
        "SENTRY".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    // The Sentry table upgrade sends a null argument and an empty list, matching the version 7
    // Sentry commands.
    return daoFactory.newCommandManager().issueServiceCommand(clusterName, serviceName,
        CommandPurpose.SENTRY_UPGRADE_DB_TABLES, null, Collections.<String>emptyList());
  }

  @Override
  public ApiCommand enableLlamaRmCommand(String serviceName, ApiEnableLlamaRmArguments args) {
    // Each Llama method throws without looking at its arguments, so even a valid service name
    // yields the unsupported-method error.
    throw new ApiUnsupportedMethodException();
  }

  @Override
  public ApiCommand disableLlamaRmCommand(String serviceName) {
    throw new ApiUnsupportedMethodException();
  }

  @Override
  public ApiCommand enableLlamaHaCommand(String serviceName, ApiEnableLlamaHaArguments args) {
    throw new ApiUnsupportedMethodException();
  }

  @Override
  public ApiCommand disableLlamaHaCommand(String serviceName, ApiDisableLlamaHaArguments args) {
    throw new ApiUnsupportedMethodException();
  }

  @Override
  public ApiCommand collectYarnApplicationDiagnostics(String serviceName,
      ApiYarnApplicationDiagnosticsCollectionArgs args) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName, serviceName, DataView.FULL);
    // The checks run in order: service type first, then arguments. A non-YARN service is therefore
    // reported as such even when args is null.
    Preconditions.checkArgument("YARN".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    Preconditions.checkArgument(args != null, "No arguments provided.");
    // A missing or empty application id list is rejected. With, for example, one id, the check
    // passes and the whole args object goes to the dedicated log-collection call rather than the
    // generic issueServiceCommand.
    Preconditions.checkArgument(args.getApplicationIds() != null &&
        args.getApplicationIds().size() > 0, "Application ids are required.");
    return daoFactory.newCommandManager().issueYarnAppsLogsCollectionCommand(clusterName,
        serviceName, args);
  }

  @Override
  public ApiCommand yarnFormatStateStore(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName, serviceName, DataView.FULL);
    // This is the same type guard, but the format-state-store command then takes the generic path
    // with no arguments.
    Preconditions.checkArgument("YARN".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    return daoFactory.newCommandManager().issueServiceCommand(clusterName, serviceName,
        CommandPurpose.YARN_FORMAT_STATE_STORE, null, Collections.<String>emptyList());
  }

  @Override
  public ApiCommand hdfsFinalizeRollingUpgrade(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName, serviceName, DataView.FULL);
    // Only a service whose type is exactly "HDFS" may finalize a rolling upgrade; any other type
    // fails before a command is issued.
    Preconditions.checkArgument("HDFS".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    return daoFactory.newCommandManager().issueServiceCommand(clusterName, serviceName,
        CommandPurpose.HDFS_FINALIZE_ROLLING_UPGRADE, null, Collections.<String>emptyList());
  }
}
