package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * Orchestration command work for NameNode wait for DataNode liveness command.
 * 
 * It first issues a wait work, and then monitors if the DataNodes in the wait
 * die. If they die, it aborts the wait and fails the overall command.
 */
// We don't set the active module in this class.
// CHECKSTYLE:OFF
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class NameNodeDnLiveWaitOrchestrationCmdWork
    extends AbstractCmdWork
    implements WorkOutput {
  // CHECKSTYLE:ON

  private NameNodeDnLiveWaitCmdWork wait = null;
  /**
   * Null until doWork runs; getMessage, update and onAbort delegate to it, so calling them before
   * doWork throws a NullPointerException.
   */
  private WorkOutput subOutput = null;

  // Ids of the NameNode and the DataNodes to wait on.
  private Long nnId;
  /**
   * Immutable when built by of(); retry passes the same list to the new work.
   */
  private List<Long> dnIds;

  // If this flag is true the check on the commission state of the DataNode is
  // ignored.
  private boolean allowUncommissioned = false;

  /**
   * I18n keys for nn dn liveness command work module
   */
  @VisibleForTesting
  public static enum I18nKeys implements I18nKey {
    CANNOT_FIND_DN(1),
    DN_DIED(1);

    /**
     * Number of message arguments each key expects; both keys take the one DataNode identifier.
     */
    final int numArgs;

    private I18nKeys(int numArgs) {
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return "message.command.service.hdfs.namenodeDnLiveWait."
          + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  private NameNodeDnLiveWaitOrchestrationCmdWork() {
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // One work instance starts its wait once; a second doWork would replace the running wait, so
    // retries go through retry() instead.
    Preconditions.checkState(null == wait);
    wait = constructWait(ctx);
    subOutput = wait.doWork(ctx);
    // Returns itself, not the sub output, so this class stays in charge and checks the DataNodes
    // on each update.
    return this;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(NameNodeDnLiveWaitCmdWork.I18nKeys.DESCRIPTION);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    wait.onFinish(output, ctx);
  }

  @Override
  public WorkOutputType getType() {
    return null;
  }

  @Override
  public MessageWithArgs getMessage() {
    return subOutput.getMessage();
  }

  @Override
  public boolean inWait() {
    // Always in wait; completion is signalled by update returning the sub output once that output
    // stops waiting.
    return true;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    // The sub wait is advanced before the DataNode checks, so a wait that has already finished
    // wins over a DataNode that died in the same poll.
    subOutput = subOutput.update(ctx);
    if (!subOutput.inWait()) {
      return subOutput;
    }

    // If any of the DNs died, then fail.
    for (Long dnId : dnIds) {
      DbRole dn = ctx.getCmfEM().findRole(dnId);
      // A missing role, or a role that is no longer a DataNode equivalent, fails the command
      // instead of waiting forever.
      if (null == dn
          || !HdfsServiceHandler.isDataNodeEquivalent(dn)) {
        // The sub wait is aborted before returning failure so it does not keep running after this
        // work ends.
        subOutput.onAbort(ctx);
        return WorkOutputs.failure(ctx.getCommandId(),
                                   I18nKeys.CANNOT_FIND_DN.getKey(),
                                   dnId.toString());
      }
      if (isRoleDead(ctx, dn)) {
        subOutput.onAbort(ctx);
        return WorkOutputs.failure(ctx.getCommandId(), I18nKeys.DN_DIED.getKey(),
                                   dn.getHost().getName());
      }
    }

    return this;
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    return subOutput.onAbort(ctx);
  }

  /**
   * Returns true if the DataNode is dead or decommissioned.
   */
  private boolean isRoleDead(CmdWorkCtx ctx, DbRole role) {
    DbHost host = role.getHost();
    // Without a host the role cannot be running. An uncommissioned host counts as dead unless
    // allowUncommissioned is set.
    if (null == host || (!host.isCommissioned() && !allowUncommissioned)) {
      return true;
    }

    if (!ctx.getServiceDataProvider().getServiceHandlerRegistry()
        .getHostHandler().isHostHealthy(host)) {
      return true;
    }

    if (!role.isCommissioned() && !allowUncommissioned) {
      return true;
    }

    // A role configured as stopped will not come up, so the wait fails at once.
    if (role.getConfiguredStatusEnum() == RoleState.STOPPED) {
      return true;
    }

    if (role.getConfiguredStatusEnum() == RoleState.RUNNING) {
      // Only a running or starting process counts as alive; any other process state for a role
      // meant to run counts as dead.
      switch (role.getProcessState()) {
      case RUNNING:
      case STARTING:
        return false;
      default:
        return true;
      }
    }

    // Configured states other than STOPPED or RUNNING count as alive and are not checked further.
    return false;
  }

  private NameNodeDnLiveWaitCmdWork constructWait(CmdWorkCtx ctx) {
    return NameNodeDnLiveWaitCmdWork.of(ctx.getCmfEM(),
        ctx.getServiceDataProvider(), nnId, dnIds);
  }

  @VisibleForTesting
  Long getNnId() {
    return nnId;
  }

  @VisibleForTesting
  List<Long> getDnIds() {
    return dnIds;
  }

  @Override
  public NameNodeDnLiveWaitOrchestrationCmdWork
      retry(CmdWorkCtx ctx, boolean dryRun) {
    // A fresh instance with wait and subOutput still null, so doWork's precondition passes again.
    NameNodeDnLiveWaitOrchestrationCmdWork ret =
        new NameNodeDnLiveWaitOrchestrationCmdWork();
    ret.nnId = nnId;
    ret.dnIds = dnIds;
    ret.allowUncommissioned = allowUncommissioned;
    return ret;
  }

  /**
   * Create a NameNodeDnLiveWaitOrchestrationCmdWork that waits on the given
   * list of DataNodes, for use as part of a rolling restart. Uncommissioned
   * DataNodes count as dead.
   */
  public static NameNodeDnLiveWaitOrchestrationCmdWork
      forRollingRestart(DbRole nn, Collection<DbRole> dataNodes) {
    return of(nn, dataNodes, false);
  }

  /**
   * Create a NameNodeDnLiveWaitOrchestrationCmdWork that waits on the given
   * list of DataNodes, for use as part of recommission. The commission state
   * of the DataNodes is not checked.
   */
  public static NameNodeDnLiveWaitOrchestrationCmdWork
      forRecommission(DbRole nn, Collection<DbRole> dataNodes) {
    return of(nn, dataNodes, true);
  }

  private static
      NameNodeDnLiveWaitOrchestrationCmdWork
      of(DbRole nn,
          Collection<DbRole> dataNodes,
          boolean allowUncommissioned) {
    // An empty DataNode list is rejected because there would be nothing to wait on.
    Preconditions.checkNotNull(nn);
    Preconditions.checkNotNull(dataNodes);
    Preconditions.checkArgument(!dataNodes.isEmpty());
    ImmutableList.Builder<Long> dnIds = ImmutableList.builder();
    for (DbRole dn : dataNodes) {
      dnIds.add(dn.getId());

    }
    NameNodeDnLiveWaitOrchestrationCmdWork ret =
        new NameNodeDnLiveWaitOrchestrationCmdWork();
    ret.nnId = nn.getId();
    ret.dnIds = dnIds.build();
    ret.allowUncommissioned = allowUncommissioned;
    return ret;
  }
}
