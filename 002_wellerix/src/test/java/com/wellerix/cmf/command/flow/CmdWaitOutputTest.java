/*
 * Exercises the wait outputs built by WorkOutputs.waitFor and waitPassivelyFor on a mocked
 * command. Each wait stays in wait while the entity manager still returns the command as active,
 * and ends on the first update that finds it finished. The active wait mirrors the command's
 * result, while the passive wait ends in SUCCESS even when the command failed. The final message
 * must carry the command handler's display name and the command id.
 */
package com.wellerix.cmf.command.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;

import org.junit.Test;

public class CmdWaitOutputTest {
  private final CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();

  /**
   * Stubs the registry held by the shared context so the wait output can look up a handler for cmd
   * and show its display name.
   */
  private void mockCommandHandler(DbCommand cmd, String displayName) {
    CommandHandler ch = mock(CommandHandler.class);
    when(ch.getDisplayName()).thenReturn(displayName);
    ServiceHandlerRegistry shr = ctx.getServiceDataProvider().getServiceHandlerRegistry();
    when(shr.getCommandHandler(cmd)).thenReturn(ch);
  }

  @Test
  public void testCmdWaitSuccess() {
    cmdWait(true, false, true);
  }

  @Test
  public void testCmdWaitFailure() {
    cmdWait(false, false, false);
  }

  @Test
  public void testCmdWaitSuccessPassive() {
    cmdWait(true, true, true);
  }

  @Test
  public void testCmdWaitFailurePassive() {
    cmdWait(false, true, true);
  }

  /**
   * The expected type is passed apart from success because they differ only for passive waits: an
   * active failure expects FAILURE, while a passive failure still expects SUCCESS.
   */
  private void cmdWait(boolean success, boolean passive, boolean waitSuccess) {
    DbCommand activeCmd = MockUtil.mockCmd(true, false);
    String chDisplayName = "CmdWait Display Name";
    mockCommandHandler(activeCmd, chDisplayName);
    WorkOutput workOut = (passive) ? WorkOutputs.waitPassivelyFor(ctx, activeCmd) :
        WorkOutputs.waitFor(ctx, activeCmd);
    assertTrue(workOut.inWait());
    // New command is still active
    when(ctx.getCmfEM().findCommand(activeCmd.getId())).thenReturn(activeCmd);
    workOut.update(ctx);
    assertTrue(workOut.inWait());

    // New command is inactive
    DbCommand finishedCmd = MockUtil.mockCmd(false, success, activeCmd.getId());
    when(ctx.getCmfEM().findCommand(finishedCmd.getId())).thenReturn(finishedCmd);
    WorkOutput nextOut = workOut.update(ctx);
    assertEquals((waitSuccess) ? WorkOutputType.SUCCESS : WorkOutputType.FAILURE,
        nextOut.getType());
    // For example, the first message argument must contain "CmdWait Display Name (" followed by
    // the command id and ")".
    assertTrue(nextOut.getMessage().toString(), nextOut.getMessage().args[0].
        contains(chDisplayName + " (" + activeCmd.getId() + ")"));
  }

  @Test
  public void testCmdAlreadyInactive() {
    DbCommand finishedCmd = MockUtil.mockCmd(false, true);
    // The command is already inactive when the wait is created, so a SUCCESS output is expected at
    // once, without any update call.
    WorkOutput out = WorkOutputs.waitFor(ctx, finishedCmd);
    assertEquals(WorkOutputType.SUCCESS, out.getType());
    WorkOutput passiveOut = WorkOutputs.waitPassivelyFor(MockUtil.mockCmdWorkCtx(), finishedCmd);
    assertEquals(WorkOutputType.SUCCESS, passiveOut.getType());
  }

  @Test
  public void testI8nKeys() {
    // Runs the helper over every declared key, so a newly added key is covered without editing
    // this test.
    for (I18nKey key : CmdWaitOutput.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }
}
