/*
 * Version 7 services resource scoped to one cluster, adding first run and two Sentry database
 * commands. The Sentry methods share one pattern: load the service in full view, reject it unless
 * its type is exactly "SENTRY", then issue a service command with a null argument and an empty
 * list.
 */
package com.wellerix.api.v7.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.api.v7.ServicesResourceV7;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;

import java.util.Collections;

import javax.annotation.security.RolesAllowed;

public class ServicesResourceV7Impl extends ServicesResourceV6Impl
  implements ServicesResourceV7 {

  protected ServicesResourceV7Impl() {
    super(null, null);
  }

  public ServicesResourceV7Impl(DAOFactory daoFactory,
                                String clusterName) {
    super(daoFactory, clusterName);
  }

  /** {@inheritDoc} */
  public ApiCommand firstRun(String name) {
    // The cluster name this resource holds is not passed here; only the service name reaches the
    // command manager.
    return daoFactory.newCommandManager().issueServiceFirstRunCommand(name);
  }

  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand sentryCreateDatabaseCommand(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName, serviceName, DataView.FULL);
    // A non-Sentry service fails with IllegalArgumentException naming its type, so no command is
    // issued. The comparison is exact and case-sensitive.
    Preconditions.checkArgument(
        "SENTRY".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    return daoFactory.newCommandManager().issueServiceCommand(clusterName, serviceName,
        CommandPurpose.SENTRY_CREATE_DB, null, Collections.<String>emptyList());
  }

  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand sentryCreateDatabaseTablesCommand(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName, serviceName, DataView.FULL);
    // This is the same type guard as in the database command; only the command purpose that
    // follows differs.
    Preconditions.checkArgument(
        "SENTRY".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    return daoFactory.newCommandManager().issueServiceCommand(clusterName, serviceName,
        CommandPurpose.SENTRY_CREATE_DB_TABLES, null, Collections.<String>emptyList());
  }
}
