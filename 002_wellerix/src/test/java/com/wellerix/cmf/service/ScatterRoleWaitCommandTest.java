/*
 * Checks the shape of the work tree ScatterRoleWaitCommand.constructWork builds, using only mocks
 * and no database. The expected tree is a sequence of two steps. The first is a polling wait
 * around a scatter of per-role waits for WAIT_CMDS, and the second is a scatter that runs RUN_CMD
 * with ARGS on each role. Both scatters hold the roles in order, id 1 then id 2.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.ScatterRoleWaitCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.PollingWaitCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ScatterRoleWaitCommandTest {

  private static final String RUN_CMD = "cmdToRun";
  private static final List<String> WAIT_CMDS = ImmutableList.of("wait1", "wait2");
  private static final List<String> ARGS = ImmutableList.of("foo");

  @Test
  public void testConstructWork() {
    DbService svc = Mockito.mock(DbService.class);

    DbRole r1 = Mockito.mock(DbRole.class);
    // Only getId is stubbed; the built works refer to roles by id, as the helpers check.
    Mockito.when(r1.getId()).thenReturn(1L);
    DbRole r2 = Mockito.mock(DbRole.class);
    Mockito.when(r2.getId()).thenReturn(2L);

    // Guava's ImmutableSet iterates in insertion order, which the index-based checks below rely
    // on: index 0 is role 1, index 1 is role 2.
    ScatterRoleWaitCmdArgs args = ScatterRoleWaitCmdArgs.of(RUN_CMD, WAIT_CMDS, ARGS,
        ImmutableSet.of(r1, r2));

    ScatterRoleWaitCommand cmd = new ScatterRoleWaitCommand(Mockito.mock(ServiceHandler.class),
        Mockito.mock(ServiceDataProvider.class));

    SeqCmdWork seq = (SeqCmdWork) cmd.constructWork(svc, args);

    Assert.assertEquals(2, seq.getSteps().size());
    // Step 0 must be the wait, so no command runs until the wait step completes.
    PollingWaitCmdWork pollWait = (PollingWaitCmdWork) (seq.getSteps().get(0)).getWork();
    ScatterCmdWork waitWorks = (ScatterCmdWork) pollWait.getWork();

    Assert.assertEquals(2, waitWorks.getWorks().size());
    checkWaitWork(waitWorks.getWorks().get(0), 1L);
    checkWaitWork(waitWorks.getWorks().get(1), 2L);

    // Step 1 runs the command on each role.
    ScatterCmdWork cmdWorks = (ScatterCmdWork) (seq.getSteps().get(1)).getWork();
    Assert.assertEquals(2, cmdWorks.getWorks().size());
    checkExecWork(cmdWorks.getWorks().get(0), 1L);
    checkExecWork(cmdWorks.getWorks().get(1), 2L);
  }

  /**
   * Each wait work holds the full list of command names to wait for and the id of its role.
   */
  private void checkWaitWork(CmdWork work, long roleId) {
    RoleCommandWaitCmdWork waitWork = (RoleCommandWaitCmdWork) work;
    Assert.assertEquals(WAIT_CMDS, waitWork.getCmdsToWaitFor());
    Assert.assertEquals(roleId, waitWork.getRoleId().longValue());
  }

  private void checkExecWork(CmdWork work, long roleId) {
    ExecRoleCmdWork execWork = (ExecRoleCmdWork) work;
    Assert.assertEquals(RUN_CMD, execWork.getCmdName());
    Assert.assertEquals(ARGS, execWork.getCmdArgs().getArgs());
    // The exec work reaches its role through a getter keyed by role id, whose id must match.
    CmdWorkRoleGetterById roleGetter = (CmdWorkRoleGetterById) execWork.getRoleGetter();
    Assert.assertEquals(roleId, roleGetter.getRoleId());
  }

}
