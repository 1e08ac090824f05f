package com.wellerix.cmf.service.impala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.GatherWorkOutput;
import com.wellerix.cmf.command.flow.OneOffProc;
import com.wellerix.cmf.command.flow.ProcWaitOutput;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.GenericBringDownRoleCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test graceful shutdown for CDH 7 and ungraceful shutdown for
 * releases before CDH 7.
 */
public class ImpalaGracefulShutDownCommandTest extends MockBaseTest {
  /**
   * Tests default to the latest CDH 7 release, where the graceful shutdown command is the STOP
   * command.
   */
  private final Release RELEASE = CdhReleases.LATEST_CDH7_RELEASE;
  private final int IMPALAD_PID = 100;
  private DbRole impalaDaemon1;
  private DbHost impalaHost;
  private MockTestCluster cluster;

  @BeforeClass
  public static void setup() throws Exception {
    // The Ranger bundle is loaded because CDH 7 clusters in these tests add a Ranger service.
    AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getRangerBundle()));
  }

  /**
   * These fields are built from RELEASE at construction, so they always hold the CDH 7 commands
   * whatever release a test cluster uses.
   */
  private final DaemonRoleHandler impalaRoleHandler = (DaemonRoleHandler) shr
          .get("IMPALA", RELEASE).getRoleHandler(
                  ImpalaServiceHandler.RoleNames.IMPALAD.name());
  private final ImpalaGracefulShutDownCommand gracefulShutDownCmd =
          (ImpalaGracefulShutDownCommand) impalaRoleHandler
                  .getRoleCommand(CommandPurpose.STOP);
  /**
   * The forced shutdown command is looked up by name, and only CDH 7 role handlers provide it.
   */
  private final GenericBringDownRoleCommand forcedShutDownCmd =
          (GenericBringDownRoleCommand) impalaRoleHandler
                  .getRoleCommand("ImpalaForcedShutDown");

  /**
   * Builds a two-host cluster with an impalad on each host; impalaDaemon1 and impalaHost always
   * refer to host1.
   */
  private void setupCluster(Release release) {
    cluster = MockTestCluster.builder(this).cdhVersion(release)
            .services("HDFS", "ZOOKEEPER",
                    "YARN", "IMPALA",
                    "HIVE")
            .hostCount(2)
            .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
            .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
            .roles("impala1", "host1", MockTestCluster.IMPALAD_RT,
                    MockTestCluster.IMPCATALOG_RT, MockTestCluster.IMPSTATESTORE_RT)
            .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
            .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.NM_RT,
                    MockTestCluster.RM_RT)
            .roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HS2_RT).build();

    // Releases before CDH 7 get Sentry; CDH 7 and later get Ranger instead.
    if  (release.lessThan(CdhReleases.CDH7_0_0)) {
      cluster.addService("SENTRY");
      cluster.addRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);
    } else {
      cluster.addService("RANGER");
      cluster.addRole("ranger1", "host1", "RANGER_ADMIN");
    }
    impalaDaemon1 = cluster.getRole("impala1", "host1",
            MockTestCluster.IMPALAD_RT);
    impalaHost = cluster.getHost("host1");
  }

  @Test
  public void testStopCommandForDifferentCDHVersions() {
    setupCluster(RELEASE);
    // CDH 7: stop command is ImpalaGracefulShutDown and
    // ForceKill command is GenericBringDown
    RoleHandler rh = shr.getRoleHandler(impalaDaemon1);
    RoleCommandHandler<?> cmd = rh.getRoleCommand(CommandPurpose.STOP);
    RoleCommandHandler<?> cmd1 =
            rh.getRoleCommand("ImpalaForcedShutDown");
    assertTrue(cmd instanceof ImpalaGracefulShutDownCommand);
    assertTrue(cmd1 instanceof GenericBringDownRoleCommand);

    // CDH < 7: stop command is GenericBringDown command and
    // ForceKill command is not supported.
    setupCluster(CdhReleases.CDH6_1_0);
    rh = shr.getRoleHandler(impalaDaemon1);
    cmd = rh.getRoleCommand(CommandPurpose.STOP);
    cmd1 = rh.getRoleCommand("ImpalaForcedShutDown");
    assertTrue(cmd instanceof GenericBringDownRoleCommand);
    // Releases before CDH 7 have no forced shutdown command, so the lookup returns null.
    assertNull(cmd1);
  }

  /**
   * Test checkAvailability for Graceful Shutdown & forced stop commands when
   * impalad is already stopped. These commands will not be available.
   */
  @Test
  public void testBringDownCheckAvailabilityStopped() {
    setupCluster(RELEASE);
    // Both commands report unavailable for a stopped role instead of offering a no-op.
    stopRole(impalaDaemon1);
    MessageWithArgs avail = gracefulShutDownCmd.checkAvailability(impalaDaemon1);
    assertNotNull(avail);
    assertEquals("message.command.role.bringDown.unavailable", avail.messageId);
    avail = forcedShutDownCmd.checkAvailability(impalaDaemon1);
    assertNotNull(avail);
    assertEquals("message.command.role.bringDown.unavailable", avail.messageId);
  }

  /**
   * Test construction of command work in the Impala graceful shutdown and
   * forced shutdown commands:
   *   1. If the impalad is already in stopped state, then an exception
   *      (CmdNoopException) is thrown
   *   2. Verify that ImpalaGracefulShutDownCommand generates command work steps
   *      correctly. The DbCommand is executed to do the following:
   *        a. Gracefully shutdown Impalad on a host. This is handled by running
   *           a one-off process on the impalad host. On success of this process,
   *           daemon is marked as 'stopped' and the daemon process is marked as
   *           'inactive'.
   *        b. If the impalad graceful shutdown succeeds/fails and a daemon
   *           process could be found. Then the role command is moved to
   *           kill the impalad forcefully. Force kill daemon is done by invoking
   *           the 'GenericBringDownCommand' with "ImpalaForcedShutDown" role
   *           command name.
   */
  @Test
  public void testBringDownCmdWorkGeneration() {
    setupCluster(RELEASE);

    // stop the impalad in context.
    stopRole(impalaDaemon1);

    // No command work for graceful shutdown or forced shutdown
    // when the impalad is already stopped.
    try {
      // Constructing work for a stopped role throws CmdNoopException rather than returning empty
      // work.
      gracefulShutDownCmd.constructWork(impalaDaemon1, BasicCmdArgs.of());
      fail();
    } catch (CmdNoopException e) {
      assertEquals("message.command.role.bringDown.alreadyStopped", e.getMsg().messageId);
    }
    try {
      forcedShutDownCmd.constructWork(impalaDaemon1, BasicCmdArgs.of());
      fail();
    } catch (CmdNoopException e) {
      assertEquals("message.command.role.bringDown.alreadyStopped", e.getMsg().messageId);
    }

    // The role is restarted so a daemon process exists for the pid stub below.
    startRole(impalaRoleHandler, impalaDaemon1);
    String daemonProcName = impalaRoleHandler.makeProcessName(impalaDaemon1);
    DbProcess proc = DbProcess.getNamedProcess(impalaDaemon1.getImmutableProcesses(),
            daemonProcName);
    // The graceful shutdown work needs a known daemon pid; without this stub the work would take
    // the invalid-pid path instead of building the shutdown process.
    when(proc.getPid()).thenReturn(IMPALAD_PID);
    CmdWork cmdWork = gracefulShutDownCmd.constructWork(impalaDaemon1, BasicCmdArgs.of());
    assertNotNull(cmdWork);
    assertTrue(cmdWork instanceof SeqCmdWork);
    SeqCmdWork seqCmdWork = (SeqCmdWork) cmdWork;
    // The sequence has exactly two steps: graceful shutdown, then forced shutdown.
    assertEquals(2, seqCmdWork.getSteps().size());
    // Verify the work for impalad graceful shutdown.
    CmdStep firstStep = seqCmdWork.getSteps().get(0);
    assertNotNull(firstStep);
    // The shutdown step's timeout comes from the default deadline parameter for RELEASE, converted
    // from seconds to milliseconds; a deadline default of 600 would give 600000.
    assertTrue(firstStep.getWork() instanceof ImpalaGracefulShutDownCommand.ImpalaGracefulShutDownCmdWork);
    long timeOutInSec = ImpalaParams.IMPALA_GRACEFUL_SHUTDOWN_DEADLINE
            .getDefaultValue(RELEASE);
    assertEquals(TimeUnit.SECONDS.toMillis(timeOutInSec), firstStep.getTimeout());
    // The graceful step ignores failure so the sequence always goes on to the forced shutdown
    // step, even when the graceful attempt fails or times out.
    assertTrue(firstStep.ignoreFailure());
    // The graceful step carries no description of its own.
    assertNull(firstStep.getDescription());
    // Verify the work for impalad forced shutdown.
    CmdStep secondStep = seqCmdWork.getSteps().get(1);
    assertNotNull(secondStep);
    // The forced shutdown step must not ignore failure, since it is the last chance to bring the
    // daemon down.
    assertFalse(secondStep.ignoreFailure());
    assertTrue(secondStep.getWork() instanceof ExecRoleCmdWork);
    ExecRoleCmdWork cw = (ExecRoleCmdWork) secondStep.getWork();
    assertEquals(forcedShutDownCmd.getName(), cw.getCmdName());

    CmdWorkCtx ctx = getNewCmdWorkCtx();
    assertEquals("message.command.flow.work.seq.desc",
            cmdWork.getDescription(ctx).messageId);

    // sanity test doWork
    WorkOutput wo = cmdWork.doWork(ctx);
    assertNotNull(wo);
    // make sure we added ourselves to the context
    verify(ctx).addContext(impalaDaemon1);
  }


  /**
   * Tests ImpalaGracefulShutDownCmdWork on successful graceful completion.
   *
   * Verifies the properties of the returned ProcWaitOutput with update()
   * and then for onFinish() we expect daemon process and role to be stopped.
   */
  @Test
  public void testBringDownWorkOutputOnSuccess() {
    setupCluster(RELEASE);
    startRole(impalaRoleHandler, impalaDaemon1);
    DbProcess daemonProc = impalaDaemon1.getFirstDaemonProcess();
    assertNotNull(daemonProc);

    CmdWorkCtx ctx = getNewCmdWorkCtx();
    // Simulate the shutdown command completing and being detected by mocking the
    // one off process to appear in an exited state.
    OneOffProc proc = getImpaladShutDownProcess(IMPALAD_PID, ProcessState.EXITED,
            0);
    ImpalaGracefulShutDownCommand.ImpalaGracefulShutDownCmdWork cmdWork =
            createImpalaGracefulShutDownCmdWork();
    String procName = cmdWork.getProcessName();
    // The process name is read before spying so the stub below matches the exact name the real
    // work passes to oneOffProc.
    cmdWork = spy(cmdWork);
    // Stubbing oneOffProc keeps doWork from launching a real one-off process and hands it the
    // mocked process in the chosen state.
    doReturn(proc).when(cmdWork).oneOffProc(impalaDaemon1, procName);

    // Do the work. Expect it to consume the process first.
    WorkOutput wo = cmdWork.doWork(ctx);
    verifyGatherWorkOutput(wo);
    GatherWorkOutput gwo = (GatherWorkOutput) wo;
    ProcWaitOutput pwo = (ProcWaitOutput) gwo.getOutputs().get(0);

    // work should be in success state here.
    assertTrue(pwo == pwo.update(ctx));
    assertEquals(proc.getProc().getId(), pwo.getProcId());
    assertFalse(pwo.inWait());
    assertEquals(WorkOutputType.SUCCESS, pwo.getType());
    assertEquals(Integer.valueOf(0), pwo.getExitCode());
    assertEquals("message.command.flow.output.proc.exited",
            pwo.getMessage().messageId);

    // check finalization work
    cmdWork.onFinish(pwo, ctx);
    // Only a successful graceful exit clears the daemon process's running flag and marks the role
    // STOPPED.
    verify(daemonProc).setRunningWithGeneration(false);
    verify(impalaDaemon1).setConfiguredStatusEnum(RoleState.STOPPED);
  }

  /**
   * Tests ImpalaGracefulShutDownCmdWork on failure completion.
   *
   * Verifies the properties of the returned ProcWaitOutput with update()
   * and then for onFinish() no role and process state are updated.
   */
  @Test
  public void testBringDownWorkOutputOnFailure() {
    setupCluster(RELEASE);
    startRole(impalaRoleHandler, impalaDaemon1);
    DbProcess daemonProc = impalaDaemon1.getFirstDaemonProcess();
    assertNotNull(daemonProc);

    CmdWorkCtx ctx = getNewCmdWorkCtx();
    // Simulate the shutdown command completing and being detected by mocking the
    // one off process to appear in exit code 1.
    OneOffProc proc = getImpaladShutDownProcess(IMPALAD_PID, ProcessState.FATAL,
            1);
    ImpalaGracefulShutDownCommand.ImpalaGracefulShutDownCmdWork cmdWork =
            createImpalaGracefulShutDownCmdWork();
    String procName = cmdWork.getProcessName();
    cmdWork = spy(cmdWork);
    doReturn(proc).when(cmdWork).oneOffProc(impalaDaemon1, procName);

    // Do the work. Expect it to consume the process first.
    WorkOutput wo = cmdWork.doWork(ctx);
    verifyGatherWorkOutput(wo);
    GatherWorkOutput gwo = (GatherWorkOutput) wo;
    ProcWaitOutput pwo = (ProcWaitOutput) gwo.getOutputs().get(0);

    // work should be in failure state here.
    assertTrue(pwo == pwo.update(ctx));
    assertEquals(proc.getProc().getId(), pwo.getProcId());
    assertFalse(pwo.inWait());
    assertEquals(WorkOutputType.FAILURE, pwo.getType());
    assertEquals(Integer.valueOf(1), pwo.getExitCode());
    assertEquals("message.command.flow.output.proc.fatal",
            pwo.getMessage().messageId);

    // check finalization work
    cmdWork.onFinish(pwo, ctx);
    // Daemon Role/Process are not updated on failure.
    verify(daemonProc, never()).setRunningWithGeneration(false);
    // On failure the role stays RUNNING so the following forced shutdown step still finds a live
    // daemon.
    verify(impalaDaemon1).setConfiguredStatusEnum(RoleState.RUNNING);
  }

  /**
   * Tests ImpalaGracefulShutDownCmdWork when there is no running daemon proc.
   *
   * Verifies a SUCCESS return from doWork(), because the completion
   * criteria should be relatively relaxed. Verifies the daemon role is
   * marked STOPPED on finish.
   */
  @Test
  public void testBringDownWorkOutputOnNoProcess() {
    setupCluster(RELEASE);
    startRole(impalaRoleHandler, impalaDaemon1);
    DbProcess daemonProc = impalaDaemon1.getFirstDaemonProcess();
    assertNotNull(daemonProc);

    // Now mock the daemon processes to be empty & first daemon process to
    // equal null to simulate successful daemon process deletion.
    when(impalaDaemon1.getImmutableProcesses()).thenReturn(ImmutableSet.of());
    when(impalaDaemon1.getFirstDaemonProcess()).thenReturn(null);

    CmdWorkCtx ctx = getNewCmdWorkCtx();
    ImpalaGracefulShutDownCommand.ImpalaGracefulShutDownCmdWork cmdWork =
            createImpalaGracefulShutDownCmdWork();

    WorkOutput output = cmdWork.doWork(ctx);
    // With no daemon process there is nothing to wait on, so the work finishes at once and counts
    // as success.
    assertFalse(output.inWait());
    assertEquals(WorkOutputType.SUCCESS, output.getType());
    assertEquals("message.command.role.bringDown.noActiveProcess",
            output.getMessage().messageId);

    cmdWork.onFinish(output, ctx);

    // Daemon Role is marked stopped; the old process is left untouched.
    verify(daemonProc, never()).setRunningWithGeneration(false);
    verify(impalaDaemon1).setConfiguredStatusEnum(RoleState.STOPPED);
  }

  /**
   * Test GracefulShutDownWork when impalad host is in bad health.
   */
  @Test
  public void testBringDownWorkOutputOnBadHost() {
    setupCluster(RELEASE);
    startRole(impalaRoleHandler, impalaDaemon1);
    DbProcess daemonProc = impalaDaemon1.getFirstDaemonProcess();
    assertNotNull(daemonProc);

    CmdWorkCtx ctx = getNewCmdWorkCtx();
    ImpalaGracefulShutDownCommand.ImpalaGracefulShutDownCmdWork cmdWork =
            createImpalaGracefulShutDownCmdWork();
    cmdWork = spy(cmdWork);
    // Reporting the host as unhealthy sends doWork down the bad-host path without starting a
    // shutdown process.
    doReturn(false).when(cmdWork).isHostHealthy(any(), any());

    WorkOutput output = cmdWork.doWork(ctx);
    assertFalse(output.inWait());
    assertEquals(WorkOutputType.SUCCESS, output.getType());
    assertEquals("message.command.role.bringDown.hostHealthBad",
            output.getMessage().messageId);

    cmdWork.onFinish(output, ctx);

    // Daemon Role/Process are updated as successful.
    verify(daemonProc).setRunningWithGeneration(false);
    verify(impalaDaemon1).setConfiguredStatusEnum(RoleState.STOPPED);
  }

  /**
   * Tests the cmdWork correctly handling process aborted.
   *
   * Verifies that the process is reported in-wait, and then does onFinish()
   * returns correct content.
   */
  @Test
  public void testBringDownWorkOutputOnAbort() {
    setupCluster(RELEASE);
    startRole(impalaRoleHandler, impalaDaemon1);
    DbProcess daemonProc = impalaDaemon1.getFirstDaemonProcess();
    assertNotNull(daemonProc);

    CmdWorkCtx ctx = getNewCmdWorkCtx();
    OneOffProc proc = getImpaladShutDownProcess(IMPALAD_PID, ProcessState.RUNNING,
            null);
    ImpalaGracefulShutDownCommand.ImpalaGracefulShutDownCmdWork cmdWork =
            createImpalaGracefulShutDownCmdWork();
    String procName = cmdWork.getProcessName();
    cmdWork = spy(cmdWork);
    doReturn(proc).when(cmdWork).oneOffProc(impalaDaemon1, procName);

    WorkOutput wo = cmdWork.doWork(ctx);
    verifyGatherWorkOutput(wo);
    GatherWorkOutput gwo = (GatherWorkOutput) wo;
    ProcWaitOutput pwo = (ProcWaitOutput) gwo.getOutputs().get(0);

    // An abort while the shutdown process is still running returns false and leaves the output
    // waiting, with no type, exit code or message yet.
    assertFalse(pwo.onAbort(ctx));
    assertEquals(proc.getProc().getId(), pwo.getProcId());
    assertTrue(pwo.inWait());
    assertNull(pwo.getType());
    assertNull(pwo.getExitCode());
    assertNull(pwo.getMessage());

    cmdWork.onFinish(pwo, ctx);
    // Daemon Role/Process are not updated on abort.
    verify(daemonProc, never()).setRunningWithGeneration(false);
    // An aborted shutdown leaves the role RUNNING and its process untouched.
    verify(impalaDaemon1).setConfiguredStatusEnum(RoleState.RUNNING);
  }

  /**
   * Tests ImpalaGracefulShutDownCmdWork when daemonProc has a pid which is
   * invalid value (-1). Verifies that the pid validation fails.
   */
  @Test
  public void testBringDownWorkOutputOnInvalidPid() {
    // A pid of -1 is the value this test uses to trip the pid check.
    final int INVALID_PID = -1;
    setupCluster(RELEASE);
    startRole(impalaRoleHandler, impalaDaemon1);
    DbProcess daemonProc = impalaDaemon1.getFirstDaemonProcess();
    assertNotNull(daemonProc);

    // Now mock the daemonProc to have pid which is invalid.
    when(daemonProc.getPid()).thenReturn(INVALID_PID);

    CmdWorkCtx ctx = getNewCmdWorkCtx();
    OneOffProc proc = getImpaladShutDownProcess(INVALID_PID, ProcessState.RUNNING,
            null);
    ImpalaGracefulShutDownCommand.ImpalaGracefulShutDownCmdWork cmdWork =
            createImpalaGracefulShutDownCmdWork();
    String procName = cmdWork.getProcessName();
    cmdWork = spy(cmdWork);
    doReturn(proc).when(cmdWork).oneOffProc(impalaDaemon1, procName);

    // The pid check fails before the stubbed one-off process is used, so doWork returns a direct
    // FAILURE output instead of a gather output.
    WorkOutput output = cmdWork.doWork(ctx);
    assertFalse(output.inWait());
    assertEquals(WorkOutputType.FAILURE, output.getType());
    assertEquals("message.command.role.bringDown.pidUnknown",
            output.getMessage().messageId);

    cmdWork.onFinish(output, ctx);

    // Daemon Role/Process are not updated on failure.
    verify(daemonProc, never()).setRunningWithGeneration(false);
    // Like other failures, an unknown pid leaves the role RUNNING for the forced shutdown step.
    verify(impalaDaemon1).setConfiguredStatusEnum(RoleState.RUNNING);
  }

  /**
   * Returns a mocked context wired to the shared entity manager and data provider, so tests can
   * verify calls made on it.
   */
  private CmdWorkCtx getNewCmdWorkCtx() {
    CmdWorkCtx ctx = mock(CmdWorkCtx.class);
    when(ctx.getCmfEM()).thenReturn(em);
    when(ctx.getServiceDataProvider()).thenReturn(sdp);
    return ctx;
  }

  private void verifyGatherWorkOutput(WorkOutput wo) {
    assertTrue(wo instanceof GatherWorkOutput);
    GatherWorkOutput gwo = (GatherWorkOutput) wo;
    // The gather output holds exactly two outputs: the shutdown process wait first, then the role
    // bring-down output.
    assertEquals(2, gwo.getOutputs().size());
    assertTrue(gwo.getOutputs().get(0) instanceof ProcWaitOutput);
    assertTrue(gwo.getOutputs().get(1)
            instanceof GenericBringDownRoleCommand.RoleBringDownWorkOutput);
  }

  /**
   * Retrieves a mocked oneOffProc that appears to be in the given process
   * state with the given exit code.
   */
  private OneOffProc getImpaladShutDownProcess(int impalad_pid,
          ProcessState procState, Integer exitCode) {
    DbProcess shutDownProc = mock(DbProcess.class);
    // The mocked process id reuses the pid so em.findProcess can resolve it below.
    when(shutDownProc.getId()).thenReturn((long) impalad_pid);
    when(shutDownProc.getHost()).thenReturn(impalaHost);
    when(shutDownProc.isOneOff()).thenReturn(true);
    // The heartbeat's run generation must equal the process's run generation; both are 1 so the
    // heartbeat counts as current.
    when(shutDownProc.getRunGeneration()).thenReturn(1L);
    // Fake the process heartbeat with the given state and exit code.
    DbProcessHeartbeat phb =
            mock(DbProcessHeartbeat.class);
    ProcessStatus ps = mock(ProcessStatus.class);
    when(ps.getRunGeneration()).thenReturn(1L);
    when(ps.getStatus()).thenReturn(procState.name());
    when(ps.getExitCode()).thenReturn(exitCode);
    when(phb.getStatus()).thenReturn(ps);
    when(shutDownProc.getProcessHeartbeat()).thenReturn(phb);

    // Registering the mock with the entity manager lets ProcWaitOutput look the process up by id
    // when it updates.
    when(em.findProcess((long) impalad_pid)).thenReturn(shutDownProc);

    OneOffProc proc = mock(OneOffProc.class);
    when(proc.getProc()).thenReturn(shutDownProc);

    return proc;
  }

  private ImpalaGracefulShutDownCommand.ImpalaGracefulShutDownCmdWork createImpalaGracefulShutDownCmdWork() {
    String procName = impalaRoleHandler.makeProcessName(impalaDaemon1);
    // The last argument is the shutdown timeout in seconds, one hour here.
    return new ImpalaGracefulShutDownCommand.ImpalaGracefulShutDownCmdWork(
            "IMPALA", impalaDaemon1.getName(),
            impalaDaemon1.getId(), procName, 3600L);
  }
}
