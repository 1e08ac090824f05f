/*
 * Exposes the management service for v18 and adds entering and leaving maintenance mode, both for
 * the whole service and for single roles. Service-level calls look up the name through readService
 * on every call and pass a null cluster to the service manager DAO. Role-level calls go through an
 * inner wrapper that resolves the name once and then delegates to a RolesResourceV11Impl.
 */
package com.wellerix.api.v18.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v11.impl.RolesResourceV11Impl;
import com.wellerix.api.v18.MgmtRolesResourceV18;
import com.wellerix.api.v18.MgmtServiceResourceV18;
import com.wellerix.api.v8.impl.MgmtServiceResourceV8Impl;

import javax.annotation.security.RolesAllowed;

/**
 * Implementation of the API v18.
 */
public class MgmtServiceResourceV18Impl
  extends MgmtServiceResourceV8Impl
  implements MgmtServiceResourceV18 {
  protected MgmtServiceResourceV18Impl() {
    super(null);
  }

  public MgmtServiceResourceV18Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  /**
   * A new wrapper is built on each call, so the service name is read again every time roles are
   * requested.
   */
  @Override
  public RolesResourceWrapperV18 getRolesResource() {
    return new RolesResourceWrapperV18();
  }

  /**
   * Required for enterMaintenance/exitMaintenance APIs
   */
  public class RolesResourceWrapperV18
      extends MgmtServiceResourceV8Impl.RolesResourceWrapperV8
      implements MgmtRolesResourceV18 {

    /**
     * Both fields are set once in the constructor and reused for every role call made through this
     * wrapper.
     */
    protected final RolesResourceV11Impl roles;
    protected final String serviceName;

    /**
     * The inner class reads the enclosing resource's service name, then builds the v11 roles
     * resource with null as the cluster name and the enclosing daoFactory.
     */
    protected RolesResourceWrapperV18() {
      serviceName = MgmtServiceResourceV18Impl.this.readService().getName();
      roles = new RolesResourceV11Impl(MgmtServiceResourceV18Impl.this.daoFactory, null, serviceName);
    }

    @RolesAllowed("AUTH_MAINTENANCE_MODE")
    @Override
    public ApiCommand enterMaintenanceMode(String roleName) {
      // Delegates to the v11 roles resource, after the AUTH_MAINTENANCE_MODE check declared on
      // this wrapper method.
      return roles.enterMaintenanceMode(roleName);
    }

    @RolesAllowed("AUTH_MAINTENANCE_MODE")
    @Override
    public ApiCommand exitMaintenanceMode(String roleName) {
      return roles.exitMaintenanceMode(roleName);
    }
  }

  @RolesAllowed("AUTH_MAINTENANCE_MODE")
  @Override
  public ApiCommand enterMaintenanceMode() {
    // A null cluster name is passed, matching the null that the role wrapper uses for this
    // service.
    return daoFactory.newServiceManager().enterMaintenanceMode(null,
        readService().getName());
  }

  @RolesAllowed("AUTH_MAINTENANCE_MODE")
  @Override
  public ApiCommand exitMaintenanceMode() {
    return daoFactory.newServiceManager().exitMaintenanceMode(null,
        readService().getName());
  }

}
