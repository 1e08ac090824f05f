package com.wellerix.cmf.scheduler.components;

import static com.wellerix.cmf.model.ScheduleRepeatIntervalUnit.DAY;
import static com.wellerix.cmf.model.ScheduleRepeatIntervalUnit.HOUR;
import static com.wellerix.cmf.model.ScheduleRepeatIntervalUnit.MINUTE;
import static com.wellerix.cmf.model.ScheduleRepeatIntervalUnit.MONTH;
import static com.wellerix.cmf.model.ScheduleRepeatIntervalUnit.SECOND;
import static com.wellerix.cmf.model.ScheduleRepeatIntervalUnit.WEEK;
import static com.wellerix.cmf.model.ScheduleRepeatIntervalUnit.YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.argThat;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.scheduler.CmfJobFactory;
import com.wellerix.cmf.scheduler.CommandDispatcherJob;
import com.wellerix.cmf.scheduler.CommandDispatcherJob.JobArgs;
import com.wellerix.cmf.scheduler.SchedulerTestUtils;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentMatcher;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.quartz.CalendarIntervalTrigger;
import org.quartz.DateBuilder;
import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerListener;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.TriggerListener;
import org.quartz.listeners.SchedulerListenerSupport;
import org.quartz.listeners.TriggerListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests for {@link CmfSchedulerImpl}.
 */
public class CmfSchedulerImplTest extends BaseTest {
  private static final Logger LOG =
      LoggerFactory.getLogger(CmfSchedulerImplTest.class);

  private static DbCluster cluster;
  private static DbService service;
  private static DbRole role;
  private static DbHost host;

  @BeforeClass
  public static void beforeclass() {
    // These rows are shared by every test, so they are created once for the class.
    BaseTest.runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Create a cluster/service/role/host hierarchy in the database.
        cluster = new DbCluster("TestCluster", 1L);
        cmfEM.persistCluster(cluster);

        service = new DbService("TestService", "test");
        cmfEM.persistService(service);

        host = new DbHost("testhost.example", "TestHost", "203.0.113.1", null);
        cmfEM.persistHost(host);

        role = new DbRole("TestRole", "test");
        role.setHost(host);
        service.addRole(role);
      }
    });
  }

  @After
  public void after() {
    // Deleting the Quartz schedulers after each test keeps jobs from leaking into the next test.
    cleanDatabase();
    SchedulerTestUtils.deleteAllQuartzSchedulers();
  }

  @Test
  public void testStartAndShutdown() throws SchedulerException {
    // Verify the starting behavior with a mock scheduler.
    Scheduler mock = mock(Scheduler.class);
    CmfSchedulerImpl scheduler = new CmfSchedulerImpl(mock);
    scheduler.start(om, emf);
    // Verify that we create and set the job factory on startup.
    verify(mock, times(1)).setJobFactory(isA(CmfJobFactory.class));

    // Now re-create the scheduler with the real implementation and verify that
    // we correctly start/shutdown the scheduler.
    scheduler = new CmfSchedulerImpl();
    // A freshly built scheduler is neither started nor shut down; the test field exposes the
    // underlying Quartz instance.
    assertFalse(scheduler.scheduler.isStarted());
    scheduler.start(om, emf);
    assertTrue(scheduler.scheduler.isStarted());
    assertFalse(scheduler.scheduler.isShutdown());
    scheduler.shutDown();
    assertTrue(scheduler.scheduler.isShutdown());

    // Check shutdown when scheduler has not been started.
    scheduler = new CmfSchedulerImpl();
    assertFalse(scheduler.scheduler.isShutdown());
    // Shutting down a scheduler that never started still leaves it shut down.
    scheduler.shutDown();
    assertTrue(scheduler.scheduler.isShutdown());
  }

  @Test
  public void testAddJobBasic() throws SchedulerException {
    // Just see if the addJob method works.
    Instant sTime = DateTime.now().plusDays(1).toInstant();
    Instant eTime = DateTime.now().plusDays(10).toInstant();
    // These objects are not persisted; only their IDs should be used.
    DbCluster cluster = new DbCluster("TestCluster", 1L);
    cluster.setId(100L);
    DbService service = new DbService("TestService", "test");
    service.setId(200L);
    DbHost host = new DbHost("testhost.example", "TestHost", "203.0.113.1", null);
    host.setId(300L);
    DbRole role = new DbRole("TestRole", "test");
    role.setId(400L);

    CmdArgs cArgs = BasicCmdArgs.of("arg1");
    DbCommandSchedule sch =
        new DbCommandSchedule("cmd1",
            JsonUtil2.valueAsString(cArgs), "testAddJobBasic", null, cluster,
            service, role, host, sTime, eTime, 2L, MINUTE, false);
    sch.setId(5000L);
    sch.setVersion(10L);

    CmfSchedulerImpl scheduler = new CmfSchedulerImpl();
    assertTrue(addJob(scheduler, sch));

    // Add another auto-scheduled job and validate it as well.
    DbCommandSchedule sch2 =
        new DbCommandSchedule("cmd2", JsonUtil2.valueAsString(cArgs),
            "testAddJobBasic2", null, cluster, service, null, host, sTime, null,
            2L, MINUTE, false);
    sch2.setId(6000L);
    sch2.setVersion(20L);
    assertTrue(addJob(scheduler, sch2));

    // Validate the internals of the quartz scheduler.
    org.quartz.Scheduler qScheduler = scheduler.scheduler;
    // Job keys are the schedule IDs as strings.
    JobKey expKey1 = new JobKey("5000");
    JobKey expKey2 = new JobKey("6000");

    assertEquals(2, qScheduler.getJobKeys(null).size());
    validateJobDetail(qScheduler.getJobDetail(expKey1), new JobArgs(
      "cmd1", "testAddJobBasic", null, cArgs, cluster.getId(),
      service.getId(), role.getId(), host.getId(), sch.getId(),
      sch.getVersion()));
    validateJobDetail(qScheduler.getJobDetail(expKey2), new JobArgs(
      "cmd2", "testAddJobBasic2", null, cArgs, cluster.getId(),
      service.getId(), null, host.getId(), sch2.getId(),
      sch2.getVersion()));

    assertEquals(2, qScheduler.getTriggerKeys(null).size());
    validateTrigger(qScheduler.getTriggersOfJob(expKey1).get(0),
        sTime.toDate(), eTime.toDate(), 2, IntervalUnit.MINUTE);
    validateTrigger(qScheduler.getTriggersOfJob(expKey2).get(0),
        sTime.toDate(), null, 2, IntervalUnit.MINUTE);
  }

  @Test
  public void testAddJobSimpleSchedAndCheckCmdExec() throws Throwable {
    final CmfSchedulerImpl scheduler = new CmfSchedulerImpl();
    final OperationsManager om = mock(OperationsManager.class);
    CmdArgs cArgs = BasicCmdArgs.of("arg1");
    final AtomicLong schId = new AtomicLong();
    final AtomicReference<Instant> startTime = new AtomicReference<Instant>();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommandSchedule sch = new DbCommandSchedule("cmd1");
        // Use new CmdArgs instance to make sure we're not relying on identity.
        sch.setCommandArguments(JsonUtil2.valueAsString(cArgs));
        scheduler.validateAndInitScheduleState(sch, null);
        startTime.set(sch.getStartTime());
        assertNotNull(sch.getFireAfterTime());
        cmfEM.persistCommandSchedule(sch);
        assertTrue(scheduler.addJob(sch));
        schId.set(sch.getId());
      }
    });
    verifyGlobalCmdInvoked(scheduler, om, schId.get(), startTime.get(), 1);
  }

  @Test
  public void testAddJobRepeatSchedAndCheckCmdExec() throws Throwable {
    final CmfSchedulerImpl scheduler = createSchedulerWithLogging();
    final OperationsManager om = mock(OperationsManager.class);
    CmdArgs cArgs = BasicCmdArgs.of("arg1");
    // Starts 2 seconds out so both the first firing and a 2-second repeat fall well inside the
    // wait.
    final Instant sTime = DateTime.now().plusSeconds(2).toInstant();
    final AtomicLong schId = new AtomicLong();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommandSchedule sch = new DbCommandSchedule("cmd1");
        sch.setCommandArguments(JsonUtil2.valueAsString(cArgs));
        sch.setStartTime(sTime);
        sch.setRepeatInterval(2L);
        sch.setRepeatIntervalUnit(ScheduleRepeatIntervalUnit.SECOND);
        scheduler.validateAndInitScheduleState(sch, null);
        assertNotNull(sch.getFireAfterTime());
        cmfEM.persistCommandSchedule(sch);
        assertTrue(scheduler.addJob(sch));
        schId.set(sch.getId());
      }
    });

    // Stubbed so each firing gets a command back; without it the mock returns null.
    when(om.executeGlobalCmd(isA(CmfEntityManager.class), eq("cmd1"),
        RelaxedCmdArgMatcher.of(cArgs))).thenReturn(
        CommandUtils.createCommand("cmd1"));
    verifyGlobalCmdInvoked(scheduler, om, schId.get(), sTime, 2);
  }

  @Test
  public void testAddJobVariousSchedules() throws SchedulerException {
    // Tests that the Quartz scheduler is correctly configured for various
    // valid schedules.

    // No start time, no end time.
    addSchAndValidateTriggerWithStartOfNow(
        null, 2, MINUTE, IntervalUnit.MINUTE);

    // Repeat interval 0.
    addSchAndValidateTriggerWithStartOfNow(
        null, 0, MINUTE, IntervalUnit.MINUTE);

    Instant sTime = DateTime.now().plusDays(1).toInstant();
    Trigger trigger =
        addScheduleAndGetTrigger(sTime, null, 2L, HOUR);
    validateTrigger(trigger, sTime.toDate(), null, 2, IntervalUnit.HOUR);

    // Repeat interval 0 again.
    sTime = DateTime.now().plusDays(1).toInstant();
    trigger = addScheduleAndGetTrigger(sTime, null, 0L, HOUR);
    validateTrigger(trigger, sTime.toDate(), null, 0, IntervalUnit.HOUR);

    // Start time in the past, no end time.
    sTime = DateTime.now().minusSeconds(30).toInstant();
    trigger = addScheduleAndGetTrigger(sTime, null, 1L, DAY);
    // A past start of now minus 30 s with a daily repeat means the first firing still ahead is
    // start + 1 day, and that becomes the trigger start.
    validateTrigger(trigger, sTime.toDateTime().plusDays(1).toDate(), null,
        1, DateBuilder.IntervalUnit.DAY);

    // Start time in the past, no end time and repeat interval 0.
    sTime = DateTime.now().minusSeconds(30).toInstant();
    // A past start with no repeat has nothing left to fire, so no trigger is stored.
    assertNull(addScheduleAndGetTrigger(sTime, null, 0L, DAY));

    // Start time not specified, future end time.
    Instant eTime = DateTime.now().plusDays(1).toInstant();
    addSchAndValidateTriggerWithStartOfNow(
        eTime, 1, MINUTE, IntervalUnit.MINUTE);

    // Start time not specified, future end time and repeat interval 0.
    eTime = DateTime.now().plusDays(1).toInstant();
    addSchAndValidateTriggerWithStartOfNow(
        eTime, 0, MINUTE, IntervalUnit.MINUTE);

    // Start and end times specified and regular repeat interval.
    sTime = DateTime.now().plusDays(1).toInstant();
    eTime = DateTime.now().plusDays(10).toInstant();
    trigger = addScheduleAndGetTrigger(
        sTime, eTime, 1L, MINUTE);
    validateTrigger(trigger, sTime.toDate(), eTime.toDate(),
        1, IntervalUnit.MINUTE);

    // Start and end times specified and repeat interval 0.
    sTime = DateTime.now().plusDays(1).toInstant();
    eTime = DateTime.now().plusDays(10).toInstant();
    trigger = addScheduleAndGetTrigger(sTime, eTime, 0L, MINUTE);
    validateTrigger(trigger, sTime.toDate(), eTime.toDate(),
        0, IntervalUnit.MINUTE);

    // Start time and end time and repeat interval with month units.
    sTime = DateTime.now().plusDays(1).toInstant();
    eTime = DateTime.now().plusDays(10).toInstant();
    trigger = addScheduleAndGetTrigger(sTime, eTime, 1L, MONTH);
    validateTrigger(trigger, sTime.toDate(), eTime.toDate(),
        1, IntervalUnit.MONTH);

    // Start time in the past and end time in the future and repeat interval.
    sTime = DateTime.now().minusSeconds(30).toInstant();
    eTime = DateTime.now().plusDays(10).toInstant();
    trigger = addScheduleAndGetTrigger(sTime, eTime, 1L, DAY);
    validateTrigger(trigger, sTime.toDateTime().plusDays(1).toDate(),
        eTime.toDate(), 1, DateBuilder.IntervalUnit.DAY);

    // Start time in the past and end time in the future, no repeat interval.
    sTime = DateTime.now().minusSeconds(30).toInstant();
    eTime = DateTime.now().plusDays(10).toInstant();
    assertNull(addScheduleAndGetTrigger(sTime, eTime, 0L, DAY));

    // Next repeat after now falls past the end time.
    sTime = DateTime.now().minusDays(10).toInstant();
    eTime = DateTime.now().plusDays(5).toInstant();
    // Start 10 days ago with a 9-day repeat: the firings fall at -10 and -1 days, and the next at
    // +8 days is past the end at +5 days, so nothing is scheduled.
    assertNull(addScheduleAndGetTrigger(sTime, eTime, 9L, DAY));

    // Start and end times in past.
    sTime = DateTime.now().minusDays(10).toInstant();
    eTime = DateTime.now().minus(1).toInstant();
    // The end time is 1 ms before now, so even a one-minute repeat has no firing left.
    assertNull(addScheduleAndGetTrigger(sTime, eTime, 1L, MINUTE));

    // Start and end times in past since last fire time (== start time).
    sTime = DateTime.now().minusDays(10).toInstant();
    eTime = DateTime.now().minus(1).toInstant();
    assertNull(addScheduleAndGetTrigger(sTime, eTime, 0L, MINUTE));

    // Start and end times equal (and start > now).
    sTime = DateTime.now().plusDays(10).toInstant();
    eTime = sTime;
    // Start equal to end in the future still yields a trigger for that single moment.
    trigger = addScheduleAndGetTrigger(sTime, eTime, 1L, MINUTE);
    validateTrigger(trigger, sTime.toDate(), eTime.toDate(),
        1, IntervalUnit.MINUTE);

    // Start and end times equal (and start > now), repeat interval 0.
    sTime = DateTime.now().plusDays(10).toInstant();
    eTime = sTime;
    trigger = addScheduleAndGetTrigger(sTime, eTime, 0L, MINUTE);
    validateTrigger(trigger, sTime.toDate(), eTime.toDate(),
        0, IntervalUnit.MINUTE);

    // Start and end times equal (and start < now).
    sTime = DateTime.now().minusDays(10).toInstant();
    eTime = sTime;
    assertNull(addScheduleAndGetTrigger(sTime, eTime, 1L, MINUTE));

    // Start and end times equal (and start < now), repeat interval 0.
    sTime = DateTime.now().minusDays(10).toInstant();
    eTime = sTime;
    assertNull(addScheduleAndGetTrigger(sTime, eTime, 0L, MINUTE));

    // No Quartz trigger set for paused task.
    assertNull(addScheduleAndGetTrigger(null, null, 1L, MINUTE, true));

    // Now test the other intervals.
    addSchAndValidateTriggerWithStartOfNow(
        null, 1, SECOND, IntervalUnit.SECOND);
    addSchAndValidateTriggerWithStartOfNow(
        null, 1, MINUTE, IntervalUnit.MINUTE);
    addSchAndValidateTriggerWithStartOfNow(
        null, 1, HOUR, IntervalUnit.HOUR);
    addSchAndValidateTriggerWithStartOfNow(
        null, 1, DAY, DateBuilder.IntervalUnit.DAY);
    addSchAndValidateTriggerWithStartOfNow(
        null, 1, WEEK, IntervalUnit.WEEK);
    addSchAndValidateTriggerWithStartOfNow(
        null, 1, MONTH, IntervalUnit.MONTH);
    addSchAndValidateTriggerWithStartOfNow(
        null, 1, YEAR, IntervalUnit.YEAR);

    // Make sure we have tested all the various repeat interval units.
    assertEquals(7, ScheduleRepeatIntervalUnit.values().length);
  }

  @Test(expected = IllegalStateException.class)
  public void testAddJobDuplicate() {
    DbCommandSchedule sch = new DbCommandSchedule("cmd1");
    sch.setId(5000L);
    sch.setStartTime(DateTime.now().plusDays(1).toInstant());

    CmfSchedulerImpl scheduler = new CmfSchedulerImpl();
    assertTrue(addJob(scheduler, sch));
    // Second call with the same trigger ID should throw an exception.
    addJob(scheduler, sch);
  }

  @Test(expected = IllegalStateException.class)
  public void testAddJobDuplicatePaused() {
    DbCommandSchedule sch = new DbCommandSchedule("cmd1");
    sch.setId(5000L);
    sch.setStartTime(DateTime.now().plusDays(1).toInstant());

    CmfSchedulerImpl scheduler = new CmfSchedulerImpl();
    assertTrue(addJob(scheduler, sch));
    // Second call with the same trigger ID should throw an exception.
    sch.setPaused(true);
    // Pausing does not avoid the duplicate check; adding under an existing key still throws.
    addJob(scheduler, sch);
  }

  @Test(expected = IllegalStateException.class)
  public void testValidateStartGtEnd() {
    DbCommandSchedule sch = new DbCommandSchedule("cmd1");
    sch.setEndTime(DateTime.now().toInstant());
    sch.setStartTime(DateTime.now().plus(1L).toInstant());

    CmfSchedulerImpl scheduler = new CmfSchedulerImpl();
    scheduler.validateAndInitScheduleState(sch, null);
  }

  @Test(expected = IllegalStateException.class)
  public void testValidateStartGtEndPaused() {
    DbCommandSchedule sch = new DbCommandSchedule("cmd1");
    sch.setPaused(true);
    sch.setEndTime(DateTime.now().toInstant());
    sch.setStartTime(DateTime.now().plus(1L).toInstant());

    CmfSchedulerImpl scheduler = new CmfSchedulerImpl();
    scheduler.validateAndInitScheduleState(sch, null);
  }

  @Test(expected = IllegalStateException.class)
  public void testValidateNoStartAndPastEndTime() {
    DbCommandSchedule sch = new DbCommandSchedule("cmd1");
    sch.setEndTime(DateTime.now().minus(1).toInstant());

    CmfSchedulerImpl scheduler = new CmfSchedulerImpl();
    scheduler.validateAndInitScheduleState(sch, null);
  }

  @Test
  public void testValidateAndInitScheduleState() {
    CmfSchedulerImpl scheduler = new CmfSchedulerImpl();
    Instant preInitTime;
    DbCommandSchedule s1 = new DbCommandSchedule("cmd1");
    DbCommandSchedule s2 = new DbCommandSchedule("cmd1");

    // New schedule with a start time, inits firing time.
    s1.setStartTime(DateTime.now().plusDays(1).toInstant());
    preInitTime = Instant.now();
    scheduler.validateAndInitScheduleState(s1, null);
    validateResetFireAfterTime(s1.getFireAfterTime(), preInitTime);

    // No startTime or version specified, initializes startTime,
    // fireAfterTime and version to valid values.
    s1.setStartTime(null);
    s1.setVersion(null);
    preInitTime = Instant.now();
    scheduler.validateAndInitScheduleState(s1, null);
    assertNotNull(s1.getStartTime());
    assertFalse(s1.getStartTime().isBefore(preInitTime));
    assertFalse(s1.getStartTime().isAfterNow());
    validateResetFireAfterTime(s1.getFireAfterTime(), preInitTime);
    // A new schedule's version starts at 0.
    assertEquals(Long.valueOf(0L), s1.getVersion());
    s1.setId(1L);

    // Update of schedule without changes keeps the earlier fireAfterTime.
    s1.setStartTime(DateTime.now().minusDays(2).toInstant());
    s1.setFireAfterTime(DateTime.now().minusDays(1).toInstant());
    s2.copy(s1);
    s2.setFireAfterTime(null);
    // Same start time, interval and pause state as the old schedule, so the old fire-after time
    // carries over.
    scheduler.validateAndInitScheduleState(s2, s1);
    // Should be the same.
    assertEquals(s1.getFireAfterTime(), s2.getFireAfterTime());

    // Start time changes, so fireAfterTime changes.
    s1.setStartTime(DateTime.now().minusDays(2).toInstant());
    s1.setFireAfterTime(DateTime.now().minusDays(1).toInstant());
    s2.copy(s1);
    s2.setStartTime(DateTime.now().plusDays(1).toInstant());
    s2.setFireAfterTime(null);
    preInitTime = Instant.now();
    scheduler.validateAndInitScheduleState(s2, s1);
    // Should change.
    validateResetFireAfterTime(s2.getFireAfterTime(), preInitTime);

    // Repeat interval changes, so fireAfterTime changes.
    s1.setFireAfterTime(DateTime.now().minusDays(1).toInstant());
    s1.setRepeatInterval(0L);
    s2.copy(s1);
    s2.setRepeatInterval(1L);
    s2.setFireAfterTime(null);
    preInitTime = Instant.now();
    scheduler.validateAndInitScheduleState(s2, s1);
    // Should change.
    validateResetFireAfterTime(s2.getFireAfterTime(), preInitTime);

    // Schedule state changed from paused to active, so fireAfterTime is
    // reset to now.
    s1.setFireAfterTime(DateTime.now().minusDays(1).toInstant());
    s1.setPaused(true);
    s2.copy(s1);
    s2.setPaused(false);
    s2.setFireAfterTime(null);
    preInitTime = Instant.now();
    scheduler.validateAndInitScheduleState(s2, s1);
    // Should change.
    validateResetFireAfterTime(s2.getFireAfterTime(), preInitTime);

    // Adding an end time with everything else staying constant keeps the
    // fireAfterTime.
    s1.setStartTime(Instant.now());
    s1.setEndTime(null);
    s1.setRepeatInterval(1L);
    s1.setPaused(false);
    s1.setFireAfterTime(DateTime.now().minusDays(1).toInstant());
    s2.copy(s1);
    s2.setEndTime(DateTime.now().plusDays(1).toInstant());
    s2.setFireAfterTime(null);
    // Adding a later end time alone keeps the old fire-after time.
    scheduler.validateAndInitScheduleState(s2, s1);
    // Should be same.
    assertEquals(s1.getFireAfterTime(), s2.getFireAfterTime());

    // Should be reset to now because of modified endtime and last fire time
    // being far in the past.
    s1.setStartTime(DateTime.now().minusDays(3).toInstant());
    s1.setEndTime(DateTime.now().minusDays(1).toInstant());
    s1.setFireAfterTime(s1.getEndTime());
    s2.copy(s1);
    s2.setEndTime(DateTime.now().plusDays(1).toInstant());
    s2.setFireAfterTime(null);
    preInitTime = Instant.now();
    // The old end time has already passed and the fire-after time sits at it, so extending the end
    // time resets the fire-after time to now.
    scheduler.validateAndInitScheduleState(s2, s1);
    // Should change.
    validateResetFireAfterTime(s2.getFireAfterTime(), preInitTime);

    // Changing command arguments doesn't reset the fireAfterTime.
    s1.setStartTime(DateTime.now().minusDays(3).toInstant());
    s1.setEndTime(null);
    s1.setFireAfterTime(DateTime.now().minusDays(1).toInstant());
    s2.copy(s1);
    s2.setCommandArguments("test");
    s2.setFireAfterTime(null);
    preInitTime = Instant.now();
    // Argument changes do not affect timing state.
    scheduler.validateAndInitScheduleState(s2, s1);
    // Should be same.
    assertEquals(s1.getFireAfterTime(), s2.getFireAfterTime());
  }

  @Test
  public void testUpdateJob() throws SchedulerException {
    DbCommandSchedule sch = new DbCommandSchedule("cmd1");
    sch.setDisplayName("sch1");
    sch.setId(5000L);
    JobKey key = new JobKey("5000");
    Instant sTime = DateTime.now().plusDays(10).toInstant();
    sch.setStartTime(sTime);
    sch.setVersion(10L);

    CmfSchedulerImpl scheduler = new CmfSchedulerImpl();
    assertTrue(updateJob(scheduler, sch));

    // Validate state.
    validateJobDetail(getJobDetailEnsuringAtMostOne(scheduler.scheduler, key),
        new JobArgs("cmd1", "sch1", null, null, null, null,
            null, null, sch.getId(), sch.getVersion()));
    validateTrigger(getTriggerEnsuringAtMostOne(scheduler.scheduler, key),
      sTime.toDate(), null, 0, IntervalUnit.MINUTE);

    // Change command name and repeat interval, should be updated.
    sch.setCommandName("cmd2");
    sch.setRepeatInterval(4L);
    assertTrue(updateJob(scheduler, sch));

    // Validate state after update call.
    validateJobDetail(getJobDetailEnsuringAtMostOne(scheduler.scheduler, key),
        new JobArgs("cmd2", "sch1", null, null, null, null,
            null, null, sch.getId(), sch.getVersion()));
    validateTrigger(getTriggerEnsuringAtMostOne(scheduler.scheduler, key),
        sTime.toDate(), null, 4, IntervalUnit.MINUTE);

    // Set the schedule to paused. Job and trigger should be removed.
    sch.setPaused(true);
    // Pausing makes updateJob return false and removes both the job and the trigger.
    assertFalse(updateJob(scheduler, sch));

    assertNull(getJobDetailEnsuringAtMostOne(scheduler.scheduler, key));
    assertNull(getTriggerEnsuringAtMostOne(scheduler.scheduler, key));

    // Update the paused schedule again, nothing should be scheduled.
    sch.setPaused(true);
    // Updating an already-paused schedule must also leave nothing scheduled, and must not throw.
    assertFalse(updateJob(scheduler, sch));

    assertNull(getJobDetailEnsuringAtMostOne(scheduler.scheduler, key));
    assertNull(getTriggerEnsuringAtMostOne(scheduler.scheduler, key));
  }

  @Test
  public void testRemoveJob() throws SchedulerException {
    DbCommandSchedule sch = new DbCommandSchedule("cmd1");
    sch.setId(5000L);
    JobKey key = new JobKey("5000");

    CmfSchedulerImpl scheduler = new CmfSchedulerImpl();
    assertTrue(addJob(scheduler, sch));
    // Both job and trigger should show in the quartz scheduler.
    assertNotNull(getJobDetailEnsuringAtMostOne(scheduler.scheduler, key));
    assertNotNull(getTriggerEnsuringAtMostOne(scheduler.scheduler, key));

    assertTrue(scheduler.removeJob(sch));

    // Both job and trigger should be gone now.
    assertNull(getJobDetailEnsuringAtMostOne(scheduler.scheduler, key));
    assertNull(getTriggerEnsuringAtMostOne(scheduler.scheduler, key));

    // Schedule not found, shouldn't throw an exception.
    assertFalse(scheduler.removeJob(sch));

    assertNull(getJobDetailEnsuringAtMostOne(scheduler.scheduler, key));
    assertNull(getTriggerEnsuringAtMostOne(scheduler.scheduler, key));
  }

  @Test
  public void testSysPropForThreadPoolSize() throws SchedulerException {
    // The property name is the class name plus the key, and it is read when the scheduler is
    // built, so it must be set before construction and cleared afterwards so other tests get the
    // default of 1.
    System.setProperty(
        "com.wellerix.cmf.scheduler.components.CmfSchedulerImpl.QUARTZ_THREADPOOL_SIZE",
        "5");
    try {
      CmfSchedulerImpl scheduler = new CmfSchedulerImpl();
      assertEquals(5, scheduler.scheduler.getMetaData().getThreadPoolSize());
    } finally {
      System.clearProperty(
          "com.wellerix.cmf.scheduler.components.CmfSchedulerImpl.QUARTZ_THREADPOOL_SIZE");
    }

    CmfSchedulerImpl scheduler = new CmfSchedulerImpl();
    // With the property cleared, the thread pool falls back to a single thread.
    assertEquals(1, scheduler.scheduler.getMetaData().getThreadPoolSize());
  }

  @Test
  public void testNextFireTime() throws SchedulerException {
    DbCommandSchedule s = new DbCommandSchedule("cmd1");
    s.setPaused(false);
    s.setId(1000L);

    // Test schedule with no repeat interval (only need to test Quartz
    // scheduler).
    Instant start = DateTime.now().plusDays(1).toInstant();
    s.setStartTime(start);
    CmfSchedulerImpl scheduler = new CmfSchedulerImpl();
    assertTrue(addJob(scheduler, s));
    assertEquals(start.getMillis(),
      scheduler.getNextFireTime(s).getTime());

    // Test schedule with repeat and reinitialized via updateJob call, (test
    // scheduler-db interactions as well).
    start = DateTime.now().minusHours(2).toInstant();
    s.setStartTime(start);
    s.setRepeatInterval(1L);
    s.setRepeatIntervalUnit(DAY);
    DbCommandSchedule newSch = new DbCommandSchedule("cmd1");
    newSch.copy(s);
    newSch.setRepeatInterval(2L);
    // The interval differs from s, so validation resets the state before s takes the new values
    // and updateJob reschedules.
    scheduler.validateAndInitScheduleState(newSch, s);
    s.copy(newSch);

    assertTrue(scheduler.updateJob(s));
    // With a start time in the past and a repeat interval of 2 days, the next
    // fire time is two days after the start time.
    assertEquals(start.toDateTime().plusDays(2).toInstant().getMillis(),
        scheduler.getNextFireTime(s).getTime());

    s.setId(2000L);
    // Test with non-existing schedule.
    assertNull(scheduler.getNextFireTime(s));
  }

  @Test
  public void testNextFireTimeDuringTriggerExecution() throws Throwable {
    final CmfSchedulerImpl scheduler = createSchedulerWithLogging();

    final OperationsManager om = mock(OperationsManager.class);
    CmdArgs cArgs = BasicCmdArgs.of("arg1");
    final AtomicLong schId = new AtomicLong();
    final AtomicReference<Instant> sTime = new AtomicReference<Instant>();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommandSchedule sch = new DbCommandSchedule("cmd1");
        // Use new CmdArgs instance to make sure we're not relying on identity.
        sch.setCommandArguments(JsonUtil2.valueAsString(cArgs));
        scheduler.validateAndInitScheduleState(sch, null);
        cmfEM.persistCommandSchedule(sch);
        assertTrue(scheduler.addJob(sch));
        schId.set(sch.getId());
        sTime.set(sch.getStartTime());
      }
    });
    final AtomicReference<Date> result = new AtomicReference<Date>();
    Answer<DbCommand> answer = new Answer<DbCommand>() {
      @Override
      public DbCommand answer(InvocationOnMock invocation) throws Throwable {
        // The mock runs inside the job's own transaction, so the current entity manager is the
        // job's one.
        CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        DbCommandSchedule sch = cmfEM.findCommandSchedule(schId.get());
        // Queried from inside the running job, while the trigger is firing; the expected value is
        // the start time of that firing.
        result.set(scheduler.getNextFireTime(sch));
        return CommandUtils.createCommand("cmd1");
      }
    };
    when(om.executeGlobalCmd(isA(CmfEntityManager.class), eq("cmd1"),
        RelaxedCmdArgMatcher.of(cArgs))).thenAnswer(answer);
    verifyGlobalCmdInvoked(scheduler, om, schId.get(), sTime.get(), 1);
    assertEquals(sTime.get().toDate(), result.get());
  }

  /**
   * Get the single job detail stored in the scheduler, verify that the job
   * key equals key. Return null if no job stored in quartz scheduler.
   * @param scheduler quartz scheduler
   * @param key expected job key
   */
  private JobDetail getJobDetailEnsuringAtMostOne(Scheduler scheduler,
      JobKey key) throws SchedulerException {
    Set<JobKey> keys = scheduler.getJobKeys(null);
    // An empty key set means nothing is scheduled, for example after a remove or a paused update;
    // otherwise exactly one job must exist and it must be the expected key.
    if (keys == null || keys.size() == 0) {
      return null;
    }
    assertEquals(1, keys.size());
    assertTrue(keys.contains(key));
    return scheduler.getJobDetail(key);
  }

  private Trigger getTriggerEnsuringAtMostOne(Scheduler scheduler, JobKey key)
      throws SchedulerException {
    Set<TriggerKey> tKeys = scheduler.getTriggerKeys(null);
    if (tKeys == null || tKeys.size() == 0) {
      return null;
    }

    assertEquals(1, tKeys.size());
    // With exactly one trigger, the first key is the only key; its job must be the expected one.
    Trigger t = scheduler.getTrigger(tKeys.iterator().next());
    assertEquals(key, t.getJobKey());
    return t;
  }

  /**
   * Add a schedule with the given start date, end date, and repeat interval
   * parameters. If not null, the specified values for startDate, endDate, and
   * repeatInterval are set in the schedule. Return the trigger stored in the
   * scheduler, or null if there is none; verifies that this agrees with the
   * result of the addJob call.
   */
  private Trigger addScheduleAndGetTrigger(
      Instant sTime, Instant eTime, Long interval,
      ScheduleRepeatIntervalUnit intervalUnit) throws SchedulerException {
    return addScheduleAndGetTrigger(sTime, eTime, interval, intervalUnit,
        false);
  }

  private Trigger addScheduleAndGetTrigger(Instant sTime, Instant eTime,
      Long interval, ScheduleRepeatIntervalUnit intervalUnit, boolean paused)
      throws SchedulerException {
    DbCommandSchedule s = new DbCommandSchedule("cmd1");
    s.setPaused(paused);
    if (sTime != null) {
      s.setStartTime(sTime);
    }
    if (eTime != null) {
      s.setEndTime(eTime);
    }
    if (interval != null) {
      s.setRepeatInterval(interval);
      s.setRepeatIntervalUnit(intervalUnit);
    }

    CmfSchedulerImpl scheduler = new CmfSchedulerImpl();

    // Validate against an old schedule with a different repeat interval and a
    // past firing time, so that the schedule state gets re-initialized.
    DbCommandSchedule oldSch = cloneSchedule(s);
    // getRepeatInterval must be non-null here; callers always pass an interval, so the addition
    // never unboxes null.
    oldSch.setRepeatInterval(s.getRepeatInterval() + 1L);
    oldSch.setFireAfterTime(DateTime.now().minusDays(1).toInstant());
    oldSch.setId(1L);

    scheduler.validateAndInitScheduleState(s, oldSch);
    // The ID is set only after validation so it matches oldSch's ID 1, and the job key becomes
    // "1".
    s.setId(1L);

    boolean retVal = scheduler.addJob(s);
    Trigger t = getTriggerEnsuringAtMostOne(scheduler.scheduler,
        new JobKey(s.getId().toString()));
    // addJob must report true exactly when a trigger ended up in Quartz, and false when none was
    // stored.
    assertEquals(Boolean.valueOf(t != null), Boolean.valueOf(retVal));
    return t;
  }

  private void validateJobDetail(JobDetail jd, JobArgs ja) {
    assertEquals(CommandDispatcherJob.class, jd.getJobClass());
    assertEquals(ja, CommandDispatcherJob.getJobArgs(jd.getJobDataMap()));
  }

  private void validateTrigger(Trigger trigger, Date sTime, Date eTime,
      Integer interval, IntervalUnit intervalUnit) {
    validateTrigger(trigger, sTime, null, eTime, interval, intervalUnit);
  }

  /**
   * Validate the trigger has the given parameters. If sTimeHigherLimit is not
   * null, then we verify that start time of the trigger falls in between
   * sTime and sTimeHigherLimit.
   */
  private void validateTrigger(Trigger trigger, Date sTime,
      Date sTimeHigherLimit, Date eTime,
      Integer interval, IntervalUnit intervalUnit) {
    if (sTimeHigherLimit != null) {
      Date d = trigger.getStartTime();
      // Inclusive range check: the start time may equal either bound, because the schedule's start
      // is taken as "now" somewhere between the two dates the caller captured.
      assertTrue(d.before(sTime) == false && d.after(sTimeHigherLimit) == false);
    } else {
      assertEquals(sTime, trigger.getStartTime());
    }
    assertEquals(eTime, trigger.getEndTime());
    // A positive interval must give a calendar-interval trigger with that unit; zero must give a
    // one-shot simple trigger with no repeats. A wrong trigger type fails here with
    // ClassCastException.
    if (interval > 0) {
      CalendarIntervalTrigger ct = (CalendarIntervalTrigger) trigger;
      assertEquals(interval.intValue(), ct.getRepeatInterval());
      assertEquals(intervalUnit, ct.getRepeatIntervalUnit());
    } else {
      SimpleTrigger st = (SimpleTrigger) trigger;
      assertEquals(0L, st.getRepeatCount());
      assertEquals(0L, st.getRepeatInterval());
    }
  }

  /**
   * Adds a schedule with the given end time, interval, and scheduleUnit
   * values.  The start time is not set in the schedule. Validates the
   * resulting trigger from the addScheduleAndGetTrigger call.
   */
  private void addSchAndValidateTriggerWithStartOfNow(
      Instant end, int interval,
      ScheduleRepeatIntervalUnit sUnit, IntervalUnit tUnit)
        throws SchedulerException {
    // Validate that the start time is roughly set to now.
    Date preSchTime = new Date();
    Trigger t = addScheduleAndGetTrigger(null, end, (long) interval, sUnit);
    Date postSchTime = new Date();
    validateTrigger(t, preSchTime, postSchTime,
        (end == null ? null : end.toDate()), interval, tUnit);
  }

  private boolean addJob(CmfSchedulerImpl scheduler, DbCommandSchedule sch) {
    initSchedule(scheduler, sch);
    return scheduler.addJob(sch);
  }

  private boolean updateJob(CmfSchedulerImpl scheduler, DbCommandSchedule sch) {
    initSchedule(scheduler, sch);
    return scheduler.updateJob(sch);
  }

  private void initSchedule(CmfSchedulerImpl scheduler, DbCommandSchedule sch) {
    // Validate the schedule as a new one by temporarily clearing its ID.
    Long id = sch.getId();
    sch.setId(null);
    try {
      scheduler.validateAndInitScheduleState(sch, null);
    } finally {
      sch.setId(id);
    }
  }

  private DbCommandSchedule cloneSchedule(DbCommandSchedule s) {
    DbCommandSchedule newSch = new DbCommandSchedule(s.getCommandName());
    newSch.copy(s);
    newSch.setId(s.getId());
    return newSch;
  }

  private void validateResetFireAfterTime(Instant fireAfterTime,
      Instant preInitTime) {
    // Allow a small delta for clock skew.
    assertTrue(fireAfterTime.isAfter(preInitTime.minus(2L)));
    // The reset fire after time must already be in the past.
    assertTrue(fireAfterTime.isBeforeNow());
  }

  /**
   * Dump the stacks for all threads that begin with the given prefix in their
   * name. This is useful when trying to debug hanging/long waits in the tests.
   */
  private void dumpStackTraceForThreads(String threadNamePrefix) {
    for (Map.Entry<Thread, StackTraceElement[]> entry :
        Thread.getAllStackTraces().entrySet()) {
      if (entry.getKey().getName().startsWith(threadNamePrefix)) {
        StringBuffer st = new StringBuffer();
        for (StackTraceElement s : entry.getValue()) {
          st.append("\n    ");
          st.append(s.toString());
        }
        LOG.info("STACK TRACE FOR THREAD '{}': {}", entry.getKey().getName(),
            st.toString());
      }
    }
  }

  private CmfSchedulerImpl createSchedulerWithLogging()
      throws SchedulerException {
    SchedulerListener schListener = new SchedulerListenerSupport() {
      public void schedulerError(String msg, SchedulerException cause) {
        LOG.info(String.format("Scheduler error: %s", msg), cause);
      }

      public void schedulerInStandbyMode() {
        LOG.info("Scheduler in stand-by mode.");
      }

      public void schedulerStarted() {
        LOG.info("Scheduler started.");
      }

      public void schedulerShutdown() {
        LOG.info("Scheduler shut down.");
      }

      public void schedulerShuttingdown() {
        LOG.info("Scheduler shutting down.");
      }

      public void schedulingDataCleared() {
        LOG.info("Scheduling data cleared.");
      }
    };

    TriggerListener trigListener = new TriggerListenerSupport() {
      // Trigger listeners need a name; the test class name is used.
      public String getName() {
        return CmfSchedulerImplTest.class.getSimpleName();
      }

      public void triggerFired(Trigger trigger, JobExecutionContext context) {
        LOG.info("Job '{}' scheduled for '{}' triggered.", trigger.getJobKey(),
            context.getScheduledFireTime());
      }

      public void triggerMisfired(Trigger trigger) {
        LOG.info("Job '{}' misfired.", trigger.getJobKey());
      }

      public void triggerComplete(Trigger trigger,
          JobExecutionContext context,
                Trigger.CompletedExecutionInstruction triggerInstructionCode) {
        LOG.info("Completed job '{}' scheduled for '{}' with completed " +
            "exec inst '{}'.",
            new Object[]
                { trigger.getJobKey(), context.getScheduledFireTime(),
                  triggerInstructionCode});
      }
    };

    Properties quartzProps = new Properties();
    // Small idle wait time so that the scheduler thread doesn't wait long
    // between checks for triggers to fire.
    quartzProps.setProperty(
        "org.quartz.scheduler.idleWaitTime", "1000");
    CmfSchedulerImpl scheduler = new CmfSchedulerImpl(quartzProps);
    scheduler.scheduler.getListenerManager().addSchedulerListener(schListener);
    scheduler.scheduler.getListenerManager().addTriggerListener(trigListener);
    return scheduler;
  }

  /**
   * Verify that the global command was invoked at least numInvocations times
   * and not before the expected invocation times computed from the trigger.
   * Also shuts the scheduler down at the end of the verification.
   */
  private void verifyGlobalCmdInvoked(CmfSchedulerImpl scheduler,
      OperationsManager mockOm, long scheduleId, Instant sTime,
      int numInvocations) throws Throwable {
    // The trigger is read before start so it still shows the state addJob left; a started
    // scheduler could already have fired and moved it on.
    assertFalse(scheduler.scheduler.isStarted());

    assertTrue(numInvocations > 0);

    // Compute expected invocation times.
    List<Date> expFireTimes = Lists.newArrayList();
    expFireTimes.add(sTime.toDate());
    Trigger trigger = getTriggerEnsuringAtMostOne(scheduler.scheduler,
        new JobKey(Long.toString(scheduleId)));
    for (int i = 1; i < numInvocations; i++) {
      // Each expected time is the trigger's next fire time strictly after the previous one,
      // starting from sTime, so the list holds exactly numInvocations dates in order.
      expFireTimes.add(trigger.getFireTimeAfter(expFireTimes.get(i - 1)));
    }

    scheduler.start(mockOm, emf);

    // Verify that command is invoked expected number of times. Test takes some
    // time, so set the timeout value very high to avoid random test timeouts.
    for (int i = 0; i < numInvocations; i++) {
      try {
        // Each pass waits up to 300000 ms (five minutes) for the cumulative call count to reach i
        // + 1, so pass i only returns once the i-th firing has happened; atLeast rather than times
        // keeps an extra early firing from failing the check.
        verify(mockOm, timeout(300000).atLeast(i + 1)).
            executeGlobalCmd(isA(CmfEntityManager.class),
                isA(String.class), isA(CmdArgs.class));
      } catch (Throwable t) {
        LOG.info("Current trigger state: {}",
            scheduler.scheduler.getTriggerState(trigger.getKey()));
        LOG.info("Trigger next fire time: {}",
            scheduler.scheduler.getTrigger(trigger.getKey()).getNextFireTime());
        dumpStackTraceForThreads("com.wellerix.cmf.scheduler");
        throw t;
      }
      // Checked after the wait returns, so a firing that came before its computed time fails here;
      // e.g. a 2-second repeat starting at T expects the second call no earlier than T + 2 s.
      assertFalse(new Date().before(expFireTimes.get(i)));
    }
    // Waits for running jobs to finish so no job thread outlives the test and touches the database
    // that after() cleans.
    scheduler.scheduler.shutdown(true);
  }

  /**
   * A matcher for CmdArgs that makes it easier to verify the invoked values.
   * The matcher checks that the actual object has the same class as the
   * expected command args and copies the schedule params from the expected
   * object into the actual one before comparing them for equality.
   */
  private static class RelaxedCmdArgMatcher extends ArgumentMatcher<CmdArgs> {
    private final CmdArgs expected;

    private RelaxedCmdArgMatcher(CmdArgs expected) {
      Preconditions.checkArgument(expected != null);
      this.expected = expected;
    }

    public static CmdArgs of(CmdArgs expected) {
      return argThat(new RelaxedCmdArgMatcher(expected));
    }

    @Override
    public boolean matches(Object argument) {
      // Mockito may pass null here; treat it as a non-match rather than throwing.
      if (argument == null) {
        return false;
      }
      // Exact class match, not instanceof, so a subclass with extra fields never counts as equal.
      if (argument.getClass() != expected.getClass()) {
        return false;
      }
      CmdArgs actual = (CmdArgs) argument;

      // Set the schedule params in the actual object so they don't affect
      // the equality test.
      actual.setScheduleId(expected.getScheduleId());
      actual.setScheduleName(expected.getScheduleName());
      actual.setScheduledTime(expected.getScheduledTime());

      // Now verify that the expected and actual objects are equal.
      return expected.equals(actual);
    }
  }
}
