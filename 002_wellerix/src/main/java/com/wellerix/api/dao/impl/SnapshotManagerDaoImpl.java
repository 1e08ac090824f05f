/*
 * Exposes snapshot operations for one cluster service: HBase snapshot create, delete, restore,
 * clone and list; HDFS snapshottable-directory and snapshot commands; and create, read, update and
 * delete of stored snapshot policies. Most direct operations check their arguments, resolve the
 * service, fill a command-specific argument object and pass it to execSvcCmd, returning the
 * resulting ApiCommand. Each policy is a DbSnapshotPolicy entity that owns an hourly
 * DbCommandSchedule. fillInDbPolicy copies API fields onto the entity, and fillInSchedule then
 * derives the schedule from that entity, so they must run in that order. Policy reads are
 * filtered, or rejected, by the minimum API version that the policy handler reports for each
 * policy.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiUtils;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.SnapshotManagerDao;
import com.wellerix.api.dao.impl.snapshots.SnapshotPolicyHandler;
import com.wellerix.api.internal.ApiHdfsRestoreSnapshotArgs;
import com.wellerix.api.internal.ApiHdfsSnapshottableDirectoryStatus;
import com.wellerix.api.model.ApiAdhocSnapshot;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.api.model.ApiHdfsSnapshot;
import com.wellerix.api.model.ApiSnapshotCommandList;
import com.wellerix.api.model.ApiSnapshotPolicy;
import com.wellerix.api.model.ApiSnapshotPolicyList;
import com.wellerix.cmf.cdhclient.cdh5.hdfs.HdfsSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hdfs.SnapshottableDirectoryStatus;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs;
import com.wellerix.cmf.service.hbase.HBaseAdhocSnapshotCommand;
import com.wellerix.cmf.service.hbase.HBaseClient;
import com.wellerix.cmf.service.hbase.HBaseCloneSnapshotCommand;
import com.wellerix.cmf.service.hbase.HBaseCreateSnapshotCommand;
import com.wellerix.cmf.service.hbase.HBaseDeleteSnapshotCommand;
import com.wellerix.cmf.service.hbase.HBaseRestoreSnapshotCommand;
import com.wellerix.cmf.service.hbase.HBaseUtils;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.HdfsClient;
import com.wellerix.cmf.service.hdfs.HdfsRestoreSnapshotCommand;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;

public class SnapshotManagerDaoImpl extends ManagerDaoBase
    implements SnapshotManagerDao {

  /**
   * Set once in the constructor; every service lookup in this class is scoped to this cluster and
   * service pair.
   */
  protected final String clusterName;
  protected final String serviceName;

  protected SnapshotManagerDaoImpl(DAOFactory mgr, String clusterName, String serviceName) {
    super(mgr);
    this.clusterName = clusterName;
    this.serviceName = serviceName;
  }

  @Override
  @TxCommit
  public ApiCommand createHBaseSnapshot(ApiHBaseSnapshot apiHBaseSnapshot) {
    // Delegates with no external account, scheduler pool or mapper count, so the command arguments
    // carry nulls for all three.
    return createHBaseSnapshot(apiHBaseSnapshot, null, null, null);
  }

  @Override
  @TxCommit
  public ApiCommand createHBaseSnapshot(ApiHBaseSnapshot apiHBaseSnapshot,
      String accountId, String schedulerPool, Integer mapreduceTaskCount) {
    Preconditions.checkArgument(apiHBaseSnapshot != null, "'snapshot' argument cannot be null.");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(apiHBaseSnapshot.getSnapshotName()),
        "Snapshot name cannot be null or empty string.");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(apiHBaseSnapshot.getTableName()),
        "Table name cannot be null or empty string.");
    Preconditions.checkArgument(apiHBaseSnapshot.getStorage() != null,
        "Snapshot storage cannot be null.");

    DbService svc = findValidHBaseService(clusterName, serviceName);

    HBaseCreateSnapshotCommand.CreateSnapshotArgs args = new HBaseCreateSnapshotCommand.CreateSnapshotArgs();
    args.snapshotName = apiHBaseSnapshot.getSnapshotName();
    args.tableName = apiHBaseSnapshot.getTableName();
    // Only REMOTE_S3 marks the snapshot as remote; every other storage value is treated as local.
    // The same mapping is used by delete, restore and clone.
    args.remote = (apiHBaseSnapshot.getStorage() == ApiHBaseSnapshot.Storage.REMOTE_S3);
    args.storageLocation = apiHBaseSnapshot.getStorageLocation();
    args.externalAccount = accountId;
    args.numMappers = mapreduceTaskCount;
    args.schedulerPoolName = schedulerPool;

    return execSvcCmd(svc, "HBaseCreateSnapshotCommand", args);
  }

  @Override
  @TxCommit
  public ApiCommand deleteHBaseSnapshot(String snapshotName,
      ApiHBaseSnapshot.Storage storage, Date creationTime, String storageLocation) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(snapshotName),
        "Snapshot name cannot be null or empty string.");
    Preconditions.checkArgument(storage != null, "Storage cannot be null.");
    Preconditions.checkArgument(creationTime != null, "creation time cannot be null.");

    DbService svc = findValidHBaseService(clusterName, serviceName);

    HBaseDeleteSnapshotCommand.DeleteSnapshotArgs args = new HBaseDeleteSnapshotCommand.DeleteSnapshotArgs();
    args.snapshotName = snapshotName;
    args.remote = (storage == ApiHBaseSnapshot.Storage.REMOTE_S3);
    args.creationTime = creationTime;
    args.storageLocation = storageLocation;

    return execSvcCmd(svc, "HBaseDeleteSnapshotCommand", args);
  }

  @Override
  @TxCommit
  public ApiCommand restoreHBaseSnapshot(String snapshotName,
      ApiHBaseSnapshot.Storage storage, Date creationTime, String storageLocation) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(snapshotName),
        "Snapshot name cannot be null or empty string.");
    Preconditions.checkArgument(storage != null, "Storage cannot be null.");
    Preconditions.checkArgument(creationTime != null, "creation time cannot be null.");

    DbService svc = findValidHBaseService(clusterName, serviceName);

    HBaseRestoreSnapshotCommand.RestoreSnapshotArgs args = new HBaseRestoreSnapshotCommand.RestoreSnapshotArgs();
    args.snapshotName = snapshotName;
    args.remote = (storage == ApiHBaseSnapshot.Storage.REMOTE_S3);
    args.creationTime = creationTime;
    args.storageLocation = storageLocation;

    // Look up the table the snapshot was taken from.
    HBaseClient client = new HBaseClient(sdp, svc);
    // Remote listings need the S3 path resolved from the storage location plus a remote filesystem
    // configuration. Local listings ask the cluster directly. This path uses getS3Path, whereas
    // the listing helper uses getS3PathNoThrow and returns an empty list on null.
    List<HBaseSnapshotDescriptor> snapshots =
        (storage == ApiHBaseSnapshot.Storage.REMOTE_S3)
        ? client.getRemoteSnapshots(HBaseUtils.getS3Path(svc, storageLocation),
            HBaseUtils.getRemoteFsConfig(cmfEM, svc, sdp))
        : client.getSnapshots();
    // The first snapshot whose name matches supplies the table name; later duplicates are ignored.
    // If none matches, tableName stays null and the check below fails.
    for (HBaseSnapshotDescriptor s : snapshots) {
      if (snapshotName.equals(s.getName())) {
        args.tableName = s.getTableName();
        break;
      }
    }
    // checkNotNull raises a NullPointerException carrying this message, so a snapshot missing from
    // the chosen storage stops the restore before any command is queued.
    Preconditions.checkNotNull(args.tableName,
        String.format("Cannot find name of table associated with snapshot %s.", snapshotName));

    return execSvcCmd(svc, "HBaseRestoreSnapshot", args);
  }

  @Override
  @TxCommit
  public ApiCommand cloneHBaseSnapshot(String snapshotName,
      ApiHBaseSnapshot.Storage storage, Date creationTime, String tableName, String storageLocation) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(snapshotName),
        "Snapshot name cannot be null or empty string.");
    Preconditions.checkArgument(storage != null, "Storage cannot be null.");
    Preconditions.checkArgument(creationTime != null, "creation time cannot be null.");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(tableName),
        "Table name cannot be null or empty string.");

    DbService svc = findValidHBaseService(clusterName, serviceName);

    // Unlike restore, clone takes its target table from the caller, so no snapshot listing is
    // needed.
    HBaseCloneSnapshotCommand.CloneSnapshotArgs args = new HBaseCloneSnapshotCommand.CloneSnapshotArgs();
    args.snapshotName = snapshotName;
    args.remote = (storage == ApiHBaseSnapshot.Storage.REMOTE_S3);
    args.creationTime = creationTime;
    args.tableName = tableName;
    args.storageLocation = storageLocation;

    return execSvcCmd(svc, "HBaseCloneSnapshotCommand", args);
  }

  @Override
  @TxReadOnly
  public List<ApiHBaseSnapshot> getHBaseSnapshots(String filterTableName, ApiHBaseSnapshot.Storage storage, String storageLocation) {
    Preconditions.checkArgument(storage != null, "Storage cannot be null.");

    DbService svc = findValidHBaseService(clusterName, serviceName);
    List<ApiHBaseSnapshot> apiHBaseSnapshots = Lists.newArrayList();
    for (HBaseSnapshotDescriptor s : getHBaseSnapshots(svc, storage, storageLocation)) {
      // A null filter keeps every snapshot; otherwise only exact table-name matches pass.
      if ((filterTableName != null) && !filterTableName.equals(s.getTableName())) continue;

      // Storage and storage location are copied from the request onto every result rather than
      // read from the descriptor. The Joda creation time is converted to a java.util.Date.
      apiHBaseSnapshots.add(new ApiHBaseSnapshot(s.getName(), s.getTableName(),
          s.getCreationTime().toDate(), storage, storageLocation));
    }

    return apiHBaseSnapshots;
  }

  @Override
  public ApiHBaseSnapshot updateHBaseSnapshot(ApiHBaseSnapshot snapshot,
      ApiHBaseSnapshot.Storage storage) {
    throw new UnsupportedOperationException();
  }

  /**
   * The HBase counterpart of the HDFS lookups: it finds the service and applies the CDH4-or-higher
   * check before any HBase command is built.
   */
  private DbService findValidHBaseService(String clusterName, String serviceName) {
    DbService svc = findHBaseService(clusterName, serviceName);
    checkCdh4OrHigherVersion(svc);
    return svc;
  }

  @Override
  @TxCommit
  public ApiSnapshotPolicyList createPolicies(ApiSnapshotPolicyList policies) {
    // Resolved once for the whole batch; each policy in the list is then validated and created in
    // turn.
    DbService service = findSnapshotPolicyService(clusterName, serviceName);
    ApiSnapshotPolicyList created = new ApiSnapshotPolicyList();
    for (ApiSnapshotPolicy api : policies) {
      validatePolicy(api);
      DbSnapshotPolicy p = createDbPolicyForApiPolicy(api, service);
      // The schedule is registered with the schedule manager before the policy entity is persisted
      // and audited. Each created policy is echoed back in the SUMMARY view regardless of the
      // caller's view.
      sdp.getScheduleManager().addCommandSchedule(cmfEM, p.getSchedule());
      cmfEM.persistEntity(p);
      cmfEM.getSnapshotPolicyDao().auditCreated(operationsManager.getLoggedInUser(cmfEM),
          operationsManager.getLoggedInUserIP(), p);
      created.add(modelFactory.newSnapshotPolicy(p, DataView.SUMMARY));
    }
    return created;
  }

  @Override
  @TxReadOnly
  public ApiSnapshotPolicyList readPolicies(DataView view) {
    DbService service = findSnapshotPolicyService(clusterName, serviceName);
    // One handler serves every policy of the service; it decides per policy which API version is
    // needed to see that policy.
    SnapshotPolicyHandler spHandler = SnapshotPolicyHandler.getHandler(service);

    List<DbSnapshotPolicy> policies = cmfEM.getSnapshotPolicyDao()
        .findSnapshotPoliciesByService(service);
    ApiSnapshotPolicyList apiPolicies = new ApiSnapshotPolicyList();
    for (DbSnapshotPolicy p : policies) {
      // Policies whose minimum version exceeds the request's version are left out silently. For
      // example, with a minimum of 11 and a request at v10, the policy is skipped here, while
      // findPolicy throws for it.
      if (ApiVersionContext.getVersion() >= spHandler.getMinimumApiVersion(p)) {
        apiPolicies.add(modelFactory.newSnapshotPolicy(p, view));
      }
    }
    return apiPolicies;
  }

  @Override
  @TxReadOnly
  public ApiSnapshotPolicy readPolicy(String policyName, DataView view) {
    return modelFactory.newSnapshotPolicy(findPolicy(policyName), view);
  }

  @Override
  @TxCommit
  public ApiSnapshotPolicy updatePolicy(String policyName, ApiSnapshotPolicy apiPolicy) {
    // findPolicy runs first, so a missing or version-restricted policy is reported before the new
    // content is validated.
    DbSnapshotPolicy dbPolicy = findPolicy(policyName);
    validatePolicy(apiPolicy);

    SnapshotPolicyHandler spHandler = SnapshotPolicyHandler.getHandler(dbPolicy.getService());
    // The handler compares the incoming policy with the stored serialized entities before anything
    // on dbPolicy is overwritten.
    spHandler.checkPolicyUpdate(apiPolicy, dbPolicy.getEntitiesToSnapshot());
    fillInDbPolicy(apiPolicy, dbPolicy, spHandler);

    // Update the command schedule.
    DbCommandSchedule dbSchedule = dbPolicy.getSchedule();
    // A fresh schedule with the same command name is built and passed with the old one to the
    // schedule manager, which applies the change rather than the entity being edited in place.
    DbCommandSchedule newDbSchedule = new DbCommandSchedule(dbSchedule.getCommandName());
    fillInSchedule(dbPolicy, newDbSchedule, spHandler);
    sdp.getScheduleManager().updateCommandSchedule(cmfEM, dbSchedule, newDbSchedule);
    cmfEM.getSnapshotPolicyDao().auditUpdated(operationsManager.getLoggedInUser(cmfEM),
        operationsManager.getLoggedInUserIP(), dbPolicy);

    return modelFactory.newSnapshotPolicy(dbPolicy, DataView.SUMMARY);
  }

  @Override
  @TxCommit
  public ApiSnapshotPolicy deletePolicy(String policyName) {
    DbSnapshotPolicy dbPolicy = findPolicy(policyName);
    // The API view is built before the entity is deleted, so the returned object still reflects
    // the removed policy.
    ApiSnapshotPolicy apiPolicy = modelFactory.newSnapshotPolicy(dbPolicy, DataView.SUMMARY);
    cmfEM.deleteEntity(dbPolicy);
    sdp.getScheduleManager().removeCommandSchedule(cmfEM, dbPolicy.getSchedule());
    cmfEM.getSnapshotPolicyDao().auditDeleted(operationsManager.getLoggedInUser(cmfEM),
        operationsManager.getLoggedInUserIP(), dbPolicy);
    return apiPolicy;
  }

  @Override
  @TxReadOnly
  public ApiSnapshotCommandList readHistory(String policyName, int limit, int offset,
      DataView view) {
    DbSnapshotPolicy dbPolicy = findPolicy(policyName);
    // Paging arguments are checked only after the policy is found, so an unknown policy name takes
    // precedence over bad offset or limit values.
    ApiUtils.checkOffsetAndLimit(offset, limit);
    // History is the list of commands launched by the policy's schedule, paged by offset and
    // limit.
    List<DbCommand> commands = cmfEM.findCommandsBySchedule(dbPolicy.getSchedule(), offset, limit);
    return modelFactory.newSnapshotCommandList(commands, view);
  }

  private void validatePolicy(ApiSnapshotPolicy apiPolicy) {
    // Together with the next check, this rejects null, "" and names made only of spaces such as "
    // ". Names with leading or trailing spaces are accepted unchanged.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(apiPolicy.getName()),
        "Snapshot policy name cannot be null or empty string.");
    Preconditions.checkArgument(!apiPolicy.getName().trim().isEmpty(),
        "Snapshot policy name cannot contain only spaces.");
  }

  private DbService findSnapshotPolicyService(String clusterName, String serviceName) {
    DbService service = findService(clusterName, serviceName);
    // The returned handler is discarded; the call is made only so that getHandler is applied to
    // the service before any policy operation goes on.
    SnapshotPolicyHandler.getHandler(service);
    return service;
  }

  private static String generatePolicyId() {
    // A random UUID string, independent of the policy name, so renaming a policy through an update
    // leaves its identifier unchanged.
    return UUID.randomUUID().toString();
  }

  private DbSnapshotPolicy createDbPolicyForApiPolicy(ApiSnapshotPolicy api, DbService service) {
    SnapshotPolicyHandler spHandler = SnapshotPolicyHandler.getHandler(service);
    DbCommandSchedule cs = new DbCommandSchedule(spHandler.getCommandName());
    DbSnapshotPolicy p = new DbSnapshotPolicy(generatePolicyId(), api.getName(), service, cs);
    // Must come before fillInSchedule, which reads the minute, snapshot counts, paused flag, name
    // and description from this entity.
    fillInDbPolicy(api, p, spHandler);

    // Fill in schedule, using schedule parameters from DbSnapshotPolicy.
    fillInSchedule(p, p.getSchedule(), spHandler);

    return p;
  }

  private void fillInDbPolicy(ApiSnapshotPolicy apiPolicy, DbSnapshotPolicy dbPolicy,
      SnapshotPolicyHandler spHandler) {
    dbPolicy.setName(apiPolicy.getName());
    dbPolicy.setDescription(apiPolicy.getDescription());
    dbPolicy.setHourlySnapshots(apiPolicy.getHourlySnapshots());
    dbPolicy.setDailySnapshots(apiPolicy.getDailySnapshots());
    dbPolicy.setWeeklySnapshots(apiPolicy.getWeeklySnapshots());
    dbPolicy.setDailySnapshots(apiPolicy.getDailySnapshots());
    dbPolicy.setMonthlySnapshots(apiPolicy.getMonthlySnapshots());
    dbPolicy.setYearlySnapshots(apiPolicy.getYearlySnapshots());
    dbPolicy.setMinuteOfHour(apiPolicy.getMinuteOfHour());
    dbPolicy.setHourOfDay(apiPolicy.getHourOfDay());
    dbPolicy.setDayOfWeek(apiPolicy.getDayOfWeek());
    dbPolicy.setDayOfMonth(apiPolicy.getDayOfMonth());
    dbPolicy.setMonthOfYear(apiPolicy.getMonthOfYear());
    // Copies the retention counts and time-of-schedule fields one to one; no range checks are
    // applied here.
    dbPolicy.setHoursForHourlySnapshots(apiPolicy.getHoursForHourlySnapshots());

    dbPolicy.setAlertOnStart(apiPolicy.getAlertOnStart());
    dbPolicy.setAlertOnSuccess(apiPolicy.getAlertOnSuccess());
    dbPolicy.setAlertOnFail(apiPolicy.getAlertOnFail());
    dbPolicy.setAlertOnAbort(apiPolicy.getAlertOnAbort());

    // The paused flag is written only when the pause feature is available; a null flag then means
    // not paused. When the feature is unavailable, the entity keeps whatever paused value it
    // already had.
    if (ApiFeature.SNAPSHOT_PAUSE.isAvailable()) {
      Boolean apiPaused = apiPolicy.getPaused();
      dbPolicy.setPaused((apiPaused == null) ? false : apiPaused);
    }

    // The handler serializes the service-specific list of things to snapshot into a string stored
    // on the entity.
    dbPolicy.setEntitiesToSnapshot(spHandler.serializeApiServiceArgs(apiPolicy));
  }

  private void fillInSchedule(DbSnapshotPolicy policy, DbCommandSchedule schedule,
      SnapshotPolicyHandler policyHandler) {

    // The schedule always fires once an hour.
    schedule.setRepeatInterval(1L);
    schedule.setRepeatIntervalUnit(ScheduleRepeatIntervalUnit.HOUR);

    // The start time is recomputed only when it is missing or its minute differs from the policy's
    // minute. For example, if the minute changes from 0 to 15, the new start is the current hour
    // at 15:00.000.
    if ((schedule.getStartTime() == null) ||
        (schedule.getStartTime().toDateTime().getMinuteOfHour() != policy.getMinuteOfHour())) {
      // Only the minute of the start time matters; the rest of the schedule is encoded in the command arguments.
      DateTime startTime = new DateTime()
          .withMinuteOfHour(policy.getMinuteOfHour())
          .withSecondOfMinute(0)
          .withMillisOfSecond(0);
      schedule.setStartTime(startTime.toInstant());
    }

    // && binds tighter than ||, so the schedule is paused either when the policy is paused or when
    // every retention count (hourly through yearly) is zero, because such a policy would keep no
    // snapshots.
    schedule.setPaused(policy.getPaused() ||
        (policy.getHourlySnapshots() == 0) && (policy.getDailySnapshots() == 0) &&
            (policy.getWeeklySnapshots() == 0) && (policy.getMonthlySnapshots() == 0) &&
            (policy.getYearlySnapshots() == 0));

    schedule.setService(policy.getService());
    schedule.setDisplayName(policy.getName());
    schedule.setDescription(policy.getDescription());

    // The handler turns the policy into command arguments, stored as JSON on the schedule; each
    // hourly run reads these.
    ScheduledSnapshotsCmdArgs cmdArgs = policyHandler.createCmdArgsFromPolicy(policy);
    schedule.setCommandArguments(JsonUtil2.valueAsString(cmdArgs));
  }

  private DbSnapshotPolicy findPolicy(String policyName) {
    DbService service = findSnapshotPolicyService(clusterName, serviceName);
    DbSnapshotPolicy policy = cmfEM.getSnapshotPolicyDao()
        .findSnapshotPolicyByName(service, policyName);
    // A missing policy raises NoSuchElementException that names the policy and the service.
    if (policy == null) {
      throw new NoSuchElementException(String.format(
          "Snapshot policy with name '%s' not found in service %s.", policyName, serviceName));
    }

    int minVersion = SnapshotPolicyHandler.getHandler(service).getMinimumApiVersion(policy);
    // Policies that need a newer API than the request's version are refused with
    // IllegalArgumentException rather than returned.
    if (ApiVersionContext.getVersion() < minVersion) {
      throw new IllegalArgumentException(String.format("Operations on snapshot policy '%s' require "
              + "at least v%s of the CM API.", policyName, minVersion));
    }

    return policy;
  }

  @Override
  @TxReadOnly
  public List<ApiHdfsSnapshot> listHdfsSnapshots(String path) {
    DbService service = findHdfsService(clusterName, serviceName);
    // Every HDFS operation in this class resolves the HDFS service and applies the CDH5-or-higher
    // check before contacting the cluster.
    checkCdh5OrHigherVersion(service);
    HdfsClient client = new HdfsClient(sdp, service);
    HdfsSnapshotDescriptor[] files = client.listSnapshots(path);
    List<ApiHdfsSnapshot> apiFiles = Lists.<ApiHdfsSnapshot>newArrayList();
    for (HdfsSnapshotDescriptor file : files) {
      apiFiles.add(modelFactory.newHdfsSnapshot(file));
    }
    return apiFiles;
  }

  @Override
  @TxReadOnly
  public ApiHdfsSnapshottableDirectoryStatus getSnapshotRootDir(String path) {
    DbService service = findHdfsService(clusterName, serviceName);
    checkCdh5OrHigherVersion(service);
    HdfsClient client = new HdfsClient(sdp, service);
    // A null root directory is passed through as null instead of being converted to an API object.
    return (client.getSnapshotRootDir(path) == null) ? null :
        modelFactory.newHdfsSnapshottableDirectoryStatus(client.getSnapshotRootDir(path));
  }

  @Override
  @TxReadOnly
  public List<ApiHdfsSnapshottableDirectoryStatus> getSnapshottableDirListing() {
    DbService service = findHdfsService(clusterName, serviceName);
    checkCdh5OrHigherVersion(service);
    HdfsClient client = new HdfsClient(sdp, service);
    SnapshottableDirectoryStatus[] files = client.getSnapshottableDirListing();
    List<ApiHdfsSnapshottableDirectoryStatus> apiFiles = Lists.<ApiHdfsSnapshottableDirectoryStatus>newArrayList();
    for (SnapshottableDirectoryStatus file : files) {
      apiFiles.add(modelFactory.newHdfsSnapshottableDirectoryStatus(file));
    }
    return apiFiles;
  }

  @Override
  @TxCommit
  public ApiCommand enableHdfsSnapshottableDir(String path) {
    Preconditions.checkNotNull(path);
    return execHdfsSnapshotCommand("EnableSnapshot", path);
  }

  @Override
  @TxCommit
  public ApiCommand disableHdfsSnapshottableDir(String path) {
    Preconditions.checkNotNull(path);
    return execHdfsSnapshotCommand("DisableSnapshots", path);
  }

  @Override
  @TxCommit
  public ApiCommand createHdfsSnapshot(ApiHdfsSnapshot apiSnapshot) {
    // Only null name and path are rejected; empty strings are passed on to the command unchanged.
    Preconditions.checkNotNull(apiSnapshot.getSnapshotName());
    Preconditions.checkNotNull(apiSnapshot.getPath());
    return execHdfsSnapshotCommand("CreateSnapshot",
        apiSnapshot.getPath(), apiSnapshot.getSnapshotName());
  }

  @Override
  @TxCommit
  public ApiCommand deleteHdfsSnapshot(ApiHdfsSnapshot apiSnapshot) {
    Preconditions.checkNotNull(apiSnapshot.getSnapshotName());
    Preconditions.checkNotNull(apiSnapshot.getPath());
    return execHdfsSnapshotCommand("DeleteSnapshot",
        apiSnapshot.getPath(), apiSnapshot.getSnapshotName());
  }

  @Override
  @TxCommit
  public ApiCommand restoreHdfsSnapshot(ApiHdfsRestoreSnapshotArgs apiArgs){
    Preconditions.checkNotNull(apiArgs.getSnapshot());
    Preconditions.checkNotNull(apiArgs.getDestinationPath());
    // Only the destination path goes through isValidName; the snapshot and original paths are only
    // normalized.
    if(!isValidName(apiArgs.getDestinationPath())){
      throw new IllegalArgumentException("Invalid HDFS path: " + apiArgs.getDestinationPath());
    }
    HdfsRestoreSnapshotCommand.HdfsRestoreSnapshotArgs args = new HdfsRestoreSnapshotCommand.HdfsRestoreSnapshotArgs();
    // Normalize the paths and drop any trailing separator.
    args.snapshotPath = FilenameUtils.normalizeNoEndSeparator(apiArgs.getSnapshot().getSnapshotPath());
    // normalizeNoEndSeparator collapses "." segments and drops a trailing separator; for example,
    // "/data/./dir/" becomes "/data/dir".
    args.originalPath = FilenameUtils.normalizeNoEndSeparator(apiArgs.getSnapshot().getPath());
    args.destinationPath = FilenameUtils.normalizeNoEndSeparator(apiArgs.getDestinationPath());
    // When DistCp arguments are given, a MapReduce service name is required and the copy uses
    // DistCp; otherwise useDistCp is false.
    if(apiArgs.getDistCpArgs() != null) {
      Preconditions.checkNotNull(apiArgs.getDistCpArgs().getMapreduceServiceName());
      args.distCpCommandArgs = new DistCpCommand.DistCpCommandArgs(apiArgs.getDistCpArgs(),
          findHdfsService(clusterName, serviceName));
      args.useDistCp = true;
    } else {
      args.useDistCp = false;
    }
    return execHdfsSnapshotCommand("HdfsRestoreSnapshot", args);
  }

  private boolean isValidName(String src) {
    // Relative paths are refused outright. For example, "data/x" returns false.
    if(!src.startsWith("/")){
      return false;
    }
    // String.split drops trailing empty strings. So "/a/b/" gives ["", "a", "b"], and "/" gives an
    // empty array, which passes the loop and returns true.
    String [] components = src.split("/");
    for(int i = 0; i < components.length; i++){
      String element = components[i];
      // Rejects "." and ".." segments and any segment containing a colon. For example, "/a/../b"
      // and "/a:b" both return false.
      if (element.equals(".") || (element.equals("..")) || element.indexOf(":") >=0 || element.indexOf("/") >=0) {
        return false;
      }
      // Bad paths `/path1//path2/` and `//path3/`
      if (element.isEmpty() && i != components.length - 1
          && i != 0) {
        return false;
      }
    }
    return true;
  }

  private ApiCommand execHdfsSnapshotCommand(String commandName,
      String... commandArgs) {
    // The strings become positional command arguments in the order given; for example,
    // CreateSnapshot receives the path followed by the snapshot name.
    SvcCmdArgs args = SvcCmdArgs.of(commandArgs);
    return execHdfsSnapshotCommand(commandName, args);
  }

  private ApiCommand execHdfsSnapshotCommand(String commandName,
      SvcCmdArgs args) {
    // The service is looked up again on every call, even when the caller has already resolved it.
    DbService service = findHdfsService(clusterName, serviceName);
    checkCdh5OrHigherVersion(service);
    return execSvcCmd(service, commandName, args);
  }

  /**
   * Lists the HBase snapshots of the service, either local ones or those at the
   * remote S3 location. Returns an empty list if the S3 location cannot be resolved.
   */
  private List<HBaseSnapshotDescriptor> getHBaseSnapshots(DbService svc,
      ApiHBaseSnapshot.Storage storage, String storageLocation) {
    List<HBaseSnapshotDescriptor> snapshots;
    HBaseClient client = new HBaseClient(sdp, svc);
    if (storage == ApiHBaseSnapshot.Storage.REMOTE_S3) {
      // This path uses the variant that can return null, and an unresolvable S3 location yields an
      // empty immutable list instead of an error.
      String remotePath = HBaseUtils.getS3PathNoThrow(svc, storageLocation);
      if (remotePath == null) {
        return ImmutableList.of();
      } else {
        snapshots = client.getRemoteSnapshots(remotePath,
            HBaseUtils.getRemoteFsConfig(cmfEM, svc, sdp));
      }
    } else {
      snapshots = client.getSnapshots();
    }
    return snapshots;
  }

  @Override
  @TxCommit
  public ApiCommand adhoc(ApiAdhocSnapshot apiAdhocSnapshot) {
    // Both identifiers must be set, or checkState raises IllegalStateException before any lookup.
    Preconditions.checkState(clusterName != null);
    Preconditions.checkState(serviceName != null);

    DbService svc = findService(clusterName, serviceName);
    // Only the service type is checked here; unlike the other HBase operations, no CDH version
    // check is applied before the ad hoc command is built.
    Preconditions.checkArgument(svc.getServiceType().equals("HBASE"));

    HBaseAdhocSnapshotCommand.AdhocHBaseSnapshotArgs args =
        HBaseAdhocSnapshotCommand.AdhocHBaseSnapshotArgs.of(apiAdhocSnapshot);
    return execSvcCmd(svc, "HBaseAdhocSnapshotCommand", args);
  }
}
