/*
 * Serves the single management service. Each request looks the service up through a new service
 * manager and forwards its name to a ServicesResourceImpl built with a null cluster name, so
 * service config, role types and service commands are handled by the general service resource.
 * setupCMS creates the service only after checking that none exists and that its type, role-type
 * configs and roles are valid. The two inner wrappers read the service name once, when a
 * sub-resource getter builds them, and then delegate to role and role-command implementations for
 * it.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiRoleTypeConfig;
import com.wellerix.api.model.ApiRoleTypeList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v1.MgmtRoleCommandsResource;
import com.wellerix.api.v1.MgmtRolesResource;
import com.wellerix.api.v1.MgmtServiceResource;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.security.RolesAllowed;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Implementation of MgmtServiceResource.
 */
public class MgmtServiceResourceImpl implements MgmtServiceResource {

  /**
   * Shared with the inner wrappers, which build their own delegates from it.
   */
  protected final DAOFactory daoFactory;
  /**
   * General service resource with no cluster; every service-level method here forwards to it with
   * the management service's name.
   */
  private final ServicesResourceImpl services;

  public MgmtServiceResourceImpl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
    this.services = new ServicesResourceImpl(daoFactory, null);
  }

  @Override
  public ApiService readService() {
    // Looks the service up again on every call, with the full view; setupCMS relies on this
    // throwing NoSuchElementException when no management service exists.
    return daoFactory.newServiceManager().getMgmtService(DataView.FULL);
  }

  @Override
  public ApiServiceConfig readServiceConfig(DataView dataView) {
    return services.readServiceConfig(readService().getName(), dataView);
  }

  @Override
  @PreAuthorize("@authorizer.serviceTypeForConfigEdits(authentication, '')")
  public ApiServiceConfig updateServiceConfig(String message, ApiServiceConfig config) {
    return services.updateServiceConfig(readService().getName(), message, config);
  }


  @Override
  public ApiRoleTypeList listRoleTypes() {
    return services.listRoleTypes(readService().getName());
  }

  @Override
  public ApiCommandList listActiveCommands(DataView view) {
    return services.listActiveCommands(readService().getName(), view);
  }

  @Override
  @RolesAllowed("AUTH_MGMT_POWER_OPS")
  public ApiCommand restartCommand() {
    return services.restartCommand(readService().getName());
  }

  @Override
  @RolesAllowed("AUTH_MGMT_POWER_OPS")
  public ApiCommand startCommand() {
    return services.startCommand(readService().getName());
  }

  @Override
  @RolesAllowed("AUTH_MGMT_POWER_OPS")
  public ApiCommand stopCommand() {
    return services.stopCommand(readService().getName());
  }

  @Override
  public ApiService setupCMS(ApiService service) {
    // Existence check: a successful lookup means an instance is already set up, so the request is
    // rejected. Only NoSuchElementException lets creation go on; any other lookup failure
    // propagates to the caller.
    try {
      readService();
      throw new IllegalArgumentException("CMS instance already exists.");
    } catch (NoSuchElementException nsee) {
      // Fall through.
    }

    String type = service.getType();
    String fmt = "Invalid service type, must be '%s'.";
    // A missing type is accepted, because creation below fixes the type to MGMT anyway; any other
    // value is rejected.
    Preconditions.checkArgument(type == null || type.equals("MGMT"),
        String.format(fmt, "MGMT"));

    // Each role-type config must name a role type, carry at least one config, match a constant of
    // MgmtServiceHandler.RoleNames and appear only once. For example, two entries of the same
    // valid type pass the first three checks, but the second entry then fails at the duplicate
    // check.
    if (service.getConfig() != null && service.getConfig().getRoleTypeConfigs() != null) {
      List<String> types = Lists.newArrayList();
      for (ApiRoleTypeConfig roleType : service.getConfig().getRoleTypeConfigs()) {
        Preconditions.checkArgument(roleType.getRoleType() != null, "No role type provided.");
        Preconditions.checkArgument(!roleType.getConfigs().isEmpty(),
            "No role type config provided.");

        try {
          // Enum.valueOf serves only as a membership test; its IllegalArgumentException is
          // replaced by a message that names the rejected type.
          Enum.valueOf(MgmtServiceHandler.RoleNames.class, roleType.getRoleType());
        } catch (IllegalArgumentException iae) {
          throw new IllegalArgumentException(
            String.format("Invalid role type '%s' for CMS.", roleType.getRoleType()));
        }

        Preconditions.checkArgument(!types.contains(roleType.getRoleType()),
            String.format("Duplicate role entry for type '%s'.", roleType.getRoleType()));
        types.add(roleType.getRoleType());
      }
    }

    // TODO: remove *LOTS* of code duplication.
    if (service.getRoles() != null) {
      // Roles get the same type, membership and duplicate checks, so the request can ask for at
      // most one role of each type; roles have no config check.
      List<String> types = Lists.newArrayList();
      for (ApiRole role : service.getRoles()) {
        String roleType = role.getType();
        Preconditions.checkArgument(roleType != null, "No role type provided.");

        try {
          Enum.valueOf(MgmtServiceHandler.RoleNames.class, roleType);
        } catch (IllegalArgumentException iae) {
          throw new IllegalArgumentException(
            String.format("Invalid role type '%s' for CMS.", roleType));
        }

        Preconditions.checkArgument(!types.contains(roleType),
            String.format("Duplicate role entry for type '%s'.", roleType));
        types.add(roleType);
      }
    }

    // Creation is left to the service manager, with no cluster and the fixed MGMT type, once every
    // check has passed.
    return daoFactory.newServiceManager().createService(null, "MGMT", service);
  }

  @Override
  public MgmtRolesResource getRolesResource() {
    // A new wrapper is built per call, so the service name is read at request time; its
    // constructor fails if no management service exists yet.
    return new RolesResourceWrapper();
  }

  @Override
  public MgmtRoleCommandsResource getMgmtRoleCommandsResource() {
    return new RoleCommandsResourceWrapper();
  }

  /**
   * Wrapper implementation of MgmtRoleCommandsResource.
   */
  @SuppressWarnings("unused") // Methods are called based on REST Path
  public class RoleCommandsResourceWrapper implements MgmtRoleCommandsResource {
    /**
     * Built with a null cluster and the service name read in the constructor.
     */
    final RoleCommandsResourceImpl roleCommands;

    protected RoleCommandsResourceWrapper() {
      this.roleCommands = new RoleCommandsResourceImpl(daoFactory,
          null, readService().getName());
    }

    /**
     * Each command is authorized against the given role names before it is forwarded; the wrapper
     * adds only these checks.
     */
    @PreAuthorize(
        "@authorizer.serviceCmdWithNames(authentication, 'Restart', '', #roleNames)")
    @Override
    public ApiBulkCommandList restartCommand(ApiRoleNameList roleNames) {
      return roleCommands.restartCommand(roleNames);
    }

    @PreAuthorize(
        "@authorizer.serviceCmdWithNames(authentication, 'Start', '', #roleNames)")
    @Override
    public ApiBulkCommandList startCommand(ApiRoleNameList roleNames) {
      return roleCommands.startCommand(roleNames);
    }

    @PreAuthorize(
        "@authorizer.serviceCmdWithNames(authentication, 'Stop', '', #roleNames)")
    @Override
    public ApiBulkCommandList stopCommand(ApiRoleNameList roleNames) {
      return roleCommands.stopCommand(roleNames);
    }
  }

  /**
   * Implementation of MgmtRolesResource.
   */
  @SuppressWarnings("unused") // Methods are called based on REST Path
  public class RolesResourceWrapper implements MgmtRolesResource {

    protected final RolesResourceV6Impl roles;
    protected final String serviceName;

    protected RolesResourceWrapper() {
      // The name is captured once here and used for every later call on this wrapper.
      this.serviceName = readService().getName();
      this.roles = new RolesResourceV6Impl(daoFactory, null, serviceName);
    }

    /**
     * Authorization is checked against the submitted roles before they are forwarded to the
     * delegate.
     */
    @Override
    @PreAuthorize(
        "@authorizer.addRolesToService(authentication, '', #roles)")
    public ApiRoleList createRoles(ApiRoleList roles) {
      // The parameter hides the field of the same name, so this.roles is needed to reach the
      // delegate.
      return this.roles.createRoles(roles);
    }

    @Override
    @PreAuthorize("@authorizer.deleteRole(authentication, #roleName)")
    public ApiRole deleteRole(String roleName) {
      return roles.deleteRole(roleName);
    }

    @Override
    public ApiRoleList readRoles() {
      return roles.readRoles();
    }

    @Override
    public ApiRole readRole(String roleName) {
      return roles.readRole(roleName);
    }

    @Override
    public ApiConfigList readRoleConfig(String roleName, DataView view) {
      return roles.readRoleConfig(roleName, view);
    }

    @Override
    @PreAuthorize(
        "@authorizer.roleTypeForConfigEdits(authentication, #roleName)")
    public ApiConfigList updateRoleConfig(String roleName, String message,
        ApiConfigList config) {
      return roles.updateRoleConfig(roleName, message, config);
    }

    @Override
    public ApiCommandList listActiveCommands(String roleName, DataView view) {
      return roles.listActiveCommands(roleName, view);
    }
  }
}
