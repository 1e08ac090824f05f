/*
 * Version 8 roles resource that adds two stack-log downloads for one role. Both are fetched from
 * the role manager using the cluster and service names fixed at construction.
 */
package com.wellerix.api.v8.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.RoleManagerDao;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.api.v8.RolesResourceV8;

import java.io.IOException;
import java.io.InputStream;

public class RolesResourceV8Impl extends RolesResourceV6Impl
    implements RolesResourceV8 {

  protected RolesResourceV8Impl() {
    super(null, null, null);
  }

  public RolesResourceV8Impl(DAOFactory daoFactory,
      String clusterName, String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public InputStream getStacksLog(String roleName) {
    try {
      return daoFactory.newRoleManager().getLogFile(clusterName, serviceName, roleName,
          RoleManagerDao.LogFile.STACKS);
    } catch (IOException ioe) {
      // An IOException is rethrown wrapped in an unchecked RuntimeException with the cause
      // attached, so callers see no checked exception. The bundle method below does the same.
      throw new RuntimeException(ioe);
    }
  }

  @Override
  public InputStream getStacksLogsBundle(String roleName) {
    try {
      return daoFactory.newRoleManager().getStacksLogsBundle(clusterName, serviceName, roleName);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }
}
