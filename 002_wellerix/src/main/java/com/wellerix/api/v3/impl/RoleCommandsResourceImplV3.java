/*
 * Extends the v1 role command resource with one operation, HDFS metadata upgrade finalization, and
 * reuses its issueCommand path and its cluster and service names.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v1.impl.RoleCommandsResourceImpl;
import com.wellerix.api.v3.RoleCommandsResourceV3;
import com.wellerix.cmf.command.CommandPurpose;

/**
 * V3 version of CM API stuff.
 */
public class RoleCommandsResourceImplV3
    extends RoleCommandsResourceImpl
    implements RoleCommandsResourceV3 {
  public RoleCommandsResourceImplV3(DAOFactory daoFactory, String clusterName,
      String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public ApiBulkCommandList hdfsFinalizeMetadataUpgrade(ApiRoleNameList roleNames) {
    // Passes the inherited names and the caller's role list to issueCommand and returns its
    // ApiBulkCommandList for those roles.
    return issueCommand(clusterName, serviceName, roleNames,
        CommandPurpose.HDFS_FINALIZE_METADATA_UPGRADE);
  }
}
