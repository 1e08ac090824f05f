/*
 * Unit tests of the graceful RegionServer shutdown command built entirely on Mockito mocks,
 * without a database. before installs a mocked entity manager as the current one and routes the
 * mocked data provider's registry to a mocked host handler, so each test can choose host health.
 * testStepsForExecute checks the flow that executeImpl builds for each pairing of host health and
 * process state. The remaining tests check how update and abort react to a finished command: a
 * success finishes decommissioning, while a failure or an abort recommissions the role. after
 * clears the current entity manager.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class HbaseGracefulShutdownRegionServerCommandTest {

  private ServiceDataProvider sdp;
  private HostHandler hh;
  private HbaseGracefulShutdownRegionServerCommand ch;
  private CmfEntityManager em;
  @Before
  public void before() {
    em = Mockito.mock(CmfEntityManager.class);
    // The verifications below expect this exact mock as the entity manager argument, so it must be
    // installed as the current one before the command runs.
    CmfEntityManager.setCurrentCmfEntityManager(em);
    this.sdp = MockUtil.mockSdp();
    hh = Mockito.mock(HostHandler.class);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    // Stubbing works only because mockSdp returns a mock; the later verify calls on
    // getOperationsManager likewise need it to return a mock.
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    Mockito.when(shr.getHostHandler()).thenReturn(hh);

    ch = new HbaseGracefulShutdownRegionServerCommand(
        Mockito.mock(RoleHandler.class), sdp);
  }

  @After
  public void after() {
    // The current entity manager is shared static state, so clearing it keeps this mock from
    // reaching other tests.
    CmfEntityManager.setCurrentCmfEntityManager(null); // reset
  }

  /**
   * executeImpl records the flow on the new command; the id and active flag are set afterwards on
   * the command that is returned.
   */
  private DbCommand createCommand(DbRole r) {
    DbCommand cmd = CommandUtils.createCommand(r, "foobar");
    ch.executeImpl(cmd, r, BasicCmdArgs.of("foo", "bar"));
    cmd.setId(1L);
    cmd.setActive(true);
    return cmd;
  }

  /** Ensures that we conditionalize on state correctly. */
  @SuppressWarnings("unchecked")
  @Test
  public void testStepsForExecute() {
    DbRole r = Mockito.mock(DbRole.class);
    Mockito.when(r.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    DbHost h = Mockito.mock(DbHost.class);
    Mockito.when(r.getHost()).thenReturn(h);

    // Covers every health and process state pair; for example, GOOD with RUNNING should give an
    // unload step followed by a stop step.
    for (Enums.ScmHealth health: Enums.ScmHealth.values()) {
      Mockito.when(hh.health(h)).thenReturn(health);

      for (ProcessState ps: ProcessState.values()) {
        Mockito.when(r.getProcessState()).thenReturn(ps);

        DbCommand cmd = createCommand(r);
        // Each execution must start decommissioning the role; the reset clears recorded calls so
        // the next iteration's verify sees only its own call.
        Mockito.verify(sdp.getOperationsManager()).startDecommissioning(em, r);
        Mockito.reset(sdp.getOperationsManager()); // prepare for 2nd call to create

        cmd.setId(1L);
        SeqCmdWork seq = SeqFlowCmd.from(cmd).getFlow();

        // Should only include the unload if the health is GOOD and the process is RUNNING.
        if (ps == ProcessState.RUNNING && health == Enums.ScmHealth.GOOD) {
          Assert.assertEquals(2, seq.getSteps().size());
          ExecRoleCmdWork unloadWork = (ExecRoleCmdWork) seq.getSteps().get(0).getWork();
          Assert.assertEquals("HbaseDecommissionRegionServer", unloadWork.getCmdName());
          // The arguments given to executeImpl are forwarded unchanged to the unload step.
          Assert.assertEquals(ImmutableList.of("foo", "bar"), unloadWork.getCmdArgs().getArgs());
        } else {
          Assert.assertEquals(1, seq.getSteps().size());
        }
        // In every combination the flow ends with a stop step, whether or not an unload precedes
        // it.
        ExecRoleCmdWork stopWork = (ExecRoleCmdWork) Iterables.getLast(seq.getSteps()).getWork();
        Assert.assertEquals("Stop", stopWork.getCmdName());
      }
    }
  }

  /**
   * Builds a role in the one state (RUNNING on a GOOD host) that gets the unload step, with its
   * host's health stubbed on the shared host handler.
   */
  private DbRole createRunningRole() {
    DbRole r = Mockito.mock(DbRole.class);
    Mockito.when(r.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    Mockito.when(r.getProcessState()).thenReturn(ProcessState.RUNNING);
    DbHost h = Mockito.mock(DbHost.class);
    Mockito.when(r.getHost()).thenReturn(h);
    Mockito.when(hh.health(h)).thenReturn(Enums.ScmHealth.GOOD);
    return r;
  }

  @Test
  public void testUpdateFinishSuccess() {
    DbRole r = createRunningRole();
    DbCommand cmd = Mockito.mock(DbCommand.class);
    Mockito.when(cmd.isActive()).thenReturn(false);
    Mockito.when(cmd.isSuccess()).thenReturn(true);
    Mockito.when(cmd.getRole()).thenReturn(r);

    // An inactive, successful command should finish decommissioning and must not recommission the
    // role.
    ch.update(em, cmd);

    Mockito.verify(sdp.getOperationsManager()).finishDecommissioning(em, r);
    Mockito.verify(sdp.getOperationsManager(), Mockito.never()).recommission(em, r);
  }

  @Test
  public void testUpdateFinishFailure() {
    DbRole r = createRunningRole();
    DbCommand cmd = Mockito.mock(DbCommand.class);
    Mockito.when(cmd.isActive()).thenReturn(false);
    Mockito.when(cmd.isSuccess()).thenReturn(false);
    Mockito.when(cmd.getRole()).thenReturn(r);

    // An inactive, failed command should recommission the role instead of finishing
    // decommissioning.
    ch.update(em, cmd);

    Mockito.verify(sdp.getOperationsManager()).recommission(em, r);
    Mockito.verify(sdp.getOperationsManager(), Mockito.never()).finishDecommissioning(em, r);
  }

  @Test
  public void testAbort() {
    DbRole r = createRunningRole();
    DbCommand cmd = Mockito.mock(DbCommand.class);
    Mockito.when(cmd.isActive()).thenReturn(false);
    Mockito.when(cmd.getRole()).thenReturn(r);

    // isSuccess is left unstubbed, so Mockito returns false; an abort is expected to recommission
    // the role and not finish decommissioning.
    ch.abort(cmd);

    Mockito.verify(sdp.getOperationsManager()).recommission(em, r);
    Mockito.verify(sdp.getOperationsManager(), Mockito.never()).finishDecommissioning(em, r);
  }
}
