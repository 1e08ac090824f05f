/*
 * Manages the role config groups of one service: it creates, reads, updates and deletes groups,
 * reads and sets their configuration, and moves roles between groups. Each method checks its
 * arguments with Preconditions, which throws IllegalArgumentException for missing values. It then
 * delegates to a role config group manager from daoFactory, using the cluster and service names
 * fixed at construction. Mutating methods carry Spring Security PreAuthorize expressions that call
 * an authorizer bean before the method body runs, and the read methods have none.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v3.RoleConfigGroupsResource;
import com.google.common.base.Preconditions;

import org.springframework.security.access.prepost.PreAuthorize;

public class RoleConfigGroupsResourceImpl implements RoleConfigGroupsResource {

  protected final DAOFactory daoFactory;
  protected final String clusterName;
  protected final String serviceName;

  /**
   * Leaves the factory and both names null; only the three-argument constructor supplies the
   * values that the delegating methods pass on.
   */
  protected RoleConfigGroupsResourceImpl() {
    this(null, null, null);
  }

  public RoleConfigGroupsResourceImpl(DAOFactory daoFactory,
      String clusterName,
      String serviceName) {
    this.clusterName = clusterName;
    this.serviceName = serviceName;
    this.daoFactory = daoFactory;
  }

  @Override
  @PreAuthorize("@authorizer.roleTypeForConfigEdits(authentication, #serviceName, #groupList)")
  public ApiRoleConfigGroupList createRoleConfigGroups(
      ApiRoleConfigGroupList groupList) {
    // Every entry is checked before the manager is called, so a single null, unnamed, untyped or
    // base group rejects the whole batch. An empty list passes straight through.
    for (ApiRoleConfigGroup roleConfigGroup : groupList) {
      Preconditions.checkArgument(roleConfigGroup != null,
          "Missing role config group.");
      Preconditions.checkArgument(roleConfigGroup.getName() != null,
          "The name of the role config group must be specified.");
      Preconditions.checkArgument(roleConfigGroup.getRoleType() != null,
          "The role type of the role config group must be specified.");
      Preconditions.checkArgument(!roleConfigGroup.isBase(),
          "Cannot create base role config group.");

    }

    return daoFactory.newRoleConfigGroupManager()
      .createRoleConfigGroups(clusterName, serviceName, groupList);
  }

  @Override
  public ApiRoleConfigGroup readRoleConfigGroup(
      String roleConfigGroupName) {
    // Only presence of the name is checked here; what happens for a name with no matching group is
    // left to the manager.
    Preconditions.checkArgument(roleConfigGroupName != null,
        "The name of the role config group must be specified.");

    return daoFactory.newRoleConfigGroupManager()
        .getRoleConfigGroup(clusterName, serviceName, roleConfigGroupName);
  }

  @Override
  public ApiRoleConfigGroupList readRoleConfigGroups() {
    return daoFactory.newRoleConfigGroupManager()
        .getRoleConfigGroups(clusterName, serviceName);
  }

  @Override
  @PreAuthorize("@authorizer.configGroup(authentication, #roleConfigGroupName)")
  public ApiRoleConfigGroup updateRoleConfigGroup(String roleConfigGroupName,
      ApiRoleConfigGroup roleConfigGroup,
      String message) {
    // The body is checked before the name, so when both are missing the error reports the missing
    // group.
    Preconditions.checkArgument(roleConfigGroup != null,
        "Missing role config group.");
    Preconditions.checkArgument(roleConfigGroupName != null,
        "The name of the role config group must be specified.");

    return daoFactory.newRoleConfigGroupManager().updateRoleConfigGroup(
        clusterName, serviceName, roleConfigGroupName, roleConfigGroup, message);
  }

  @Override
  @PreAuthorize("@authorizer.configGroup(authentication, #roleConfigGroupName)")
  public ApiRoleConfigGroup deleteRoleConfigGroup(String roleConfigGroupName) {
    Preconditions.checkArgument(roleConfigGroupName != null,
        "The name of the role config group must be specified.");
    return daoFactory.newRoleConfigGroupManager()
      .deleteRoleConfigGroup(clusterName, serviceName, roleConfigGroupName);
  }

  @Override
  public ApiRoleList readRoles(String roleConfigGroupName) {
    Preconditions.checkArgument(roleConfigGroupName != null,
        "The name of the role config group must be specified.");
    return daoFactory.newRoleConfigGroupManager().getRoles(
      clusterName, serviceName, roleConfigGroupName);
  }

  @Override
  @PreAuthorize("@authorizer.configGroup(authentication, #roleConfigGroupName)")
  public ApiRoleList moveRoles(String roleConfigGroupName,
      ApiRoleNameList roles) {
    Preconditions.checkArgument(roles != null, "Missing list of roles.");
    Preconditions.checkArgument(roleConfigGroupName != null,
        "Destination role config group must be specified.");
    // The group named by roleConfigGroupName is the destination for the listed roles, and the
    // PreAuthorize check is made against that destination name.
    return daoFactory.newRoleConfigGroupManager().moveRoles(
      clusterName, serviceName, roleConfigGroupName, roles);
  }

  @Override
  @PreAuthorize("@authorizer.roleTypeForConfigEdits(authentication, #roles)")
  public ApiRoleList moveRolesToBaseGroup(ApiRoleNameList roles) {
    Preconditions.checkArgument(roles != null, "Missing list of roles.");
    // Needs only the role list, since no destination group name is taken.
    return daoFactory.newRoleConfigGroupManager().moveRolesToBaseGroup(
      clusterName, serviceName, roles);
  }

  @Override
  public ApiConfigList readConfig(String roleConfigGroupName,
                                  DataView view) {
    Preconditions.checkArgument(roleConfigGroupName != null,
        "The name of the role config group must be specified.");

    // Reads pass the same trailing false flag that updateConfig passes to setConfig.
    return daoFactory.newRoleConfigGroupManager()
        .getConfig(clusterName, serviceName, roleConfigGroupName, view, false);
  }

  @Override
  @PreAuthorize("@authorizer.configGroup(authentication, #roleConfigGroupName)")
  public ApiConfigList updateConfig(String roleConfigGroupName,
      String message,
      ApiConfigList config) {
    Preconditions.checkArgument(roleConfigGroupName != null,
        "The name of the role config group must be specified.");
    Preconditions.checkArgument(config != null, "Missing config.");

    // The parameter order differs from the manager's: this method takes the message before the
    // config, but setConfig receives the config before the message.
    return daoFactory.newRoleConfigGroupManager().setConfig(
        clusterName, serviceName, roleConfigGroupName, config, message, false);
  }
}
