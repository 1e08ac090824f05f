/*
 * Verifies the work that starts a service command for two target roles and, when given a bag key,
 * records in the context's key-value bag whether the command succeeded. Setup stubs service,
 * handler and role lookups on the mocked context and backs its bag calls with a local map. Each
 * case starts the command and checks the arguments it receives. It then makes the command lookup
 * return a finished command with the chosen success flag, calls update followed by onFinish, and
 * inspects the output type and the bag entry. The four tests cover success and failure, each with
 * and without a bag key.
 */
package com.wellerix.cmf.command.flow.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class ExecSvcCmdAndSetBagWorkTest {

  private final String cmdName = "BLAH";

  private final DbService svc = MockUtil.mockService();
  private final ServiceHandler sh = mock(ServiceHandler.class);
  private final ServiceCommandHandler sch = mock(ServiceCommandHandler.class);
  private final DbRole role1 = MockUtil.mockRole();
  private final DbRole role2 = MockUtil.mockRole();
  private final SvcCmdArgs args = SvcCmdArgs.ofRoles(role1, role2);
  /**
   * The ids come from the mocked roles in the same order as the roles list, which the role-lookup
   * stubs depend on.
   */
  private final List<Long> roleIds = ImmutableList.of(role1.getId(),
      role2.getId());
  private final List<DbRole> roles = ImmutableList.of(role1, role2);

  private final DbCommand activeCmd = MockUtil.mockCmd(true, false);
  private final DbCommand finishedCmd = MockUtil.mockCmd(false, true,
      activeCmd.getId());
  private final CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();
  /**
   * Stands in for the context's bag; before() clears it and wires putIntoBag and getFromBag to it.
   */
  private Map<String, String> bag = Maps.newHashMap();

  @Before
  public void before() {
    // Tell the context how to find the objects.
    when(ctx.getCmfEM().findService(svc.getId())).thenReturn(svc);

    // Mock up a service handler
    when(ctx.getServiceDataProvider().getServiceHandlerRegistry().get(svc))
        .thenReturn(sh);
    when(sh.getServiceCommand("BLAH")).thenReturn(sch);
    // checkAvailability() returns null for success.
    when(sch.checkAvailability((DbBase) any(DbRole.class))).thenReturn(null);

    mockFindRoles(roleIds, roles);

    // Mock up a command handler
    CommandHandler ch = mock(CommandHandler.class);
    when(ch.getDisplayName()).thenReturn("Mock Command Display Name");

    // Mock up a service handler registry with a mock command handler in it
    ServiceHandlerRegistry shr =
        ctx.getServiceDataProvider().getServiceHandlerRegistry();
    when(shr.getCommandHandler(any(DbCommand.class)))
        .thenReturn(ch);

    bag.clear();
    // Like Map.put, the answer returns the previous value for the key, or null if there was none.
    when(ctx.putIntoBag(anyString(), anyString())).thenAnswer(
        new Answer<String>() {
          @Override
          public String answer(InvocationOnMock invocation) throws Throwable {
            String key = (String) invocation.getArguments()[0];
            String val = (String) invocation.getArguments()[1];
            return bag.put(key, val);
          }
        });
    when(ctx.getFromBag(anyString())).thenAnswer(new Answer<String>() {
      @Override
      public String answer(InvocationOnMock invocation) throws Throwable {
        String key = (String) invocation.getArguments()[0];
        return bag.get(key);
      }
    });
  }

  /**
   * Stubs the role lookup for the given id order and its reverse.
   */
  private void mockFindRoles(List<Long> roleIds, List<DbRole> roles) {
    // Stubbing both the given and the reversed id order lets the lookup answer whichever of the
    // two orders the work passes.
    when(ctx.getCmfEM().findRoles(roleIds)).thenReturn(roles);
    when(ctx.getCmfEM().findRoles(Lists.reverse(roleIds))).thenReturn(roles);
  }

  @Test
  public void testSuccessWithBag() {
    testDoWork(true, true);
  }

  @Test
  public void testFailureWithBag() {
    testDoWork(false, true);
  }

  @Test
  public void testSuccessWithoutBag() {
    testDoWork(true, false);
  }

  @Test
  public void testFailureWithoutBag() {
    testDoWork(false, false);
  }

  @SuppressWarnings("unchecked")
  private void testDoWork(final boolean success, boolean withBag) {
    // A null key means no bag entry should be written; otherwise the key string names where the
    // result goes.
    ExecSvcCmdAndSetBagWork work = ExecSvcCmdAndSetBagWork
        .of(svc, cmdName, args, withBag ? "NO_ERROR" : null);

    // The answer runs at call time. Before returning the command, it checks the target roles in
    // the passed arguments and that the arguments' role-id set holds both ids.
    when(ctx.execSvcCmd(svc, cmdName, args)).thenAnswer(
        new Answer<DbCommand>() {
          @Override
          public DbCommand answer(InvocationOnMock invocation) throws Throwable {
            SvcCmdArgs actualArgs = (SvcCmdArgs) invocation.getArguments()[2];
            assertEquals("wrong roles in cmdArg", args.targetRoles,
                actualArgs.targetRoles);
            assertEquals("wrong role ids in cmdArg",
                ImmutableSet.copyOf(roleIds), args.targetRoleIds);
            return activeCmd;
          }
        });

    WorkOutput out = work.doWork(ctx);
    // The service is added to the context once, and the command is started once with the same
    // arguments.
    verify(ctx, times(1)).addContext(svc);
    verify(ctx, times(1)).execSvcCmd(svc, cmdName, args);
    assertTrue(out.inWait());

    when(ctx.getCmfEM().findCommand(activeCmd.getId())).thenReturn(finishedCmd);
    // The finished command's success flag decides both the output type and the value stored in the
    // bag.
    when(finishedCmd.isSuccess()).thenReturn(success);

    out.update(ctx);
    assertFalse("should not be still waiting", out.inWait());
    // onFinish is called after update has ended the wait, and that is when the bag entry is
    // expected to be written.
    work.onFinish(out, ctx);
    if (success) {
      assertEquals("Output should be success", WorkOutputType.SUCCESS,
          out.getType());
    } else {
      assertEquals("Output should be failure", WorkOutputType.FAILURE,
          out.getType());
    }
    if (withBag) {
      // The stored value is the flag as text, "true" or "false".
      assertEquals("status in bag is wrong", String.valueOf(success),
          ctx.getFromBag("NO_ERROR"));
    } else {
      // With no bag key, nothing is put into the map, so the lookup returns null.
      assertNull("status in bag should not be set", ctx.getFromBag("NO_ERROR"));
    }
  }
}
