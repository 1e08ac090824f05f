/*
 * Command work for HDFS replication that copies a file by running the dr/copyfile.sh script as a
 * one-off process on an HDFS service and waiting for it. HdfsOneOffProcessCmdWork creates and
 * configures the process; this class supplies the script, a client configuration stream with the
 * replication configs, the process name and the accepted exit codes. doWork stores the wait result
 * in the inherited output field and returns this work itself. Only the service id and copy
 * arguments are kept, which is what retry needs to rebuild the work.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Command work for HDFS replication that copies a file by running a one-off
 * process.
 */
public class HdfsFileCopyCmdWork
    extends HdfsOneOffProcessCmdWork
    implements CmdWork {
  @VisibleForTesting
  static final String PROCESS_NAME_BASE = "hdfs-bdr-copyfile-";
  private static final String I18N_PREFIX =
      "message.command.service.hdfs.copyfile.";

  public enum I18nKeys implements I18nKey {
    DESCRIPTION("desc"),
    SUCCESS("success"),
    COPY_FAILED("copyFailed");

    private String key;
    private int argc;

    I18nKeys(String key) {
      this(key, 0);
    }

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    /**
     * Keys are prefixed here, e.g. SUCCESS becomes
     * "message.command.service.hdfs.copyfile.success".
     */
    public String getKey() {
      return I18N_PREFIX + key;
    }

    public int getNumArgs() {
      return argc;
    }
  }

  public HdfsFileCopyCmdWork() {
  }

  /**
   * Keeps only the service id; doWork reloads the service through the entity manager.
   */
  protected HdfsFileCopyCmdWork(Long dfsServiceId,
                                DistCpCommand.DistCpCommandArgs args) {
    this.dfsServiceId = dfsServiceId;
    this.args = args;
  }

  /**
   * The service must already have an id; a null service or id throws NullPointerException.
   */
  public HdfsFileCopyCmdWork of(DbService hdfs,
                                DistCpCommand.DistCpCommandArgs args) {
    Preconditions.checkNotNull(hdfs);
    Preconditions.checkNotNull(hdfs.getId());

    return new HdfsFileCopyCmdWork(hdfs.getId(), args);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DESCRIPTION);
  }

  /**
   * Only exit code 0 counts as success; a new set is built on each call.
   */
  protected Set<Integer> getExitCodes() {
    return Sets.newHashSet(0);
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // A service removed since the work was created throws NullPointerException here.
    DbService dfsService =
        Preconditions.checkNotNull(ctx.getCmfEM().findService(dfsServiceId));

    // A null process with errorOutput set ends the work with that error output instead of waiting.
    DbProcess process = createProcess(ctx, dfsService, "dr/copyfile.sh", true);
    if (process == null && errorOutput != null) {
      return errorOutput;
    }

    // The success and copy-failure messages are built from the full key strings returned by
    // getKey.
    output = WorkOutputs.withMessages(
        WorkOutputs.waitForOneOff(process, getExitCodes()),
        MessageWithArgs.of(I18nKeys.SUCCESS.getKey()),
        MessageWithArgs.of(I18nKeys.COPY_FAILED.getKey()));

    return this;
  }

  @Override
  protected void addToConfigStream(CmdWorkCtx ctx, DbService dfsService,
                                   Map<String, String> env,
                                   DistCpCommand.DistCpCommandArgs args,
                                   List<byte[]> configStreams) {
    Map<String, Map<String, String>> additionalConfigs
        = ReplicationUtils.getHdfsBdrConfigs(dfsService);

    // Adds exactly one config stream: the service's client config built with the extra BDR configs
    // from ReplicationUtils.
    configStreams.add(CommandUtils.buildClientConfigBytes(
       ctx.getServiceDataProvider(), ctx.getCmfEM(), dfsService, null,
        additionalConfigs));
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Nothing to do
  }

  @Override
  @VisibleForTesting
  protected String makeProcessName() {
    // The suffix is the first group of a random UUID, eight hex digits, e.g.
    // hdfs-bdr-copyfile-1a2b3c4d, so each run gets a fresh name.
    return "hdfs-bdr-copyfile-"
        + StringUtils.substringBefore(UUID.randomUUID().toString(), "-");
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // Retry starts from a new instance with the same service id and arguments, so no process or
    // output carries over.
    return new HdfsFileCopyCmdWork(dfsServiceId, args);
  }
}
