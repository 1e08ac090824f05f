/*
 * Reruns the Oozie rolling-restart tests as a rolling upgrade by adding an upgrade range to the
 * common arguments. The same five servers are used, but the step list gains a leading service
 * command, and stale-configuration restarts are expected to take the same two-part shape.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;

import java.util.List;

import org.junit.Assert;

public class OozieRollingUpgradeCommandTest
     extends OozieRollingRestartCommandTest {
  @Override
  protected void checkNormalSteps(SeqCmdWork seqCmdWork) {
    List<CmdStep> steps = seqCmdWork.getSteps();
    Assert.assertEquals(6, steps.size());

    // First should be InstallOozieShareLib with -skipShareLibUpdate
    ExecSvcCmdWork svcWork = (ExecSvcCmdWork) steps.get(0).getWork();
    Assert.assertEquals("InstallOozieShareLib", svcWork.getCmdName());
    Assert.assertTrue(svcWork.getArgs().getArgs().contains("-skipShareLibUpdate"));

    for (int i = 0; i < 5; i++) {
      // Restarts are shifted by one because step 0 is the share-lib install, so role i is checked
      // at step i + 1.
      checkExecRoleCmdWork(steps.get(i + 1).getWork(),
          "Restart", (long) i);
    }
    Assert.assertNull(seqCmdWork.getFinallyStep());
  }

  @Override
  protected RollingRestartCmdArgs makeCommonRRArgs() {
    RollingRestartCmdArgs rrArgs = super.makeCommonRRArgs();
    // The upgrade range from CDH 5.0.0 to 5.2.0 is the only change to the restart test's
    // arguments, and with it the expected steps start with InstallOozieShareLib.
    UpgradeRange ur = UpgradeRange.of(CdhReleases.CDH5_0_0, CdhReleases.CDH5_2_0);
    rrArgs.setUpgradeRange(ur);
    return rrArgs;
  }
  @Override
  protected void checkStepsForRestartStaleConfigsOnly(RollingRestartCmdArgs rollingArgs,
      long staleRoleId) {
    // The steps are the same as rolling upgrade: InstallOozieShareLib with
    // -skipShareLibUpdate + restart single server
    List<CmdStep> steps = GenericRollingRestartCommand
        .constructRollingRestartSteps(rollingSH, service, rollingArgs).getSteps();
    // With one stale role the sequence has two steps: the share-lib install, then a restart of
    // just that role.
    Assert.assertEquals(2, steps.size());
    // First should be InstallOozieShareLib with -skipShareLibUpdate
    ExecSvcCmdWork svcWork =  (ExecSvcCmdWork) steps.get(0).getWork();
    Assert.assertEquals("InstallOozieShareLib", svcWork.getCmdName());
    Assert.assertTrue(svcWork.getArgs().getArgs().contains("-skipShareLibUpdate"));
    // Second should be restart single server
    ExecRoleCmdWork roleWork = (ExecRoleCmdWork) steps.get(1).getWork();
    // The restart step must target the stale role by id, so its role getter is cast to the by-id
    // getter to read that id.
    Assert.assertEquals(staleRoleId, ((CmdWorkRoleGetterById) roleWork.
        getRoleGetter()).getRoleId());
  }
}
