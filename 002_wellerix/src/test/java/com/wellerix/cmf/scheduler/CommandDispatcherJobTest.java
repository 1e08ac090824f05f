/*
 * Exercises the scheduler job that turns a fired trigger into a command run through
 * OperationsManager. Before each test, a cluster, service, host-bound role and a two-minute-repeat
 * schedule are committed. Each dispatch packs JobArgs into a JobDataMap, returns it from a mocked
 * JobExecutionContext with a fixed fire time, and calls execute on the test thread. Tests check
 * which execute method is chosen from the ids set, that created commands link to the schedule,
 * when stale or already-advanced schedules are skipped, and how lock failures are retried. The
 * database is wiped after every test.
 */
package com.wellerix.cmf.scheduler;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class CommandDispatcherJobTest extends BaseTest {
  /**
   * One instant fixed at class load, returned as the default scheduled fire time and copied into
   * expected args by setArgs, so both sides hold equal values.
   */
  private static final Instant scheduledTime = new Instant();
  private OperationsManager om;
  private DbCluster cluster;
  private DbService service;
  private DbRole role;
  private DbHost host;
  private DbCommandSchedule schedule;

  @Before
  public void before() {
    // Recreated before every test so verify and verifyZeroInteractions only see calls from that
    // test.
    om = Mockito.mock(OperationsManager.class);
    // Committed in its own transaction so later transactions on emf, including the job's, find
    // these rows and their generated ids.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        cluster = new DbCluster("TestCluster", 1L);
        cmfEM.persistCluster(cluster);
        service = new DbService("TestService", "test");
        cmfEM.persistService(service);
        host = new DbHost("testhost.example", "TestHost", "203.0.113.1", null);
        cmfEM.persistHost(host);
        role = new DbRole("TestRole", "test");
        role.setHost(host);
        // The role is not persisted directly; it reaches the database only through the service it
        // is added to.
        service.addRole(role);

        // Start one day and end ten days ahead with a 2-minute repeat; the tests call execute
        // directly instead of waiting for a real trigger.
        Instant sTime = DateTime.now().plusDays(1).toInstant();
        Instant eTime = DateTime.now().plusDays(10).toInstant();

        schedule =
            new DbCommandSchedule("cmd1", "{ }", "test", null, cluster,
                service, role, host, sTime, eTime, 2L,
                ScheduleRepeatIntervalUnit.MINUTE, false);
        cmfEM.persistCommandSchedule(schedule);
      }
    });
  }
  
  @After
  public void after() {
    cleanDatabase();
  }

  private void dispatchJob(String cmdName, CmdArgs cmdArgs, Long clusterId,
      Long serviceId, Long roleId, Long hostId) {
    // Name, description, id and version come from the persisted schedule so the job matches it; a
    // null dispatcher selects the default job.
    dispatchJob(cmdName, schedule.getDisplayName(), schedule.getDescription(),
        cmdArgs, clusterId, serviceId, roleId, hostId, schedule.getId(),
        schedule.getVersion(), null);
  }

  private void dispatchJob(String cmdName, CmdArgs cmdArgs, Long clusterId,
      Long serviceId, Long roleId, Long hostId, CommandDispatcherJob dispatcher) {
    // Same as above but with a caller-built dispatcher, used by checkRetries to inject failures
    // into dispatchCommand.
    dispatchJob(cmdName, schedule.getDisplayName(), schedule.getDescription(),
        cmdArgs, clusterId, serviceId, roleId, hostId, schedule.getId(),
        schedule.getVersion(), dispatcher);
  }

  private void dispatchJob(String cmdName, String schName, String description,
      CmdArgs cmdArgs, Long clusterId, Long serviceId, Long roleId,
      Long hostId, Long schId, Long schVer, CommandDispatcherJob dispatcher) {
    JobExecutionContext context = Mockito.mock(JobExecutionContext.class);
    // Tests needing another fire time or a side effect during its lookup pass their own context to
    // the last overload instead.
    Mockito.when(context.getScheduledFireTime()).thenReturn(
        scheduledTime.toDate());

    dispatchJob(cmdName, schName, description, cmdArgs, clusterId, serviceId, roleId,
        hostId, schId, schVer, context, dispatcher);
  }

    private void dispatchJob(String cmdName, String schName, String description,
                             CmdArgs cmdArgs, Long clusterId, Long serviceId, Long roleId,
                             Long hostId, Long schId, Long schVer, JobExecutionContext mockContext,
                             CommandDispatcherJob dispatcher) {
      // storeJobArgs writes the args into a fresh map that the mocked context returns as its
      // merged map, which is where execute finds them.
      CommandDispatcherJob.JobArgs jobArgs =
              new CommandDispatcherJob.JobArgs(cmdName, schName, description, cmdArgs,
                      clusterId, serviceId, roleId, hostId, schId, schVer);

      JobDataMap map = new JobDataMap();
      CommandDispatcherJob.storeJobArgs(jobArgs, map);
      Mockito.when(mockContext.getMergedJobDataMap()).thenReturn(map);
  
      if (dispatcher == null) {
        // Default job built on the mocked om and the base test's emf.
        dispatcher = new CommandDispatcherJob(om, emf);
      }
      dispatcher.execute(mockContext);
  }

  @Test
  public void testHostCmdDispatch() {
    BasicCmdArgs args = BasicCmdArgs.of(ImmutableList.<String> of("arg1"));

    // Only hostId is set, so the host command path is expected.
    dispatchJob("cmd1", args, null, null, null, host.getId());
    // Adds to the expected args the schedule id, name and fire time the dispatched args should
    // carry, so eq can match them.
    setArgs(args);
    Mockito.verify(om).executeHostCommand(Mockito.isA(CmfEntityManager.class),
        Mockito.eq(host), Mockito.eq("cmd1"), Mockito.eq(args));
  }

  @Test
  public void testRoleCmdDispatch() {
    BasicCmdArgs args = BasicCmdArgs.of(ImmutableList.<String> of("arg1"));

    // Only roleId is set, so the role command path is expected.
    dispatchJob("cmd1", args, null, null, role.getId(), null);
    setArgs(args);
    Mockito.verify(om).executeRoleCommand(Mockito.isA(CmfEntityManager.class),
        Mockito.eq(role), Mockito.eq("cmd1"), Mockito.eq(args));
  }

  @Test
  public void testServiceCmdDispatch() {
    // Service dispatch uses SvcCmdArgs rather than BasicCmdArgs.
    SvcCmdArgs args = SvcCmdArgs.of(ImmutableList.<String> of("arg1"));

    dispatchJob("cmd1", args, null, service.getId(), null, null);
    setArgs(args);
    Mockito.verify(om).executeServiceCmd(Mockito.isA(CmfEntityManager.class),
        Mockito.eq(service), Mockito.eq("cmd1"), Mockito.eq(args));
  }

  @Test
  public void testClusterCmdDispatch() {
    BasicCmdArgs args = BasicCmdArgs.of(ImmutableList.<String> of("arg1"));

    // Only clusterId is set, so the cluster command path is expected.
    dispatchJob("cmd1", args, cluster.getId(), null, null, null);
    setArgs(args);
    Mockito.verify(om).executeClusterCmd(Mockito.isA(CmfEntityManager.class),
        Mockito.eq(cluster), Mockito.eq("cmd1"), Mockito.eq(args));
  }

  @Test
  public void testGlobalCmdDispatch() {
    BasicCmdArgs args = BasicCmdArgs.of(ImmutableList.<String> of("arg1"));

    // With every target id null the job falls through to the global command.
    dispatchJob("cmd1", args, null, null, null, null);
    setArgs(args);
    Mockito.verify(om).executeGlobalCmd(Mockito.isA(CmfEntityManager.class),
        Mockito.eq("cmd1"), Mockito.eq(args));
  }

  /**
   * Mutates the caller's args in place so that instance becomes the expected value; the values
   * match what dispatchJob put into JobArgs and the default context's fire time.
   */
  private void setArgs(CmdArgs args) {
    args.setScheduleId(schedule.getId());
    args.setScheduleName(schedule.getDisplayName());
    args.setScheduledTime(scheduledTime);
  }

  @Test
  public void testDispatchedCmdCommit() {
    BasicCmdArgs args = BasicCmdArgs.of(ImmutableList.<String> of("arg1"));
    // The stub persists a real command through the entity manager the job passes in, so its
    // linking to the schedule can be checked after commit.
    Mockito
        .when(
            om.executeGlobalCmd(Mockito.isA(CmfEntityManager.class),
                Mockito.eq("cmd1"), Mockito.any(CmdArgs.class))).thenAnswer(
            new Answer<DbCommand>() {
              @Override
              public DbCommand answer(InvocationOnMock invocation)
                  throws Throwable {
                DbCommand command = CommandUtils.createCommand("cmd2");
                ((CmfEntityManager) invocation.getArguments()[0])
                    .persistCommand(command);
                return command;
              }
            });
    dispatchJob("cmd1", args, null, null, null, null);

    // A separate rollback transaction sees exactly one command referencing the schedule, so the
    // job's transaction committed both the command and its link.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbCommand> commands = cmfEM.findAllCommands();
        Assert.assertEquals(1, commands.size());
        Assert.assertNotNull(commands.get(0).getSchedule());
        Assert.assertEquals(schedule.getId(), commands.get(0).getSchedule()
            .getId());
      }
    });
  }

  @Test
  public void testScheduleUpdateIgnore() {
    // Holder for the id generated inside the callback; version 20 is set explicitly so the
    // mismatch case below can use 21.
    final AtomicLong schId = new AtomicLong();
    final long schVer = 20L;
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // A second schedule with only a name, start time and version, independent of the one made
        // in before.
        DbCommandSchedule s = new DbCommandSchedule("cmd1");
        s.setStartTime(Instant.now());
        s.setVersion(schVer);
        cmfEM.persistCommandSchedule(s);
        schId.set(s.getId());
      }
    });

    BasicCmdArgs args = BasicCmdArgs.of(ImmutableList.<String> of("arg1"));

    /*
     * Test that a regularly-scheduled job is executed, and that job's fire-time
     * is updated onto the schedule.
     */
    JobExecutionContext context = Mockito.mock(JobExecutionContext.class);
    // 1234 ms after the epoch, distinct from scheduledTime, so the assertion below proves this
    // exact value was stored.
    final Date fireTime = new Date(1234L);
    Mockito.when(context.getScheduledFireTime()).thenReturn(fireTime);

    // Matching id and version 20: the global command runs and the fire time is recorded as the
    // schedule's fire-after time.
    dispatchJob("cmd1", null, null, args, null, null, null, null,
        schId.get(), schVer, context, null);
    Mockito.verify(om).executeGlobalCmd(Mockito.isA(CmfEntityManager.class),
        Mockito.eq("cmd1"), Mockito.any(CmdArgs.class));
    /*
     * Check that the fire time was recorded on the schedule.
     */
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommandSchedule s = cmfEM.findCommandSchedule(schId.get());
        Assert.assertEquals(new Instant(fireTime), s.getFireAfterTime());
      }
    });

    // Cleared so the zero-interaction checks below count only later dispatches.
    Mockito.reset(om);

    /*
     * Test that scheduled jobs are ignored when the id is the same but the
     * version is not.
     */
    dispatchJob("cmd1", null, null, args, null, null, null, null,
        schId.get(), schVer + 1, null);
    // Stored version 20 against job version 21: om must not be touched at all.
    Mockito.verifyZeroInteractions(om);

    /*
     * Test that scheduled jobs aren't executed if the schedule has already been
     * updated after the context is created (e.g. concurrent job executions).
     */
    Mockito.when(context.getScheduledFireTime()).thenAnswer(new Answer<Date>() {
      @Override
      public Date answer(InvocationOnMock invocation) throws Throwable {
        // The update commits in its own transaction while execute is reading the fire time, and
        // the returned time is now rather than 1234.
        runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            DbCommandSchedule s = cmfEM.findCommandSchedule(schId.get());
            s.setStartTime(Instant.now().plus(1L));
          }
        });
        return new Date();
      }
    });
    Mockito.reset(om);
    // Same id and version as the successful run, so only the concurrent start-time change can
    // explain the skip.
    dispatchJob("cmd1", null, null, args, null, null, null, null,
        schId.get(), schVer, context, null);
    Mockito.verifyZeroInteractions(om);

    /*
     * Also make sure scheduled jobs are ignored if the ID is different.
     */
    Mockito.reset(om);
    dispatchJob("cmd1", null, null, args, null, null, null, null,
        schId.get() + 1, schVer, null);
    Mockito.verifyZeroInteractions(om);
  }

  @Test
  public void testCommandInvokeRetry() {
    // No failures: one attempt, one command.
    checkRetries(0, null, true, 1);
    // A plain RuntimeException is not retried: one attempt and no command.
    checkRetries(1, new RuntimeException("Non-optimistic lock failure"),
        false, 1);
    // One optimistic lock failure is retried: two attempts, one command.
    checkRetries(1, new OptimisticLockException(), true, 2);
    // With N = COMMAND_RETRIES failures, attempts 1 to N throw and attempt N+1 still succeeds.
    checkRetries(CommandDispatcherJob.COMMAND_RETRIES,
        new OptimisticLockException(), true, CommandDispatcherJob.COMMAND_RETRIES + 1);
    // One failure more than allowed exhausts the retries after COMMAND_RETRIES + 1 attempts with
    // no command.
    checkRetries(CommandDispatcherJob.COMMAND_RETRIES + 1,
        new OptimisticLockException(), false, CommandDispatcherJob.COMMAND_RETRIES + 1);
    // An OptimisticLockException wrapped as the cause of a PersistenceException is retried the
    // same way.
    checkRetries(1, new PersistenceException(new OptimisticLockException()),
        true, 2);
  }

  private void checkRetries(final int numFailuresToCause,
      final RuntimeException exceptionToThrow,
      boolean expCmdCreated, int expNumAttempts) {
    final AtomicLong numAttempts = new AtomicLong();
    // Overrides the package-private dispatchCommand hook to throw on the first numFailuresToCause
    // calls, then persist a command.
    CommandDispatcherJob dispatcher = new CommandDispatcherJob(om, emf) {
      @Override
      DbCommand dispatchCommand(CmfEntityManager em, CommandDispatcherJob.JobArgs args) {
        // The counter is incremented before the comparison, so with numFailuresToCause 1, attempt
        // 1 throws and attempt 2 proceeds.
        if (numAttempts.incrementAndGet() <= numFailuresToCause) {
          throw exceptionToThrow;
        }
        DbCommand cmd = CommandUtils.createCommand("cmd1");
        // Persists through the thread's current entity manager so a successful attempt shows up as
        // one more stored command.
        CmfEntityManager.currentCmfEntityManager().persistCommand(cmd);
        return cmd;
      }
    };
    // Baseline count, because earlier checkRetries calls in the same test already stored commands
    // and cleanup runs only after the test.
    int existingCmds = findAllCommands().size();

    BasicCmdArgs args = BasicCmdArgs.of(ImmutableList.<String> of("arg1"));
    dispatchJob("cmd1", args, null, null, null, null, dispatcher);
    Assert.assertEquals(expNumAttempts, numAttempts.get());
    Assert.assertEquals(expCmdCreated ? existingCmds + 1 : existingCmds,
        findAllCommands().size());
  }

  private List<DbCommand> findAllCommands() {
    // Uses its own entity manager in a read-only rollback transaction and closes it in finally
    // even when the query throws.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      return em.findAllCommands();
    } finally {
      em.close();
    }
  }

}
