package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.WrappedWorkOutput;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work which runs dr/copylisting.sh to generate a copy listing.
 */
public class HdfsCopyListingCmdWork extends HdfsOneOffProcessCmdWork
  implements WorkOutput {
  private static Logger LOG = LoggerFactory
    .getLogger(HdfsCopyListingCmdWork.class);

  /**
   * Filename of the script to run.
   */
  private static final String PROGRAM_NAME = "dr/copylisting.sh";

  /**
   * Process names start with this prefix; tests use it to match created processes.
   */
  @VisibleForTesting
  static final String PROCESS_NAME_BASE = "hdfs-NAMENODE-copylisting-";

  public HdfsCopyListingCmdWork() {
  }

  /**
   * Constructor with the given arguments.
   *
   * @param hdfsServiceId the HDFS service ID
   * @param args the args from the original {@link DistCpCommand}
   */
  private HdfsCopyListingCmdWork(Long hdfsServiceId,
      DistCpCommand.DistCpCommandArgs args) {
    this.dfsServiceId = hdfsServiceId;
    this.args = args;
  }

  @VisibleForTesting
  DistCpCommand.DistCpCommandArgs getArgs() {
    return args;
  }

  /**
   * Create a {@link HdfsCopyListingCmdWork} object.
   *
   * @param hdfsService the HDFS service (on which this command operates)
   * @param args the arguments to the command
   * @return a new {@link HdfsCopyListingCmdWork} object
   */
  public static HdfsCopyListingCmdWork of(DbService hdfsService, DistCpCommand.DistCpCommandArgs args) {
    // The ID is required because only the ID is kept and the service is looked up again in doWork.
    Preconditions.checkNotNull(hdfsService);
    Preconditions.checkNotNull(hdfsService.getId());

    return new HdfsCopyListingCmdWork(hdfsService.getId(), args);
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // The service is looked up again by ID on each run, so a service deleted since construction
    // fails here rather than later.
    DbService dfsService = Preconditions.checkNotNull(ctx.getCmfEM()
        .findService(dfsServiceId));

    // Must run before the process is created so the adjusted args are what the script receives.
    ReplicationUtils.setIgnoreSnapshotDiffIfRequired(args, dfsService);

    DbProcess process =
        createProcess(ctx, dfsService, PROGRAM_NAME, false);
    // This is a failure where there is an error output.
    if (process == null && errorOutput != null) {
      return errorOutput;
    }

    // On the path that reaches here, process is expected to be non-null; a null process with no
    // errorOutput would fail below at process.getId().
    WrappedWorkOutput wrapper =
        WorkOutputs
            .withMessages(
                WorkOutputs.waitForOneOff(process),
                MessageWithArgs.of(HdfsCopyListingCmdWorkCommand.I18nKeys.SUCCESS),
                MessageWithArgs.of(HdfsCopyListingCmdWorkCommand.I18nKeys.FAILURE));

    // Copy the summary file results out of the process directory to the command temp directory
    output = new ResultFetcherWorkOutput(wrapper, process.getId(),
        "logs/summary.json");

    // This object is itself the work output, so onFinish and the result file are served from the
    // same instance.
    return this;
  }

  @Override
  protected void addToConfigStream(CmdWorkCtx ctx, DbService dfsService, Map<String, String> env,
                                   DistCpCommand.DistCpCommandArgs args, List<byte[]> configStreams) {
    Map<String, Map<String, String>> additionalConfigs =
        ReplicationUtils.getHdfsBdrConfigs(dfsService);
    configStreams.add(CommandUtils.buildClientConfigBytes(ctx.getServiceDataProvider(),
        ctx.getCmfEM(), dfsService, null, additionalConfigs));
  }

  @Override
  protected DbRole getTargetRole(CmdWorkCtx ctx, DbService dfsService, Map<String, String> envSafetyValve) {
    // A missing safety valve map means no host restriction, passed on as a null host list.
    String hostList = envSafetyValve != null
        ? envSafetyValve.get("HOST_WHITELIST")
        : null;

    DbRole target = ReplicationUtils.findTargetRole(ctx.getServiceDataProvider(),
        dfsService,
        hostList,
        // Only DataNodes are considered as targets.
        ImmutableList.of(HdfsServiceHandler.RoleNames.DATANODE.name()));

    // Failing here stops process creation with a message naming the service instead of a later
    // null dereference.
    Preconditions.checkState(target != null,
        "Cannot find host for replication job in service %s.",
        dfsService.getName());
    return target;
  }

  @Override
  protected String makeProcessName() {
    // Only the first UUID group is kept, e.g. "3f2a9c1d-..." gives
    // "hdfs-NAMENODE-copylisting-3f2a9c1d", keeping names short yet distinct per run.
    return PROCESS_NAME_BASE + StringUtils.substringBefore(UUID.randomUUID().toString(), "-");
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(HdfsCopyListingCmdWorkCommand.I18nKeys.HELP);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Update the Command object result field

    // The fetcher already did the disk file fetch and populated this... so we just need to put
    // it into place here.
    if (getResultFile() != null) {
      DbCommand command = ctx.getCmfEM().findCommand(ctx.getCommandId());
      if (command != null) {
        CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);
        try {
          storage.setCommandResult(ctx.getCmfEM(), command, "summary.json",
                  "application/json", getResultFile());
        } catch (IOException ioe) {
          // Storage failures are rethrown unchecked so the command fails instead of finishing
          // without its summary.
          throw new CommandException(ioe);
        }
      } else {
        LOG.error("Unable to store command result as command with id {} was null", ctx.getCommandId());
      }
    }
  }

  @Override
  public HdfsCopyListingCmdWork retry(CmdWorkCtx ctx, boolean retryDuringDryRun) {
    // A retry builds a fresh work from the same service ID and args, so no output or error state
    // carries over.
    return new HdfsCopyListingCmdWork(dfsServiceId, args);
  }
}
