/*
 * Checks GatherWorkOutput, which combines several outputs into one. An update polls only the
 * entries still in wait and replaces each one with what it returns. The gather stays in wait until
 * no entry is waiting. Any failure gives FAILURE and an abort gives ABORTED, both with the gather
 * failure message id, while all-success uses the gather message id. onAbort aborts only the
 * entries still in wait.
 */
package com.wellerix.cmf.command.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.Before;
import org.junit.Test;

public class GatherWorkOutputTest {
  private final CmdWorkCtx ctx = mock(CmdWorkCtx.class);
  private final WorkOutput success = WorkOutputs.success("done");
  private final WorkOutput failure = WorkOutputs.failure(null, "done");
  private final WorkOutput abort = new AbortedWorkOutput(success);
  /**
   * Mock outputs whose inWait and update answers are set in before().
   */
  private final WorkOutput waitWaitSuccess = MockUtil.mockWaitOutput();
  private final WorkOutput waitSuccess = MockUtil.mockWaitOutput();
  private final WorkOutput waitFailure = MockUtil.mockWaitOutput();
  private final WorkOutput mockSuccess = MockUtil.mockWorkOutput(WorkOutputType.SUCCESS);


  @Before
  public void before() {
    // waitWaitSuccess returns itself the first time update is called, and success the second
    // time.
    when(waitWaitSuccess.inWait()).thenReturn(true);
    when(waitSuccess.inWait()).thenReturn(true);
    when(waitFailure.inWait()).thenReturn(true);

    // Consecutive stubbing: waitWaitSuccess needs two updates to finish, returning itself first
    // and success second.
    when(waitWaitSuccess.update(ctx)).thenReturn(waitWaitSuccess).thenReturn(success);
    when(waitSuccess.update(ctx)).thenReturn(success);
    when(waitFailure.update(ctx)).thenReturn(failure);
  }

  @Test
  public void testGatherWaitSuccess() {
    // The same mock appears twice, so a single gather update counts as two update calls on it.
    GatherWorkOutput wait = GatherWorkOutput.of(waitSuccess, waitSuccess);
    assertTrue(wait.inWait());
    // Both outputs are polled once and finish with success.
    wait.update(ctx);
    verify(waitSuccess, times(2)).update(ctx);
    assertFalse(wait.inWait());
    assertEquals(WorkOutputType.SUCCESS, wait.getType());
  }

  @Test
  public void testGatherWaitPartialFailure() {
    GatherWorkOutput wait = GatherWorkOutput.of(waitWaitSuccess, waitFailure);
    assertTrue(wait.inWait());
    wait.update(ctx);
    verify(waitWaitSuccess, times(1)).update(ctx);
    verify(waitFailure, times(1)).update(ctx);
    // After the first update waitFailure has become failure, but waitWaitSuccess returned itself,
    // so the gather still waits.
    assertTrue(wait.inWait());
    wait.update(ctx);
    verify(waitWaitSuccess, times(2)).update(ctx);
    // waitFailure is not polled again on the second update, because its entry now holds the
    // finished failure output.
    verify(waitFailure, times(1)).update(ctx);
    assertEquals(WorkOutputType.FAILURE, wait.getType());
  }

  @Test
  public void testGatherNoWaitFailure() {
    GatherWorkOutput out = GatherWorkOutput.of(success, failure);
    assertEquals(WorkOutputType.FAILURE, out.getType());
    assertEquals("message.command.flow.output.gather.failure", out.getMessage().messageId);
  }

  @Test
  public void testGatherNoWaitSuccess() {
    GatherWorkOutput out = GatherWorkOutput.of(success, success);
    assertEquals(WorkOutputType.SUCCESS, out.getType());
    assertEquals("message.command.flow.output.gather.msg", out.getMessage().messageId);
  }

  @Test
  public void testGatherNoWaitAbort() {
    GatherWorkOutput out = GatherWorkOutput.of(abort);
    // A lone aborted entry makes the gather ABORTED, yet it still carries the failure message id.
    assertEquals(WorkOutputType.ABORTED, out.getType());
    assertEquals("message.command.flow.output.gather.failure", out.getMessage().messageId);
  }

  @Test
  public void testOnAbort() {
    GatherWorkOutput wait = GatherWorkOutput.of(mockSuccess, waitSuccess, waitFailure);
    // Each waiting entry is aborted and replaced while finished entries stay as they were, and
    // getOutputs keeps the order given to of.
    wait.onAbort(ctx);

    WorkOutput out1 = wait.getOutputs().get(0);
    assertEquals(WorkOutputType.SUCCESS, out1.getType());
    // The finished mockSuccess keeps its place and type and never receives onAbort.
    verify(mockSuccess, never()).onAbort(ctx);

    WorkOutput out2 = wait.getOutputs().get(1);
    assertEquals(WorkOutputType.ABORTED, out2.getType());
    verify(waitSuccess, times(1)).onAbort(ctx);

    WorkOutput out3 = wait.getOutputs().get(2);
    assertEquals(WorkOutputType.ABORTED, out3.getType());
    verify(waitFailure, times(1)).onAbort(ctx);
  }
}
