/*
 * Serves the v6 roles API for one cluster and service, answering reads, bulk delete, raw config
 * access and command listing by direct calls on managers newly taken from daoFactory.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommandMetadataList;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v4.impl.RolesResourceV4Impl;
import com.wellerix.api.v6.RolesResourceV6;

public class RolesResourceV6Impl extends RolesResourceV4Impl implements RolesResourceV6 {

  protected RolesResourceV6Impl() {
    super(null, null, null);
  }

  public RolesResourceV6Impl(DAOFactory daoFactory, String clusterName,
      String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public ApiRoleList readRoles(String type) {
    // type is handed through unchanged as the filter, and the listing always uses DataView.FULL
    // whatever the caller asks for.
    return daoFactory.newRoleManager().listRoles(clusterName, serviceName, type, DataView.FULL);
  }

  @Override
  public ApiRoleList bulkDeleteRoles(ApiRoleNameList roleNames) {
    // All names in roleNames go to a single deleteRoles call, and its returned role list is the
    // result.
    return daoFactory.newRoleManager().deleteRoles(clusterName, serviceName, roleNames);
  }

  @Override
  public ApiConfigList readRoleConfigRaw(String roleName) {
    // Raw reads use the EXPORT view with the trailing true flag, the same pair the raw config
    // group reads use.
    return daoFactory.newRoleManager().getRoleConfig(clusterName,
        serviceName, roleName, DataView.EXPORT, true);
  }

  @Override
  public ApiConfigList updateRoleConfigRaw(String roleName, String message,
      ApiConfigList config) {
    // Returns whatever updateRoleConfig returns, not the config object from the request.
    return daoFactory.newRoleManager().updateRoleConfig(clusterName,
        serviceName, roleName, config, message, true);
  }

  @Override
  public ApiCommandMetadataList listCommands(String roleName) {
    // Command listing goes to the command manager rather than the role manager, keyed by cluster,
    // service and role name.
    return daoFactory.newCommandManager().listRoleCommandsByName(clusterName,
        serviceName, roleName);
  }
}
