/*
 * Checks that the work which runs a named command on a host describes itself, starts the command
 * through the work context, waits on it and reports the outcome, both directly and after a JSON
 * round trip. Setup wires mocked host, command and handler lookups into the context. Each test
 * then stubs command execution and command lookup on the context, which moves the returned output
 * from waiting to finished. Further tests cover a host id the lookup cannot resolve, aborting a
 * waiting command, and the localization keys the work declares.
 */
package com.wellerix.cmf.command.flow.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.HostCommandHandler;
import com.wellerix.cmf.command.flow.CmdWaitOutput;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests {@link ExecHostCmdWork}.
 */
public class ExecHostCmdWorkTest {

  /**
   * Display names flow through the mocked handler and host into the expected description and
   * result messages, so the assertions compare against these constants.
   */
  private static final String CMD_NAME = "HostCommand";
  private static final String CMD_DISPLAY_NAME = "HostCommand Display Name";
  private static final String HOST_DISPLAY_NAME = "Host Display Name";
  private static final CmdArgs ARGS = BasicCmdArgs.of("a", "b", "c");
  
  private DbCommand activeCmd;
  private DbCommand finishedCmd;
  private DbHost host;
  private CmdWorkCtx ctx;
  
  @Before
  public void setupExecHostCmdWorkTest() {
    activeCmd = MockUtil.mockCmd(true, false);
    // The second mock reuses the first command's id, so a lookup by that id can return it to stand
    // in for the same command after it completes.
    finishedCmd = MockUtil.mockCmd(false, true, activeCmd.getId());
    host = MockUtil.mockHost();
    when(this.host.getDisplayName()).thenReturn(HOST_DISPLAY_NAME);
    ctx = MockUtil.mockCmdWorkCtx();

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    HostHandler hh = mock(HostHandler.class);
    HostCommandHandler ch = mock(HostCommandHandler.class);
    when(ch.getDisplayName()).thenReturn(CMD_DISPLAY_NAME);
    when(hh.getHostCommand(CMD_NAME)).thenReturn(ch);
    // The registry and the host handler both hand back the same handler mock, so either path the
    // work takes to name the command yields CMD_DISPLAY_NAME.
    when(shr.getCommandHandler(any(DbCommand.class))).thenReturn(ch);
    when(shr.getHostHandler()).thenReturn(hh);
    when(ctx.getServiceDataProvider().getServiceHandlerRegistry())
        .thenReturn(shr);
    // Resolving the host id to the mock lets the description include the host name;
    // testUnknownHost relies on other ids staying unresolved.
    when(ctx.getCmfEM().findHost(host.getId())).thenReturn(host);
  }

  @Test
  public void testDoWork() {
    // Make sure we correctly localize the message
    verifyDoWork(ExecHostCmdWork.of(host, CMD_NAME, ARGS));
  }
  
  @Test
  public void testSerialization() {
    ExecHostCmdWork work = ExecHostCmdWork.of(host, CMD_NAME, ARGS);

    // The deserialized copy must carry enough state to pass the same checks as the original, which
    // verifyDoWork runs against it.
    String json = JsonUtil2.valueAsString(work);
    ExecHostCmdWork desWork
        = JsonUtil2.valueFromString(ExecHostCmdWork.class, json);

    verifyDoWork(desWork);
  }
  
  private void verifyDoWork(ExecHostCmdWork work) {
    // Make sure we correctly describe the work
    MessageWithArgs expectedDescMsg = MessageWithArgs.of(
        ExecHostCmdWork.I18nKeys.FULL_DESCRIPTION, CMD_DISPLAY_NAME,
        HOST_DISPLAY_NAME);
    // With both the command handler and the host found, the full description carries two
    // arguments: the command display name, then the host display name.
    assertEquals(expectedDescMsg, work.getDescription(ctx));

    // Test
    when(ctx.execHostCmd(host, CMD_NAME, ARGS)).thenReturn(activeCmd);
    WorkOutput out = work.doWork(ctx);
    // The command must be started exactly once, and the output must stay waiting until a later
    // update sees the finished command.
    verify(ctx, times(1)).execHostCmd(host, CMD_NAME, ARGS);
    assertTrue(out.inWait());

    // Stubbing the lookup only now models the command completing between polls; update then sees
    // the finished mock and leaves the waiting state.
    when(ctx.getCmfEM().findCommand(activeCmd.getId())).thenReturn(finishedCmd);
    out.update(ctx);
    assertFalse(out.inWait());

    assertEquals(WorkOutputType.SUCCESS, out.getType());
    
    MessageWithArgs expectedMsg = MessageWithArgs.of(
        CmdWaitOutput.I18nKeys.CMD_SUCCESS,
        CMD_DISPLAY_NAME + " (" + activeCmd.getId().toString() + ")");
    assertEquals(expectedMsg, out.getMessage());
  }

  @Test
  public void testUnknownHost() {
    DbHost unknownHost = mock(DbHost.class);

    // Use the negative id to indicate that the host was not found
    Long hostId = Long.valueOf(-1L);
    when(unknownHost.getId()).thenReturn(hostId);

    ExecHostCmdWork work = ExecHostCmdWork.of(unknownHost, CMD_NAME, ARGS);
    MessageWithArgs expectedDescMsg = MessageWithArgs.of(
        ExecHostCmdWork.I18nKeys.DESCRIPTION, CMD_DISPLAY_NAME);
    // Without a resolvable host, the description drops the host name and uses the shorter key with
    // only the command name.
    assertEquals(expectedDescMsg, work.getDescription(ctx));

    // Test for failure
    WorkOutput out = work.doWork(ctx);
    // The failure message carries the unresolved id as text, here "-1".
    assertEquals(WorkOutputType.FAILURE, out.getType());
    MessageWithArgs expectedMsg = MessageWithArgs.of(
        ExecHostCmdWork.I18nKeys.HOST_NOT_FOUND, hostId.toString());
    assertEquals(expectedMsg, out.getMessage());

    verify(ctx, never()).execHostCmd(host, CMD_NAME, ARGS);
  }

  @Test
  public void testOnAbort() {
    when(ctx.execHostCmd(host, CMD_NAME, ARGS)).thenReturn(activeCmd);
    // Returning the still-unfinished command keeps the output waiting, which is the state onAbort
    // acts on.
    when(ctx.getCmfEM().findCommand(activeCmd.getId())).thenReturn(activeCmd);

    // In order to test onAbort, need the host command handler to exist
    when(activeCmd.getName()).thenReturn(CMD_NAME);
    when(activeCmd.getCommandScope()).thenReturn(Enums.CommandScope.HOST);
    HostHandler hh = mock(HostHandler.class);
    HostCommandHandler ch = mock(HostCommandHandler.class);
    when(hh.getHostCommand(CMD_NAME)).thenReturn(ch);
    // This restubs the registry from setup to return a new host handler, so the abort can be
    // verified against this test's own command handler mock.
    when(ctx.getServiceDataProvider().getServiceHandlerRegistry()
        .getHostHandler()).thenReturn(hh);

    ExecHostCmdWork work = ExecHostCmdWork.of(host, CMD_NAME, ARGS);
    WorkOutput out = work.doWork(ctx);
    assertTrue(out.inWait());

    out.onAbort(ctx);

    // Verify that host command handler was asked to abort
    verify(ch, times(1)).abort(activeCmd);

    // Verify that the command was marked as finished
    verify(activeCmd, times(1)).finish(eq(Enums.CommandState.CANCELLED),
        eq(false), any(String.class));
  }
  
  @Test
  public void testI8nKeys() {
    // Each declared key goes through the helper, so a newly added key is checked without editing
    // this test.
    for (I18nKey key : ExecHostCmdWork.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }
}
