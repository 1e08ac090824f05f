/*
 * Builds the work for a replication diagnostics collection. constructWork decides which commands
 * of a replication schedule to examine and creates a temporary storage directory with a results
 * subdirectory. It then queues one step per command, MapReduce log steps grouped by YARN service,
 * and Hive or HDFS log steps whose time window comes from the commands of each service. A final
 * MoveResultsToZipCmdWork step puts a JSON map of archive names to paths into the context bag
 * under REPLICATION_DIAGNOSTICS_FILES_KEY. That map holds the results directory and every bag
 * entry under the YARN key prefix. The full step list and that key go to the diagnostics upload
 * helper.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.dao.impl.replication.ReplicationHandler;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.yarn.YarnApplicationDiagnosticsCollectionCmdWork;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that traverses through specified commands for a schedule and collects
 * diagnostics for each of the specified commands.
 */
public class ReplicationDiagnosticsCollectionCommand
  extends
  AbstractGlobalCmdWorkCommand<ReplicationDiagnosticsCollectionArgs> {

  private static final Logger LOG = LoggerFactory
    .getLogger(ReplicationDiagnosticsCollectionCommand.class);
  /**
   * Returned by getName.
   */
  public static final String NAME = "Replication Diagnostics Collection";

  /**
   * Message keys for this command; argc is the number of arguments each message takes, reported
   * through getNumArgs.
   */
  public static enum I18nKeys implements I18nKey {
    NO_COMMANDS_FOR_SCHEDULE(
      "message.command.replicationDiagnosticsCollection.failure.noCommandsFoundForSchedule",
      1),
    STORAGE_DIR_UNAVAILABLE(
      "message.command.replicationDiagnosticsCollection.failure.storageDirUnavailable",
      1),
    ZIP_DESCRIPTION(
      "message.command.replicationDiagnosticsCollection.zipCmdWork.description",
      0),
    ZIP_STORAGE_NOT_FOUND(
      "message.command.replicationDiagnosticsCollection.zipCmdWork.storageDirectoryNotFound",
      0),
    ZIP_RESULT_DIR_NOT_FOUND(
      "message.command.replicationDiagnosticsCollection.zipCmdWork.resultsDirectoryNotFound",
      0),
    ZIP_FAILURE(
      "message.command.replicationDiagnosticsCollection.zipCmdWork.failure", 1),
    ZIP_SUCCESS(
      "message.command.replicationDiagnosticsCollection.zipCmdWork.success", 0),
    COLLECT_DETAILS_ERROR(
      "message.command.replicationDiagnosticsCollection.failure.storeReplicationDetails",
      1),
    COLLECT_PROCESS_LOG_ERROR(
      "message.command.replicationDiagnosticsCollection.failure.processLog", 1),
    COLLECT_LISTING_STATUS_ERROR(
      "message.command.replicationDiagnosticsCollection.failure.listingStatus",
      1),
    COLLECT_BAD_COMMAND_ID(
      "message.command.replicationDiagnosticsCollection.failure.validation.badCommand",
      1),
    COLLECT_BAD_SCHEDULE_ID(
      "message.command.replicationDiagnosticsCollection.failure.validation.badSchedule",
      1),
    COLLECT_SUCCESS(
      "message.command.replicationDiagnosticsCollection.success", 0),
    COLLECT_DESCRIPTION(
      "message.command.replicationDiagnosticsCollection.description", 0),
    COLLECT_CMDWORK_SUCCESS(
      "message.command.replicationDiagnosticsCollection.command.success", 2),
    MR_LOG_DIAGNOSTICS(
      "message.command.replicationDiagnosticsCollection.mrLogDiagnostics.description",
      1);

    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public ReplicationDiagnosticsCollectionCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_REPLICATION_DIAGNOSTICS_COLLECTION;
  }

  /**
   * The target is not used here. The entity manager must be initialized.
   */
  @Override
  public CmdWork constructWork(DbNull target,
    ReplicationDiagnosticsCollectionArgs args) throws CmdNoopException {
    // Both checks throw IllegalArgumentException before any directory is created.
    Preconditions.checkArgument(args != null, "args cannot be null");
    Preconditions.checkArgument(args.getReplicationScheduleId() != null,
      "args.getReplicationScheduleId() cannot be null");

    // either use the commands provided in args.commandIds, or find the latest
    // "n" commands
    List<Long> commandIds;
    if (args.getCommandIds() != null) {
      // checkElementIndex(0, size) throws IndexOutOfBoundsException when size is 0, so a
      // caller-provided list must hold at least one id; its ids are used as given.
      Preconditions.checkElementIndex(0, args.getCommandIds().size());
      commandIds = args.getCommandIds();
    } else {
      // Uses the entity manager bound to the current thread, as the method's contract requires.
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      DbCommandSchedule schedule =
        em.findCommandSchedule(args.getReplicationScheduleId());

      // Reads at most DEFAULT_COMMANDS_COUNT (10) commands of the schedule, starting at offset 0.
      List<DbCommand> commands =
        em.findCommandsBySchedule(schedule, 0, DEFAULT_COMMANDS_COUNT);
      if (commands.isEmpty()) {
        // An empty result aborts construction before temporary directories are made. Note that the
        // message argument comes from getScheduleId().
        throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.NO_COMMANDS_FOR_SCHEDULE,
          Long.toString(args.getScheduleId())));
      }

      commandIds = Lists.newArrayList();
      for (DbCommand command : commands) {
        commandIds.add(command.getId());
      }
    }

    // fetch a temp storage dir and a results dir
    String storageDir;
    String resultDir;
    // Both directories are created on disk now, at construction time. An IOException from either
    // becomes a creation error carrying its message.
    try {
      storageDir = fetchStorageDir();
      resultDir = fetchResultsDir(storageDir);
    } catch (IOException e) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
        I18nKeys.STORAGE_DIR_UNAVAILABLE, e.getMessage()));
    }
    LOG.info("Using temporary storage directory: " + storageDir);

    LOG.info(
      "Generating diagnostic bundle for schedule with ID {} for commands ( {} ) ",
      args.getReplicationScheduleId(), commandIds);
    List<CmdStep> diagnosticsCollectionCmdWorks = Lists.newLinkedList();

    // for each commandID, we add a step
    for (Long commandId : commandIds) {
      // Every per-command step writes into the same resultDir.
      CmdWork diagnosticsCollectionCmdWork =
        ReplicationDiagnosticsCollectionCmdWork.of(
          args.getReplicationScheduleId(), commandId, resultDir);
      diagnosticsCollectionCmdWorks.add(CmdStep.of(
        diagnosticsCollectionCmdWork, true));
    }

    // for commands that ran MR jobs, collect the logs from the relevant
    // YARN service
    addMapReduceLogSteps(diagnosticsCollectionCmdWorks,
      args.getReplicationScheduleId(), commandIds);

    // collect service logs for the relevant Hive/Hdfs service
    addServiceLogSteps(diagnosticsCollectionCmdWorks,
      args.getReplicationScheduleId(), commandIds, resultDir);

    // move the relevant results to a zip location
    diagnosticsCollectionCmdWorks.add(CmdStep
      .of(new MoveResultsToZipCmdWork(resultDir)));

    // invoke the data upload command
    DiagnosticsDataUploadCmdArgs diagnosticsDataUploadArgs =
      new DiagnosticsDataUploadCmdArgs(
        DiagnosticsDataUploadHelper.ArchiveType.REPLICATION_DIAGNOSTICS_BUNDLE);
    // The upload arguments take the ticket, comments, phone-home flag and license key straight
    // from the collection args.
    diagnosticsDataUploadArgs.setLicenseKey(args.getLicenseKey());
    diagnosticsDataUploadArgs.setTicketNumber(args.getTicketNumber());
    diagnosticsDataUploadArgs.setComments(args.getComments());
    diagnosticsDataUploadArgs.setPhoneHome(args.isPhoneHome());
    // The upload helper gets the collection steps, the bag key under which the zip step publishes
    // its file map, the upload args, and the two archiver categories.
    return sdp
      .getDiagnosticsDataUploadHelper()
      .createDiagnosticsDataUploadCmdWorkFor(
        diagnosticsCollectionCmdWorks,
        ReplicationDiagnosticsCollectionCommand.REPLICATION_DIAGNOSTICS_FILES_KEY,
        diagnosticsDataUploadArgs,
        ImmutableList.of(DataArchiverCategory.COLLECT_BASIC_METADATA,
          DataArchiverCategory.COLLECT_DATA_GATHERING), false);
  }

  /**
   * Adds one YARN log step per YARN service that ran MapReduce jobs for the given commands.
   * Missing commands, incomplete job info, unknown or non-YARN services, and services without a
   * ResourceManager role are logged and skipped, so they never fail the command.
   */
  private void addMapReduceLogSteps(
    List<CmdStep> diagnosticsCollectionCmdWorks, Long replicationScheduleId,
    List<Long> commandIds) {
    // constructWork always passes a non-empty list, so this return only guards other callers.
    if (commandIds.isEmpty()) {
      return;
    }
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // A missing schedule throws NullPointerException here, during construction.
    DbCommandSchedule commandSchedule =
      Preconditions.checkNotNull(em.findCommandSchedule(replicationScheduleId));

    // use the schedule's handler to find the MR job info of each command
    ReplicationHandler rh =
      Preconditions.checkNotNull(getHandler(commandSchedule));

    // group the job ids by the MR service that ran them
    Map<DbService, List<String>> jobIds = Maps.newHashMap();
    for (Long commandId : commandIds) {
      DbCommand command = em.findCommand(commandId);
      if (command == null) {
        // unlikely
        LOG.info(
          "Skipping MR logs for requested command {} as the command does not exist",
          commandId);
        continue;
      }
      ReplicationHandler.JobInfo jobInfo = rh.getMapreduceJobInfo(command);
      // Job info counts only when it names both a MapReduce service and a job id.
      if (jobInfo != null && jobInfo.getMapreduceServiceName() != null &&
        jobInfo.getJobId() != null) {
        DbService mrService =
          em.findServiceByName(jobInfo.getMapreduceServiceName());
        if (mrService != null) {
          // The job list is created on first use, so each list in the map receives at least one
          // id.
          if (!jobIds.containsKey(mrService)) {
            jobIds.put(mrService, Lists.<String> newLinkedList());
          }
          jobIds.get(mrService).add(jobInfo.getJobId());
        } else {
          LOG.info(
            "Skipping MR logs for requested command {} as its MR service {} cannot be found",
            commandId, jobInfo.getMapreduceServiceName());
        }
      } else {
        LOG.info(
          "Skipping MR logs for requested command {} as the job info {} isn't complete",
          commandId, jobInfo);
      }
    }

    for (DbService mrService : jobIds.keySet()) {
      List<String> jobsLoggable = jobIds.get(mrService);
      if (jobsLoggable.isEmpty()) {
        // unlikely
        LOG.info("Skipping MR logs from service {} as there are no loggable jobs.",
          mrService.getName());
        continue;
      }
      if (!mrService.getServiceType().equals("YARN")) {
        // unlikely
        LOG.info("Skipping MR logs from non-YARN service {} as it is not supported.",
          mrService.getName());
        continue;
      }
      // A ResourceManager role is needed to fetch the application logs.
      DbRole role =
        CommandUtils.findTargetRole(mrService,
          YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
      if (role == null) {
        /**
         * This could happen if there's no RM role accessible (due to failure or
         * any other reason). Let the whole thing continue (rather than fail the
         * whole thing) and log a message.
         */
        LOG.warn(
          "Skipping MR logs for requested schedule {} as no {} roles are accessible on the service {}: ",
          replicationScheduleId,
          YarnServiceHandler.RoleNames.RESOURCEMANAGER.name(),
          mrService.getName());
        continue;
      }
      // Collect logs into archive key
      // YARN_DIAGNOSTICS_FILES_KEY:servicename
      CmdWork yarnCmdWork =
        YarnApplicationDiagnosticsCollectionCmdWork.of(role, jobsLoggable,
          YARN_DIAGNOSTICS_FILES_KEY + ":" + mrService.getName());
      diagnosticsCollectionCmdWorks
        .add(CmdStep.of(yarnCmdWork, MessageWithArgs.of(
          I18nKeys.MR_LOG_DIAGNOSTICS, Joiner.on(",").join(jobsLoggable)),
          true));
    }
  }

  /**
   * Groups commands by the service that ran them and adds one Hive or HDFS log step per service,
   * with that service's time window. Missing commands are logged and skipped.
   */
  private void addServiceLogSteps(
    List<CmdStep> diagnosticsCollectionCmdWorks, Long replicationScheduleId,
    List<Long> commandIds, String resultDir) {
    if (commandIds.isEmpty()) {
      return;
    }
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    Map<DbService, Instant> serviceStart = Maps.newHashMap();
    Map<DbService, Instant> serviceEnd = Maps.newHashMap();
    for (Long commandId : commandIds) {
      LOG.trace("Adding service log for command [{}]", commandId);
      DbCommand command = em.findCommand(commandId);
      if (command == null) {
        // unlikely
        LOG.info(
          "Skipping logs for requested command {} as the command does not exist",
          commandId);
        continue;
      }

      // set up start
      Instant start = serviceStart.get(command.getService());
      if (start == null) {
        serviceStart.put(command.getService(), command.getStartInstant());
      } else {
        if (command.getStartInstant().compareTo(start) < 0) {
          serviceStart.put(command.getService(), command.getStartInstant());
        }
      }

      // set up end time
      Instant end = serviceEnd.get(command.getService());
      if (end == null) {
        serviceEnd.put(command.getService(), command.getEndInstant());
      } else {
        if (command.getStartInstant().compareTo(end) > 0) {
          serviceEnd.put(command.getService(), command.getEndInstant());
        }
      }
    }

    // create work items for collecting logs
    for (DbService service : serviceStart.keySet()) {
      LOG.trace(String
        .format(
          "Adding service log for service type [%s] start [%s] end [%s]",
          service.getServiceType(), serviceStart.get(service),
          serviceEnd.get(service)));
      if (service.getServiceType().equals("HIVE")) {
        CmdWork hiveCmdWork =
          HiveReplicationDiagnosticsCollectionCmdWork.of(replicationScheduleId,
            serviceStart.get(service), serviceEnd.get(service), resultDir);
        diagnosticsCollectionCmdWorks.add(CmdStep.of(hiveCmdWork, true));
      } else if (service.getServiceType().equals("HDFS")) {
        CmdWork hdfsCmdWork =
          HdfsReplicationDiagnosticsCollectionCmdWork.of(replicationScheduleId,
            serviceStart.get(service), serviceEnd.get(service), resultDir);
        diagnosticsCollectionCmdWorks.add(CmdStep.of(hdfsCmdWork, true));
      } else {
        // we shouldn't be here.
        LOG.warn("Unexpected service type while trying to collect replication logs: "
          + service.getServiceType());
      }
    }
  }

  @VisibleForTesting
  ReplicationHandler getHandler(DbCommandSchedule commandSchedule) {
    DbService service = commandSchedule.getService();
    return ReplicationHandler.getHandler(service, sdp
      .getServiceHandlerRegistry().supportsServiceConnector(
        DfsConnector.TYPE, service));
  }

  @VisibleForTesting
  String fetchStorageDir() throws IOException {
    // Guava creates a new, uniquely named directory under java.io.tmpdir. The checks throw
    // IllegalStateException, not IOException.
    File tempStorageDir = Files.createTempDir();
    Preconditions.checkState(tempStorageDir.exists());
    Preconditions.checkState(tempStorageDir.canWrite());
    return tempStorageDir.getAbsolutePath();
  }

  @VisibleForTesting
  String fetchResultsDir(String tempStorageDir) throws IOException {
    File tempResultsDir = new File(tempStorageDir, RESULTS_DIR);
    // mkdir returns false if the directory exists or cannot be made. Because the storage directory
    // was just created, the results directory is new.
    Preconditions.checkState(tempResultsDir.mkdir());
    Preconditions.checkState(tempResultsDir.canWrite());
    return tempResultsDir.getAbsolutePath();
  }

  @Override
  public boolean isAvailable(DbNull target) {
    // The command is available for any target.
    return true;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "replicationDiagnosticsCollection";
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  protected boolean useCustomFailureMsg() {
    return false;
  }

  @VisibleForTesting
  static class MoveResultsToZipCmdWork extends AbstractCmdWork implements
    WorkOutput {

    private boolean inWait = true;
    private boolean success = false;
    private MessageWithArgs msg = null;
    private String resultsLocation;

    @JsonCreator
    private MoveResultsToZipCmdWork(
      @JsonProperty("resultsLocation") String resultsLocation) {
      this.resultsLocation = resultsLocation;
    }

    @VisibleForTesting
    String getResultsLocation() {
      return this.resultsLocation;
    }

    /**
     * Returns itself still in wait, so the result is decided in update.
     */
    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      return this;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(
        I18nKeys.ZIP_DESCRIPTION); // from the files collected on disk, place in
      // the zip
    }

    /**
     * Nothing to clean up: the step keeps no resources open.
     */
    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {

    }

    @Override
    public WorkOutputType getType() {
      // Reports failure until finish is called with success true, including after an abort.
      return (success ? WorkOutputType.SUCCESS : WorkOutputType.FAILURE);
    }

    @Override
    public MessageWithArgs getMessage() {
      return msg;
    }

    @Override
    public boolean inWait() {
      return inWait;
    }

    /**
     * A missing or non-directory results location ends the step as failed, with no bag entry
     * written.
     */
    @Override
    public WorkOutput update(CmdWorkCtx ctx) {
      File archiveDir = new File(resultsLocation);
      if (!archiveDir.exists() || !archiveDir.isDirectory()) {
        return finish(MessageWithArgs.of(I18nKeys.ZIP_RESULT_DIR_NOT_FOUND),
          false);
      } else {
        LOG.info("Adding replication directory {} for command {} ",
          archiveDir.getAbsolutePath(), ctx.getCommandId());
        // Example: results dir /tmp/x/replication-details gives {"replication-diagnostics":
        // "/tmp/x/replication-details"}, plus the YARN file maps merged below.
        Map<String, String> resultFiles = Maps.newHashMap();
        resultFiles.put(ARCHIVE_FILE_NAME, archiveDir.getAbsolutePath());

        Map<String, String> propsInBag = ctx.getBag();
        // Each bag value whose key has the YARN prefix is parsed as a JSON map. On equal file
        // names a later entry overwrites an earlier one, and HashMap iteration order decides which
        // entry comes later.
        for (Map.Entry<String, String> entry : propsInBag.entrySet()) {
          if (entry.getKey().startsWith(YARN_DIAGNOSTICS_FILES_KEY)) {
            Map<String, String> files =
              JsonUtil2.jsonStringToMap(entry.getValue());
            resultFiles.putAll(files);
          }
        }

        // The upload helper receives this key through constructWork.
        ctx.putIntoBag(REPLICATION_DIAGNOSTICS_FILES_KEY,
          JsonUtil2.mapToJsonString(resultFiles));
      }
      return finish(MessageWithArgs.of(I18nKeys.ZIP_SUCCESS), true);
    }

    /**
     * Sets the message, outcome and end of waiting at once, so getType and inWait agree
     * afterwards.
     */
    @Override
    public WorkOutput finish(MessageWithArgs msg, boolean success) {
      this.msg = msg;
      this.inWait = false;
      this.success = success;
      return this;
    }

    @Override
    public boolean onAbort(CmdWorkCtx ctx) {
      // A step that has already finished keeps its outcome. Otherwise it stops waiting and is
      // marked failed. It returns false either way.
      if (!inWait) {
        return false;
      }
      inWait = false;
      this.success = false;
      return false;
    }

  }

  /**
   * Bag key under which the zip step publishes the file map that is passed to the upload helper.
   */
  protected static final String REPLICATION_DIAGNOSTICS_FILES_KEY =
    "replication-diagnostics-files-key";
  /**
   * Prefix of the per-service YARN bag keys; the service name follows a colon.
   */
  protected static final String YARN_DIAGNOSTICS_FILES_KEY =
    "yarn-diagnostics-files-key";
  private static final String ARCHIVE_FILE_NAME = "replication-diagnostics";
  /**
   * Name of the results subdirectory inside the temporary storage directory.
   */
  private static final String RESULTS_DIR = "replication-details";
  /**
   * Number of schedule commands read when the args give no command ids.
   */
  private static final int DEFAULT_COMMANDS_COUNT = 10;

}
