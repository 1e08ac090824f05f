/*
 * Declares management of role config groups within one service of one cluster: create, read, list,
 * update and delete groups, list and move member roles, and read or write a group's configuration.
 * Every method is addressed by cluster and service name, except the updateRoleConfigGroup overload
 * that takes a RoleConfigGroupDetails object.
 */
package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.RoleConfigGroupDetails;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;

public interface RoleConfigGroupManagerDao {

  public ApiRoleConfigGroupList createRoleConfigGroups(
      String clusterName,
      String serviceName,
      ApiRoleConfigGroupList list);

  public ApiRoleConfigGroup getRoleConfigGroup(
      String clusterName,
      String serviceName,
      String groupName);

  public ApiRoleConfigGroupList getRoleConfigGroups(
      String clusterName,
      String serviceName);

  /**
   * Takes the target group by name and the new group as a separate object, with an updateMask
   * string passed alongside.
   */
  public ApiRoleConfigGroup updateRoleConfigGroup(
      String clusterName,
      String serviceName,
      String groupName,
      ApiRoleConfigGroup updated,
      String updateMask);

  /**
   * Alternative update that takes its addressing and new values in one RoleConfigGroupDetails
   * object instead of separate parameters.
   */
  public ApiRoleConfigGroup updateRoleConfigGroup(
      RoleConfigGroupDetails roleConfigGroupDetails);

  public ApiRoleConfigGroup deleteRoleConfigGroup(
      String clusterName,
      String serviceName,
      String groupName);

  public ApiRoleList getRoles(
      String clusterName,
      String serviceName,
      String groupName);

  /**
   * Moves the named roles into groupName and returns the moved roles as an ApiRoleList.
   */
  public ApiRoleList moveRoles(
      String clusterName,
      String serviceName,
      String groupName,
      ApiRoleNameList list);

  /**
   * Counterpart of moveRoles without a group name; the destination is the service's base group.
   */
  public ApiRoleList moveRolesToBaseGroup(
      String clusterName,
      String serviceName,
      ApiRoleNameList list);

  /**
   * viewSummary is a second flag next to the DataView for shaping the returned config list.
   */
  public ApiConfigList getConfig(String clusterName, String serviceName,
      String groupName, DataView view, boolean viewSummary);

  /**
   * Takes a free-text reason, and validateOnly chooses whether the change is only validated.
   * Returns an ApiConfigList like getConfig does.
   */
  public ApiConfigList setConfig(String clusterName, String serviceName,
      String groupName, ApiConfigList config, String reason, boolean validateOnly);
}
