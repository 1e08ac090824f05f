/*
 * Exercises CmdStep, the stateful wrapper that runs one CmdWork. Its status moves from INIT
 * through WORKING to DONE or ABORTED. The first doWork call runs the work, later calls only update
 * a waiting output, and the finish, abort and timeout hooks fire on the way out. The tests also
 * check the progress summary built from a step, with its description, state, outcome, children,
 * contexts and times, and the step's own use as a WorkOutput. Joda's DateTimeUtils clock is pinned
 * in the timeout test so that elapsed time is exact.
 */
package com.wellerix.cmf.command.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.TypedDbBaseId;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;

import java.util.Date;

import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class CmdStepTest {

  /**
   * Each mock below is stubbed in before() to give one fixed behaviour: succeed, fail, wait, or
   * throw.
   */
  private CmdWork successWork = mock(CmdWork.class);
  private CmdWork failureWork = mock(CmdWork.class);
  private CmdWork waitWork = mock(CmdWork.class);
  private String throwWorkMsg = "threw runtime exception";
  private CmdWork throwWork = mock(CmdWork.class);
  /**
   * waitOutput leaves its wait with a success on its first update, while waitForeverOutput returns
   * itself from update and stays in wait, which the timeout test relies on.
   */
  private WorkOutput waitOutput = MockUtil.mockWaitOutput();
  private WorkOutput waitForeverOutput = MockUtil.mockWaitOutput();
  private CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();

  @Before
  public void before() {
    when(successWork.doWork(any(CmdWorkCtx.class))).thenReturn(WorkOutputs.success("yay"));
    when(failureWork.doWork(any(CmdWorkCtx.class))).thenReturn(WorkOutputs.failure(null, "boo"));
    when(waitOutput.update(any(CmdWorkCtx.class))).thenReturn(
        WorkOutputs.success("thanks for the wait"));
    when(waitWork.doWork(any(CmdWorkCtx.class))).thenReturn(waitOutput);
    doThrow(new RuntimeException(throwWorkMsg)).when(throwWork).doWork(any(CmdWorkCtx.class));

    when(waitForeverOutput.update(any(CmdWorkCtx.class))).thenReturn(waitForeverOutput);
    when(waitForeverOutput.inWait()).thenReturn(true);
    when(waitForeverOutput.getMessage()).thenReturn(MessageWithArgs.of("test.message"));
  }

  @Test
  public void testStatus() {
    CmdStep step = CmdStep.of(successWork);
    assertEquals(CmdStep.Status.INIT, step.getStatus());
    step.doWork(ctx);
    assertEquals(CmdStep.Status.DONE, step.getStatus());
  }

  @Test
  public void testAbortStatus() {
    // A waiting output leaves the step WORKING, and onAbort then moves it to ABORTED.
    CmdStep step = CmdStep.of(waitWork);
    step.doWork(ctx);
    assertEquals(CmdStep.Status.WORKING, step.getStatus());
    step.onAbort(ctx);
    assertEquals(CmdStep.Status.ABORTED, step.getStatus());
  }

  /**
   * A step that has reached DONE refuses further work with IllegalStateException.
   */
  @Test(expected = IllegalStateException.class)
  public void testNoDoWorkAfterDone() {
    CmdStep step = CmdStep.of(successWork);
    step.doWork(ctx);
    step.doWork(ctx);
  }

  @Test
  public void testDoWorkBasedOnWaitOrNot() {
    CmdStep step = CmdStep.of(waitWork);
    assertEquals(CmdStep.Status.INIT, step.getStatus());
    step.doWork(ctx);
    verify(waitWork, times(1)).doWork(any(CmdWorkCtx.class));
    // The first call runs the work and stores its waiting output without updating it.
    verify(waitOutput, never()).update(any(CmdWorkCtx.class));
    step.doWork(ctx);
    // The second call does not run the work again; it calls update on the stored output, which
    // returns success.
    verify(waitWork, times(1)).doWork(any(CmdWorkCtx.class));
    verify(waitOutput, times(1)).update(any(CmdWorkCtx.class));
  }

  /**
   * An exception from the work still leaves the step DONE with a FAILURE output that is not
   * waiting and whose message includes the exception text, and the exception is rethrown to the
   * caller.
   */
  @Test
  public void testDoWorkException() {
    CmdStep step = CmdStep.of(throwWork);
    try {
      step.doWork(ctx);
      fail();
    } catch (RuntimeException e) {
      assertEquals(CmdStep.Status.DONE, step.getStatus());
      assertEquals(WorkOutputType.FAILURE, step.getOutput().getType());
      assertEquals(false, step.getOutput().inWait());
      assertTrue(step.getOutput().getMessage().toString(),
          step.getOutput().getMessage().toString().contains(throwWorkMsg));
    }
  }

  @Test
  public void testGetProgressSuccess() {
    MessageWithArgs desc = MessageWithArgs.of("foobar");
    when(successWork.getDescription(ctx)).thenReturn(desc);
    CmdStep step = CmdStep.of(successWork);
    assertEquals(I18n.t(desc), step.getProgressSummary(ctx).getDescription());
    // Before any run, the summary state is NOT_RUN and the description is the translated work
    // description.
    assertEquals(ProgressSummary.State.NOT_RUN, step.getProgressSummary(ctx).getState());
    step.doWork(ctx);
    assertEquals(ProgressSummary.State.SUCCEEDED, step.getProgressSummary(ctx).getState());
  }

  @Test
  public void testGetProgressFailure() {
    MessageWithArgs desc = MessageWithArgs.of("foobar");
    when(failureWork.getDescription(ctx)).thenReturn(desc);
    CmdStep step = CmdStep.of(failureWork);
    assertEquals(I18n.t(desc), step.getProgressSummary(ctx).getDescription());
    assertEquals(ProgressSummary.State.NOT_RUN, step.getProgressSummary(ctx).getState());
    step.doWork(ctx);
    assertEquals(ProgressSummary.State.FAILED, step.getProgressSummary(ctx).getState());
    // Calling the mock again only returns the same stubbed failure output, so its translated
    // message is the expected outcome.
    assertEquals(I18n.t(failureWork.doWork(ctx).getMessage()), step.getProgressSummary(ctx)
        .getOutcome());
  }

  @Test
  public void testGetProgressNestedSeq() {
    MessageWithArgs desc = MessageWithArgs.of("foobar");
    when(successWork.getDescription(ctx)).thenReturn(desc);
    when(failureWork.getDescription(ctx)).thenReturn(desc);
    // A sequence of two works gives two child summaries marked non-parallel, while the scatter
    // version below gives two children marked parallel.
    CmdStep step = CmdStep.of(SeqCmdWork.of(successWork, failureWork));
    ProgressSummary ps = step.getProgressSummary(ctx);
    assertFalse(ps.getChildren().isEmpty());
    assertEquals(2, ps.getChildren().size());
    assertFalse(ps.isParallel());
  }

  @Test
  public void testGetProgressNestedScatter() {
    MessageWithArgs desc = MessageWithArgs.of("foobar");
    when(successWork.getDescription(ctx)).thenReturn(desc);
    when(failureWork.getDescription(ctx)).thenReturn(desc);
    CmdStep step = CmdStep.of(ScatterCmdWork.of(successWork, failureWork));
    ProgressSummary ps = step.getProgressSummary(ctx);
    assertFalse(ps.getChildren().isEmpty());
    assertEquals(2, ps.getChildren().size());
    assertTrue(ps.isParallel());
  }

  @Test
  public void testTrackChildCmd() {
    DbCommand cmd = MockUtil.mockCmd(true, false);
    DbCommand childCmd = MockUtil.mockCmd(true, false);
    ServiceDataProvider sdp = MockUtil.mockSdp();
    CmfEntityManager em = mock(CmfEntityManager.class);
    CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, em);

    // Stubs the handler registry so that executing role command foo for the parent command returns
    // childCmd, which the work's execRoleCmd call through the context should then hand to the
    // step.
    when(ctx.getServiceDataProvider()
        .getServiceHandlerRegistry()
        .executeRoleCommand(any(DbRole.class), eq("foo"), any(CmdArgs.class), eq(cmd)))
        .thenReturn(childCmd);

    CmdWork work = mock(CmdWork.class);
    when(work.doWork(any(CmdWorkCtx.class))).thenAnswer(new Answer<WorkOutput>() {

      @Override
      public WorkOutput answer(InvocationOnMock invocation) throws Throwable {
        CmdWorkCtx ctx = (CmdWorkCtx) invocation.getArguments()[0];
        ctx.execRoleCmd(null, "foo", null);
        return WorkOutputs.success("executed");
      }
    });

    CmdStep step = CmdStep.of(work);
    step.doWork(ctx);

    // The step keeps the child command's id, so child commands started inside doWork are tracked
    // per step.
    assertTrue(step.getChildCmds().contains(childCmd.getId()));
  }

  @Test
  public void testTrackContext() {
    DbCommand cmd = MockUtil.mockCmd(true, false);
    DbService svc = MockUtil.mockService();
    ServiceDataProvider sdp = MockUtil.mockSdp();
    CmfEntityManager em = mock(CmfEntityManager.class);
    // The step stores only a TypedDbBaseId for the added context, and the summary resolves it back
    // to the service through this lookup, which is verified below to happen exactly once.
    when(em.findEntityById(svc.getEntityType().getEntityClass(), svc.getId())).thenReturn(svc);
    CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, em);

    CmdWork work = mock(CmdWork.class);
    when(work.doWork(any(CmdWorkCtx.class))).thenAnswer(new Answer<WorkOutput>() {

      @Override
      public WorkOutput answer(InvocationOnMock invocation) throws Throwable {
        CmdWorkCtx ctx = (CmdWorkCtx) invocation.getArguments()[0];
        ctx.addContext(svc);
        return WorkOutputs.success("done");
      }
    });

    CmdStep step = CmdStep.of(work);
    step.doWork(ctx);

    assertTrue(step.getContext().contains(TypedDbBaseId.of(svc)));

    ProgressSummary ps = step.getProgressSummary(ctx);
    assertEquals(1, ps.getContexts().size());
    assertEquals(svc, ps.getContexts().get(0));

    verify(em, times(1)).findEntityById(svc.getEntityType().getEntityClass(), svc.getId());
  }

  @Test
  public void testOnFinishSuccess() {
    CmdStep step = CmdStep.of(successWork);
    step.doWork(ctx);
    verify(successWork, times(1)).onFinish(any(WorkOutput.class), any(CmdWorkCtx.class));
  }

  @Test
  public void testOnFinishFailure() {
    CmdStep step = CmdStep.of(failureWork);
    step.doWork(ctx);
    verify(failureWork, times(1)).onFinish(any(WorkOutput.class), any(CmdWorkCtx.class));
  }

  @Test
  public void testOnFinishException() {
    CmdStep step = CmdStep.of(successWork);
    // doWork is expected to return normally here, with onFinish called once.
    doThrow(new RuntimeException()).when(successWork).onFinish(step.getOutput(), ctx);
    step.doWork(ctx);
    verify(successWork, times(1)).onFinish(any(WorkOutput.class), any(CmdWorkCtx.class));
  }

  @Test
  public void testAbortStillOnFinish() {
    CmdStep step = CmdStep.of(waitWork);
    step.doWork(ctx);
    // While the output is still waiting, neither its onAbort nor the work's onFinish has run.
    verify(waitOutput, never()).onAbort(any(CmdWorkCtx.class));
    verify(waitWork, never()).onFinish(any(WorkOutput.class), any(CmdWorkCtx.class));

    step.onAbort(ctx);
    verify(waitOutput, times(1)).onAbort(any(CmdWorkCtx.class));

    ArgumentCaptor<WorkOutput> arg1 = ArgumentCaptor.forClass(WorkOutput.class);
    // Aborting calls onAbort on the waiting output and calls onFinish once, passing an output of
    // type ABORTED rather than the waiting one.
    verify(waitWork, times(1)).onFinish(arg1.capture(), any(CmdWorkCtx.class));
    assertEquals(WorkOutputType.ABORTED, arg1.getValue().getType());
  }

  @Test
  public void testOnAbortException() {
    CmdStep step = CmdStep.of(waitWork);
    step.doWork(ctx);
    // Passes only if step.onAbort swallows the exception thrown by the output's onAbort.
    doThrow(new RuntimeException()).when(waitOutput).onAbort(ctx);
    step.onAbort(ctx);
  }

  @Test
  public void testCustomDescription() {
    MessageWithArgs workDesc = MessageWithArgs.of("foobar");
    when(successWork.getDescription(ctx)).thenReturn(workDesc);
    String customDesc = "boobaz";
    // A custom description replaces the work's own description in the summary.
    CmdStep step = CmdStep.of(successWork, MessageWithArgs.of(customDesc));
    String desc = step.getProgressSummary(ctx).getDescription();
    assertTrue(!desc.contains(I18n.t(workDesc)));
    assertTrue(desc.contains(customDesc));
  }

  @Test
  public void testIgnoreFailureDescription() {
    MessageWithArgs workDesc = MessageWithArgs.of("foobar");
    when(successWork.getDescription(ctx)).thenReturn(workDesc);
    // The boolean overload marks the step to ignore errors, which shows up as isIgnoreError on its
    // summary.
    CmdStep step = CmdStep.of(successWork, true);
    assertTrue(step.getProgressSummary(ctx).isIgnoreError());
  }

  @Test
  public void testTimeout() {
    when(waitWork.doWork(any(CmdWorkCtx.class))).thenReturn(waitForeverOutput);
    try {
      DateTimeUtils.setCurrentMillisFixed(0);
      // The step is created at time 0 with a 1000 ms timeout, and the clock stays fixed until the
      // finally block restores the system clock.
      CmdStep step = CmdStep.of(waitWork, null, false, 1000L);

      // Time less than timeout.
      DateTimeUtils.setCurrentMillisFixed(100L);
      // The first doWork at 100 ms starts the work, and elapsed time is counted from here, not
      // from creation at 0.
      step.doWork(ctx);
      assertEquals(CmdStep.Status.WORKING, step.getStatus());

      // time greater than timeout.
      DateTimeUtils.setCurrentMillisFixed(1001L);
      // At 1001 ms only 901 ms have passed since the start at 100, which is under 1000, so the
      // step keeps waiting.
      step.doWork(ctx);
      assertEquals(CmdStep.Status.WORKING, step.getStatus());

      // time much greater than timeout period
      DateTimeUtils.setCurrentMillisFixed(1101L);
      verify(waitWork, never())
          .onFinish(waitForeverOutput, ctx);
      // At 1101 ms the elapsed time is 1001 ms, over the limit, so the step aborts the waiting
      // output and ends ABORTED with the timeout message.
      step.doWork(ctx);
      assertEquals(CmdStep.Status.ABORTED, step.getStatus());
      assertFalse(step.getOutput().inWait());
      assertEquals(WorkOutputType.ABORTED, step.getOutput().getType());
      assertEquals("message.command.flow.step.timeout",
          step.getOutput().getMessage().messageId);
      // 1000 is the timeout period (1000ms)
      assertEquals("1000", step.getOutput().getMessage().args[0]);
      // the wait output should have been aborted, and onFinish called
      verify(waitForeverOutput).onAbort(any(CmdWorkCtx.class));
      verify(waitWork).onFinish(any(WorkOutput.class), any(CmdWorkCtx.class));
    } finally {
      // Reset to system clock.
      DateTimeUtils.setCurrentMillisSystem();
    }
  }

  @Test(expected = IllegalStateException.class)
  public void testAsWorkOutputBadGetType() {
    // CmdStep is itself a WorkOutput, but it has no type until it has run.
    WorkOutput out = CmdStep.of(successWork);
    out.getType();
  }

  @Test
  public void testAsWorkOutput() {
    WorkOutput out = CmdStep.of(successWork);
    // update drives the step like doWork and returns an output carrying the work's result; one
    // call is enough because successWork never waits.
    out = out.update(ctx);
    assertFalse(out.inWait());
    assertEquals(WorkOutputType.SUCCESS, out.getType());
    assertEquals(successWork.doWork(ctx).getMessage(), out.getMessage());
  }

  @Test
  public void testStartEndTime() {
    // Return a real command when the step looks up its command.
    DbCommand cmd = CommandUtils.createCommand("a");
    // ctx is a mock, so the command id 100 and this lookup are stubbed to let the step find a real
    // command whose start and end instants are cleared.
    when(ctx.getCommandId()).thenReturn(100L);
    when(ctx.getCmfEM().findCommand(100L)).thenReturn(cmd);
    cmd.setStartInstant(null);
    cmd.setEndInstant(null);

    CmdStep out = CmdStep.of(successWork);
    ProgressSummary summary = out.getProgressSummary(ctx);
    // A step that never ran has no start or end time in its summary.
    assertNull(summary.getStart());
    assertNull(summary.getEnd());

    // Run it now, so it'll have timestamps for start and end.
    out = CmdStep.of(successWork);
    out.doWork(ctx);
    summary = out.getProgressSummary(ctx);
    // After a run, the summary times equal the step's own start and end timestamps, read as epoch
    // milliseconds the way Date takes them.
    assertEquals(new Date(out.getStartTimestamp()), summary.getStart());
    assertEquals(new Date(out.getEndTimestamp()), summary.getEnd());
  }
}
