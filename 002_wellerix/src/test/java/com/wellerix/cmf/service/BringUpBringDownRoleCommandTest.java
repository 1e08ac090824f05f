/*
 * Tests the generic bring-up and bring-down role commands against Mockito mocks of the role, its
 * service, host, process and handlers. The before fixture wires the mocks so the role resolves to
 * the service handler, the daemon role handler, one process and a healthy host. It also installs a
 * mocked entity manager as the current one, which after removes again. Each test builds a command
 * from the daemon role handler and the service data provider, then drives availability checks,
 * work construction, doWork, and the update and onFinish cycle of the work output. State changes
 * are simulated by restubbing the role's configured state and the process status between calls,
 * and a fresh context mock per step lets verify count only that step's calls.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.anyList;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.BringUpCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdNoopPropagateException;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class BringUpBringDownRoleCommandTest {
  /**
   * The feature the daemon role handler reports; tests switch fm.hasFeature for it to allow or
   * refuse bring-up.
   */
  private static final ProductState.Feature FEATURE = ProductState.Feature.ROLLING_RESTART;
  private static final String PROCESS_NAME = "testProcess";
  private static final String ROLE_TYPE = "testRoleType";
  private static final String ROLE_NAME = "testRole";
  /**
   * Returned by role.getId and used as the key for em.findRole, so work that looks the role up by
   * id gets this same mock back.
   */
  private static final long ROLE_ID = 10L;
  private static final String SERVICE_NAME = "testService";
  /**
   * Creates and tears down the application context that supplies beans such as the feature manager
   * and the service handler registry.
   */
  private AppContextTestUtil util = new AppContextTestUtil();

  @Mock
  private ServiceDataProvider sdp;
  @Mock
  private ServiceHandlerRegistry shr;
  @Mock
  private DaemonRoleHandler daemonRoleHandler;
  @Mock
  private DbRole role;
  @Mock
  private DbService service;
  @Mock
  private ServiceHandler serviceHandler;
  @Mock
  private CmdArgs cmdArgs;
  @Mock
  private DbCommand parent;
  @Mock
  private CmfEntityManager em;
  @Mock
  private DbProcess process;
  @Mock
  private DbHost host;
  @Mock
  private HostHandler hostHandler;

  private FeatureManager fm;

  /**
   * Passed to BringUpCmdArgs.of as the start timeout for bring-up work.
   */
  private static Integer startTimeoutSeconds = 20;

  @Before
  public void before() {
    // Must run first, because addParamSpecBeans, addBean and getBeanByClass all act on the context
    // it sets up.
    util.before();
    util.addParamSpecBeans();
    // Registers the mocked registry so that code resolving it from the context gets shr and the
    // stubs below.
    util.addBean(ServiceHandlerRegistry.class, shr);
    fm = AppContext.getBeanByClass(FeatureManager.class);

    when(shr.get(service)).thenReturn(serviceHandler);
    when(shr.getHostHandler()).thenReturn(hostHandler);
    // The host is healthy by default; testBringUpWithBadHost overrides isHostHealthy to report a
    // bad host.
    when(hostHandler.health(host)).thenReturn(Enums.ScmHealth.GOOD);
    when(hostHandler.isHostHealthy(host)).thenReturn(true);
    when(serviceHandler.getRequiredParcelTags()).thenReturn(Lists.newArrayList());
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(sdp.getFeatureManager()).thenReturn(fm);

    when(daemonRoleHandler.getFeature()).thenReturn(FEATURE);
    when(daemonRoleHandler.makeProcessName(role)).thenReturn(PROCESS_NAME);
    // anyList matches any argument list, so makeProcess returns the same process mock whatever
    // command arguments the work passes.
    when(daemonRoleHandler.makeProcess(eq(role), anyList())).thenReturn(process);
    when(process.getRole()).thenReturn(role);
    when(daemonRoleHandler.getConfigSpec()).thenReturn(mock(ConfigSpec.class));

    when(serviceHandler.getRoleHandler(ROLE_TYPE)).thenReturn(daemonRoleHandler);

    // STOPPED is the default configured state, the one bring-up needs and bring-down rejects;
    // tests restub it where they need another state.
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(role.getService()).thenReturn(service);
    when(role.getHost()).thenReturn(host);
    when(role.getId()).thenReturn(ROLE_ID);
    when(role.getName()).thenReturn(ROLE_NAME);
    when(service.getActiveCommands()).thenReturn(ImmutableSet.<DbCommand>of());
    when(service.getName()).thenReturn(SERVICE_NAME);
    when(process.getName()).thenReturn(PROCESS_NAME);
    when(process.getProcessHeartbeat()).thenReturn(mock(DbProcessHeartbeat.class));
    // The role owns exactly one process, this mock, so process name, heartbeat and status lookups
    // all land on it.
    when(role.getImmutableProcesses()).thenReturn(Sets.newHashSet(process));
    when(role.getRoleType()).thenReturn(ROLE_TYPE);

    // Installs the mocked entity manager as the static current one; after clears it so later tests
    // do not see this mock.
    CmfEntityManager.setCurrentCmfEntityManager(em);
    // role.getId() and service.getName() are evaluated while stubbing, so their own stubs above
    // must already exist, or these would key on null.
    when(em.findRole(role.getId())).thenReturn(role);
    when(em.findServiceByName(service.getName())).thenReturn(service);
  }

  @After
  public void after() {
    util.after();
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  @Test
  public void testBringUpUnavailableFeature() {
    // With the feature off, execute must throw before returning; fail() is reached only if no
    // exception is thrown.
    when(fm.hasFeature(FEATURE)).thenReturn(false);
    GenericBringUpRoleCommand bringUp = new GenericBringUpRoleCommand(daemonRoleHandler, sdp);
    try {
      bringUp.execute(role, cmdArgs, parent);
      fail();
    } catch (CmdNoopPropagateException e) {
      assertEquals(e.getMsg().messageId, "message.command.role.bringUp.noLicense");
    }
  }

  @Test
  public void testBringUpAvailableFeature() {
    when(fm.hasFeature(FEATURE)).thenReturn(true);
    // Both the configured state and the process state are RUNNING, and the returned command is
    // expected to be finished and successful at once rather than left active.
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(role.getProcessState()).thenReturn(ProcessState.RUNNING);
    GenericBringUpRoleCommand bringUp = new GenericBringUpRoleCommand(daemonRoleHandler, sdp);
    DbCommand cmd = bringUp.execute(role, cmdArgs, parent);
    assertFalse(cmd.isActive());
    assertTrue(cmd.isSuccess());
  }

  @Test
  public void testBringUpCheckAvailabilityNoFeature() {
    when(fm.hasFeature(FEATURE)).thenReturn(false);
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    GenericBringUpRoleCommand bringUp = new GenericBringUpRoleCommand(daemonRoleHandler, sdp);
    // The role is RUNNING and isCommissioned is unstubbed, so it returns false, yet the result is
    // noLicense; the missing feature is reported ahead of the state and commission checks.
    MessageWithArgs avail = bringUp.checkAvailability(role);
    assertNotNull(avail);
    assertEquals("message.command.role.bringUp.noLicense", avail.messageId);
  }

  @Test
  public void testBringUpCheckAvailabilityRunning() {
    when(fm.hasFeature(FEATURE)).thenReturn(true);
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    // Feature present and role commissioned, but configured RUNNING, so the reason becomes
    // mustBeStopped.
    when(role.isCommissioned()).thenReturn(true);
    GenericBringUpRoleCommand bringUp = new GenericBringUpRoleCommand(daemonRoleHandler, sdp);
    MessageWithArgs avail = bringUp.checkAvailability(role);
    assertNotNull(avail);
    assertEquals("message.command.role.bringUp.mustBeStopped", avail.messageId);
  }

  @Test
  public void testBringUpCheckAvailabilityCommissioned() {
    when(fm.hasFeature(FEATURE)).thenReturn(true);
    // The configured state stays at the STOPPED default, so the only failing check is commission,
    // giving mustBeCommissioned.
    when(role.isCommissioned()).thenReturn(false);
    GenericBringUpRoleCommand bringUp = new GenericBringUpRoleCommand(daemonRoleHandler, sdp);
    MessageWithArgs avail = bringUp.checkAvailability(role);
    assertNotNull(avail);
    assertEquals("message.command.role.bringUp.mustBeCommissioned", avail.messageId);
  }

  @Test
  public void testBringUpWithBadHost() {
    // role.getHost() returns the host mock, so this replaces the healthy stub from before for this
    // test only.
    when(hostHandler.isHostHealthy(role.getHost())).thenReturn(false);
    GenericBringUpRoleCommand bringUp = new GenericBringUpRoleCommand(daemonRoleHandler, sdp);
    // checkTargetHealth returns a failure message when the host handler reports the role's host as
    // unhealthy.
    MessageWithArgs healthErr = bringUp.checkTargetHealth(role);
    verify(hostHandler).isHostHealthy(role.getHost());
    assertEquals("message.command.role.bringUp.failure.hostBadHealth", healthErr.messageId);
  }

  @Test
  public void testBringUpCmdWorkConstruction() {
    GenericBringUpRoleCommand bringUp = new GenericBringUpRoleCommand(daemonRoleHandler, sdp);
    String arg = "foo";
    // constructWork copies the role id, role and service names, the process name from
    // makeProcessName and the extra arguments into public fields of the work.
    GenericBringUpRoleCommand.RoleBringUpCmdWork cmdWork = bringUp.constructWork(role,
        BringUpCmdArgs.of(startTimeoutSeconds, arg));
    assertNotNull(cmdWork);
    CmdWorkCtx ctx = getNewCmdWorkCtx();
    assertEquals("message.command.role.bringUp.description", cmdWork.getDescription(ctx).messageId);
    assertEquals(role.getId().longValue(), cmdWork.roleId);
    assertEquals(role.getName(), cmdWork.roleName);
    assertEquals(service.getName(), cmdWork.serviceName);
    assertEquals("testProcess", cmdWork.targetRoleProcessName);
    // Arguments given after the timeout, here the single "foo", become the work's commandArguments
    // list.
    assertEquals(Lists.newArrayList(arg), cmdWork.commandArguments);
  }

  @Test
  public void testBringUpCmdWorkDo() {
    GenericBringUpRoleCommand bringUp = new GenericBringUpRoleCommand(daemonRoleHandler, sdp);
    String arg = "foo";
    GenericBringUpRoleCommand.RoleBringUpCmdWork cmdWork = bringUp.constructWork(role,
        BringUpCmdArgs.of(startTimeoutSeconds, arg));
    assertNotNull(cmdWork);
    CmdWorkCtx ctx = getNewCmdWorkCtx();
    // A successful doWork records the role as context, attaches the new process, and replaces the
    // role's processes with it.
    GenericBringUpRoleCommand.RoleBringUpWorkOutput wo =
        (GenericBringUpRoleCommand.RoleBringUpWorkOutput) cmdWork.doWork(ctx);
    assertNotNull(wo);
    verify(ctx).addContext(role);
    verify(ctx).attach(process);
    verify(role).clearProcesses();
    verify(role).addProcess(process);
    // The process is built from the role and the same argument list that was passed to
    // BringUpCmdArgs.of.
    verify(daemonRoleHandler).makeProcess(role, Lists.newArrayList(arg));

    // Second pass: makeProcess now throws, and doWork is expected to turn that into a FAILURE
    // output with failedToStart instead of letting the exception escape.
    when(daemonRoleHandler.makeProcess(role, Lists.newArrayList(arg))).thenThrow(new RuntimeException());
    ctx = getNewCmdWorkCtx();
    WorkOutput failedOutput = cmdWork.doWork(ctx);
    assertEquals(WorkOutputType.FAILURE, failedOutput.getType());
    assertEquals("message.command.role.bringUp.failedToStart", failedOutput.getMessage().messageId);
  }

  @Test
  public void testBringUpWorkOutput() {
    GenericBringUpRoleCommand bringUp = new GenericBringUpRoleCommand(daemonRoleHandler, sdp);
    GenericBringUpRoleCommand.RoleBringUpCmdWork cmdWork = bringUp.constructWork(role,
        BringUpCmdArgs.of(startTimeoutSeconds));
    CmdWorkCtx ctx = getNewCmdWorkCtx();

    GenericBringUpRoleCommand.RoleBringUpWorkOutput wo =
        (GenericBringUpRoleCommand.RoleBringUpWorkOutput) cmdWork.doWork(ctx);
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    // Don't auto detect that the work is done.
    assertTrue(wo == wo.update(ctx));
    assertEquals("message.command.role.bringUp.starting", wo.getMessage().messageId);
    // In the testFinishOutput calls below, verifyCount is a running total because the role mock
    // records every call: STOPPED is set once per exit or fatal case, giving 1, 2 and 3, while
    // RUNNING is counted separately starting at 1.
    assertTrue(wo.inWait());

    // Supervisor says that the process exited with an error.
    testFinishOutput(cmdWork, RoleState.STARTING, "EXITED", 1, 1, RoleState.STOPPED,
        WorkOutputType.FAILURE, "message.command.role.bringUp.supervisor.exitedWithError");

    // Supervisor says that the process exited cleanly.
    testFinishOutput(cmdWork, RoleState.STARTING, "EXITED", 0, 2, RoleState.STOPPED,
        WorkOutputType.SUCCESS, "message.command.role.bringUp.supervisor.exitedCleanly");

    // Supervisor says that the process is in the FATAL state.
    testFinishOutput(cmdWork, RoleState.STARTING, "FATAL", null, 3, RoleState.STOPPED,
        WorkOutputType.FAILURE, "message.command.role.bringUp.supervisor.fatal");

    // Supervisor says that the process is in the RUNNING state.
    testFinishOutput(cmdWork, RoleState.STARTING, "RUNNING", null, 1, RoleState.RUNNING,
        WorkOutputType.SUCCESS, "message.command.role.bringUp.supervisor.running");
  }

  @Test
  public void testBringDownCheckAvailabilityStopped() {
    // Bring-down is refused for a stopped role even when it is commissioned.
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(role.isCommissioned()).thenReturn(true);
    GenericBringDownRoleCommand bringUp = new GenericBringDownRoleCommand(daemonRoleHandler, sdp);
    MessageWithArgs avail = bringUp.checkAvailability(role);
    assertNotNull(avail);
    assertEquals("message.command.role.bringDown.unavailable", avail.messageId);
  }

  @Test
  public void testBringDownCheckAvailabilityCommissioned() {
    when(fm.hasFeature(FEATURE)).thenReturn(true);
    // An uncommissioned role with the default STOPPED state gets the same unavailable message, so
    // the two cases cannot be told apart by message id.
    when(role.isCommissioned()).thenReturn(false);
    GenericBringDownRoleCommand bringUp = new GenericBringDownRoleCommand(daemonRoleHandler, sdp);
    MessageWithArgs avail = bringUp.checkAvailability(role);
    assertNotNull(avail);
    assertEquals("message.command.role.bringDown.unavailable", avail.messageId);
  }

  @Test
  public void testBringDownCmdWorkGeneration() {
    GenericBringDownRoleCommand bringDown = new GenericBringDownRoleCommand(daemonRoleHandler, sdp);
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    try {
      // For a role already STOPPED, constructWork throws CmdNoopException with alreadyStopped
      // instead of returning work.
      bringDown.constructWork(role, BasicCmdArgs.of());
      fail();
    } catch (CmdNoopException e) {
      assertEquals("message.command.role.bringDown.alreadyStopped", e.getMsg().messageId);
    }

    // Once the role is RUNNING, construction succeeds and the work records the target process name
    // taken from makeProcessName.
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    GenericBringDownRoleCommand.RoleBringDownCmdWork cmdWork =
        (GenericBringDownRoleCommand.RoleBringDownCmdWork) bringDown.constructWork(role,
            BasicCmdArgs.of());
    assertNotNull(cmdWork);
    CmdWorkCtx ctx = getNewCmdWorkCtx();
    assertEquals("message.command.role.bringDown.description", cmdWork.getDescription(ctx).messageId);
    assertEquals(role.getId().longValue(), cmdWork.roleId);
    assertEquals(role.getName(), cmdWork.roleName);
    assertEquals(service.getName(), cmdWork.serviceName);
    assertEquals("testProcess", cmdWork.targetProcessName);
    GenericBringDownRoleCommand.RoleBringDownWorkOutput wo =
        (GenericBringDownRoleCommand.RoleBringDownWorkOutput) cmdWork.doWork(ctx);
    assertNotNull(wo);
    verify(ctx).addContext(role);
    verify(ctx).attach(process);
  }

  @Test
  public void testBringDownWorkOutput() {
    GenericBringDownRoleCommand bringDown = new GenericBringDownRoleCommand(daemonRoleHandler, sdp);
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    CmdWork cmdWork = bringDown.constructWork(role, BasicCmdArgs.of());
    assertNotNull(cmdWork);
    CmdWorkCtx ctx = getNewCmdWorkCtx();

    GenericBringDownRoleCommand.RoleBringDownWorkOutput wo = (GenericBringDownRoleCommand.RoleBringDownWorkOutput) cmdWork.doWork(ctx);
    // Make sure we are in the stopping state.
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPING);
    // Don't auto detect that the work is done.
    assertTrue(wo == wo.update(ctx));
    assertEquals("message.command.role.bringDown.stopping", wo.getMessage().messageId);
    assertTrue(wo.inWait());

    // Use a fresh context mock to check which calls are made on it.
    ctx = getNewCmdWorkCtx();

    // Fake that we are in the stopping state.
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPING);
    // process.getProcessHeartbeat() returns the heartbeat mock from before, so this stubs
    // getStatus on that shared mock, reporting the process as still RUNNING.
    when(process.getProcessHeartbeat().getStatus()).thenReturn(createProcessStatus("RUNNING"));
    // With a RUNNING heartbeat, update keeps the output waiting with the stopping message.
    wo = (GenericBringDownRoleCommand.RoleBringDownWorkOutput) cmdWork.doWork(ctx).update(ctx);

    verify(ctx).attach(process);
    // Two doWork calls have run on this role mock, and STOPPING is expected to have been set
    // twice, once per call.
    verify(role, times(2)).setConfiguredStatusEnum(RoleState.STOPPING);

    assertTrue(wo.inWait());
    assertEquals("message.command.role.bringDown.stopping", wo.getMessage().messageId);

    // Supervisor says that the process stopped.
    testFinishOutput(cmdWork, RoleState.STOPPING, "STOPPED", null, 1, RoleState.STOPPED,
        WorkOutputType.SUCCESS, "message.command.role.bringDown.success");
    // EXITED and FATAL still count as a successful bring-down, each with its own message; the
    // counts 2 and 3 are cumulative STOPPED settings on the shared role mock.
    testFinishOutput(cmdWork, RoleState.STOPPING, "EXITED", null, 2, RoleState.STOPPED,
        WorkOutputType.SUCCESS, "message.command.role.bringDown.alreadyExited");
    testFinishOutput(cmdWork, RoleState.STOPPING, "FATAL", null, 3, RoleState.STOPPED,
        WorkOutputType.SUCCESS, "message.command.role.bringDown.alreadyFatal");
  }

  /**
   * Stubs the role's state and the process status, runs doWork, update and onFinish on a fresh
   * context, then checks the output type, message and the running total of endRoleState settings
   * on the shared role.
   */
  private void testFinishOutput(CmdWork cmdWork, RoleState initialRoleState,
      String initialProcessStatus, Integer processExitCode, int verifyCount,
      RoleState endRoleState, WorkOutputType endOutputType, String endMessageId) {
    CmdWorkCtx ctx = getNewCmdWorkCtx();

    when(role.getConfiguredStatusEnum()).thenReturn(initialRoleState);
    // The exit code goes only on ps, which getProcessStatus returns; the heartbeat gets a separate
    // status object with the same text and no exit code.
    ProcessStatus ps = createProcessStatus(initialProcessStatus);
    when(process.getProcessHeartbeat().getStatus()).thenReturn(createProcessStatus(initialProcessStatus));
    if (processExitCode != null) {
      ps.setExitCode(processExitCode);
    }
    when(process.getProcessStatus()).thenReturn(ps);
    WorkOutput wo = updateCmdWork(cmdWork, ctx);

    verify(role, times(verifyCount)).setConfiguredStatusEnum(endRoleState);
    assertEquals(endOutputType, wo.getType());
    assertEquals(endMessageId, wo.getMessage().messageId);
  }

  private WorkOutput updateCmdWork(CmdWork cmdWork, CmdWorkCtx ctx) {
    // update must already end the wait, since the assert below fails otherwise; onFinish then
    // applies the final output, as the command flow would.
    WorkOutput wo = cmdWork.doWork(ctx).update(ctx);
    assertFalse(wo.inWait());
    cmdWork.onFinish(wo, ctx);
    return wo;
  }

  private ProcessStatus createProcessStatus(String processStatusDesired) {
    // Only the status text is set; the exit code stays unset unless a caller adds one.
    ProcessStatus ps = new ProcessStatus();
    ps.setStatus(processStatusDesired);
    return ps;
  }

  private CmdWorkCtx getNewCmdWorkCtx() {
    // A new mock each time, so verify on it counts only calls made in the current step; it hands
    // out the shared entity manager and service data provider.
    CmdWorkCtx ctx = mock(CmdWorkCtx.class);
    when(ctx.getCmfEM()).thenReturn(em);
    when(ctx.getServiceDataProvider()).thenReturn(sdp);
    return ctx;
  }

  @Test
  public void testBringUpWithoutStartTimeout() {
    GenericBringUpRoleCommand bringUp = new GenericBringUpRoleCommand(daemonRoleHandler, sdp);

    ArgumentCaptor<Integer> captor = ArgumentCaptor.forClass(Integer.class);
    GenericBringUpRoleCommand.RoleBringUpCmdWork cmdWork = bringUp.constructWork(role,
        BasicCmdArgs.of());
    CmdWorkCtx ctx = getNewCmdWorkCtx();
    // Without a timeout in the arguments, doWork must still set a non-null start timeout on the
    // process.
    cmdWork.doWork(ctx);
    verify(process).setStartTimeoutSeconds(captor.capture());

    Integer value = captor.getValue();
    assertNotNull(value);
  }

  @Test
  public void testBringUpWithStartTimeout() {
    GenericBringUpRoleCommand bringUp = new GenericBringUpRoleCommand(daemonRoleHandler, sdp);

    ArgumentCaptor<Integer> captor = ArgumentCaptor.forClass(Integer.class);
    // With BringUpCmdArgs carrying 20 seconds the timeout is set as well; the test checks only
    // that some value was set, not that it equals 20.
    GenericBringUpRoleCommand.RoleBringUpCmdWork cmdWork = bringUp.constructWork(role,
        BringUpCmdArgs.of(startTimeoutSeconds));
    CmdWorkCtx ctx = getNewCmdWorkCtx();
    cmdWork.doWork(ctx);
    verify(process).setStartTimeoutSeconds(captor.capture());

    Integer value = captor.getValue();
    assertNotNull(value);
  }

  @Test
  public void testBringUpAbortKeepsProcess() {
    GenericBringUpRoleCommand bringUp = new GenericBringUpRoleCommand(daemonRoleHandler, sdp);
    GenericBringUpRoleCommand.RoleBringUpCmdWork cmdWork = bringUp.constructWork(role,
        BringUpCmdArgs.of(startTimeoutSeconds));
    CmdWorkCtx ctx = getNewCmdWorkCtx();
    // A mocked output whose only stubbed behaviour is reporting ABORTED as its type.
    WorkOutput aborted = mock(WorkOutput.class);
    when(aborted.getType()).thenReturn(WorkOutputType.ABORTED);

    // The role is no longer starting: the abort leaves role and process alone.
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    // The role is RUNNING, so onFinish for the abort must neither clear processes nor mark the
    // process as not running.
    cmdWork.onFinish(aborted, ctx);
    verify(role, times(0)).clearProcesses();
    verify(process, times(0)).setRunningWithGeneration(false);

    // The role is still starting: it is stopped and its process kept, marked not running.
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.STARTING);
    // Now the role is STARTING, so the abort is expected to set it to STOPPED and mark its process
    // not running, still without clearing the role's processes.
    cmdWork.onFinish(aborted, ctx);
    verify(role).setConfiguredStatusEnum(RoleState.STOPPED);
    verify(process).setRunningWithGeneration(false);
    verify(role, times(0)).clearProcesses();
  }
}
