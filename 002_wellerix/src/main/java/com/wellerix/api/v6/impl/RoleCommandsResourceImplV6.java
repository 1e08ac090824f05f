/*
 * Adds issuing a role command by name to the v4 role command resource for one cluster and service.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v4.impl.RoleCommandsResourceImplV4;
import com.wellerix.api.v6.RoleCommandsResourceV6;

public class RoleCommandsResourceImplV6 extends RoleCommandsResourceImplV4
    implements RoleCommandsResourceV6 {

  public RoleCommandsResourceImplV6(DAOFactory daoFactory, String clusterName, String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public ApiBulkCommandList roleCommandByName(String commandName,
      ApiRoleNameList roleNames) {
    // The argument order differs from this method's own: the command name goes last when handed to
    // the inherited issueCommand.
    return issueCommand(clusterName, serviceName, roleNames, commandName);
  }
}
