/*
 * Version 10 services resource for one cluster. It returns version 10 role command subresources
 * and issues service commands that apply only to one service type. Each command method loads the
 * named service with the full data view and checks its type string. Only then does it ask a new
 * command manager to issue a service command, passing null arguments and an empty role list. The
 * three database commands share one public static helper, usable without an instance; the two
 * create-database commands repeat the same steps inline under the service config role.
 */
package com.wellerix.api.v10.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v10.RoleCommandsResourceV10;
import com.wellerix.api.v10.ServicesResourceV10;
import com.wellerix.api.v8.impl.ServicesResourceV8Impl;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;

import java.util.Collections;

import javax.annotation.security.RolesAllowed;

/**
 * V10 implementation of the /v10/clusters/clustername/services interface.
 */
public class ServicesResourceV10Impl extends ServicesResourceV8Impl
  implements ServicesResourceV10 {

  /**
   * To satisfy CXF's stiffness
   */
  @SuppressWarnings("unused")
  protected ServicesResourceV10Impl() {
    this(null, null);
  }

  /**
   * Constructs a new ServicesResourceV10Impl.
   *
   * @param daoFactory the DAOFactory
   * @param clusterName the name of the cluster containing the service instance
   */
  public ServicesResourceV10Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  @Override
  public RoleCommandsResourceV10 getRoleCommandsResource(String serviceName) {
    // The subresource inherits this resource's cluster name; only the service name comes from the
    // path.
    return new RoleCommandsResourceImplV10(daoFactory, clusterName, serviceName);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Hue database commands.
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public ApiCommand hueDumpDbCommand(String serviceName) {
    return issueHueDbCommand(serviceName, CommandPurpose.HUE_DUMP_DB);
  }

  @Override
  public ApiCommand hueLoadDbCommand(String serviceName) {
    return issueHueDbCommand(serviceName, CommandPurpose.HUE_LOAD_DB);
  }

  @Override
  public ApiCommand hueSyncDbCommand(String serviceName) {
    return issueHueDbCommand(serviceName, CommandPurpose.HUE_SYNC_DB);
  }

  /**
   * Instance form that supplies this resource's own factory and cluster name to the static helper.
   */
  private ApiCommand issueHueDbCommand(String serviceName, CommandPurpose cmd) {
    return issueHueDbCommand(daoFactory, clusterName, serviceName, cmd);
  }

  /**
   * Issue a HUE db command of the specified type.
   */
  public static ApiCommand
      issueHueDbCommand(DAOFactory daoFactory,
                        String clusterName,
                        String serviceName,
                        CommandPurpose cmd) {

    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service;
    // The service is read before any command is issued so that its type can be checked first.
    service = serviceManager.getService(clusterName,
      serviceName, DataView.FULL);
    // Putting the constant first means a null type fails the check instead of throwing
    // NullPointerException. A mismatch throws IllegalArgumentException whose message names the
    // actual type, and no command is issued.
    Preconditions.checkArgument("HUE".equals(service.getType()),
      "This command is not applicable to service type: "
      + service.getType());
    // The purpose passed in is the only thing that differs between the three database commands;
    // the argument is null and the role name list is empty.
    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
        serviceName, cmd, null, Collections.<String> emptyList());
  }

  //////////////////////////////////////////////////////////////////////
  // Oozie
  //////////////////////////////////////////////////////////////////////
  @Override
  @RolesAllowed( { "AUTH_SERVICE_CONFIG"})
  public ApiCommand oozieCreateEmbeddedDatabaseCommand(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName,
            serviceName, DataView.FULL);
    // Same type gate as the shared helper, written inline; only a service whose type string
    // matches exactly passes.
    Preconditions.checkArgument("OOZIE".equals(service.getType()),
            "This command is not applicable to service type: "
                    + service.getType());
    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
            serviceName, CommandPurpose.OOZIE_CREATE_DB, null, Collections.<String> emptyList());
  }

  //////////////////////////////////////////////////////////////////////
  // Sqoop
  //////////////////////////////////////////////////////////////////////
  @Override
  @RolesAllowed( { "AUTH_SERVICE_CONFIG"})
  public ApiCommand sqoopCreateDatabaseTablesCommand(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName,
        serviceName, DataView.FULL);
    // Same inline type gate; any other service type is rejected before the command manager is
    // created.
    Preconditions.checkArgument("SQOOP".equals(service.getType()),
        "This command is not applicable to service type: "
            + service.getType());
    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
        serviceName, CommandPurpose.SQOOP_CREATE_DATABASE, null, Collections.<String> emptyList());
  }

}
