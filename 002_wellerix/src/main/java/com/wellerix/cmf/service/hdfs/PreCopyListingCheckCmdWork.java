/*
 * Runs as a command step that lists the copy source before a distcp-style replication on an HDFS
 * service. It first asks the copy command tracker whether a running command already works on the
 * same source paths, and fails at once if so. Otherwise it creates a one-off process for
 * "dr/precopylistingcheck.sh" with client configuration built by addToConfigStream. It wraps the
 * wait for that process with success and failure messages, and sets output to a fetcher for the
 * process's "logs/summary.json". doWork returns this object as the WorkOutput. When the step
 * finishes, onFinish puts the fetched file's absolute path into the context bag.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.WrappedWorkOutput;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Runs the pre-copy listing check script as a one-off process and fetches
 * its summary file as the result.
 */
public class PreCopyListingCheckCmdWork extends HdfsOneOffProcessCmdWork
  implements WorkOutput {

  /**
   * Bag key under which onFinish stores the absolute path of the fetched summary file.
   */
  static final String PRE_COPY_LISTING_RESULT = "PreCopyListing";

  @VisibleForTesting
  static final String PROCESS_NAME_BASE = "hdfs-precopylistingcheck-";

  private static final String I18N_PREFIX =
    "message.command.service.hdfs.replication.precopylistingcheck.";

  /**
   * Each key is I18N_PREFIX plus its short name, so SUCCESS resolves to I18N_PREFIX + "success".
   * None of the messages take arguments.
   */
  public enum I18nKeys implements I18nKey {
    DISPLAY_NAME("name", 0),
    SUCCESS("success", 0),
    FAILED("failed", 0);

    private String key;
    private int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return I18N_PREFIX + key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Leaves dfsServiceId and args unset; of() and retry go through the private constructor, which
   * fills them.
   */
  public PreCopyListingCheckCmdWork(){
  }

  private PreCopyListingCheckCmdWork(Long dfsServiceId,
                                   DistCpCommand.DistCpCommandArgs args) {

    this.dfsServiceId = dfsServiceId;
    this.args = args;
  }

  /**
   * Both the service and its id must be non-null, or NullPointerException is thrown; args is
   * passed through unchecked.
   */
  public static PreCopyListingCheckCmdWork of(DbService hdfs,
                                  DistCpCommand.DistCpCommandArgs args) {
    Preconditions.checkNotNull(hdfs);
    Preconditions.checkNotNull(hdfs.getId());
    return new PreCopyListingCheckCmdWork(hdfs.getId(), args);
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // Looks the service up again by id at run time and throws NullPointerException if it no longer
    // exists.
    DbService dfsService = Preconditions.checkNotNull(
        ctx.getCmfEM().findService(dfsServiceId));

    // check for conflicts with source paths in a running command
    DistcpCommandTracker.ConflictDetails conflicts =
        DistcpCommandTracker.getInstance().checkForConflicts(ctx, dfsService, args);
    // On a conflict, no process is created. The failure names the conflicting command id, the
    // comma-joined conflicting paths and the destination path.
    if (conflicts != null) {
      return WorkOutputs.
          failure(ctx.getCommandId(),
              DistCpCommand.I18nKeys.CONFLICTING_CMD_IN_PROGRESS.getKey(),
              conflicts.conflictingCommandId.toString(),
              Joiner.on(",").join(conflicts.pathsInConflict),
              args.destinationPath);
    }

    DbProcess process = createProcess(ctx, dfsService,
        "dr/precopylistingcheck.sh", true);
    // A null process with errorOutput set means creation failed, and that stored failure is
    // returned as this step's result.
    if (process == null && errorOutput != null) {
      return errorOutput; // return processing failure
    }

    // The wrapped output waits for the one-off process and reports SUCCESS or FAILED depending on
    // how it ends.
    WrappedWorkOutput wrapper = WorkOutputs.withMessages(
        WorkOutputs.waitForOneOff(process),
        MessageWithArgs.of(I18nKeys.SUCCESS),
        MessageWithArgs.of(I18nKeys.FAILED));

    // The summary path is relative to the process, identified by its id; its local copy is what
    // getResultFile later exposes to onFinish.
    this.output = new ResultFetcherWorkOutput(wrapper, process.getId(),
        "logs/summary.json");
    return this;
  }

  /**
   * Appends one client-config blob for the service, built with the extra replication configs from
   * getHdfsBdrConfigs. Nothing is written to env.
   */
  @Override
  protected void addToConfigStream(CmdWorkCtx ctx, DbService dfsService,
      Map<String, String> env, DistCpCommand.DistCpCommandArgs args,
      List<byte[]> configStreams) {

    Map<String, Map<String, String>> additionalConfigs =
        ReplicationUtils.getHdfsBdrConfigs(dfsService);

    configStreams.add(CommandUtils.buildClientConfigBytes(
        ctx.getServiceDataProvider(),
        ctx.getCmfEM(), dfsService, null, additionalConfigs));
  }

  @Override
  protected String makeProcessName() {
    // Keeps only the first group of a random UUID, which is eight hex digits, giving for example
    // "hdfs-precopylistingcheck-1b4e28ba".
    return PROCESS_NAME_BASE + StringUtils.substringBefore(
        UUID.randomUUID().toString(), "-");
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DISPLAY_NAME);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // If no result file was fetched, nothing is put into the bag.
    if (getResultFile() != null) {
      ctx.putIntoBag(PRE_COPY_LISTING_RESULT,
          getResultFile().getAbsolutePath());
    }
  }

  @Override
  public PreCopyListingCheckCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // Builds a fresh instance from the same service id and arguments, so no process or output from
    // the failed attempt carries over; dryRun has no effect.
    return new PreCopyListingCheckCmdWork(dfsServiceId, args);
  }
}
