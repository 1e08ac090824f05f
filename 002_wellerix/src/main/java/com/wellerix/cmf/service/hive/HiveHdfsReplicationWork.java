package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.hdfs.DistCpCloudCommand;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A work unit that delegates to HDFS replication.
 */
public class HiveHdfsReplicationWork implements HiveCmdWork, WorkOutput {
  /**
   * Key to retrieve the replication command result file from
   * {@link CmdWorkCtx}.
   */
  public static final String DISTCP_RESULT = "DistcpResult";

  /**
   * When non-null, every source path is prefixed with this root and args must be
   * DistCpCloudCommandArgs.
   */
  String cloudRootPath = null;

  /**
   * The ID of the destination HDFS service.
   */
  private Long hdfsId;

  /**
   * Mutated in doWork: sourcePaths, rebase and, for cloud copies, cloudRootPath are overwritten
   * before the command runs.
   */
  @VisibleForTesting
  DistCpCommand.DistCpCommandArgs args;

  private Long cmdId;
  private WorkOutput output;
  private String resultDataPath;

  /**
   * No-arg constructor leaves every field null.
   */
  private HiveHdfsReplicationWork() {
  }

  HiveHdfsReplicationWork(DbService hdfs, DistCpCommand.DistCpCommandArgs args,
      String cloudRootPath) {
    this.args = args;
    this.hdfsId = hdfs.getId();
    this.cloudRootPath = cloudRootPath;
  }

  @VisibleForTesting
  Map getExportSummary(CmdWorkCtx ctx) {
    return HiveReplicationCommand.getExportSummary(ctx);
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // Looked up before the export checks, but its null check comes only after the early returns,
    // so a missing service is tolerated when there is nothing to copy.
    DbService targetHdfs = ctx.getCmfEM().findService(hdfsId);

    Map exportSummary = getExportSummary(ctx);
    // A non-null result from the export check ends the work right away with that output.
    WorkOutput out = HiveReplicationCommand.checkExportData(exportSummary);
    if (out != null) {
      return out;
    }

    List<String> paths = HiveReplicationCommand.getDataPaths(exportSummary);

    // Concatenate cloudrootpath
    if ((cloudRootPath != null) && (paths != null)) {
      List<String> newPaths = new LinkedList<>();
      for (String path : paths) {
        newPaths.add(ReplicationUtils.concatCloudPath(cloudRootPath, path));
      }
      // Replaces any source paths already set in args.
      this.args.sourcePaths = newPaths;
      // Fails with IllegalArgumentException if a cloud root is given but args are the plain DistCp
      // type.
      Preconditions
          .checkArgument(this.args instanceof DistCpCloudCommand.DistCpCloudCommandArgs,
              "Args should be of type DistCpCloudCommandArgs");
      ((DistCpCloudCommand.DistCpCloudCommandArgs) this.args).cloudRootPath =
          cloudRootPath;
    } else {
      this.args.sourcePaths = paths;
    }

    // Covers both a null and an empty path list; success returns before any HDFS command runs.
    if (CollectionUtils.isEmpty(this.args.sourcePaths)) {
      // There are no files to copy - succeed.
      return WorkOutputs
          .success(HiveReplicationCommand.I18nKeys.NO_FILES.getKey());
    }

    // Set the rebase flag for the HDFS command.
    this.args.rebase = true;

    Preconditions.checkState(targetHdfs != null, "HDFS service not found.");
    DbCommand cmd =
        ctx.execSvcCmd(targetHdfs, "HdfsReplicationCommand", this.args);
    // Kept so updateResultFile can find the command's result data path later.
    this.cmdId = cmd.getId();

    // Execute the command.
    this.output = WorkOutputs.waitFor(ctx, cmd);
    // Returns itself as the WorkOutput so status calls go through the wrapped output; output is
    // null until this point, so getType, getMessage, inWait and onAbort assume doWork got here.
    return this;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs
        .of("message.command.service.hive.replication.hdfs_replication");
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    this.output.update(ctx);
    // Refreshed on every update so the result path reaches the bag as soon as the HDFS command
    // records it.
    updateResultFile(ctx);
    return this;
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Call updateResultFile to make sure that replication result is in the
    // bag.
    updateResultFile(ctx);
  }

  /**
   * {@link #getResultFile()} requires {@link #resultDataPath}, To set
   * {@link #resultDataPath} it will fetch resultDataPath of distcp command and
   * put in {@link CmdWorkCtx} bag with key {@link #DISTCP_RESULT}.
   */
  private void updateResultFile(CmdWorkCtx ctx) {
    // Does nothing until doWork has launched the HDFS command.
    if (this.cmdId != null) {
      DbCommand dbCommand = ctx.getCmfEM().findCommand(this.cmdId);
      if ((dbCommand != null) && (dbCommand.getResultDataPath() != null)) {
        // Hive replication command need to fetch this result path
        // using result file from running Hdfs Replication dist copy command
        // for parse it and fetch the result of replication work.
        this.resultDataPath = dbCommand.getResultDataPath();
        // Published under DISTCP_RESULT so later Hive replication steps can parse the copy result.
        ctx.putIntoBag(DISTCP_RESULT, dbCommand.getResultDataPath());
      }
    }
  }

  @Override
  public File getResultFile() {
    return (this.resultDataPath != null) ? new File(this.resultDataPath) : null;
  }

  @Override
  public HiveCmdWork.Type getHiveWorkType() {
    return HiveCmdWork.Type.DATA;
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // Retry reuses the same instance, keeping the earlier command ID and args.
    return this;
  }

  @Override
  public WorkOutputType getType() {
    return output.getType();
  }

  @Override
  public MessageWithArgs getMessage() {
    return output.getMessage();
  }

  @Override
  public boolean inWait() {
    return output.inWait();
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    return output.onAbort(ctx);
  }
}
