package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.ApiClient;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.replication.ReplicationHandler;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationScheduleDataLimits;
import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.command.CmdNoopPropagateException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RemoteCmdWork;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.DistCpLogFetcher;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.UrlUtil;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.common.ReplicationReportGenerator;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.LogController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AbstractCmdWork for downloading JSON and CSV files generated in service
 * replication and listing the process standard out/err logs
 *
 * This command is extremely dependent on using the command argument storage
 * location correctly
 */
public class ReplicationDiagnosticsCollectionCmdWork extends AbstractCmdWork {
    public static final Logger LOG = LoggerFactory.getLogger(
            ReplicationDiagnosticsCollectionCmdWork.class);

    private static final int MAX_ERRORS = 100;
    private static final int MAX_TABLES = 100;
    private static final long MAX_LISTING_FILE_RECORDS = 1000000;
    private static final String REPLICATION_DETAILS_FILENAME = "replication_result.json";

    @VisibleForTesting
    static final String REPLICATION_LISTING_FILE = "source-listing.csv";

    @VisibleForTesting
    static final String REPLICATION_STATUS_FILE = "copy-status.csv";

    @VisibleForTesting
    static final String REPLICATION_PERFORMANCE_FILE = "copy-performance.csv";

    @VisibleForTesting
    static final String REPLICATION_HIVE_STATUS_FILE = "hive-status.csv";

    @VisibleForTesting
    static final String HIVE_REPLICATION_PERFORMANCE_FILE = "hive-performance.csv";

    @VisibleForTesting
    static final String REPLICATION_STATUS_FETCH_ERROR_FILE = "status-error.log";

    private static final String STDOUT_LOG_FILE = "stdout.log";
    private static final String STDERR_LOG_FILE = "stderr.log";
    private static final String[] PROCESS_LOGS = new String[] { STDOUT_LOG_FILE, STDERR_LOG_FILE };

    private long scheduleId;
    private long commandId;
    private String resultsLocation;

    @JsonCreator
    private ReplicationDiagnosticsCollectionCmdWork(
            @JsonProperty("scheduleId") long scheduleId,
            @JsonProperty("commandId") long commandId,
            @JsonProperty("resultsStorageLocation") String resultsLocation) {
        this.scheduleId = scheduleId;
        this.commandId = commandId;
        this.resultsLocation = resultsLocation;
    }

    @VisibleForTesting
    public Long getScheduleId() {
        return scheduleId;
    }

    @VisibleForTesting
    public long getCommandId() {
        return commandId;
    }

    @VisibleForTesting
    public String getResultsLocation() {
        return resultsLocation;
    }

    /**
     * Only checks that the schedule and command exist, failing the command at once if either is
     * missing. The collection itself happens later in CollectionWorkOutput.update.
     */
    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
        CmfEntityManager em = ctx.getCmfEM();
        DbCommandSchedule schedule = em.findCommandSchedule(scheduleId);
        if (schedule == null) {
            throw new CmdNoopPropagateException(
                    MessageWithArgs.of(
                            ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_BAD_SCHEDULE_ID,
                            new String[] {Long.toString(scheduleId)}));
        }

        DbCommand cmd = em.findCommand(commandId);
        if (cmd == null) {
            throw new CmdNoopPropagateException(
                    MessageWithArgs.of(
                            ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_BAD_COMMAND_ID,
                            new String[] {Long.toString(commandId)}));
        }

        // The output starts in wait, with success false, so the flow calls update to do the actual
        // collection.
        return new CollectionWorkOutput(scheduleId, commandId, resultsLocation);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
        return MessageWithArgs.of(
                ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_DESCRIPTION);
    }

    /**
     * No cleanup is needed here. The output carries all results, so this only checks that its
     * arguments are present.
     */
    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
        Preconditions.checkNotNull(output);
        Preconditions.checkNotNull(ctx);
    }

    /**
     * The boxed ids are unboxed into the long fields, so a null scheduleId or commandId throws
     * NullPointerException here.
     */
    public static ReplicationDiagnosticsCollectionCmdWork of(Long scheduleId, Long commandId, String baseStorageLocation) {
        return new ReplicationDiagnosticsCollectionCmdWork(scheduleId, commandId, baseStorageLocation);
    }


    /**
     * Utility method to provide a set of remote command Ids used by the replication command
     * provided.
     * @param dbCmd DbCommand with remote command Ids requested
     * @return a non-null set of long integers
     */
    private static Set<Long> getRemoteCmdIds(DbCommand dbCmd) {
        Set<Long> remoteCmdIds = new HashSet<>();
        SeqFlowCmd seqFlowCmd = null;

        try {
            seqFlowCmd = JsonUtil2.valueFromString(
                    SeqFlowCmd.class,
                    new String(dbCmd.getInternalState()));
        } catch (JsonUtil2.JsonRuntimeException jRE) {
            LOG.error("Could not get internal state of command " + dbCmd +
                    " with error: ", jRE);

            LOG.warn("Remote command ids are unknown thus remote command process logs are not collected," +
                    "these should be collected manually");
        }

        // seqFlowCmd stays null only when parsing failed above.
        if(seqFlowCmd != null) {
            List<CmdStep> cmdCmdSteps = seqFlowCmd.getFlow().getSteps();
            for(CmdStep cmdStep: cmdCmdSteps) {
                // Uses isAssignableFrom so that subclasses of RemoteCmdWork are matched too.
                if(RemoteCmdWork.class.isAssignableFrom(cmdStep.getWork().getClass())) {
                    RemoteCmdWork remoteCmdWork = (RemoteCmdWork)cmdStep.getWork();
                    remoteCmdIds.add(remoteCmdWork.getRemoteCmdId());
                }
            }
        }

        return remoteCmdIds;
    }

    /**
     * Returns the JSON and CSV downloads of replication command results
     * and places them in a directory based on the command ID underneath the
     * given base storage location
     *
     * Retrieval failures are logged
     */
    @VisibleForTesting
    static class CollectionWorkOutput implements WorkOutput {

        private boolean inWait = true;
        private boolean success = false;
        private MessageWithArgs msg = null;

        private final Long scheduleId;
        private final Long commandId;
        private final String resultsStorageLocation;

        @VisibleForTesting
        CollectionWorkOutput(
                @JsonProperty("scheduleId") Long scheduleId,
                @JsonProperty("commandId") Long commandId,
                @JsonProperty("resultsStorageLocation") String resultsStorageLocation) {
            // All three values are needed to locate and fill the per-command directory, so null is
            // rejected at construction.
            Preconditions.checkNotNull(scheduleId);
            Preconditions.checkNotNull(commandId);
            Preconditions.checkNotNull(resultsStorageLocation);

            this.scheduleId = scheduleId;
            this.commandId = commandId;
            this.resultsStorageLocation = resultsStorageLocation;
        }

        @VisibleForTesting
        public boolean isSuccess() {
            return success;
        }

        @VisibleForTesting
        public Long getScheduleId() {
            return scheduleId;
        }

        @VisibleForTesting
        public Long getCommandId() {
            return commandId;
        }

        @VisibleForTesting
        public String getResultsStorageLocation() {
            return resultsStorageLocation;
        }

        @Override
        public WorkOutputType getType() {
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
        public CollectionWorkOutput update(CmdWorkCtx ctx) {
            CmfEntityManager em = ctx.getCmfEM();
            ServiceDataProvider sdp = ctx.getServiceDataProvider();

            DbCommandSchedule schedule = em.findCommandSchedule(scheduleId);
            if (schedule == null) {
                // The schedule may have been removed since doWork validated it.
                return (CollectionWorkOutput) finish(
                        MessageWithArgs.of(ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_BAD_SCHEDULE_ID,
                                new String[] {Long.toString(scheduleId)}), false);
            }

            DbCommand cmd = em.findCommand(commandId);
            if (cmd == null) {
                finish(MessageWithArgs.of(ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_BAD_COMMAND_ID,
                        new String[] {Long.toString(commandId)}), false);
                return this;
            }

            // This one flag decides three things: whether child commands are walked, how the
            // command args are cast in RemoteCommandLogStore, and whether the Hive CSVs are
            // written.
            boolean isHiveReplication = cmd.getService().getServiceType().equals("HIVE");

            // Create the next level of down in the overall storage directory
            File commandStorageDir = getStorageDirectory();

            // Gather up all the stdout/stderr
            Set<DbProcess> processes = CommandUtils.buildProcessForLogRetrieval(em, cmd);
            // storeProcessLog returns false only when even the error note could not be written,
            // and in that case finish has already been called.
            for (DbProcess process : processes) {
                for (String filename : PROCESS_LOGS) {
                    if (!storeProcessLog(commandStorageDir, process, filename)) {
                        return this;
                    }
                }
            }

            // The schedule's stored arguments give the source peer that remote log retrieval
            // needs.
            SvcCmdArgs cmdArgs = buildSvcCmdArgs(schedule, sdp);

            RemoteCommandLogStore remoteCommandLogStore = new RemoteCommandLogStore(
                    em, cmdArgs, commandStorageDir, isHiveReplication);

            // Collect remote command process logs
            getRemoteCmdIdsAndStoreRemoteProcessLogs(remoteCommandLogStore, cmd);

            // For Hive, the child commands also carry remote commands and processes, so their logs
            // are collected as well.
            if (isHiveReplication) {
                for (DbCommand child : cmd.getAllChildren()) {
                    getRemoteCmdIdsAndStoreRemoteProcessLogs(remoteCommandLogStore, child);

                    // Store child command process logs
                    Set<DbProcess> childprocesses = CommandUtils.buildProcessForLogRetrieval(em, child);
                    for (DbProcess process : childprocesses) {
                        for (String filename : PROCESS_LOGS) {
                            // The result of storing a child log does not stop the loop.
                            if (!storeProcessLog(commandStorageDir, process, filename)) {
                            }
                        }
                    }
                }
            }

            // Writes the replication JSON. The later CSV steps use the returned details.
            ApiReplicationCommand details = storeReplicationDetails(sdp, cmd, commandStorageDir);
            if (details == null) {
                // If we fail to create the replication details there will be
                // no data for the CSV files to be generated so stop
                return this;
            }

            // A false result means finish has already recorded the failure.
            if (!storeListingAndStatus(em, sdp, commandStorageDir, details, isHiveReplication)) {
                return this;
            }

            // Otherwise, we're done!
            return (CollectionWorkOutput) finish(
                    MessageWithArgs.of(
                            ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_CMDWORK_SUCCESS,
                            new String[] {Long.toString(scheduleId), Long.toString(commandId)}),
                            true);
        }

        @Override
        public WorkOutput finish(MessageWithArgs msg, boolean success) {
            this.inWait = false;
            this.success = success;
            this.msg = msg;

            return this;
        }

        @Override
        public boolean onAbort(CmdWorkCtx ctx) {
            if (!inWait) {
                return false;
            }

            // On abort, we blow away our command storage directory...
            File commandStorageDir = new File(new File(resultsStorageLocation), Long.toString(commandId));
            // A failed delete is only logged, and the abort still proceeds.
            if (commandStorageDir != null && commandStorageDir.exists()) {
                try {
                    FileUtils.deleteDirectory(commandStorageDir);
                } catch (IOException e) {
                    LOG.warn("Command storage directory " + commandStorageDir + " could not be deleted", e);
                }
            }

            // Abort with no wait, error status
            this.inWait = false;
            this.success = false;
            return false;
        }

        /**
         * Provide command arguments for the given DbCommandSchedule
         * @param schedule DbCommandSchedule to extract command arguments from
         * @param sdp ServiceDataProvider for specific cluster
         * @return a Service Command Arguments object
         */
        private SvcCmdArgs buildSvcCmdArgs(DbCommandSchedule schedule, ServiceDataProvider sdp) {
            DbService service = schedule.getService();
            ReplicationHandler rHandler = ReplicationHandler.getHandler(service,
                    sdp.getServiceHandlerRegistry().supportsServiceConnector(DfsConnector.TYPE, service));
            Preconditions.checkNotNull(rHandler);

            return rHandler.createCommandArguments(schedule.getCommandArguments(),false);
        }

        /**
         * Retrieves the remote command IDs used by the given DbCommand
         * and stores their process logs in the storage directory of the
         * replication command identified by commandId property
         * @param remoteCommandLogStore store used to fetch and save the
         *                              remote process logs.
         * @param dbCommand database command which was potentially using remote commands.
         */
        private void getRemoteCmdIdsAndStoreRemoteProcessLogs(
                RemoteCommandLogStore remoteCommandLogStore, DbCommand dbCommand) {

            // An empty set, for example when the state could not be parsed, means nothing is
            // fetched.
            Set<Long> remoteCmdIds = getRemoteCmdIds(dbCommand);

            // Collect standard out/error
            for (Long remoteCmdId : remoteCmdIds) {
                for (String logFileType : PROCESS_LOGS) {
                    // For remote command 12 and stdout.log this gives
                    // "12-remote-command-process-stdout.log.zip".
                    String storeFileName = String.format("%s-remote-command-process-%s.zip", remoteCmdId, logFileType);
                    remoteCommandLogStore.storeRemoteCmdProcessLogs(remoteCmdId, logFileType, storeFileName);
                }
            }
        }


        /**
         * Creates the storage directory for this work instance, keyed by the
         * command id, underneath the base storage location and returns it.
         * <p>
         * This validates that the base storage location is valid and that the
         * command directory did not exist yet.
         *
         * @return the created storage directory
         */
        private File getStorageDirectory() {

            File storageDir = new File(resultsStorageLocation);
            Preconditions.checkState(storageDir.exists());
            Preconditions.checkState(storageDir.isDirectory());
            Preconditions.checkState(storageDir.canWrite());

            File cmdStorageDir = new File(storageDir, Long.toString(commandId));
            // Ensures output from an earlier collection of the same command is never mixed in or
            // overwritten.
            Preconditions.checkState(!cmdStorageDir.exists());
            Preconditions.checkState(cmdStorageDir.mkdir());
            Preconditions.checkState(cmdStorageDir.canWrite());
            return cmdStorageDir;
        }


        /**
         * Stores the replication results JSON.
         *
         * Retrieval failures are logged to the log file.
         *
         * @param cmd The target command
         * @param commandStorageDir The directory where this data should be placed
         * @return ApiReplicationCommand, null if generation/storage fails.
         */
        private ApiReplicationCommand storeReplicationDetails(ServiceDataProvider sdp, DbCommand cmd, File commandStorageDir) {
            try {

                ApiReplicationCommand details = new ApiReplicationCommand();
                details.setId(commandId);

                ApiReplicationScheduleDataLimits limits = null;
                // If Hive Replication, limit the number of errors and tables fetched.
                if(cmd.getService().getServiceType().equals("HIVE")) {
                    limits = new ApiReplicationScheduleDataLimits(0, MAX_ERRORS, MAX_TABLES);
                }

                ReplicationHandler rHandler = ReplicationHandler.getHandler(cmd.getService(), sdp.getServiceHandlerRegistry().
                        supportsServiceConnector(DfsConnector.TYPE, cmd.getService()));
                rHandler.createReplicationResult(sdp, cmd, details, DataView.SUMMARY, limits);

                File replicationDetailsFile = new File(commandStorageDir, REPLICATION_DETAILS_FILENAME);
                // The file must be new. The command directory was just created empty, so an
                // existing file means the state is unexpected.
                Preconditions.checkState(replicationDetailsFile.createNewFile());

                FileOutputStream fos = new FileOutputStream(replicationDetailsFile);
                try {
                    JsonUtil2.createObjectMapper().writeValue(fos, details);
                } finally {
                    IOUtils.closeQuietly(fos);
                }

                return details;
            } catch (RuntimeException re) {
                // When the stored result data is present it is embedded in the message. Otherwise
                // the result data path is reported instead.
                String msg;
                if (cmd.getResultData() != null) {
                    msg = String.format(
                            "Error creating replication result from command data. JSON data: \n%s", Utf8Utils.newString(cmd.getResultData()));
                } else {
                    msg = String.format(
                            "Error creating replication result from file %s.", cmd.getResultDataPath());
                }

                LOG.error(msg, re);
                finish(MessageWithArgs.of(
                        ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_DETAILS_ERROR,
                        new String[]{msg}), false);
                return null;
            } catch (IOException e) {
                LOG.error("Failed to store replication details", e);
                finish(MessageWithArgs.of(
                        ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_DETAILS_ERROR,
                        new String[]{e.getMessage()}), false);
                return null;
            }
        }

        /**
         * Store error log generated when copying file from one directory to a file
         * @param msg Specific error message content
         * @param storeFile File to store the message
         * @param e the posible thrown exception
         * @return true if storeFile is written correctly, false otherwise
         */
        private boolean storeError(String msg, File storeFile, Exception e) {
            FileOutputStream fos = null;
            msg += " Exception message: " + e.getMessage();
            LOG.error(msg);
            try {
                // Append mode keeps any earlier notes in the same file.
                fos = new FileOutputStream(storeFile, true);
                fos.write(msg.getBytes(Charset.forName("UTF8")));
            } catch (Exception e1) {
                LOG.error("Failed to store process file: ", e1);
                LOG.error("Original error: ", msg);
                finish(MessageWithArgs.of(
                        ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_PROCESS_LOG_ERROR,
                        new String[]{e1.getMessage()}), false);
                return false;
            } finally {
                IOUtils.closeQuietly(fos);
            }

            return true;
        }


        /**
         * Stores a specific process log file
         * @param commandStorageDir the directory into which the process log file should be placed
         * @param process The target process to retrieve
         * @param filename The log file, stdout.log or stderr.log
         * @return Boolean indicating the success or failure of storing process log
         */
        private boolean storeProcessLog(File commandStorageDir, DbProcess process, String filename) {
            // For process 7 named "a/b" and stdout.log, the name becomes
            // "process-7-name-7-a-b-stdout.log" once the separators are replaced. The process name
            // is part of it, which is why separators must go.
            String storeFilename = String.format("process-%s-name-%s-%s", process.getId(), process.getName(), filename);
            // Remove slashes from file name and replace them with hyphens
            storeFilename = storeFilename.replaceAll(File.separator, "-");
            File storeFile = new File(commandStorageDir, storeFilename);
            try {
                String downloadUrl = LogController.processLogDownloadUrl(process, filename);
                // A missing URL only leaves a note in the target file. The method still returns
                // true, so collection continues.
                if (downloadUrl == null) {
                    // This isn't an error, return and continue on.
                    String msg = String.format(
                            "Process %s unavailable for downloading logs at this time", process.getId());
                    storeError(msg, storeFile, new Exception("download url is null"));

                } else {
                    URL url = new URL(downloadUrl);
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        is = ConnectionUtils.readAgentUrlWithTimeouts(
                                url, process.getHost().getHeartbeat(), UrlUtil.DEFAULT_CONNECTION_TIMEOUT,
                                UrlUtil.DEFAULT_READ_TIMEOUT, ImmutableMap.<String, String>of());
                        fos = new FileOutputStream(storeFile);

                        IOUtils.copy(is, fos);
                    } finally {
                        IOUtils.closeQuietly(is);
                        IOUtils.closeQuietly(fos);
                    }
                }

                return true;
            } catch (IOException e) {
                String msg = String.format("Error copying file %s for process %s/%s", filename, process.getId(), process.getName());
                // A failed copy is recorded in the same target file. Collection stops only if that
                // record also fails.
                return storeError(msg, storeFile, e);
            }
        }

        /**
         * Retrieves the listing and status CSVs for a replication result and
         * places them in a directory underneath the base
         *
         * Retrieval failures are logged and written to an error file
         *
         * @param em Entity manager
         * @param sdp Service Data provider for specific cluster
         * @param commandStorageDir The directory where the CSV files should be placed
         * @param details ApiReplicationCommand JSON for replication command details
         * @param isHiveReplication Boolean to Identify if we are running the listing for a hive replication
         *
         */

        private boolean storeListingAndStatus(CmfEntityManager em, ServiceDataProvider sdp, File commandStorageDir,
                                              ApiReplicationCommand details, boolean isHiveReplication) {
            return storeListingAndStatus(
                    commandStorageDir, details, isHiveReplication, new ReplicationReportGenerator(em, sdp));
        }

        /**
         * Retrieves the listing and status CSVs for a replication result and
         * places them in a directory underneath the base
         *
         * Retrieval failures are logged and written to an error file
         *
         * @param commandStorageDir The directory where the CSV files should be placed
         * @param details ApiReplicationCommand JSON for replication command details
         * @param isHiveReplication Boolean to Identify if we are running the listing for a hive replication
         * @param generator The replication report generator
         *
         */
        @VisibleForTesting
        boolean storeListingAndStatus(File commandStorageDir, ApiReplicationCommand details,
                                      boolean isHiveReplication, ReplicationReportGenerator generator) {
            try {
                // Listing file
                File listingFile = new File(commandStorageDir, REPLICATION_LISTING_FILE);
                // Each report file must not already exist in the fresh command directory.
                Preconditions.checkState(listingFile.createNewFile());

                Writer writer = new FileWriter(listingFile);
                ReplicationReportGenerator.HdfsListingCsvHandler hdfsListingCsvHandler =
                        new ReplicationReportGenerator.HdfsListingCsvHandler();

                try {
                    generator.generateReplicationReportCSV(commandId, writer, hdfsListingCsvHandler,
                                    MAX_LISTING_FILE_RECORDS);
                } finally {
                    // Each writer is closed before the next file is opened, so no more than one
                    // handle is held at a time.
                    IOUtils.closeQuietly(writer);
                }

                // Status file
                File statusFile = new File(commandStorageDir, REPLICATION_STATUS_FILE);
                Preconditions.checkState(statusFile.createNewFile());

                writer = new FileWriter(statusFile);

                ReplicationReportGenerator.HdfsStatusCsvHandler hdfsStatusCsvHandler =
                        new ReplicationReportGenerator.HdfsStatusCsvHandler();

                try {
                    generator.generateReplicationReportCSV(commandId, writer, hdfsStatusCsvHandler,
                            MAX_LISTING_FILE_RECORDS);
                } finally {
                    IOUtils.closeQuietly(writer);
                }


                // Performance File
                File performanceFile = new File(commandStorageDir, REPLICATION_PERFORMANCE_FILE);
                Preconditions.checkState(performanceFile.createNewFile());

                writer = new FileWriter(performanceFile);
                ReplicationReportGenerator.HdfsPerformanceCsvHandler hdfsPerformanceCsvHandler = new ReplicationReportGenerator.
                        HdfsPerformanceCsvHandler(DistCpLogFetcher.PerfReportType.FULL_PERF);

                try {
                    generator.generateReplicationReportCSV(commandId, writer, hdfsPerformanceCsvHandler,
                            MAX_LISTING_FILE_RECORDS);
                } finally {
                    IOUtils.closeQuietly(writer);
                }

                // If Hive Replication, generate the Hive performance and status CSVs.
                if(isHiveReplication) {
                    // Hive performance File
                    File hivePerformanceFile = new File(commandStorageDir, ReplicationDiagnosticsCollectionCmdWork.HIVE_REPLICATION_PERFORMANCE_FILE);
                    Preconditions.checkState(hivePerformanceFile.createNewFile());

                    writer = null;
                    try {
                        writer = new FileWriter(hivePerformanceFile);
                        ReplicationReportGenerator.HivePerformanceCsvHandler hivePerformanceCsvHandler =
                                new ReplicationReportGenerator.HivePerformanceCsvHandler();

                        generator.generateReplicationReportCSV(commandId, writer,hivePerformanceCsvHandler,
                                MAX_LISTING_FILE_RECORDS);
                    } finally {
                        if (writer != null) {
                            IOUtils.closeQuietly(writer);
                        }
                    }

                    File hiveFile = new File(commandStorageDir, REPLICATION_HIVE_STATUS_FILE);
                    Preconditions.checkState(hiveFile.createNewFile());

                    writer = new BufferedWriter(new FileWriter(hiveFile));

                    try {
                        // The Hive status comes from the stored details and not from the command
                        // id.
                        generator.generateHiveReportCSV(details, writer);
                    } finally {
                        IOUtils.closeQuietly(writer);
                    }
                }

            } catch (IOException e) {
                String msg = "Failed to store listing and status reports: " + e.getMessage();
                LOG.debug(msg, e);
                File storeFile = new File(commandStorageDir, REPLICATION_STATUS_FETCH_ERROR_FILE);
                try {
                    if (!storeFile.exists()) {
                        Preconditions.checkState(storeFile.createNewFile());
                    }

                    // The stream is not in append mode, so only the latest message is kept.
                    FileOutputStream fos = new FileOutputStream(storeFile);
                    try {
                        byte[] errorMsg = msg.getBytes(Charset.forName("UTF8"));
                        fos.write(errorMsg);
                    } finally {
                        IOUtils.closeQuietly(fos);
                    }
                } catch (IOException e2) {
                    LOG.error("Failed to store status error file: ", e2);
                    LOG.error("Original status error: ", e);
                    finish(MessageWithArgs.of(
                            ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_LISTING_STATUS_ERROR,
                            new String[]{e2.getMessage()}), false);

                    return false;
                }
            } catch (Exception e) {
                LOG.error("Failed to store listing and status reports: ", e);
                finish(MessageWithArgs.of(
                        ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_LISTING_STATUS_ERROR,
                        new String[]{e.getMessage()}), false);
                return false;
            }

            return true;
        }

        /**
         * Fetches stdout and stderr of remote commands from the source peer's API and writes them
         * next to the local logs. A failure is logged or written as a note, and collection is
         * never stopped.
         */
        class RemoteCommandLogStore {

            // External loaded attributes
            private final CmfEntityManager entityManager;
            private final SvcCmdArgs svcCmdArgs;
            private final File commandStorageDir;
            private final boolean isHiveReplication;

            // Minimum peer API version supporting remote process log retrieval
            private final int MINIMUM_SUPPORTED_API_VERSION = 40;

            /**
             * Class to store remote command process logs.
             */
            RemoteCommandLogStore(CmfEntityManager entityManager, SvcCmdArgs svcCmdArgs, File commandStorageDir, boolean isHiveReplication) {
                Preconditions.checkNotNull(entityManager, "entityManager needs to be filled");
                Preconditions.checkNotNull(svcCmdArgs, "service command args needs to be filled");
                Preconditions.checkNotNull(commandStorageDir, "command storage directory needs to be filled");

                this.entityManager = entityManager;
                this.svcCmdArgs = svcCmdArgs;
                this.commandStorageDir = commandStorageDir;
                this.isHiveReplication = isHiveReplication;
            }

            /**
             * Retrieves the process logs from remote clusters so that the full data
             * route can be followed.
             * @param remoteCmdId Remote command ID where logs will be gathered
             * @param logFileType Type of log, normally STDOUT or STDERR process logs
             * @param storeFileName Target file where results will me stored
             */
            private void storeRemoteCmdProcessLogs(Long remoteCmdId, String logFileType, String storeFileName) {
                LOG.trace("Storing remote command process logs.");

                // Find the source peer of the replication
                String sourcePeer = this.isHiveReplication
                        ? ((HiveReplicationCmdArgs) this.svcCmdArgs).sourcePeer
                        : ((DistCpCommand.DistCpCommandArgs) this.svcCmdArgs).sourcePeer;

                if(StringUtils.isBlank(sourcePeer)) {
                    LOG.trace("Local replication has been detected as no remote peer has been found.");
                    return;
                }

                // The peer is looked up by name among the replication peers only.
                DbCmPeer peer = entityManager.findCmPeerByNameAndType(sourcePeer, CmPeerType.REPLICATION);

                if (peer == null) {
                    LOG.error("Unable to find peer " + sourcePeer);
                    return;
                }

                // The client is closed by try-with-resources on every path.
                try (ApiClient client = new ApiClient(peer.getUrl(), peer.getUsername(), peer.getPassword(),
                        AppContext.getBeanByClass(SslHelper.class))) {

                    try {
                        // Strips the leading character of the version string. For example, "v41"
                        // gives 41.
                        int apiVersion = Integer.valueOf(client.getCurrentVersion().substring(1));
                        if (apiVersion < MINIMUM_SUPPORTED_API_VERSION) {
                            LOG.trace("Remote process log collection is not supported with API versions below {}.",
                                    MINIMUM_SUPPORTED_API_VERSION);
                            return;
                        }
                    } catch (NumberFormatException nFE) {
                        LOG.error("Peer API version could not be retrieved with error: ", nFE);
                        return;
                    }

                    LOG.trace("About to store remote command process logs.");

                    if (!storeRemoteCmdProcessLogsFromClientAPI(storeFileName, client, sourcePeer, remoteCmdId, logFileType)) {
                        LOG.error(String.format("Could not store process %s log for remote command %s from peer cluster.",
                            logFileType, remoteCmdId));

                    } else {
                        LOG.trace("Remote command process logs stored.");
                    }
                } catch (Exception e) {
                    String msg = String.format("Unable to create API client on cluster %s for remote command ID %s",
                            sourcePeer, remoteCmdId);
                    LOG.error(msg + " with error: ", e);
                    storeError(msg, new File(commandStorageDir, storeFileName), e);
                    return;
                }

                LOG.trace("Remote command process logs stored successfully.");
            }

            /**
             * Use the API client to store remote process logs
             * @param storeFilename Target file of process logs
             * @param client API client which will be using for the remote retrieval
             * @param sourceCluster Source cluster where remote command process logs are
             * @param remoteCmdId Remote command Id which process logs were retrieved from
             * @param logFileType File type of logs retrieved, STDOUT or STDERR
             * @return true if the response has been correctly stored
             */
            private boolean storeRemoteCmdProcessLogsFromClientAPI(String storeFilename, ApiClient client,
                                                        String sourceCluster, Long remoteCmdId, String logFileType) {
                LOG.trace(String.format("Storing remote logs via client API. [storeFileName=%s;sourceCluster=%s;" +
                        "remoteCmdId=%s]", storeFilename, sourceCluster, remoteCmdId));

                File storeFile = new File(commandStorageDir, storeFilename);

                try {
                    if (logFileType.equals(STDOUT_LOG_FILE)) {
                        Response response = client.getRootV40().getCommandsResource().getStandardOutput(remoteCmdId);
                        storeZipResponse(response, storeFile);
                    }
                    if (logFileType.equals(STDERR_LOG_FILE)) {
                        Response response = client.getRootV40().getCommandsResource().getStandardError(remoteCmdId);
                        storeZipResponse(response, storeFile);
                    }
                } catch (NoSuchElementException nSEE) {
                    String msg = String.format(
                            "Error reading remote process log files for remote command ID %s, cluster %s",
                            remoteCmdId, sourceCluster);

                    LOG.error(msg, nSEE);
                    return storeError(msg, storeFile, nSEE);

                } catch (Exception e) {
                    String msg = String.format(
                            "Error accessing remote process log files for remote command ID %s, cluster %s",
                            remoteCmdId, sourceCluster);

                    LOG.error(msg, e);
                    return storeError(msg, storeFile, e);
                }

                LOG.trace("Remote process logs via client API stored correctly.");
                return true;
            }


            /**
             * Reads the response body as a file and copies it into storeFile, replacing any
             * content already there.
             */
            private void storeZipResponse(Response response, File storeFile) throws IOException {
                File zipFile = response.readEntity(File.class);

                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    fis = new FileInputStream(zipFile);
                    fos = new FileOutputStream(storeFile);
                    IOUtils.copy(fis, fos);

                } finally {
                    IOUtils.closeQuietly(fis);
                    IOUtils.closeQuietly(fos);
                }
            }
        }
    }
}
