/*
 * Runs the shared rolling-restart test with the Flume service handler. The cluster's non-slave
 * roles are five Flume agents, one per host. A normal rolling restart is expected to restart each
 * agent in turn. Since no slave roles are added, the slave-only checks do nothing.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractRollingRestartCommandTest;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Assert;

public class FlumeRollingRestartCommandTest extends
    AbstractRollingRestartCommandTest {

  public FlumeRollingRestartCommandTest() {
    super(new FlumeServiceHandler(MockUtil.mockSdp(),
    CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE));
  }

  @Override
  protected void addNonSlaves() {
    // Uses hosts 0 to 4, so the base test must provide at least five hosts; role ids equal the
    // loop index.
    for (int i = 0; i < 5; i++) {
      DbRole role = new DbRole("agent" + i,
          FlumeServiceHandler.RoleNames.AGENT.name());
      role.setId((long) i);
      service.addRole(role);
      hosts.get(i).addRole(role);
    }
  }

  @Override
  protected void checkNormalSteps(SeqCmdWork seqCmdWork) {
    List<CmdStep> steps = seqCmdWork.getSteps();
    // One restart step for each agent, in the order the roles were added, with no finally step.
    Assert.assertEquals(5l, steps.size());
    for (int i = 0; i < 5; i++) {
      checkExecRoleCmdWork(steps.get(i).getWork(), "Restart", (long) i);
    }
    Assert.assertNull(seqCmdWork.getFinallyStep());
  }

  @Override
  protected void checkSlaveOnlySteps(SeqCmdWork seqCmdWork, boolean sleep) {
    // no obvious slaves. We do not add HDFS.
  }

  @Override
  protected long getRoleForStaleConfigsTest() {
    // Relies on addNonSlaves having added at least one role.
    return Iterables.getFirst(service.getRoles(), null).getId();
  }

  @Override
  protected List<String> getSlaveStepCmdNames() {
    return null; // no obvious slaves. We do not add HDFS.
  }
}
