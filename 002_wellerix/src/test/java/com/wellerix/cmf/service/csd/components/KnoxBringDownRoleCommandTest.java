/*
 * Checks how Knox role and service commands assemble their work. Two tests drive
 * KnoxBringDownRoleCommand with the service config KNOX_AUTORESTART_ON_STOP set to "false" or
 * "true". They check whether a plain bring-down work comes back, or a two-step sequence ending in
 * a Start command. Two more tests use the private helpers to build generic restart commands for a
 * KNOX service from mocks. They check that the second step of the resulting sequence is marked to
 * be skipped if unavailable. Apart from the inherited sdp, each test builds its own mocks.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.GenericBringDownRoleCommand;
import com.wellerix.cmf.service.GenericBringUpRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class KnoxBringDownRoleCommandTest extends MockBaseTest {

  /**
   * Builds a generic service restart for one mocked KNOX service (id 1), whose handler maps the
   * STOP and START purposes to commands named "Stop" and "Start", and passes a single role in the
   * given configured state. Returns the steps of the resulting sequence; the cast throws
   * ClassCastException, failing the calling test, if constructWork returns anything other than
   * SeqCmdWork.
   */
  private List<CmdStep> getRestartServiceSteps(RoleState roleState) {
    DbRole role = mock(DbRole.class);
    when(role.getConfiguredStatusEnum()).thenReturn(roleState);
    when(role.getId()).thenReturn(1L);

    ServiceHandler handler = mock(ServiceHandler.class);
    ServiceCommandHandler stop = mock(ServiceCommandHandler.class);
    when(stop.getName()).thenReturn("Stop");
    when(handler.getServiceCommand(CommandPurpose.STOP)).thenReturn(stop);

    ServiceCommandHandler start = mock(ServiceCommandHandler.class);
    when(start.getName()).thenReturn("Start");
    when(handler.getServiceCommand(CommandPurpose.START)).thenReturn(start);

    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn("KNOX");
    when(service.getId()).thenReturn(1L);

    AbstractRestartCommands.GenericRestartServiceCommand command =
        new AbstractRestartCommands.GenericRestartServiceCommand(
            handler, mock(ServiceDataProvider.class));
    return ((SeqCmdWork)command.constructWork(service, SvcCmdArgs.of(ImmutableSet.of(role)))).getSteps();
  }

  /**
   * Role-level counterpart: the role points at a KNOX service (id 1), the bring-down and bring-up
   * commands are mocks named "Stop" and "Start", and the steps come straight from constructWork
   * with empty arguments.
   */
  private List<CmdStep> getRestartRoleSteps(RoleState roleState) {
    DbRole role = mock(DbRole.class);
    when(role.getConfiguredStatusEnum()).thenReturn(roleState);
    when(role.getId()).thenReturn(1L);

    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn("KNOX");
    when(service.getId()).thenReturn(1L);
    when(role.getService()).thenReturn(service);

    RoleCommandHandler  bringDown = mock(RoleCommandHandler.class);
    when(bringDown.getName()).thenReturn("Stop");

    GenericBringUpRoleCommand bringUp = mock(GenericBringUpRoleCommand.class);
    when(bringUp.getName()).thenReturn("Start");

    AbstractRestartCommands.GenericRestartRoleCommand command =
        new AbstractRestartCommands.GenericRestartRoleCommand(mock(DaemonRoleHandler.class), bringDown, bringUp, mock(ServiceDataProvider.class));
    return (command.constructWork(role, BasicCmdArgs.of()).getSteps());
  }

  @Test
  public void testConstructWorkStopAllowed() {
    DynamicDaemonRoleHandler dh = mock(DynamicDaemonRoleHandler.class);
    DbService service = mock(DbService.class);
    when(service.getName()).thenReturn("knox");
    when(service.getServiceType()).thenReturn("KNOX");
    DbRole role = mock(DbRole.class);
    when(role.getService()).thenReturn(service);
    // Autorestart disabled: the command is expected to return the bare bring-down work rather than
    // a sequence.
    when(service.getConfigValue(
        FirstPartyCsdServiceTypes.RoleTypes.KNOX_AUTORESTART_ON_STOP.getTemplateName()))
        .thenReturn("false");

    KnoxBringDownRoleCommand command = new KnoxBringDownRoleCommand(dh, sdp);
    CmdWork cmdWork = command.constructWork(role, BasicCmdArgs.of());
    Assert.assertTrue(cmdWork instanceof GenericBringDownRoleCommand.RoleBringDownCmdWork);
    // verify without a count means exactly one read of the setting, so the decision has to come
    // from the service config.
    Mockito.verify(service).getConfigValue(
        FirstPartyCsdServiceTypes.RoleTypes.KNOX_AUTORESTART_ON_STOP.getTemplateName());
  }

  @Test
  public void testConstructWorkStopNotAllowed() {
    DynamicDaemonRoleHandler dh = mock(DynamicDaemonRoleHandler.class);
    DbService service = mock(DbService.class);
    when(service.getName()).thenReturn("knox");
    when(service.getServiceType()).thenReturn("KNOX");
    DbRole role = mock(DbRole.class);
    when(role.getService()).thenReturn(service);
    // With autorestart enabled, a stop is expected to become a stop followed by a start.
    when(service.getConfigValue(
        FirstPartyCsdServiceTypes.RoleTypes.KNOX_AUTORESTART_ON_STOP.getTemplateName()))
        .thenReturn("true");

    KnoxBringDownRoleCommand command = new KnoxBringDownRoleCommand(dh, sdp);
    CmdWork cmdWork = command.constructWork(role, BasicCmdArgs.of());
    Assert.assertTrue(cmdWork instanceof SeqCmdWork);
    Assert.assertEquals(2, ((SeqCmdWork)cmdWork).getSteps().size());
    List<CmdStep> steps = ((SeqCmdWork) cmdWork).getSteps();
    // Step order matters: index 0 must be the bring-down work and index 1 an ExecRoleCmdWork whose
    // command name is "Start".
    Assert.assertTrue(steps.get(0).getWork() instanceof GenericBringDownRoleCommand.RoleBringDownCmdWork);
    Assert.assertTrue(steps.get(1).getWork() instanceof ExecRoleCmdWork);
    Assert.assertEquals("Start", ((ExecRoleCmdWork)steps.get(1).getWork()).getCmdName());

    Mockito.verify(service).getConfigValue(
        FirstPartyCsdServiceTypes.RoleTypes.KNOX_AUTORESTART_ON_STOP.getTemplateName());
  }

  @Test
  public void testRestartServiceConstructWork() {
    // Only the RUNNING state is exercised; of the two steps, the second one must have
    // skipIfUnavailable set.
    List<CmdStep> actualSteps = getRestartServiceSteps(RoleState.RUNNING);
    assertEquals(2, actualSteps.size());
     ExecSvcCmdWork cmdWork = (ExecSvcCmdWork) actualSteps.get(1).getWork();
     assertTrue(cmdWork.getSkipIfUnavailable());
   }

  @Test
  public void testRestartRoleConstructWork() {
    // Same check at role level, where the second step is an ExecRoleCmdWork instead of an
    // ExecSvcCmdWork.
    List<CmdStep> actualSteps = getRestartRoleSteps(RoleState.RUNNING);
    assertEquals(2, actualSteps.size());
    ExecRoleCmdWork cmdWork = (ExecRoleCmdWork) actualSteps.get(1).getWork();
    assertTrue(cmdWork.getSkipIfUnavailable());
  }
}
