/*
 * Converts HDFS replication (DistCp) arguments and results between their stored JSON command form
 * and the API model objects, and validates HDFS and HDFS-cloud replication schedules. When a
 * schedule is saved, createCommandArgumentsImpl checks the API arguments, builds a
 * DistCpCommandArgs or its cloud subtype, and then handleUpdate merges the new arguments with any
 * previously stored ones. The reverse direction goes through createApiArguments.
 * createReplicationResult turns a command's stored result map into an ApiHdfsReplicationResult,
 * adding counter totals and, for finished commands, failed file paths read from the DistCp log.
 * Many fields depend on ApiFeature flags: when a feature is unavailable, its field is left null on
 * output and keeps its stored value on update.
 */
package com.wellerix.api.dao.impl.replication;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHdfsCloudReplicationArguments;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiHdfsReplicationArguments.ReplicationStrategy;
import com.wellerix.api.model.ApiHdfsReplicationCounter;
import com.wellerix.api.model.ApiHdfsReplicationResult;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleDataLimits;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ReplicationUtils.ReplicationFeatures;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DistCpCloudCommand.DistCpCloudCommandArgs;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.DistCpCommand.DistCpCommandArgs;
import com.wellerix.cmf.service.hdfs.DistCpLogFetcher;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.distcp.avro.CopyStatus;
import com.wellerix.enterprise.distcp.avro.FileCopyStatus;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsReplicationHandler extends ReplicationHandler {

  private static final Logger LOG = LoggerFactory
      .getLogger(HdfsReplicationHandler.class);

  /**
   * Only counters in this group feed the summary fields of the result (copied, skipped, failed and
   * so on); counters in other groups appear only in the raw counter list.
   */
  @VisibleForTesting
  static final String MAPPER_COUNTER_GROUP =
      "com.wellerix.enterprise.distcp.mapred.CopyMapper$Counter";

  /**
   * The log is read for at most this many status records, and at most the next constant's count of
   * failed paths is reported from them, so an error after the 1000th record is never listed.
   */
  private static final int MAX_FILE_COPY_STATUSES_FROM_LOG = 1000;
  private static final int MAX_FAILED_FILE_COPY_STATUSES_FROM_LOG = 100;

  /**
   * Parses stored JSON into DistCpCommandArgs; used for both saved schedule arguments and a
   * command's own arguments.
   */
  private DistCpCommandArgs deserializeArgs(String dbArgs) {
    return JsonUtil2.valueFromString(
        DistCpCommandArgs.class, dbArgs);
  }

  /**
   * Package-visible so tests can substitute the entity manager used for service lookups.
   */
  @VisibleForTesting
  CmfEntityManager getEm() {
    return CmfEntityManager.currentCmfEntityManager();
  }

  /**
   * Package-visible so tests can supply a fetcher instead of reading real DistCp logs.
   */
  @VisibleForTesting
  DistCpLogFetcher getDistCpLogFetcher(ServiceDataProvider sdp, DbCommand cmd) {
    return new DistCpLogFetcher(sdp, cmd);
  }

  ApiHdfsReplicationArguments createApiArguments(DistCpCommandArgs args) {
    // A source service reference is built only when a source service name is stored; peer and
    // cluster are passed through even if null.
    ApiServiceRef srcSvc = (args.sourceService != null) ?
        new ApiServiceRef(args.sourcePeer, args.sourceCluster,
            args.sourceService)
        : null;
    ApiHdfsReplicationArguments apiArgs = null;
    // The cloud subtype is checked first so cloud-only fields such as the source and destination
    // accounts are carried over; only the first stored source path is exposed in either case.
    if (args instanceof DistCpCloudCommandArgs) {
      DistCpCloudCommandArgs cloudArgs = (DistCpCloudCommandArgs) args;
      apiArgs = new ApiHdfsCloudReplicationArguments(srcSvc,
          cloudArgs.sourcePaths != null ? cloudArgs.sourcePaths.get(0) : null,
          cloudArgs.destinationPath, cloudArgs.mapreduceServiceName,
          cloudArgs.numConcurrentMaps, cloudArgs.proxyUser,
          cloudArgs.sourceAccount, cloudArgs.destinationAccount);
    } else {
      apiArgs = new ApiHdfsReplicationArguments(srcSvc,
          args.sourcePaths != null ? args.sourcePaths.get(0) : null,
          args.destinationPath, args.mapreduceServiceName,
          args.numConcurrentMaps, args.proxyUser);
    }
    apiArgs.setSchedulerPoolName(args.poolName);
    apiArgs.setBandwidthPerMap(args.bandwidth);
    // The stored flag has the opposite sense, so ignoreFailures=true becomes abortOnError=false.
    apiArgs.setAbortOnError(!args.ignoreFailures);
    apiArgs.setRemoveMissingFiles(args.delete);
    apiArgs.setLogPath(args.log);
    apiArgs.setDryRun(args.dryRun);
    apiArgs.setSkipChecksumChecks(args.skipCrcCheck);
    apiArgs.setSourceUser(args.sourceProxyUser);

    // If the feature is available, a skipTrash that was never stored is reported as false rather
    // than null.
    if (!ApiFeature.DISTCP_SKIPTRASH.isAvailable()) {
      apiArgs.setSkipTrash(null); // don't set
    } else {
      apiArgs.setSkipTrash(args.skipTrash == null ? false : args.skipTrash);
    }

    if (!ApiFeature.SKIP_CHECKSUM_LISTING.isAvailable()) {
      apiArgs.setSkipListingChecksumChecks(null); // don't set
    } else {
      apiArgs.setSkipListingChecksumChecks(
          args.skipListingCrcCheck == null ? false : args.skipListingCrcCheck);
    }

    // Older stored arguments without a strategy are reported as STATIC; if the feature is
    // unavailable the field is not touched at all.
    if (ApiFeature.HDFS_REPLICATION_STRATEGY.isAvailable()) {
      apiArgs.setReplicationStrategy(
          args.strategy == null ? ReplicationStrategy.STATIC : args.strategy);
    }

    // Starts false so XAttrs preservation is true only when 'x' appears in the preserve string;
    // the feature check below can still null it.
    apiArgs.setPreserveXAttrs(false);

    // Each recognized letter only turns a flag on and unknown letters are ignored; for example
    // "bgx" sets block size, permissions and XAttrs, while "ug" sets only permissions once.
    if (args.preserve != null) {
      for (int i = 0; i < args.preserve.length(); i++) {
        switch (args.preserve.charAt(i)) {
        case 'b':
          apiArgs.setPreserveBlockSize(true);
          break;
        case 'g':
        case 'p':
        case 'u':
        case 'a':
          apiArgs.setPreservePermissions(true);
          break;
        case 'r':
          apiArgs.setPreserveReplicationCount(true);
          break;
        case 'x':
          apiArgs.setPreserveXAttrs(true);
          break;
        }
      }
    }

    if (!ApiFeature.DISTCP_KEEPACLXATTR.isAvailable()) {
      // don't set.
      apiArgs.setPreserveXAttrs(null);
    }

    if (!ApiFeature.REPLICATION_HDFS_EXCLUSION_FILTERS.isAvailable()) {
      apiArgs.setExclusionFilters(null); // don't set
    } else {
      apiArgs.setExclusionFilters(args.exclusionFilters);
    }

    if (ApiFeature.RAISE_SNAPSHOT_DIFF_FAILURES.isAvailable()) {
      apiArgs.setRaiseSnapshotDiffFailures(args.raiseSnapshotDiffFailures);
    } else {
      // don't set
      apiArgs.setRaiseSnapshotDiffFailures(null);
    }

    // The destination cloud account is copied only for API version 32 or later, with Hive cloud
    // replication available and a non-empty stored account.
    if (ApiVersionContext.getVersion() >= 32 &&
        ReplicationFeatures.HIVE_CLOUD_REPLICATION.isAvailable() &&
        !StringUtils.isEmpty(args.destinationCloudAccount)) {
      apiArgs.setDestinationCloudAccount(args.destinationCloudAccount);
    }
    return apiArgs;
  }

  /**
   * The raw map holds loosely typed values, so each cast assumes the stored type; a missing key
   * yields null and leaves that field unset or null.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  ApiHdfsReplicationResult createReplicationResult(ServiceDataProvider sdp,
      DbCommand cmd, DistCpCommandArgs args,
      Map data, DataView view) {
    ApiHdfsReplicationResult res = new ApiHdfsReplicationResult();

    res.setProgress((Integer) data.get("progress"));

    // Throughput is rounded to one decimal place, half up: 12.34 becomes 12.3 and 12.35 becomes
    // 12.4.
    Double throughput = (Double) data.get("throughput");
    if (throughput != null) {
      res.setThroughput(BigDecimal
        .valueOf(throughput)
        .setScale(1, BigDecimal.ROUND_HALF_UP)
        .doubleValue());
    }

    // The estimated completion time is set only for a positive remaining time and is measured from
    // now: 60000 ms gives a time one minute ahead.
    Integer remainingTime =
        (Integer) data.get("remainingTime");
    if (remainingTime != null) {
      res.setRemainingTime(remainingTime);
      if (res.getRemainingTime() > 0) {
        res.setEstimatedCompletionTime(DateUtils.addMilliseconds(
            new Date(), res.getRemainingTime()));
      }
    }

    res.setSetupError((String)data.get("setupError"));
    res.setDryRun((Boolean) data.get("dryRun"));

    // args is null when the command had no stored arguments, so both user fields depend on a null
    // check.
    if (args != null && args.proxyUser != null &&
        ApiFeature.REPLICATION_RUN_AS_USER_IN_RESULT.isAvailable()) {
      res.setRunAsUser(args.proxyUser);
    }

    if (args != null && args.sourceProxyUser != null &&
        ApiFeature.RUN_COPYLIST_SOURCE.isAvailable()) {
      res.setRunOnSourceAsUser(args.sourceProxyUser);
    }

    // The activity link needs the MapReduce service record; if the name does not resolve, only the
    // job id is reported. A running command uses the current time as the end of the window, and a
    // finished one uses its recorded end.
    if (ApiFeature.DISTCP_JOB_INFO.isAvailable()) {
      String jobId = (String) data.get("jobId");
      if (jobId != null) {
        res.setJobId(jobId);
        if (args != null) {
          DbService mr = getEm().findServiceByName(args.mapreduceServiceName);
          if (mr != null) {
            // generate an activity URI.
            long endTime = cmd.isActive()
                ? System.currentTimeMillis()
                : cmd.getEndInstant().getMillis();
            String uri = CmfPath.Service.getActivityUri(mr, jobId,
                cmd.getStartInstant().getMillis(), endTime);
            res.setJobDetailsUri(uri);
          }
        }
      }
    }

    if (isLogPathAvailable(args)) {
      res.setLogPath(args.log);
    }
    // The raw counter list is included only in the FULL view, or always when views are not
    // supported; the summary totals below are computed either way.
    boolean addCounters = !ApiFeature.REPLICATION_RESULT_VIEWS.isAvailable()
            || view == DataView.FULL;

    // The counters are shaped as group name to counter name to number.
    Map<String, Map<String, Number>> groups =
        (Map<String, Map<String, Number>>) data
        .get("counters");
    if (groups != null) {
      List<ApiHdfsReplicationCounter> apiCounters = Lists.newArrayList();
      // Failures combine two counters each for files and bytes: FAIL=3 and SKIPONERR=2 report 5
      // failed files.
      long filesCopyFailed = 0;
      long bytesCopyFailed = 0;

      for (Map.Entry<String, Map<String, Number>> grpEntry : groups.entrySet()) {
        boolean mapperGroup = MAPPER_COUNTER_GROUP.equals(grpEntry.getKey());
        Map<String, Number> counters = grpEntry.getValue();
        for (Map.Entry<String, Number> cEntry : counters.entrySet()) {
          long value = cEntry.getValue().longValue();
          if (addCounters) {
            apiCounters.add(new ApiHdfsReplicationCounter(
                grpEntry.getKey(), cEntry.getKey(), value));
          }

          if (mapperGroup) {
            String cName = cEntry.getKey();
            if ("FILESDRYRUN".equals(cName)) {
              // These are dry run specific counters.
              res.setNumFilesDryRun(value);
            } else if ("BYTESDRYRUN".equals(cName)) {
              res.setNumBytesDryRun(value);
            } else if ("FILESEXPECTED".equals(cName)) {
              res.setNumFilesExpected(value);
            } else if ("BYTESEXPECTED".equals(cName)) {
              res.setNumBytesExpected(value);
            } else if ("COPY".equals(cName)) {
              res.setNumFilesCopied(value);
            } else if ("BYTESCOPIED".equals(cName)) {
              res.setNumBytesCopied(value);
            } else if ("SKIP".equals(cName)) {
              res.setNumFilesSkipped(value);
            } else if ("BYTESSKIPPED".equals(cName)) {
              res.setNumBytesSkipped(value);
            } else if ("FILESDELETED".equals(cName)) {
              res.setNumFilesDeleted(value);
            } else if ("FAIL".equals(cName) || "SKIPONERR".equals(cName)) {
              filesCopyFailed += value;
            } else if ("BYTESFAILED".equals(cName) ||
                "BYTESSKIPPEDONERR".equals(cName)) {
              bytesCopyFailed += value;
            }
          }
        }
      }

      // A top-level filesExpected entry is applied after the loop, so it overrides the
      // FILESEXPECTED counter; it is read only when counters exist.
      if (data.containsKey("filesExpected")) {
        res.setNumFilesExpected(
            ((Number) data.get("filesExpected"))
            .longValue());
      }

      if (addCounters) {
        res.setCounters(apiCounters);
      }
      // With counters present but no mapper group, both failed totals are reported as 0 rather
      // than null.
      res.setNumFilesCopyFailed(filesCopyFailed);
      res.setNumBytesCopyFailed(bytesCopyFailed);
    }

    if (ApiFeature.CDH5_SUPPORT.isAvailable()) {
      res.setSnapshottedDirs(
          (List<String>) data.get("snapshottedDirs"));
    }

    // Failed paths are read only after the command has finished, and only for the FULL view when
    // that view restriction applies.
    if (ApiFeature.REPLICATION_FAILED_FILES_IN_RESULT.isAvailable() &&
        !cmd.isActive() &&
        (!ApiFeature.REPLICATION_FAILED_FILES_IN_RESULT_VIEW_FULL.isAvailable() ||
          view == DataView.FULL)) {

      DistCpLogFetcher logFetcher = getDistCpLogFetcher(sdp, cmd);
      try {
        LOG.trace("Fetching DistCp statuses.");
        // Reads from offset 0 and collects ERROR paths in log order, stopping at 100 of them.
        List<FileCopyStatus> statuses = logFetcher.readStatus(0, MAX_FILE_COPY_STATUSES_FROM_LOG);
        LOG.trace("DistCp statuses fetched successfully.");

        List<String> failedFiles = Lists.newLinkedList();
        for(FileCopyStatus status : statuses) {
          if ( status.getStatus() == CopyStatus.ERROR) {
            failedFiles.add(status.getPath());
            if (failedFiles.size() == MAX_FAILED_FILE_COPY_STATUSES_FROM_LOG) {
              break;
            }
          }
        }

        res.setFailedFiles(failedFiles);
      } catch (IOException e) {
        LOG.warn("Unable to fetch copy status for command {} : {} ",
            cmd.getId(),  e.getMessage());
        // Do not add failedFiles to the result.
      }
    }
    return res;
  }

  /**
   * The log path is reported only when arguments exist, a log path is stored and the replication
   * feature allows it.
   */
  protected boolean isLogPathAvailable(DistCpCommandArgs distCpCommandArgs) {
    return distCpCommandArgs != null
        && distCpCommandArgs.log != null
        && ReplicationFeatures.REPLICATION_LOG_PATH_IN_RESULT.isAvailable();
  }

  /**
   * forceDryRun is OR-ed into the stored flag, so it can turn a dry run on but never off.
   */
  @Override
  protected SvcCmdArgs createCommandArgumentsImpl(String dbArgs,
      boolean forceDryRun) {
    DistCpCommandArgs cmdArgs = deserializeArgs(dbArgs);
    cmdArgs.dryRun |= forceDryRun;
    return cmdArgs;
  }

  /**
   * Validates the schedule's arguments and turns them into stored command arguments; cloud
   * arguments take precedence when both kinds are set. Each failed check throws
   * IllegalArgumentException.
   */
  @Override
  protected SvcCmdArgs createCommandArgumentsImpl(DbService service,
      ApiReplicationSchedule newSchedule,
      String oldArguments, boolean allowDryRuns) {

    ApiHdfsReplicationArguments args = null;
    if (newSchedule.getHdfsCloudArguments() != null) {
      args = newSchedule.getHdfsCloudArguments();
    } else {
      args = newSchedule.getHdfsArguments();
      Preconditions.checkArgument(args != null,
          "Arguments not specified for HDFS replication schedule");
    }
    Preconditions.checkArgument(allowDryRuns || !args.isDryRun(),
        "Dry run replication schedule not allowed.");
    Preconditions.checkArgument(args.getMapreduceServiceName() != null,
        "Missing MapReduce service name.");
    Preconditions.checkArgument(args.getSourcePath() != null,
        "Missing source path.");
    Preconditions.checkArgument(args.getDestinationPath() != null,
        "Missing destination path.");

    // A null preserveXAttrs is treated as false, so no version check is made.
    Boolean preserveXAttrs = args.getPreserveXAttrs();
    if (preserveXAttrs != null && preserveXAttrs) {
      Preconditions.checkArgument(
          service.getServiceVersion().atLeast(
              DistCpCommand.MIN_ACLXATTRS_VERSION),
          String.format("XAttrs replication is only supported for CDH "
              + "versions %s and higher.",
              DistCpCommand.MIN_ACLXATTRS_VERSION.getVersion()));
    }

    // When a schedule is updated, its source path (compared with the first stored source path) and
    // all three parts of the source service reference must stay the same; a null reference must
    // match null stored values.
    DistCpCommandArgs oldArgs = null;
    if (oldArguments != null) {
      oldArgs = deserializeArgs(oldArguments);
      Preconditions.checkArgument(oldArgs.sourcePaths.get(0).equals(
          args.getSourcePath()),
          "Cannot change source path for an existing HDFS replication schedule.");
      ApiServiceRef ss = args.getSourceService();
      Preconditions.checkArgument(
          Objects.equal(oldArgs.sourceService, ss == null ? null :
              ss.getServiceName()) &&
          Objects.equal(oldArgs.sourceCluster, ss == null ? null :
              ss.getClusterName()) &&
          Objects.equal(oldArgs.sourcePeer, ss == null ? null :
              ss.getPeerName()),
          "Cannot change source service ref for an existing HDFS replication" +
          " schedule.");
    }

    DistCpCommandArgs retArgs = null;
    if (args instanceof ApiHdfsCloudReplicationArguments) {
      retArgs = new DistCpCloudCommandArgs(
          (ApiHdfsCloudReplicationArguments)args, service);
      ApiHdfsCloudReplicationArguments cloudArgs =
          (ApiHdfsCloudReplicationArguments)args;
      // A blank source account means the cloud side is the destination, so the destination path is
      // checked for cloud support; otherwise the source path is.
      String cloudPath =
          StringUtils.isBlank(cloudArgs.getSourceAccount()) ?
              cloudArgs.getDestinationPath() :
              cloudArgs.getSourcePath();
      ReplicationUtils.checkMinCloudSupport(service, cloudPath);
    } else {
      retArgs = new DistCpCommandArgs(args, service);
    }
    // Merging runs before the skipTrash default below, so it compares the arguments as built from
    // the schedule.
    handleUpdate(oldArgs, retArgs);

    // Whatever skipTrash value remains null after merging is stored as false.
    if (retArgs.skipTrash == null) {
      retArgs.skipTrash = false;
    }
    return retArgs;
  }

  /**
   * Sets exactly one of the cloud or plain HDFS arguments on the schedule; any argument type other
   * than DistCp fails the precondition.
   */
  @Override
  public void createReplicationArguments(DbService tgtService,
      SvcCmdArgs cmdArgs, ApiReplicationSchedule apiSchedule) {
    if (cmdArgs instanceof DistCpCloudCommandArgs) {
      DistCpCloudCommandArgs args = (DistCpCloudCommandArgs) cmdArgs;
      apiSchedule.setHdfsCloudArguments(
          (ApiHdfsCloudReplicationArguments) createApiArguments(args));
    } else {
      Preconditions.checkArgument(cmdArgs instanceof DistCpCommandArgs);
      DistCpCommandArgs args = (DistCpCommandArgs) cmdArgs;
      apiSchedule.setHdfsArguments(createApiArguments(args));
    }
  }

  @Override
  public void createReplicationResult(ServiceDataProvider sdp, DbCommand cmd,
      ApiReplicationCommand apiCmd, DataView view,
      ApiReplicationScheduleDataLimits limit) {
    @SuppressWarnings("unchecked")
    Map<String, Object> data = deserializeResult(cmd);
    DistCpCommandArgs args = null;
    // Commands without stored arguments still get a result; the builder handles a null args.
    if (cmd.getArguments() != null) {
      args = deserializeArgs(cmd.getArguments());
    }
    apiCmd.setHdfsResult(createReplicationResult(sdp, cmd, args, data, view));
  }

  @Override
  public String getCommandName() {
    return "HdfsReplicationCommand";
  }

  /**
   * Any runtime failure while reading the result or arguments is logged with the command id and
   * name and turned into a null return.
   */
  @Override
  public JobInfo getMapreduceJobInfo(DbCommand cmd) {
    try {
      return getMapreduceJobInfo(
          deserializeResult(cmd), deserializeArgs(cmd.getArguments()));
    } catch (RuntimeException e) {
      LOG.warn(String.format("No result data for command: %s/%s, unable to get MapReduce job information.",
          cmd.getId(), cmd.getName()), e);
      return null;
    }
  }

  /**
   * The service name is always set from args, so args must not be null; the job id is set only
   * when the result map holds one.
   */
  JobInfo getMapreduceJobInfo(Map data, DistCpCommandArgs args) {
    JobInfo ji = new JobInfo();
    ji.setMapreduceServiceName(args.mapreduceServiceName);
    String jobId = (String) data.get("jobId");
    if (jobId != null) {
      ji.setJobId(jobId);
    }
    return ji;
  }

  /**
   * Does nothing for a new schedule. For a feature the current API cannot express, the new
   * arguments keep the saved value. ignoreSnapshotDiff is set, and never cleared here, when
   * exclusion filters, skipTrash, preserve, destination path or delete policy change.
   */
  public void handleUpdate(DistCpCommandArgs savedArgs,
      DistCpCommandArgs newArgs) {
    if (savedArgs != null) {
      if (!ApiFeature.DISTCP_SKIPTRASH.isAvailable()) {
        // override with whatever exists in saved data
        newArgs.skipTrash = savedArgs.skipTrash;
      }
      if (!ApiFeature.SKIP_CHECKSUM_LISTING.isAvailable()) {
        // override with whatever exists in saved data
        newArgs.skipListingCrcCheck = savedArgs.skipListingCrcCheck;
      }

      if (!ApiFeature.HDFS_REPLICATION_STRATEGY.isAvailable()) {
        newArgs.strategy = savedArgs.strategy;
      }

      if (!ApiFeature.REPLICATION_HDFS_EXCLUSION_FILTERS.isAvailable()) {
        newArgs.exclusionFilters = savedArgs.exclusionFilters;
      }
      // Filters are compared as sets, so ["a","b"] and ["b","a","a"] count as unchanged, while
      // null and an empty list count as a change.
      if (ApiFeature.REPLICATION_HDFS_EXCLUSION_FILTERS.isAvailable()) {
        Set<String> newExclusionFilterSet =
            (newArgs.exclusionFilters != null) ?
                new HashSet<String>(newArgs.exclusionFilters) : null;
        Set<String> savedExclusionFilterSet =
            (savedArgs.exclusionFilters != null) ?
                new HashSet<String>(savedArgs.exclusionFilters) : null;
        if (!Objects.equal(newExclusionFilterSet, savedExclusionFilterSet)) {
          LOG.info("Setting ignoreSnapshotDiff since exclusion filters were modified");
          newArgs.ignoreSnapshotDiff = true;
        }
      }
      // A skipTrash change counts only when the feature is available, since otherwise the saved
      // value was just copied over.
      if (ApiFeature.DISTCP_SKIPTRASH.isAvailable() &&
          !Objects.equal(newArgs.skipTrash, savedArgs.skipTrash)) {
        LOG.info("Setting ignoreSnapshotDiff since skipTrash was modified");
        newArgs.ignoreSnapshotDiff = true;
      }
      if (!Objects.equal(newArgs.preserve, savedArgs.preserve) ||
          !Objects.equal(newArgs.destinationPath, savedArgs.destinationPath) ||
          !Objects.equal(newArgs.delete, savedArgs.delete)) {
        LOG.info("Setting ignoreSnapshotDiff since either permissions or " +
            "destinationpath or delete policy were modified");
        newArgs.ignoreSnapshotDiff = true;
      }
    }
  }

  /**
   * Cloud schedules are validated separately and return early; a plain HDFS schedule must have
   * HDFS arguments and a source service, or it fails with a localized IllegalArgumentException.
   */
  @Override
  public void validateSchedule(ServiceDataProvider sdp, CmfEntityManager em,
      ApiReplicationSchedule schedule) {
    ReplicationUtils.checkReplicationArgs(schedule);
    if (ReplicationUtils.isCloudReplicationSchedule(schedule)) {
      validateHdfsCloudSchedule(sdp, em, schedule);
      return;
    }

    ApiHdfsReplicationArguments hdfsArguments = schedule.getHdfsArguments();
    if (hdfsArguments == null) {
      throw new IllegalArgumentException(I18n.t(
          DistCpCommand.I18nKeys.HDFS_ARGS_UNSPECIFIED));
    }
    ApiServiceRef serviceRef = hdfsArguments.getSourceService();
    if (serviceRef == null) {
      throw new IllegalArgumentException(I18n.t(
          DistCpCommand.I18nKeys.HDFS_SERVICE_NOT_SPECIFIED));
    }
    ReplicationUtils.validateServiceNames(serviceRef);
    ReplicationUtils.validateHdfsArguments(sdp, em, hdfsArguments, serviceRef,
        true);
  }

  /**
   * Rejects cloud schedules when the feature is off, requires cloud arguments, and checks the
   * cloud path and the services.
   */
  private void validateHdfsCloudSchedule(ServiceDataProvider sdp,
      CmfEntityManager em, ApiReplicationSchedule schedule) {
    if (!ApiFeature.HDFS_CLOUD_REPLICATION.isAvailable()) {
      throw new IllegalArgumentException(
          I18n.t(DistCpCommand.I18nKeys.CLOUD_NOT_SUPPORTED));
    }
    ApiHdfsCloudReplicationArguments hdfsCloudArgs =
        schedule.getHdfsCloudArguments();
    if (hdfsCloudArgs == null) {
      throw new IllegalArgumentException(
          I18n.t(DistCpCommand.I18nKeys.CLOUD_ARGS_UNSPECIFIED));
    }
    ReplicationUtils.checkCloudArgs(hdfsCloudArgs, em);
    // A non-blank destination account means HDFS to cloud, so the destination path must be a valid
    // cloud path; otherwise the source path is checked.
    String cloudPath =
        StringUtils.isNotBlank(hdfsCloudArgs.getDestinationAccount()) ?
        hdfsCloudArgs.getDestinationPath() :
        hdfsCloudArgs.getSourcePath();
    if (!ReplicationUtils.isValidCloudPath(cloudPath)) {
      throw new IllegalArgumentException(I18n.t(
          DistCpCommand.I18nKeys.CLOUD_PATH_INVALID, cloudPath));
    }
    // A source service is required only when copying to a cloud account; when one is given, its
    // names are validated in either direction.
    if (hdfsCloudArgs.getSourceService() != null) {
      ReplicationUtils.validateServiceNames(hdfsCloudArgs.getSourceService());
    } else if (StringUtils.isNotBlank(
          hdfsCloudArgs.getDestinationAccount())) {
      throw new IllegalArgumentException(I18n.t(
          DistCpCommand.I18nKeys.CLOUD_SOURCE_SERVICE_NOT_SPECIFIED));
    }
    ReplicationUtils.validateHdfsArguments(sdp, em, hdfsCloudArgs,
        hdfsCloudArgs.getSourceService(), true);

    // If a MapReduce service is named, the service found under that name must be at least CDH
    // 5.3.0.
    String mrServiceName = hdfsCloudArgs.getMapreduceServiceName();
    DbService mrService = em.findServiceByName(mrServiceName);
    if (mrServiceName != null &&
        !mrService.getServiceVersion().atLeast(CdhReleases.CDH5_3_0)) {
      throw new IllegalArgumentException(
          I18n.t(DistCpCommand.I18nKeys.CLOUD_NOT_SUPPORTED));
    }
  }
}
