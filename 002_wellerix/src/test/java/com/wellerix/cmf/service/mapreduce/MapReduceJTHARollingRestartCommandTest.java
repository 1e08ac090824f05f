/*
 * Tests a rolling restart of a MapReduce service that has two JobTracker plus FailoverController
 * pairs, by overriding the hooks of AbstractRollingRestartCommandTest. addNonSlaves puts jt1 and
 * fc1 on host 0 and jt2 and fc2 on host 1. The check methods assert the shape of the built
 * command: one sequence per pair (stop FC, restart JT, wait for JobTracker RPC, start FC), then
 * the slave steps, with MapReduceRecommission as the finally step. The overridden stale-configs
 * test marks jt1 stale and expects only that role to be stopped and started.
 */
package com.wellerix.cmf.service.mapreduce;

import static com.wellerix.cmf.model.RoleState.RUNNING;
import static com.wellerix.cmf.service.GenericRollingRestartCommand.constructRollingRestartSteps;
import static com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER;
import static com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler.RoleNames.JOBTRACKER;
import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractRollingRestartCommandTest;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Test;

public class MapReduceJTHARollingRestartCommandTest 
    extends AbstractRollingRestartCommandTest {
  
  /**
   * The IDs are fixed so that role IDs read back from step role getters can be matched to roles;
   * JobTrackers use 10x and FailoverControllers use 20x, so no two roles collide.
   */
  private static final long JT1_ID = 101L;
  private static final long JT2_ID = 102L;
  private static final long FC1_ID = 201L;
  private static final long FC2_ID = 202L;

  /**
   * Builds the handler under test from a mocked service data provider and the lowest supported CDH
   * release.
   */
  public MapReduceJTHARollingRestartCommandTest() {
    super(new MapReduceServiceHandler(MockUtil.mockSdp(),
        CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE));
  }

  @Override
  protected long getRoleForStaleConfigsTest() {
    // JobTracker jt1 is the role made stale in testWithStaleConfigsOnly.
    return JT1_ID;
  }
  
  /** This service has HA. */
  @Override
  protected void addNonSlaves() {
    // Setup one JT + FC pair on each of the first two hosts.
    DbRole role = new DbRole("jt1", JOBTRACKER.name());
    role.setId(JT1_ID);
    service.addRole(role);
    // Each JobTracker shares a host with its FailoverController: pair 1 is on host 0 and pair 2 is
    // on host 1.
    hosts.get(0).addRole(role);
    
    role = new DbRole("jt2", JOBTRACKER.name());
    role.setId(JT2_ID);
    service.addRole(role);
    hosts.get(1).addRole(role);
    
    role = new DbRole("fc1", FAILOVERCONTROLLER.name());
    role.setId(FC1_ID);
    service.addRole(role);
    hosts.get(0).addRole(role);
    // Only the two failover controllers get a configured status of RUNNING in this setup.
    role.setConfiguredStatusEnum(RUNNING);
    
    role = new DbRole("fc2", FAILOVERCONTROLLER.name());
    role.setId(FC2_ID);
    service.addRole(role);
    hosts.get(1).addRole(role);
    role.setConfiguredStatusEnum(RUNNING);
  }
  
  /**
   * Requires exactly four steps in this order, so the FC is stopped before its JT restarts and is
   * started again only after the RPC wait; any work that is not a SeqCmdWork fails the cast.
   */
  private void checkHaJtFcSteps(CmdWork work, Long jtId, Long fcId) {
    List<CmdStep> steps = ((SeqCmdWork) work).getSteps();
    assertEquals(4, steps.size());
    checkExecRoleCmdWork(steps.get(0).getWork(), "Stop", fcId);
    checkExecRoleCmdWork(steps.get(1).getWork(), "Restart", jtId);
    checkExecRoleCmdWork(steps.get(2).getWork(), "JobTrackerRpcWait", jtId);
    checkExecRoleCmdWork(steps.get(3).getWork(), "Start", fcId);
  }
  
  /**
   * Assumes the first step is an ExecRoleCmdWork whose getter works by role ID, and returns that
   * ID.
   */
  private Long getRoleIdForFirstStep(CmdWork work) {
    List<CmdStep> steps = ((SeqCmdWork) work).getSteps();
    ExecRoleCmdWork roleWork = (ExecRoleCmdWork) steps.get(0).getWork();
    return ((CmdWorkRoleGetterById) roleWork.getRoleGetter()).getRoleId();
  }

  @Override
  protected void checkNormalSteps(SeqCmdWork seqCmdWork) {
    List<CmdStep> steps = seqCmdWork.getSteps();
    // Expects three steps: two HA pair sequences, then one slave block.
    assertEquals(3, steps.size());
    
    // Either JT + FC pair may come first; find the first FC and base
    // the checks below on it.
    Long firstFcId = getRoleIdForFirstStep(steps.get(0).getWork());
    // The first step of a pair sequence stops its FC, so firstFcId is an FC ID; for example, 201
    // maps the first sequence to (101, 201) and the second to (102, 202), and 202 swaps them.
    checkHaJtFcSteps(steps.get(0).getWork(), firstFcId == FC1_ID ? JT1_ID : JT2_ID, 
        firstFcId == FC1_ID ? FC1_ID : FC2_ID);
    checkHaJtFcSteps(steps.get(1).getWork(), firstFcId == FC1_ID ? JT2_ID : JT1_ID, 
        firstFcId == FC1_ID ? FC2_ID : FC1_ID);
    
    checkSlaveSteps(steps.get(2).getWork(), getNormalSlaveIds(), false);
    // The finally step targets getSlaveIds, while the slave step above uses getNormalSlaveIds.
    checkExecSvcCmdWork(seqCmdWork.getFinallyStep().getWork(), 
        "MapReduceRecommission", getSlaveIds());
  }
  
  @Override
  protected void checkSlaveOnlySteps(SeqCmdWork seqCmdWork, boolean sleep) {
    List<CmdStep> steps = seqCmdWork.getSteps();
    // In slave-only mode no JobTracker or FC pair steps are built, so the single step is the slave
    // block.
    assertEquals(1, steps.size());
    checkSlaveSteps(steps.get(0).getWork(), getNormalSlaveIds(), sleep);
    checkExecSvcCmdWork(seqCmdWork.getFinallyStep().getWork(), 
        "MapReduceRecommission", getSlaveIds());
  }
  
  @Override
  protected List<String> getSlaveStepCmdNames() {
    // The command names expected inside the slave steps, in this order.
    return ImmutableList.of("MapReduceDecommission", "MapReduceRecommission", "Start");
  }

  @Override
  @Test
  public void testWithStaleConfigsOnly() {
    long staleRoleId = getRoleForStaleConfigsTest();
    DbRole staleConfigRole = null;
    for (DbRole r : service.getRoles()) {
      // If no role has this ID, staleConfigRole stays null and the next line throws a
      // NullPointerException.
      if (r.getId() == staleRoleId) {
        staleConfigRole = r;
        break;
      }
    }
    // The role is made RUNNING and STALE, so the stale-configs-only filter should select it alone.
    staleConfigRole.setConfiguredStatusEnum(RUNNING);
    staleConfigRole.setConfigStalenessStatus(ConfigStalenessStatus.STALE);

    RollingRestartCmdArgs rollingArgs = new RollingRestartCmdArgs();
    rollingArgs.setStaleConfigsOnly(true);
    List<CmdStep> steps = constructRollingRestartSteps(rollingSH, service,
        rollingArgs).getSteps();

    // Make sure only the stale role is restarted
    assertEquals(1, steps.size());
    SeqCmdWork seqWork = (SeqCmdWork) Iterables.getOnlyElement(steps).getWork();
    // Unlike the normal HA sequence there is no FC stop/start or RPC wait here, only two steps on
    // the JobTracker.
    assertEquals(2, seqWork.getSteps().size()); // stop & start
    for (CmdStep step : seqWork.getSteps()) {
      ExecRoleCmdWork roleWork = (ExecRoleCmdWork) step.getWork();
      // Both steps must target the stale role's ID.
      assertEquals(staleRoleId,
          ((CmdWorkRoleGetterById) roleWork.getRoleGetter()).getRoleId());
    }

    // Resets the role to FRESH; this line is reached only when every assertion above passes.
    staleConfigRole.setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
  }
}
