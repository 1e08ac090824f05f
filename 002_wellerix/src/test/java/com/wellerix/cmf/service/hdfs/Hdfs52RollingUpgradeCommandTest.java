/*
 * Reruns the HDFS 5 rolling restart tests with an upgrade range from CDH5_0_0 to CDH5_2_0 added to
 * the arguments, expecting 16 normal steps. For the stale-configs-only case, it builds the steps
 * without running them and asserts their shape. First comes a sequence of an upgrade-prepare work
 * followed by a set-config work. Then come a Restart and a NamenodeRpcWait, both aimed at the
 * stale role by its id.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;

import java.util.List;

import org.junit.Assert;

public class Hdfs52RollingUpgradeCommandTest extends Hdfs5RollingRestartCommandTest {

  @Override
  protected int getNormalStepCount() {
    return 16;
  }

  @Override
  protected RollingRestartCmdArgs makeCommonRRArgs() {
    // The base arguments are built first and then given the upgrade range, so every inherited test
    // runs as an upgrade.
    RollingRestartCmdArgs rrArgs = super.makeCommonRRArgs();
    UpgradeRange ur = UpgradeRange.of(CdhReleases.CDH5_0_0, CdhReleases.CDH5_2_0);
    rrArgs.setUpgradeRange(ur);
    return rrArgs;
  }

  /**
   * Expects a first sequence with the prepare and set-config steps, followed by
   * the restart and the RPC wait of the stale role.
   */
  @Override
  protected void checkStepsForRestartStaleConfigsOnly(RollingRestartCmdArgs rollingArgs,
      long staleRoleId) {
    // Only constructs the step tree; nothing is executed here.
    List<CmdStep> steps = GenericRollingRestartCommand.constructRollingRestartSteps(rollingSH, service, rollingArgs).getSteps();

    Assert.assertEquals(3, steps.size());

    // These casts throw ClassCastException if a step's work has another type, which also fails the
    // test.
    SeqCmdWork seq = (SeqCmdWork)steps.get(0).getWork();
    Assert.assertEquals(2, seq.getSteps().size());
    Assert.assertTrue(seq.getSteps().get(0).getWork()
        instanceof HdfsRollingUpgradeCmdWorks.HdfsRollingUpgradePrepareCmdWork);
    Assert.assertTrue(seq.getSteps().get(1).getWork() instanceof SetConfigCmdWork);

    ExecRoleCmdWork roleWork = (ExecRoleCmdWork)steps.get(1).getWork();
    // Both role works must select the stale role through an id-based getter. A different getter
    // type fails at the cast.
    Assert.assertEquals(staleRoleId,
        ((CmdWorkRoleGetterById)roleWork.getRoleGetter()).getRoleId());
    Assert.assertEquals("Restart", roleWork.getCmdName());

    roleWork = (ExecRoleCmdWork)steps.get(2).getWork();
    Assert.assertEquals(staleRoleId,
        ((CmdWorkRoleGetterById)roleWork.getRoleGetter()).getRoleId());
    Assert.assertEquals("NamenodeRpcWait", roleWork.getCmdName());
  }
}
