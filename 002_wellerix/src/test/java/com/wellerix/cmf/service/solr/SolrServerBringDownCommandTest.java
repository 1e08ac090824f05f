/*
 * Tests the graceful and forced shutdown commands of the Solr server role on a mock cluster that
 * has HDFS, ZooKeeper and Solr on one host. Both commands are taken from the Solr server role
 * handler. On a stopped role they report "unavailable" and refuse to build work. On a running role
 * the graceful command builds a two-step sequence: a SolrBringDownCmdWork bounded by the
 * graceful-stop timeout, then a run of the forced command. The remaining tests call
 * SolrBringDownCmdWork directly and check its output and how onFinish sets the role's state after
 * success, failure, no process, an unhealthy host and an abort. Every test must call setupCluster
 * first, because the role and host fields and the helper that fakes the shutdown process depend on
 * it.
 */
package com.wellerix.cmf.service.solr;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.SOLRSERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;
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
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.solr.SolrServerGracefulShutDownCommand.SolrBringDownCmdWork;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SolrServerBringDownCommandTest extends MockBaseTest {

  /**
   * CDH 5.7.0 both selects the Solr service handler and builds the cluster, so the timeout default
   * read later matches the handler under test.
   */
  private final Release RELEASE = CdhReleases.CDH5_7_0;

  private DbRole solrServer;
  private DbHost solrHost;
  private MockTestCluster cluster;
  /**
   * Field initializers run after the MockBaseTest constructor, so the inherited shr must already
   * be set by then; these lookups happen once per test instance.
   */
  private final DaemonRoleHandler solrRoleHandler =
      (DaemonRoleHandler) shr.get("SOLR", RELEASE).getRoleHandler(SolrServiceHandler.RoleNames.SOLR_SERVER.name());
  /**
   * The STOP purpose is expected to resolve to the graceful command; the cast throws at
   * construction if it does not.
   */
  private final SolrServerGracefulShutDownCommand gracefulShutDownCmd =
      (SolrServerGracefulShutDownCommand) solrRoleHandler.getRoleCommand(CommandPurpose.STOP);
  /**
   * The forced command is found by name; the graceful sequence's second step must run a command
   * with this same name.
   */
  private final GenericBringDownRoleCommand forcedShutDownCmd =
      (GenericBringDownRoleCommand) solrRoleHandler.getRoleCommand("SolrServerForcedShutDown");

  /**
   * Fills cluster, solrServer and solrHost; roles and processes from MockTestCluster are mocks,
   * which is what lets when and verify be used on solrServer and its processes.
   */
  private void setupCluster(Release release) {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("HDFS", "ZOOKEEPER", "SOLR")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("solr1", "host1", SOLRSERVER_RT)
        .build();

    solrServer = cluster.getRole("solr1", "host1", SOLRSERVER_RT);
    solrHost = cluster.getHost("host1");
  }

  @Test
  public void testBringDownCheckAvailabilityStopped() {
    setupCluster(RELEASE);

    // Availability is checked on a stopped role, where both commands should give the same message
    // id.
    stopRole(solrServer);

    MessageWithArgs avail = gracefulShutDownCmd.checkAvailability(solrServer);
    assertNotNull(avail);
    assertEquals("message.command.role.bringDown.unavailable", avail.messageId);

    avail = forcedShutDownCmd.checkAvailability(solrServer);
    assertNotNull(avail);
    assertEquals("message.command.role.bringDown.unavailable", avail.messageId);
  }

  @Test
  public void testBringDownCmdWorkGeneration() {
    setupCluster(RELEASE);
    stopRole(solrServer);

    // fail() runs only if constructWork returns normally, so the test requires a CmdNoopException
    // carrying the alreadyStopped message.
    try {
      gracefulShutDownCmd.constructWork(solrServer, BasicCmdArgs.of());
      fail();
    } catch (CmdNoopException e) {
      assertEquals("message.command.role.bringDown.alreadyStopped", e.getMsg().messageId);
    }
    try {
      forcedShutDownCmd.constructWork(solrServer, BasicCmdArgs.of());
      fail();
    } catch (CmdNoopException e) {
      assertEquals("message.command.role.bringDown.alreadyStopped", e.getMsg().messageId);
    }

    // Once the role is running, the graceful command builds real work instead of throwing.
    startRole(solrRoleHandler, solrServer);
    CmdWork cmdWork = gracefulShutDownCmd.constructWork(solrServer, BasicCmdArgs.of());
    assertNotNull(cmdWork);
    assertTrue(cmdWork instanceof SeqCmdWork);
    SeqCmdWork seqCmdWork = (SeqCmdWork) cmdWork;
    assertEquals(2, seqCmdWork.getSteps().size());
    CmdStep firstStep = seqCmdWork.getSteps().get(0);
    assertNotNull(firstStep);
    assertTrue(firstStep.getWork() instanceof SolrBringDownCmdWork);
    // The parameter default is in seconds and the step timeout in milliseconds; for example, a
    // 30-second default would be expected as 30000.
    long timeOutInSec = SolrParams.SOLR_SERVER_GRACEFUL_STOP_TIMEOUT.getDefaultValue(RELEASE);
    assertEquals(TimeUnit.SECONDS.toMillis(timeOutInSec), firstStep.getTimeout());
    // The graceful step is marked to ignore failure, while the forced step that follows is not.
    assertTrue(firstStep.ignoreFailure());
    assertNull(firstStep.getDescription());
    CmdStep secondStep = seqCmdWork.getSteps().get(1);
    assertNotNull(secondStep);
    assertFalse(secondStep.ignoreFailure());
    assertTrue(secondStep.getWork() instanceof ExecRoleCmdWork);
    ExecRoleCmdWork cw = (ExecRoleCmdWork) secondStep.getWork();
    assertEquals(forcedShutDownCmd.getName(), cw.getCmdName());

    // The context is a mock, so verify can confirm that running the sequence registered solrServer
    // with it.
    CmdWorkCtx ctx = getNewCmdWorkCtx();
    assertEquals("message.command.flow.work.seq.desc", cmdWork.getDescription(ctx).messageId);
    WorkOutput wo = cmdWork.doWork(ctx);
    assertNotNull(wo);
    verify(ctx).addContext(solrServer);
  }


  @Test
  public void testBringDownWorkOutputOnSuccess() {
    setupCluster(RELEASE);
    startRole(solrRoleHandler, solrServer);
    // Kept so later checks can see whether onFinish marked this daemon process as no longer
    // running.
    DbProcess daemonProc = solrServer.getFirstDaemonProcess();
    assertNotNull(daemonProc);

    CmdWorkCtx ctx = getNewCmdWorkCtx();
    // The faked shutdown process reports EXITED with exit code 0, which should be read as SUCCESS.
    OneOffProc proc = getSolrShutDownProcess(WorkOutputType.SUCCESS, ProcessState.EXITED, 0);

    SolrBringDownCmdWork cmdWork = new SolrBringDownCmdWork(solrServer.getService().getName(),
        solrServer.getName(), solrServer.getId(), solrRoleHandler.makeProcessName(solrServer));
    // A spy lets oneOffProc hand back the prepared process instead of launching one; the stub
    // matches only when doWork passes solrServer and exactly "SolrServerGracefulShutDown".
    cmdWork = spy(cmdWork);
    doReturn(proc).when(cmdWork).oneOffProc(solrServer, "SolrServerGracefulShutDown");

    WorkOutput wo = cmdWork.doWork(ctx);
    verifyGatherWorkOutput(wo);
    GatherWorkOutput gwo = (GatherWorkOutput) wo;
    // The first of the two gathered outputs tracks the one-off process; the second is the role
    // bring-down output checked in verifyGatherWorkOutput.
    ProcWaitOutput pwo = (ProcWaitOutput)(gwo.getOutputs().get(0));

    // The process is already finished in its heartbeat, so update should return the same output
    // object instead of a new waiting one.
    assertTrue(pwo == pwo.update(ctx));
    assertEquals(proc.getProc().getId(), pwo.getProcId());
    assertFalse(pwo.inWait());
    assertEquals(WorkOutputType.SUCCESS, pwo.getType());
    assertEquals(Integer.valueOf(0), pwo.getExitCode());
    assertEquals(
        "message.command.flow.output.proc.exited",
        pwo.getMessage().messageId);
    // On success onFinish clears the daemon's running flag and sets the role to STOPPED.
    cmdWork.onFinish(pwo, ctx);
    verify(daemonProc).setRunningWithGeneration(false);
    verify(solrServer).setConfiguredStatusEnum(RoleState.STOPPED);
  }

  @Test
  public void testBringDownWorkOutputOnFailure() {
    setupCluster(RELEASE);
    startRole(solrRoleHandler, solrServer);
    DbProcess daemonProc = solrServer.getFirstDaemonProcess();
    assertNotNull(daemonProc);

    CmdWorkCtx ctx = getNewCmdWorkCtx();
    // A FATAL state with exit code 1 should map to FAILURE.
    OneOffProc proc = getSolrShutDownProcess(WorkOutputType.FAILURE, ProcessState.FATAL, 1);

    SolrBringDownCmdWork cmdWork = new SolrBringDownCmdWork(solrServer.getService().getName(),
        solrServer.getName(), solrServer.getId(), solrRoleHandler.makeProcessName(solrServer));
    cmdWork = spy(cmdWork);
    doReturn(proc).when(cmdWork).oneOffProc(solrServer, "SolrServerGracefulShutDown");

    WorkOutput wo = cmdWork.doWork(ctx);
    verifyGatherWorkOutput(wo);
    GatherWorkOutput gwo = (GatherWorkOutput) wo;
    ProcWaitOutput pwo = (ProcWaitOutput)(gwo.getOutputs().get(0));

    assertTrue(pwo == pwo.update(ctx));
    assertEquals(proc.getProc().getId(), pwo.getProcId());
    assertFalse(pwo.inWait());
    assertEquals(WorkOutputType.FAILURE, pwo.getType());
    assertEquals(Integer.valueOf(1), pwo.getExitCode());
    assertEquals(
        "message.command.flow.output.proc.fatal",
        pwo.getMessage().messageId);
    // After a failed graceful stop the daemon process is left as it was and the role stays
    // RUNNING.
    cmdWork.onFinish(pwo, ctx);
    verify(daemonProc, never()).setRunningWithGeneration(false);
    verify(solrServer).setConfiguredStatusEnum(RoleState.RUNNING);
  }

  @Test
  public void testBringDownWorkOutputOnNoProcess() {
    setupCluster(RELEASE);
    startRole(solrRoleHandler, solrServer);
    DbProcess daemonProc = solrServer.getFirstDaemonProcess();
    assertNotNull(daemonProc);

    // With no processes and no first daemon process, doWork has nothing to shut down. No spy is
    // needed because no one-off process gets launched.
    when(solrServer.getImmutableProcesses()).thenReturn(ImmutableSet.of());
    when(solrServer.getFirstDaemonProcess()).thenReturn(null);

    CmdWorkCtx ctx = getNewCmdWorkCtx();

    SolrBringDownCmdWork cmdWork = new SolrBringDownCmdWork(solrServer.getService().getName(),
        solrServer.getName(), solrServer.getId(), solrRoleHandler.makeProcessName(solrServer));

    WorkOutput output = cmdWork.doWork(ctx);
    assertFalse(output.inWait());
    assertEquals(WorkOutputType.SUCCESS, output.getType());
    assertEquals(
        "message.command.role.bringDown.noActiveProcess",
        output.getMessage().messageId);
    // The role still ends STOPPED, but the daemon captured earlier is never touched, because the
    // getter now returns null.
    cmdWork.onFinish(output, ctx);
    verify(daemonProc, never()).setRunningWithGeneration(false);
    verify(solrServer).setConfiguredStatusEnum(RoleState.STOPPED);
  }

  @Test
  public void testBringDownWorkOutputOnBadHost() {
    setupCluster(RELEASE);
    startRole(solrRoleHandler, solrServer);
    DbProcess daemonProc = solrServer.getFirstDaemonProcess();
    assertNotNull(daemonProc);

    CmdWorkCtx ctx = getNewCmdWorkCtx();

    SolrBringDownCmdWork cmdWork = new SolrBringDownCmdWork(solrServer.getService().getName(),
        solrServer.getName(), solrServer.getId(), solrRoleHandler.makeProcessName(solrServer));
    cmdWork = spy(cmdWork);
    // Both matchers are cast so the call resolves to isHostHealthy(HostHandler, DbHost); any
    // handler and host is reported unhealthy.
    doReturn(false).when(cmdWork).isHostHealthy((HostHandler) any(), (DbHost) any());

    WorkOutput output = cmdWork.doWork(ctx);
    assertFalse(output.inWait());
    assertEquals(WorkOutputType.SUCCESS, output.getType());
    assertEquals(
        "message.command.role.bringDown.hostHealthBad",
        output.getMessage().messageId);
    // Even when the host is unhealthy, the outcome counts as SUCCESS. onFinish then clears the
    // daemon's running flag and sets the role to STOPPED, the same as a clean exit.
    cmdWork.onFinish(output, ctx);
    verify(daemonProc).setRunningWithGeneration(false);
    verify(solrServer).setConfiguredStatusEnum(RoleState.STOPPED);
  }

  @Test
  public void testBringDownWorkOutputOnAbort() {
    setupCluster(RELEASE);
    startRole(solrRoleHandler, solrServer);
    DbProcess daemonProc = solrServer.getFirstDaemonProcess();
    assertNotNull(daemonProc);

    CmdWorkCtx ctx = getNewCmdWorkCtx();
    // A RUNNING heartbeat with no exit code leaves the process unfinished, so the aborted output
    // stays in wait.
    OneOffProc proc = getSolrShutDownProcess(WorkOutputType.ABORTED, ProcessState.RUNNING, null);

    SolrBringDownCmdWork cmdWork = new SolrBringDownCmdWork(solrServer.getService().getName(),
        solrServer.getName(), solrServer.getId(), solrRoleHandler.makeProcessName(solrServer));

    cmdWork = spy(cmdWork);
    doReturn(proc).when(cmdWork).oneOffProc(solrServer, "SolrServerGracefulShutDown");

    WorkOutput wo = cmdWork.doWork(ctx);
    verifyGatherWorkOutput(wo);
    GatherWorkOutput gwo = (GatherWorkOutput) wo;
    ProcWaitOutput pwo = (ProcWaitOutput)(gwo.getOutputs().get(0));
    // onAbort returns false, and the output stays in wait with no type, exit code or message.
    assertFalse(pwo.onAbort(ctx));

    assertEquals(proc.getProc().getId(), pwo.getProcId());
    assertTrue(pwo.inWait());
    assertNull(pwo.getType());
    assertNull(pwo.getExitCode());
    assertNull(pwo.getMessage());
    // Finishing from this unresolved state keeps the role RUNNING and leaves the daemon process
    // alone.
    cmdWork.onFinish(pwo, ctx);
    verify(daemonProc, never()).setRunningWithGeneration(false);
    verify(solrServer).setConfiguredStatusEnum(RoleState.RUNNING);
  }

  /**
   * Backs the mocked context with the base test's entity manager and service data provider, so
   * work can look up processes and services.
   */
  private CmdWorkCtx getNewCmdWorkCtx() {
    CmdWorkCtx ctx = mock(CmdWorkCtx.class);
    when(ctx.getCmfEM()).thenReturn(em);
    when(ctx.getServiceDataProvider()).thenReturn(sdp);
    return ctx;
  }

  /**
   * Checks the shape every launched graceful stop should produce: exactly two outputs, a process
   * wait first and a role bring-down output second.
   */
  private void verifyGatherWorkOutput(WorkOutput wo) {
    assertTrue(wo instanceof GatherWorkOutput);
    GatherWorkOutput gwo = (GatherWorkOutput)wo;
    assertEquals(2, gwo.getOutputs().size());
    assertTrue(gwo.getOutputs().get(0) instanceof ProcWaitOutput);
    assertTrue(gwo.getOutputs().get(1) instanceof GenericBringDownRoleCommand.RoleBringDownWorkOutput);
  }

  /**
   * Builds a mocked one-off process with id 100 on solrHost whose heartbeat status carries the
   * given state name and exit code. It registers the process with em.findProcess(100L) so the wait
   * output can resolve it by id.
   */
  private OneOffProc getSolrShutDownProcess(WorkOutputType type, ProcessState procState, Integer exitCode) {
    DbProcess shutDownProc = mock(DbProcess.class);
    when(shutDownProc.getId()).thenReturn(100L);
    when(shutDownProc.getHost()).thenReturn(solrHost);
    when(shutDownProc.isOneOff()).thenReturn(true);
    // The process and its heartbeat status both report run generation 1, so the heartbeat belongs
    // to this run of the process.
    when(shutDownProc.getRunGeneration()).thenReturn(1L);

    DbProcessHeartbeat phb = mock(DbProcessHeartbeat.class);
    ProcessStatus ps = mock(ProcessStatus.class);
    when(ps.getRunGeneration()).thenReturn(1L);
    when(ps.getStatus()).thenReturn(procState.name());
    when(ps.getExitCode()).thenReturn(exitCode);
    when(phb.getStatus()).thenReturn(ps);
    when(shutDownProc.getProcessHeartbeat()).thenReturn(phb);

    when(em.findProcess(100L)).thenReturn(shutDownProc);

    OneOffProc proc = mock(OneOffProc.class);
    when(proc.getProc()).thenReturn(shutDownProc);
    return proc;
  }

}
