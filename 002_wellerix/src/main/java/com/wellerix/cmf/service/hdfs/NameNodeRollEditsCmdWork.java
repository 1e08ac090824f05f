/*
 * Runs `hdfs/hdfs.sh dfsadmin -fs <address> -rollEdits` as a one-off process against a NameNode
 * role. Instances come only from of(), which validates the role and keeps just its id; the id is
 * also the Jackson property that the private constructor reads back. Before the process is
 * created, beforeProcessCreation looks up the role's NameNodeRoleHandler and fills in the user,
 * group, program, arguments, configuration bytes and environment. After the process runs, the role
 * state is reported as RUNNING whatever the output.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

public class NameNodeRollEditsCmdWork extends OneOffRoleProcCmdWork {
  @VisibleForTesting
  static final String PROC_NAME = "hdfs-NAMENODE-rollEdits";

  private NameNodeRollEditsCmdWork(@JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(
        "message.command.service.hdfs.nameNodeRollEdits.help");
  }

  @Override
  public String getProcessName() {
    return PROC_NAME;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output,
      CmdWorkCtx ctx) {
    return RoleState.RUNNING;
  }

  /**
   * Resolves the handler through the service handler registry rather than a field, because the
   * work object carries only a role id.
   */
  private NameNodeRoleHandler getNameNodeRoleHandler(CmdWorkCtx ctx,
      DbRole nn) {
    RoleHandler rh =
        ctx.getServiceDataProvider().getServiceHandlerRegistry()
        .getRoleHandler(nn);
    // A null or non-NameNode handler fails the instanceof test and throws IllegalStateException
    // before the cast.
    Preconditions.checkState(rh instanceof NameNodeRoleHandler);
    return (NameNodeRoleHandler)rh;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc,
      DbRole role) {
    NameNodeRoleHandler nnRh = getNameNodeRoleHandler(ctx, role);
    // One confData map feeds the configuration bytes, the environment, the user and the group, so
    // all four are derived from the same prepared configuration.
    Map<String, Object> confData = nnRh.prepareConfiguration(role);
    byte[] configBytes = nnRh.generateConfiguration(role, confData);
    Map<String, String> env = nnRh.getEnvironment(role, confData);
    proc.setUser(nnRh.getProcessUser(confData));
    proc.setGroup(nnRh.getProcessGroup(confData));
    proc.setProgram("hdfs/hdfs.sh");
    final List<String> args =
        ImmutableList.of(
            "dfsadmin",
            "-fs",
            nnRh.getNameNodeOrHaNameserviceAddress(role),
            "-rollEdits");
    proc.setArguments(args);
    proc.setConfigurationData(configBytes);
    proc.setEnvironment(env);
  }

  /**
   * A null role or null id throws NullPointerException; a role type other than NAMENODE throws
   * IllegalArgumentException.
   */
  public static NameNodeRollEditsCmdWork of(DbRole nn) {
    Preconditions.checkNotNull(nn);
    Preconditions.checkNotNull(nn.getId());
    Preconditions.checkArgument(
        HdfsServiceHandler.RoleNames.NAMENODE.name().equals(nn.getRoleType()));
    return new NameNodeRollEditsCmdWork(nn.getId());
  }
}
