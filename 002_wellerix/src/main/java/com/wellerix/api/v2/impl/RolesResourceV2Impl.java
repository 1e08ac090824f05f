/*
 * Adds maintenance-mode entry and exit for one role to the v1 roles resource. The cluster and
 * service names are fixed by the constructor, for example when a v2 services resource creates this
 * object. Each call therefore acts on a role inside that cluster and service, and only the role
 * name is checked for null.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v1.impl.RolesResourceImpl;
import com.wellerix.api.v2.RolesResourceV2;
import com.google.common.base.Preconditions;

import javax.annotation.security.RolesAllowed;

public class RolesResourceV2Impl extends RolesResourceImpl implements RolesResourceV2 {

  /**
   * Passes nulls for the factory, cluster and service, so the maintenance methods need an instance
   * from the three-argument constructor.
   */
  protected RolesResourceV2Impl() {
    super(null, null, null);
  }

  public RolesResourceV2Impl(DAOFactory daoFactory, String clusterName, String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  @RolesAllowed("AUTH_MAINTENANCE_MODE")
  public ApiCommand enterMaintenanceMode(String roleName) {
    Preconditions.checkArgument(roleName != null, "The role name must be specified");
    // The inherited clusterName and serviceName scope the role lookup.
    return daoFactory.newRoleManager().enterMaintenanceMode(clusterName, serviceName, roleName);
  }

  @Override
  @RolesAllowed("AUTH_MAINTENANCE_MODE")
  public ApiCommand exitMaintenanceMode(String roleName) {
    Preconditions.checkArgument(roleName != null, "The role name must be specified");
    return daoFactory.newRoleManager().exitMaintenanceMode(clusterName, serviceName, roleName);
  }
}
