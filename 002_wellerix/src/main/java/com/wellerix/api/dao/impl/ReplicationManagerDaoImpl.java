/*
 * Stores, reads, runs and deletes replication schedules for a cluster service, and starts single
 * HDFS, HBase and Hive-on-Tez replication commands. Each schedule operation first finds the
 * service and then picks a ReplicationHandler for it, which supplies the command name, the
 * argument JSON, validation and cleanup. API schedules become DbCommandSchedule rows through
 * toDbSchedule and are turned back into API objects by the inherited modelFactory. Lookups keep
 * only schedules whose command name matches the handler, and hide cloud replication schedules when
 * the matching ApiFeature is off. Methods without a transaction annotation go through
 * runInTransaction, which fills the shared cmfEM field for the outermost call and clears it
 * afterwards.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ReplicationManagerDao;
import com.wellerix.api.dao.impl.replication.Hive3ReplicationHandler;
import com.wellerix.api.dao.impl.replication.ReplicationHandler;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHive3ReplicationArguments;
import com.wellerix.api.model.ApiHive3ReplicationQueryResult;
import com.wellerix.api.model.ApiHive3ReplicationQueryResultRow;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationCommandList;
import com.wellerix.api.model.ApiReplicationDiagnosticsCollectionArgs;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleDataLimits;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.model.ApiReplicationState;
import com.wellerix.api.model.ApiScheduleInterval;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.datacollection.ReplicationDiagnosticsCollectionArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.DistCpCloudCommand;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs;
import com.wellerix.cmf.service.hive.Hive3ReplicationMetricsGetterCommand;
import com.wellerix.cmf.service.hive.HiveCloudReplicationCmdArgs;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.shared.Hive3ReplicationMetricsResults;
import com.wellerix.enterprise.shared.Hive3ScheduledExecutionsResults;
import com.wellerix.enterprise.shared.Hive3ScheduledQueriesResults;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the ReplicationManagerDao interface that relies on CMF APIs
 * to implement the slightly more interesting methods.
 */
public class ReplicationManagerDaoImpl extends ManagerDaoBase implements ReplicationManagerDao {
  /**
   * Used only by the Hive3 schedule-entry helpers and by the error paths of queryResults.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ReplicationManagerDaoImpl.class);

  /**
   * Protected, so instances come from the DAO factory rather than direct construction; the factory
   * is handed to ManagerDaoBase, which provides the shared collaborators used below.
   */
  protected ReplicationManagerDaoImpl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  /**
   * One-to-one mapping between the API and DB interval enums; a constant missing from the switch
   * reaches the default and raises IllegalArgumentException, and a null unit fails with
   * NullPointerException because the switch dereferences it.
   */
  private static ScheduleRepeatIntervalUnit toDbIntervalUnit(ApiScheduleInterval unit) {
    switch (unit) {
      case MINUTE:
        return ScheduleRepeatIntervalUnit.MINUTE;
      case HOUR:
        return ScheduleRepeatIntervalUnit.HOUR;
      case DAY:
        return ScheduleRepeatIntervalUnit.DAY;
      case WEEK:
        return ScheduleRepeatIntervalUnit.WEEK;
      case MONTH:
        return ScheduleRepeatIntervalUnit.MONTH;
      case YEAR:
        return ScheduleRepeatIntervalUnit.YEAR;
      default:
        throw new IllegalArgumentException("Invalid schedule interval unit - " + unit);
    }
  }

  /**
   * Builds a new, unsaved DbCommandSchedule from the API schedule; oldSchedule is null on create
   * and the stored row on update. The handler's copyOmittedFields step runs before any field of
   * schedule is read, so every value it fills in is picked up by the setters below.
   */
  @VisibleForTesting
  DbCommandSchedule toDbSchedule(ApiReplicationSchedule schedule, DbService service,
      DbCommandSchedule oldSchedule) {
    ReplicationHandler rHandler = ReplicationHandler.getHandler(service,
        serviceHandlerRegistry.supportsServiceConnector(DfsConnector.TYPE, service));

    // The handler's command name is what findSchedule and findAllSchedules later compare against,
    // so a row written here stays visible to those lookups.
    DbCommandSchedule dbSchedule = new DbCommandSchedule(rHandler.getCommandName());
    rHandler.copyOmittedFields(schedule, oldSchedule);

    dbSchedule.setDisplayName(schedule.getDisplayName());
    dbSchedule.setDescription(schedule.getDescription());
    dbSchedule.setService(service);
    dbSchedule.setCluster(service.getCluster());
    // A null start or end time stays null rather than being turned into an Instant, so an
    // open-ended schedule keeps its missing bound.
    dbSchedule.setStartTime(schedule.getStartTime() == null ? null : new Instant(schedule.getStartTime()));
    dbSchedule.setEndTime(schedule.getEndTime() == null ? null : new Instant(schedule.getEndTime()));
    dbSchedule.setRepeatInterval(schedule.getInterval());
    dbSchedule.setRepeatIntervalUnit(toDbIntervalUnit(schedule.getIntervalUnit()));
    dbSchedule.setPaused(schedule.isPaused());
    // On update the previously stored argument JSON is handed to the handler so it can build on
    // the old arguments; on create nothing is handed over.
    SvcCmdArgs cmdArgs = rHandler.createCommandArguments(service, schedule,
        oldSchedule != null ? oldSchedule.getCommandArguments() : null, false
    );
    // Arguments are persisted as a JSON string; the read paths rebuild them with the handler's
    // createCommandArguments(String, boolean).
    dbSchedule.setCommandArguments(JsonUtil2.valueAsString(cmdArgs));

    return dbSchedule;
  }

  /**
   * Convenience overload that packs its parameters into a spec; any other spec field, such as the
   * validation flag, keeps its default.
   */
  @Override
  public ApiReplicationScheduleList createSchedules(final String clusterName,
      final String serviceName, final ApiReplicationScheduleList schedules) {

    return createSchedules(new CreateReplicationSchedulesSpec()
        .setClusterName(clusterName)
        .setServiceName(serviceName)
        .setSchedules(schedules));
  }

  /**
   * Create a list of replication schedules.
   *
   * The schedules are created in one transaction, and the API objects for them
   * are built from the DB model objects in a separate read-only transaction.
   */
  @Override
  public ApiReplicationScheduleList createSchedules(final CreateReplicationSchedulesSpec spec) {

    // First, writable transaction: resolves the service and handler once, converts and saves every
    // schedule, and returns the saved entities for the read-only pass below.
    final List<DbCommandSchedule> dbScheduleList = runInTransaction(new Callable<List<DbCommandSchedule>>() {
      @Override
      public List<DbCommandSchedule> call() {
        List<DbCommandSchedule> dbScheduleList = Lists.newLinkedList();
        DbService service = findService(spec.clusterName, spec.serviceName);
        ReplicationHandler handler = ReplicationHandler.getHandler(service,
            serviceHandlerRegistry.supportsServiceConnector(DfsConnector.TYPE,
                service));

        for (ApiReplicationSchedule schedule : spec.schedules) {
          if (!spec.validateReplicationSchedule) {
            validateSchedule(handler, schedule);
          }

          // New schedules have no previous row, so no old arguments or omitted fields are carried
          // over.
          DbCommandSchedule dbSchedule = toDbSchedule(schedule, service, null);
          // Schedule is externally scheduled, so fix the repeatInterval to 0
          if (handler.isExternallyScheduled()) {
            dbSchedule.setRepeatInterval(0L);
          }
          // Schedules are saved in input order, and the linked list keeps that order, so the
          // returned API list matches the order of spec.schedules.
          sdp.getScheduleManager().addCommandSchedule(cmfEM, dbSchedule);
          dbScheduleList.add(dbSchedule);
        }
        // Runs once per call after the loop, so it also runs when spec.schedules is empty and no
        // schedule was added.
        handler.addMetricsSchedule(cmfEM, sdp, service);
        return dbScheduleList;
      }
    }, false);

    // Second transaction, read-only, turns the entities captured from the first into SUMMARY
    // views; the list is final so the anonymous Callable can read it.
    return runInTransaction(new Callable<ApiReplicationScheduleList>() {
      @Override
      public ApiReplicationScheduleList call() throws Exception {
        ApiReplicationScheduleList createdSchedules = new ApiReplicationScheduleList();
        for (DbCommandSchedule dbSchedule : dbScheduleList) {
          createdSchedules.add(modelFactory.newReplicationSchedule(dbSchedule, DataView.SUMMARY));
        }
        return createdSchedules;
      }
    }, true);
  }

  /**
   * Uses reference equality on the service, so the schedule is returned only when its service is
   * the very same object as the one passed in. An unknown id and a schedule of another service
   * both end in the same NoSuchElementException.
   */
  private DbCommandSchedule findSchedule(DbService service, long scheduleId) {
    DbCommandSchedule sch = cmfEM.findCommandSchedule(scheduleId);
    if (sch != null && sch.getService() == service) {
      return sch;
    }
    throw new NoSuchElementException(String.format("Schedule with id '%d' not found in " +
        "service '%s' in cluster '%s'.", scheduleId, service.getName(), service.
        getCluster().getName()));
  }

  /**
   * Applies three checks in turn: the schedule belongs to the service, its command name matches
   * this service's handler, and a cloud schedule is rejected when its API feature is unavailable.
   */
  private DbCommandSchedule findSchedule(String clusterName, String serviceName, long scheduleId) {
    DbService service = findService(clusterName, serviceName);
    ReplicationHandler rHandler = ReplicationHandler.getHandler(service,
        serviceHandlerRegistry.supportsServiceConnector(DfsConnector.TYPE, service));

    DbCommandSchedule sch = findSchedule(service, scheduleId);
    // A schedule of the same service but for another command, such as a non-replication schedule,
    // is reported as invalid rather than not found.
    if (!rHandler.getCommandName().equals(sch.getCommandName())) {
      throw new IllegalArgumentException(String.format("Schedule with id '%d' is not a valid " +
          "replication schedule for service %s.", scheduleId, serviceName));
    }

    // In order to filter out the schedules that are cloud replication ones, but not enabled,
    // we need to interpret the schedule args. If interpreting the args finds that we are
    // in the cloud replication situation, but we're no longer in the API version that supports
    // cloud replication, then we'll actually return that this schedule is inaccessible.
    SvcCmdArgs cmdArgs = rHandler.createCommandArguments(sch.getCommandArguments(), true);

    // Unlike findAllSchedules, which quietly skips such rows, a single lookup fails with
    // IllegalArgumentException.
    if (cmdArgs instanceof DistCpCloudCommand.DistCpCloudCommandArgs &&
        !ApiFeature.HDFS_CLOUD_REPLICATION.isAvailable()) {
      throw new IllegalArgumentException("This version of the API does not support " +
          "HDFS cloud replication.");
    }

    // Same gate as above for Hive cloud arguments, driven by a separate feature flag.
    if (cmdArgs instanceof HiveCloudReplicationCmdArgs &&
        !ApiFeature.HIVE_CLOUD_REPLICATION.isAvailable()) {
      throw new IllegalArgumentException("This version of the API does not support " +
          "Hive cloud replication.");
    }

    return sch;
  }

  /**
   * Returns the service's replication schedules in the order the entity manager gives them; the
   * result is empty, not null, when none match.
   */
  private List<DbCommandSchedule> findAllSchedules(String clusterName, String serviceName) {
    DbService service = findService(clusterName, serviceName);
    ReplicationHandler rHandler = ReplicationHandler.getHandler(service,
        serviceHandlerRegistry.supportsServiceConnector(DfsConnector.TYPE, service));

    // Holds every command schedule of the service; only rows whose command name equals the
    // handler's are kept below.
    List<DbCommandSchedule> schedules = cmfEM.findCommandSchedulesByService(service);
    List<DbCommandSchedule> replSchedules = Lists.newArrayList();
    for (DbCommandSchedule s : schedules) {
      if (rHandler.getCommandName().equals(s.getCommandName())) {

        // In order to filter out the schedules that are cloud replication ones, but not enabled,
        // we need to interpret the schedule args. If interpreting the args finds that we're
        // in the cloud replication situation, but we're no longer in the API version that supports
        // cloud replication, we'll filter out this schedule, so that querying all the schedules
        // in the APIs older version will show just the non-cloud schedules.
        SvcCmdArgs cmdArgs = rHandler.createCommandArguments(s.getCommandArguments(), true);

        if ((cmdArgs instanceof DistCpCloudCommand.DistCpCloudCommandArgs &&
            !ApiFeature.HDFS_CLOUD_REPLICATION.isAvailable()) ||
            (cmdArgs instanceof HiveCloudReplicationCmdArgs &&
                !ApiFeature.HIVE_CLOUD_REPLICATION.isAvailable())){
          // These are cloud replication schedules that should be filtered out
          continue;
        } else {
          // These are either non cloud replication schedules, or cloud replication
          // schedules that are enabled because we're in the API version that
          // supports it
          replSchedules.add(s);
        }
      }
    }
    return replSchedules;
  }

  /**
   * Read-only lookup; all not-found and feature-gate errors come from findSchedule.
   */
  @Override
  @TxReadOnly
  public ApiReplicationSchedule getSchedule(String clusterName, String serviceName,
      long scheduleId, DataView view) {
    return modelFactory.newReplicationSchedule(findSchedule(clusterName,
        serviceName, scheduleId), view);
  }

  /**
   * Builds the API list from the filtered schedules, so hidden cloud schedules never appear in it.
   */
  @Override
  @TxReadOnly
  public ApiReplicationScheduleList getAllSchedules(String clusterName,
      String serviceName, DataView view) {
    return modelFactory.newReplicationScheduleList(findAllSchedules(clusterName,
        serviceName), view);
  }

  /**
   * Same filtering as the overload above, with the data limits handed to the model factory.
   */
  @Override
  @TxReadOnly
  public ApiReplicationScheduleList getAllSchedules(String clusterName,
      String serviceName, DataView view, ApiReplicationScheduleDataLimits limits) {
    return modelFactory.newReplicationScheduleList(findAllSchedules(clusterName,
        serviceName), view, limits);
  }

  /**
   * Two transactions like createSchedules: the first validates and applies the update, and the
   * second builds an EXPORT view of the stored entity.
   */
  @Override
  public ApiReplicationSchedule updateSchedule(final String clusterName,
      final String serviceName, long scheduleId, final ApiReplicationSchedule schedule) {

    final DbCommandSchedule dbSchedule = runInTransaction(new Callable<DbCommandSchedule>() {
      @Override
      public DbCommandSchedule call() throws Exception {
        DbService service = findService(clusterName, serviceName);
        ReplicationHandler handler = ReplicationHandler.getHandler(service,
            serviceHandlerRegistry
            .supportsServiceConnector(DfsConnector.TYPE, service));
        // Validation runs before the schedule lookup, so invalid input is rejected even when the
        // id does not exist.
        handler.validateScheduleUpdate(sdp, cmfEM, schedule);

        // Reuses the full lookup, so the command-name and cloud-feature checks also guard updates.
        DbCommandSchedule dbSchedule = findSchedule(clusterName, serviceName, scheduleId);
        // The new row is built with the old one as a base, so old arguments and omitted fields are
        // available to the handler; the schedule manager then applies it onto the stored row.
        DbCommandSchedule newSchedule = toDbSchedule(schedule, dbSchedule.getService(), dbSchedule);
        sdp.getScheduleManager().updateCommandSchedule(cmfEM, dbSchedule, newSchedule);

        return dbSchedule;
      }
    }, false);

    // This second pass runs with readOnly false, unlike the result pass in createSchedules.
    return runInTransaction(new Callable<ApiReplicationSchedule>() {
      @Override
      public ApiReplicationSchedule call() throws Exception {
        return modelFactory.newReplicationSchedule(dbSchedule, DataView.EXPORT);
      }
    }, false);
  }

  /**
   * Handler cleanup after a schedule row has been removed. The handler is always picked with the
   * DFS-connector flag set to false, unlike the lookups, which ask the service handler registry.
   */
  private void deleteSchedule(String clusterName, String serviceName, DbCommandSchedule dbSchedule,
      ApiReplicationSchedule apiSchedule) {
    DbService service = findService(clusterName, serviceName);
    if (service != null) {
      boolean treatAsDfs = false;
      ReplicationHandler handler = ReplicationHandler.getHandler(service, treatAsDfs);
      handler.deleteSchedule(operationsManager, cmfEM, service, dbSchedule, apiSchedule);
      // Runs once per deleted schedule, so deleteAllSchedules calls it once for each removed row.
      handler.deleteMetricsSchedule(cmfEM, sdp, service);
    }
  }

  /**
   * The EXPORT view is built before removal so the returned object and the handler's cleanup both
   * see the schedule as it was stored.
   */
  @Override
  @TxCommit
  public ApiReplicationSchedule deleteSchedule(String clusterName, String serviceName, long scheduleId) {
    DbCommandSchedule dbSchedule = findSchedule(clusterName, serviceName, scheduleId);
    ApiReplicationSchedule apiSchedule = modelFactory.newReplicationSchedule(dbSchedule, DataView.EXPORT);
    sdp.getScheduleManager().removeCommandSchedule(cmfEM, dbSchedule);
    deleteSchedule(clusterName, serviceName, dbSchedule, apiSchedule);
    return apiSchedule;
  }

  /**
   * Only schedules that findAllSchedules returns are deleted, so cloud schedules hidden by a
   * disabled feature stay in place. The returned SUMMARY list is built before any removal.
   */
  @Override
  @TxCommit
  public ApiReplicationScheduleList deleteAllSchedules(String clusterName, String serviceName) {
    List<DbCommandSchedule> schedules = findAllSchedules(clusterName, serviceName);
    ApiReplicationScheduleList apiList = modelFactory.
        newReplicationScheduleList(schedules, DataView.SUMMARY);
    for (DbCommandSchedule s : schedules) {
      // Each schedule gets its own EXPORT view for the handler, separate from the SUMMARY list
      // returned to the caller.
      ApiReplicationSchedule apiSchedule = modelFactory.newReplicationSchedule(s, DataView.EXPORT);
      sdp.getScheduleManager().removeCommandSchedule(cmfEM, s);
      deleteSchedule(clusterName, serviceName, s, apiSchedule);
    }
    return apiList;
  }

  /**
   * Starts the schedule's command at once, outside its timetable, using the stored arguments plus
   * the handler's extra settings for the EXECUTE operation.
   */
  @Override
  @TxCommit
  public ApiCommand runSchedule(String clusterName, String serviceName, long scheduleId,
      boolean dryRun) {

    DbService service = findService(clusterName, serviceName);
    ReplicationHandler rHandler = ReplicationHandler.getHandler(service,
        serviceHandlerRegistry.supportsServiceConnector(DfsConnector.TYPE,
        service));

    DbCommandSchedule dbSchedule = findSchedule(clusterName, serviceName, scheduleId);
    Preconditions.checkArgument(dbSchedule != null, "DbSchedule not found with " +
        "scheduleId: " + scheduleId);

    // The dryRun value is passed as the second argument when the stored JSON is turned back into
    // command arguments.
    SvcCmdArgs cmdArgs = rHandler.createCommandArguments(dbSchedule.
        getCommandArguments(), dryRun);
    rHandler.setAdditionalConfigs(ReplicationHandler.ScheduleOperations.EXECUTE, cmdArgs);

    // A Hive3 dry run is refused here, after the arguments are built but before any command is
    // started; for other handlers a dry run drops the alert configuration.
    if (dryRun) {
      if (rHandler instanceof Hive3ReplicationHandler) {
        throw new IllegalArgumentException("dry run not supported" +
            " for Hive3 replication schedules");
      }
      cmdArgs.setAlertConfig(null);
    }

    // Pass the scheduleId and name to the replication commands to be used for tracing.
    if (cmdArgs.getScheduleId() == null) {
      cmdArgs.setScheduleId(dbSchedule.getId());
    }
    if (cmdArgs.getScheduleName() == null) {
      cmdArgs.setScheduleName(dbSchedule.getDisplayName());
    }

    // The command runs under the schedule's own command name, which findSchedule has already
    // matched to this handler.
    DbCommand dbCommand = operationsManager.executeServiceCmd(cmfEM, service,
        dbSchedule.getCommandName(), cmdArgs);

    // Linking the command to its schedule is what lets the commands-based history and
    // getReplicationCommand find it later.
    dbCommand.setSchedule(dbSchedule);
    return modelFactory.newCommand(dbCommand, DataView.SUMMARY);
  }

  /**
   * History comes from one of two sources: stored commands linked to the schedule, or the handler
   * itself. The preconditions make HIVE_ON_TEZ the only service type allowed to use the handler
   * source and forbid it from the commands source.
   */
  @Override
  @TxReadOnly
  public ApiReplicationCommandList getReplicationHistory(String clusterName,
      String serviceName, long scheduleId, int limit, int offset, DataView view, boolean fillInReplicationResult) {

    DbCommandSchedule schedule = findSchedule(clusterName, serviceName, scheduleId);
    DbService service = schedule.getService();
    ReplicationHandler rHandler = ReplicationHandler.getHandler(service,
        serviceHandlerRegistry.supportsServiceConnector(DfsConnector.TYPE,
        service));

    if (rHandler.getHistoryFromCommands()) {
      Preconditions.checkArgument(!service.getServiceType().equals("HIVE_ON_TEZ"),
          "Hive On Tez service should not get history from commands");
      // The offset and limit are passed in that order, the reverse of this method's parameters.
      List<DbCommand> commands = cmfEM.findCommandsBySchedule(schedule, offset,
          limit);
      return modelFactory.newReplicationCommandList(commands, view, fillInReplicationResult);
    } else {
      Preconditions.checkArgument(service.getServiceType().equals("HIVE_ON_TEZ"),
          "Only Hive On Tez service should not get history from commands");
      // Return the ApiReplicationCommandList populated by the handler.
      List<ApiReplicationCommand> history =
          rHandler.getHistory(cmfEM, sdp, schedule, offset, limit);
      return new ApiReplicationCommandList(history);
    }
  }

  /**
   * Rejects a command that is not linked to the given schedule, comparing with equals, so a valid
   * command id under the wrong schedule reads as not found.
   */
  @Override
  @TxReadOnly
  public ApiReplicationCommand getReplicationCommand(String clusterName, String serviceName,
      long scheduleId, long commandId, DataView view) {
    DbCommandSchedule schedule = findSchedule(clusterName, serviceName, scheduleId);
    DbCommand command = cmfEM.findCommand(commandId);
    if (!schedule.equals(command.getSchedule())) {
      throw new NoSuchElementException(String.format("No command with id %d found " + "for schedule %d.", commandId, scheduleId));
    }

    return modelFactory.newReplicationCommand(command, view);
  }

  /**
   * Looks up the command by id alone, with no schedule or service check.
   */
  @Override
  @TxReadOnly
  public ApiReplicationCommand getReplicationCommand(long commandId, DataView view) {
    DbCommand command = cmfEM.findCommand(commandId);
    return modelFactory.newReplicationCommand(command, view);
  }

  /**
   * Starts a global diagnostics collection command for one schedule, carrying the license UUID,
   * the schedule id and a phone-home choice.
   */
  @Override
  @TxCommit
  public ApiCommand collectDiagnosticsData(String clusterName, String serviceName, long scheduleId,
      ApiReplicationDiagnosticsCollectionArgs replicationDiagnosticsCollectionArgs, DataView view) {
    // The license is read before the service lookup, so license errors surface even for an unknown
    // service.
    String licenseKey = LicenseData.getLicense().getUUID().toString();
    DbService service = findService(clusterName, serviceName);
    ReplicationHandler rHandler = ReplicationHandler.getHandler(service,
        serviceHandlerRegistry.supportsServiceConnector(DfsConnector.TYPE, service));
    if (rHandler instanceof Hive3ReplicationHandler) {
      throw new IllegalArgumentException("collectDiagnosticData is not supported" +
          " for Hive3 replication schedules");
    }

    boolean phoneHome;

    // An explicit phoneHome in the request wins; for example, false is used even when the SCM
    // setting is on. With null arguments or a null field the SCM setting decides.
    if (replicationDiagnosticsCollectionArgs != null &&
        replicationDiagnosticsCollectionArgs.getPhoneHome() != null) {
      phoneHome = replicationDiagnosticsCollectionArgs.getPhoneHome();
    } else {
      // default to the SCM configuration.
      phoneHome = ScmHandler.getScmConfigValue(ScmParams.PHONE_HOME, cmfEM.getScmConfigProvider());
    }

    ReplicationDiagnosticsCollectionArgs args = ReplicationDiagnosticsCollectionArgs.from(
        scheduleId, phoneHome, licenseKey, replicationDiagnosticsCollectionArgs);

    return modelFactory.newCommand(operationsManager.executeGlobalCmd(cmfEM,
        "Replication Diagnostics Collection", args), view);
  }

  /**
   * Only HIVE and HDFS services are accepted; any other type, HIVE_ON_TEZ included, gets
   * UnsupportedOperationException.
   */
  @Override
  @TxReadOnly
  public ApiReplicationState getReplicationState(String clusterName, String serviceName, DataView view) {
    DbService service = findService(clusterName, serviceName);

    if (!service.getServiceType().equals("HIVE") && !service.getServiceType().equals("HDFS")) {
      throw new UnsupportedOperationException("Operation is supported for HDFS and Hive Service");
    }

    // The handler is picked with the DFS-connector flag set to false, without asking the registry.
    ReplicationHandler handler = ReplicationHandler.getHandler(service, false);
    return handler.getReplicationState(service, daoFactory);
  }

  /**
   * Runs an HDFS copy listing from caller-supplied JSON, which is parsed straight into DistCp
   * command arguments.
   */
  @Override
  @TxCommit
  public ApiCommand runCopyListing(String clusterName, String serviceName, String args) {

    DbService service = findService(clusterName, serviceName);
    if (service == null) {
      throw new NoSuchElementException(String.format("Service %s not found.", serviceName));
    }

    if (!service.getServiceType().equals("HDFS")) {
      throw new UnsupportedOperationException("Operation is supported only for HDFS Service");
    }

    // A null JSON string is rejected before parsing; malformed JSON fails inside the parse call.
    Preconditions.checkNotNull(args, "DistCpCommandArgs cannnot be null");
    DistCpCommand.DistCpCommandArgs cmdArgs =
        JsonUtil2.valueFromString(DistCpCommand.DistCpCommandArgs.class, args);
    DbCommand dbCommand = operationsManager.executeServiceCmd(cmfEM, service,
          "HdfsCopyListing", cmdArgs);
    return modelFactory.newCommand(dbCommand, DataView.SUMMARY);
  }

  /**
   * Construct the Schedule Command entry for Hive3 replication policy
   */
  private void addDbCommandScheduleEntry(DbService service, Hive3ReplicationCmdArgs cmdArgs) {
    DbCommandSchedule schedule = new DbCommandSchedule("Hive3ReplicationCommand");
    // Saved paused with repeat interval 0 and no start time; removeDbCommandScheduleEntry finds it
    // again only through the policy name in the stored argument JSON.
    schedule.setPaused(true);
    schedule.setRepeatInterval(0L);
    schedule.setCluster(service.getCluster());
    schedule.setService(service);
    schedule.setCommandArguments(JsonUtil2.valueAsString(cmdArgs));
    LOG.info("Adding DbCommandSchedule entry for policy " + cmdArgs.getPolicyName());
    sdp.getScheduleManager().addCommandSchedule(cmfEM, schedule);
  }

  /**
   * Delete the DbCommandScheduleEntry corresponding to the Hive3ReplicationCmdArgs
   */
  private void removeDbCommandScheduleEntry(DbService service, Hive3ReplicationCmdArgs cmdArgs){
    // Scans every schedule of the service, parsing the arguments of each Hive3 row and removing
    // the first one whose policy name matches. When none matches, only a warning is logged and the
    // call continues normally.
    List<DbCommandSchedule> schedules = cmfEM.findCommandSchedulesByService(service);
    for (DbCommandSchedule schedule : schedules) {
      // Rows of other commands are skipped before parsing, since their JSON would not fit
      // Hive3ReplicationCmdArgs.
      if (!schedule.getCommandName().equals("Hive3ReplicationCommand")) {
        continue;
      }
      Hive3ReplicationCmdArgs args = JsonUtil2.valueFromString(Hive3ReplicationCmdArgs.class,
          schedule.getCommandArguments());
      if (args.getPolicyName().equals(cmdArgs.getPolicyName())) {
        LOG.info("Deleting DbCommandSchedule entry for policy " + cmdArgs.getPolicyName());
        sdp.getScheduleManager().removeCommandSchedule(cmfEM, schedule);
        return;
      }
    }

    LOG.warn("No DbCommandSchedule entry found for policy " + cmdArgs.getPolicyName());
  }

  /**
   * Starts the HBase replication security command with a password and a keystore path taken from
   * the argument map.
   */
  @Override
  @TxCommit
  public ApiCommand runHBaseReplicationSecurityTool(String clusterName, String serviceName,
      Map<String, String> cmdArgs) {
    // Missing map keys come back as null and are rejected by the null checks below, before the
    // service is looked up.
    String password = cmdArgs.get("password");
    String keystoreFilePath = cmdArgs.get("keystoreFilePath");

    Preconditions.checkNotNull(password, "password cannot be null");
    Preconditions.checkNotNull(keystoreFilePath,
        "keystore file path cannot be null");

    DbService service = findService(clusterName, serviceName);
    if (service == null) {
      throw new NoSuchElementException(String.format("Service %s not found.", serviceName));
    }

    if (!service.getServiceType().equals("HBASE")) {
      throw new UnsupportedOperationException("Operation is supported only for HBase Service");
    }

    Preconditions.checkNotNull(password, "password cannnot be null");
    Preconditions.checkNotNull(keystoreFilePath, "keystoreFilePath cannnot be null");

    // The two values go into the command arguments in this order: password first, then keystore
    // path.
    DbCommand dbCommand = operationsManager.executeServiceCmd(cmfEM, service,
        "hbase replication security command",
        SvcCmdArgs.of(password, keystoreFilePath));

    return modelFactory.newCommand(dbCommand, DataView.SUMMARY);
  }

  /**
   * Runs one Hive3 replication operation on a Hive-on-Tez service. Create and delete operations
   * also keep a local schedule record in step with the policy, and this happens in the same
   * committed transaction, before the command is started.
   */
  @Override
  @TxCommit
  public ApiCommand runHiveReplicationQuery(String clusterName, String serviceName,
      ApiHive3ReplicationArguments apiCmdArgs) {

    // The cast assumes the handler's converter returns Hive3ReplicationCmdArgs; otherwise a
    // ClassCastException is raised before any lookup.
    Hive3ReplicationCmdArgs cmdArgs = (Hive3ReplicationCmdArgs) Hive3ReplicationHandler.
        getHive3ReplicationCmdArgs(apiCmdArgs);
    DbService service = findService(clusterName, serviceName);
    if (service == null) {
      throw new NoSuchElementException(String.format("Service %s not found.", serviceName));
    }

    if (!service.getServiceType().equals("HIVE_ON_TEZ")) {
      throw new UnsupportedOperationException("Operation is supported only for HiveOnTez Service");
    }

    // On create the metrics getter is also pointed at the source cluster and moved to start two
    // minutes from now.
    if (cmdArgs.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.CREATE_SCHEDULE) {
      addDbCommandScheduleEntry(service, cmdArgs);
      Hive3ReplicationMetricsGetterCommand.setReplicationCluster("SOURCE_CLUSTER");
      rescheduleHive3ReplicationMetricsGetter(clusterName, serviceName, 2);
    } else if (cmdArgs.getHiveOp() == Hive3ReplicationCmdArgs.HiveReplOperations.DELETE_SCHEDULE) {
      removeDbCommandScheduleEntry(service, cmdArgs);
    }

    DbCommand dbCommand = operationsManager.executeServiceCmd(cmfEM, service,
        "Hive3ReplicationCommand", cmdArgs);
    return modelFactory.newCommand(dbCommand, DataView.SUMMARY);
  }

  /**
   * Wrapper around runInTransaction methods to ensure that transactions being nested
   * use the same entity manager and started transactions get committed/rolled back properly.
   */
  @VisibleForTesting
  <T> T runInTransaction(final Callable<T> callable, boolean readOnly) {
    // Runs the callable in a database task, read-only when asked. An outermost call finds cmfEM
    // null, stores the task's entity manager there and clears it in finally, even on failure; a
    // nested call finds it set and leaves it alone. For example, in create → toDbSchedule, only
    // the create-level call owns cmfEM.
    DatabaseExecutor de = new DatabaseExecutor(entityManagerFactory);
    DatabaseTask<T> task = new DatabaseTask<T>() {
      @Override
      public T run(CmfEntityManager cmfEntityManager) throws Exception {
        // Check if the cmfEM needs to be populated. For the outer runInTransaction
        // call, cmfEM is not populated. In that case populate it and reset it afterwards.
        boolean updateEntityManager = cmfEM == null;
        try {
          if (updateEntityManager) {
            cmfEM = cmfEntityManager;
          }
          return callable.call();
        } finally {
          if (updateEntityManager) {
            cmfEM = null;
          }
        }
      }
    };

    // Each call builds its own DatabaseExecutor on the inherited entity manager factory.
    return de.execTaskNE(task, readOnly);
  }

  /**
   * Package-visible hook that hands the current cmfEM and schedule data provider to the handler's
   * validation.
   */
  @VisibleForTesting
  void validateSchedule(ReplicationHandler handler, ApiReplicationSchedule schedule) {
    handler.validateSchedule(sdp, cmfEM, schedule);
  }

  /**
   * Starts a query command for the policy's scheduled queries; its result is read later with
   * queryResults using the returned command's id.
   */
  @Override
  @TxCommit
  public ApiCommand queryHive3ScheduledQueries(String clusterName, String serviceName,
      String policyName, boolean enabledOnly) {

    DbService service = getHiveOnTezService(clusterName, serviceName);
    Hive3ReplicationCmdArgs cmdArgs = new Hive3ReplicationCmdArgs();
    cmdArgs.setHiveOp(Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_SCHEDULED_QUERIES);
    cmdArgs.setPolicyName(policyName);
    // Passes the enabledOnly choice so the query can be limited to enabled policies.
    cmdArgs.setLimitEnabledPolicies(enabledOnly);

    DbCommand dbCommand = operationsManager.executeServiceCmd(cmfEM, service,
        "Hive3ReplicationQueryCommand", cmdArgs);
    return modelFactory.newCommand(dbCommand, DataView.SUMMARY);
  }

  @Override
  @TxCommit
  public ApiCommand queryHive3ScheduledExecutions(String clusterName, String serviceName,
      String policyName, int count) {

    // Service lookup and type check are shared with the other Hive3 query methods.
    DbService service = getHiveOnTezService(clusterName, serviceName);
    Hive3ReplicationCmdArgs cmdArgs = new Hive3ReplicationCmdArgs();
    cmdArgs.setHiveOp(Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_SCHEDULED_EXECUTIONS);
    cmdArgs.setPolicyName(policyName);
    // Only counts above 1 set a limit: count 5 sets limit 5, while 1, 0 or a negative count leave
    // the limit unset.
    if (count > 1) {
      cmdArgs.setLimitResults(count);
    }

    DbCommand dbCommand = operationsManager.executeServiceCmd(cmfEM, service,
        "Hive3ReplicationQueryCommand", cmdArgs);
    return modelFactory.newCommand(dbCommand, DataView.SUMMARY);
  }

  @Override
  @TxCommit
  public ApiCommand queryHive3ReplicationMetrics(String clusterName, String serviceName,
      String policyName, int count) {
    // Same flow as the executions query, but asking for replication metrics of the policy.
    DbService service = getHiveOnTezService(clusterName, serviceName);
    Hive3ReplicationCmdArgs cmdArgs = new Hive3ReplicationCmdArgs();
    cmdArgs.setHiveOp(Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_REPLICATION_METRICS);
    cmdArgs.setPolicyName(policyName);
    // Same rule as above: a count of 1 or less leaves the limit unset.
    if (count > 1) {
      cmdArgs.setLimitResults(count);
    }

    DbCommand dbCommand = operationsManager.executeServiceCmd(cmfEM, service,
        "Hive3ReplicationQueryCommand", cmdArgs);
    return modelFactory.newCommand(dbCommand, DataView.SUMMARY);
  }

  /**
   * Ensures the service exists and is HIVE_ON_TEZ, throwing NoSuchElementException or
   * UnsupportedOperationException otherwise.
   */
  private DbService getHiveOnTezService(String clusterName, String serviceName) {
    DbService service = findService(clusterName, serviceName);
    if (service == null) {
      throw new NoSuchElementException(String.format("Service %s not found.", serviceName));
    }

    if (!service.getServiceType().equals("HIVE_ON_TEZ")) {
      throw new UnsupportedOperationException("Operation is supported only for " +
          "HiveOnTez Service");
    }

    return service;
  }

  /**
   * Reads a query command's result: a null result gives an empty list, and otherwise the single
   * entry's key picks the JSON type and its value is the path of the file to read.
   */
  @Override
  public ApiHive3ReplicationQueryResult queryResults(long commandId) {
    Map<String, String> result = daoFactory.newCommandManager().getResult(commandId);
    if (result == null) {
      return new ApiHive3ReplicationQueryResult(Collections.EMPTY_LIST);
    }
    // Zero entries or more than one fail here with IllegalStateException.
    Preconditions.checkState(result.size() == 1);
    Map.Entry<String, String> entry = result.entrySet().iterator().next();
    String json;
    try {
      // The file is read whole, then decoded with the platform default charset; a read failure is
      // logged and rethrown unchecked.
      byte[] encoded = Files.readAllBytes(Paths.get(entry.getValue()));
      json = new String(encoded);
    } catch (IOException e) {
      e.printStackTrace();
      LOG.error(e.toString());
      throw new RuntimeException(e);
    }
    List<ApiHive3ReplicationQueryResultRow> results = null;
    ObjectMapper objectMapper = new ObjectMapper();
    // Each of the three file names has its own results type, but all rows go through the same
    // helper mapping to API rows.
    if (entry.getKey().equals("scheduled-queries-results.json")) {
      try {
        Hive3ScheduledQueriesResults hRes = objectMapper.readValue(json, Hive3ScheduledQueriesResults.class);
        results = hRes.results.stream().
            map(ReplicationManagerDaoHelper::toApiHive3ReplicationQueryResultRow).
            collect(Collectors.toList());
      } catch (IOException e) {
        LOG.error(e.toString());
        e.printStackTrace();
        throw new RuntimeException(e);
      }
    } else if (entry.getKey().equals("scheduled-executions-results.json")) {
      try {
        Hive3ScheduledExecutionsResults hRes = objectMapper.readValue(json, Hive3ScheduledExecutionsResults.class);
        results = hRes.results.stream().
            map(ReplicationManagerDaoHelper::toApiHive3ReplicationQueryResultRow).
            collect(Collectors.toList());
      } catch (IOException e) {
        LOG.error(e.toString());
        e.printStackTrace();
        throw new RuntimeException(e);
      }
    } else if (entry.getKey().equals("replication-metrics-results.json")) {
      try {
        Hive3ReplicationMetricsResults hRes = objectMapper.readValue(json, Hive3ReplicationMetricsResults.class);
        results = hRes.results.stream().
            map(ReplicationManagerDaoHelper::toApiHive3ReplicationQueryResultRow).
            collect(Collectors.toList());
      } catch (IOException e) {
        LOG.error(e.toString());
        e.printStackTrace();
        throw new RuntimeException(e);
      }
    } else {
      // An unknown key always throws IllegalStateException here, so a null list is never returned.
      Preconditions.checkState(false, "Unexpected name: " + entry.getKey());
    }
    return new ApiHive3ReplicationQueryResult(results);
  }

  @Override
  @TxCommit
  public boolean rescheduleHive3ReplicationMetricsGetter(String clusterName, String serviceName, int nextStartMins) {
    DbService service = getHiveOnTezService(clusterName, serviceName);
    // For example, 2 minutes becomes a Duration of 120000 ms.
    Duration duration = Minutes.minutes(nextStartMins).toStandardDuration();
    Hive3ReplicationMetricsGetterCommand.scheduleCommand(cmfEM,
        service, sdp.getScheduleManager(), duration);
    // Always true; failures surface as exceptions instead.
    return true;
  }
}
