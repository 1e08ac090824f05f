/*
 * Version 11 roles resource scoped to one cluster and service. Listing takes a filter string and
 * reading one role takes a data view; both pass their arguments unchanged to a new role manager.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.v11.RolesResourceV11;
import com.wellerix.api.v8.impl.RolesResourceV8Impl;

public class RolesResourceV11Impl extends RolesResourceV8Impl implements RolesResourceV11 {

  @SuppressWarnings("unused")
  protected RolesResourceV11Impl() {
    this(null, null, null);
  }

  public RolesResourceV11Impl(DAOFactory daoFactory, String clusterName,
    String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public ApiRoleList readRoles(String filter, DataView dataView) {
    // Each call makes its own role manager from the factory; nothing is cached on this resource.
    return daoFactory.newRoleManager().listRoles(clusterName, serviceName, filter, dataView);
  }

  @Override
  public ApiRole readRole(String roleName, DataView dataView) {
    return daoFactory.newRoleManager().getRole(clusterName, serviceName, roleName, dataView);
  }
}
