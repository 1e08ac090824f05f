/*
 * Builds the work plan for an HDFS replication run and turns its options into a DistCp command
 * line. constructWork first checks that the named MapReduce or YARN service uses this HDFS service
 * and rejects runs that overlap a running one. It then writes version-dependent flags into the
 * shared DistCpCommandArgs and returns one of two plans: a single DistCp step, or four steps that
 * build the file listing on the source peer, move it to the target and copy from it. The snapshot
 * and snapshot-diff choices combine the CDH versions of both sides, the peer's CM version and
 * overrides read from HDFS configuration. toCommandArguments later renders the mutated args as
 * DistCp flags.
 */
package com.wellerix.cmf.service.hdfs;

import static com.wellerix.cmf.version.CdhReleases.CDH5_0_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_13_3;
import static com.wellerix.cmf.version.CdhReleases.CDH5_14_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_14_1;
import static com.wellerix.cmf.version.CdhReleases.CDH6_0_0;
import static com.wellerix.cmf.version.CdhReleases.CDH6_1_0;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ReplicationUtils.ReplicationFeatures;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.bdr.BdrParamApiVersion;
import com.wellerix.cmf.service.bdr.BdrParamCMVersion;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.DistCpCloudCommand.DistCpCloudCommandArgs;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.python.google.common.base.Throwables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that runs HDFS replication (DistCp).
 */
public class DistCpCommand
    extends AbstractServiceCmdWorkCommand<DistCpCommand.DistCpCommandArgs> {

  /**
   * Each constant pairs a message key with the number of arguments that message takes. The
   * one-argument constructor sets that count to zero, so keys declared without a count must have
   * messages with no placeholders.
   */
  public static enum I18nKeys implements I18nKey {
    HDFS_ARGS_UNSPECIFIED("message.command.service.hdfs.replication.argsUnspecified"),
    HIVE_ARGS_UNSPECIFIED("message.command.service.hive.replication.argsUnspecified"),
    HDFS_ARGS_NOR_HIVE_ARGS_SPECIFIED("message.command.service.hdfs.replication.neitherHiveNorHdfsArgsSpecified"),
    HDFS_ARGS_AND_HIVE_ARGS_SPECIFIED("message.command.service.hdfs.replication.hiveAndHdfsArgsSpecified"),
    HDFS_SERVICE_NOT_SPECIFIED("message.command.service.hdfs.replication.serviceNotSpecified"),
    HIVE_SERVICE_NOT_SPECIFIED("message.command.service.hive.replication.serviceNotSpecified"),
    MR_SERVICE_NOT_FOUND("message.command.service.hdfs.replication.mrServiceNotFound", 1),
    MR_SERVICE_WRONG_TYPE(
        "message.command.service.hdfs.replication.mrServiceWrongType", 1),
    MR_SERVICE_DEPENDS_ON_WRONG_DFS(
        "message.command.service.hdfs.replication.mrServiceDependsOnWrongHdfs",
        2),
    SUCCESS("message.command.service.hdfs.replication.success"),
    FAILED("message.command.service.hdfs.replication.failed"),
    INVALID_INPUT_PATH("message.command.service.hdfs.replication.invalidInputPath", 1),
    MISSING_PROXY_USER("message.command.service.hdfs.replication.missing_user"),
    /**
     * Declares three arguments to match the values ensureNoConflicts passes: the running command
     * id, the comma-joined overlapping source paths and the destination path.
     */
    CONFLICTING_CMD_IN_PROGRESS("message.command.service.hdfs.replication.conflictingCmdInProgress", 3),
    INVALID_PEER_INFO("message.command.service.hdfs.replication.invalidPeerInfo"),
    HDFS_CRED_FAILURE("message.command.service.hdfs.replication.hdfsCredFailure"),
    EXTRACT_USER_INFO_FAILURE("message.command.service.hdfs.replication.extractUserInfoFailure"),
    SOURCE_SERVICE_CONFIG_FAILURE("message.command.service.hdfs.replication.sourceServiceConfigFailure"),
    SECURE_INSECURE_NOT_SUPPORTED("message.command.service.hdfs.replication.secureInsecureNotSupported"),
    CUSTOM_KEYTAB_REQUIRED("message.command.service.hdfs.replication.customKeytabRequired"),
    CUSTOM_KEYTAB_LOAD_ERROR("message.command.service.hdfs.replication.customKeytabLoadError"),
    HDFS_ARGS_OR_HIVE_ARGS_SPECIFIED("message.command.service.hdfs.cloud.replication.hiveOrHdfsArgsSpecifiedForCloud"),
    CLOUD_ACCOUNT_NAME_INVALID("message.command.service.hdfs.cloud.replication.cloudAccountNameInvalid", 1),
    BOTH_CLOUD_ACCOUNTS_GIVEN("message.command.service.hdfs.cloud.replication.bothCloudAccountsGiven"),
    CLOUD_PATH_INVALID("message.command.service.hdfs.cloud.replication.cloudPathInvalid", 1),
    INVALID_REPLICATION_OPTION("message.command.service.hive.cloud.replication.invalidReplicationOption"),
    KEEP_DATA_IN_CLOUD_NOT_SUPPORTED(
        "message.command.service.hive.cloud.replication.keepDataInCloudNotSupported"),
    CLOUD_ARGS_UNSPECIFIED("message.command.service.hdfs.cloud.replication.cloudArgsUnspecified"),
    CLOUD_ACCOUNT_NOT_CONFIGURED("message.command.service.hdfs.cloud.replication.cloudAccountNotConfigured", 1),
    HDFS_ARGS_AND_HDFS_CLOUD_ARGS_SPECIFIED("message.command.service.hdfs.cloud.replication.hdfsCloudArgsSpecified"),
    CLOUD_SOURCE_SERVICE_NOT_SPECIFIED("message.command.service.hdfs.cloud.replication.hdfsSourceServiceNotSpecified"),
    CLOUD_NOT_SUPPORTED(
        "message.command.service.hdfs.cloud.replication.cloudNotSupported"),
    MORE_THAN_ONE_ARG_SPECIFIED("message.command.service.replication.moreThanOneArgSpecified", 1),
    HDFS_LISTING_FILE_XFER("message.command.service.hdfs.xferListingFile.desc"),
    UNSUPPORTED_SOURCE_CM_VERSION("message.command.service.hdfs.replication.unsupportedSourceCmVersion"),
    RESTORE_ABFS_CDH5_NOT_SUPPORTED("message.command.service.hdfs.replication.restoreAbfsCdh5NotSupported"),
    WRONG_DESTINATION_PATH_URI_SCHEME("message.command.service.hdfs.cloud.replication.wrongDestinationPathUriScheme",
        1);

    private String key;
    private int argc;

    I18nKeys(String key) {
      this(key, 0);
    }

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    @Override
    public int getNumArgs() {
      return this.argc;
    }
  }

  /**
   * Used by forceSnapshotDiff to log the client config it reads and any parsing error.
   */
  private static Logger LOG = LoggerFactory.getLogger(DistCpCommand.class);

  /**
   * Also used by ensureNoConflicts to look up the replications already in progress, so only
   * commands stored under this name are checked for overlap.
   */
  public static final String COMMAND_NAME = "HdfsReplicationCommand";
  /**
   * Token written into the staging path by getProxyFileListingDir and swapped for a real user by
   * getTargetFileListingDir. replaceAll treats it as a regex, and since it holds only letters and
   * underscores it matches literally.
   */
  @VisibleForTesting
  static final String PROXY_USER_PLACEHOLDER = "PROXY_USER_PLACEHOLDER";

  /**
   * File name of the copy listing inside the listing directory; constructWork joins it with the
   * source-side directory and again with the target-side directory.
   */
  @VisibleForTesting
  static final String SEQUENCE_FILE_PATH = "fileList.seq";

  @VisibleForTesting
  static final String RENAMES_DELETES_PATH = "renamesDeletesList.seq";

  /**
   * Key read from the replication environment safety valve. Its value is a comma-separated list of
   * schedule ids whose runs get ForceSnapshotDiff.FALSE.
   */
  @VisibleForTesting
  static final String SCHEDULES_WITH_NO_SNAPSHOT_DIFF = "SCHEDULES_WITH_NO_SNAPSHOT_DIFF";

  /**
   * Property searched for in the gateway's HDFS client config safety valve; its boolean value
   * forces snapshot diff on or off for every schedule not excluded by
   * SCHEDULES_WITH_NO_SNAPSHOT_DIFF.
   */
  public static final String CONF_LABEL_DIFF = "distcp.copy.diff";

  /**
   * The args constructor that takes an HDFS service reads the ACL setting only at or above this
   * release; below it the preserve string is left as built.
   */
  public static final Release MIN_ACLXATTRS_VERSION = CdhReleases.CDH5_2_0;

  public DistCpCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_DISTCP;
  }

  @Override
  public final ProductState.Feature getFeature() {
    return ProductState.Feature.BDR;
  }

  /**
   * Several replications may run at once; overlapping ones are rejected by ensureNoConflicts
   * rather than by exclusivity.
   */
  @Override
  protected boolean isExclusive() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isAvailable(DbService target) {
    // The command is offered only when ReplicationUtils can find a target role for this service.
    return null != ReplicationUtils.findTargetRole(sdp, target, null);
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.hdfs.replication.unavailable");
  }

  /**
   * ignoreSnapshotDiff acts once: for a real run that asked for it, the stored schedule's
   * arguments are rewritten with the flag set to false, so the next scheduled run uses snapshot
   * diff again. The args of the current run are not changed. Returns true only when the schedule
   * was updated. This relies on args.getScheduleId() naming an existing schedule.
   */
  private boolean resetIgnoreSnapshotDiff(DistCpCommandArgs args, CmfEntityManager em) {
    boolean ret = false;

    if (!args.dryRun && args.ignoreSnapshotDiff != null && args.ignoreSnapshotDiff) {
        // If ignoreSnapshotDiff is specified, needs to reset it to default
        //  (i.e. False) to be used for next run time.
        DbCommandSchedule oldSch = em.findCommandSchedule(args.getScheduleId());
        DbCommandSchedule newSch = new DbCommandSchedule(oldSch.getCommandName());
        // Builds a separate copy so updateCommandSchedule receives both the unchanged old schedule
        // and the edited new one.
        newSch.copy(oldSch);
        SvcCmdArgs svcCmdArgs = JsonUtil2.valueFromString(SvcCmdArgs.class, newSch.getCommandArguments());
        DistCpCommandArgs newDistcpArgs;
        // Stored arguments may be Hive replication args that wrap the HDFS args in hdfsArguments,
        // so the flag is cleared inside the wrapper.
        if (svcCmdArgs instanceof HiveReplicationCmdArgs) {
          newDistcpArgs = ((HiveReplicationCmdArgs)svcCmdArgs).hdfsArguments;
        } else {
          newDistcpArgs = (DistCpCommandArgs) svcCmdArgs;
        }
        newDistcpArgs.ignoreSnapshotDiff = false;
        // The outer object is serialized, not newDistcpArgs, so a Hive wrapper keeps all its other
        // fields; newDistcpArgs is only a reference into it.
        newSch.setCommandArguments(JsonUtil2.valueAsString(svcCmdArgs));
        ScheduleManager scheduleManager = sdp.getScheduleManager();
        scheduleManager.updateCommandSchedule(em, oldSch, newSch);
        ret = true;
    }

    return ret;
  }
  /**
   * Asks ReplicationUtils, with the SSL helper bean, for the CDH release of the source service
   * named in args. It is package-visible so tests can replace the remote lookup.
   */
  @VisibleForTesting
  Release getSourceServiceCdhVersion(DistCpCommandArgs args) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    return ReplicationUtils.getServiceCDHVersion(em, sdp, args.sourceCluster, args.sourceService,
        args.sourcePeer, AppContext.getBeanByClass(SslHelper.class));
  }

  @Override
  public CmdWork constructWork(DbService service, final DistCpCommandArgs args) throws CmdNoopException {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Ensure that we're talking to the MR service on the same cluster as this service.
    checkCorrectMRService(service, args, em);

    // Throws CmdWorkCreationException at the first running replication whose source paths overlap
    // this one; dry runs skip the check.
    ensureNoConflicts(em, service, args);

    // The return value is ignored. The current args keep ignoreSnapshotDiff true, so this run
    // still emits -ignoreSnapshotDiff while later runs do not.
    resetIgnoreSnapshotDiff(args, em);

    Release serviceVersion = service.getServiceVersion();
    String peerCmVersion = getCmVersion(args, em);

    Release targetVersion = serviceVersion;
    // With no explicit source service the source is treated as the local service, so both versions
    // are the same release.
    Release sourceVersion = (args.sourceService != null)
        ? getSourceServiceCdhVersion(args)
        : targetVersion;

    // Fills useWebHdfsForSource, useSnapshots, forceSnapshotDiff, useSnapshotsDiff and
    // snapshotPrefix, and may clear raiseSnapshotDiffFailures.
    setAdditionalCmdArgs(args, peerCmVersion, serviceVersion, sourceVersion, service, em);

    // Rejects the run when the peer's CM version cannot serve a target of this release.
    if (!ReplicationUtils.isSourceCmCompatibleWithC6(targetVersion, peerCmVersion)) {
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.UNSUPPORTED_SOURCE_CM_VERSION.getKey()));
    }

    // Check if restoreAbfs is supported
    if (!checkCanRestoreAbfs(service, args)) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
        I18nKeys.RESTORE_ABFS_CDH5_NOT_SUPPORTED.getKey()));
    }

    // Set the replaceNameservice flag if the feature is enabled and the
    // source CM supports it.
    FeatureManager fm = sdp.getFeatureManager();
    // Both conditions are needed: the local feature flag and a peer CM version that
    // sourceSupportsKMSFix accepts. Null and false alike leave -replaceNameservice out of the
    // command line.
    if (fm.hasFeature(ProductState.Feature.BDR_REPLACE_NAMESERVICE) &&
            ReplicationUtils.sourceSupportsKMSFix(peerCmVersion)) {
      args.replaceNameservice = true;
    } else {
      args.replaceNameservice = null;
    }

    // A service reference exists only when a source service was given; local replications skip the
    // Kerberos and source-type checks below.
    ApiServiceRef serviceRef = (args.sourceService != null)
        ? new ApiServiceRef(args.sourcePeer, args.sourceCluster, args.sourceService)
        : null;
    if (serviceRef != null && !ReplicationUtils.isSourceClusterKerberized(em, serviceRef, true)) {
      // Makes toCommandArguments emit -sourceNonKerberized; otherwise the flag is null and
      // omitted.
      args.sourceNonKerberized = true;
    } else {
      args.sourceNonKerberized = null;
    }

    // When sourceServiceIsilon matches, the plan is a single DistCp step, even if the
    // copy-listing-on-source conditions below would hold.
    if (serviceRef != null && sourceServiceIsilon(em, serviceRef)) {
      // Isilon does not use the run_copylist_source workflow.
      return SeqCmdWork.of(DistCpCmdWork.of(service, args));
    }

    // The source-side listing plan needs all of the following: a non-cloud run, a named source
    // peer, the local feature flag, the API feature, and a peer that reports support for it. If
    // any is missing, the plan is one DistCp step on the target.
    if (!args.supportsCloud() && !StringUtils.isEmpty(args.sourcePeer) &&
        fm.hasFeature(ProductState.Feature.RUN_COPYLIST_SOURCE) &&
        ApiFeature.RUN_COPYLIST_SOURCE.isAvailable() &&
        sourceSupportsFeature(args.sourcePeer, ApiFeature.RUN_COPYLIST_SOURCE, em)) {
      // useDistCpFileStatus is only ever switched on here; otherwise it keeps whatever value the
      // args already had.
      if (ApiFeature.REPLICATION_USE_DISTCPFILESTATUS.isAvailable() &&
          sourceSupportsFeature(args.sourcePeer,
              ApiFeature.REPLICATION_USE_DISTCPFILESTATUS, em)) {
        args.useDistCpFileStatus = true;
      }
      // One directory name is shared by every step. The source writes the listing there and the
      // transfer reads it. It still holds the user placeholder unless a log path was set.
      String fileListingDir = getProxyFileListingDir(args);
      args.sequenceFilePath = String.format("%s/%s", fileListingDir, SEQUENCE_FILE_PATH);
      args.diffRenameDeletePath = String.format("%s/%s", fileListingDir, RENAMES_DELETES_PATH);
      args.copyListingOnSource = true;
      // Four steps run in sequence: a pre-check, the remote step that builds the listing on the
      // source, the transfer of the listing directory, and DistCp on the target reading the
      // transferred listing. The pre-check and remote step use args with the source-side file
      // paths.
      CmdWork preCheckCmdWork = PreCopyListingCheckCmdWork.of(service, args);
      CmdWork remoteCmdWork = new HdfsRemoteCmdWork(args);
      // copyArgs is a separate copy, so pointing its sourcePaths and destinationPath at the
      // listing directories leaves args unchanged for the remote step.
      DistCpCommandArgs copyArgs = DistCpCommandArgs.cloneCmdArgs(args);
      copyArgs.sourcePaths = ImmutableList.of(fileListingDir);
      // Resolves the placeholder to the proxy user or the HDFS process user, giving the path the
      // listing is copied to on this cluster.
      String targetFileListingDir = getTargetFileListingDir(fileListingDir, service, args);
      copyArgs.destinationPath = targetFileListingDir;
      CmdWork copyFileCmdWork = new HdfsXferMetaFileWork(service, copyArgs);
      // distcpArgs is a separate copy that reads the listing from the target-side directory, while
      // args keeps the source-side paths used by the remote step.
      DistCpCommandArgs distcpArgs = DistCpCommandArgs.cloneCmdArgs(args);
      distcpArgs.sequenceFilePath = String.format("%s/%s", targetFileListingDir, SEQUENCE_FILE_PATH);
      distcpArgs.diffRenameDeletePath = String.format("%s/%s", targetFileListingDir, RENAMES_DELETES_PATH);
      CmdWork distCpCmdWork = DistCpCmdWork.of(service, distcpArgs);
      return SeqCmdWork.of(preCheckCmdWork, remoteCmdWork, copyFileCmdWork, distCpCmdWork);
    } else {
      return SeqCmdWork.of(DistCpCmdWork.of(service, args));
    }
  }

  /**
   * Returns false only when all of these hold: the target HDFS is below CDH6_1_0, the args are
   * cloud args, the cloud account is the source (a restore), and cloudRootPath is an ABFS path.
   * Every other case returns true.
   */
  private boolean checkCanRestoreAbfs(DbService hdfs, DistCpCommandArgs args) {
    if (hdfs.getServiceVersion().lessThan(CDH6_1_0) && args.supportsCloud()) {
      DistCpCloudCommandArgs cloudArgs = (DistCpCloudCommandArgs)args;
      if (cloudArgs.isAccountSource()) {
        if (ReplicationUtils.isCloudAbfsPath(ImmutableList.of(cloudArgs.cloudRootPath))) {
          return false;
        }
      }
    }

    return true;
  }

  @VisibleForTesting
  String getCmVersion(DistCpCommandArgs args, CmfEntityManager em) {
    // Package-visible so tests can supply a peer CM version without a real peer.
    return ReplicationUtils.getCmVersion(em, args.sourcePeer);
  }

  /**
   * Scans every stored command named COMMAND_NAME and skips those whose arguments are not
   * DistCpCommandArgs. It throws at the first one for which doCommandsConflict returns a non-empty
   * set, naming that command id, the overlapping paths and this run's destination.
   */
  private void ensureNoConflicts(
      CmfEntityManager em, DbService service, DistCpCommandArgs args) {

    // Skip for dry run
    if (args.dryRun) {
      return;
    }

    List<DbCommand> commands = em.findCommandsByName(DistCpCommand.COMMAND_NAME);
    if (commands != null) {
      Set<String> conflicts = null;
      for (DbCommand command : commands) {
        CmdArgs cmdArgs = CommandUtils.getCmdArguments(command);
        if (cmdArgs != null && cmdArgs instanceof DistCpCommandArgs) {
          DistCpCommandArgs runningArgs = (DistCpCommandArgs)cmdArgs;
          conflicts = doCommandsConflict(service, args, command.getService(), runningArgs);
          if (!CollectionUtils.isEmpty(conflicts)) {
            throw new CmdWorkCreationException(
                MessageWithArgs.of(I18nKeys.CONFLICTING_CMD_IN_PROGRESS.getKey(), command.getId().toString(), Joiner.on(",").join(conflicts), args.destinationPath));
          }
        }
      }
    }

  }

  /**
   * A null value leaves -raiseSnapshotDiffFailures off the command line. It is cleared when either
   * this server lacks the API feature or the source peer does not support it.
   */
  private void clearRaiseSnapshotDiffFailures(DistCpCommandArgs args, CmfEntityManager em) {
    // Clear RaiseSnapshotDiffFailures flag if the feature is not available or is not supported by source
    if (!ApiFeature.RAISE_SNAPSHOT_DIFF_FAILURES.isAvailable() || !sourceSupportsFeature(args.sourcePeer,
        ApiFeature.RAISE_SNAPSHOT_DIFF_FAILURES, em)) {
      args.raiseSnapshotDiffFailures = null;
    }
  }

  /**
   * Returns the source paths both runs copy, and an empty set means no conflict. Runs on different
   * HDFS services never conflict, and neither does an on-premises run against a cloud run. Two
   * on-premises runs must match on peer, effective source cluster, effective source service and
   * destination path; two cloud runs need only the same destination path. Example: sources [/a,
   * /b] and [/b, /c] with the same destination give {/b}.
   */
  public static Set<String> doCommandsConflict(DbService thisService, DistCpCommandArgs currentArgs,
                                               DbService runningService, DistCpCommandArgs runningCommandArgs) {
    if (!thisService.equals(runningService)) {
      // Replications on different hdfs services cannot conflict
      return ImmutableSet.of();
    }

    if (!runningCommandArgs.supportsCloud()) {
      // This is an onprem replication
      if (!currentArgs.supportsCloud()) {
        DistCpCommandArgs thatDistCpArgs = runningCommandArgs;

        // Null value indicates same cluster
        String sourceCluster = thatDistCpArgs.sourceCluster != null
            ? thatDistCpArgs.sourceCluster : runningService.getCluster().getName();
        String sourceService = thatDistCpArgs.sourceService != null
            ? thatDistCpArgs.sourceService : runningService.getName();

        if (Objects.equal(currentArgs.sourcePeer, thatDistCpArgs.sourcePeer)
            && Objects.equal(
            (currentArgs.sourceCluster != null) ? currentArgs.sourceCluster : thisService.getCluster().getName(),
            sourceCluster)
            && Objects.equal(
            (currentArgs.sourceService != null) ? currentArgs.sourceService : thisService.getName(), sourceService)
            && Objects.equal(currentArgs.destinationPath, runningCommandArgs.destinationPath)) {
          // Duplicate paths within one run collapse into the set, and Sets.intersection returns a
          // view of the two sets.
          Set<String> thisSrcPaths = Sets.newHashSet(currentArgs.sourcePaths);
          Set<String> thatSrcPaths = Sets.newHashSet(runningCommandArgs.sourcePaths);
          // Return overlapping source paths
          return Sets.intersection(thisSrcPaths, thatSrcPaths);
        }
      }
    } else {
      // This is a cloud backup or restore
      if (currentArgs.supportsCloud()) {
        DistCpCloudCommandArgs thatCloudArgs = (DistCpCloudCommandArgs)runningCommandArgs;
        // Cloud runs are compared only by destination path; peer, cluster and service are not
        // compared.
        if (Objects.equal(currentArgs.destinationPath, thatCloudArgs.destinationPath)) {
          Set<String> thisSrcPaths = Sets.newHashSet(currentArgs.sourcePaths);
          Set<String> thatSrcPaths = Sets.newHashSet(runningCommandArgs.sourcePaths);
          // Return overlapping source paths
          return Sets.intersection(thisSrcPaths, thatSrcPaths);
        }
      }
    }
    return ImmutableSet.of();
  }

  @Override
  protected void onFinish(CmfEntityManager em, DbCommand command) {
    // Drops the finished command's id from the DistCp command tracker.
    DistcpCommandTracker.getInstance().removeFromJobTracker(em, command.getId());
  }

  @VisibleForTesting
  boolean sourceSupportsFeature(String sourcePeer, ApiFeature feature, CmfEntityManager em) {
    return ReplicationUtils.sourceSupportsFeature(sourcePeer, feature, em);
  }

  @VisibleForTesting
  boolean sourceSupportsFeature(String sourcePeer, ReplicationFeatures feature, CmfEntityManager em) {
    return ReplicationUtils.sourceSupportsFeature(sourcePeer, feature, em);
  }

  @VisibleForTesting
  boolean sourceServiceIsilon(CmfEntityManager em, ApiServiceRef serviceRef) {
    return ReplicationUtils.sourceServiceIsilon(em, serviceRef);
  }

  private void setAdditionalCmdArgs(DistCpCommandArgs args, String peerCmVersion,
      Release targetVersion, Release sourceVersion, DbService hdfs, CmfEntityManager em) {
    // Use WebHdfs between clusters of different major versions, unless
    // either of them is CDH6 or later.
    if (((targetVersion.atLeast(CDH6_0_0)) || ((sourceVersion.atLeast(CDH6_0_0)) ))) {
      args.useWebHdfsForSource = false;
     } else {
         args.useWebHdfsForSource = !targetVersion.sameMajor(sourceVersion);
       }

    // The snapshot decision comes first, then the diff decision. The prefix is built last, from
    // schedule id and destination.
    args.useSnapshots = shouldUseSnapshot(args, targetVersion, sourceVersion, hdfs);
    setForceSnapshotDiffAndUseSnapshotDiff(sdp, args, peerCmVersion, targetVersion, sourceVersion, hdfs);
    args.snapshotPrefix = createSnapshotPrefix(args);

    // clear RaiseSnapshotDiffFailures
    clearRaiseSnapshotDiffFailures(args, em);
  }

  /**
   * An explicit override from configuration wins over the computed choice. TRUE or FALSE maps
   * straight to useSnapshotsDiff, and only NOT_SET falls back to shouldUseSnapshotDiff.
   */
  public static void setForceSnapshotDiffAndUseSnapshotDiff (
      ServiceDataProvider sdp, DistCpCommandArgs args, String peerCmVersion,
      Release targetVersion, Release sourceVersion, DbService hdfs ) {

    args.forceSnapshotDiff = forceSnapshotDiff(sdp, targetVersion, hdfs, args);
    // use forceSnapshotDiff if it's set to true or false.
    // otherwise, compute is as usual
    if (args.forceSnapshotDiff == DistCpCommandArgs.ForceSnapshotDiff.NOT_SET) {
      args.useSnapshotsDiff = shouldUseSnapshotDiff(peerCmVersion, targetVersion, sourceVersion);
    } else {
      args.useSnapshotsDiff = (args.forceSnapshotDiff == DistCpCommandArgs.ForceSnapshotDiff.TRUE);
    }
  }

  public static String createSnapshotPrefix(DistCpCommandArgs args) {
    // Guava's Objects.hashCode of one value is 31 plus that value's hash, or 31 when it is null.
    // Example: schedule 42 with a null destination gives "distcp-42-31", and a null schedule id
    // appears as "null".
    return "distcp-" + args.getScheduleId() + "-" + Objects.hashCode(args.destinationPath);
  }

  /**
   * True only when both sides are at least CDH 5.2.0, the peer CM version supports snapshot-diff
   * replication, and both releases pass cdhSupportsImmutableSnapshot. Example: target 6.1.0 and
   * source 5.13.3 give true; a source of 5.14.0 gives false.
   */
  public static boolean shouldUseSnapshotDiff(String peerCmVersion, Release targetCdhVersion, Release sourceCdhVersion) {
    if (targetCdhVersion.atLeast(Release.of("CDH", 5L, 2L, 0L))
        && sourceCdhVersion.atLeast(Release.of("CDH", 5L, 2L, 0L))) {
      if (!ReplicationFeatures.SNAPSHOT_DIFF_BASED_REPLICATION.isAvailable(peerCmVersion)) {
        return false;
      } else if (cdhSupportsImmutableSnapshot(targetCdhVersion, sourceCdhVersion)) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  private static boolean cdhSupportsImmutableSnapshot(Release targetCdhVersion, Release sourceCdhVersion) {
    return cdhSupportsImmutableSnapshot(targetCdhVersion) && cdhSupportsImmutableSnapshot(sourceCdhVersion);
  }

  /**
   * Rejects releases below CDH5_13_3, exactly CDH5_14_0 or CDH5_14_1, and any 6.0.x (at least
   * CDH6_0_0 but below CDH6_1_0). Example: 5.13.2 gives false, 5.14.2 gives true, 6.0.1 gives
   * false, 6.1.0 gives true.
   */
  private static boolean cdhSupportsImmutableSnapshot(Release cdhVersion) {
    return !(cdhVersion.lessThan(CDH5_13_3) ||
        cdhVersion.equals(CDH5_14_0) ||
        cdhVersion.equals(CDH5_14_1) ||
        (cdhVersion.atLeast(CDH6_0_0) && cdhVersion.lessThan(CDH6_1_0)));
  }

  /**
   * Returns client setup for the forceSnapshotDiff flag
   */
  public static DistCpCommandArgs.ForceSnapshotDiff forceSnapshotDiff(
      ServiceDataProvider sdp, Release targetCdhVersion, DbService hdfs, DistCpCommandArgs args) {
    // Checks run in order of precedence. A schedule listed under SCHEDULES_WITH_NO_SNAPSHOT_DIFF
    // gets FALSE. Otherwise the first distcp.copy.diff entry with a non-empty value in the
    // gateway's client safety valve gives TRUE if Boolean.parseBoolean accepts it, so "yes" gives
    // FALSE. With neither, the result is NOT_SET.
    try {
        Map<String, String> envSafetyValve =
          HdfsParams.HDFS_REPLICATION_ENV_SAFETY_VALVE.extractFromStringMap(hdfs.getServiceConfigsMap(),
                                                                            targetCdhVersion);
        if (envSafetyValve != null) {
          String schListstr = envSafetyValve.get(SCHEDULES_WITH_NO_SNAPSHOT_DIFF);
          String schList[] = null;
          if (StringUtils.isNotBlank(schListstr)) {
              // Entries are split on commas without trimming, so an id must appear with no
              // surrounding spaces to match the schedule id text.
              schList = schListstr.split(",");
          }
          if (schList != null && Arrays.asList(schList).indexOf(args.getScheduleId().toString()) >= 0) {
              return DistCpCommandArgs.ForceSnapshotDiff.FALSE;
          }
        }

        ServiceHandler hdfsHandler = sdp.getServiceHandlerRegistry().get(hdfs);
        // The client safety valve is evaluated in the context of the gateway role, since that is
        // where HDFS client configuration lives.
        RoleHandler gatewayRoleHandler = hdfsHandler.getRoleHandler(RoleNames.GATEWAY.name());
        // Read the HDFS client config safety valve of the gateway role.
        String hdfsClientConfig = ConfigEvaluatorHelpers.getParamSpecValue(
          ConfigEvaluationContext.of(sdp, hdfs, null, gatewayRoleHandler),
          HdfsParams.HDFS_CLIENT_CONFIG_SAFETY_VALVE);
        LOG.info(hdfsClientConfig);
      if (StringUtils.isNotEmpty(hdfsClientConfig)) {
        List<EvaluatedConfig> evaluatedConfigs =
          ConfigEvaluatorHelpers.xmlStringToSafetyValveEvaluatedConfigs(hdfsClientConfig);
        for (EvaluatedConfig clientConfig : evaluatedConfigs) {
          if (CONF_LABEL_DIFF.equals(clientConfig.getName()) &&
            StringUtils.isNotEmpty(clientConfig.getValue())) {
            if (Boolean.parseBoolean(clientConfig.getValue())) {
              return DistCpCommandArgs.ForceSnapshotDiff.TRUE;
            } else {
              return DistCpCommandArgs.ForceSnapshotDiff.FALSE;
            }
          }
        }
      }
    } catch (Exception ex) {
      LOG.error("Error in parsing hdfs client config for snapshot diff", ex);
      // propagate rethrows the error as unchecked, so NOT_SET below is returned only when nothing
      // failed.
      Throwables.propagate(ex);
    }

    return DistCpCommandArgs.ForceSnapshotDiff.NOT_SET;
  }

  /**
   * On-premises runs need both sides at least CDH5_0_0. Cloud runs ignore the target version and
   * need a source of at least CDH5_0_0 with the cloud account as the target (a backup). A target
   * service of type ISILON never uses snapshots.
   */
  private boolean shouldUseSnapshot(
    DistCpCommandArgs args, Release targetVersion, Release sourceVersion, DbService hdfs) {
    // use snapshots between clusters with versions >= 5.0.0
    boolean useSnapshots = sourceVersion.atLeast(CDH5_0_0)
                               && targetVersion.atLeast(CDH5_0_0);

    if (args.supportsCloud()) {
        DistCpCloudCommandArgs cloudArgs = (DistCpCloudCommandArgs) args;
        useSnapshots = sourceVersion.atLeast(CDH5_0_0)
                           && cloudArgs.isAccountTarget();
    }
    if (hdfs.getServiceType().equals("ISILON")) {
      useSnapshots = false;
    }
    return useSnapshots;
  }

  /**
   * Checks, in order, that the named service exists, is of type MAPREDUCE or YARN, and has its DFS
   * connector pointing at this exact HDFS service. When its handler requires credentials,
   * args.proxyUser must also be set. The Preconditions calls throw NullPointerException or
   * IllegalStateException with localized messages.
   */
  private void checkCorrectMRService(
      DbService service, DistCpCommandArgs args, CmfEntityManager em) {
    String mrName = args.mapreduceServiceName;
    DbService mr = em.findServiceByName(mrName);
    Preconditions.checkNotNull(mr,
        I18n.t(I18nKeys.MR_SERVICE_NOT_FOUND, args.mapreduceServiceName));

    // Double-check the type of the service.
    ServiceHandler mapreduceHandler =
        sdp.getServiceHandlerRegistry().get(mr);
    String mrServiceType = mapreduceHandler.getServiceType();
    Preconditions.checkState(mrServiceType.equals("MAPREDUCE")
        || mrServiceType.equals("YARN"),
        I18n.t(I18nKeys.MR_SERVICE_WRONG_TYPE, args.mapreduceServiceName));

    // Now double check that the selected MR service depends on this service
    DbService depHdfs = null;
    try {
      if (mrServiceType.equals("MAPREDUCE")) {
        depHdfs =
            MapReduceParams.DFS_CONNECTOR
                .extractFromStringMap(mr.getServiceConfigsMap(),
                    mr.getServiceVersion());
      } else if (mrServiceType.equals("YARN")) {
        depHdfs =
            YarnParams.DFS_CONNECTOR.extractFromStringMap(
                mr.getServiceConfigsMap(), mr.getServiceVersion());
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    // If depHdfs is still null, for example because the connector was unset, this check fails.
    Preconditions.checkState(service.equals(depHdfs),
        I18n.t(I18nKeys.MR_SERVICE_DEPENDS_ON_WRONG_DFS,
            args.mapreduceServiceName, service.getName()));

    if (mapreduceHandler.requiresCredentials(em, mr)) {
      Preconditions.checkNotNull(args.proxyUser,
          I18n.t(I18nKeys.MISSING_PROXY_USER));
    }
  }

  @Override
  protected String getMsgKeyInfix() {
    // Infix used when building this command's message keys.
    return "service.hdfs.replication";
  }

  @Override
  protected boolean useCustomFailureMsg() {
	return false;
  }

  /**
   * Create a unique name for a directory to hold the file listing. It is
   * placed under the log path if one is set, otherwise under the staging
   * directory of the proxy user, given as a placeholder.
   * @return fully qualified path of the directory
   */
  public static String getProxyFileListingDir(DistCpCommandArgs args) {
    // The name is the formatted current time, a dash and the first UUID group (eight hex digits).
    // Two calls never share a directory unless both the time and that random group collide.
    String uniqueName = ReplicationUtils.JOB_DATE_FORMATTER.print(Instant.now()) + "-"
        + StringUtils.substringBefore(UUID.randomUUID().toString(), "-");
    if (args.log != null) {
      // Example: log "/logs/r1" gives "/logs/r1/<time>-1a2b3c4d", with no placeholder, so
      // getTargetFileListingDir returns it unchanged.
      return String.format("%s/%s", args.log, uniqueName);
    } else {
      return String.format("/user/%s/.cm/distcp-staging/%s",
          PROXY_USER_PLACEHOLDER, uniqueName);
    }
  }

  /**
   * Resolve the file listing directory on the target side by replacing the
   * proxy user placeholder with the proxy user, if set, or else with the
   * HDFS process user.
   * @param proxyFileListingDir file listing directory fully qualified path
   * @param hdfs destination hdfs dbservice
   * @return destination directory in final form for writing out meta files
   */
  public static String getTargetFileListingDir(String proxyFileListingDir, DbService hdfs, DistCpCommandArgs args) {
    // Example: proxyUser "etl" turns "/user/PROXY_USER_PLACEHOLDER/.cm/distcp-staging/x" into
    // "/user/etl/.cm/distcp-staging/x". With an empty proxyUser, the HDFS process user from the
    // service config takes its place.
    String hdfsUser;
    if (StringUtils.isNotEmpty(args.proxyUser)) {
      hdfsUser = args.proxyUser;
    } else {
      try {
        hdfsUser =
          HdfsParams.HDFS_PROCESS_USER_NAME.extractFromStringMap(hdfs.getServiceConfigsMap(),
            hdfs.getServiceVersion());
      } catch (ParamParseException ppe){
        throw new RuntimeException(ppe);
      }
    }
    return proxyFileListingDir.replaceAll(PROXY_USER_PLACEHOLDER, hdfsUser);
  }

  /**
   * Arguments for a DistCp command. Some fields are annotated with the API
   * or CM version that supports them.
   */
  public static class DistCpCommandArgs extends SvcCmdArgs {
    /**
     * The name of the peer that contains the source cluster and service.
     * May be null.
     */
    public String sourcePeer;
    /**
     * Source cluster name.
     */
    public String sourceCluster;
    /**
     * Source HdfsService name.
     */
    public String sourceService;

    /**
     * The user to run as on the source.
     */
    public String sourceProxyUser;
    /**
     * Set of source paths.
     */
    public List<String> sourcePaths;
    /**
     * Destination path.
     */
    public String destinationPath;
    /**
     * Name of the MapReduce or YARN service that runs the job.
     */
    public String mapreduceServiceName;

    /**
     * Each of these maps to a DistCp flag: -atomic, -bandwidth with its value, and -delete.
     */
    public boolean atomic;
    public Integer bandwidth;
    public boolean delete;

    /**
     * Emitted as -skipTrash only together with -delete.
     */
    @BdrParamApiVersion(apiVersion = ApiFeature.DISTCP_SKIPTRASH)
    public Boolean skipTrash;

    /**
     * Rendered as -i. The API constructor sets it to the negation of abort-on-error.
     */
    public boolean ignoreFailures;
    /**
     * Rendered as -m only when greater than zero; null or zero leaves DistCp's default.
     */
    public Integer numConcurrentMaps;
    public boolean overwrite;
    /**
     * To specify attributes to be copied to the destination. A subset of rbugpcaxt.
     * r: replication number;
     * b: block size;
     * u: user;
     * g: group;
     * p: permission;
     * c: checksum-type
     * a: ACL
     * x: XAttr
     * t: modification and access times;
     */
    public String preserve;
    public boolean skipCrcCheck;

    @BdrParamApiVersion(apiVersion = ApiFeature.SKIP_CHECKSUM_LISTING)
    public Boolean skipListingCrcCheck;

    /**
     * The API constructor always sets this to true, which adds -update.
     */
    public boolean update;
    /**
     * A dry run also skips the conflict check and the schedule reset in constructWork.
     */
    public boolean dryRun;

    /**
     * Overwritten by setAdditionalCmdArgs on every constructWork, so values supplied by callers do
     * not survive.
     */
    @BdrParamApiVersion(apiVersion = ApiFeature.RUN_COPYLIST_SOURCE)
    public Boolean useWebHdfsForSource;

    @BdrParamApiVersion(apiVersion = ApiFeature.RUN_COPYLIST_SOURCE)
    public Boolean useSnapshots;

    @BdrParamApiVersion(apiVersion = ApiFeature.RUN_COPYLIST_SOURCE)
    public Boolean useSnapshotsDiff;

    /**
     * Emitted right after -useSnapshots as that flag's value.
     */
    @BdrParamApiVersion(apiVersion = ApiFeature.RUN_COPYLIST_SOURCE)
    public String snapshotPrefix;

    /**
     * The user to run the job as.
     */
    public String proxyUser;

    /**
     * The log path.
     */
    public String log;

    public boolean rebase;

    /**
     * Name of the scheduler pool for the job.
     */
    public String poolName;


    /**
     * Name of property to use to set map pool
     */
    public String mrSchedulerPoolNameProperty;

    @BdrParamApiVersion(apiVersion = ApiFeature.HDFS_REPLICATION_STRATEGY)
    public ApiHdfsReplicationArguments.ReplicationStrategy strategy;

    @BdrParamApiVersion(apiVersion = ApiFeature.REPLICATION_HDFS_EXCLUSION_FILTERS)
    public List<String> exclusionFilters;

    /**
     * Set only by the copy-listing-on-source plan, to source-side paths for the remote step and to
     * target-side paths for the DistCp step.
     */
    public String sequenceFilePath;
    public String diffRenameDeletePath;

    public String summaryFile;

    @BdrParamApiVersion(apiVersion = ApiFeature.RUN_COPYLIST_SOURCE)
    public Boolean copyListingOnSource;

    @BdrParamApiVersion(apiVersion = ApiFeature.RUN_COPYLIST_SOURCE)
    public Boolean ignoreSnapshotDiff;

    @BdrParamApiVersion(apiVersion = ApiFeature.RAISE_SNAPSHOT_DIFF_FAILURES)
    public Boolean raiseSnapshotDiffFailures;

    @BdrParamApiVersion(apiVersion = ApiFeature.REPLICATION_USE_DISTCPFILESTATUS)
    public Boolean useDistCpFileStatus;

    /**
     * Set to true or null by constructWork depending on feature flag and peer support.
     */
    public Boolean replaceNameservice;

    /**
     * Records the configuration override; constructWork recomputes it on every run, and it is not
     * rendered as a flag itself.
     */
    @BdrParamCMVersion(cmVersion = ReplicationFeatures.SNAPSHOT_DIFF_BASED_REPLICATION)
    public ForceSnapshotDiff forceSnapshotDiff;

    @BdrParamCMVersion(cmVersion = ReplicationFeatures.UNSECURE_SOURCE_SUPPORT)
    public Boolean sourceNonKerberized;

    /**
     * Compared in equals and hashCode but never emitted by toCommandArguments.
     */
    @BdrParamCMVersion(cmVersion = ReplicationFeatures.HIVE_CLOUD_REPLICATION)
    public String destinationCloudAccount;

    @BdrParamCMVersion(cmVersion = ReplicationFeatures.NEVER_TO_REMOTE)
    public Boolean includeBDRStageDirectories = null;

    /**
     * symbol() is the lowercase first letter of the name: r, b, u, g, p, a and x. getAttribute
     * reverses it, which works because no two constants share a first letter. Letters such as 'c'
     * or 't' throw NoSuchElementException.
     */
    public enum FileAttribute {
      REPLICATION, BLOCKSIZE, USER, GROUP, PERMISSION, ACL, XATTR;

      public String symbol() {
        return (name().substring(0,1).toLowerCase());
      }
      public static FileAttribute getAttribute(char symbol) {
        for (FileAttribute attribute : values()) {
          if (attribute.name().charAt(0) == Character.toUpperCase(symbol)) {
            return attribute;
          }
        }
        throw new NoSuchElementException("No attribute for " + symbol);
      }
    };

    public enum ForceSnapshotDiff {
        /**
         * NOT_SET lets the computed snapshot-diff choice stand, while TRUE and FALSE override it.
         */
        NOT_SET, TRUE, FALSE
    };

    public DistCpCommandArgs() { }


    public DistCpCommandArgs(ApiHdfsReplicationArguments args, DbService hdfs) {
      // Appends the ACL symbol when the service is at least MIN_ACLXATTRS_VERSION, NameNode ACLs
      // are enabled and permissions are preserved. Example: "rbugp" becomes "rbugpa", which later
      // also adds -skipAclErr.
      this(args);

      try {
        boolean aclsEnabled = false;
        if (hdfs.getServiceVersion().atLeast(MIN_ACLXATTRS_VERSION)) {
          aclsEnabled = SecurityParams.DFS_NAMENODE_ACLS_ENABLE.extractFromStringMap(
            hdfs.getServiceConfigsMap(), hdfs.getServiceVersion());
          if (aclsEnabled && preserve != null && preserve.indexOf(FileAttribute.PERMISSION.symbol()) != -1) {
            preserve = preserve + FileAttribute.ACL.symbol();
          }
        }

      } catch (ParamParseException ppe) {
        throw new RuntimeException(ppe);
      }
    }

    public DistCpCommandArgs(ApiHdfsReplicationArguments args) {
      // set fields using the request
      this.mapreduceServiceName = args.getMapreduceServiceName();
      this.poolName = args.getSchedulerPoolName();
      this.proxyUser = args.getUserName();
      this.sourceProxyUser = args.getSourceUser();
      this.sourcePaths = (args.getSourcePath() != null) ? Lists.newArrayList(args.getSourcePath()) : null;
      this.destinationPath = args.getDestinationPath();
      this.numConcurrentMaps = args.getNumMaps();

      this.dryRun = args.isDryRun();
      this.bandwidth = args.getBandwidthPerMap();
      this.ignoreFailures = !args.getAbortOnError();
      this.delete = args.getRemoveMissingFiles();
      this.log = args.getLogPath();

      this.skipCrcCheck = args.getSkipChecksumChecks();
      this.skipListingCrcCheck = args.getSkipListingChecksumChecks();
      this.skipTrash = args.getSkipTrash();
      this.strategy = args.getReplicationStrategy();
      this.exclusionFilters = args.getExclusionFilters();
      this.ignoreSnapshotDiff = null;
      this.raiseSnapshotDiffFailures = args.getRaiseSnapshotDiffFailures();
      this.useDistCpFileStatus = null;
      this.destinationCloudAccount = args.getDestinationCloudAccount();
      this.includeBDRStageDirectories = null;

      // Appended only when getPreserveXAttrs is explicitly true; null counts as false.
      StringBuffer preserveArgs = new StringBuffer();
      if (args.getPreserveReplicationCount())
        preserveArgs.append(FileAttribute.REPLICATION.symbol());
      if (args.getPreserveBlockSize())
        preserveArgs.append(FileAttribute.BLOCKSIZE.symbol());
      if (args.getPreservePermissions()) {
        preserveArgs.append(FileAttribute.USER.symbol());
        preserveArgs.append(FileAttribute.GROUP.symbol());
        preserveArgs.append(FileAttribute.PERMISSION.symbol());
      }
      Boolean preserveXAttrs = args.getPreserveXAttrs();
      if (preserveXAttrs != null && preserveXAttrs) {
        preserveArgs.append(FileAttribute.XATTR.symbol());
      }
      if (preserveArgs.length() > 0) {
        this.preserve = preserveArgs.toString();
      }
      ApiServiceRef srcSvc = args.getSourceService();
      if (srcSvc != null) {
        Preconditions.checkArgument(!StringUtils.isEmpty(srcSvc.getServiceName()),
            "Service name missing from source service ref.");
        Preconditions.checkArgument(!StringUtils.isEmpty(srcSvc.getClusterName()),
            "Cluster name missing from source service ref.");
        this.sourcePeer = srcSvc.getPeerName();
        this.sourceCluster = srcSvc.getClusterName();
        this.sourceService = srcSvc.getServiceName();
      }

      this.update = true;
    }

    /**
     * Sets sourcePaths to the single given path.
     */
    @Deprecated
    @JsonSetter
    public void setSourcePath(String path) {
      // Lets JSON carrying a single sourcePath property fill sourcePaths as a one-element list.
      this.sourcePaths = Lists.newArrayList(path);
    }

    /**
     * Builds DistCp arguments in a fixed order. The optional scheduler pool -D property comes
     * first, then the flags, then either -f with the listing file or each source path. The
     * destination is always last, and a blank one becomes "/". Example: delete with skipTrash,
     * update and sources [/a] to /b give -delete -skipTrash -update -strategy static /a /b.
     */
    @VisibleForTesting
    List<String> toCommandArguments(String finalLogPath,
                                    String sourceConfDir,
                                    String sourcePrincipal,
                                    String sourceTktCache,
                                    String inputListingFile,
                                    String exclusionFilterFile,
                                    boolean skipOwnershipCheck,
                                    String stagingDirPath,
                                    boolean skipDefaultJobStagingDir) {
      List<String> ret = Lists.newArrayList();

      addSchedulerPoolProperty(ret);

      if (atomic) ret.add("-atomic");
      if (delete) {
        ret.add("-delete");
        if (skipTrash != null && skipTrash) {
          ret.add("-skipTrash");
        }
      }
      if (bandwidth != null) {
        ret.add("-bandwidth");
        ret.add(Integer.toString(bandwidth.intValue()));
      }
      if (ignoreFailures) ret.add("-i");
      if (numConcurrentMaps != null && numConcurrentMaps > 0) {
        ret.add("-m");
        ret.add(Integer.toString(numConcurrentMaps.intValue()));
      }
      if (overwrite) ret.add("-overwrite");
      if (preserve != null) {
        ret.add("-p" + preserve);
        // Any 'a' in preserve, meaning ACLs, adds -skipAclErr so the copy does not fail when ACLs
        // cannot be kept.
        if (preserve.indexOf('a') != -1) {
          // Do not fail if ACLs cannot be preserved.
          ret.add("-skipAclErr");
        }
      }
      if (skipCrcCheck) ret.add("-skipcrccheck");
      if (skipListingCrcCheck != null && skipListingCrcCheck) ret.add("-skiplistingcrccheck");
      if (update) ret.add("-update");
      if (dryRun) ret.add("-dryrun");
      if (proxyUser != null) {
        ret.add("-proxyuser");
        ret.add(proxyUser);
      }
      if (sourceProxyUser != null) {
        ret.add("-sourceproxyuser");
        ret.add(sourceProxyUser);
      }
      if (finalLogPath != null) {
        ret.add("-log");
        ret.add(finalLogPath);
      }
      if (stagingDirPath != null) {
        ret.add("-stagingDirPath");
        ret.add(stagingDirPath);
      }
      if (StringUtils.isNotEmpty(sequenceFilePath)) {
        ret.add("-sequenceFilePath");
        ret.add(sequenceFilePath);
      }
      if (StringUtils.isNotEmpty(diffRenameDeletePath)) {
        ret.add("-diffRenameDeletePath");
        ret.add(diffRenameDeletePath);
      }
      if (sourceConfDir != null) {
        ret.add("-sourceconf");
        ret.add(sourceConfDir);
      }
      if (useWebHdfsForSource != null && useWebHdfsForSource) ret.add(
          "-useWebHdfsForSource");
      if (sourcePrincipal != null) {
        ret.add("-sourceprincipal");
        ret.add(sourcePrincipal);
      }
      if (sourceTktCache != null) {
        ret.add("-sourcetktcache");
        ret.add(sourceTktCache);
      }
      if (rebase) ret.add("-rebase");

      if (skipOwnershipCheck) ret.add("-skipOwnershipCheck");

      if (skipDefaultJobStagingDir) ret.add("-skipDefaultJobStagingDir");

      if (copyListingOnSource != null && copyListingOnSource) ret.add("-copyListingOnSource");

      // The prefix value follows -useSnapshots, and snapshot failures are told to be ignored.
      if (useSnapshots != null && useSnapshots) {
        ret.add("-useSnapshots");
        ret.add(snapshotPrefix);
        ret.add("-ignoreSnapshotFailures");
      }

      if (useSnapshotsDiff != null && useSnapshotsDiff) {
        ret.add("-diff");
        // -raiseSnapshotDiffFailures is only meaningful with -diff, so it is emitted only inside
        // this branch.
        if (raiseSnapshotDiffFailures != null && raiseSnapshotDiffFailures) {
          ret.add("-raiseSnapshotDiffFailures");
        }
      }

      if (ignoreSnapshotDiff != null && ignoreSnapshotDiff) ret.add("-ignoreSnapshotDiff");

      if (useDistCpFileStatus != null && useDistCpFileStatus) ret.add("-useDistCpFileStatus");

      if (replaceNameservice != null && replaceNameservice) ret.add("-replaceNameservice");

      if (sourceNonKerberized != null && sourceNonKerberized) ret.add("-sourceNonKerberized");

      // The strategy is always emitted: DYNAMIC gives "dynamic", and null or any other value gives
      // "static".
      ret.add("-strategy");
      ret.add(strategy == ApiHdfsReplicationArguments.ReplicationStrategy.DYNAMIC
                  ? "dynamic"
                  : "static");

      if (exclusionFilterFile != null) {
        ret.add("-filters");
        ret.add(exclusionFilterFile);
      }
      if (StringUtils.isNotEmpty(summaryFile)) {
        ret.add("-summaryFile");
        ret.add(summaryFile);
      }

      if (getScheduleId() != null) {
        ret.add("-scheduleId");
        ret.add(Long.toString(getScheduleId()));
      }
      if (getScheduleName() != null) {
        ret.add("-scheduleName");
        ret.add(getScheduleName());
      }

      if (includeBDRStageDirectories != null && includeBDRStageDirectories) {
        ret.add("-includeBDRStageDirectories");
      }

      // Add the input listing.
      if (inputListingFile != null) {
        // With a listing file, sourcePaths is ignored; without one, sourcePaths must be non-null.
        ret.add("-f");
        ret.add(inputListingFile);
      } else {
        for (String path : sourcePaths) {
          ret.add(path);
        }
      }

      // finally, add the destination path
      ret.add(StringUtils.isNotBlank(destinationPath) ? destinationPath : "/");

      return ret;
    }

    protected void addSchedulerPoolProperty(List<String> ret) {
      // Both must be set. Example: property "prop" and pool "pool1" add "-D" and "prop=pool1".
      if (mrSchedulerPoolNameProperty != null && poolName != null) {
        ret.add("-D");
        ret.add(String.format("%s=%s", mrSchedulerPoolNameProperty, poolName));
      }
    }

    @Override
    public boolean equals(Object obj) {
      // The cast below depends on super.equals having returned true. Derived fields are left out
      // of the comparison: snapshot flags and prefix, WebHDFS, listing paths, summary file, pool
      // property and raiseSnapshotDiffFailures.
      if (!super.equals(obj)) {
        return false;
      }
      DistCpCommandArgs that = (DistCpCommandArgs) obj;
      return Objects.equal(this.mapreduceServiceName, that.mapreduceServiceName)
          && Objects.equal(this.sourcePeer, that.sourcePeer)
          && Objects.equal(this.sourceCluster, that.sourceCluster)
          && Objects.equal(this.sourceService, that.sourceService)
          && Objects.equal(this.sourcePaths, that.sourcePaths)
          && Objects.equal(this.destinationPath, that.destinationPath)
          && Objects.equal(this.atomic, that.atomic)
          && Objects.equal(this.bandwidth, that.bandwidth)
          && Objects.equal(this.delete, that.delete)
          && Objects.equal(this.ignoreFailures, that.ignoreFailures)
          && Objects.equal(this.numConcurrentMaps, that.numConcurrentMaps)
          && Objects.equal(this.overwrite, that.overwrite)
          && Objects.equal(this.preserve, that.preserve)
          && Objects.equal(this.skipCrcCheck, that.skipCrcCheck)
          && Objects.equal(this.skipListingCrcCheck, that.skipListingCrcCheck)
          && Objects.equal(this.update, that.update)
          && Objects.equal(this.dryRun, that.dryRun)
          && Objects.equal(this.proxyUser, that.proxyUser)
          && Objects.equal(this.sourceProxyUser, that.sourceProxyUser)
          && Objects.equal(this.log, that.log)
          && Objects.equal(this.rebase, that.rebase)
          && Objects.equal(this.poolName, that.poolName)
          && Objects.equal(this.skipTrash, that.skipTrash)
          && Objects.equal(this.strategy, that.strategy)
          && Objects.equal(this.exclusionFilters, that.exclusionFilters)
          && Objects.equal(this.ignoreSnapshotDiff, that.ignoreSnapshotDiff)
          && Objects.equal(this.useDistCpFileStatus, that.useDistCpFileStatus)
          && Objects.equal(this.replaceNameservice, that.replaceNameservice)
          && Objects.equal(this.forceSnapshotDiff, that.forceSnapshotDiff)
          && Objects.equal(this.sourceNonKerberized, that.sourceNonKerberized)
          && Objects.equal(this.destinationCloudAccount, that.destinationCloudAccount)
          && Objects.equal(this.includeBDRStageDirectories, that.includeBDRStageDirectories);
    }

    @Override
    public int hashCode() {
      // Hashes exactly the fields equals compares, so a field added to one must be added to the
      // other to keep equal objects hashing alike.
      return Objects.hashCode(super.hashCode(), mapreduceServiceName, sourcePeer,
          sourceCluster, sourceService, sourcePaths, destinationPath, atomic,
          bandwidth, delete, ignoreFailures, numConcurrentMaps, overwrite,
          preserve, skipCrcCheck, update, dryRun, proxyUser, sourceProxyUser,
          log, rebase, poolName, skipTrash, strategy, exclusionFilters, ignoreSnapshotDiff,
          skipListingCrcCheck, useDistCpFileStatus, replaceNameservice, forceSnapshotDiff,
          sourceNonKerberized, destinationCloudAccount, includeBDRStageDirectories);
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
      return super.toStringHelper().add("mapreduceServiceName",
          mapreduceServiceName).add("sourcePeer", sourcePeer).add(
          "sourceCluster", sourceCluster).add("sourceService", sourceService).add(
          "sourcePaths", sourcePaths).add("destinationPath", destinationPath).add(
          "atomic", atomic).add("bandwidth", bandwidth).add("delete", delete).add(
          "ignoreFailures", ignoreFailures).add("numConcurrentMaps",
          numConcurrentMaps).add("overwrite", overwrite).add("preserve",
          preserve).add("skipCrcCheck", skipCrcCheck).add("skipListingCrcCheck", skipListingCrcCheck).add(
          "update", update).add("dryRun", dryRun).add("proxyUser", proxyUser).add(
          "sourceProxyUser", sourceProxyUser).add( "poolName", poolName).add("log", log)
          .add("rebase", rebase).add("skipTrash", skipTrash).add("strategy", strategy)
          .add("exclusionFilters", exclusionFilters).add("ignoreSnapshotDiff", ignoreSnapshotDiff)
          .add("useDistCpFileStatus", useDistCpFileStatus).add("replaceNameservice", replaceNameservice)
          .add("forceSnapshotDiff", forceSnapshotDiff).add("sourceNonKerberized", sourceNonKerberized)
          .add("destinationCloudAccount", destinationCloudAccount)
          .add("includeBDRStageDirectories", includeBDRStageDirectories);
    }

    /**
     * Returns false here; every cloud branch in this file checks this method and casts to
     * DistCpCloudCommandArgs when it returns true.
     */
    public boolean supportsCloud() { return false; }

    // Helper function to clone command args (deep copy)
    public static DistCpCommandArgs cloneCmdArgs(DistCpCommandArgs args) {
    // The JSON round trip copies only what serialization carries, so changing the clone's fields
    // or lists leaves the original untouched.
    return JsonUtil2.valueFromString(DistCpCommandArgs.class, JsonUtil2.valueAsString(args));
    }
  }
}
