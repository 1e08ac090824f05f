/*
 * Checks how the ordered YARN start and stop commands build their work, using plain Mockito mocks
 * instead of a mock cluster. Each ordered command wraps a generic start or stop command and a
 * mocked service handler. Its constructWork splits the target roles into ResourceManagers, taken
 * from getResourceManagers, and all other roles. It then returns a SeqCmdWork with one
 * ExecSvcCmdWork step per non-empty group. On start the other roles come first and the
 * ResourceManager last; on stop the order is reversed. Roles are stubbed STOPPED for start tests
 * and RUNNING for stop tests.
 */
package com.wellerix.cmf.service.yarn;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import org.junit.Before;
import org.junit.Test;

public class YarnOrderedStartStopCommandTest {
  private YarnServiceHandler sh;
  private DbService yarn;

  private AbstractBringUpBringDownCommands.GenericBringUpServiceCommand startCH;
  private AbstractBringUpBringDownCommands.GenericBringDownServiceCommand stopCH;

  // Resource Manager and other roles
  private DbRole rm, nonRm;

  private YarnBringUpBringDownCommands.YarnOrderedStartCommand yarnStartCH;
  private YarnBringUpBringDownCommands.YarnOrderedStopCommand yarnStopCH;

  /**
   * The service id and the ResourceManager role id are both 1. They never clash because one is
   * compared with getServiceId and the other with the target role ids.
   */
  private static final Long S_ID = 1L;
  private static final Long RM_ID = 1L;
  private static final Long NON_RM_ID = 2L;

  @Before
  public void setup() {
    sh = mock(YarnServiceHandler.class);
    yarn = mock(DbService.class);
    when(yarn.getId()).thenReturn(S_ID);

    // Commands
    startCH = mock(AbstractBringUpBringDownCommands.GenericBringUpServiceCommand.class);
    // The stubbed names are what the produced ExecSvcCmdWork steps must carry as their command
    // name, as checked in checkExecSvcCmdWork.
    when(startCH.getName()).thenReturn("Start");
    stopCH = mock(AbstractBringUpBringDownCommands.GenericBringDownServiceCommand.class);
    when(stopCH.getName()).thenReturn("Stop");

    // Mock Roles
    rm = mock(DbRole.class);
    when(rm.getId()).thenReturn(RM_ID);
    nonRm = mock(DbRole.class);
    when(nonRm.getId()).thenReturn(NON_RM_ID);
    // Only rm is reported as a ResourceManager, so nonRm falls into the other-roles group purely
    // because of this stub.
    when(sh.getResourceManagers(yarn)).thenReturn(ImmutableSet.of(rm));

    yarnStartCH = new YarnBringUpBringDownCommands.YarnOrderedStartCommand(
        sh,
        startCH,
        mock(ServiceDataProvider.class));
    yarnStopCH = new YarnBringUpBringDownCommands.YarnOrderedStopCommand(
        sh,
        stopCH,
        mock(ServiceDataProvider.class));
  }

  @Test
  public void testStartConstructWorkBothRmNonRm() {
    when(nonRm.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(rm.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    // args is kept in a variable so that, after constructWork, the test can confirm its
    // targetRoles set was not modified.
    SvcCmdArgs args = SvcCmdArgs.ofRoles(rm, nonRm);
    // Expects two steps: nonRm Start first, then rm Start.
    checkConstructedWork(
        yarnStartCH.constructWork(yarn, args),
        true,
        true,
        true);
    // The caller's target roles are left as they were.
    assertEquals(ImmutableSet.of(rm, nonRm), args.targetRoles);
  }

  @Test
  public void testStartConstructWorkOnlyRm() {
    when(rm.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    // With one group there is one step, so getFirst and getLast in the helper return the same step
    // and the order check is trivially true.
    checkConstructedWork(
        yarnStartCH.constructWork(yarn, SvcCmdArgs.ofRoles(rm)),
        true,
        false,
        true);
  }

  @Test
  public void testStartConstructWorkOnlyNonRm() {
    when(nonRm.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    checkConstructedWork(
        yarnStartCH.constructWork(yarn, SvcCmdArgs.ofRoles(nonRm)),
        false,
        true,
        true);
  }

  @Test
  public void testStopConstructWorkBothRmNonRm() {
    when(nonRm.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(rm.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    // Expects two steps with the order reversed from start: rm Stop first, then nonRm Stop.
    checkConstructedWork(
        yarnStopCH.constructWork(yarn, SvcCmdArgs.ofRoles(rm, nonRm)),
        true,
        true,
        false);
  }

  @Test
  public void testStopConstructWorkOnlyRm() {
    when(rm.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    checkConstructedWork(
        yarnStopCH.constructWork(yarn, SvcCmdArgs.ofRoles(rm)),
        true,
        false,
        false);
  }

  @Test
  public void testStopConstructWorkOnlyNonRm() {
    when(nonRm.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    checkConstructedWork(
        yarnStopCH.constructWork(yarn, SvcCmdArgs.ofRoles(nonRm)),
        false,
        true,
        false);
  }

  /**
   * The expected step count equals the number of groups present, from 0 to 2. For example, start
   * with both roles expects [nonRm Start, rm Start]; stop with both expects [rm Stop, nonRm Stop].
   */
  private void checkConstructedWork(
      CmdWork work,
      boolean rmPresent,
      boolean nonRmPresent,
      boolean start) {
    int expectedSteps = 0;
    if (rmPresent) {
      expectedSteps++;
    }
    if (nonRmPresent) {
      expectedSteps++;
    }

    // The cast fails with ClassCastException if constructWork returns anything other than a
    // sequential work.
    SeqCmdWork seq = (SeqCmdWork) work;
    assertEquals(expectedSteps, seq.getSteps().size());

    if (nonRmPresent) {
      // getFirst has a null default, but it is only reached when a group is present, so at least
      // one step exists and the default is never used.
      CmdStep stepToCheck = start
          ? Iterables.getFirst(seq.getSteps(), null)
          : Iterables.getLast(seq.getSteps());
      checkExecSvcCmdWork(
          stepToCheck,
          NON_RM_ID,
          start ? "Start" : "Stop");
    }

    if (rmPresent) {
      CmdStep stepToCheck = start
          ? Iterables.getLast(seq.getSteps())
          : Iterables.getFirst(seq.getSteps(), null);
      checkExecSvcCmdWork(
          stepToCheck,
          RM_ID,
          start ? "Start" : "Stop");
    }
  }

  /**
   * Each step must wrap an ExecSvcCmdWork for the service with id S_ID, carrying exactly one
   * target role. getOnlyElement throws if the step targets zero roles or several.
   */
  private void checkExecSvcCmdWork(CmdStep step, Long roleId, String expectedCmdName) {
    ExecSvcCmdWork work = (ExecSvcCmdWork) step.getWork();
    assertEquals(S_ID, work.getServiceId());
    assertEquals(expectedCmdName, work.getCmdName());
    assertEquals(roleId, Iterables.getOnlyElement(work.getTargetRoleIds()));
  }
}
