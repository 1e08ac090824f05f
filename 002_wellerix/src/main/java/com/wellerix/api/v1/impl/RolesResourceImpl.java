/*
 * Handles the roles of one service in one cluster: creating and deleting roles, reading roles and
 * their configs, updating configs, and reading metrics, active commands and log streams. Each
 * method gets a new role manager, metrics provider or command manager from the factory and passes
 * it the cluster and service names fixed at construction.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.RoleManagerDao;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiMetricList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.v1.RolesResource;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Implementation of the roles resource.
 */
public class RolesResourceImpl implements RolesResource {

  protected final DAOFactory daoFactory;
  protected final String clusterName;
  protected final String serviceName;

  public RolesResourceImpl(DAOFactory daoFactory,
      String clusterName, String serviceName) {
    this.daoFactory = daoFactory;
    this.clusterName = clusterName;
    this.serviceName = serviceName;
  }

  @Override
  @PreAuthorize("@authorizer.addRolesToService(authentication, #serviceName, #roles)")
  public ApiRoleList createRoles(ApiRoleList roles) {
    // Every role is validated before any is created, so one bad entry rejects the whole list. A
    // name may be left out as null but not given as an empty string; the type, the host ref and
    // the host ref's host id are required.
    Preconditions.checkArgument(roles != null && !roles.getRoles().isEmpty(),
        "Role information is required.");

    for (ApiRole role : roles.getRoles()) {
      Preconditions.checkArgument(role.getName() == null || !role.getName().isEmpty(),
          "Role name cannot be empty string");
      Preconditions.checkArgument(role.getType() != null, "Role type is required.");
      Preconditions.checkArgument(role.getHostRef() != null, "Host ref is required.");
      Preconditions.checkArgument(role.getHostRef().getHostId() != null,
          "HostRef must have a hostId");
    }
    return daoFactory.newRoleManager().createRoles(clusterName, serviceName, roles);
  }

  @Override
  @PreAuthorize("@authorizer.deleteRole(authentication, #roleName)")
  public ApiRole deleteRole(String roleName) {
    return daoFactory.newRoleManager().deleteRole(clusterName, serviceName, roleName);
  }

  @Override
  public ApiRoleList readRoles() {
    return daoFactory.newRoleManager()
        .listRoles(clusterName, serviceName, "", DataView.FULL);
  }

  @Override
  public ApiRole readRole(String roleName) {
    return daoFactory.newRoleManager()
        .getRole(clusterName, serviceName, roleName, DataView.FULL);
  }

  @Override
  public ApiConfigList readRoleConfig(String roleName, DataView view) {
    return daoFactory.newRoleManager()
        .getRoleConfig(clusterName, serviceName, roleName, view, false);
  }

  @Override
  @PreAuthorize(
      "@authorizer.roleTypeForConfigEdits(authentication, #roleName)")
  public ApiConfigList updateRoleConfig(String roleName, String message, ApiConfigList config) {
    return daoFactory.newRoleManager()
        .updateRoleConfig(clusterName, serviceName, roleName, config, message, false);
  }

  @Override
  public ApiMetricList getMetrics(String roleName, String from, String to,
      List<String> metrics, DataView view) {
    // The end is parsed first, because the start is checked against it and returned by the shared
    // window check.
    Date toDate = ApiUtils.newDateFromString(to);
    Date fromDate = ServicesResourceImpl.validateMetricWindow(from, toDate);
    return daoFactory.newMetricsProvider().getRoleMetrics(
        clusterName, serviceName, roleName, fromDate, toDate, metrics, view);
  }

  @Override
  public ApiCommandList listActiveCommands(String roleName, DataView view) {
    return daoFactory.newCommandManager()
        .listActiveRoleCommands(clusterName, serviceName, roleName, view);
  }

  @Override
  public InputStream getFullLog(String roleName) {
    // An IOException from opening the log is rethrown unchecked, with the original as its cause;
    // the stream goes back to the caller unread.
    try {
      return daoFactory.newRoleManager()
          .getLogFile(clusterName, serviceName, roleName, RoleManagerDao.LogFile.FULL);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  @Override
  public InputStream getStandardOutput(String roleName) {
    // Same wrapping as the full log, for the role's standard output file.
    try {
      return daoFactory.newRoleManager()
          .getLogFile(clusterName, serviceName, roleName, RoleManagerDao.LogFile.STDOUT);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  @Override
  public InputStream getStandardError(String roleName) {
    // Same wrapping as the full log, for the role's standard error file.
    try {
      return daoFactory.newRoleManager()
          .getLogFile(clusterName, serviceName, roleName, RoleManagerDao.LogFile.STDERR);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

}
