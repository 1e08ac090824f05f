/*
 * Checks the step sequence that the generic rolling restart builds for an HBase service by filling
 * in the hooks of the shared rolling-restart test base. addNonSlaves places two masters, a REST
 * server and a Thrift server on the first three hosts of the base fixture. The check methods then
 * assert the expected order: non-slave restarts, balancer off, the slave rolling restart, and a
 * finally block that recommissions slaves and turns the balancer back on. The fields service,
 * hosts and rollingSH come from the base class and are shared by every hook.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractRollingRestartCommandTest;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test rolling restart for HBase.
 */
public class HbaseRollingRestartCommandTest
    extends AbstractRollingRestartCommandTest {
  /**
   * Each role type gets its own id range, so a failing assertion shows at once which role a step
   * targeted.
   */
  private static final long MASTER1_ID = 101L;
  private static final long MASTER2_ID = 102L;
  private static final long REST_ID = 201L;
  private static final long THRIFT_ID = 301L;

  /**
   * The handler is built on a mocked sdp at the lowest supported release and passed to the base
   * class as the service handler under test.
   */
  public HbaseRollingRestartCommandTest() {
    super(new HbaseServiceHandler(
        MockUtil.mockSdp(), CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE));
  }

  @Override
  protected void addNonSlaves() {
    // Only m1 is given configured status RUNNING, and m2 keeps its default. Every balancer step
    // asserted below targets MASTER1_ID, the one running master.
    DbRole role = new DbRole("m1", RoleNames.MASTER.name());
    role.setId(MASTER1_ID);
    role.setConfiguredStatusEnum(RoleState.RUNNING);
    service.addRole(role);
    // hosts.get(0) through hosts.get(2) require the base fixture to supply at least three hosts.
    hosts.get(0).addRole(role);

    role = new DbRole("m2", RoleNames.MASTER.name());
    role.setId(MASTER2_ID);
    service.addRole(role);
    hosts.get(1).addRole(role);

    role = new DbRole("rest1", RoleNames.HBASERESTSERVER.name());
    role.setId(REST_ID);
    service.addRole(role);
    hosts.get(1).addRole(role);

    role = new DbRole("thrift1", RoleNames.HBASETHRIFTSERVER.name());
    role.setId(THRIFT_ID);
    service.addRole(role);
    hosts.get(2).addRole(role);
  }

  @Override
  protected void checkNormalSteps(SeqCmdWork seqCmdWork) {
    List<CmdStep> steps = seqCmdWork.getSteps();
    // Four non-slave restarts, in the order the roles were added, then the balancer toggle, then
    // one step that wraps the whole slave restart.
    Assert.assertEquals(6, steps.size());

    // First step is restarting MASTER.
    checkExecRoleCmdWork(steps.get(0).getWork(), "Restart", MASTER1_ID);

    // Second step is restarting MASTER.
    checkExecRoleCmdWork(steps.get(1).getWork(), "Restart", MASTER2_ID);

    // Third step is restarting RESTSERVER.
    checkExecRoleCmdWork(steps.get(2).getWork(), "Restart", REST_ID);

    // 4th step is restarting THRIFTSERVER.
    checkExecRoleCmdWork(steps.get(3).getWork(), "Restart", THRIFT_ID);

    // 5th step is turning off master balancer.
    checkExecRoleCmdWork(
        steps.get(4).getWork(), "ToggleBalancer", MASTER1_ID,
        ImmutableList.of("false"));

    // 6th step is rolling restart of slaves.
    checkSlaveSteps(steps.get(5).getWork(), getNormalSlaveIds(), false);

    // Check finally.
    CmdStep finallyStep = seqCmdWork.getFinallyStep();
    // The finally work must be a SeqCmdWork or this cast fails. Recommission gets getSlaveIds(),
    // the full slave set, while the restart step gets only getNormalSlaveIds().
    SeqCmdWork finallyWorks = (SeqCmdWork) finallyStep.getWork();
    Assert.assertEquals(2, finallyWorks.getSteps().size());

    checkExecSvcCmdWork(
        finallyWorks.getSteps().get(0).getWork(),
        "HbaseRecommission", getSlaveIds());
    checkExecRoleCmdWork(
        finallyWorks.getSteps().get(1).getWork(), "ToggleBalancer", MASTER1_ID,
        ImmutableList.of("true"));
  }

  @Override
  protected void checkSlaveOnlySteps(SeqCmdWork seqCmdWork,
      boolean sleep) {
    List<CmdStep> steps = seqCmdWork.getSteps();
    // With only slaves selected, no non-slave restart steps come before the balancer toggle.
    Assert.assertEquals(2, steps.size());

    // First step is turning off master balancer.
    checkExecRoleCmdWork(
        steps.get(0).getWork(), "ToggleBalancer", MASTER1_ID,
        ImmutableList.of("false"));

    // Second step is the normal slave rolling restart steps.
    checkSlaveSteps(steps.get(1).getWork(), getNormalSlaveIds(),
        sleep);

    // Check finally.
    CmdStep finallyStep = seqCmdWork.getFinallyStep();
    // The finally block is the same as on the normal path: recommission all slaves, then turn the
    // balancer back on.
    SeqCmdWork finallyWorks = (SeqCmdWork) finallyStep.getWork();
    Assert.assertEquals(2, finallyWorks.getSteps().size());

    checkExecSvcCmdWork(
        finallyWorks.getSteps().get(0).getWork(),
        "HbaseRecommission", getSlaveIds());
    checkExecRoleCmdWork(
        finallyWorks.getSteps().get(1).getWork(), "ToggleBalancer", MASTER1_ID,
        ImmutableList.of("true"));
  }

  @Test
  public void testWithoutSlaves() {
    // Only non-slave types are selected, so no region server is restarted.
    Set<String> roleTypes = Sets.newHashSet();
    roleTypes.add(RoleNames.MASTER.name());
    roleTypes.add(RoleNames.HBASERESTSERVER.name());
    roleTypes.add(RoleNames.HBASETHRIFTSERVER.name());

    RollingRestartCmdArgs rollingArgs = new RollingRestartCmdArgs();
    rollingArgs.setRestartRoleTypes(roleTypes);
    SeqCmdWork seq =
        GenericRollingRestartCommand.constructRollingRestartSteps(
            rollingSH, service, rollingArgs);

    List<CmdStep> steps = seq.getSteps();
    // With no slave step there is no balancer toggle, so only the four restarts remain, and the
    // null finally step below confirms nothing is left to undo.
    Assert.assertEquals(4, steps.size());

    checkExecRoleCmdWork(steps.get(0).getWork(), "Restart", MASTER1_ID);
    checkExecRoleCmdWork(steps.get(1).getWork(), "Restart", MASTER2_ID);
    checkExecRoleCmdWork(steps.get(2).getWork(), "Restart", REST_ID);
    checkExecRoleCmdWork(steps.get(3).getWork(), "Restart", THRIFT_ID);
    Assert.assertNull(seq.getFinallyStep());
  }

  @Override
  protected long getRoleForStaleConfigsTest() {
    // The running master m1 is the role the base stale-configs test works on.
    return MASTER1_ID;
  }

  @Override
  protected List<String> getSlaveStepCmdNames() {
    // These are the per-slave command names in order. With the default config the reload step is
    // included.
    return ImmutableList.of(
        "HbaseDecommission", "HbaseRecommission", "Start", "HbaseReload");
  }
}
