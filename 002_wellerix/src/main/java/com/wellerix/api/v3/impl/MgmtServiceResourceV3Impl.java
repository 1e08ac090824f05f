/*
 * Adds a role config group resource for the management service. Each call to
 * getRoleConfigGroupsResource builds a new wrapper that delegates every operation to the general
 * version-6 role config group implementation. That delegate is bound to no cluster and to the
 * management service's name. The wrapper is an inner class, so it uses the enclosing resource's
 * factory and readService.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.v2.impl.MgmtServiceResourceV2Impl;
import com.wellerix.api.v3.MgmtRoleConfigGroupsResource;
import com.wellerix.api.v3.MgmtServiceResourceV3;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Cloudera Management Service v3 implementation.
 */
public class MgmtServiceResourceV3Impl extends MgmtServiceResourceV2Impl
    implements MgmtServiceResourceV3 {

  public MgmtServiceResourceV3Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public RoleConfigGroupsResourceWrapper getRoleConfigGroupsResource() {
    // Because a new wrapper is built on every call, the service name is looked up again each time.
    return new RoleConfigGroupsResourceWrapper();
  }

  public class RoleConfigGroupsResourceWrapper implements MgmtRoleConfigGroupsResource {

    private final RoleConfigGroupsResourceV6Impl roleConfigGroups;

    public RoleConfigGroupsResourceWrapper() {
      // The null cluster and the name read from the enclosing resource narrow the delegate to the
      // management service. readService runs here, once per wrapper, so a failure shows up when
      // the resource is obtained, not on a later call.
      roleConfigGroups = new RoleConfigGroupsResourceV6Impl(daoFactory,
          null, readService().getName());
    }

    @Override
    public ApiRoleConfigGroupList readRoleConfigGroups() {
      return roleConfigGroups.readRoleConfigGroups();
    }

    @Override
    public ApiRoleConfigGroup readRoleConfigGroup(String roleConfigGroupName) {
      return roleConfigGroups.readRoleConfigGroup(roleConfigGroupName);
    }

    /**
     * Spring Security evaluates the authorizer bean with the group name before the call and
     * refuses the call if the check fails; the read methods carry no such annotation here.
     */
    @Override
    @PreAuthorize("@authorizer.configGroup(authentication, #roleConfigGroupName)")
    public ApiRoleConfigGroup updateRoleConfigGroup(String roleConfigGroupName, ApiRoleConfigGroup roleConfigGroup,
        String message) {
      return roleConfigGroups.updateRoleConfigGroup(roleConfigGroupName, roleConfigGroup, message);
    }

    @Override
    public ApiRoleList readRoles(String roleConfigGroupName) {
      return roleConfigGroups.readRoles(roleConfigGroupName);
    }

    @Override
    public ApiConfigList readConfig(String roleConfigGroupName, DataView view) {
      return roleConfigGroups.readConfig(roleConfigGroupName, view);
    }

    /**
     * Gets the same pre-call authorization check as updateRoleConfigGroup, keyed on the group
     * name.
     */
    @Override
    @PreAuthorize("@authorizer.configGroup(authentication, #roleConfigGroupName)")
    public ApiConfigList updateConfig(String roleConfigGroupName, String message, ApiConfigList configList) {
      return roleConfigGroups.updateConfig(roleConfigGroupName, message, configList);
    }

    @Override
    public ApiConfigList readConfigRaw(String roleConfigGroupName) {
      return roleConfigGroups.readConfigRaw(roleConfigGroupName);
    }

    @Override
    public ApiConfigList updateConfigRaw(String roleConfigGroupName, String message, ApiConfigList configList) {
      return roleConfigGroups.updateConfigRaw(roleConfigGroupName, message, configList);
    }
  }
}
