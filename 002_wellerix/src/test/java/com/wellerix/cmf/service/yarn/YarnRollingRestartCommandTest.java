/*
 * Runs the shared rolling-restart checks from AbstractRollingRestartCommandTest against a
 * YarnServiceHandler built with a mock service provider at CdhReleases.CDH5_2_0. The base class
 * drives the tests and calls back into these overrides: addNonSlaves places the non-slave roles,
 * and the check methods assert the step sequences the handler produced.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractRollingRestartCommandTest;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;

public class YarnRollingRestartCommandTest extends AbstractRollingRestartCommandTest {

  /**
   * Fixed ids let the step checks match each restart step to a specific role.
   */
  private static final long RM1_ID = 101;
  private static final long RM2_ID = 102;
  private static final long JHS_ID = 201;

  public YarnRollingRestartCommandTest() {
    super(new YarnServiceHandler(MockUtil.mockSdp(), CdhReleases.CDH5_2_0));
  }

  @Override
  protected long getRoleForStaleConfigsTest() {
    return RM1_ID;
  }

  @Override
  protected void addNonSlaves() {
    // Two ResourceManagers go on hosts 0 and 1 and the JobHistory role on host 3; each role is
    // added to both the service and its host.
    DbRole role = new DbRole("rm1",
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    role.setId(RM1_ID);
    service.addRole(role);
    hosts.get(0).addRole(role);

    role = new DbRole("rm2", YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    role.setId(RM2_ID);
    service.addRole(role);
    hosts.get(1).addRole(role);

    role = new DbRole("jhs", YarnServiceHandler.RoleNames.JOBHISTORY.name());
    role.setId(JHS_ID);
    service.addRole(role);
    hosts.get(3).addRole(role);
  }

  @Override
  protected void checkNormalSteps(SeqCmdWork seqCmdWork) {
    List<CmdStep> steps = seqCmdWork.getSteps();
    // Non-slave roles restart one per step in the order RM1, RM2, JHS, and all slave restarts
    // follow together in the fourth step, with no finally step.
    Assert.assertEquals(4, steps.size());
    checkExecRoleCmdWork(steps.get(0).getWork(), "Restart", RM1_ID);
    checkExecRoleCmdWork(steps.get(1).getWork(), "Restart", RM2_ID);
    checkExecRoleCmdWork(steps.get(2).getWork(), "Restart", JHS_ID);
    checkSlaveSteps(steps.get(3).getWork(), getNormalSlaveIds(), false);
    Assert.assertNull(seqCmdWork.getFinallyStep());
  }

  @Override
  protected void checkSlaveOnlySteps(SeqCmdWork seqCmdWork, boolean sleep) {
    List<CmdStep> steps = seqCmdWork.getSteps();
    // When only slaves restart, the single step holds the slave restarts and the sleep flag is
    // passed through to the slave check.
    Assert.assertEquals(1, steps.size());
    checkSlaveSteps(steps.get(0).getWork(), getNormalSlaveIds(), sleep);
    Assert.assertNull(seqCmdWork.getFinallyStep());
  }

  @Override
  protected List<String> getSlaveStepCmdNames() {
    return ImmutableList.of("Restart");
  }
}
