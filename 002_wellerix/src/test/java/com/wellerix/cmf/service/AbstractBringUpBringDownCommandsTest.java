/*
 * Tests the bring-up (start) and bring-down (stop) service commands by building them from mocked
 * roles, handlers and a data provider, then checking the flow work they produce. The make*Command
 * helpers create fresh mocks and pass them to setupCommand. That helper stubs two roles, their
 * role handlers' power authority, a cluster-admin user, a feature manager that grants every
 * feature, and a handler registry that returns child commands. The helpers then run the command
 * against both roles. The check helpers read the resulting command's sequential flow output and
 * count the per-role outputs gathered in its single step, and they expect no internal state when
 * no role qualified. Other tests cover how getContext resolves the command's JSON arguments, and
 * which messages the start command raises when features are unavailable.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BringUpCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopPropagateException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.GatherWorkOutput;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.components.CurrentUserManagerMock;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for the bring up / bring down service commands.
 */
public class AbstractBringUpBringDownCommandsTest {
  /**
   * Stubs the caller's mocks so that running a command on r1 and r2 resolves a role handler by
   * role type ("type1" or "type2"). Each role reports its power authority from r1Auth or r2Auth.
   * The registry hands back child commands with ids 1 and 2. Both roles get the same configured
   * state: callers pass STOPPED for start and RUNNING for stop. The caller creates the mocks so
   * that it can pass the same instances to the command under test.
   */
  private void setupCommand(DbRole r1, DbRole r2, DbService s,
      ServiceHandler sh, ServiceDataProvider sdp, RoleState state,
      String name, String r1Auth, String r2Auth) {
    // Installs a mock as the current entity manager for the command under test; clearEM resets it
    // after each test so the static value does not carry over into the next one.
    CmfEntityManager.setCurrentCmfEntityManager(
        mock(CmfEntityManager.class));
    when(r1.getConfiguredStatusEnum()).thenReturn(state);
    when(r1.getId()).thenReturn(1L);
    when(r1.getRoleType()).thenReturn("type1");

    when(r2.getConfiguredStatusEnum()).thenReturn(state);
    when(r2.getId()).thenReturn(2L);
    when(r2.getRoleType()).thenReturn("type2");

    // One role command handler is shared by both role handlers and answers every command purpose,
    // so the role command name is always the given name, for example "Start" or "Stop".
    RoleCommandHandler rch = mock(RoleCommandHandler.class);
    when(rch.getName()).thenReturn(name);
    RoleHandler rh1 = mock(RoleHandler.class);
    when(rh1.getAuthorityForPowerState()).thenReturn(r1Auth);
    when(rh1.getRoleCommand(Mockito.any(CommandPurpose.class))).
      thenReturn(rch);
    RoleHandler rh2 = mock(RoleHandler.class);
    when(rh2.getAuthorityForPowerState()).thenReturn(r2Auth);
    when(rh2.getRoleCommand(Mockito.any(CommandPurpose.class))).
        thenReturn(rch);

    // Handlers are found by the role types stubbed above, so r1 maps to rh1 and r2 maps to rh2,
    // each with its own authority string.
    when(sh.getRoleHandler(eq("type1"))).thenReturn(rh1);
    when(sh.getRoleHandler(eq("type2"))).thenReturn(rh2);
    when(s.getId()).thenReturn(1L);

    // The user is an authenticated cluster admin, so only the per-role authority changes between
    // tests; the tests expect only roles whose authority is AUTH_POWER_OPS to become gathered
    // outputs.
    CurrentUserManagerMock um = new CurrentUserManagerMock();
    um.setAuthenticated(true);
    um.setUsername("clusterAdmin");
    um.setUserRole(UserRole.ROLE_CLUSTER_ADMIN);

    // Every feature is reported present here, so licensing does not block the command;
    // testLicenseExpiredSvcStartMsg stubs the opposite case.
    FeatureManager fm = mock(FeatureManager.class);
    when(fm.hasFeature(any(ProductState.Feature.class))).thenReturn(true);

    DbCommand child1 = mock(DbCommand.class);
    when(child1.getId()).thenReturn(1L);
    DbCommand child2 = mock(DbCommand.class);
    when(child2.getId()).thenReturn(2L);

    // The registry returns child1 for r1 and child2 for r2 whatever the command name, arguments or
    // parent command.
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    when(shr.executeRoleCommand(eq(r1), anyString(), any(CmdArgs.class),
        any(DbCommand.class))).thenReturn(child1);
    when(shr.executeRoleCommand(eq(r2), anyString(), any(CmdArgs.class),
        any(DbCommand.class))).thenReturn(child2);

    // A bare mock, so each of its methods returns the Mockito default.
    ConfigHelper ccc = mock(ConfigHelper.class);

    when(sdp.getCurrentUserManager()).thenReturn(um);
    when(sdp.getFeatureManager()).thenReturn(fm);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(sdp.getConfigHelper()).thenReturn(ccc);
  }

  /**
   * Runs after every test, including tests that never installed a manager.
   */
  @After
  public void clearEM() {
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  /**
   * Builds a start command for two STOPPED roles with plain SvcCmdArgs, which carry no start
   * timeout, and sets id 1 on the result before returning it.
   */
  private DbCommand makeStartCommand(String r1Auth, String r2Auth) {
    DbRole r1 = mock(DbRole.class);
    DbRole r2 = mock(DbRole.class);
    DbService s = mock(DbService.class);
    ServiceHandler sh = mock(ServiceHandler.class);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);

    setupCommand(r1, r2, s, sh, sdp, RoleState.STOPPED, "Start", r1Auth,
        r2Auth);
    AbstractBringUpBringDownCommands.GenericBringUpServiceCommand sch =
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(sh,
            sdp);

    DbCommand cmd = sch.execute(s,
        SvcCmdArgs.ofRoles(r1, r2), null);
    cmd.setId(1L);
    return cmd;
  }

  /**
   * Same as makeStartCommand, except that the role arguments are wrapped in BringUpCmdArgs with
   * the given timeout so the tests can check the per-role work for it.
   */
  private DbCommand makeStartWaitTimeoutCommand(String r1Auth, String r2Auth,
      Integer timeout) {
    DbRole r1 = mock(DbRole.class);
    DbRole r2 = mock(DbRole.class);
    DbService s = mock(DbService.class);
    ServiceHandler sh = mock(ServiceHandler.class);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);

    setupCommand(r1, r2, s, sh, sdp, RoleState.STOPPED, "Start", r1Auth,
        r2Auth);
    AbstractBringUpBringDownCommands.GenericBringUpServiceCommand sch =
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(sh,
            sdp);

    DbCommand cmd = sch.execute(s,
        BringUpCmdArgs.of(timeout, SvcCmdArgs.ofRoles(r1, r2)), null);
    cmd.setId(1L);
    return cmd;
  }

  /**
   * Builds a stop command for two RUNNING roles with role command name "Stop" and the bring-down
   * command class.
   */
  private DbCommand makeStopCommand(String r1Auth, String r2Auth) {
    DbRole r1 = mock(DbRole.class);
    DbRole r2 = mock(DbRole.class);
    DbService s = mock(DbService.class);
    ServiceHandler sh = mock(ServiceHandler.class);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);

    setupCommand(r1, r2, s, sh, sdp, RoleState.RUNNING, "Stop", r1Auth,
        r2Auth);
    AbstractBringUpBringDownCommands.GenericBringDownServiceCommand sch =
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(sh,
            sdp);

    DbCommand cmd = sch.execute(s,
        SvcCmdArgs.ofRoles(r1, r2), null);
    cmd.setId(1L);
    return cmd;
  }

  /**
   * Test retrieving the command's context, when the 'arguments' field specify
   * that all the service's roles should be stopped. The context should be the
   * service object.
   */
  @Test
  public void testGetContextWithAllRoles() {
    // Real DbRole objects with ids 1 and 2 are used so the arguments serialize to JSON with those
    // ids and the findRoles stubs match them.
    DbRole r1 = new DbRole("r1", "ROLE_TYPE");
    r1.setId(1L);
    DbRole r2 = new DbRole("r2", "ROLE_TYPE");
    r2.setId(2L);

    CmfEntityManager em = mock(CmfEntityManager.class);
    ServiceHandler sh = mock(ServiceHandler.class);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    // The spy wraps a real command and nothing on it is stubbed, so the real getContext runs.
    AbstractBringUpBringDownCommands.GenericBringDownServiceCommand sc =
        spy(
            new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(
                sh,
                sdp));
    DbService srv = mock(DbService.class);
    DbCommand cmd = mock(DbCommand.class);
    SvcCmdArgs args =
        SvcCmdArgs.ofRoles(r1, r2);
    // The command's arguments are the JSON form of SvcCmdArgs naming both roles; getContext reads
    // the roles back from this string.
    when(cmd.getArguments()).thenReturn(JsonUtil2.valueAsString(args));
    when(cmd.getService()).thenReturn(srv);
    // The service owns exactly r1 and r2, the same set requested, so the first context element is
    // expected to be the service itself.
    when(srv.getRoles()).thenReturn(ImmutableSet.<DbRole>of(r1, r2));
    // Mockito matches the list argument by equality, so only the id list [1, 2] returns both
    // roles; any other list gets the mock default.
    when(em.findRoles(Lists.newArrayList(1L, 2L)))
        .thenReturn(ImmutableList.of(r1, r2));

    assertTrue(sc.getContext(em, cmd).get(0) instanceof DbService);
  }

  /**
   * Test retrieving the command's context, when the 'arguments' field specify
   * that specific roles should be stopped. The context should be a list of
   * Role objects.
   */
  @Test
  public void testGetContextWithPartialRoles() {
    DbRole r1 = new DbRole("r1", "ROLE_TYPE");
    r1.setId(1L);
    DbRole r2 = new DbRole("r2", "ROLE_TYPE");
    r2.setId(2L);

    CmfEntityManager em = mock(CmfEntityManager.class);
    ServiceHandler sh = mock(ServiceHandler.class);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    AbstractBringUpBringDownCommands.GenericBringDownServiceCommand sc =
        spy(
            new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(
                sh,
                sdp));
    DbService srv = mock(DbService.class);
    DbCommand cmd = mock(DbCommand.class);
    // Only r1 of the service's two roles is requested, so the context is expected to start with a
    // role rather than the service.
    SvcCmdArgs args =
        SvcCmdArgs.ofRoles(r1);
    when(cmd.getArguments()).thenReturn(JsonUtil2.valueAsString(args));
    when(cmd.getService()).thenReturn(srv);
    when(srv.getRoles()).thenReturn(ImmutableSet.<DbRole>of(r1, r2));
    when(em.findRoles(Lists.newArrayList(1L, 2L)))
        .thenReturn(ImmutableList.of(r1, r2));

    // Both id lists are stubbed, so the lookup works whichever list getContext asks for.
    when(em.findRoles(Lists.newArrayList(1L)))
        .thenReturn(ImmutableList.of(r1));

    assertTrue(sc.getContext(em, cmd).get(0) instanceof DbRole);
  }

  /**
   * Test retrieving the command's context, when there is an exception while
   * parsing the JSON string in the 'arguments' field of the command. The
   * context should be the service object.
   */
  @Test
  public void testGetContextWithFailedJsonParsing() {
    DbRole r1 = new DbRole("r1", "ROLE_TYPE");
    r1.setId(1L);
    DbRole r2 = new DbRole("r2", "ROLE_TYPE");
    r2.setId(2L);

    CmfEntityManager em = mock(CmfEntityManager.class);
    ServiceHandler sh = mock(ServiceHandler.class);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    AbstractBringUpBringDownCommands.GenericBringDownServiceCommand sc =
        spy(
            new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(
                sh,
                sdp));
    DbService srv = mock(DbService.class);
    DbCommand cmd = mock(DbCommand.class);
    // With null arguments, getContext is expected to fall back to the service as its first context
    // element.
    when(cmd.getArguments()).thenReturn(null);
    when(cmd.getService()).thenReturn(srv);
    when(srv.getRoles()).thenReturn(ImmutableSet.<DbRole>of(r1, r2));
    when(em.findRoles(Lists.newArrayList(1L,2L)))
        .thenReturn(ImmutableList.of(r1, r2));

    // Both lookups are stubbed, so the assertion rests only on how getContext handles the null
    // arguments.
    when(em.findRoles(Lists.newArrayList(1L)))
        .thenReturn(ImmutableList.of(r1));

    assertTrue(sc.getContext(em, cmd).get(0) instanceof DbService);
  }

  @Test
  public void testServiceStartWithFullPermission() {
    // Both roles hold AUTH_POWER_OPS, so two outputs are expected, with the command not active.
    DbCommand cmd = makeStartCommand("AUTH_POWER_OPS", "AUTH_POWER_OPS");
    checkSvcCmdWorkChildrenForStart(cmd, 2, false);
  }

  @Test
  public void testServiceStartWithPartialPermission() {
    // r2 holds only AUTH_KEY_ADMIN, so just r1 is expected to yield an output.
    DbCommand cmd = makeStartCommand("AUTH_POWER_OPS", "AUTH_KEY_ADMIN");
    checkSvcCmdWorkChildrenForStart(cmd, 1, false);
  }

  @Test
  public void testServiceStartWithNoPermission() {
    // Neither role qualifies, so the checker expects null internal state instead of a flow.
    DbCommand cmd = makeStartCommand("AUTH_KEY_ADMIN", "AUTH_KEY_ADMIN");
    checkSvcCmdWorkChildrenForStart(cmd, 0, false);
  }

  @Test
  public void testServiceStopWithFullPermission() {
    // Stop version of the full-permission case: two gathered outputs.
    DbCommand cmd = makeStopCommand("AUTH_POWER_OPS", "AUTH_POWER_OPS");
    checkSvcCmdWorkChildrenForStop(cmd, 2, false);
  }

  @Test
  public void testServiceStopWithPartialPermission() {
    // Stop version of the partial case: only r1 holds AUTH_POWER_OPS, so one output.
    DbCommand cmd = makeStopCommand("AUTH_POWER_OPS", "AUTH_KEY_ADMIN");
    checkSvcCmdWorkChildrenForStop(cmd, 1, false);
  }

  @Test
  public void testServiceStopWithNoPermission() {
    // Stop version with no qualifying role: null internal state is expected.
    DbCommand cmd = makeStopCommand("AUTH_KEY_ADMIN", "AUTH_KEY_ADMIN");
    checkSvcCmdWorkChildrenForStop(cmd, 0, false);
  }

  /**
   * Asserts the command's active flag. When numRoles is 0, it only requires null internal state
   * and returns before reading a flow. Otherwise the flow output must be a SeqCmdWork with exactly
   * one step, and that step's output must be a GatherWorkOutput holding numRoles entries.
   */
  public void checkSvcCmdWorkChildrenForStop(DbCommand cmd, int numRoles,
      boolean isActive) {
    assertTrue(cmd.isActive() == isActive);
    if (numRoles == 0) {
      assertNull(cmd.getInternalState());
      return;
    }
    SeqFlowCmd flowCmd = SeqFlowCmd.from(cmd);
    assertNotNull(flowCmd.getOutput());
    assertTrue(flowCmd.getOutput() instanceof SeqCmdWork);
    SeqCmdWork cmdWork = (SeqCmdWork) flowCmd.getOutput();
    assertEquals(1, cmdWork.getSteps().size());
    assertTrue(cmdWork.getSteps().get(0).getOutput() instanceof
        GatherWorkOutput);
    GatherWorkOutput gwo =
        (GatherWorkOutput) cmdWork.getSteps().get(0).getOutput();
    assertEquals(numRoles, gwo.getOutputs().size());
  }

  /**
   * Start counterpart of the stop checker. The single step's output must be the start-specific
   * GatherWorkOutputForStart, whose sufficientRolesOnCompletionResponse is still null right after
   * execute. The helper returns the SeqCmdWork for further checks, or null when numRoles is 0.
   */
  public SeqCmdWork checkSvcCmdWorkChildrenForStart(DbCommand cmd, int numRoles,
      boolean isActive) {
    assertTrue(cmd.isActive() == isActive);
    if (numRoles == 0) {
      assertNull(cmd.getInternalState());
      return null;
    }
    SeqFlowCmd flowCmd = SeqFlowCmd.from(cmd);
    assertNotNull(flowCmd.getOutput());
    assertTrue(flowCmd.getOutput() instanceof SeqCmdWork);
    SeqCmdWork cmdWork = (SeqCmdWork) flowCmd.getOutput();
    assertEquals(1, cmdWork.getSteps().size());
    assertTrue(cmdWork.getSteps().get(0).getOutput() instanceof
        AbstractBringUpBringDownCommands.GenericBringUpServiceCommand.
          GatherWorkOutputForStart);

    AbstractBringUpBringDownCommands.GenericBringUpServiceCommand.
      GatherWorkOutputForStart gwo =(AbstractBringUpBringDownCommands.
        GenericBringUpServiceCommand.GatherWorkOutputForStart)
          cmdWork.getSteps().get(0).getOutput();
    assertEquals(numRoles, gwo.getOutputs().size());
    // The field is read directly rather than through an accessor; it stays null because no role
    // command has completed yet.
    assertNull(gwo.sufficientRolesOnCompletionResponse);
    return cmdWork;
  }

  /**
   * Test specifying that no wait timeout should be applied to service start
   * commands.
   */
  @Test
  public void testServiceStartWithoutStartWaitTimeout() {
    // With plain SvcCmdArgs, the per-role work is expected to carry ordinary arguments, not
    // BringUpCmdArgs.
    DbCommand cmd = makeStartCommand("AUTH_POWER_OPS", "AUTH_POWER_OPS");
    SeqCmdWork cmdWork =
        checkSvcCmdWorkChildrenForStart(cmd, 2, false);

    assertTrue(cmdWork.getSteps().get(0).getOutput() instanceof
        AbstractBringUpBringDownCommands.GenericBringUpServiceCommand.
          GatherWorkOutputForStart);

    AbstractBringUpBringDownCommands.GenericBringUpServiceCommand.
      GatherWorkOutputForStart gwo = (AbstractBringUpBringDownCommands.
        GenericBringUpServiceCommand.GatherWorkOutputForStart)
          cmdWork.getSteps().get(0).getOutput();

    // Only the first of the two gathered outputs is inspected; it must be a CmdStep whose work
    // runs a role command.
    assertTrue(gwo.getOutputs().get(0) instanceof CmdStep);
    CmdStep step = (CmdStep) gwo.getOutputs().get(0);
    assertTrue(step.getWork() instanceof ExecRoleCmdWork);
    ExecRoleCmdWork work = (ExecRoleCmdWork)step.getWork();
    assertFalse(work.getCmdArgs() instanceof BringUpCmdArgs);
  }

  /**
   * Test specifying a wait timeout to be applied to service start commands.
   */
  @Test
  public void testServiceStartWithStartWaitTimeout() {
    // Timeout 13 is passed through BringUpCmdArgs.of so the test can trace it to the per-role
    // arguments.
    DbCommand cmd = makeStartWaitTimeoutCommand("AUTH_POWER_OPS",
                                                "AUTH_POWER_OPS",
                                                new Integer(13));
    SeqCmdWork cmdWork =
        checkSvcCmdWorkChildrenForStart(cmd, 2, false);

    assertTrue(cmdWork.getSteps().get(0).getOutput() instanceof
        AbstractBringUpBringDownCommands.GenericBringUpServiceCommand.
          GatherWorkOutputForStart);
    AbstractBringUpBringDownCommands.GenericBringUpServiceCommand.
      GatherWorkOutputForStart gwo = (AbstractBringUpBringDownCommands.
        GenericBringUpServiceCommand.GatherWorkOutputForStart)
          cmdWork.getSteps().get(0).getOutput();

    assertTrue(gwo.getOutputs().get(0) instanceof CmdStep);
    CmdStep step = (CmdStep) gwo.getOutputs().get(0);
    assertTrue(step.getWork() instanceof ExecRoleCmdWork);
    ExecRoleCmdWork work = (ExecRoleCmdWork)step.getWork();
    // The command wraps each role's arguments in BringUpCmdArgs, so the service-level timeout
    // reaches the role command.
    assertTrue(work.getCmdArgs() instanceof BringUpCmdArgs);
    BringUpCmdArgs args = (BringUpCmdArgs) work.getCmdArgs();

    // The wait timeout specified to the command should have been used.
    assertEquals(args.getStartTimeoutSeconds().intValue(), 13);
  }

  /**
   * Test service start is disabled if the cluster is unlicensed.
   */
  @Test
  public void testLicenseExpiredSvcStartMsg() {

    // A single STOPPED role with power authority is set up; only the feature manager and role
    // handler are stubbed, so the licensing check decides the outcome.
    DbRole r1 = mock(DbRole.class);
    when(r1.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(r1.getId()).thenReturn(1L);
    when(r1.getRoleType()).thenReturn("type1");

    DbService s = mock(DbService.class);
    ServiceHandler sh = mock(ServiceHandler.class);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    FeatureManager fm = mock(FeatureManager.class);
    RoleHandler rh1 = mock(RoleHandler.class);

    // The doReturn form stubs the provider without calling getFeatureManager during setup.
    doReturn(fm).when(sdp).getFeatureManager();

    // Every feature is reported missing, so the bring-up should refuse all target roles as
    // unlicensed.
    when(fm.hasFeature(any(ProductState.Feature.class))).thenReturn(false);
    when(rh1.getAuthorityForPowerState()).thenReturn("AUTH_POWER_OPS");
    when(sh.getRoleHandler(eq("type1"))).thenReturn(rh1);

    AbstractBringUpBringDownCommands.GenericBringUpServiceCommand sch =
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(sh,
            sdp);
    DbCommand cmd = null;

    // Expects a CmdNoopPropagateException whose message includes the localized text for the key
    // message.command.service.bringUp.allTargetRolesUnlicensed.
    try {
      cmd = sch.execute(s, SvcCmdArgs.ofRoles(r1), null);
    } catch (Exception e) {
      assertTrue(e instanceof CmdNoopPropagateException);
      // In this case the exception msg should indicate the role is
      // unlicensed.
      assertTrue(e.getMessage().
        contains(I18n.t("message.command.service.bringUp.allTargetRolesUnlicensed")));
    }

    // Set up mockito to throw an exception with a specific error msg for this
    // case. It should be propagated directly.
    doThrow(new CmdNoopPropagateException(
       MessageWithArgs.of("health.test.role_directories_filesystem_type_violation_bad.result", "server-1")))
        .when(fm).hasFeature(any(ProductState.Feature.class));

    // hasFeature now throws a CmdNoopPropagateException built from a message key and the argument
    // "server-1". The message is expected to contain that argument, meaning execute passes the
    // exception through with its own text.
    try {
      cmd = sch.execute(s, SvcCmdArgs.ofRoles(r1), null);
    } catch (CmdNoopPropagateException e) {
      assertTrue(e.getMessage().contains("server-1"));
    }

    // Set up mockito to throw an exception with some invalid key. The invalid
    // key exception message should be shown.
    doThrow(new CmdNoopPropagateException(
       MessageWithArgs.of("invalid.key", "server-1")))
        .when(fm).hasFeature(any(ProductState.Feature.class));

    // With a message key that is not defined, the exception message is expected to equal the key
    // itself, "invalid.key", rather than any translated text.
    try {
      cmd = sch.execute(s, SvcCmdArgs.ofRoles(r1), null);
    } catch (CmdNoopPropagateException e) {
      assertTrue(e.getMessage().equals("invalid.key"));
    }
  }

}
