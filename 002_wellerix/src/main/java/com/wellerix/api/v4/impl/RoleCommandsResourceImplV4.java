/*
 * Implements the three version 4 HDFS bulk commands by delegating to the inherited issueCommand,
 * passing this resource's cluster and service and a command purpose.
 */
package com.wellerix.api.v4.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v3.impl.RoleCommandsResourceImplV3;
import com.wellerix.api.v4.RoleCommandsResourceV4;
import com.wellerix.cmf.command.CommandPurpose;

/**
 * Adds the HDFS save-namespace and safe mode bulk commands.
 */
public class RoleCommandsResourceImplV4
    extends RoleCommandsResourceImplV3
    implements RoleCommandsResourceV4 {

  /**
   * The version 3 parent stores the cluster and service names, and the methods below read them
   * back.
   */
  public RoleCommandsResourceImplV4(DAOFactory daoFactory, String clusterName,
      String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public ApiBulkCommandList hdfsSaveNamespace(ApiRoleNameList roleNames) {
    // The three methods differ only in the CommandPurpose they pass; the role names list goes
    // through unchanged.
    return issueCommand(clusterName, serviceName, roleNames,
        CommandPurpose.HDFS_SAVE_NAMESPACE);
  }

  @Override
  public ApiBulkCommandList hdfsEnterSafemode(ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName, roleNames,
        CommandPurpose.HDFS_ENTER_SAFEMODE);
  }

  @Override
  public ApiBulkCommandList hdfsLeaveSafemode(ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName, roleNames,
        CommandPurpose.HDFS_LEAVE_SAFEMODE);
  }
}
