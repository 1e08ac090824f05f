/*
 * Adds four per-role diagnostics commands to the version 6 role-commands resource. Each method
 * passes the inherited issueCommand the cluster and service names given at construction, the
 * caller's role names and its own command purpose. The methods therefore differ only in that
 * purpose: LSOF, JSTACK, JMAP_HISTO or JMAP_DUMP.
 */
package com.wellerix.api.v8.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v6.impl.RoleCommandsResourceImplV6;
import com.wellerix.api.v8.RoleCommandsResourceV8;
import com.wellerix.cmf.command.CommandPurpose;

public class RoleCommandsResourceImplV8 extends RoleCommandsResourceImplV6
    implements RoleCommandsResourceV8 {

  /**
   * The cluster name may be null, as it is when the management-service wrapper builds this
   * resource.
   */
  public RoleCommandsResourceImplV8(DAOFactory daoFactory,
                                    String clusterName,
                                    String serviceName) {
    super(daoFactory, clusterName, serviceName);
  }

  @Override
  public ApiBulkCommandList lsof(ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName, roleNames, CommandPurpose.LSOF);
  }

  @Override
  public ApiBulkCommandList jstack(ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName, roleNames, CommandPurpose.JSTACK);
  }

  @Override
  public ApiBulkCommandList jmapHisto(ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName, roleNames, CommandPurpose.JMAP_HISTO);
  }

  @Override
  public ApiBulkCommandList jmapDump(ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName, roleNames, CommandPurpose.JMAP_DUMP);
  }
}
