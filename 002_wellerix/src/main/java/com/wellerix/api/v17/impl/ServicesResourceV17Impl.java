/*
 * Adds two service-level commands to the v16 services resource, both scoped to the clusterName
 * fixed at construction. The offline command fills in a default timeout and sends it as the only
 * string argument of a service command. The metastore-validation command first reads the service
 * and rejects any type other than "HIVE", and only then issues its command.
 */
package com.wellerix.api.v17.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v16.impl.ServicesResourceV16Impl;
import com.wellerix.api.v17.ServicesResourceV17;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.service.OfflineCommand;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;

import javax.annotation.security.RolesAllowed;

/**
 * Implementation of the API v17
 */
public class ServicesResourceV17Impl
    extends ServicesResourceV16Impl
    implements ServicesResourceV17 {

  protected ServicesResourceV17Impl() {
    super(null, null);
  }

  public ServicesResourceV17Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  @RolesAllowed("AUTH_DECOMMISSION_OTHER")
  @Override
  @BelongsTo(ProductState.Feature.OFFLINE_CMD_5_14)
  public ApiCommand offlineCommand(String serviceName, ApiRoleNameList roleNames, Long timeout) {
    // A null timeout becomes DEFAULT_OFFLINE_TIMEOUT; String.valueOf then turns it into text, so a
    // timeout of 600 is sent as the one-element list ["600"].
    if (timeout == null) {
      timeout = OfflineCommand.DEFAULT_OFFLINE_TIMEOUT;
    }
    return daoFactory.newCommandManager().issueServiceCommand(clusterName, serviceName,
        CommandPurpose.OFFLINE, roleNames, ImmutableList.of(String.valueOf(timeout)));
  }

  @RolesAllowed("AUTH_SERVICE_CONFIG")
  @Override
  public ApiCommand hiveValidateMetastoreSchemaCommand(String serviceName) {
    // The FULL data view is fetched only so that the service type can be checked.
    final ServiceManagerDao mgr = daoFactory.newServiceManager();
    // Get the type of the service, and make sure it is Hive.
    ApiService service = mgr.getService(clusterName, serviceName, DataView.FULL);
    // Guava's checkArgument throws IllegalArgumentException with the actual type in its message,
    // so a service of another type fails before any command is issued.
    Preconditions.checkArgument("HIVE".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    // This command is issued with a null role list and no string arguments.
    return daoFactory.newCommandManager().issueServiceCommand(clusterName, serviceName,
        CommandPurpose.HIVE_VALIDATE_METASTORE, null, Collections.<String> emptyList());
  }

}
