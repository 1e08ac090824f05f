package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.flow.AbstractWorkOutputMsgWrapper;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ProcWaitOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.python.apache.commons.compress.utils.Lists;

/**
 * A {@link CmdWork} to copy Hive Sentry Jsonfiles, which carry Sentry permissions, from one cluster to another.
 *
 * Note:
 *  1) export-sentry.json file is optional for Hive replications,  so getExitCodes()
 *    and onFinish() are overridden to ignore the EXIT_FILE_NOT_FOUND exit code.
 *  2) In onFinish(),
 *      if  export-sentry.json was copied successfully,
 *        put SENTRY_JSON_WAS_COPIED into command bag;
 *      else put SENTRY_JSON_WAS_NOT_COPIED.
 *
 *  The info in command bag can later be used by other CmdWorks who do depend on this CmdWork,
 *  to decide whether this CmdWork was finished and export-sentry.json has been copied from source cluster,
 *  so the Sentry meta data can be accessed.
 */
public class HiveXferSentryJsonFileWork
  extends HiveXferMetaFileWork {
  static final String SENTRY_JSON_STATUS = "sentry-export.json status";
  static final String SENTRY_JSON_WAS_COPIED = "'export-sentry.json was copied'";
  static final String SENTRY_JSON_WAS_NOT_COPIED = "'export-sentry.json was not copied'";
  // Exit code of the copy process when the source file does not exist.
  static final int EXIT_FILE_NOT_FOUND = 7;

  private static final String PROCESS_NAME_BASE = "hive-xfer-sentry-export-";

  protected HiveXferSentryJsonFileWork() {
    super();
  }

  public HiveXferSentryJsonFileWork(DbService targetHdfs, DistCpCommand.DistCpCommandArgs hdfsArgs) {
    super(targetHdfs, hdfsArgs);
  }

  @Override
  protected Set<Integer> getExitCodes() {
    // Exit code 7 is accepted as a normal finish, because the sentry export file may be absent
    // from the source cluster.
    return Sets.newHashSet(0, EXIT_FILE_NOT_FOUND);
  }

  @Override
  public void onFinish(WorkOutput output,  CmdWorkCtx ctx) {
    // This assumes the output is a wrapper around a ProcWaitOutput; any other type fails here
    // before the cast.
    Preconditions.checkArgument(output instanceof AbstractWorkOutputMsgWrapper);
    ProcWaitOutput procOutput = (ProcWaitOutput)((AbstractWorkOutputMsgWrapper)output).getWrappedWorkOutput();

    // Exit code 7 also counts as success, so it must be excluded here, or a missing file would be
    // recorded as copied.
    if (procOutput.getType() == WorkOutputType.SUCCESS &&
        procOutput.getExitCode().intValue() != EXIT_FILE_NOT_FOUND) {
      ctx.putIntoBag(SENTRY_JSON_STATUS, SENTRY_JSON_WAS_COPIED);
    } else {
       // Every other outcome, including failure, records the not-copied status, so dependent works
       // always find a status in the bag.
       ctx.putIntoBag(SENTRY_JSON_STATUS, SENTRY_JSON_WAS_NOT_COPIED);
    }
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(HiveReplicationCommand.I18nKeys.HIVE_SENTRY_JSON_XFER.getKey());
  }

  @Override
  protected String makeProcessName() {
    // This uses its own base name so these processes can be told apart from the generic meta-file
    // copy.
    return PROCESS_NAME_BASE + StringUtils.substringBefore(UUID.randomUUID().toString(), "-");
  }

  @Override
  protected DbProcess createProcess(CmdWorkCtx ctx, DbService dfsService, String programName,
                                    boolean sourceConfigRequired) {
    DbProcess proc = super.createProcess(ctx, dfsService, programName, sourceConfigRequired);
    List<String> args = Lists.newArrayList();
    // The flag is put first, ahead of the arguments built by the parent.
    args.add("-quietIfFileNotExist");
    // The existing arguments are kept in their original order after the flag.
    args.addAll(proc.getArgumentsAsList());
    proc.setArguments(args);
    return proc;
  }
}
