/*
 * Exercises ProcessStalenessSuccessWaitCmdWork, a wait step that records the detector's staleness
 * check number when doWork starts it. On each update it polls the detector to decide whether to
 * keep waiting, succeed or fail. initCtx rebuilds the work together with a mocked context whose
 * detector reports check number 100, no success since then, a pending check and a last status of
 * ABORT. Tests restub the detector between calls to drive the step to success, to a backwards
 * check number, or to a finished check with a null, ABORT or SUCCESS status. One test runs the
 * step inside a sequence under HA mode.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector.StalenessCheckResult;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.HaModeEnforcer;

import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ProcessStalenessSuccessWaitCmdWorkTest {

  /**
   * The check number the detector reports at start, which doWork is expected to store as
   * initialStalenessCheckNumber.
   */
  private long lastNumber;
  private ProcessStalenessSuccessWaitCmdWork cmdWork;
  private CmdWorkCtx ctx;

  @Before
  public void setup() {
    initCtx();
  }

  /**
   * Replaces the work, the number and the context together so a test can restart mid-way. Local
   * detector references must then be fetched again, because the old ones belong to the previous
   * context.
   */
  private void initCtx() {
    cmdWork = new ProcessStalenessSuccessWaitCmdWork();
    lastNumber = 100;
    ctx = MockUtil.mockCmdWorkCtx();
    ProcessStalenessDetector psd =
        ctx.getServiceDataProvider().getProcessStalenessDetector();
    Mockito.when(psd.getCurrentStalenessCheckNumber()).thenReturn(lastNumber);
    // While the check is pending, the ABORT status does not end the wait in basicUpdateTest; it
    // leads to failure only once a test makes pending false.
    Mockito.when(psd.hadSuccessSince(lastNumber)).thenReturn(false);
    Mockito.when(psd.isStalenessCheckPending()).thenReturn(true);
    Mockito.when(psd.getLastCheckStatus()).thenReturn(StalenessCheckResult.Status.ABORT);
  }

  /**
   * Passes every key of the work's I18nKeys enum through the test helper.
   */
  @Test
  public void testI8nKeys() {
    for (I18nKey key : ProcessStalenessSuccessWaitCmdWork.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * Walks one run from start to success, then a second run in which the detector's check number
   * drops below the recorded one.
   */
  @Test
  public void basicUpdateTest() {
    ProcessStalenessDetector psd =
      ctx.getServiceDataProvider().getProcessStalenessDetector();

    ProcessStalenessSuccessWaitCmdWork output =
      (ProcessStalenessSuccessWaitCmdWork) cmdWork.doWork(ctx);
    assertTrue(output.inWait());
    assertEquals(MessageWithArgs.of(ProcessStalenessSuccessWaitCmdWork.I18nKeys.WAITING),
        output.getMessage());
    assertEquals(lastNumber, output.initialStalenessCheckNumber);

    // Test no success yet
    output = (ProcessStalenessSuccessWaitCmdWork) output.update(ctx);
    assertTrue(output.inWait());
    assertEquals(MessageWithArgs.of(ProcessStalenessSuccessWaitCmdWork.I18nKeys.WAITING),
        output.getMessage());

    // Test success
    Mockito.when(psd.hadSuccessSince(lastNumber)).thenReturn(true);
    output = (ProcessStalenessSuccessWaitCmdWork) output.update(ctx);
    assertFalse(output.inWait());
    assertEquals(MessageWithArgs.of(ProcessStalenessSuccessWaitCmdWork.I18nKeys.SUCCESS),
        output.getMessage());
    assertTrue(output.success);

    // Test time backwards
    initCtx();
    psd = ctx.getServiceDataProvider().getProcessStalenessDetector();
    output = (ProcessStalenessSuccessWaitCmdWork) cmdWork.doWork(ctx);
    // Not really time backwards, but close enough
    Mockito.when(psd.getCurrentStalenessCheckNumber()).thenReturn(lastNumber - 1);
    output = (ProcessStalenessSuccessWaitCmdWork) output.update(ctx);
    assertFalse(output.inWait());
    assertFalse(output.success);
    // The failure message carries the initial number 100 and the current number 99 as strings, in
    // that order.
    assertEquals(MessageWithArgs.of(
        ProcessStalenessSuccessWaitCmdWork.I18nKeys.FAILURE_TIME_BACKWARDS,
        "100", "99"),
        output.getMessage());
  }

  /**
   * Covers a check that stops being pending while hadSuccessSince still returns false. A null or
   * ABORT last status ends the wait as STATUS_CHECK_FAILED, while SUCCESS ends it as a success.
   */
  @Test
  public void stalenessCheckPendingTest() {
    ProcessStalenessDetector psd =
        ctx.getServiceDataProvider().getProcessStalenessDetector();

    ProcessStalenessSuccessWaitCmdWork output =
        (ProcessStalenessSuccessWaitCmdWork) cmdWork.doWork(ctx);
    // State for the start of this is a staleness check is pending
    Mockito.when(psd.isStalenessCheckPending()).thenReturn(false);
    Mockito.when(psd.getLastCheckStatus()).thenReturn(null);
    assertTrue(output.inWait());
    output = (ProcessStalenessSuccessWaitCmdWork) output.update(ctx);
    assertFalse(output.inWait());
    assertFalse(output.success);
    assertEquals(MessageWithArgs.of(
        ProcessStalenessSuccessWaitCmdWork.I18nKeys.STATUS_CHECK_FAILED), output.getMessage());

    initCtx();
    psd =
        ctx.getServiceDataProvider().getProcessStalenessDetector();
    output = (ProcessStalenessSuccessWaitCmdWork) cmdWork.doWork(ctx);
    // State for the start of this is a staleness check is pending
    assertTrue(output.inWait());
    Mockito.when(psd.isStalenessCheckPending()).thenReturn(false);
    Mockito.when(psd.getLastCheckStatus()).thenReturn(StalenessCheckResult.Status.ABORT);
    output = (ProcessStalenessSuccessWaitCmdWork) output.update(ctx);
    assertFalse(output.inWait());
    assertFalse(output.success);
    assertEquals(MessageWithArgs.of(
        ProcessStalenessSuccessWaitCmdWork.I18nKeys.STATUS_CHECK_FAILED), output.getMessage());

    initCtx();
    psd =
        ctx.getServiceDataProvider().getProcessStalenessDetector();
    output = (ProcessStalenessSuccessWaitCmdWork) cmdWork.doWork(ctx);
    // State for the start of this is a staleness check is pending
    Mockito.when(psd.isStalenessCheckPending()).thenReturn(false);
    Mockito.when(psd.getLastCheckStatus()).thenReturn(StalenessCheckResult.Status.SUCCESS);
    assertTrue(output.inWait());
    output = (ProcessStalenessSuccessWaitCmdWork) output.update(ctx);
    assertFalse(output.inWait());
    assertTrue(output.success);
    assertEquals(MessageWithArgs.of(
        ProcessStalenessSuccessWaitCmdWork.I18nKeys.SUCCESS), output.getMessage());
  }

  /**
   * HA mode is set by the enforcer, which is closed when the try block ends. A single doWork on a
   * one-step sequence is expected to finish with SUCCESS even though the first four last-status
   * reads give null, null, FAILURE and FAILURE; Mockito returns SUCCESS for every read after
   * those.
   */
  @Test
  public void testDoWorkInHaMode() {
    try (HaModeEnforcer enforcer = new HaModeEnforcer()) {
      // Plain mocks rather than MockUtil, so hadSuccessSince and every other unstubbed call return
      // Mockito defaults such as false or null.
      CmdWorkCtx ctx = Mockito.mock(CmdWorkCtx.class);
      ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
      ProcessStalenessDetector psd = Mockito.mock(ProcessStalenessDetector.class);
      Mockito.when(psd.getStalenessCheckResult(Matchers.anyLong()))
          .thenReturn(Mockito.mock(Future.class));
      Mockito.when(psd.getCurrentStalenessCheckNumber()).thenReturn(1L);
      Mockito.when(ctx.getServiceDataProvider()).thenReturn(sdp);
      Mockito.when(sdp.getProcessStalenessDetector()).thenReturn(psd);
      Mockito.when(psd.isStalenessCheckPending()).thenReturn(false);
      Mockito.when(psd.getLastCheckStatus())
        .thenReturn(null, null, StalenessCheckResult.Status.FAILURE,
            StalenessCheckResult.Status.FAILURE, StalenessCheckResult.Status.SUCCESS);
      WorkOutput output =
        SeqCmdWork.of(
          CmdStep.of(new ProcessStalenessSuccessWaitCmdWork()))
          .doWork(ctx);
      assertFalse(output.inWait());
      assertEquals(WorkOutputType.SUCCESS, output.getType());
    }
  }

}
