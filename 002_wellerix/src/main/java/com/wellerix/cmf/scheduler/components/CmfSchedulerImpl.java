package com.wellerix.cmf.scheduler.components;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.scheduler.CmfJobFactory;
import com.wellerix.cmf.scheduler.CmfScheduler;
import com.wellerix.cmf.scheduler.CommandDispatcherJob;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;
import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.RAMJobStore;
import org.quartz.spi.MutableTrigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Wraps a Quartz {@link Scheduler} and provides a mechanism for clients to
 * create jobs from command schedules. The scheduled jobs (all instances of
 * {@link CommandDispatcherJob}) are disposable in that they can be completely
 * regenerated from a {@link DbCommandSchedule}, with subsequent fire-times
 * computed after the schedule's fire-after time.
 *
 * Recurring schedules use a calendar-interval schedule; one-time schedules use
 * a simple schedule.
 */
@Component
public class CmfSchedulerImpl implements CmfScheduler {

  /**
   * System property name; when unset the Quartz pool gets a single worker thread.
   */
  private static final String QUARTZ_THREADPOOL_SIZE_PROPERTY =
      CmfSchedulerImpl.class.getName() + ".QUARTZ_THREADPOOL_SIZE";
  /**
   * Logs under the interface name, so entries appear under CmfScheduler rather than this class.
   */
  private static final Logger LOG = LoggerFactory.getLogger(CmfScheduler.class);
  /**
   * Shared across instances so each scheduler built in this JVM gets a distinct Quartz instance
   * name.
   */
  private static final AtomicInteger instanceId = new AtomicInteger();

  @VisibleForTesting
  final Scheduler scheduler;

  public CmfSchedulerImpl() {
    this((Properties)null);
  }

  @VisibleForTesting
  CmfSchedulerImpl(Properties additionalQuartzProps) {
    // The given properties are only defaults here; the puts below override any of the same keys.
    Properties p = new Properties(additionalQuartzProps);
    // the instance name is shared across all Quartz instances so should
    // be globally unique.
    p.put(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME,
        "com.wellerix.cmf.scheduler-" +
        instanceId.incrementAndGet());
    // we have the schedules persisted by CMF
    p.put(StdSchedulerFactory.PROP_JOB_STORE_CLASS, RAMJobStore.class.getName());
    // We can get by with very few threads since the CommandDispatcherJob will
    // be short lived since it just has to fire off a command.
    p.put(StdSchedulerFactory.PROP_THREAD_POOL_PREFIX + ".threadCount",
        Integer.getInteger(QUARTZ_THREADPOOL_SIZE_PROPERTY, 1).toString());
    // Daemon threads keep the scheduler from holding the JVM open at exit if shutDown is never
    // called.
    p.put(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON,
        "true");
    p.put(StdSchedulerFactory.PROP_THREAD_POOL_PREFIX + ".makeThreadsDaemons",
        "true");

    try {
      // Checked Quartz failures are rethrown unchecked, as in every method of this class.
      scheduler = new StdSchedulerFactory(p).getScheduler();
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }
  }

  @VisibleForTesting
  CmfSchedulerImpl(Scheduler scheduler) {
    // Uses the given scheduler as is; nothing here configures or starts it until start is called.
    this.scheduler = scheduler;
  }

  @Override
  public synchronized void start(OperationsManager om, EntityManagerFactory emf) {
    try {
      // The job factory must be set before start so that fired jobs are built with the operations
      // manager and entity manager factory.
      scheduler.setJobFactory(new CmfJobFactory(om, emf));
      scheduler.start();
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public synchronized void shutDown() {
    try {
      scheduler.shutdown();
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }
  }

  @VisibleForTesting
  static JobDetail createJobDetail(JobKey key, DbCommandSchedule schedule) {
    JobDataMap map = new JobDataMap();
    CommandDispatcherJob.storeJobArgs(createJobArgs(schedule), map);

    return JobBuilder.newJob()
        .withIdentity(key)
        .ofType(CommandDispatcherJob.class)
        .usingJobData(map)
        .build();
  }

  private static JobKey createJobKey(DbCommandSchedule schedule) {
    // One job per schedule id; addJob relies on this key to detect duplicates.
    return new JobKey(schedule.getId().toString());
  }

  private static CommandDispatcherJob.JobArgs createJobArgs(
      DbCommandSchedule sch) {
    return new CommandDispatcherJob.JobArgs(
        sch.getCommandName(),
        sch.getDisplayName(),
        sch.getDescription(),
        sch.getCommandArguments() == null ? null :
            JsonUtil2.valueFromString(CmdArgs.class, sch.getCommandArguments()),
        sch.getCluster() == null ? null : sch.getCluster().getId(),
        sch.getService() == null ? null : sch.getService().getId(),
        sch.getRole() == null ? null : sch.getRole().getId(),
        sch.getHost() == null ? null : sch.getHost().getId(),
        sch.getId(),
        sch.getVersion());
  }

  /**
   * Returns null when the schedule is paused or has no fire time left after its fire-after time,
   * so callers must treat null as "nothing to schedule".
   */
  private Trigger createAdjustedTrigger(DbCommandSchedule schedule) {
    if (schedule.isPaused()) {
      // We do not need to create a trigger if the schedule is paused.
      return null;
    }
    Trigger trigger = createTrigger(schedule.getStartTime(),
        schedule.getEndTime(), schedule.getRepeatInterval(),
        schedule.getRepeatIntervalUnit());
    // If the schedule has fired before, the fireAfterTime may be set and we
    // need to adjust the trigger using this.
    Instant nextFireAfterTime = schedule.getFireAfterTime();
    // Fire-after time must be set first, normally by validateAndInitScheduleState.
    Preconditions.checkArgument(nextFireAfterTime != null);
    // If the fire after time is before the start-time, there is no need to
    // adjust.
    if (!nextFireAfterTime.isBefore(schedule.getStartTime())) {
      // ask the trigger for the next fire time after the fire-after time and
      // start a new trigger from there.
      Date nextFireTime = trigger.getFireTimeAfter(nextFireAfterTime.toDate());
      // Example: hourly from 10:00 with fire-after 12:30 gives 13:00, and the new trigger starts
      // there so earlier slots are not fired as misfires.
      if (nextFireTime != null) {
        trigger = createTrigger(new Instant(nextFireTime), schedule.getEndTime(), schedule.getRepeatInterval(),
            schedule.getRepeatIntervalUnit());
      } else {
        // No later fire time, for example past the end time or a one-time schedule already fired,
        // so nothing is scheduled.
        trigger = null;
      }
    }

    return trigger;
  }

  private Trigger createTrigger(Instant startTime,
      Instant endTime, long interval, ScheduleRepeatIntervalUnit intervalUnit) {
    Preconditions.checkArgument(startTime != null);
    // Zero means one-time; the cast to int below requires the interval to fit in an int.
    Preconditions.checkArgument(interval >= 0);
    Preconditions.checkArgument(interval <= Integer.MAX_VALUE);

    TriggerBuilder<Trigger> tb = TriggerBuilder.newTrigger();

    // Calendar intervals keep month and year steps on calendar boundaries instead of fixed
    // millisecond lengths.
    if (interval > 0) {
      // Make a recurring trigger using a calendar-interval schedule.
      CalendarIntervalScheduleBuilder schBuilder =
          CalendarIntervalScheduleBuilder.calendarIntervalSchedule();
      tb.withSchedule(
          schBuilder.withInterval((int) interval,
              convertToQuartzIntervalUnit(intervalUnit)));
    } else {
      tb.withSchedule(SimpleScheduleBuilder.simpleSchedule());
    }
    // The ignore-misfire policy fires missed times as soon as possible instead of skipping them.
    Trigger trigger = tb.startAt(startTime.toDate())
        .build();
    ((MutableTrigger)trigger).setMisfireInstruction(
        Trigger.MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY);

    if (endTime != null) {
      ((MutableTrigger)trigger).setEndTime(endTime.toDate());
    }
    return trigger;
  }

  private static DateBuilder.IntervalUnit convertToQuartzIntervalUnit(
      ScheduleRepeatIntervalUnit unit) {
    // A null unit throws NullPointerException from the switch rather than the
    // IllegalArgumentException below.
    switch(unit) {
      case SECOND:
        return DateBuilder.IntervalUnit.SECOND;
      case MINUTE:
        return DateBuilder.IntervalUnit.MINUTE;
      case HOUR:
        return DateBuilder.IntervalUnit.HOUR;
      case DAY:
        return DateBuilder.IntervalUnit.DAY;
      case WEEK:
        return DateBuilder.IntervalUnit.WEEK;
      case MONTH:
        return DateBuilder.IntervalUnit.MONTH;
      case YEAR:
        return DateBuilder.IntervalUnit.YEAR;
      default:
        throw new IllegalArgumentException("Invalid schedule interval unit - " +
            unit);
    }
  }

  /**
   * {@inheritDoc}
   *
   * We also expect that the schedule has been persisted and will have a
   * non-null ID.
   */
  @Override
  public synchronized boolean addJob(DbCommandSchedule schedule) {
    Preconditions.checkNotNull(schedule);
    Preconditions.checkArgument(schedule.getId() != null &&
        schedule.getId() > 0);
    // Validation runs before any scheduler state is read or changed.
    schedule.validate();
    JobKey jobKey = createJobKey(schedule);
    try {
      // Duplicates throw rather than replace; updateJob removes first to avoid this.
      if (scheduler.checkExists(jobKey)) {
        throw new IllegalStateException(String.format("Cannot add - job for " +
            "command schedule (%d) already exists in scheduler",
            schedule.getId()));
      } else {
        Trigger trigger = createAdjustedTrigger(schedule);
        // A null trigger means paused or no future fire times; that case falls through and returns
        // false.
        if (trigger != null) {
          scheduler.scheduleJob(createJobDetail(jobKey, schedule), trigger);
          LOG.info("Added command schedule '{}' to the scheduler",
              schedule.getId());
          return true;
        }
      }
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }
    LOG.info("Skipping adding command schedule '{}' to the scheduler since it " +
        "should not trigger going forward", schedule.getId());
    return false;
  }

  /**
   * {@inheritDoc}
   *
   * Note that the lock on the scheduler serializes concurrent attempts to
   * modify a schedule.
   */
  @Override
  public synchronized void validateAndInitScheduleState(DbCommandSchedule newSch,
      DbCommandSchedule oldSch) {
    Preconditions.checkArgument(newSch != null);
    // The new schedule must not yet carry an id; an old schedule, if given, must be persisted.
    Preconditions.checkArgument(newSch.getId() == null);
    Preconditions.checkArgument(oldSch == null || (oldSch.getId() != null &&
        (oldSch.getId() > 0)));
    Instant now = Instant.now();

    // The version goes up by one on every change and is passed to the job through its arguments.
    newSch.setVersion(oldSch == null ? 0 : oldSch.getVersion() + 1);
    if (newSch.getStartTime() == null) {
      // Without a start-time, the schedule starts now.
      newSch.setStartTime(now);
      newSch.validate();
      // One millisecond before now, so a start time of now is still after the fire-after time and
      // fires.
      newSch.setFireAfterTime(now.minus(1));
      return;
    }

    // Validation only after the start time is known to be set.
    newSch.validate();

    boolean resetSchedule = false;
    // We have a start-time specified; see if we need to reset the fire-time or
    // we continue with the incumbent schedule.
    if (oldSch == null || !Objects.equal(newSch.getStartTime(),
        oldSch.getStartTime())) {
      // If the old schedule or its start-time is different, we need to reset
      // the schedule.
      resetSchedule = true;
    } else if (!Objects.equal(newSch.getRepeatInterval(),
        oldSch.getRepeatInterval()) ||
        newSch.getRepeatIntervalUnit() != oldSch.getRepeatIntervalUnit() ||
        newSch.isPaused() != oldSch.isPaused()) {
      // If other schedule parameters are different, then we need to reset.
      // Note that we do not reset the schedule if it was paused previously
      // and it continues to be paused; we only reset the schedule if the
      // pause-value is altered.
      resetSchedule = true;
    } else if (!Objects.equal(newSch.getEndTime(), oldSch.getEndTime())) {
      // If the end-time is altered, we must reset if there aren't available
      // triggers going forward. We'll construct a new trigger from the old
      // schedule.
      if (createAdjustedTrigger(oldSch) == null) {
        // Since the incumbent schedule has no triggers going forward, we may
        // need to reschedule.
        resetSchedule = true;
      }
    }
    // Keep the old fire-after time when it is already at or past now, so a reset never lets times
    // already passed fire again.
    if (resetSchedule &&
        (oldSch == null || now.minus(1).isAfter(oldSch.getFireAfterTime()))) {
      // The schedule is new or its parameters changed, and the old
      // fire-after time (if any) is not later than now; the schedule should
      // not fire until after this instant.
      newSch.setFireAfterTime(now.minus(1));
    } else {
      // We'll use the fire after time from the incumbent schedule.
      Preconditions.checkArgument(oldSch.getFireAfterTime() != null);
      // On this path oldSch is non-null: a null oldSch always sets resetSchedule and takes the
      // first branch.
      newSch.setFireAfterTime(oldSch.getFireAfterTime());
    }
  }

  /**
   * {@inheritDoc}
   *
   * We'll just delete and add back a new job. This will work since the job
   * can be completely generated from the schedule.
   */
  @Override
  public synchronized boolean updateJob(DbCommandSchedule schedule) {
    // Remove then add, all under this lock, so no other call sees the job missing in between.
    Preconditions.checkNotNull(schedule);
    Preconditions.checkArgument(schedule.getId() != null &&
        schedule.getId() > 0);
    removeJob(schedule);
    return addJob(schedule);
  }

  @Override
  public synchronized boolean removeJob(DbCommandSchedule schedule) {
    Preconditions.checkNotNull(schedule);
    Preconditions.checkArgument(schedule.getId() != null &&
        schedule.getId() > 0);
    try {
      // Returns false when no job exists for the schedule.
      return scheduler.deleteJob(createJobKey(schedule));
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public synchronized Date getNextFireTime(DbCommandSchedule schedule) {
    Trigger trigger = getTriggerForSchedule(schedule);
    if (trigger == null) {
      return null;
    }
    Date nextFireTime = null;
    try {
      // BLOCKED means the job is running and the trigger may already have moved on to the slot
      // after this one.
      if (scheduler.getTriggerState(trigger.getKey()) ==
          Trigger.TriggerState.BLOCKED) {
        // If the job is already running, the trigger's next fire time is not
        // reliable while it runs; use the latest trigger's previous fire time.
        Trigger latest = getTriggerForSchedule(schedule);
        if (latest == null) {
          // The trigger may be gone if this was a one-time schedule that
          // has completed.
          return null;
        }
        nextFireTime = latest.getPreviousFireTime();
      }
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }
    // Falls back to the trigger's own next fire time when not running or no previous fire time is
    // known.
    return nextFireTime != null ? nextFireTime : trigger.getNextFireTime();
  }

  private Trigger getTriggerForSchedule(DbCommandSchedule schedule) {
    List<? extends Trigger> trigger = null;
    try {
      trigger = scheduler.getTriggersOfJob(createJobKey(schedule));
    } catch (SchedulerException se) {
      throw new RuntimeException(se);
    }
    if (trigger == null || trigger.isEmpty()) {
      return null;
    }
    // Each job gets exactly one trigger in addJob; more than one breaks that rule.
    Preconditions.checkState(trigger.size() == 1,
        "Found multiple triggers for schedule " + schedule.getId() + ".");
    return trigger.get(0);
  }

  @VisibleForTesting
  public void clearAllJobs() {
    try {
      scheduler.clear();
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }
  }

}
