package com.wellerix.cmf.service.hive;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiReplicationState;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.ConditionalCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ReplicationUtils.ReplicationFeatures;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.DistCpCloudCommand;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.InvalidateMetadataCmdWork;
import com.wellerix.cmf.service.sentry.RangerCloudImportCmdWork;
import com.wellerix.cmf.service.sentry.SentryCloudExportCmdWork;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The command that replicates Hive metadata, and optionally the data under it, from a source Hive
 * service (of this or of a peer CM, or a cloud account) into this Hive service. It runs as a
 * sequence of steps: export of the source metadata (incremental when the source supports it),
 * transfer of the export file, a check of the metadata against the target, the copy of the data
 * through HDFS replication, the import of the metadata, and optionally the refresh of Impala and
 * the migration of the Sentry permissions. The results of the phases are gathered into the
 * command's result as the command runs.
 */
public class HiveReplicationCommand extends AbstractServiceCommand<HiveReplicationCmdArgs> {

  private static final Logger LOG = LoggerFactory.getLogger(HiveReplicationCommand.class);

  public static final String COMMAND_NAME = "HiveReplicationCommand";

  private static final String MSG_PREFIX = "message.command.service.hive.replication.";

  /** Releases whose Impala catalog server takes part in the replication of Impala functions. */
  public static final Release MIN_IMPALA_VERSION = CdhReleases.CDH5_2_0;
  public static final Release MAX_IMPALA_VERSION = CdhReleases.CDH6_0_0;
  /** First release whose Hive functions are replicated by the Hive export. */
  public static final Release MIN_HIVE_FUNCTIONS_VERSION = CdhReleases.CDH5_3_0;

  /** Bag key under which the export step leaves the path of the export summary file. */
  static final String EXPORT_FINAL_RESULT = "export-final-result";
  /** Bag key under which the incremental export leaves its outcome (a WorkOutputType name). */
  static final String INCR_EXPORT_STATUS = "incr-export-status";

  /** The properties the replication tool knows how to update on the target. */
  private static final List<String> UPDATABLE_PROPERTIES =
      ImmutableList.of("INDICES", "PARAMETERS");

  // Settings of the replication environment safety valve.
  static final String ENV_SKIP_HIVE_METADATA_CHECK = "SKIP_HIVE_METADATA_CHECK";
  static final String ENV_USE_INCR_EXPORT_SUPPORT = "USE_INCR_EXPORT_SUPPORT";
  static final String ENV_FAIL_ON_INCR_EXPORT_FAILURE = "FAIL_ON_INCR_EXPORT_FAILURE";
  static final String ENV_USE_TRANSFER_META_FILE_STEP = "USE_TRANSFER_META_FILE_STEP";
  static final String ENV_PROPERTIES_TO_UPDATE = "PROPERTIES_TO_UPDATE";
  static final String ENV_REPLICATE_PARAMETERS = "REPLICATE_PARAMETERS";
  static final String ENV_HOST_WHITELIST = "HOST_WHITELIST";

  /** Number of threads of the import when the source supports several and none was asked. */
  static final int DEFAULT_NUM_THREADS = 4;

  /** The user whose home holds the exports when the arguments name no directory or user. */
  private static final String DEFAULT_USER = "hdfs";
  private static final String STAGING_DIR = "/.cm/hive-staging/";
  private static final String SENTRY_EXPORT_FILE_PREFIX = "export-sentry-";
  /** Name of the command's result, the results of its phases. */
  private static final String RESULT_FILE_NAME = "hive-replication-result.json";
  /** Name of the Sentry permissions file in a cloud account. */
  private static final String SENTRY_EXPORT_FILE_NAME = "sentry-export.json";
  /** Bag entry that the transfer of the Sentry permissions from a cloud account leaves. */
  private static final String SENTRY_JSON_COPIED_KEY = "SENTRY_JSON_FILE_COPIED";
  private static final String SENTRY_JSON_COPIED = "\"sentry.json copied\"";

  // Fields of the export summary.
  private static final String SUMMARY_TABLES = "tables";
  private static final String SUMMARY_FUNCTIONS = "functions";
  private static final String SUMMARY_HIVE_FUNCTIONS = "hiveFunctions";
  private static final String SUMMARY_DATA_PATHS = "dataPaths";
  static final String SUMMARY_LAST_EVENT_ID = "lastSuccessfulEventId";
  static final String SUMMARY_CURRENT_COUNTER = "currentCounter";

  /** The counts of replicated objects that the export summary reports. */
  public enum StatType {
    Database("DB"),
    Table("TABLE"),
    Partition("PARTITION"),
    Function("FUNCTION"),
    Index("INDEX");

    private final String envSuffix;

    StatType(String envSuffix) {
      this.envSuffix = envSuffix;
    }

    /** Name of the environment variable that hands the count to the import. */
    String getEnvName() {
      return "TOTAL_NUMBER_OF_" + envSuffix;
    }
  }

  public HiveReplicationCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(MSG_PREFIX + "name");
  }

  @Override
  public String getHelp() {
    return I18n.t(MSG_PREFIX + "help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HIVE_REPLICATION;
  }

  /** As HDFS replication: available while the service has a role to run the steps on. */
  @Override
  public boolean isAvailable(DbService target) {
    return null != ReplicationUtils.findTargetRole(sdp, target, null);
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.BDR;
  }

  @Override
  public String getAuthority() {
    return "ROLE_USER";
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  /** Replications of different tables may run side by side; conflicts are checked per table. */
  @Override
  protected boolean isExclusive() {
    return false;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service, Set<DbRole> roles,
      HiveReplicationCmdArgs args) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    CommandUtils.storeCmdArguments(cmd, args);

    MessageWithArgs conflict = findConflict(cmd, service, args);
    if (conflict != null) {
      cmd.fail(I18n.t(conflict));
      return;
    }

    SeqCmdWork work = getSeqCmdWork(cmd, service, args);
    if (work == null) {
      // The failure was recorded on the command.
      return;
    }
    SeqFlowCmd flow = SeqFlowCmd.of(cmd, work);
    flow.run(em, sdp);
    createCommandResult(em, flow, cmd);
  }

  @Override
  public void update(CmfEntityManager em, DbCommand cmd) throws CommandException {
    SeqFlowCmd.update(cmd, em, sdp);
    // The result is refreshed while the command runs, so that the phases reached so far show.
    createCommandResult(em, SeqFlowCmd.from(cmd), cmd);
  }

  @Override
  public void abort(DbCommand cmd) throws CommandException {
    SeqFlowCmd.abort(cmd, CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }

  private void createCommandResult(CmfEntityManager em, SeqFlowCmd flow, DbCommand cmd) {
    createCommandResult(
        AppContext.getBeanByClass(CommandStorage.class), em, flow, cmd);
  }

  /**
   * Gathers the results of the phases into one JSON object keyed by the phase type, and stores it
   * as the command's result once the transaction commits. A single phase result is stored as it
   * is.
   */
  @VisibleForTesting
  void createCommandResult(CommandStorage storage, CmfEntityManager em, SeqFlowCmd flow,
      DbCommand cmd) {
    Map<String, Object> results = Maps.newLinkedHashMap();
    for (CmdStep step : flow.getFlow().getSteps()) {
      CmdWork work = step.getWork();
      if (work instanceof ConditionalCmdWork) {
        work = ((ConditionalCmdWork) work).getWork();
      }
      if (!(work instanceof HiveCmdWork)) {
        continue;
      }
      HiveCmdWork hiveWork = (HiveCmdWork) work;
      File file = hiveWork.getResultFile();
      if (file == null || !file.isFile()) {
        continue;
      }
      try {
        results.put(hiveWork.getHiveWorkType().name(), JsonUtil2.valueFromString(Map.class,
            FileUtils.readFileToString(file, StandardCharsets.UTF_8)));
      } catch (IOException | RuntimeException e) {
        LOG.warn("Unable to read the result of " + hiveWork.getHiveWorkType() + " from " + file,
            e);
      }
    }
    if (results.isEmpty()) {
      return;
    }
    Object result = results.size() == 1 ? results.values().iterator().next() : results;
    try {
      File data = storage.getTempFile(em, cmd, RESULT_FILE_NAME);
      FileUtils.write(data, JsonUtil2.valueAsString(result), StandardCharsets.UTF_8);
      storage.setCommandResult(em, cmd, RESULT_FILE_NAME, "application/json", data);
    } catch (IOException e) {
      LOG.warn("Unable to store the result of command " + cmd.getId(), e);
    }
  }

  /**
   * The conflict with an active replication into the same service that would write the same
   * tables, or null.
   */
  private MessageWithArgs findConflict(DbCommand cmd, DbService service,
      HiveReplicationCmdArgs args) {
    for (DbCommand active : service.getActiveCommands()) {
      if (active.equals(cmd) || !COMMAND_NAME.equals(active.getName())) {
        continue;
      }
      CmdArgs activeArgs = CommandUtils.getCmdArguments(active);
      if (!(activeArgs instanceof HiveReplicationCmdArgs)) {
        continue;
      }
      MessageWithArgs msg = checkForConflict(args, (HiveReplicationCmdArgs) activeArgs, service);
      if (msg != null) {
        return msg;
      }
    }
    return null;
  }

  /**
   * Compares the tables of a new replication with those of an active one: a database both name
   * conflicts when a table of one is the other's name or matches the other's pattern. The message
   * names the active replication's entry. No tables stands for all tables.
   */
  @VisibleForTesting
  MessageWithArgs checkForConflict(HiveReplicationCmdArgs newArgs,
      HiveReplicationCmdArgs activeArgs, DbService service) {
    Map<String, List<String>> newTables = tablesOrAll(newArgs);
    Map<String, List<String>> activeTables = tablesOrAll(activeArgs);
    for (Map.Entry<String, List<String>> activeDb : activeTables.entrySet()) {
      for (Map.Entry<String, List<String>> newDb : newTables.entrySet()) {
        if (!namesMatch(newDb.getKey(), activeDb.getKey())) {
          continue;
        }
        for (String activeTable : activeDb.getValue()) {
          for (String newTable : newDb.getValue()) {
            if (namesMatch(newTable, activeTable)) {
              return MessageWithArgs.of(I18nKeys.ALREADY_RUNNING,
                  String.format("Database: %s Table: %s", activeDb.getKey(), activeTable),
                  service.getDisplayName());
            }
          }
        }
      }
    }
    return null;
  }

  private static Map<String, List<String>> tablesOrAll(HiveReplicationCmdArgs args) {
    if (args.tables == null || args.tables.isEmpty()) {
      return ImmutableMap.<String, List<String>>of(".*", ImmutableList.of(".*"));
    }
    return args.tables;
  }

  private static boolean namesMatch(String a, String b) {
    return a.equals(b) || matches(a, b) || matches(b, a);
  }

  private static boolean matches(String name, String regex) {
    try {
      return Pattern.matches(regex, name);
    } catch (PatternSyntaxException e) {
      return false;
    }
  }

  /**
   * Builds the steps of the replication into the given service. A failure to build them is
   * recorded on the command, and null is returned.
   */
  public SeqCmdWork getSeqCmdWork(DbCommand cmd, DbService targetHive,
      HiveReplicationCmdArgs cmdArgs) {
    try {
      return buildSeqCmdWork(cmd, targetHive, cmdArgs);
    } catch (NoMetastoreException e) {
      cmd.fail(e.getMessage());
      return null;
    } catch (RuntimeException e) {
      LOG.error("Unable to build the Hive replication of " + targetHive.getName(), e);
      cmd.fail(I18n.t(I18nKeys.RUNTIME_EXCEPTION_CAUGHT.getKey(), e.toString()));
      return null;
    }
  }

  private SeqCmdWork buildSeqCmdWork(DbCommand cmd, DbService targetHive,
      HiveReplicationCmdArgs cmdArgs) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // The steps get their own copy, so the caller's arguments are left as they were.
    HiveReplicationCmdArgs args = JsonUtil2.valueFromString(cmdArgs.getClass(),
        JsonUtil2.valueAsString(cmdArgs));
    boolean cloudBackup = HiveReplicationCmdArgs.isAccountTarget(args);
    boolean cloudRestore = HiveReplicationCmdArgs.isAccountSource(args);
    if (cloudBackup && !cloudRestore) {
      Preconditions.checkArgument(args.sourceService == null, "Should not have source service.");
    } else if (!cloudRestore) {
      Preconditions.checkArgument(args.sourceCluster != null, "Missing source cluster.");
      Preconditions.checkArgument(args.sourceService != null, "Missing source service.");
    }

    Map<String, String> env = getEnvSafetyValveOrEmpty(targetHive);
    DbRole targetMetastore = findReplicationRole(targetHive, env);
    DbService sourceHive = null;
    DbRole sourceMetastore = targetMetastore;
    if (args.localExportOnly) {
      // The export part of a replication that a peer runs: this service is the source.
      sourceHive = targetHive;
    } else if (!cloudBackup && !cloudRestore && args.sourcePeer == null) {
      sourceHive = em.findServiceByName(args.sourceService);
      Preconditions.checkArgument(sourceHive != null, "Source service %s not found.",
          args.sourceService);
      sourceMetastore = findReplicationRole(sourceHive, getEnvSafetyValveOrEmpty(sourceHive));
    }
    DbService targetHdfs = ReplicationUtils.findHdfsService(em, targetHive);
    setHiveReplArgs(cmd, args, sourceHive, targetHive, em, env);
    if (args.localExportOnly) {
      List<CmdStep> steps = Lists.newArrayList(CmdStep.of(
          HiveReplicationWork.of(targetMetastore, HiveCmdWork.Type.EXPORT, args)));
      addSentryExportStep(steps, args, targetHive, em);
      return SeqCmdWork.of(steps);
    }

    if (cloudBackup && cloudRestore) {
      return cloudMigrationSteps(cmdArgs, args, targetHive, targetMetastore, targetHdfs, env, em);
    }
    if (cloudBackup) {
      return cloudBackupSteps(args, targetHive, targetMetastore, targetHdfs, em);
    }
    if (cloudRestore) {
      return cloudRestoreSteps(args, targetHive, targetMetastore, targetHdfs, env, em);
    }

    // A local source's files lie in the HDFS of its own cluster.
    DbService sourceHdfs = (sourceHive != null)
        ? ReplicationUtils.findHdfsService(em, sourceHive) : null;
    String sourceHdfsName = (sourceHdfs != null) ? sourceHdfs.getName() : null;
    List<CmdStep> steps = Lists.newArrayList();
    // Export.
    CmdWork export = (args.sourcePeer != null)
        ? new HiveRemoteExportWork(targetHive, args)
        : HiveReplicationWork.of(sourceMetastore, HiveCmdWork.Type.EXPORT, args);
    if (useIncrementalExport(args, env, em)) {
      HiveReplicationCmdArgs incrArgs = HiveReplicationCmdArgs.cloneCmdArgs(args);
      CmdWork incrExport = (args.sourcePeer != null)
          ? new HiveRemoteIncrementalExportWork(targetHive, incrArgs)
          : HiveReplicationWork.of(sourceMetastore, HiveCmdWork.Type.INCR_EXPORT, incrArgs);
      steps.add(CmdStep.of(incrExport, !isTrue(env.get(ENV_FAIL_ON_INCR_EXPORT_FAILURE))));
      // The full export runs only when the incremental one did not make it.
      steps.add(CmdStep.of(ConditionalCmdWork.onBag(export, INCR_EXPORT_STATUS,
          WorkOutputType.FAILURE.name(), I18nKeys.EXPORT_STEP_SKIPPED.getKey())));
    } else {
      steps.add(CmdStep.of(export));
    }
    if (sourceHive != null) {
      addSentryExportStep(steps, args, sourceHive, em);
    }
    // Transfer of the export file into the target's file system.
    if (ApiFeature.REPLICATION_HIVE_XFER_META.isAvailable()
        && !"false".equalsIgnoreCase(StringUtils.trim(env.get(ENV_USE_TRANSFER_META_FILE_STEP)))
        && sourceSupportsFeature(args.sourcePeer, ApiFeature.REPLICATION_HIVE_XFER_META, em)) {
      DistCpCommand.DistCpCommandArgs xferArgs = fileCopyArgs(args, args.exportFile);
      if (xferArgs.sourceService == null) {
        xferArgs.sourceService = sourceHdfsName;
      }
      steps.add(CmdStep.of(new HiveXferMetaFileWork(targetHdfs, xferArgs)));
    }
    // Check of the metadata before the data is copied.
    if (runMetadataCheck(args, env)) {
      steps.add(CmdStep.of(HiveReplicationWork.of(targetMetastore, HiveCmdWork.Type.CHECK,
          HiveReplicationCmdArgs.cloneCmdArgs(args))));
    }
    // The data.
    if (isTrue(args.replicateData) && args.hdfsArguments != null) {
      DistCpCommand.DistCpCommandArgs copyArgs = hdfsCopyArgs(args);
      if (copyArgs.sourceService == null) {
        copyArgs.sourceService = sourceHdfsName;
      }
      steps.add(CmdStep.of(new HiveHdfsReplicationWork(targetHdfs, copyArgs, null)));
    }
    // Import.
    steps.add(CmdStep.of(HiveReplicationWork.of(targetMetastore, HiveCmdWork.Type.IMPORT,
        args)));
    addInvalidateMetadataStep(steps, args, targetHive, em);
    addSentrySteps(steps, args, targetHive, targetMetastore, targetHdfs, sourceHdfsName);
    return SeqCmdWork.of(steps);
  }

  /**
   * Export into this cluster, copy of the data and of the export file to the cloud account, and
   * the export of the Sentry permissions into the account.
   */
  private SeqCmdWork cloudBackupSteps(HiveReplicationCmdArgs args, DbService hive,
      DbRole metastore, DbService hdfs, CmfEntityManager em) {
    HiveCloudReplicationCmdArgs cloudArgs = (HiveCloudReplicationCmdArgs) args;
    List<CmdStep> steps = Lists.newArrayList();
    steps.add(CmdStep.of(HiveReplicationWork.of(metastore, HiveCmdWork.Type.EXPORT, args)));
    if (cloudArgs.replicationOption != HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY
        && args.hdfsArguments != null) {
      steps.add(CmdStep.of(new HiveHdfsReplicationWork(hdfs, cloudCopyArgs(cloudArgs,
          Lists.<String>newArrayList(), args.hdfsArguments.destinationPath), null)));
    }
    String cloudExportFile = cloudPath(cloudArgs, FilenameUtils.getName(args.exportFile));
    steps.add(CmdStep.of(new HiveCloudXferMetaFileWork(hdfs,
        cloudCopyArgs(cloudArgs, Lists.newArrayList(args.exportFile), cloudExportFile),
        ImmutableMap.<String, String>of())));
    DbRole sentryServer = isTrue(args.sentryMigration) ? findSentryServer(hive, em) : null;
    if (sentryServer != null) {
      steps.add(CmdStep.of(SentryCloudExportCmdWork.of(sentryServer, args.sentryExportFile,
          args)));
      String cloudSentryFile = cloudPath(cloudArgs, SENTRY_EXPORT_FILE_NAME);
      HiveCloudXferMetaFileWork sentryXfer = new HiveCloudXferMetaFileWork(hdfs,
          cloudCopyArgs(cloudArgs, Lists.newArrayList(args.sentryExportFile), cloudSentryFile),
          ImmutableMap.<String, String>of());
      steps.add(CmdStep.of(new HiveCloudXferSentryJsonFileWork(sentryXfer, hdfs)));
    }
    return SeqCmdWork.of(steps);
  }

  /**
   * Copy of the export file from the cloud account (or reading it there, for releases whose
   * replication tool reads the account itself), check, data, import, Impala refresh, and the
   * import of the Sentry permissions into Ranger.
   */
  private SeqCmdWork cloudRestoreSteps(HiveReplicationCmdArgs args, DbService hive,
      DbRole metastore, DbService hdfs, Map<String, String> env, CmfEntityManager em) {
    HiveCloudReplicationCmdArgs cloudArgs = (HiveCloudReplicationCmdArgs) args;
    List<CmdStep> steps = Lists.newArrayList();
    boolean transfer = isTransferStepPresent(hive.getServiceVersion());
    String cloudExportFile = cloudPath(cloudArgs, FilenameUtils.getName(args.exportFile));
    if (transfer) {
      steps.add(CmdStep.of(new HiveCloudXferMetaFileWork(hdfs,
          cloudCopyArgs(cloudArgs, Lists.newArrayList(cloudExportFile), args.exportFile),
          ImmutableMap.<String, String>of())));
    } else {
      args.exportFile = cloudExportFile;
    }
    if (runMetadataCheck(args, env)) {
      steps.add(CmdStep.of(HiveReplicationWork.of(metastore, HiveCmdWork.Type.CHECK,
          HiveReplicationCmdArgs.cloneCmdArgs(args))));
    }
    if (cloudArgs.replicationOption
        == HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_AND_DATA
        && args.hdfsArguments != null) {
      steps.add(CmdStep.of(new HiveHdfsReplicationWork(hdfs,
          cloudCopyArgs(cloudArgs, Lists.<String>newArrayList(),
              args.hdfsArguments.destinationPath),
          cloudArgs.cloudRootPath)));
    }
    steps.add(CmdStep.of(HiveReplicationWork.of(metastore, HiveCmdWork.Type.IMPORT, args)));
    addInvalidateMetadataStep(steps, args, hive, em);
    if (isTrue(args.sentryMigration) && args.sentryExportFile != null) {
      String cloudSentryFile = cloudPath(cloudArgs, SENTRY_EXPORT_FILE_NAME);
      if (transfer) {
        HiveCloudXferMetaFileWork sentryXfer = new HiveCloudXferMetaFileWork(hdfs,
            cloudCopyArgs(cloudArgs, Lists.newArrayList(cloudSentryFile),
                args.sentryExportFile),
            ImmutableMap.of(cloudSentryFile, SENTRY_EXPORT_FILE_NAME));
        steps.add(CmdStep.of(new HiveCloudXferSentryJsonFileWork(sentryXfer, hdfs)));
        // Permissions are imported only when the file came over.
        steps.add(CmdStep.of(ConditionalCmdWork.onBag(
            RangerCloudImportCmdWork.of(metastore, "hdfs://" + args.sentryExportFile, args),
            SENTRY_JSON_COPIED_KEY, SENTRY_JSON_COPIED)));
      } else {
        steps.add(CmdStep.of(RangerCloudImportCmdWork.of(metastore, cloudSentryFile, args)));
      }
    }
    return SeqCmdWork.of(steps);
  }

  /**
   * Migration of a Hive service into the cloud: the source exports its metadata, and its data
   * unless only metadata is asked for, into the source account; this service, whose data stays
   * in the cloud, imports the metadata from the destination account and takes over the Sentry
   * permissions into Ranger.
   */
  private SeqCmdWork cloudMigrationSteps(HiveReplicationCmdArgs requested,
      HiveReplicationCmdArgs args, DbService hive, DbRole metastore, DbService hdfs,
      Map<String, String> env, CmfEntityManager em) {
    HiveCloudReplicationCmdArgs cloudArgs = (HiveCloudReplicationCmdArgs) args;
    boolean metadataOnly =
        cloudArgs.replicationOption == HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY;
    List<CmdStep> steps = Lists.newArrayList();

    HiveCloudReplicationCmdArgs exportArgs = HiveCloudReplicationCmdArgs.cloneCloudCmdArgs(
        cloudArgs);
    exportArgs.destinationAccount = cloudArgs.sourceAccount;
    exportArgs.sourceAccount = null;
    exportArgs.cloudMigration = true;
    exportArgs.sentryMigration = requested.sentryMigration;
    exportArgs.replicationOption = metadataOnly
        ? HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY
        : HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_AND_DATA;
    if (exportArgs.hdfsArguments != null) {
      // The source runs the copy with its own MapReduce service.
      exportArgs.hdfsArguments.mapreduceServiceName = null;
    }
    steps.add(CmdStep.of(new HiveRemoteExportWork(hive, exportArgs, true)));

    // This service reads what the source left in the destination account.
    HiveCloudReplicationCmdArgs importArgs = HiveCloudReplicationCmdArgs.cloneCloudCmdArgs(
        cloudArgs);
    importArgs.sourceAccount = cloudArgs.destinationAccount;
    importArgs.destinationAccount = null;
    importArgs.replicationOption = metadataOnly
        ? HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY
        : HiveCloudReplicationCmdArgs.ReplicationOption.KEEP_DATA_IN_CLOUD;
    boolean transfer = isTransferStepPresent(hive.getServiceVersion());
    String cloudExportFile = cloudPath(importArgs, FilenameUtils.getName(args.exportFile));
    if (transfer) {
      steps.add(CmdStep.of(new HiveCloudXferMetaFileWork(hdfs,
          cloudCopyArgs(importArgs, Lists.newArrayList(cloudExportFile), args.exportFile),
          ImmutableMap.<String, String>of())));
    } else {
      importArgs.exportFile = cloudExportFile;
    }
    steps.add(CmdStep.of(HiveReplicationWork.of(metastore, HiveCmdWork.Type.CHECK,
        HiveCloudReplicationCmdArgs.cloneCloudCmdArgs(importArgs))));
    steps.add(CmdStep.of(HiveReplicationWork.of(metastore, HiveCmdWork.Type.IMPORT,
        importArgs)));
    if (isTrue(args.sentryMigration) && args.sentryExportFile != null) {
      String cloudSentryFile = cloudPath(importArgs, SENTRY_EXPORT_FILE_NAME);
      String permissions = cloudSentryFile;
      if (transfer) {
        HiveCloudXferMetaFileWork sentryXfer = new HiveCloudXferMetaFileWork(hdfs,
            cloudCopyArgs(importArgs, Lists.newArrayList(cloudSentryFile),
                args.sentryExportFile),
            ImmutableMap.of(cloudSentryFile, SENTRY_EXPORT_FILE_NAME));
        steps.add(CmdStep.of(new HiveCloudXferSentryJsonFileWork(sentryXfer, hdfs)));
        permissions = "hdfs://" + args.sentryExportFile;
      }
      steps.add(CmdStep.of(RangerCloudImportCmdWork.of(metastore, permissions, importArgs)));
    }
    return SeqCmdWork.of(steps);
  }

  private static String cloudPath(HiveCloudReplicationCmdArgs args, String path) {
    return ReplicationUtils.concatCloudPath(args.cloudRootPath, path);
  }

  /** The Sentry server of the Sentry service that the Hive service uses, or null. */
  private DbRole findSentryServer(DbService hive, CmfEntityManager em) {
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(hive);
    DbService sentry = DependencyUtils.getDependencyService(hive, sh,
        sdp.getServiceHandlerRegistry(), HiveParams.SENTRY, em);
    if (sentry == null) {
      return null;
    }
    return Iterables.getFirst(
        sentry.getRolesWithType(SentryServiceHandler.RoleNames.SENTRY_SERVER.name()), null);
  }

  /** Refresh of the Impala service that uses the target Hive, when asked for. */
  private void addInvalidateMetadataStep(List<CmdStep> steps, HiveReplicationCmdArgs args,
      DbService hive, CmfEntityManager em) {
    if (!isTrue(args.runInvalidateMetadata) || args.dryRun) {
      return;
    }
    for (DbService impala : em.findServicesByType("IMPALA")) {
      if (!hive.getCluster().equals(impala.getCluster())) {
        continue;
      }
      InvalidateMetadataCmdWork work = InvalidateMetadataCmdWork.invalidateMetadata(impala, em,
          sdp.getServiceHandlerRegistry(), sdp.getEntityManagerFactory());
      if (work != null) {
        steps.add(CmdStep.of(work));
        return;
      }
    }
  }

  /**
   * Export of the Sentry permissions of the tables into the Sentry export file, where a source of
   * this CM that uses Sentry exports the metadata.
   */
  private void addSentryExportStep(List<CmdStep> steps, HiveReplicationCmdArgs args,
      DbService sourceHive, CmfEntityManager em) {
    if (!isTrue(args.sentryMigration) || args.sentryExportFile == null) {
      return;
    }
    DbRole sentryServer = findSentryServer(sourceHive, em);
    if (sentryServer != null) {
      steps.add(CmdStep.of(SentryCloudExportCmdWork.of(sentryServer, args.sentryExportFile,
          args)));
    }
  }

  /**
   * Transfer of the Sentry permissions exported with the metadata, and their import into Ranger
   * when the file came over. Only for a target Hive that uses Ranger.
   */
  private void addSentrySteps(List<CmdStep> steps, HiveReplicationCmdArgs args,
      DbService hive, DbRole metastore, DbService hdfs, String sourceHdfsName) {
    if (!isTrue(args.sentryMigration) || args.sentryExportFile == null) {
      return;
    }
    DistCpCommand.DistCpCommandArgs xferArgs = fileCopyArgs(args, args.sentryExportFile);
    if (xferArgs.sourceService == null) {
      xferArgs.sourceService = sourceHdfsName;
    }
    steps.add(CmdStep.of(new HiveXferSentryJsonFileWork(hdfs, xferArgs)));
    // Permissions are imported only when the file came over.
    steps.add(CmdStep.of(ConditionalCmdWork.onBag(
        RangerCloudImportCmdWork.of(metastore, "hdfs://" + args.sentryExportFile, args),
        HiveXferSentryJsonFileWork.SENTRY_JSON_STATUS,
        HiveXferSentryJsonFileWork.SENTRY_JSON_WAS_COPIED)));
  }

  /**
   * Fills in the run-time arguments: the export file, the Sentry export file, the properties to
   * update, the number of threads and the replication of functions.
   */
  @VisibleForTesting
  void setHiveReplArgs(DbCommand cmd, HiveReplicationCmdArgs args, DbService sourceHive,
      DbService targetHive, CmfEntityManager em, Map<String, String> env) {
    // Without an export directory the files go to the home of the user that runs the copy.
    String user = (args.hdfsArguments != null && args.hdfsArguments.proxyUser != null)
        ? args.hdfsArguments.proxyUser : DEFAULT_USER;
    String stagingDir = (args.exportDir != null ? args.exportDir : "/user/" + user)
        + STAGING_DIR;
    if (args.exportFile == null) {
      args.exportFile = (args.exportDir != null)
          ? args.exportDir + "/hive-export-" + cmd.getId() + ".json"
          : stagingDir + System.currentTimeMillis() + "-" + cmd.getId() + "/export.json";
    }

    if (args.allowHiveFunctions == null && sourceHive != null) {
      args.allowHiveFunctions =
          ReplicationUtils.allowHiveFunctionExport(sourceHive.getServiceVersion());
    }
    if (args.localExportOnly) {
      // The rest was settled by the side that asked for the export.
      return;
    }

    // The permissions come from the Sentry service of this cluster for a backup to the cloud,
    // else they go into the Ranger service of the target Hive.
    boolean sentryPossible = HiveReplicationCmdArgs.isAccountTarget(args)
        && !HiveReplicationCmdArgs.isAccountSource(args)
        ? findSentryServer(targetHive, em) != null : usesRanger(targetHive, em);
    if (isTrue(args.sentryMigration) && sentryPossible) {
      if (args.sentryExportFile == null) {
        args.sentryExportFile = stagingDir + SENTRY_EXPORT_FILE_PREFIX
            + StringUtils.substringBefore(UUID.randomUUID().toString(), "-") + ".json";
      }
    } else {
      args.sentryMigration = false;
      args.sentryExportFile = null;
    }

    String properties = StringUtils.trimToNull(env.get(ENV_PROPERTIES_TO_UPDATE));
    if (properties != null) {
      List<String> update = Lists.newArrayList();
      for (String property : properties.split(",")) {
        property = property.trim();
        if (UPDATABLE_PROPERTIES.contains(property)) {
          update.add(property);
        }
      }
      args.update = update;
    } else if (env.containsKey(ENV_PROPERTIES_TO_UPDATE)) {
      args.update = Lists.newArrayList();
    }

    if (sourceSupportsFeature(args.sourcePeer,
        ReplicationFeatures.HIVE_REPLICATION_USE_MULTITHREADING, em)) {
      if (args.numThreads == null) {
        args.numThreads = DEFAULT_NUM_THREADS;
      }
    } else {
      args.numThreads = null;
    }

    // Impala functions go with the metadata unless the user turned it off or the target takes
    // them as Hive functions.
    args.replicateImpalaMetadata = !Boolean.FALSE.equals(args.replicateImpalaMetadataUserOption)
        && ReplicationUtils.getImpalaReplicationDefault(targetHive.getServiceVersion());
  }

  /** The metadata check runs before data is copied into place, unless it is turned off. */
  private static boolean runMetadataCheck(HiveReplicationCmdArgs args, Map<String, String> env) {
    return isTrue(args.replicateData) && !args.dryRun && !args.overwrite
        && !isTrue(env.get(ENV_SKIP_HIVE_METADATA_CHECK));
  }

  /**
   * The incremental export is used when it is turned on, a previous run left an event id and the
   * source reports that it supports it.
   */
  private boolean useIncrementalExport(HiveReplicationCmdArgs args, Map<String, String> env,
      CmfEntityManager em) {
    if (args.lastSuccessfulEventId == null || !isTrue(env.get(ENV_USE_INCR_EXPORT_SUPPORT))) {
      return false;
    }
    ApiReplicationState state = ScmDAOFactory.getSingleton().newReplicationManager()
        .getReplicationState(args.sourceCluster, args.sourceService, DataView.SUMMARY);
    return state != null && isTrue(state.getIncrementalExportEnabled());
  }

  /**
   * Whether a restore from a cloud account copies the export file into the cluster first. The
   * replication tool of CDH 7.0.0 to 7.0.2 reads it from the account itself.
   */
  @VisibleForTesting
  boolean isTransferStepPresent(Release cdhVersion) {
    return cdhVersion.lessThan(CdhReleases.CDH7_0_0) || cdhVersion.atLeast(CdhReleases.CDH7_0_3);
  }

  @VisibleForTesting
  boolean sourceSupportsFeature(String sourcePeer, ApiFeature feature, CmfEntityManager em) {
    return ReplicationUtils.sourceSupportsFeature(sourcePeer, feature, em);
  }

  @VisibleForTesting
  boolean sourceSupportsFeature(String sourcePeer, ReplicationFeatures feature,
      CmfEntityManager em) {
    return ReplicationUtils.sourceSupportsFeature(sourcePeer, feature, em);
  }

  private boolean usesRanger(DbService hive, CmfEntityManager em) {
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(hive);
    return DependencyUtils.getDependencyService(hive, sh, sdp.getServiceHandlerRegistry(),
        HiveParams.RANGER, em) != null;
  }

  /** Arguments of a plain copy of one file to the same path on the target. */
  private static DistCpCommand.DistCpCommandArgs fileCopyArgs(HiveReplicationCmdArgs args,
      String path) {
    DistCpCommand.DistCpCommandArgs copy = (args.hdfsArguments != null)
        ? DistCpCommand.DistCpCommandArgs.cloneCmdArgs(args.hdfsArguments)
        : new DistCpCommand.DistCpCommandArgs();
    copy.sourcePeer = args.sourcePeer;
    copy.sourceCluster = args.sourceCluster;
    copy.sourcePaths = Lists.newArrayList(path);
    copy.destinationPath = path;
    copy.dryRun = args.dryRun;
    return copy;
  }

  /** The HDFS arguments of the data copy, with the schedule of the Hive replication. */
  private static DistCpCommand.DistCpCommandArgs hdfsCopyArgs(HiveReplicationCmdArgs args) {
    DistCpCommand.DistCpCommandArgs copy =
        DistCpCommand.DistCpCommandArgs.cloneCmdArgs(args.hdfsArguments);
    copy.sourcePeer = args.sourcePeer;
    copy.sourceCluster = args.sourceCluster;
    copy.dryRun = args.dryRun;
    copy.setScheduleId(args.getScheduleId());
    copy.setScheduleName(args.getScheduleName());
    return copy;
  }

  /** Arguments of a copy between this cluster and the cloud account of the replication. */
  private static DistCpCloudCommand.DistCpCloudCommandArgs cloudCopyArgs(
      HiveCloudReplicationCmdArgs args, List<String> sourcePaths, String destinationPath) {
    DistCpCloudCommand.DistCpCloudCommandArgs copy = JsonUtil2.valueFromString(
        DistCpCloudCommand.DistCpCloudCommandArgs.class,
        JsonUtil2.valueAsString(args.hdfsArguments != null
            ? args.hdfsArguments : new DistCpCommand.DistCpCommandArgs()));
    copy.sourceAccount = args.sourceAccount;
    copy.destinationAccount = args.destinationAccount;
    copy.cloudRootPath = args.cloudRootPath;
    copy.sourcePaths = sourcePaths;
    copy.destinationPath = destinationPath;
    copy.dryRun = args.dryRun;
    copy.setScheduleId(args.getScheduleId());
    copy.setScheduleName(args.getScheduleName());
    return copy;
  }

  /**
   * The role whose host runs the replication tool for the service: a running Hive Metastore
   * Server, or any commissioned role of the service when its clients bypass the metastore server.
   * The replication environment's HOST_WHITELIST, a list of host names, restricts the choice.
   *
   * @throws NoMetastoreException when the service has no such role
   */
  private DbRole findReplicationRole(DbService hive, Map<String, String> env) {
    String hostWhitelist = StringUtils.trimToNull(env.get(ENV_HOST_WHITELIST));
    boolean bypassMetastore;
    try {
      bypassMetastore = isTrue(HiveParams.HIVE_BYPASS_METASTORE_SERVER.extract(hive));
    } catch (ParamParseException e) {
      throw new IllegalStateException(e);
    }
    DbRole role = null;
    if (bypassMetastore) {
      role = ReplicationUtils.findTargetRole(sdp, hive, hostWhitelist);
    } else {
      List<String> hosts = (hostWhitelist != null)
          ? Lists.newArrayList(hostWhitelist.split(",")) : null;
      for (DbRole metastore : CommandUtils.getRolesOfTypeAndState(hive,
          HiveServiceHandler.RoleNames.HIVEMETASTORE.name(), RoleState.RUNNING, RoleState.BUSY)) {
        if (hosts == null || hosts.contains(metastore.getHost().getName())) {
          role = metastore;
          break;
        }
      }
    }
    if (role == null) {
      throw new NoMetastoreException(hive);
    }
    return role;
  }

  /** The service has no running Hive Metastore Server to run the replication tool. */
  private static class NoMetastoreException extends RuntimeException {
    NoMetastoreException(DbService hive) {
      super(I18n.t(I18nKeys.NO_METASTORE, hive.getName(), hive.getCluster().getName()));
    }
  }

  private static boolean isTrue(Boolean value) {
    return value != null && value;
  }

  private static boolean isTrue(String value) {
    return Boolean.parseBoolean(StringUtils.trim(value));
  }

  /**
   * The replication environment safety valve of the Hive service, as a map.
   *
   * @throws ParamParseException when the setting can't be read
   */
  public static Map<String, String> getEnvSafetyValve(DbService hive)
      throws ParamParseException {
    return HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE.extractFromStringMap(
        hive.getServiceConfigsMap(), hive.getServiceVersion());
  }

  static Map<String, String> getEnvSafetyValveOrEmpty(DbService hive) {
    try {
      Map<String, String> env = getEnvSafetyValve(hive);
      return env != null ? env : ImmutableMap.<String, String>of();
    } catch (ParamParseException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The trust store settings that an Impala client of the cluster needs: those of the cluster's
   * HDFS client when an Impala service of the cluster has client TLS on, else none.
   */
  static Map<String, String> getImpalaSslConfig(CmfEntityManager em, DbCluster cluster,
      DbService hdfs) {
    Map<String, String> config = Maps.newHashMap();
    for (DbService impala : em.findServicesByType("IMPALA")) {
      if (!cluster.equals(impala.getCluster())) {
        continue;
      }
      Boolean ssl;
      try {
        ssl = ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_ENABLED.extract(impala);
      } catch (ParamParseException e) {
        throw new IllegalStateException(e);
      }
      if (isTrue(ssl)) {
        Map<String, String> hdfsConfigs = hdfs.getServiceConfigsMap();
        putIfSet(config, "SSL_TRUSTSTORE_LOCATION",
            hdfsConfigs.get("ssl_client_truststore_location"));
        putIfSet(config, "SSL_TRUSTSTORE_PASSWORD",
            hdfsConfigs.get("ssl_client_truststore_password"));
        break;
      }
    }
    return config;
  }

  private static void putIfSet(Map<String, String> map, String key, String value) {
    if (value != null) {
      map.put(key, value);
    }
  }

  /**
   * Reads the export summary that the export step wrote, a JSON object.
   *
   * @throws IllegalStateException when no export summary was recorded or it can't be read
   */
  public static Map getExportSummary(CmdWorkCtx ctx) {
    String path = ctx.getFromBag(EXPORT_FINAL_RESULT);
    Preconditions.checkState(path != null, "No export summary was recorded");
    try {
      return JsonUtil2.valueFromString(Map.class,
          FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IllegalStateException("Unable to read the export summary " + path, e);
    }
  }

  /**
   * Null when the export summary lists tables or functions to replicate, else a successful output
   * that ends the step because there is nothing to do.
   */
  public static WorkOutput checkExportData(Map exportSummary) {
    if (isEmpty(exportSummary.get(SUMMARY_TABLES))
        && isEmpty(exportSummary.get(SUMMARY_FUNCTIONS))
        && isEmpty(exportSummary.get(SUMMARY_HIVE_FUNCTIONS))) {
      return WorkOutputs.success(I18nKeys.NO_EXPORTED_DATA.getKey());
    }
    return null;
  }

  /** The paths of the exported data, or null when the summary has none. */
  @SuppressWarnings("unchecked")
  public static List<String> getDataPaths(Map exportSummary) {
    return (List<String>) exportSummary.get(SUMMARY_DATA_PATHS);
  }

  /** The exported tables of the export summary, by database; empty when there are none. */
  @SuppressWarnings("unchecked")
  public static Map<String, List<String>> getExportedTables(Map exportSummary) {
    Map<String, List<String>> tables =
        (Map<String, List<String>>) exportSummary.get(SUMMARY_TABLES);
    return tables != null ? tables : ImmutableMap.<String, List<String>>of();
  }

  private static boolean isEmpty(Object value) {
    if (value instanceof Map) {
      return ((Map<?, ?>) value).isEmpty();
    }
    if (value instanceof Collection) {
      return ((Collection<?>) value).isEmpty();
    }
    return value == null;
  }

  /**
   * Writes the event id that the export reached into the arguments of the replication's
   * schedule, where the next run's incremental export starts.
   */
  static void saveLastSuccessfulEventId(CmdWorkCtx ctx, HiveReplicationCmdArgs args,
      Map exportSummary) {
    Object eventId = exportSummary.get(SUMMARY_LAST_EVENT_ID);
    if (!(eventId instanceof Number)) {
      return;
    }
    CmfEntityManager em = ctx.getCmfEM();
    DbCommand cmd = (ctx.getCommandId() != null) ? em.findCommand(ctx.getCommandId()) : null;
    DbCommandSchedule schedule = (cmd != null) ? cmd.getSchedule() : null;
    if (schedule == null && args.getScheduleId() != null) {
      schedule = em.findCommandSchedule(args.getScheduleId());
    }
    if (schedule == null) {
      return;
    }
    CmdArgs stored = JsonUtil2.valueFromString(CmdArgs.class, schedule.getCommandArguments());
    if (!(stored instanceof HiveReplicationCmdArgs)) {
      return;
    }
    ((HiveReplicationCmdArgs) stored).lastSuccessfulEventId = ((Number) eventId).longValue();
    DbCommandSchedule updated = new DbCommandSchedule(schedule.getCommandName());
    updated.copy(schedule);
    updated.setCommandArguments(JsonUtil2.valueAsString(stored));
    ctx.getServiceDataProvider().getScheduleManager().updateCommandSchedule(em, schedule,
        updated);
  }

  /** Messages of the command and of its steps. */
  public enum I18nKeys implements I18nKey {
    ALREADY_RUNNING("alreadyRunning", 2),
    NO_METASTORE("noMetastore", 2),
    RUNTIME_EXCEPTION_CAUGHT("runtimeExceptionCaught", 1),
    EXPORT_STEP_SKIPPED("exportStepSkipped", 0),
    NO_EXPORTED_DATA("noExportedData", 0),
    NO_FILES("noFiles", 0),
    REMOTE_EXPORT_SUCCESS("remoteExportSuccess", 0),
    HIVE_META_XFER("hiveMetaXfer", 0),
    HIVE_META_XFER_SUCCESS("hiveMetaXferSuccess", 0),
    HIVE_META_XFER_FAILED("hiveMetaXferFailed", 1),
    HIVE_SENTRY_JSON_XFER("hiveSentryJsonXfer", 0),
    CUSTOM_KEYTAB_REQUIRED("customKeytabRequired", 0),
    CUSTOM_KEYTAB_LOAD_ERROR("customKeytabLoadError", 0),
    PHASE_SUCCESS("phaseSuccess", 0),
    PHASE_FAILURE("phaseFailure", 0);

    private final String suffix;
    private final int numArgs;

    private I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return MSG_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }
}
