/*
 * Tests the two ways StalenessChecker starts a check. runNow should hand a StalenessCommandTask to
 * the database executor. Running that task should issue the global "ProcessStalenessCheckCommand"
 * with the reason added to its arguments. scheduleCheckIfNotScheduled keeps at most one delayed
 * check pending through checkScheduled, which holds the reason of the pending request until it is
 * cleared.
 */
package com.wellerix.cmf.command.components;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.components.StalenessChecker.StalenessCommandTask;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests for StalenessChecker class.
 */
@RunWith(MockitoJUnitRunner.class)
public class StalenessCheckerTest {
  @Mock private ServiceHandlerRegistry shr;
  @Mock private DatabaseExecutor executor;
  @Mock private ScheduledExecutorService scheduledExecutorService;
  /**
   * Mockito injects the registry, the executor and the scheduler mocks into the checker.
   */
  @InjectMocks private StalenessChecker checker;

  @Test
  public void testRunSingle() throws Exception {
    checker.runNow("testing");
    // The executor is a mock, so the task is only submitted, never run, in this test.
    verify(executor).execReadWriteTask(any(StalenessCommandTask.class));
  }

  @Test
  public void testStalenessCommandTask() throws Exception {
    // Creating the inner class needs the outer checker, so the task uses the mocked registry.
    StalenessCommandTask task = checker.new StalenessCommandTask("testing");
    DbCommand command = mock(DbCommand.class);
    CmfEntityManager cmfEntityManager = mock(CmfEntityManager.class);

    when(shr.executeGlobalCommand(eq("ProcessStalenessCheckCommand"),
        any(BasicCmdArgs.class))).thenReturn(command);

    DbCommand aCommand = task.run(cmfEntityManager);
    Assert.assertEquals(command, aCommand);

    // The reason "testing" reaches the command as the single argument "First reason why: testing".
    // The match relies on BasicCmdArgs equality.
    verify(shr).executeGlobalCommand("ProcessStalenessCheckCommand",
        BasicCmdArgs.of(new String[] { "First reason why: testing" }));
  }

  @Test
  public void testScheduledCheck() {
    checker.scheduleCheckIfNotScheduled(5, "testing 1");
    // The int delay 5 shows up as 5L seconds in the scheduler call.
    verify(scheduledExecutorService).schedule(any(Runnable.class),
        eq(5L), eq(TimeUnit.SECONDS));
    verifyNoMoreInteractions(scheduledExecutorService);
    reset(scheduledExecutorService);

    // A check is still pending, so both calls are ignored whatever their delay, and the first
    // reason is kept.
    checker.scheduleCheckIfNotScheduled(6, "testing 2");
    checker.scheduleCheckIfNotScheduled(5, "testing 3");
    verifyZeroInteractions(scheduledExecutorService);  // it is already scheduled

    // Clear the checkScheduled flag to simulate running the check
    Assert.assertEquals("testing 1", checker.checkScheduled.getAndSet(null));
    // Now it is allowed to scheduled again
    checker.scheduleCheckIfNotScheduled(20, "testing 4");
    verify(scheduledExecutorService).schedule(any(Runnable.class),
        eq(20L), eq(TimeUnit.SECONDS));
    verifyNoMoreInteractions(scheduledExecutorService);
  }
}
