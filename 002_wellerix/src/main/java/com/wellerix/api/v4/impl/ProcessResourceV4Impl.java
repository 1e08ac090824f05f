/*
 * Binds one role by cluster, service and role name at construction. Each request is answered
 * through a process manager obtained from newProcessManager() for that role.
 */
package com.wellerix.api.v4.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiProcess;
import com.wellerix.api.v4.ProcessResourceV4;

import java.io.InputStream;

/**
 * The process of one role, read through the process manager.
 */
public class ProcessResourceV4Impl implements ProcessResourceV4 {

  private final DAOFactory daoFactory;
  private final String clusterName;
  private final String serviceName;
  private final String roleName;

  public ProcessResourceV4Impl(DAOFactory daoFactory, String clusterName, String serviceName,
      String roleName) {
    this.daoFactory = daoFactory;
    this.clusterName = clusterName;
    this.serviceName = serviceName;
    this.roleName = roleName;
  }

  @Override
  public ApiProcess getProcess() {
    return daoFactory.newProcessManager().getProcess(clusterName, serviceName, roleName);
  }

  @Override
  public InputStream getConfigFile(String configFileName) {
    // The file name may hold slashes, since the interface matches it with .+, and it is passed
    // through as given.
    return daoFactory.newProcessManager().getConfigFile(clusterName, serviceName, roleName,
        configFileName);
  }
}
