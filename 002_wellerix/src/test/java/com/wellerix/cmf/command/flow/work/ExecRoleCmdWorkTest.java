/*
 * Exercises the work that runs a named command against a role, with and without a JSON round trip:
 * it resolves the role through the context's entity lookup, adds it to the context, starts the
 * command and waits for it to finish. Other tests cover a role the lookup cannot find and aborting
 * a waiting command through the role handler. They also cover building the work from a role object
 * or from a key, and skipping a command whose handler reports it unavailable. JUnit builds every
 * field when it creates the test instance, so each test method starts with fresh mocks.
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
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests {@link ExecRoleCmdWork}
 */
public class ExecRoleCmdWorkTest {

  private final String cmdName = "BLAH";
  private final CmdArgs args = BasicCmdArgs.of("a", "b", "c");

  private final DbRole role = MockUtil.mockRole();
  private final DbCommand activeCmd = MockUtil.mockCmd(true, false);
  /**
   * Shares the first command's id, so a lookup by that id can return this mock to simulate
   * completion.
   */
  private final DbCommand finishedCmd = MockUtil.mockCmd(false, true,
      activeCmd.getId());
  private final CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();

  @Before
  public void before() {
    // Tell the context how to get a role
    when(ctx.getCmfEM().findRole(role.getId())).thenReturn(role);

    // Mock up a command handler
    CommandHandler ch = mock(CommandHandler.class);
    when(ch.getDisplayName()).thenReturn("Mock Command Display Name");

    // Mock up a service handler registry with a mock command handler in it
    ServiceHandlerRegistry shr =
        ctx.getServiceDataProvider().getServiceHandlerRegistry();
    when(shr.getCommandHandler(any(DbCommand.class)))
        .thenReturn(ch);
  }

  @Test
  public void testWait() {
    testDoWork(false);
  }

  @Test
  public void testWaitWithSerialization() {
    testDoWork(true);
  }

  private void testDoWork(boolean serialize) {
    ExecRoleCmdWork work = ExecRoleCmdWork.of(role, cmdName, args);
    // When serializing, the rest of the test runs against the deserialized copy, so that copy must
    // keep the role, command name and arguments.
    if (serialize) {
      String json = JsonUtil2.valueAsString(work);
      ExecRoleCmdWork desWork
          = JsonUtil2.valueFromString(ExecRoleCmdWork.class, json);
      work = desWork;
    }

    when(ctx.execRoleCmd(role, cmdName, args)).thenReturn(activeCmd);
    WorkOutput out = work.doWork(ctx);
    // The role must be added to the context once, alongside a single command start.
    verify(ctx, times(1)).addContext(role);
    verify(ctx, times(1)).execRoleCmd(role, cmdName, args);
    assertTrue(out.inWait());

    // Until this stub, the id lookup has no answer; after it, update sees the finished mock and
    // the output leaves the waiting state with SUCCESS.
    when(ctx.getCmfEM().findCommand(activeCmd.getId())).thenReturn(finishedCmd);

    out.update(ctx);
    assertFalse(out.inWait());

    assertEquals(WorkOutputType.SUCCESS, out.getType());
  }

  @Test
  public void testFailureNoRole() {
    // Overriding the lookup from before() to return null makes the role missing, so the work must
    // fail without starting a command.
    when(ctx.getCmfEM().findRole(role.getId())).thenReturn(null);
    ExecRoleCmdWork work = ExecRoleCmdWork.of(role, cmdName, args);

    WorkOutput rs = work.doWork(ctx);
    assertEquals(WorkOutputType.FAILURE, rs.getType());
    verify(ctx, never()).execRoleCmd(role, cmdName, args);
  }

  @Test
  public void testOnAbort() {
    when(ctx.execRoleCmd(role, cmdName, args)).thenReturn(activeCmd);
    when(ctx.getCmfEM().findCommand(activeCmd.getId())).thenReturn(activeCmd);

    when(activeCmd.getName()).thenReturn(cmdName);
    // ROLE scope plus the role on the command let the abort path reach the role handler, and
    // through it the role command handler by name.
    when(activeCmd.getCommandScope()).thenReturn(Enums.CommandScope.ROLE);
    when(activeCmd.getRole()).thenReturn(role);

    RoleHandler mockRh = mock(RoleHandler.class);
    RoleCommandHandler mockRch = mock(RoleCommandHandler.class);
    when(mockRh.getRoleCommand(cmdName)).thenReturn(mockRch);
    when(ctx.getServiceDataProvider().getServiceHandlerRegistry()
        .getRoleHandler(role)).thenReturn(mockRh);

    ExecRoleCmdWork work = ExecRoleCmdWork.of(role, cmdName, args);

    WorkOutput out = work.doWork(ctx);
    assertTrue(out.inWait());

    // Abort must both forward to the role command handler and mark the command CANCELLED.
    out.onAbort(ctx);

    // Verify that role command handler was asked to abort
    verify(mockRch, times(1)).abort(activeCmd);

    // Verify that the command was marked as finished
    verify(activeCmd, times(1)).finish(eq(Enums.CommandState.CANCELLED),
        eq(false), any(String.class));
  }

  @Test
  public void testCmdWorkRoleGetterById() {
    // Building from a role object stores its id, here 1, in an id-based getter.
    when(role.getId()).thenReturn(Long.valueOf(1L));

    ExecRoleCmdWork work = ExecRoleCmdWork.of(role, cmdName, args);
    CmdWorkRoleGetterById roleGetter =
      (CmdWorkRoleGetterById) work.getRoleGetter();
    assertEquals(1L, roleGetter.getRoleId());
  }

  @Test
  public void testCmdWorkRoleGetterByKey() {
    // Building from a string stores it unchanged as the key of a key-based getter.
    ExecRoleCmdWork work = ExecRoleCmdWork.of("__KEY__", cmdName, args);
    CmdWorkRoleGetterByKey roleGetter =
      (CmdWorkRoleGetterByKey) work.getRoleGetter();
    assertEquals("__KEY__", roleGetter.getRoleIdKey());
  }

  @Test
  public void testSkipIfUnavailable() {
    RoleCommandHandler rch = mock(RoleCommandHandler.class);
    when(rch.checkAvailability(role)).thenReturn(
        MessageWithArgs.of("NotAvailableMessage"));

    RoleHandler rh = mock(RoleHandler.class);
    when(rh.getRoleCommand(cmdName)).thenReturn(rch);

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    when(shr.getRoleHandler(role)).thenReturn(rh);

    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);

    // Replaces the context's whole provider chain, so the role handler lookup leads to the handler
    // that reports the role unavailable.
    when(ctx.getServiceDataProvider()).thenReturn(sdp);

    // With the trailing true, an unavailable command is expected to give a success output carrying
    // the skipped key and the command name; execRoleCmd is not stubbed in this test.
    ExecRoleCmdWork work = ExecRoleCmdWork.of(role, cmdName, args, true);

    Object message = WorkOutputs.success(
        "message.command.flow.work.execCmd.skipped", cmdName);
    assertEquals(message, work.doWork(ctx));
  }
}
