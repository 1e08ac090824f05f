/*
 * Tests SeqFlowCmd, which runs a SeqCmdWork flow on behalf of a DbCommand. A first run leaves a
 * waiting flow in wait, and a second run on a command rebuilt with from(cmd) finishes it, setting
 * the command's state, active flag, success and result message. Other tests check these rules: the
 * command is persisted only when its id is null, of() rejects a command that already has internal
 * state, and abort waits for a pending finally step. They also check that runtime failures come
 * out as CmdExecException, that bag values survive between rounds, that bad internal state gives
 * empty progress, and that the root callback fires once. JUnit builds a new instance for each test
 * method, so the mocked fields are fresh in every test.
 */
package com.wellerix.cmf.command.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdExecException;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class SeqFlowCmdTest {

  /**
   * Tests that never rebuild the command use this mock. Tests that call from(cmd) swap it for a
   * real DbCommand, because a mock returns stub defaults instead of the state the first run stored
   * on it.
   */
  private DbCommand cmd = MockUtil.mockCmd(true, false);

  private CmfEntityManager em = mock(CmfEntityManager.class);

  private ServiceDataProvider sdp = MockUtil.mockSdp();

  private CmdWork dummySuccessWork = new DummyCmdWork("hehe", true, true);

  private CmdWork dummyFailureWork = new DummyCmdWork("hehe", true, false);

  private CmdWork dummyWaitWork = DummyCmdWork.waitForever();

  private CmdWork dummyWaitWork2 = DummyCmdWork.waitForever();

  /**
   * doWork on this mock is stubbed in before() to throw, and testRuntimeException depends on that.
   */
  private CmdWork dummyRuntimeExceptionWork = mock(CmdWork.class);

  private MessageWithArgs successMsg = MessageWithArgs.of("foo");

  private MessageWithArgs failureMsg = MessageWithArgs.of("bar");

  @Before
  public void before() {
    doThrow(new RuntimeException()).when(dummyRuntimeExceptionWork).doWork(any(CmdWorkCtx.class));
  }

  @Test
  public void testPersistedCommand() {
    // A null id means the command is new, so run must persist it exactly once. After the reset, an
    // id of 8 must skip persisting.
    when(cmd.getId()).thenReturn(null);
    SeqCmdWork dummyFlow = SeqCmdWork.of(dummySuccessWork);
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, dummyFlow);
    flowCmd.run(em, sdp);
    verify(em, times(1)).persistCommand(cmd);

    // The reset clears the calls recorded by the first run, so never() checks only the second run.
    Mockito.reset(em);
    when(cmd.getId()).thenReturn(8L);
    flowCmd.run(em, sdp);
    verify(em, never()).persistCommand(cmd);
  }

  @Test(expected=IllegalArgumentException.class)
  public void testAlreadyHasInternalState() {
    // A command that already has internal state bytes is expected to make of() throw
    // IllegalArgumentException.
    when(cmd.getInternalState()).thenReturn("foo".getBytes());
    SeqFlowCmd.of(cmd, SeqCmdWork.of(dummySuccessWork));
  }

  @Test
  public void testSuccess() {
    run(true, false);
  }

  @Test
  public void testSuccessCustom() {
    run(true, true);
  }

  @Test
  public void testFailure() {
    run(false, false);
  }

  @Test
  public void testFailureCustom() {
    run(false, true);
  }

  /**
   * Shared body of the four success and failure tests. The first run leaves the flow waiting; then
   * the command is rebuilt from its stored state and run again until it finishes. For example,
   * success with a custom message expects I18n.t(successMsg) as the result message.
   */
  private void run(boolean success, boolean customMsg) {
    DbCommand dbCmd = CommandUtils.createCommand("hmm");
    dbCmd.setId(cmd.getId());
    // The command starts unsuccessful and active, so the later assertions show that finishing
    // cleared active and set success from the work.
    dbCmd.setSuccess(false);
    dbCmd.setActive(true);
    cmd = dbCmd;

    CmdWork work = success ? dummySuccessWork : dummyFailureWork;
    SeqCmdWork dummyFlow = SeqCmdWork.of(work);
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, dummyFlow);
    // Only the message that matches the outcome is set, so the other one stays at its default.
    if (customMsg) {
      if (success) {
        flowCmd.setSuccessMsg(successMsg);
      } else {
        flowCmd.setFailureMsg(failureMsg);
      }
    }
    flowCmd.run(em, sdp);

    assertTrue(dummyFlow.inWait());

    // dummyFlow is reassigned to the rebuilt flow, so the inWait check is made on the flow that
    // actually ran the second round.
    flowCmd = SeqFlowCmd.from(cmd);
    dummyFlow = flowCmd.getFlow();
    flowCmd.run(em, sdp);
    assertFalse(dummyFlow.inWait());
    assertEquals(CommandState.FINISHED, cmd.getStateEnum());
    assertFalse(cmd.isActive());
    assertEquals(success, cmd.isSuccess());
    MessageWithArgs expectedMsg;
    if (customMsg) {
      MessageWithArgs expectedMsgArgs = success ? successMsg : failureMsg;
      expectedMsg = expectedMsgArgs;
    } else {
      // With no custom message, the result is expected to be the flow output's own message.
      expectedMsg = flowCmd.getOutput().getMessage();
    }
    // The command stores its result message as translated text, so the expected message goes
    // through I18n.t as well.
    assertEquals(I18n.t(expectedMsg), cmd.getResultMessage());
  }

  @Test
  public void testAbort() {
    SeqCmdWork dummyFlow = SeqCmdWork.of(dummySuccessWork);
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, dummyFlow);
    flowCmd.run(em, sdp);

    assertTrue(dummyFlow.inWait());
    // Aborting a waiting flow must clear the wait and finish the mocked command as CANCELLED,
    // unsuccessful, with "Aborted command".
    flowCmd.abort(em, sdp);
    assertFalse(dummyFlow.inWait());
    verify(cmd).finish(CommandState.CANCELLED, false, "Aborted command");
  }

  @Test
  public void testAbortStillInWait() {
    // The second argument is the finally step, as getFinallyStep below shows. Both steps wait
    // forever, so nothing can finish without outside help.
    SeqCmdWork seq = SeqCmdWork.of(ImmutableList.of(CmdStep.of(dummyWaitWork)),
        CmdStep.of(dummyWaitWork2));
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, seq);
    flowCmd.run(em, sdp);
    assertTrue(seq.inWait());
    // While the finally step still waits, abort must leave the flow waiting and must not finish
    // the command.
    flowCmd.abort(em, sdp);
    assertTrue(seq.inWait());
    verify(cmd, never()).finish(any(CommandState.class), any(Boolean.class), any(String.class));
    // The cast depends on waitForever work producing a DummyWaitOutput. stopIt releases it so that
    // the next run can complete the cancellation.
    DummyWaitOutput finallyOut = (DummyWaitOutput) flowCmd.getFlow().getFinallyStep().getOutput();
    finallyOut.stopIt();
    flowCmd.run(em, sdp);
    verify(cmd).finish(CommandState.CANCELLED, false, "Aborted command");
  }

  @Test
  public void testRuntimeException() {
    SeqCmdWork dummyFlow = SeqCmdWork.of(dummyRuntimeExceptionWork);
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, dummyFlow);
    try {
      flowCmd.run(em, sdp);
      fail();
    } catch (CmdExecException e) {
      assertEquals(flowCmd, e.getCmdWorkState());
    }
  }

  /**
   * Acts as both the work and its own output. doWork stores a value in the bag and returns itself,
   * still waiting. update runs only in the second round, after the command is rebuilt, and checks
   * that the value came back.
   */
  private static class TestBagCmdWork extends AbstractCmdWork implements WorkOutput {

    private static final String KEY = "foo";
    private static final String VALUE = "bar";

    TestBagCmdWork() { }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      // A null return from putIntoBag shows the key had no earlier value.
      assertNull(ctx.putIntoBag(KEY, VALUE));
       return this;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return null;
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) { }

    @Override
    public boolean onAbort(CmdWorkCtx ctx) {
      return false;
    }

    @Override
    public WorkOutputType getType() {
      return null;
    }

    @Override
    public MessageWithArgs getMessage() {
      return null;
    }

    @Override
    public boolean inWait() {
      // The output always waits, so the first run cannot finish and a second round through update
      // is required.
      return true;
    }

    @Override
    public WorkOutput update(CmdWorkCtx ctx) {
      // This passes only if the bag was saved with the command's state and restored by from(cmd).
      assertEquals(VALUE, ctx.getFromBag(KEY));
      return WorkOutputs.success("yay");
    }
  }

  @Test
  public void testPersistentBag() {
    DbCommand dbCmd = CommandUtils.createCommand("hmm");
    dbCmd.setId(cmd.getId());
    cmd = dbCmd;
    CmdWork work = new TestBagCmdWork();
    SeqCmdWork dummyFlow = SeqCmdWork.of(work);
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, dummyFlow);
    flowCmd.run(em, sdp);

    assertTrue(dummyFlow.inWait());
    // Now we want to run the second round using the persisted command object.
    flowCmd = SeqFlowCmd.from(cmd);
    // out is the rebuilt flow, and it is checked after the second run.
    WorkOutput out = flowCmd.getFlow();
    flowCmd.run(em, sdp);
    assertFalse(out.inWait());
    assertEquals(WorkOutputType.SUCCESS, out.getType());
  }

  @Test
  public void testBadInternalState() {
    DbCommand dbCmd = CommandUtils.createCommand("hmm");
    dbCmd.setId(1L);

    // Bytes that are not a stored flow, and null state as well, must both give empty progress.
    dbCmd.setInternalState("foobar".getBytes());
    assertTrue(SeqFlowCmd.getProgress(dbCmd, em, sdp).isEmpty());

    dbCmd.setInternalState(null);
    assertTrue(SeqFlowCmd.getProgress(dbCmd, em, sdp).isEmpty());
  }

  /**
   * Test the {@link SeqCmdWork.Callback} of the root flow is invoked exactly
   * once when the flow finishes.
   */
  @Test
  public void testRootCmdWorkOnFinishCallback() {
    DbCommand dbCmd = CommandUtils.createCommand("hmm");
    dbCmd.setId(cmd.getId());
    dbCmd.setSuccess(false);
    dbCmd.setActive(true);
    cmd = dbCmd;

    // Unlike the shared dummy works, this one completes during the first run, as the assertion
    // after run shows.
    CmdWork work = new DummyCmdWork("hehe", false, true);
    TestCallback callback =  new TestCallback();
    // No finally step is given, and the callback goes in the third argument.
    SeqCmdWork dummyFlow = SeqCmdWork.of(ImmutableList.of(CmdStep.of(work)),
        null, callback);
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, dummyFlow);
    flowCmd.run(em, sdp);

    assertFalse(dummyFlow.inWait());
    assertEquals(WorkOutputType.SUCCESS, flowCmd.getOutput().getType());

    // The callback must fire exactly once and receive the flow's final SUCCESS output.
    assertEquals(1, callback.invokeCount);
    assertEquals(WorkOutputType.SUCCESS, callback.output.getType());
  }

  /**
   * Records how many times onFinish was called and the last output it received.
   */
  private static class TestCallback implements SeqCmdWork.Callback {
    private int invokeCount = 0;
    private WorkOutput output;
    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx workCtx) {
      invokeCount++;
      this.output = output;
    }
  }

}
