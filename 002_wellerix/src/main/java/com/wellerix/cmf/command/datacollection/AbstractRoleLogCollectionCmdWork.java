/*
 * Command work that collects role logs for one command schedule. doWork confirms the schedule
 * exists and asks a subclass to build the work output, and that output does the collection in
 * update. update reloads the schedule and lets the subclass skip collection. It then checks the
 * results directory, builds command arguments through the service's replication handler, reads
 * four limits from the service's safety-valve settings, and stores local then remote role logs.
 * The output stays waiting until both store steps return true, a skip happens, or a missing
 * schedule finishes it.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.dao.impl.replication.ReplicationHandler;
import com.wellerix.cmf.command.CmdNoopPropagateException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.logs.LogLevel;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractRoleLogCollectionCmdWork extends AbstractCmdWork {

  private static final Logger LOG = LoggerFactory
      .getLogger(AbstractRoleLogCollectionCmdWork.class);

  /* Safety valve parameter labels for controlling role log collection. */
  private static final String SV_LOG_LEVEL = "LOG_LEVEL";
  private static final String SV_LOG_SEARCH_TIMEOUT_MILLIS =
      "LOG_SEARCH_TIMEOUT_MILLIS";
  private static final String SV_LOG_ROLE_RESULT_LIMIT =
      "LOG_ROLE_RESULT_LIMIT";
  private static final String SV_LOG_TOTAL_BYTES_LIMIT =
      "LOG_TOTAL_BYTES_LIMIT";

  /**
   * These values are captured at construction and passed unchanged to createCollectionWorkOutput;
   * doWork itself uses only scheduleId, for the existence check.
   */
  private long scheduleId;
  private Instant start, end;
  private String resultsLocation;

  AbstractRoleLogCollectionCmdWork(long scheduleId, Instant start,
      Instant end, String resultsLocation) {
    this.scheduleId = scheduleId;
    this.start = start;
    this.end = end;
    this.resultsLocation = resultsLocation;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    CmfEntityManager em = ctx.getCmfEM();
    DbCommandSchedule schedule = em.findCommandSchedule(scheduleId);
    // A missing schedule stops here with a no-op propagating exception carrying the id, so no work
    // output is created.
    if (schedule == null) {
      throw new CmdNoopPropagateException(
          MessageWithArgs.of(ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_BAD_SCHEDULE_ID,
              Long.toString(scheduleId)));
    }

    return createCollectionWorkOutput(scheduleId, start, end, resultsLocation);
  }

  /**
   * Subclasses build the concrete output, and the actual collection happens in that output's
   * update, not in doWork.
   */
  protected abstract WorkOutput createCollectionWorkOutput(long scheduleId,
                                                           Instant start,
                                                           Instant end,
                                                           String resultsLocation);

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_DESCRIPTION);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Only checks its arguments; no cleanup or result handling happens here.
    Preconditions.checkNotNull(output);
    Preconditions.checkNotNull(ctx);
  }

  /**
   * Mutable result holder that starts waiting and unsuccessful with no message; finish is the only
   * method that sets a message or makes success true.
   */
  abstract static class AbstractRoleLogCollectionWorkOutput implements WorkOutput {
    private boolean inWait = true;
    private boolean success = false;
    private MessageWithArgs msg = null;
    private final Long scheduleId;
    private final Instant start, end;
    private final String resultsStorageLocation;

    AbstractRoleLogCollectionWorkOutput(Long scheduleId, Instant start,
        Instant end, String resultsStorageLocation) {
      Preconditions.checkNotNull(scheduleId);
      Preconditions.checkNotNull(start);
      Preconditions.checkNotNull(end);
      Preconditions.checkNotNull(resultsStorageLocation);

      this.scheduleId = scheduleId;
      this.start = start;
      this.end = end;
      this.resultsStorageLocation = resultsStorageLocation;
    }

    @Override
    public WorkOutputType getType() {
      // While waiting, success is still false, so this reports FAILURE until finish(..., true)
      // runs.
      return success ? WorkOutputType.SUCCESS : WorkOutputType.FAILURE;
    }

    @Override
    public MessageWithArgs getMessage() {
      return msg;
    }

    @Override
    public boolean inWait() {
      return inWait;
    }

    @Override
    public WorkOutput update(CmdWorkCtx ctx) {
      CmfEntityManager em = ctx.getCmfEM();
      ServiceDataProvider sdp = ctx.getServiceDataProvider();
      DbCommandSchedule schedule = em.findCommandSchedule(scheduleId);
      // Unlike doWork, a missing schedule here ends the output as a failure with the same message
      // instead of throwing.
      if (schedule == null) {
        return finish(
            MessageWithArgs.of(ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_BAD_SCHEDULE_ID,
                Long.toString(scheduleId)), false);
      }
      DbService service = schedule.getService();
      SafetyValveParameterExtractor parameterExtractor = new SafetyValveParameterExtractor(ctx, service);
      // A skip decided by the subclass counts as success and reports the same message as a full
      // run, without touching the storage directory.
      if (skipLogCollection(parameterExtractor)) {
        return finish(
            MessageWithArgs.of(ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_CMDWORK_SUCCESS,
                Long.toString(scheduleId), start.toString(), end.toString()), true);
      }

      // Throws IllegalStateException before any logs are fetched if the results directory is
      // missing, is not a directory or is not writable.
      File commandStorageDir = getStorageDirectory();

      ReplicationHandler rHandler =
          ReplicationHandler.getHandler(service,
              sdp.getServiceHandlerRegistry().supportsServiceConnector(DfsConnector.TYPE, service));
      Preconditions.checkNotNull(rHandler);
      SvcCmdArgs cmdArgs = rHandler.createCommandArguments(
          schedule.getCommandArguments(), false);

      // The defaults handed to the extractor are INFO level, a 300000 ms (5 minute) search timeout
      // and 10000 results per role.
      String logLevel =
          parameterExtractor.extract(SV_LOG_LEVEL, LogLevel.INFO.name());
      int searchTimeoutMillis =
          parameterExtractor.extract(SV_LOG_SEARCH_TIMEOUT_MILLIS, 300000);
      int roleResultLimit =
          parameterExtractor.extract(SV_LOG_ROLE_RESULT_LIMIT, 10000);
      // The byte cap default is 201 MiB: 201 * 1024 * 1024 = 210763776, which fits in an int, so
      // intValue does not truncate it.
      int totalBytesLimit =
          parameterExtractor.extract(SV_LOG_TOTAL_BYTES_LIMIT,
              Long.valueOf(201L * 1024L * 1024L).intValue());

      ReplicationRoleLogStore
          replicationRoleLogStore = new ReplicationRoleLogStore(em, this,
          start, end, logLevel, searchTimeoutMillis, roleResultLimit,
          totalBytesLimit);

      // Local logs are stored before remote ones. A false from either step returns this output
      // unfinished, with inWait still true and getType still FAILURE, and a local false means the
      // remote step is not tried.
      if (!replicationRoleLogStore.storeLocalRoleLogs(sdp, cmdArgs,
          commandStorageDir, schedule.getCluster())) {
        return this;
      }
      if (!replicationRoleLogStore.storeRemoteRoleLogs(cmdArgs,
          commandStorageDir, service)) {
        return this;
      }
      return finish(
          MessageWithArgs.of(ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_CMDWORK_SUCCESS,
              Long.toString(scheduleId), start.toString(), end.toString()), true);
    }

    protected abstract boolean skipLogCollection(SafetyValveParameterExtractor parameterExtractor);

    @Override
    public boolean onAbort(CmdWorkCtx ctx) {
      // Once the output is finished, abort does nothing and leaves the results directory in place.
      if (!inWait) {
        return false;
      }
      // Don't keep partial diagnostic data around.
      File commandStorageDir = new File(resultsStorageLocation);
      if (commandStorageDir != null) {
        if (commandStorageDir.exists()) {
          try {
            // A delete failure is only logged; the output is still marked not waiting and
            // unsuccessful below.
            FileUtils.deleteDirectory(commandStorageDir);
          } catch (IOException e) {
            LOG.warn("Command storage directory " + commandStorageDir + " could not be deleted", e);
          }
        }
      }
      inWait = false;
      success = false;
      // Returns false in both cases: after cleanup and when nothing was waiting.
      return false;
    }

    private File getStorageDirectory() {
      File storageDir = new File(resultsStorageLocation);
      Preconditions.checkState(storageDir.exists());
      Preconditions.checkState(storageDir.isDirectory());
      Preconditions.checkState(storageDir.canWrite());
      return storageDir;
    }

    @Override
    public WorkOutput finish(MessageWithArgs msg, boolean success) {
      // Clearing the wait flag makes inWait report done; returning this lets update hand back the
      // result directly.
      inWait = false;
      this.success = success;
      this.msg = msg;
      return this;
    }
  }
}
