/*
 * Checks that the generic restart commands build the expected sequence of steps. For a service,
 * mocked handlers supply stop and start commands named fooStop and fooStart, and the roles'
 * configured states decide whether a stop step appears. For a role, mocked stop and start role
 * commands are combined. The built steps are checked for count, order, service or role id, command
 * name and arguments.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class AbstractRestartCommandsTest {

  /**
   * Builds two mock roles with ids 1 and 2 in the given states and a service with id 1, then
   * returns the steps of the restart work built for both roles.
   */
  private List<CmdStep> getSteps(RoleState r1State, RoleState r2State) {
    DbRole r1 = mock(DbRole.class);
    when(r1.getConfiguredStatusEnum()).thenReturn(r1State);
    when(r1.getId()).thenReturn(1L);

    DbRole r2 = mock(DbRole.class);
    when(r2.getConfiguredStatusEnum()).thenReturn(r2State);
    when(r2.getId()).thenReturn(2L);

    ServiceHandler sh = mock(ServiceHandler.class);
    ServiceCommandHandler stop = mock(ServiceCommandHandler.class);
    when(stop.getName()).thenReturn("fooStop");
    when(sh.getServiceCommand(CommandPurpose.STOP)).thenReturn(stop);

    ServiceCommandHandler start = mock(ServiceCommandHandler.class);
    when(start.getName()).thenReturn("fooStart");
    when(sh.getServiceCommand(CommandPurpose.START)).thenReturn(start);

    DbService s = mock(DbService.class);
    when(s.getId()).thenReturn(1L);

    AbstractRestartCommands.GenericRestartServiceCommand ch =
      new AbstractRestartCommands.GenericRestartServiceCommand(sh,
      mock(ServiceDataProvider.class));
    return ((SeqCmdWork) ch.constructWork(s,
      SvcCmdArgs.of(new ImmutableSet.Builder<DbRole>().add(r1).add(r2).build()))).getSteps();
  }

  @Test
  public void testServiceRestartSteps() {
    // One role is running, so the steps are stop then start, each aimed at both roles.
    List<CmdStep> actualSteps = getSteps(RoleState.RUNNING, RoleState.STOPPED);

    assertEquals(2, actualSteps.size());
    // Stop step
    checkSvcCmdWork(actualSteps.get(0), 1L,
        ImmutableSet.of(1L, 2L), "fooStop");
    // Start step
    checkSvcCmdWork(actualSteps.get(1), 1L,
        ImmutableSet.of(1L, 2L), "fooStart");
  }

  @Test
  public void testStepsWithServiceStopped() {
    // With every role stopped the stop step is left out and only start remains.
    List<CmdStep> actualSteps = getSteps(RoleState.STOPPED, RoleState.STOPPED);
    assertEquals(1, actualSteps.size());
    checkSvcCmdWork(actualSteps.get(0), 1L,
        ImmutableSet.of(1L, 2L), "fooStart");
  }

  private void checkSvcCmdWork(CmdStep step, Long serviceId, Set<Long> expectedRoleIds,
  String cmdName) {
    ExecSvcCmdWork scw = (ExecSvcCmdWork) step.getWork();
    assertEquals(serviceId, scw.getServiceId());
    // Copied into a HashSet so the order of target ids does not matter.
    assertEquals(expectedRoleIds, Sets.newHashSet(scw.getTargetRoleIds()));
    assertEquals(cmdName, scw.getCmdName());
  }

  @Test
  public void testRoleRestartCmdArgs() {
    GenericBringDownRoleCommand down = mock(GenericBringDownRoleCommand.class);
    when(down.checkAvailabilityImpl(any(DbRole.class))).thenReturn(null);
    when(down.getName()).thenReturn("Stop");
    GenericBringUpRoleCommand up = mock(GenericBringUpRoleCommand.class);
    when(up.getName()).thenReturn("Start");
    AbstractRestartCommands.GenericRestartRoleCommand cmd =
      new AbstractRestartCommands.GenericRestartRoleCommand(
      mock(DaemonRoleHandler.class), down, up, mock(ServiceDataProvider.class));
    DbRole r = mock(DbRole.class);
    when(r.getId()).thenReturn(1L);
    // "blah" goes only to the start step; the stop step gets empty arguments.
    SeqCmdWork seq = cmd.constructWork(r, BasicCmdArgs.of("blah"));
    assertEquals(2, seq.getSteps().size());
    checkRoleCmdWork(seq.getSteps().get(0), 1L, BasicCmdArgs.of(), "Stop");
    checkRoleCmdWork(seq.getSteps().get(1), 1L, BasicCmdArgs.of("blah"), "Start");
  }

  private void checkRoleCmdWork(CmdStep step, long roleId, CmdArgs expectedArgs, String cmdName) {
    ExecRoleCmdWork scw = (ExecRoleCmdWork) step.getWork();
    // The role getter is expected to look the role up by id, here 1.
    assertEquals(roleId, ((CmdWorkRoleGetterById) scw.getRoleGetter()).getRoleId());
    assertEquals(cmdName, scw.getCmdName());
    assertEquals(expectedArgs, scw.getCmdArgs());
  }
}
