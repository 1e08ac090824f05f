/*
 * Tests ExecGlobalCmdWork in the same way as the cluster variant, with no cluster lookup. doWork
 * should start the named global command once and return a waiting output that update() turns into
 * success when findCommand returns a finished command. The serialized run round-trips the work
 * through JSON first. The abort test expects the global command handler to be asked to abort and
 * the command to be finished as cancelled.
 */
package com.wellerix.cmf.command.flow.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums.CommandScope;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.JsonUtil2;

import org.junit.Test;

public class ExecGlobalCmdWorkTest {
  private final String cmdName = "BLAH";
  private final CmdArgs args = BasicCmdArgs.of("a", "b", "c");
  private final DbCommand activeCmd = MockUtil.mockCmd(true, false);
  /**
   * finishedCmd shares activeCmd's id so it can stand in for it on findCommand.
   */
  private final DbCommand finishedCmd = MockUtil.mockCmd(false, true, activeCmd.getId());
  private final CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();

  @Test
  public void testWait() {
    testDoWork(false);
  }

  @Test
  public void testWaitWithSerialization() {
    testDoWork(true);
  }

  private void testDoWork(boolean serialize) {
    CommandHandler ch = mock(CommandHandler.class);
    when(ch.getDisplayName()).thenReturn("Mock Command Display Name");

    // The registry comes from the mocked context's data provider, so stubbing it here affects what
    // the work sees.
    ServiceHandlerRegistry shr = ctx.getServiceDataProvider()
        .getServiceHandlerRegistry();
    when(shr.getCommandHandler(any(DbCommand.class)))
        .thenReturn(ch);

    ExecGlobalCmdWork work = ExecGlobalCmdWork.of(cmdName, args);
    if (serialize) {
      String json = JsonUtil2.valueAsString(work);
      work = JsonUtil2.valueFromString(ExecGlobalCmdWork.class, json);
    }

    when(ctx.execGlobalCmd(cmdName, args)).thenReturn(activeCmd);
    WorkOutput out = work.doWork(ctx);
    verify(ctx, times(1)).execGlobalCmd(cmdName, args);
    assertTrue(out.inWait());

    // Until this stub, findCommand gives nothing for the id; pointing it at finishedCmd lets
    // update() end the wait with success.
    when(ctx.getCmfEM().findCommand(activeCmd.getId())).thenReturn(finishedCmd);
    out.update(ctx);
    assertFalse(out.inWait());
    assertEquals(WorkOutputType.SUCCESS, out.getType());
  }

  @Test
  public void testOnAbort() {
    when(ctx.execGlobalCmd(cmdName, args))
        .thenReturn(activeCmd);
    when(ctx.getCmfEM().findCommand(activeCmd.getId())).thenReturn(activeCmd);
    when(activeCmd.getName()).thenReturn(cmdName);
    when(activeCmd.getCommandScope()).thenReturn(CommandScope.GLOBAL);

    GlobalCommandHandler mockHandler = mock(GlobalCommandHandler.class);
    // Both the lookup by command name and the lookup by command return the same handler, so the
    // test holds whichever path abort uses.
    when(ctx.getServiceDataProvider().getServiceHandlerRegistry()
        .getGlobalCommand(cmdName)).thenReturn(mockHandler);
    when(ctx.getServiceDataProvider().getServiceHandlerRegistry()
        .getCommandHandler(activeCmd)).thenReturn(mockHandler);

    ExecGlobalCmdWork work = ExecGlobalCmdWork.of(cmdName, args);
    WorkOutput out = work.doWork(ctx);
    assertTrue(out.inWait());
    out.onAbort(ctx);
    // The mock's abort does nothing, so the CANCELLED finish checked next must come from the
    // work's output.
    verify(mockHandler, times(1)).abort(activeCmd);
    // If mockHandler.abort() does not explicitly abort the command, then the
    // work should.
    verify(activeCmd, times(1)).finish(eq(CommandState.CANCELLED), eq(false), any(String.class));
  }
}
