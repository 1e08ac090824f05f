/*
 * Serves the management service over the v6 API by inheriting earlier behavior and sending each
 * call to a manager newly taken from daoFactory. The roles wrapper is a non-static inner class, so
 * each instance is tied to the enclosing resource and uses its daoFactory, while its serviceName
 * and roles come from the inherited wrapper.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.internal.ApiKerberosPrincipals;
import com.wellerix.api.internal.Internal;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v1.impl.MgmtServiceResourceImpl;
import com.wellerix.api.v3.impl.MgmtServiceResourceV3Impl;
import com.wellerix.api.v6.MgmtRolesResourceV6;
import com.wellerix.api.v6.MgmtServiceResourceV6;
import com.google.common.base.Preconditions;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

public class MgmtServiceResourceV6Impl extends MgmtServiceResourceV3Impl implements MgmtServiceResourceV6 {

  protected MgmtServiceResourceV6Impl() {
    this(null);
  }

  public MgmtServiceResourceV6Impl(DAOFactory factory) {
    super(factory);
  }

  @Override
  public ApiService deleteCMS() {
    // The service name is read through readService rather than taken as a parameter, and null is
    // passed as the first argument to deleteService; the deleted service is what gets returned.
    ApiService service = readService();
    return daoFactory.newServiceManager().deleteService(null, service.getName());
  }

  @Override
  public RolesResourceWrapperV6 getRolesResource() {
    return new RolesResourceWrapperV6();
  }

  public class RolesResourceWrapperV6 extends MgmtServiceResourceImpl.RolesResourceWrapper
      implements MgmtRolesResourceV6 {

    @GET
    @Path("/{roleName}/kerberosPrincipals")
    @Internal
    public ApiKerberosPrincipals getKerberosPrincipals(
        @PathParam("roleName") String roleName) {
      // Passes null as the first argument, then the wrapper's inherited serviceName and the
      // roleName bound from the URL path segment.
      return daoFactory.newRoleManager().getKerberosPrincipals(null, serviceName, roleName);
    }

    @Override
    public ApiConfigList readRoleConfigRaw(String roleName) {
      // Guava's checkNotNull turns a null roleName into a NullPointerException here, before roles
      // is consulted.
      Preconditions.checkNotNull(roleName);
      return roles.readRoleConfigRaw(roleName);
    }

    @Override
    public void updateRoleConfigRaw(String roleName, String message, ApiConfigList apiConfigList) {
      roles.updateRoleConfigRaw(roleName, message, apiConfigList);
    }
  }

  @Override
  public void autoAssignRoles() {
    // Both auto methods take no input and delegate straight to a fresh service manager.
    daoFactory.newServiceManager().autoAssignMgmtRoles();
  }

  @Override
  public void autoConfigure() {
    daoFactory.newServiceManager().autoConfigureMgmtService();
  }

}
