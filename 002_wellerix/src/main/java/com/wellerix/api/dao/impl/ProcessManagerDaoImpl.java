package com.wellerix.api.dao.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ProcessManagerDao;
import com.wellerix.api.model.ApiProcess;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.enterprise.config.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * The process that the agent runs for a daemon role, and the configuration files it was given.
 */
public class ProcessManagerDaoImpl extends ManagerDaoBase implements ProcessManagerDao {

  protected ProcessManagerDaoImpl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  @TxReadOnly
  public ApiProcess getProcess(String clusterName, String serviceName, String roleName) {
    return modelFactory.newProcess(findProcess(clusterName, serviceName, roleName));
  }

  @Override
  @TxReadOnly
  public ByteArrayInputStream getConfigFile(String clusterName, String serviceName,
      String roleName, String file) {
    DbProcess process = findProcess(clusterName, serviceName, roleName);
    byte[] data;
    try {
      data = ZipUtil.unzipFileByName(process.getConfigurationData(), file);
    } catch (IOException e) {
      throw new IllegalStateException("Unable to read the configuration of the role's process: "
          + e.getMessage(), e);
    }
    if (data == null) {
      throw new NoSuchElementException(
          "Role does not have a config file with the specified name.");
    }
    return new ByteArrayInputStream(data);
  }

  /**
   * The role's daemon process. A role that is no daemon is a bad request; a daemon role that has
   * not been given its process yet is not found.
   */
  private DbProcess findProcess(String clusterName, String serviceName, String roleName) {
    DbRole role = findRole(clusterName, serviceName, roleName);
    RoleHandler handler = serviceHandlerRegistry.getRoleHandler(role);
    if (!(handler instanceof DaemonRoleHandler)) {
      throw new IllegalArgumentException(role.getRoleType() + " is not a daemon role.");
    }
    String processName = ((DaemonRoleHandler) handler).makeProcessName(role);
    for (DbProcess process : role.getImmutableProcesses()) {
      if (processName.equals(process.getName())) {
        return process;
      }
    }
    throw new NoSuchElementException("Role does not have a process.");
  }
}
