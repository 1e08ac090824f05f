/*
 * Work unit that runs a named cluster command and waits for it using the inherited waitFor. The
 * factories keep the cluster id, the command name, the args and a skip flag, which defaults to
 * false. doWork reloads the cluster and fails if it is gone, otherwise adding it to the context.
 * When the skip flag is set and the command's availability check returns a non-null result, doWork
 * reports success without running the command. getDescription builds text that includes the
 * cluster and drops back to the bare name on any exception.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.flow.AbstractExecCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * A CmdWork that executes a cluster command and waits for it to finish.
 */
public class ExecClusterCmdWork extends AbstractExecCmdWork {
  /**
   * Used by the three-argument factory; false means the command runs without an availability
   * check.
   */
  @VisibleForTesting
  public static final boolean DEFAULT_SKIP_IF_UNAVAILABLE = false;
  private final Long clusterId;
  private final String cmdName;
  /**
   * Not checked by the factories; passed as-is to execClusterCmd.
   */
  private final CmdArgs args;
  private final boolean skipIfUnavailable;

  @JsonCreator
  private ExecClusterCmdWork(
      @JsonProperty("clusterId") Long clusterId,
      @JsonProperty("cmdName") String cmdName,
      @JsonProperty("args") CmdArgs args,
      @JsonProperty("skipIfUnavailable") boolean skipIfUnavailable) {
    this.clusterId = clusterId;
    this.cmdName = cmdName;
    this.args = args;
    this.skipIfUnavailable = skipIfUnavailable;
  }

  public static ExecClusterCmdWork of(DbCluster cluster, String cmdName, CmdArgs args) {
    return of(cluster, cmdName, args, DEFAULT_SKIP_IF_UNAVAILABLE);
  }

  public static ExecClusterCmdWork of(DbCluster cluster, String cmdName, CmdArgs args,
      boolean skipIfUnavailable) {
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(cluster.getId());
    Preconditions.checkNotNull(cmdName);
    return new ExecClusterCmdWork(cluster.getId(), cmdName, args, skipIfUnavailable);
  }

  @VisibleForTesting
  public Long getClusterId() {
    return clusterId;
  }

  @VisibleForTesting
  public String getCmdName() {
    return cmdName;
  }

  @VisibleForTesting
  public CmdArgs getArgs() {
    return args;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    CmfEntityManager em = ctx.getCmfEM();
    DbCluster cluster = em.findCluster(clusterId);
    // Covers a cluster deleted after the work was created; the failure message carries the id as
    // text.
    if (cluster == null) {
      return WorkOutputs.failure(ctx.getCommandId(),
          "message.command.flow.work.execClusterCmd.clusterNotFound",
          clusterId.toString());
    }
    ctx.addContext(cluster);

    if (skipIfUnavailable) {
      // The command handler is resolved for this cluster; if there is none, checkNotNull throws
      // instead of returning a failure output.
      ClusterCommandHandler<?> ch =
          ctx.getServiceDataProvider().getServiceHandlerRegistry().get(cluster)
              .getClusterCommand(cmdName);
      Preconditions.checkNotNull(ch);
      // Any non-null result counts as unavailable, and the work succeeds with a "skipped" message
      // without submitting anything.
      if (ch.checkAvailability(cluster) != null) {
        return WorkOutputs.success("message.command.flow.work.execCmd.skipped", cmdName);
      }
    }
    return waitFor(ctx, ctx.execClusterCmd(cluster, cmdName, args));
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    // A local copy, so the fallback uses the display name if it was resolved before a later step
    // threw, and otherwise the raw name.
    String cmdName = this.cmdName;
    try {
      DbCluster cluster = ctx.getCmfEM().findCluster(clusterId);
      ClusterHandler clusterH =
          ctx.getServiceDataProvider().getServiceHandlerRegistry().getClusterHandlerByVersion(
              cluster.getVersion());
      CommandHandler ch = clusterH.getClusterCommandForAnyVersion(cmdName);
      cmdName = ch.getDisplayName();
      return MessageWithArgs.of("message.command.flow.work.execClusterCmd.desc.full",
          cmdName, cluster.getDisplayName());
    } catch (Exception ex) {
      // fall back to the description without the cluster
    }
    return MessageWithArgs.of("message.command.flow.work.execClusterCmd.desc", cmdName);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // no op
  }

}
