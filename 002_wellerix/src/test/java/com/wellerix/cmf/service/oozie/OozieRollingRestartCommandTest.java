/*
 * Plugs Oozie into the shared rolling-restart test. Five Oozie server roles are registered as
 * non-slave roles, one per host, and a rolling restart is expected to restart each of them in turn
 * with no slave phase.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractRollingRestartCommandTest;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Assert;

public class OozieRollingRestartCommandTest
    extends AbstractRollingRestartCommandTest {

  public OozieRollingRestartCommandTest() {
    super(new OozieServiceHandler(MockUtil.mockSdp(), CdhReleases.CDH5_0_0));
  }

  @Override
  protected void addNonSlaves() {
    // Role i gets id i and host i, so hosts must hold at least five entries; the id is what the
    // step check below matches.
    for (int i = 0; i < 5; i++) {
      DbRole role = new DbRole("os" + i,
          OozieServiceHandler.RoleNames.OOZIE_SERVER.name());
      role.setId((long) i);
      service.addRole(role);
      hosts.get(i).addRole(role);
    }
  }

  @Override
  protected void checkNormalSteps(SeqCmdWork seqCmdWork) {
    List<CmdStep> steps = seqCmdWork.getSteps();
    Assert.assertEquals(5, steps.size());
    for (int i = 0; i < 5; i++) {
      checkExecRoleCmdWork(steps.get(i).getWork(),
          "Restart", (long) i);
    }
    Assert.assertNull(seqCmdWork.getFinallyStep());
  }

  @Override
  protected List<String> getSlaveStepCmdNames() {
    // No slave step names are given, which matches the empty slave-only check below.
    return null;
  }

  @Override
  protected void checkSlaveOnlySteps(SeqCmdWork seqCmdWork, boolean sleep) {
  }

  @Override
  protected long getRoleForStaleConfigsTest() {
    return Iterables.getFirst(service.getRoles(), null).getId();
  }

}
