/*
 * Turns Hive 3 replication query results into API row objects, and stores the replication metrics
 * from a result file as database records. Three public overloads wrap scheduled-query,
 * scheduled-execution and replication-metric results in a shared row type, and private helpers
 * convert metadata, progress, stages and metrics. updateReplicationMetrics reads a JSON result
 * file, converts each metric, and first scans all rows to find RUNNING executions that a later row
 * of the same policy supersedes. It then persists one metric record per row whose policy matches a
 * Hive 3 replication schedule, and sets that schedule's policy status to FAILED_ADMIN or back to
 * ENABLED. All members are static and share only the logger and constants.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiHive3ReplicationArguments;
import com.wellerix.api.model.ApiHive3ReplicationMetric;
import com.wellerix.api.model.ApiHive3ReplicationMetricsMetadata;
import com.wellerix.api.model.ApiHive3ReplicationMetricsProgress;
import com.wellerix.api.model.ApiHive3ReplicationMetricsResultRow;
import com.wellerix.api.model.ApiHive3ReplicationMetricsStage;
import com.wellerix.api.model.ApiHive3ReplicationMetricsStatus;
import com.wellerix.api.model.ApiHive3ReplicationQueryResultRow;
import com.wellerix.api.model.ApiHive3ReplicationScheduledExecutionsResultRow;
import com.wellerix.api.model.ApiHive3ReplicationScheduledQueriesResultRow;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbReplicationMetric;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.bdr.Hive3ReplicationMetrics;
import com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.shared.Hive3ReplicationMetricsResults;
import com.wellerix.enterprise.shared.Hive3ScheduledExecutionsResults;
import com.wellerix.enterprise.shared.Hive3ScheduledQueriesResults;
import com.wellerix.enterprise.shared.hive3.metrics.Metadata;
import com.wellerix.enterprise.shared.hive3.metrics.Metric;
import com.wellerix.enterprise.shared.hive3.metrics.Progress;
import com.wellerix.enterprise.shared.hive3.metrics.Stage;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationManagerDaoHelper {
  /**
   * Largest error message stored on a metric record; longer texts are cut to this many characters
   * before storing.
   */
  private static final int ERRMSG_LENGTH = 254;
  /**
   * Stage names are matched exactly against stage names in the progress data when building the
   * metrics summary.
   */
  private static final String STAGE_REPL_LOAD = "REPL_LOAD";
  private static final String STAGE_REPL_DUMP = "REPL_DUMP";
  private static final String STAGE_ATLAS_LOAD = "ATLAS_LOAD";
  private static final String STAGE_RANGER_LOAD = "RANGER_LOAD";
  /**
   * Metric names read from inside those stages; any other metric name is ignored by
   * getMetricsJson.
   */
  private static final String METRIC_ENTITIES = "ENTITIES";
  private static final String METRIC_POLICIES = "POLICIES";
  private static final String METRIC_EVENTS = "EVENTS";
  private static final String METRIC_FUNCTIONS = "FUNCTIONS";
  private static final String METRIC_TABLES = "TABLES";
  private static final Logger LOG = LoggerFactory.getLogger(ReplicationManagerDaoHelper.class);

  /**
   * Copies each field of a scheduled-query result into the API row and sets only the
   * scheduled-queries slot of the returned wrapper.
   */
  public static ApiHive3ReplicationQueryResultRow toApiHive3ReplicationQueryResultRow(
      Hive3ScheduledQueriesResults.Hive3ScheduledQueriesResult result) {
    ApiHive3ReplicationScheduledQueriesResultRow scheduledQueriesRow =
        new ApiHive3ReplicationScheduledQueriesResultRow();
    scheduledQueriesRow.setQueryId(result.queryId);
    scheduledQueriesRow.setName(result.name);
    scheduledQueriesRow.setEnabled(result.enabled);
    scheduledQueriesRow.setNameSpace(result.nameSpace);
    scheduledQueriesRow.setSchedule(result.schedule);
    scheduledQueriesRow.setUser(result.user);
    scheduledQueriesRow.setQuery(result.query);
    scheduledQueriesRow.setNextExecution(result.nextExecution);
    scheduledQueriesRow.setExecutionId(result.executionId);

    ApiHive3ReplicationQueryResultRow row = new ApiHive3ReplicationQueryResultRow();
    row.setScheduledQueriesResultRow(scheduledQueriesRow);
    return row;

  }

  /**
   * Same field-by-field copy for a scheduled-execution result; only the scheduled-executions slot
   * of the wrapper is filled.
   */
  public static ApiHive3ReplicationQueryResultRow toApiHive3ReplicationQueryResultRow(
      Hive3ScheduledExecutionsResults.Hive3ScheduledExecutionsResult result) {

    ApiHive3ReplicationScheduledExecutionsResultRow scheduledExecutionsRow =
        new ApiHive3ReplicationScheduledExecutionsResultRow();
    scheduledExecutionsRow.setExecutionId(result.executionId);
    scheduledExecutionsRow.setName(result.name);
    scheduledExecutionsRow.setQueryId(result.queryId);
    scheduledExecutionsRow.setState(result.state);
    scheduledExecutionsRow.setStartTime(result.startTime);
    scheduledExecutionsRow.setEndTime(result.endTime);
    scheduledExecutionsRow.setElapsed(result.elapsed);
    scheduledExecutionsRow.setErrorMessage(result.errorMessage);
    scheduledExecutionsRow.setLastUpdateTime(result.lastUpdateTime);

    ApiHive3ReplicationQueryResultRow row = new ApiHive3ReplicationQueryResultRow();
    row.setScheduledExecutionsResultRow(scheduledExecutionsRow);
    return row;
  }

  /**
   * Converts one replication metric, including nested metadata and progress, and fills only the
   * replication-metrics slot of the wrapper, which updateReplicationMetrics relies on.
   */
  public static ApiHive3ReplicationQueryResultRow toApiHive3ReplicationQueryResultRow(
      Hive3ReplicationMetricsResults.ReplicationMetric result) {

    ApiHive3ReplicationMetricsResultRow replicationMetricsRow =
       new ApiHive3ReplicationMetricsResultRow();
    replicationMetricsRow.setScheduledExecutionId(result.getScheduledExecutionId());
    replicationMetricsRow.setPolicy(result.getPolicy());
    replicationMetricsRow.setDumpExecutionId(result.getDumpExecutionId());
    // Result times are in seconds and Date takes milliseconds, so a start time of 90 becomes a
    // Date at 90000 ms; the long literal keeps the product in long arithmetic.
    replicationMetricsRow.setStartDate(new Date(result.getStartTime()*1000L));
    // With no end time the end date stays unset, and the persisted metric then gets no end
    // instant.
    if (result.getEndTime() != null) {
      replicationMetricsRow.setEndDate(new Date(result.getEndTime()*1000L));
    }
    replicationMetricsRow.setErrorMessage(result.getErrorMessage());
    replicationMetricsRow.setMetadata(toApiHive3ReplicationMetricsMetadata(result.getMetadata()));
    replicationMetricsRow.setProgress(toApiHive3ReplicationMetricsProgress(result.getProgress()));

    ApiHive3ReplicationQueryResultRow row = new ApiHive3ReplicationQueryResultRow();
    row.setReplicationMetricsResultRow(replicationMetricsRow);
    return row;
  }

  /**
   * Returns null for null metadata; the replication type is mapped by enum constant name, so a
   * name with no matching API constant makes valueOf throw.
   */
  private static ApiHive3ReplicationMetricsMetadata toApiHive3ReplicationMetricsMetadata(
      Metadata md) {
    if (md == null) {
      return null;
    }
    ApiHive3ReplicationMetricsMetadata metadata = new ApiHive3ReplicationMetricsMetadata();
    metadata.setDbName(md.getDbName());
    metadata.setReplicationType(
        ApiHive3ReplicationMetricsMetadata.ReplicationType.valueOf(md.getReplicationType().toString()));
    metadata.setStagingDir(md.getStagingDir());
    metadata.setLastReplId(md.getLastReplId());
    return metadata;
  }

  /**
   * Returns null for null progress, which getStatus later reads as SKIPPED; status is mapped by
   * name and every stage is converted in order.
   */
  private static ApiHive3ReplicationMetricsProgress toApiHive3ReplicationMetricsProgress(Progress p) {
    if (p == null) {
      return null;
    }
    ApiHive3ReplicationMetricsProgress progress =
        new ApiHive3ReplicationMetricsProgress();
    progress.setStatus(ApiHive3ReplicationMetricsStatus.valueOf(p.getStatus().toString()));
    progress.setStages(p.getStages().stream()
        .map(s -> toApiHive3ReplicationMetricsStage(s)).collect(Collectors.toList()));
    return progress;
  }

  /**
   * Unlike the row times, stage start and end times are passed to Date as they are, without
   * scaling by 1000.
   */
  private static ApiHive3ReplicationMetricsStage toApiHive3ReplicationMetricsStage(Stage s) {
    ApiHive3ReplicationMetricsStage stage = new ApiHive3ReplicationMetricsStage();
    stage.setName(s.getName());
    stage.setStatus(ApiHive3ReplicationMetricsStatus.valueOf(s.getStatus().toString()));
    stage.setStartDate(new Date(s.getStartTime()));
    stage.setEndDate(new Date(s.getEndTime()));
    stage.setErrorLogPath(s.getErrorLogPath());
    stage.setMetrics(s.getMetrics().stream()
        .map(mt -> toApiHive3ReplicationMetricsMetric(mt)).collect(Collectors.toList()));
    return stage;
  }

  /**
   * Copies the metric name and its current and total counts unchanged.
   */
  private static ApiHive3ReplicationMetric toApiHive3ReplicationMetricsMetric(Metric mt) {
    ApiHive3ReplicationMetric metric = new ApiHive3ReplicationMetric();
    metric.setName(mt.getName());
    metric.setCurrentCount(mt.getCurrentCount());
    metric.setTotalCount(mt.getTotalCount());
    return metric;
  }

  /**
   * A read failure is logged and rethrown as a RuntimeException, while a parse failure is logged
   * and returns before any record is stored. Expects serviceId to name an existing service, since
   * its cluster is read for every record.
   */
  public static void updateReplicationMetrics(CmfEntityManager em, ServiceDataProvider sdp, long serviceId,
      File resultFile) {
    LOG.debug("Updating REPLICATION_METRICS. resultFile: " + resultFile.getAbsolutePath());
    String json;
    try {
      byte[] encoded = Files.readAllBytes(Paths.get(resultFile.getAbsolutePath()));
      // Decodes the bytes with the platform default charset.
      json = new String(encoded);
    } catch (IOException e) {
      e.printStackTrace();
      LOG.error(e.toString());
      throw new RuntimeException(e);
    }
    List<ApiHive3ReplicationQueryResultRow> results = null;
    ObjectMapper objectMapper = new ObjectMapper();
    DbService service = em.findService(serviceId);

    try {
      Hive3ReplicationMetricsResults hRes = objectMapper.
          readValue(json, Hive3ReplicationMetricsResults.class);
      // Every converted row carries the replication-metrics slot, which the checkState calls in
      // both loops depend on.
      results = hRes.results.stream().map(
          r -> toApiHive3ReplicationQueryResultRow(r)).collect(Collectors.toList());
    } catch (IOException e) {
      LOG.error(e.toString());
      e.printStackTrace();
      return;
    }
    // unfinishedExecutions holds at most one RUNNING row per policy, the latest one seen;
    // abandonedExecutions collects execution ids. With rows e1 RUNNING, e2 RUNNING, e3 SUCCESS for
    // one policy, e1 is abandoned when e2 arrives and e2 when e3 arrives, so only e3 keeps its own
    // status.
    Map<String, ApiHive3ReplicationMetricsResultRow> unfinishedExecutions = Maps.newHashMap();
    Set<Long> abandonedExecutions = Sets.newHashSet();
    for (ApiHive3ReplicationQueryResultRow r : results) {
      ApiHive3ReplicationMetricsResultRow row = r.getReplicationMetricsResultRow();
      Preconditions.checkState(row != null);
      // A RUNNING execution that is followed by another execution of the same
      // policy is treated as ABANDONED.
      ApiHive3ReplicationMetricsResultRow unfinished = unfinishedExecutions.get(row.getPolicy());
      if (unfinished != null) {
        LOG.debug("1. Abandoning " + unfinished.getScheduledExecutionId());
        abandonedExecutions.add(unfinished.getScheduledExecutionId());
        unfinishedExecutions.remove(row.getPolicy());
      }
      DbReplicationMetric.StatusEnum status = getStatus(row);
      if (status == DbReplicationMetric.StatusEnum.RUNNING) {
        unfinishedExecutions.put(row.getPolicy(), row);
      }
    }
    // The second pass needs the complete abandoned set from the first, so the two loops cannot be
    // merged.
    for (ApiHive3ReplicationQueryResultRow r : results) {
      ApiHive3ReplicationMetricsResultRow row = r.getReplicationMetricsResultRow();
      Preconditions.checkState(row != null);
      DbReplicationMetric metric = new DbReplicationMetric();
      metric.setCluster(service.getCluster());
      metric.setService(service);

      // Rows with no matching schedule are skipped and their partly built metric is dropped, so
      // nothing is stored for them.
      DbCommandSchedule sched = findSchedule(em, service, row.getPolicy());
      if (sched == null) {
        LOG.debug("Unable to find schedule for policy " + row.getPolicy());
        continue;
      }
      metric.setSchedule(sched);

      metric.setStartInstant(new Instant(row.getStartDate().getTime()));
      if (row.getEndDate() != null) {
        metric.setEndInstant(new Instant(row.getEndDate().getTime()));
      }

      // Abandonment overrides whatever status the progress data reports.
      if (abandonedExecutions.contains(row.getScheduledExecutionId())) {
        LOG.debug("2. Abandoning " + row.getScheduledExecutionId());
        metric.setStatusEnum(DbReplicationMetric.StatusEnum.ABANDONED);
      } else {
        metric.setStatusEnum(getStatus(row));
      }
      // Null when the row has no progress.
      metric.setMetrics(getMetricsJson(row));

      // For any status other than FAILED_ADMIN the raw message is stored, cut to 254 characters
      // when longer; a null message is stored as null.
      String msg = row.getErrorMessage();
      if (metric.getStatusEnum() != DbReplicationMetric.StatusEnum.FAILED_ADMIN) {
        if (msg != null && msg.length() > ERRMSG_LENGTH) {
          LOG.info("Truncating error message: " + msg);
          msg = msg.substring(0, ERRMSG_LENGTH);
        }
        metric.setErrorMessage(msg);
      } else {
        // FAILED_ADMIN comes from getStatus only when progress exists, so findErrorLogFile can
        // read the stages here; the message is wrapped in a localized text that also names the
        // error log path.
        String errorLogFile = findErrorLogFile(row);
        String msg2 = I18n.t(
            "message.command.service.hive3.replicationMetricsGetter.failedAdmin", msg, errorLogFile);
        if (msg2.length() > ERRMSG_LENGTH) {
          // len is the length of the wrapping text with an empty message. If that is 100
          // characters, the message is cut to 154 so that the rendered text fits in about 254; the
          // max with zero covers wrapping text that is already longer than the limit.
          int len =
              I18n.t(
                  "message.command.service.hive3.replicationMetricsGetter.failedAdmin", "", errorLogFile).length();
          // Room left for the error message once the surrounding text is counted.
          len = Math.max(0, ERRMSG_LENGTH - len);
          LOG.info("Truncating error message: " + msg);
          // The min keeps substring in range when the message is shorter than the room left.
          msg = msg.substring(0, Math.min(len, msg.length()));
          msg2 = I18n.t(
              "message.command.service.hive3.replicationMetricsGetter.failedAdmin", msg, errorLogFile);

        }
        metric.setErrorMessage(msg2);
      }

      LOG.debug("Update scheduleId: " + metric.getSchedule().getId() + ", startInstant: " +
          metric.getStartInstant() + ", status: " + metric.getStatusEnum().toString());

      // The metric is persisted before the schedule is read or updated.
      em.persistReplicationMetric(metric);
      DAOFactory daoFactory = ScmDAOFactory.getSingleton();
      // The schedule's current API view is fetched so its stored policy status can be compared
      // below.
      ApiReplicationSchedule existing = daoFactory.newReplicationManager().getSchedule(
          sched.getCluster().getName(), sched.getService().getName(), sched.getId(), DataView.SUMMARY);
      // The rebuilt schedule is sent with status FAILED_ADMIN and with schedule clause, run-as
      // user and policy options set to null.
      if (metric.getStatusEnum() == DbReplicationMetric.StatusEnum.FAILED_ADMIN) {
        LOG.debug("Schedule FAILED_ADMIN, setting as INACTIVE. id= " + sched.getId());
        ApiModelFactory factory = new ApiModelFactory(daoFactory, sdp);
        ApiReplicationSchedule newSchedule = factory.newReplicationSchedule(sched, DataView.SUMMARY);
        newSchedule.getHive3Arguments().setStatus(ApiHive3ReplicationArguments.PolicyStatus.FAILED_ADMIN);
        newSchedule.getHive3Arguments().setScheduleClause(null);
        newSchedule.getHive3Arguments().setRunAs(null);
        newSchedule.getHive3Arguments().setPolicyOptions(null);

        daoFactory.newReplicationManager().updateSchedule(
            sched.getCluster().getName(), sched.getService().getName(), sched.getId(), newSchedule);
      } else if (existing.getHive3Arguments().getStatus()
          == ApiHive3ReplicationArguments.PolicyStatus.FAILED_ADMIN){
        LOG.debug("Schedule ENABLED after FAILED_ADMIN. id= " + sched.getId());
        //  reset status
        ApiModelFactory factory = new ApiModelFactory(daoFactory, sdp);
        ApiReplicationSchedule newSchedule = factory.newReplicationSchedule(sched, DataView.SUMMARY);
        newSchedule.getHive3Arguments().setStatus(ApiHive3ReplicationArguments.PolicyStatus.ENABLED);
        newSchedule.getHive3Arguments().setScheduleClause(null);
        newSchedule.getHive3Arguments().setRunAs(null);
        newSchedule.getHive3Arguments().setPolicyOptions(null);

        daoFactory.newReplicationManager().updateSchedule(
            sched.getCluster().getName(), sched.getService().getName(), sched.getId(), newSchedule);
      }

    }
  }

  /**
   * Scans every command schedule of the service, parsing the arguments of each Hive 3 replication
   * schedule. Metric policies carry a "repl_" prefix, so a policy name "sales" matches
   * "repl_sales"; the first match is returned, or null if none.
   */
  private static DbCommandSchedule findSchedule(CmfEntityManager em, DbService service, String policy) {
    for (DbCommandSchedule sched : em.findCommandSchedulesByService(service)) {
      if (!sched.getCommandName().equals("Hive3ReplicationCommand")) {
        continue;
      }
      Hive3ReplicationCmdArgs args = JsonUtil2.valueFromString(
          Hive3ReplicationCmdArgs.class, sched.getCommandArguments());
      if (("repl_" + args.getPolicyName()).equals(policy)) {
        return sched;
      }
    }
    return null;
  }

  /**
   * Maps the progress status to a stored status: no progress gives SKIPPED, IN_PROGRESS gives
   * RUNNING, and any status without a branch is logged and gives UNKNOWN.
   */
  private static DbReplicationMetric.StatusEnum getStatus(ApiHive3ReplicationMetricsResultRow row) {
    if (row.getProgress() == null) {
      return DbReplicationMetric.StatusEnum.SKIPPED;
    }
    if (row.getProgress().getStatus() == ApiHive3ReplicationMetricsStatus.IN_PROGRESS) {
      return DbReplicationMetric.StatusEnum.RUNNING;
    }
    if (row.getProgress().getStatus() == ApiHive3ReplicationMetricsStatus.FAILED) {
      return DbReplicationMetric.StatusEnum.FAILED;
    }
    if (row.getProgress().getStatus() == ApiHive3ReplicationMetricsStatus.FAILED_ADMIN) {
      return DbReplicationMetric.StatusEnum.FAILED_ADMIN;
    }
    if (row.getProgress().getStatus() == ApiHive3ReplicationMetricsStatus.SUCCESS) {
      return DbReplicationMetric.StatusEnum.SUCCESS;
    }
    LOG.info("Unable to determine status from : " + row.toString());
    return DbReplicationMetric.StatusEnum.UNKNOWN;
  }

  /**
   * Builds a JSON summary of table, function, event, policy and entity counts from the stages;
   * returns null without progress. Expects metadata whenever progress is present, since the
   * replication type is read from it.
   */
  private static String getMetricsJson(ApiHive3ReplicationMetricsResultRow row) {
    if (row.getProgress() == null) {
      return null;
    }
    Hive3ReplicationMetrics metrics = new Hive3ReplicationMetrics();
    metrics.setPolicy(row.getPolicy());
    metrics.setType(row.getMetadata().getReplicationType().toString());

    for (ApiHive3ReplicationMetricsStage s : row.getProgress().getStages()) {
      // Load and dump stages write the same fields, so when both report TABLES the stage that
      // comes later in the list wins.
      if (s.getName().equals(STAGE_REPL_LOAD) || s.getName().equals(STAGE_REPL_DUMP)) {
        for (ApiHive3ReplicationMetric m : s.getMetrics()) {
          if (m.getName().equals(METRIC_TABLES)) {
            metrics.setTablesCurrent(m.getCurrentCount());
            metrics.setTablesTotal(m.getTotalCount());
          } else if (m.getName().equals(METRIC_FUNCTIONS)) {
            metrics.setFunctionsCurrent(m.getCurrentCount());
            metrics.setFunctionsTotal(m.getTotalCount());
          } else if (m.getName().equals(METRIC_EVENTS)) {
            metrics.setEventsCurrent(m.getCurrentCount());
            metrics.setEventsTotal(m.getTotalCount());
          }
        }
      } else if (s.getName().equals(STAGE_RANGER_LOAD)) {
        for (ApiHive3ReplicationMetric m : s.getMetrics()) {
          if (m.getName().equals(METRIC_POLICIES)) {
            metrics.setPoliciesCurrent(m.getCurrentCount());
            metrics.setPoliciesTotal(m.getTotalCount());
          }
        }
      } else if (s.getName().equals(STAGE_ATLAS_LOAD)) {
        for (ApiHive3ReplicationMetric m : s.getMetrics()) {
          if (m.getName().equals(METRIC_ENTITIES)) {
            metrics.setEntitiesCurrent(m.getCurrentCount());
            metrics.setEntitiesTotal(m.getTotalCount());
          }
        }
      }
    }
    // Fields for stages or metrics absent from the row are left at whatever defaults
    // Hive3ReplicationMetrics gives them.
    return JsonUtil2.valueAsString(metrics);
  }

  /**
   * Returns the error log path of the first stage that has one, in stage order, or null when no
   * stage does; progress must be non-null.
   */
  private static String findErrorLogFile(ApiHive3ReplicationMetricsResultRow row) {
    for (ApiHive3ReplicationMetricsStage stage : row.getProgress().getStages()) {
      if (stage.getErrorLogPath() != null) {
        return stage.getErrorLogPath();
      }
    }
    return null;
  }
}
