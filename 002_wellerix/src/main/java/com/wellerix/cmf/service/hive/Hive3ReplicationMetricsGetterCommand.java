/*
 * Periodically queries Hive replication metrics for every policy, running as an internal,
 * non-exclusive command. constructWork picks a lower time bound from the service's metric records.
 * It then returns a sequence: first a step that schedules the next run, then a work that samples
 * the metrics several times. When a run ends, onFinish calls scheduleCommand, which reschedules
 * the existing getter schedule or creates one. Poll duration and sample rate come from JVM system
 * properties. The static replicationCluster value is shared by the whole JVM and is read through
 * isCmdRunningOnSource and isCmdRunningOnTarget.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbReplicationMetric;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hive3ReplicationMetricsGetterCommand extends AbstractServiceCmdWorkCommand<Hive3ReplicationMetricsGetterCmdArgs> {

  private static final Logger LOG = LoggerFactory
      .getLogger(Hive3ReplicationMetricsGetterCommand.class);

  public static final String COMMAND_NAME = "HiveOnTezReplicationMetricsGetter";
  private static final String I18N_INFIX = "service.hive3.replicationMetricsGetter";
  private static final String STATS_POLL_DURATION = "bdr.hive3.stats.poll.duration";
  private static final String STATS_SAMPLE_RATE = "bdr.hive3.stats.sample.rate";
  public static final int DEFAULT_STATS_POLL_DURATION = 30;
  public static final int DEFAULT_STATS_SAMPLE_RATE = 3;
  public final static String sourceCluster = "SOURCE_CLUSTER";
  public final static String targetCluster = "TARGET_CLUSTER";

  /**
   * Static and mutable, so one setReplicationCluster call changes the answer of
   * isCmdRunningOnSource and isCmdRunningOnTarget for every caller; it starts as TARGET_CLUSTER.
   */
  private static String replicationCluster = targetCluster;

  public Hive3ReplicationMetricsGetterCommand(
      ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HIVE3_REPLICATION_METRICS_GETTER_COMMAND;
  }

  @Override
  public CmdWork constructWork(DbService target,
      Hive3ReplicationMetricsGetterCmdArgs args) throws CmdNoopException {

    // Starting from the oldest still-running record means metrics of runs in progress are fetched
    // again; only when nothing is running does the last finished record set the bound.
    DbReplicationMetric last = CmfEntityManager.currentCmfEntityManager().findOldestRunningReplicationMetricByService(target);

    if (last == null) {
      last = CmfEntityManager.currentCmfEntityManager().findLastFinishedReplicationMetricByService(target);
    }

    Hive3ReplicationCmdArgs hive3ReplicationArgs = new Hive3ReplicationCmdArgs();
    hive3ReplicationArgs.setHiveOp(Hive3ReplicationCmdArgs.HiveReplOperations.QUERY_REPLICATION_METRICS);
    hive3ReplicationArgs.setPolicyName(null);  // We want to get the metrics for all the policies
    hive3ReplicationArgs.setLimitResults(1000);
    if (last != null) {
      // Milliseconds become whole seconds, e.g. 1700000000123 gives 1700000000; with no record at
      // all, no lower time bound is set and only the 1000-result limit applies.
      hive3ReplicationArgs.setLimitStartTime(last.getStartInstant().getMillis()/1000);
    }

    // Create the work that queries the replication metrics.
    String subCommand = "replicationMetrics";
    String describe = "message.command.service.hive3.replicationSchedule." + subCommand + ".help";
    MessageWithArgs description = MessageWithArgs.of(describe);

    List<CmdStep> steps = new LinkedList<>();
    // The scheduling step comes before the query work in the sequence, so the next run is arranged
    // before the metrics are fetched.
    steps.add(CmdStep.of(Hive3ReplicationGetterScheduleNextWork.of(target.getId(), getPollDuration())));

    // Fetch the latest metrics

    String processNameSuffix = "replication-schedule-" + subCommand + "-";
    // Appends the first hyphen-separated group of a random UUID, so each run gets a distinct
    // process name.
    processNameSuffix = processNameSuffix + StringUtils.substringBefore(UUID.randomUUID().toString(), "-");

    int sampleRate = getSampleRate();
    int pollDuration = getPollDuration();

    // Number of samples taken within one poll duration.
    int iterations = 1;

    // Integer division gives the sample count: the defaults 30/3 give 10, 30/7 gives 4, and 2/3
    // gives 0, which is raised to 1. A poll duration of 1 or less, or a sample rate below 1, keeps
    // a single iteration and avoids dividing by zero.
    if (pollDuration > 1 && sampleRate >= 1) {
      iterations = pollDuration/sampleRate;
      if (iterations == 0) {
        iterations = 1;
      }
    }

    // The last argument is the sample rate times 60, which is 180 with the default rate of 3;
    // getNextStartTime treats the same rate as minutes.
    CmdWork work =  Hive3ReplicationCmdWork.of(
              Hive3ReplicationCmdWork.getRole(target),
              processNameSuffix,
              hive3ReplicationArgs,
              description,
              true,
              iterations,
              sampleRate*60);

    steps.add(CmdStep.of(work));
    SeqCmdWork seq = SeqCmdWork.of(steps);
    return seq;
  }

  @Override
  protected String getMsgKeyInfix() {
    return I18N_INFIX;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isAvailable(DbService target) {
    // Internal commands have no restrictions on availability
    return true;
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

  /**
   * Scans the service's schedules, keeping the last one named COMMAND_NAME as the getter and
   * counting schedules named Hive3ReplicationCommand. An existing getter is only updated, and only
   * when no command from it is active. Its start time moves only if at least one replication
   * schedule exists; otherwise the copy keeps the getter's start time. With no getter, a new
   * unpaused schedule with default arguments is added, starting one sample rate from now.
   */
  public static void scheduleCommand(CmfEntityManager em, DbService hive3, ScheduleManager sm, Duration duration) {
    List<DbCommandSchedule> schedules = em.findCommandSchedulesByService(hive3);
    DbCommandSchedule getter = null;
    int count = 0;
    for (DbCommandSchedule schedule: schedules) {
      if (schedule.getCommandName().equals(COMMAND_NAME)) {
        getter = schedule;
      }
      if (schedule.getCommandName().equals("Hive3ReplicationCommand")) {
        count += 1;
      }
    }
    if (getter != null) {
      boolean active = !em.findActiveCommandsBySchedule(getter, true, 0, 100).isEmpty();
      if (!active) {

        // The new schedule is a copy because updateCommandSchedule takes both the old and the
        // replacement schedule.
        DbCommandSchedule next = new DbCommandSchedule(getter.getCommandName());
        next.copy(getter);
        if (count > 0) {
          // A null duration falls back to the sample rate in minutes, e.g. 3 minutes from now with
          // the default.
          if (duration == null) {
            next.setStartTime(getNextStartTime());
          } else {
            next.setStartTime(getNextStartTime(duration));
          }
        }
        sm.updateCommandSchedule(em, getter, next);
      }
      return;
    }

    DbCommandSchedule schedule = new DbCommandSchedule(COMMAND_NAME);
    schedule.setService(hive3);
    schedule.setPaused(false);
    schedule.setStartTime(getNextStartTime());

    Hive3ReplicationMetricsGetterCmdArgs args = new Hive3ReplicationMetricsGetterCmdArgs();
    schedule.setCommandArguments(JsonUtil2.valueAsString(args));
    sm.addCommandSchedule(em, schedule);
  }

  static private Instant getNextStartTime() {
    Integer rate = getSampleRate();
    Duration duration = Minutes.minutes(rate).toStandardDuration();
    return Instant.now().plus(duration);
  }

  static private Instant getNextStartTime(Duration duration) {
    return Instant.now().plus(duration);
  }

  static private int getPollDuration() {
    // Integer.getInteger reads a JVM system property and returns the default of 30 when the
    // property is missing or not an integer.
    int duration = Integer.getInteger(STATS_POLL_DURATION, DEFAULT_STATS_POLL_DURATION);
    return duration;
  }

  static private int getSampleRate() {
    int rate = Integer.getInteger(STATS_SAMPLE_RATE, DEFAULT_STATS_SAMPLE_RATE);
    return rate;
  }

  public static String getReplicationCluster() {
    return replicationCluster;
  }

  public static void setReplicationCluster(String replicationCluster) {
    Hive3ReplicationMetricsGetterCommand.replicationCluster = replicationCluster;
  }

  public static Boolean isCmdRunningOnSource() {
    return sourceCluster.equals(replicationCluster);
  }

  public static Boolean isCmdRunningOnTarget() {
    return targetCluster.equals(replicationCluster);
  }

  @Override
  protected void onFinish(CmfEntityManager em, DbCommand command) {
    // Each finished run reschedules with a null duration, so the next start is one sample rate
    // after now when replication schedules exist.
    scheduleCommand(em, command.getService(), sdp.getScheduleManager(), null);
  }
}
