/*
 * Declares operations on roles of one service in one cluster: bulk create and delete, listing by
 * role type, per-role reads, config reads and writes, log and stack download as streams,
 * maintenance-mode commands, config-group assignment and principal lookup. Every method takes the
 * cluster name and then the service name first.
 */
package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.internal.ApiKerberosPrincipals;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface that defines the service role operations supported by this CDH API
 * Server.
 * 
 */
public interface RoleManagerDao {

  public ApiRoleList createRoles(
      String clusterName,
      String serviceName,
      ApiRoleList roles);
  
  /**
   * Single delete by role name returns the removed ApiRole; deleteRoles below takes an
   * ApiRoleNameList and returns an ApiRoleList.
   */
  public ApiRole deleteRole(
      String clusterName,
      String serviceName,
      String roleName);
  
  public ApiRoleList deleteRoles(
      String clusterName,
      String serviceName,
      ApiRoleNameList roles);
  
  /**
   * roleType narrows the listing to one role type; the result is built for the given DataView.
   */
  public ApiRoleList listRoles(String clusterName, String serviceName,
      String roleType, DataView view);

  public ApiRole getRole(String clusterName, String serviceName,
      String roleName, DataView view);

  /**
   * summarize is a second flag next to the DataView for shaping the returned config list.
   */
  public ApiConfigList getRoleConfig(String clusterName, String serviceName,
      String roleName, DataView view, boolean summarize);

  /**
   * Config writes take a free-text reason, and dryRun chooses whether the change is only tried.
   */
  public ApiConfigList updateRoleConfig(String clusterName, String serviceName,
      String roleName, ApiConfigList configList, String reason, boolean dryRun);

  /**
   * Selects which log getLogFile streams; stacks can also be fetched as a bundle through
   * getStacksLogsBundle.
   */
  public static enum LogFile {
    FULL, STDOUT, STDERR, STACKS
  }

  /**
   * Declares IOException, so callers must handle I/O failure when the chosen log is opened.
   */
  public InputStream getLogFile(String clusterName, String serviceName,
      String roleName, LogFile requestedLog) throws IOException;

  public InputStream getStacksLogsBundle(String clusterName, String serviceName,
      String roleName) throws IOException;

  /**
   * Maintenance-mode changes return an ApiCommand rather than the updated role.
   */
  public ApiCommand enterMaintenanceMode(String clusterName, String serviceName,
      String roleName);

  public ApiCommand exitMaintenanceMode(String clusterName, String serviceName,
      String roleName);

  public ApiRoleConfigGroup getRoleConfigGroup(String clusterName,
      String serviceName, String roleName);

  /**
   * Assigns the role to a group given by name and returns an ApiRoleConfigGroup, the same type
   * getRoleConfigGroup returns.
   */
  public ApiRoleConfigGroup setRoleConfigGroup(String clusterName,
      String serviceName, String roleName, String roleConfigGroupName);

  public ApiKerberosPrincipals getKerberosPrincipals(String clusterName,
      String serviceName, String roleName);

}
