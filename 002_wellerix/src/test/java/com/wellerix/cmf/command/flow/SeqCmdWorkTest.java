/*
 * Exercises SeqCmdWork, which runs a list of CmdStep objects in order against one shared context.
 * Each test checks the output type returned by doWork, how often each step's doWork ran and
 * whether the sequence reports itself in wait. Steps are Mockito mocks: successStep, successStep2
 * and failureStep gain an output only once their doWork is called, while wait steps report a
 * waiting output until a test re-stubs them as successful, which lets the sequence move on at its
 * next doWork. Later tests cover the overload taking a list plus a trailing step, JSON round trips
 * with JsonUtil2, abort handling and progress summaries.
 */
package com.wellerix.cmf.command.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unit tests for SeqCmdWork
 */
public class SeqCmdWorkTest {

  /**
   * Used only to print the serialized sequence in testTwoStepWithSerialization.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(SeqCmdWorkTest.class);

  /**
   * One mocked context shared by every test. mockStep binds its answer to doWork(ctx) with this
   * exact instance, so passing any other context would leave those steps without an output.
   */
  private CmdWorkCtx ctx = Mockito.mock(CmdWorkCtx.class);
  private CmdStep successStep;
  private CmdStep successStep2;
  private CmdStep failureStep;
  private CmdStep waitStep;
  private CmdStep waitStep2;
  private CmdStep abortedStep;

  @Before
  public void before() {
    // These three steps have no stubbed output until the sequence calls their doWork. A test can
    // therefore tell a step that ran from one that never ran.
    successStep = mockStep(WorkOutputs.success("yay"));
    successStep2 = mockStep(WorkOutputs.success("yay2"));
    failureStep = mockStep(WorkOutputs.failure(null, "boo"));

    // Wait steps get a waiting output at setup, whether or not doWork runs. Their doWork is a
    // plain mock no-op, so the output changes only when a test calls mockSuccess.
    waitStep = Mockito.mock(CmdStep.class);
    WorkOutput waitOutput = MockUtil.mockWaitOutput();
    Mockito.when(waitStep.getOutput()).thenReturn(waitOutput);
    waitStep2 = Mockito.mock(CmdStep.class);
    WorkOutput waitOutput2 = MockUtil.mockWaitOutput();
    Mockito.when(waitStep2.getOutput()).thenReturn(waitOutput2);

    // A bare mock output stubbed only for getType, so its other methods, such as inWait, fall back
    // to Mockito defaults.
    abortedStep = Mockito.mock(CmdStep.class);
    WorkOutput abortedOutput = Mockito.mock(WorkOutput.class);
    Mockito.when(abortedOutput.getType()).thenReturn(WorkOutputType.ABORTED);
    Mockito.when(abortedStep.getOutput()).thenReturn(abortedOutput);
  }

  /**
   * The Answer installs the getOutput stubbing inside doWork, so the step's output exists only
   * after the step has run. Each later run re-stubs getOutput with the same value.
   */
  protected CmdStep mockStep(final WorkOutput output) {
    final CmdStep step = Mockito.mock(CmdStep.class);

    Mockito.doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        Mockito.when(step.getOutput()).thenReturn(output);
        return null;
      }
    }).when(step).doWork(ctx);
    return step;
  }

  /**
   * Replaces the getOutput stubbing at once. On a wait step this makes the sequence's next doWork
   * see a finished step and continue.
   */
  private void mockSuccess(CmdStep step) {
    Mockito.when(step.getOutput())
        .thenReturn(WorkOutputs.success("done"));
  }

  @Test(expected = NullPointerException.class)
  public void testNullSteps() {
    // The cast picks the overload that takes steps, not the one taking a list, so the sequence is
    // built from a single null step. The test expects that to throw NullPointerException.
    SeqCmdWork.of((CmdStep) null);
  }

  @Test
  public void testEmptySteps() {
    // An empty list runs nothing and still yields SUCCESS.
    SeqCmdWork seq = SeqCmdWork.of(Lists.<CmdStep>newArrayList());
    assertEquals(WorkOutputType.SUCCESS, seq.doWork(ctx).getType());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testNoCtx() {
    SeqCmdWork seq = SeqCmdWork.of(successStep);
    seq.doWork(null);
  }

  @Test(expected = IllegalStateException.class)
  public void testNoLastStepRun() {
    SeqCmdWork seq = SeqCmdWork.of(successStep);
    // Asking for the current step before any doWork call is expected to throw
    // IllegalStateException.
    seq.getCurrentStep();
  }

  @Test
  public void testOneStepSuccess() {
    SeqCmdWork seq = SeqCmdWork.of(successStep);
    assertEquals(WorkOutputType.SUCCESS, seq.doWork(ctx).getType());
    Mockito.verify(successStep, Mockito.times(1)).doWork(ctx);
    assertFalse(seq.inWait());
    assertEquals(WorkOutputType.SUCCESS, seq.getCurrentStep().getOutput().getType());
  }

  @Test
  public void testTwoStepSuccess() {
    // The same mock fills both positions, so times(2) counts one run for each position.
    SeqCmdWork seq = SeqCmdWork.of(successStep, successStep);
    assertEquals(WorkOutputType.SUCCESS, seq.doWork(ctx).getType());
    Mockito.verify(successStep, Mockito.times(2)).doWork(ctx);
    assertFalse(seq.inWait());
    assertEquals(WorkOutputType.SUCCESS, seq.getCurrentStep().getOutput().getType());
  }

  @Test
  public void testOneStepFailure() {
    SeqCmdWork seq = SeqCmdWork.of(failureStep);
    assertEquals(WorkOutputType.FAILURE, seq.doWork(ctx).getType());
    Mockito.verify(failureStep, Mockito.times(1)).doWork(ctx);
    assertFalse(seq.inWait());
    assertEquals(WorkOutputType.FAILURE, seq.getCurrentStep().getOutput().getType());
  }

  @Test
  public void testTwoStepFailure() {
    // A failing first step ends the run: the result is FAILURE and the second step never runs.
    SeqCmdWork seq = SeqCmdWork.of(failureStep, successStep);
    assertEquals(WorkOutputType.FAILURE, seq.doWork(ctx).getType());
    Mockito.verify(failureStep, Mockito.times(1)).doWork(ctx);
    // we shouldn't have called step 2
    Mockito.verify(successStep, Mockito.never()).doWork(ctx);
    assertFalse(seq.inWait());
    assertEquals(WorkOutputType.FAILURE, seq.getCurrentStep().getOutput().getType());
  }

  @Test
  public void testTwoStepFailureIgnore() {
    // With ignoreFailure set, the sequence goes past the failed step, and the overall result is
    // the later step's SUCCESS.
    Mockito.when(failureStep.ignoreFailure()).thenReturn(true);
    SeqCmdWork seq = SeqCmdWork.of(failureStep, successStep);
    assertEquals(WorkOutputType.SUCCESS, seq.doWork(ctx).getType());
    Mockito.verify(failureStep, Mockito.times(1)).doWork(ctx);
    Mockito.verify(successStep, Mockito.times(1)).doWork(ctx);
    assertFalse(seq.inWait());
    assertEquals(WorkOutputType.SUCCESS, seq.getCurrentStep().getOutput().getType());
  }

  @Test
  public void testOneStepWait() {
    SeqCmdWork seq = SeqCmdWork.of(waitStep);
    assertTrue(seq.doWork(ctx).inWait());
    Mockito.verify(waitStep, Mockito.times(1)).doWork(ctx);
    assertTrue(seq.inWait());

    // The second doWork runs the waiting step again, so its count goes from 1 to 2, and this time
    // it completes the sequence.
    mockSuccess(waitStep);
    assertEquals(WorkOutputType.SUCCESS, seq.doWork(ctx).getType());
    Mockito.verify(waitStep, Mockito.times(2)).doWork(ctx);
    assertFalse(seq.inWait());
    assertEquals(WorkOutputType.SUCCESS, seq.getCurrentStep().getOutput().getType());
  }

  @Test
  public void testOneStepWaitTwice() {
    SeqCmdWork seq = SeqCmdWork.of(waitStep);
    assertTrue(seq.doWork(ctx).inWait());
    Mockito.verify(waitStep, Mockito.times(1)).doWork(ctx);
    assertTrue(seq.inWait());

    // Calling doWork while the step still waits runs the same step again and leaves the sequence
    // in wait.
    assertTrue(seq.doWork(ctx).inWait());
    Mockito.verify(waitStep, Mockito.times(2)).doWork(ctx);
    assertTrue(seq.inWait());

    mockSuccess(waitStep);
    assertEquals(WorkOutputType.SUCCESS, seq.doWork(ctx).getType());
    assertFalse(seq.inWait());
    assertEquals(WorkOutputType.SUCCESS, seq.getCurrentStep().getOutput().getType());
  }

  @Test
  public void testTwoStepWaitFirst() {
    SeqCmdWork seq = SeqCmdWork.of(waitStep, successStep);
    assertTrue(seq.doWork(ctx).inWait());
    Mockito.verify(waitStep, Mockito.times(1)).doWork(ctx);
    assertTrue(seq.inWait());

    mockSuccess(waitStep);
    assertEquals(WorkOutputType.SUCCESS, seq.doWork(ctx).getType());
    Mockito.verify(waitStep, Mockito.times(2)).doWork(ctx);
    Mockito.verify(successStep, Mockito.times(1)).doWork(ctx);
    assertFalse(seq.inWait());
    assertEquals(WorkOutputType.SUCCESS, seq.getCurrentStep().getOutput().getType());
  }

  @Test
  public void testTwoStepWaitLater() {
    // The waiting step sits second. On the resumed call only it runs again; successStep's count
    // stays at 1, so finished steps are not repeated.
    SeqCmdWork seq = SeqCmdWork.of(successStep, waitStep);
    assertTrue(seq.doWork(ctx).inWait());
    Mockito.verify(successStep, Mockito.times(1)).doWork(ctx);
    Mockito.verify(waitStep, Mockito.times(1)).doWork(ctx);
    assertTrue(seq.inWait());

    mockSuccess(waitStep);
    assertEquals(WorkOutputType.SUCCESS, seq.doWork(ctx).getType());
    Mockito.verify(successStep, Mockito.times(1)).doWork(ctx);
    Mockito.verify(waitStep, Mockito.times(2)).doWork(ctx);
    assertFalse(seq.inWait());
    assertEquals(WorkOutputType.SUCCESS, seq.getCurrentStep().getOutput().getType());
  }

  @Test
  public void testAborted() {
    // An ABORTED output stops the sequence the way a failure does, and the second step is skipped.
    SeqCmdWork seq = SeqCmdWork.of(abortedStep, successStep);
    assertFalse(seq.doWork(ctx).inWait());
    Mockito.verify(abortedStep, Mockito.times(1)).doWork(ctx);
    Mockito.verify(successStep, Mockito.never()).doWork(ctx);
  }

  @Test
  public void testAbortedIgnoreFailure() {
    // ignoreFailure also lets the sequence go past an aborted step.
    Mockito.when(abortedStep.ignoreFailure()).thenReturn(true);
    SeqCmdWork seq = SeqCmdWork.of(abortedStep, successStep);
    assertFalse(seq.doWork(ctx).inWait());
    Mockito.verify(abortedStep, Mockito.times(1)).doWork(ctx);
    Mockito.verify(successStep, Mockito.times(1)).doWork(ctx);
  }

  @Test
  public void testSerializationWithOneStep() {
    // The round trip is checked through SeqCmdWork's equals, so every field that equals compares
    // must survive serialization.
    SeqCmdWork seq = SeqCmdWork.of(new DummyCmdWork());
    String json = JsonUtil2.valueAsString(seq);
    SeqCmdWork deserialized = JsonUtil2.valueFromString(SeqCmdWork.class, json);
    assertEquals(seq, deserialized);
  }

  @Test
  public void testTwoStepWithSerialization() {
    CmdWork work1 = new DummyCmdWork("step1", true);
    CmdWork work2 = new DummyCmdWork("step2", false);
    // After the first doWork the sequence is in wait, so the JSON is taken mid-run and must carry
    // the sequence's position to compare equal.
    SeqCmdWork seq = SeqCmdWork.of(work1, work2);
    seq.doWork(ctx);
    assertTrue(seq.inWait());
    String json = JsonUtil2.valueAsString(seq);
    LOG.info(json);
    SeqCmdWork deserialized = JsonUtil2.valueFromString(SeqCmdWork.class, json);
    assertEquals(seq, deserialized);
    // The original and the deserialized copy are then each advanced on their own. Both are
    // expected to finish with SUCCESS and still compare equal.
    seq.doWork(ctx);
    assertFalse(seq.inWait());
    assertEquals(WorkOutputType.SUCCESS, seq.getCurrentStep().getOutput().getType());

    // While this isn't really legit usage, it is nice to ensure that having
    // two state machines operating differently won't crash us
    deserialized.doWork(ctx);
    assertFalse(deserialized.inWait());
    assertEquals(WorkOutputType.SUCCESS, deserialized.getCurrentStep().getOutput().getType());

    assertEquals(seq, deserialized);
  }

  @Test
  public void testNestedSeqWithSerialization() {
    DummyCmdWork inner1 = new DummyCmdWork("inner1", true);
    DummyCmdWork inner2 = new DummyCmdWork("inner2", false);
    SeqCmdWork innerSeq = SeqCmdWork.of(inner1, inner2);

    DummyCmdWork outer1 = new DummyCmdWork("outer1", false);
    DummyCmdWork outer2 = new DummyCmdWork("outer2", false);
    // The inner sequence is used as an ordinary step of the outer one, between outer1 and outer2.
    SeqCmdWork outerSeq = SeqCmdWork.of(outer1, innerSeq, outer2);

    // The first call stops after inner1. Because the inner sequence has not finished, the outer
    // sequence halts as well and outer2 is not reached.
    outerSeq.doWork(ctx);
    // The outer 1 and inner 1 should be done
    assertTrue(outer1.isDone());
    assertTrue(inner1.isDone());

    // But not the others
    assertFalse(inner2.isDone());
    assertFalse(outer2.isDone());

    outerSeq.doWork(ctx);

    // Everything should be done now
    assertTrue(inner2.isDone());
    assertTrue(outer2.isDone());

    String json = JsonUtil2.valueAsString(outerSeq);
    SeqCmdWork deserialized = JsonUtil2.valueFromString(SeqCmdWork.class, json);
    assertEquals(outerSeq, deserialized);

    // Index 1 is the step that wraps the nested sequence.
    CmdStep innerStep = deserialized.getSteps().get(1);
    // The current output should be the inner work itself
    assertSame(innerStep.getWork(), innerStep.getOutput());
  }

  @Test
  public void testAbort() {
    // The test calls onAbort on the output returned by doWork, not on the step itself.
    SeqCmdWork seq = SeqCmdWork.of(waitStep);
    WorkOutput output = seq.doWork(ctx);
    // We shouldn't have been aborted at this point.
    Mockito.verify(waitStep, Mockito.never()).onAbort(ctx);
    assertTrue(seq.inWait());
    // Aborting that output is expected to forward onAbort to the waiting step and to clear the
    // sequence's wait state.
    output.onAbort(ctx);
    // Now the underlying step should have been aborted.
    Mockito.verify(waitStep, Mockito.times(1)).onAbort(ctx);
    // We are no longer in wait.
    assertFalse(seq.inWait());
  }

  @Test
  public void testSuccessFinally() {
    // The list holds the main steps and the second argument is the trailing step, which the tests
    // name finally. Here both succeed and each runs once.
    SeqCmdWork seq = SeqCmdWork.of(ImmutableList.of(successStep),
        successStep2);
    assertEquals(WorkOutputType.SUCCESS, seq.doWork(ctx).getType());
    Mockito.verify(successStep, Mockito.times(1)).doWork(ctx);
    Mockito.verify(successStep2, Mockito.times(1)).doWork(ctx);
    assertFalse(seq.inWait());
  }

  @Test
  public void testFailureFinally() {
    // The trailing step still runs after the main step fails, but the overall result stays
    // FAILURE.
    SeqCmdWork seq = SeqCmdWork.of(ImmutableList.of(failureStep),
        successStep);
    assertEquals(WorkOutputType.FAILURE, seq.doWork(ctx).getType());
    Mockito.verify(successStep, Mockito.times(1)).doWork(ctx);
    assertFalse(seq.inWait());
  }

  @Test
  public void testWaitFinally() {
    // The trailing step runs only after the waiting main step completes on the second call.
    SeqCmdWork seq = SeqCmdWork.of(ImmutableList.of(waitStep),
        successStep);
    assertTrue(seq.doWork(ctx).inWait());
    mockSuccess(waitStep);
    assertEquals(WorkOutputType.SUCCESS, seq.doWork(ctx).getType());
    Mockito.verify(successStep, Mockito.times(1)).doWork(ctx);
    assertFalse(seq.inWait());
  }

  @Test
  public void testAbortFinallyNoWait() {
    // Before the abort the trailing step has not run. After the abort the sequence is still
    // reported as in wait.
    SeqCmdWork seq = SeqCmdWork.of(ImmutableList.of(waitStep),
        successStep);
    WorkOutput output = seq.doWork(ctx);
    Mockito.verify(successStep, Mockito.never()).doWork(ctx);
    output.onAbort(ctx);
    assertTrue(seq.inWait());
  }

  @Test
  public void testAbortFinallyWait() {
    // Both the main step and the trailing step wait, and the trailing step has not run by the time
    // of the abort.
    SeqCmdWork seq = SeqCmdWork.of(ImmutableList.of(waitStep),
        waitStep2);
    WorkOutput output = seq.doWork(ctx);
    Mockito.verify(waitStep2, Mockito.never()).doWork(ctx);
    // We should always complete finally blocks, even with an abort
    output.onAbort(ctx);
    assertTrue(seq.inWait());
    // Calling update on the aborted output is what finally runs the trailing step.
    output.update(ctx);
    Mockito.verify(waitStep2).doWork(ctx);
  }

  @Test
  public void testFinallyFailure() {
    // A failing trailing step turns an otherwise successful run into FAILURE.
    SeqCmdWork seq = SeqCmdWork.of(ImmutableList.of(successStep),
        failureStep);
    assertEquals(WorkOutputType.FAILURE, seq.doWork(ctx).getType());
    Mockito.verify(failureStep, Mockito.times(1)).doWork(ctx);
  }

  @Test
  public void testFinallyFailureIgnore() {
    Mockito.when(failureStep.ignoreFailure()).thenReturn(true);
    // With ignoreFailure on the trailing step, the same sequence reports SUCCESS.
    SeqCmdWork seq = SeqCmdWork.of(ImmutableList.of(successStep),
        failureStep);
    assertEquals(WorkOutputType.SUCCESS, seq.doWork(ctx).getType());
    Mockito.verify(failureStep, Mockito.times(1)).doWork(ctx);
  }

  @Test
  public void testFinallyWait() {
    // A waiting trailing step keeps the sequence in wait, and each doWork runs it again: the count
    // goes from 1 to 2.
    SeqCmdWork seq = SeqCmdWork.of(ImmutableList.of(successStep),
        waitStep);
    assertTrue(seq.doWork(ctx).inWait());
    Mockito.verify(waitStep, Mockito.times(1)).doWork(ctx);
    assertTrue(seq.doWork(ctx).inWait());
    Mockito.verify(waitStep, Mockito.times(2)).doWork(ctx);
    mockSuccess(waitStep);
    assertFalse(seq.doWork(ctx).inWait());
    // doWork is called once more after the sequence has already finished, and it is expected to
    // return SUCCESS again.
    assertEquals(WorkOutputType.SUCCESS, seq.doWork(ctx).getType());
  }

  @Test
  public void testGetProgress() {
    SeqCmdWork seq = SeqCmdWork.of(successStep);
    seq.doWork(ctx);
    assertFalse(seq.inWait());
    // One step that has run yields one progress summary.
    assertEquals(1L, seq.getProgressSummaries(ctx).size());
  }

  @Test
  public void testGetProgressFinally() {
    // Sets ignoreFailure to false explicitly; the value is the same as the mock's default.
    Mockito.when(failureStep.ignoreFailure()).thenReturn(false);
    SeqCmdWork seq = SeqCmdWork.of(ImmutableList.of(successStep),
        failureStep);
    seq.doWork(ctx);
    assertFalse(seq.inWait());
    // A main step plus a trailing step yield two summaries, with or without ignoreFailure, as the
    // next test checks.
    assertEquals(2L, seq.getProgressSummaries(ctx).size());
  }

  @Test
  public void testGetProgressFinallyIgnoreFailure() {
    Mockito.when(failureStep.ignoreFailure()).thenReturn(true);
    SeqCmdWork seq = SeqCmdWork.of(ImmutableList.of(successStep),
        failureStep);
    seq.doWork(ctx);
    assertFalse(seq.inWait());
    assertEquals(2L, seq.getProgressSummaries(ctx).size());
  }

  @Test
  public void testGetMessageStillInWait() {
    // The stub is chained through waitStep.getOutput(), which only works when the waiting output
    // from MockUtil is itself a mock. While the sequence waits, its message is expected to be that
    // step's message.
    Mockito.when(waitStep.getOutput().getMessage()).thenReturn(MessageWithArgs.of("boo", "foo"));
    SeqCmdWork seq = SeqCmdWork.of(waitStep);
    seq.doWork(ctx);
    assertTrue(seq.inWait());
    assertEquals(waitStep.getOutput().getMessage(), seq.getMessage());
  }
}
