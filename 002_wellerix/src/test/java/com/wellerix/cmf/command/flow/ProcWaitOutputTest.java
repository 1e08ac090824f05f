package com.wellerix.cmf.command.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.service.Enums.ScmHealth;

import org.junit.Before;
import org.junit.Test;

/**
 * Walks a one-off wait through its first update and then either an abort or a second update that
 * finds the process in its final state.
 */
public class ProcWaitOutputTest {

  private final CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();

  @Before
  public void setup() {
    // By default host health is fine
    setHealthForAllHosts(ScmHealth.GOOD);
  }

  @Test
  public void testSuccess() {
    // Success needs status EXITED and exit code 0. FATAL fails even with exit code 0. An abort
    // keeps the output waiting whatever the final state is.
    procWait(true, MockUtil.mockProc("EXITED", 0), false, ScmHealth.GOOD);
    procWait(true, MockUtil.mockProc("EXITED", 0), true, ScmHealth.UNKNOWN);
  }

  @Test
  public void testFailure() {
    procWait(false, MockUtil.mockProc("EXITED", 1), false, ScmHealth.PENDING);
    procWait(false, MockUtil.mockProc("EXITED", 1), true, ScmHealth.CONCERNING);
  }

  @Test
  public void testFatal() {
    procWait(false, MockUtil.mockProc("FATAL", 0), false, ScmHealth.GOOD);
    procWait(false, MockUtil.mockProc("FATAL", 0), true, ScmHealth.CONCERNING);
  }

  @Test
  public void testBadHostHealth() {
    // Bad host health overrides the default set in setup; the wait must end on the first update
    // even though the process is still running.
    setHealthForAllHosts(ScmHealth.BAD);
    procWait(false, MockUtil.mockProc("RUNNING", 0), true, ScmHealth.BAD);
  }

  /**
   * Given the process state, wait for the process to finish, check that the
   * resulting output matches and that the process is marked as not running.
   *
   * @param success Whether the process eventually finishes w/ success
   * @param proc Process to complete
   * @param abort Whether to abort the wait
   * @param expectedHealth Expected health at completion
   */
  private void procWait(boolean success, DbProcess proc, boolean abort,
      ScmHealth expectedHealth) {
    // The starting process shares its id with the final one; each phase restubs findProcess so the
    // same id returns the state for that phase.
    DbProcess initProc = MockUtil.mockProc("BLAH", 0, proc.getId());
    WorkOutput workOut = WorkOutputs.waitForOneOff(initProc);
    assertTrue(workOut.inWait());
    when(ctx.getCmfEM().findProcess(initProc.getId())).thenReturn(initProc);
    WorkOutput nextOut = workOut.update(ctx);
    // If the host health checker sees a bad health, fail it right away
    if (expectedHealth.equals(ScmHealth.BAD)) {
      // The wait state is read from the original output, not from nextOut; on bad health the wait
      // ends right away.
      assertFalse(workOut.inWait());
      verify(initProc).setRunningWithGeneration(false);
      return;
    }
    assertTrue(workOut.inWait());
    if (abort) {
      workOut.onAbort(ctx);
      verify(initProc).setRunningWithGeneration(false);
    } else {
      when(ctx.getCmfEM().findProcess(proc.getId())).thenReturn(proc);
      nextOut = workOut.update(ctx);
      WorkOutputType expectedType =
          success ? WorkOutputType.SUCCESS : WorkOutputType.FAILURE;
      assertEquals(expectedType, nextOut.getType());
      verify(proc).setRunningWithGeneration(false);
    }
  }

  private void setHealthForAllHosts(ScmHealth health) {
    // This chain works only because mockSdp stubbed the registry and host handler; it sets a
    // health that applies to every host.
    when(ctx.getServiceDataProvider().getServiceHandlerRegistry()
        .getHostHandler().health(any(DbHost.class)))
        .thenReturn(health);
  }
}
