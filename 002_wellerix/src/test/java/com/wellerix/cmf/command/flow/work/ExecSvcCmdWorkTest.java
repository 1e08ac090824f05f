/*
 * Unit tests for ExecSvcCmdWork against a mocked CmdWorkCtx. Each test builds the work from a
 * service, a command name and role arguments, then runs doWork. It checks whether the context's
 * execSvcCmd was reached and whether the returned WorkOutput waits, succeeds or fails. before()
 * stubs the lookup chain so the happy path finds the service, its command handler and both roles.
 * Individual tests then override single stubs to force failure, abort, skip or all-roles cases.
 * Waiting outputs are settled by stubbing findCommand and calling update.
 */
package com.wellerix.cmf.command.flow.work;

import static com.wellerix.cmf.command.flow.MockUtil.mockCmd;
import static com.wellerix.cmf.command.flow.MockUtil.mockCmdWorkCtx;
import static com.wellerix.cmf.command.flow.MockUtil.mockRole;
import static com.wellerix.cmf.command.flow.MockUtil.mockService;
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

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class ExecSvcCmdWorkTest {

    private final String cmdName = "BLAH";
    private final DbService svc = mockService();
    private final ServiceHandler sh = mock(ServiceHandler.class);
    private final ServiceCommandHandler sch = mock(ServiceCommandHandler.class);
    private final DbRole role1 = mockRole();
    private final DbRole role2 = mockRole();
    private final SvcCmdArgs args = SvcCmdArgs.ofRoles(role1, role2);
    /**
     * The order matches args built from role1 then role2. mockFindRoles also covers the reverse
     * order.
     */
    private final List<Long> roleIds = ImmutableList.of(role1.getId(), role2.getId());
    private final List<DbRole> roles = ImmutableList.of(role1, role2);
    private final DbCommand activeCmd = mockCmd(true, false);
    /**
     * Built with activeCmd's id so that a findCommand lookup by that id can hand back this command
     * in place of the active one.
     */
    private final DbCommand finishedCmd = mockCmd(false, true, activeCmd.getId());
    private final CmdWorkCtx ctx = mockCmdWorkCtx();

    @Before
    public void before() {
        // The chained when(...) calls only work because mockCmdWorkCtx returns mocks for getCmfEM
        // and getServiceDataProvider; a null there would throw here.
        when(ctx.getCmfEM().findService(svc.getId())).thenReturn(svc);
        when(ctx.getServiceDataProvider().getServiceHandlerRegistry().get(svc)).thenReturn(sh);
        when(sh.getServiceCommand(cmdName)).thenReturn(sch);
        // Null availability for every role is the baseline. setupTestSkipIfUnavailable replaces it
        // with a non-null message checked against the service.
        when(sch.checkAvailability(any(DbRole.class))).thenReturn(null);
        mockFindRoles(roleIds, roles);

        CommandHandler ch = mock(CommandHandler.class);
        when(ch.getDisplayName()).thenReturn("Mock Command Display Name");
        ServiceHandlerRegistry shr = ctx.getServiceDataProvider().getServiceHandlerRegistry();
        // Every command lookup in the registry gets a handler with a fixed display name, so no
        // path depends on a real handler.
        when(shr.getCommandHandler(any(DbCommand.class))).thenReturn(ch);
    }

    /**
     * Mockito matches the list argument by equality, which is order-sensitive. Stubbing both
     * orders keeps the tests independent of the order in which the work passes role ids to
     * findRoles.
     */
    private void mockFindRoles(List<Long> roleIds, List<DbRole> roles) {
        when(ctx.getCmfEM().findRoles(roleIds)).thenReturn(roles);
        when(ctx.getCmfEM().findRoles(Lists.reverse(roleIds))).thenReturn(roles);
    }

    @Test
    public void testWait() {
        testDoWork(false);
    }

    @Test
    public void testWaitWithSerialization() {
        testDoWork(true);
    }

    /**
     * With serialize true, the work is round-tripped through JSON before use, so both tests prove
     * the same behaviour survives serialization.
     */
    private void testDoWork(boolean serialize) {
        ExecSvcCmdWork work = ExecSvcCmdWork.of(svc, cmdName, args);
        if (serialize) {
            String json = JsonUtil2.valueAsString(work);
            work = JsonUtil2.valueFromString(ExecSvcCmdWork.class, json);
        }
        // The Answer runs only when execSvcCmd is called with arguments equal to args. It checks
        // the passed roles and that args exposes the two ids as a set, then returns the
        // still-active command.
        when(ctx.execSvcCmd(svc, cmdName, args)).thenAnswer(new Answer<DbCommand>() {
            @Override
            public DbCommand answer(InvocationOnMock invocation) throws Throwable {
                SvcCmdArgs actualArgs = (SvcCmdArgs) invocation.getArguments()[2];
                assertEquals(args.targetRoles, actualArgs.targetRoles);
                assertEquals(ImmutableSet.copyOf(roleIds), args.targetRoleIds);
                return activeCmd;
            }
        });

        WorkOutput out = work.doWork(ctx);
        // Adding the service to the context and executing the command must each happen exactly
        // once per doWork.
        verify(ctx, times(1)).addContext(svc);
        verify(ctx, times(1)).execSvcCmd(svc, cmdName, args);
        assertTrue(out.inWait());

        // Switching the findCommand result to finishedCmd is what lets update see completion. The
        // same output then reports no wait and SUCCESS.
        when(ctx.getCmfEM().findCommand(activeCmd.getId())).thenReturn(finishedCmd);
        out.update(ctx);
        assertFalse(out.inWait());
        assertEquals(WorkOutputType.SUCCESS, out.getType());
    }

    @Test
    public void testFailureNoService() {
        // A missing service must stop the work with FAILURE before any command is executed.
        when(ctx.getCmfEM().findService(svc.getId())).thenReturn(null);
        ExecSvcCmdWork work = ExecSvcCmdWork.of(svc, cmdName, args);
        WorkOutput rs = work.doWork(ctx);
        assertEquals(WorkOutputType.FAILURE, rs.getType());
        verify(ctx, never()).execSvcCmd(svc, cmdName, args);
    }

    @Test
    public void testFailureNoRoles() {
        // Only return one of the two expected roles
        mockFindRoles(roleIds, Lists.newArrayList(role1));
        // findRoles returns one role for two requested ids. That shortfall alone must produce
        // FAILURE with no execution.
        ExecSvcCmdWork work = ExecSvcCmdWork.of(svc, cmdName, args);
        WorkOutput rs = work.doWork(ctx);
        assertEquals(WorkOutputType.FAILURE, rs.getType());
        verify(ctx, never()).execSvcCmd(svc, cmdName, args);
    }

    @Test
    public void testOnAbort() {
        // The active command is given a name, SERVICE scope and its service. With these, the abort
        // path can resolve mockSch through the registry stubbed below.
        when(ctx.execSvcCmd(svc, cmdName, args)).thenReturn(activeCmd);
        when(ctx.getCmfEM().findCommand(activeCmd.getId())).thenReturn(activeCmd);
        when(activeCmd.getName()).thenReturn(cmdName);
        when(activeCmd.getCommandScope()).thenReturn(Enums.CommandScope.SERVICE);
        when(activeCmd.getService()).thenReturn(svc);

        ServiceHandler mockSh = mock(ServiceHandler.class);
        ServiceCommandHandler mockSch = mock(ServiceCommandHandler.class);
        when(mockSh.getServiceCommand(cmdName)).thenReturn(mockSch);
        when(ctx.getServiceDataProvider().getServiceHandlerRegistry().get(svc)).thenReturn(mockSh);

        ExecSvcCmdWork work = ExecSvcCmdWork.of(svc, cmdName, args);
        WorkOutput out = work.doWork(ctx);
        assertTrue(out.inWait());

        // Aborting the waiting output must call abort on the service command handler once. It must
        // also finish the command as CANCELLED with false and some message.
        out.onAbort(ctx);

        verify(mockSch, times(1)).abort(activeCmd);
        verify(activeCmd, times(1)).finish(eq(Enums.CommandState.CANCELLED), eq(false), any(String.class));
    }

    /**
     * A non-null message from checkAvailability(svc) marks the command unavailable. The handler
     * mock is returned so callers can verify whether availability was consulted.
     */
    private ServiceCommandHandler<?> setupTestSkipIfUnavailable() {
        when(ctx.execSvcCmd(svc, cmdName, args)).thenReturn(activeCmd);
        ServiceHandler mockSh = mock(ServiceHandler.class);
        ServiceCommandHandler mockSch = mock(ServiceCommandHandler.class);
        when(mockSh.getServiceCommand(cmdName)).thenReturn(mockSch);
        when(ctx.getServiceDataProvider().getServiceHandlerRegistry().get(svc)).thenReturn(mockSh);
        when(mockSch.checkAvailability(svc)).thenReturn(mock(MessageWithArgs.class));
        return mockSch;
    }

    @Test
    public void testNoSkipIfUnavailable() {
        ServiceCommandHandler<?> mockSch = setupTestSkipIfUnavailable();
        // With the skip flag false, availability is never checked and the command runs, ending in
        // a wait.
        ExecSvcCmdWork work = ExecSvcCmdWork.of(svc, cmdName, args, false);
        WorkOutput out = work.doWork(ctx);
        assertTrue(out.inWait());
        verify(mockSch, never()).checkAvailability(svc);
        verify(ctx).execSvcCmd(svc, cmdName, args);
    }

    @Test
    public void testSkipIfUnavailable() {
        ServiceCommandHandler<?> mockSch = setupTestSkipIfUnavailable();
        // With the skip flag true, the unavailable command is not executed. The work finishes at
        // once as SUCCESS instead of failing.
        ExecSvcCmdWork work = ExecSvcCmdWork.of(svc, cmdName, args, true);
        WorkOutput out = work.doWork(ctx);
        assertFalse(out.inWait());
        assertEquals(WorkOutputType.SUCCESS, out.getType());
        verify(mockSch).checkAvailability(svc);
        verify(ctx, never()).execSvcCmd(svc, cmdName, args);
    }

    /**
     * When the arguments carry no roles, the work must read the service's own roles via getRoles
     * and still execute, ending in a wait.
     */
    private void checkRolesArgument(SvcCmdArgs svcCmdArgs) {
        when(ctx.execSvcCmd(svc, cmdName, svcCmdArgs)).thenReturn(activeCmd);
        when(svc.getRoles()).thenReturn(Sets.newHashSet(roles));
        ExecSvcCmdWork work = ExecSvcCmdWork.of(svc, cmdName, svcCmdArgs);
        WorkOutput out = work.doWork(ctx);
        assertTrue(out.inWait());
        verify(svc).getRoles();
    }

    @Test
    public void testAllRolesWithEmptyRoleArg() {
        checkRolesArgument(SvcCmdArgs.ofRoles());
    }

    @Test
    public void testAllRolesWithNullRoleArg() {
        // Same check as the empty-roles case, but with null passed as the roles argument.
        SvcCmdArgs svcArgs = SvcCmdArgs.of(Collections.<String>emptyList(), null);
        checkRolesArgument(svcArgs);
    }
}
