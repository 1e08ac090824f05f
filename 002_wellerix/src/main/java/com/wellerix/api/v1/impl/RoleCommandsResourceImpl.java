/*
 * Issues commands against named roles of one service in one cluster. Every public command except
 * the Hue sync goes through issueCommand. That method issues the command for each role separately
 * and gathers the results and the per-role error messages into one bulk list, so one failing role
 * does not stop the others. The format command first checks that every role is a NameNode. The Hue
 * sync instead issues a single command through ServicesResourceV10Impl.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.CommandManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.RoleManagerDao;
import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.v1.RoleCommandsResource;
import com.wellerix.api.v10.impl.ServicesResourceV10Impl;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.security.RolesAllowed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for operations on the role commands resource interface.
 */
public class RoleCommandsResourceImpl implements RoleCommandsResource {
  private static final Logger LOG =
      LoggerFactory.getLogger(RoleCommandsResourceImpl.class);

  protected final String clusterName;
  protected final String serviceName;
  protected final DAOFactory daoFactory;

  public RoleCommandsResourceImpl(DAOFactory daoFactory, String clusterName, String serviceName) {
    this.daoFactory = daoFactory;
    this.clusterName = clusterName;
    this.serviceName = serviceName;
  }

  /**
   * A command name takes precedence over a purpose when both are given, and at least one of them
   * is required. A null name list yields an empty result with no commands issued. Example: for
   * roles a and b, where issuing for b throws, the result holds a's command and one error string
   * naming b, the service and the cluster, and the exception is logged.
   */
  protected ApiBulkCommandList issueCommand(String clusterName, String serviceName,
      ApiRoleNameList roleNames, @Nullable String cmdName, @Nullable CommandPurpose command) {
    Preconditions.checkArgument(cmdName != null || command != null,
        "Either command name or purpose must be specified");
    ApiBulkCommandList list = new ApiBulkCommandList();
    if (roleNames == null) {
      return list;
    }

    CommandManagerDao cmdManager = daoFactory.newCommandManager();
    // No extra arguments are passed to any role command.
    List<String> args = Collections.emptyList();
    for (String roleName : roleNames) {
      try {
        ApiCommand cmd;
        if (cmdName != null) {
          cmd = cmdManager.issueRoleCommand(clusterName, serviceName, roleName, cmdName, args);
        } else {
          cmd = cmdManager.issueRoleCommand(clusterName, serviceName, roleName, command, args);
        }
        list.getCommands().add(cmd);
      } catch (RuntimeException re) {
        String msg = "Failed to issue %s command for role '%s' in service '%s', "
            + "cluster '%s': %s.";
        // The message shows whichever of the command name or the purpose was used.
        msg = String.format(msg,
            cmdName != null ? cmdName : command,
            roleName, serviceName, clusterName, re.getMessage());
        list.getErrors().add(msg);
        LOG.warn("Error issuing command.", re);
      }
    }
    return list;
  }

  protected ApiBulkCommandList issueCommand(String clusterName, String serviceName,
      ApiRoleNameList roleNames, CommandPurpose command) {
    // Delegates with no command name, so the purpose selects the command.
    return issueCommand(clusterName, serviceName, roleNames, (String) null, command);
  }

  protected ApiBulkCommandList issueCommand(String clusterName, String serviceName,
      ApiRoleNameList roleNames, String cmdName) {
    return issueCommand(clusterName, serviceName, roleNames, cmdName, (CommandPurpose) null);
  }

  @Override
  public ApiBulkCommandList hdfsBootstrapStandByCommand(
      ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName,
        roleNames, CommandPurpose.HDFS_BOOTSTRAP_STANDBY);
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiBulkCommandList formatCommand(ApiRoleNameList roleNames) {
    // If any of the roles is not a namenode, fail this command.
    RoleManagerDao roleManager = daoFactory.newRoleManager();
    // All roles are checked before anything is issued, so one non-NameNode role fails the whole
    // request with IllegalArgumentException and nothing is formatted.
    for (String roleName : roleNames) {
      ApiRole role = roleManager.getRole(clusterName, serviceName, roleName, DataView.FULL);
      Preconditions.checkArgument(
        role.getType().equals(HdfsServiceHandler.RoleNames.NAMENODE.toString()),
        String.format("Role '%s' is not a NameNode.", roleName));
    }
    return issueCommand(clusterName, serviceName, roleNames,
        CommandPurpose.HDFS_FORMAT);
  }

  @Override
  public ApiBulkCommandList hdfsInitializeAutoFailoverCommand(
      ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName,
        roleNames, CommandPurpose.HDFS_INITIALIZE_FAILOVER_CONTROLLER);
  }

  @Override
  public ApiBulkCommandList hdfsInitializeSharedDirCommand(
      ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName,
        roleNames, CommandPurpose.HDFS_INITIALIZE_SHARED_EDITS);
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiBulkCommandList syncHueDbCommand(ApiRoleNameList roleNames) {
    ApiBulkCommandList list = new ApiBulkCommandList();
    // Issues one service-level sync and wraps it as the only entry of the bulk list; errors are
    // not collected here, so any exception from the call is not caught.
    list.getCommands().add(
        ServicesResourceV10Impl.issueHueDbCommand(daoFactory, clusterName, serviceName,
            CommandPurpose.HUE_SYNC_DB));
    return list;
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiBulkCommandList refreshCommand(ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName,
        roleNames, CommandPurpose.REFRESH);
  }

  @Override
  public ApiBulkCommandList zooKeeperCleanupCommand(
      ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName,
        roleNames, CommandPurpose.ZOOKEEPER_CLEANUP);
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiBulkCommandList zooKeeperInitCommand(ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName, roleNames, CommandPurpose.ZOOKEEPER_INIT);
  }

  @RolesAllowed("AUTH_POWER_OPS")
  @Override
  public ApiBulkCommandList startCommand(ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName, roleNames, CommandPurpose.START);
  }

  @RolesAllowed("AUTH_POWER_OPS")
  @Override
  public ApiBulkCommandList stopCommand(ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName, roleNames, CommandPurpose.STOP);
  }

  @RolesAllowed("AUTH_POWER_OPS")
  @Override
  public ApiBulkCommandList restartCommand(ApiRoleNameList roleNames) {
    return issueCommand(clusterName, serviceName, roleNames, CommandPurpose.RESTART);
  }
}
