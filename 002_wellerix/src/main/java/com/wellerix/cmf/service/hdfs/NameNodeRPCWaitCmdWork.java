/*
 * Work item that runs hdfs/hdfs.sh "nnRpcWait" with the NameNode's address, and after the process
 * it reports the role as RUNNING. of() accepts only a NAMENODE role that has an ID.
 * beforeProcessCreation gets the NameNode role handler from the registry and uses one prepared
 * configuration map for the configuration bytes, environment, user and group. getArguments is
 * static, so the argument list can be built from a role and handler without a work context.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * One-off command work item to wait for namenode RPC server to start up.
 */
public class NameNodeRPCWaitCmdWork extends OneOffRoleProcCmdWork {

  /**
   * I18n keys for {@link NameNodeRPCWaitCmdWork}.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    /**
     * The full key is the shared prefix plus "desc"; getNumArgs returns 0, so the message takes no
     * arguments.
     */
    DESCRIPTION("desc");

    private final String key;

    I18nKeys(String key) {
      this.key = "message.command.service.hdfs.namenodeRpcWait." + key;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  static final String PROC_NAME = "hdfs-NAMENODE-nnRpcWait";

  private NameNodeRPCWaitCmdWork(@JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DESCRIPTION);
  }

  @Override
  public String getProcessName() {
    return PROC_NAME;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput workOutput, CmdWorkCtx ctx) {
    // RUNNING is returned whatever workOutput holds.
    return RoleState.RUNNING;
  }

  private NameNodeRoleHandler getNameNodeRoleHandler(CmdWorkCtx ctx, DbRole nn) {
    RoleHandler rh = ctx.getServiceDataProvider().getServiceHandlerRegistry().getRoleHandler(nn);
    // The registry must return a NameNodeRoleHandler for this role; otherwise an
    // IllegalStateException is thrown before the cast.
    Preconditions.checkState(rh instanceof NameNodeRoleHandler);
    return (NameNodeRoleHandler) rh;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
    NameNodeRoleHandler nnRH = getNameNodeRoleHandler(ctx, role);
    // A single configuration map feeds the configuration, environment, user and group set below.
    Map<String, Object> confData = nnRH.prepareConfiguration(role);
    byte[] configBytes = nnRH.generateConfiguration(role, confData);
    Map<String, String> env = nnRH.getEnvironment(role, confData);

    proc.setUser(nnRH.getProcessUser(confData));
    proc.setGroup(nnRH.getProcessGroup(confData));
    proc.setProgram("hdfs/hdfs.sh");
    proc.setArguments(getArguments(role, nnRH));
    proc.setConfigurationData(configBytes);
    proc.setEnvironment(env);
  }

  @VisibleForTesting
  static List<String> getArguments(DbRole nn, NameNodeRoleHandler nnRH) {
    // For example, a NameNode address A gives the arguments ["nnRpcWait", A].
    return ImmutableList.of("nnRpcWait", nnRH.getNameNodeAddress(nn));
  }

  public static NameNodeRPCWaitCmdWork of(DbRole nn) {
    Preconditions.checkNotNull(nn);
    Preconditions.checkNotNull(nn.getId());
    // A null role or ID throws NullPointerException; a role type other than the NAMENODE enum name
    // throws IllegalArgumentException.
    Preconditions.checkArgument(
        HdfsServiceHandler.RoleNames.NAMENODE.name().equals(nn.getRoleType()));
    return new NameNodeRPCWaitCmdWork(nn.getId());
  }
}
