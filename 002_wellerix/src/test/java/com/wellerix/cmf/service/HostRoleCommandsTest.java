/*
 * Tests the host-scoped decommission, recommission, start-roles and stop-roles commands. Each must
 * copy its named global command's name, display name, help and event code, and executing it on a
 * host must ask the registry to run that global command with just the host's name. A spied
 * registry, with executeGlobalCommand stubbed to return null, records those calls, and a mocked
 * data provider hands the spy to each command. The tests also move a host through decommissioning
 * states and role states to check when each command is available.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.HostsCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for the host-level commands implemented by
 * {@link HostRoleCommands}.
 */
public class HostRoleCommandsTest extends BaseTest {

  /**
   * These mocks are passed to update and abort only to show that both calls throw
   * CommandException.
   */
  private static final CmfEntityManager CMF_EM =
      mock(CmfEntityManager.class);
  private static final DbCommand DUMMY_CMD = mock(DbCommand.class);

  private static ServiceDataProvider mockSdp;
  private static ServiceHandlerRegistry spyShr;

  @BeforeClass
  public static void setupMocks() {
    mockSdp = mock(ServiceDataProvider.class);
    // The spy keeps the registry's real global commands for the name checks, while doReturn keeps
    // executeGlobalCommand from running anything; doReturn is used because when(spy.call()) would
    // run the real method while stubbing.
    spyShr = spy(shr);
    doReturn(null).
        when(spyShr).executeGlobalCommand(any(String.class), any(CmdArgs.class));
    when(mockSdp.getServiceHandlerRegistry()).thenReturn(spyShr);
  }

  @Test
  public void testHostDecommissionCommand() {

    DbHost h = new DbHost("h", "h", "1.1.1.1", "/default");
    HostRoleCommands.HostDecommissionCommand hostCh =
        new HostRoleCommands.HostDecommissionCommand(null, mockSdp);

    // Basic delegation
    checkDelegation(hostCh, shr.getGlobalCommand("HostsDecommission"), h);

    assertTrue(hostCh.isAvailable(h));

    // Decommission is available only before decommissioning starts.
    h.startDecommissioning();
    assertFalse(hostCh.isAvailable(h));

    h.finishDecommissioning();
    assertFalse(hostCh.isAvailable(h));

  }

  @Test
  public void testHostRecommissionCommand() {

    DbHost h = new DbHost("h", "h", "1.1.1.1", "/default");
    HostRoleCommands.HostRecommissionCommand hostCh =
        new HostRoleCommands.HostRecommissionCommand(null, mockSdp);

    // Basic delegation
    checkDelegation(hostCh, shr.getGlobalCommand("HostsRecommission"), h);

    // Recommission is the reverse: it is available only once decommissioning has finished.
    assertFalse(hostCh.isAvailable(h));

    h.startDecommissioning();
    assertFalse(hostCh.isAvailable(h));

    h.finishDecommissioning();
    assertTrue(hostCh.isAvailable(h));

  }

  @Test
  public void testHostStartRolesCommand() {
    testHostsBringUpDownCommand(
        new HostRoleCommands.HostStartRolesCommand(null, mockSdp),
        shr.getGlobalCommand("HostsBringUp"), RoleState.STOPPED, true);
  }

  @Test
  public void testHostStopRolesCommand() {
    testHostsBringUpDownCommand(
        new HostRoleCommands.HostStopRolesCommand(null, mockSdp),
        shr.getGlobalCommand("HostsBringDown"), RoleState.RUNNING, false);
  }

  private void testHostsBringUpDownCommand(
      AbstractHostCommand<?> hostCh, GlobalCommandHandler<?> globalCh,
      RoleState availabilityState,
      boolean testUnavailabilityUnderDecommissioning) {

    DbHost h = new DbHost("h", "h", "1.1.1.1", "/default");

    // Basic delegation, checked before any roles were assigned
    assertFalse(hostCh.isAvailable(h));
    // The host has no roles yet, which is why the assertion above expects unavailability.
    checkDelegation(hostCh, globalCh, h);

    DbRole r = new DbRole("foo", "fooType");
    h.addRole(r);

    // Availability is true only when the role is in the availability state
    for (RoleState rs : RoleState.values()) {

      // Skips the one state that should make the command available, so every other RoleState must
      // leave it unavailable.
      if (rs == availabilityState) {
        continue;
      }

      r.setConfiguredStatusEnum(rs);
      assertFalse(hostCh.isAvailable(h));

    }

    r.setConfiguredStatusEnum(availabilityState);
    assertTrue(hostCh.isAvailable(h));

    // Only the start-roles test sets this, so a stopped role does not make that command available
    // on a host that is decommissioning or decommissioned.
    if (testUnavailabilityUnderDecommissioning) {

      h.startDecommissioning();
      assertFalse(hostCh.isAvailable(h));

      h.finishDecommissioning();
      assertFalse(hostCh.isAvailable(h));

    }
  }

  private void checkDelegation(AbstractHostCommand<?> hostCh,
      GlobalCommandHandler<?> globalCh, DbHost host) {
    assertEquals(hostCh.getName(), globalCh.getName());
    assertEquals(hostCh.getDisplayName(), globalCh.getDisplayName());
    assertEquals(hostCh.getHelp(), globalCh.getHelp());
    assertEquals(hostCh.getCommandEventCode(), globalCh.getCommandEventCode());

    // Expects delegation to pass a HostsCmdArgs holding only this host's name.
    hostCh.executeImpl(host, null);
    verify(spyShr).executeGlobalCommand(
        globalCh.getName(), HostsCmdArgs.of(ImmutableList.of(host.getName())));

    // Reaching fail() means update or abort returned instead of throwing CommandException.
    try {
      hostCh.update(CMF_EM, DUMMY_CMD);
      fail();
    } catch (CommandException e) {}

    try {
      hostCh.abort(DUMMY_CMD);
      fail();
    } catch (CommandException e) {}
  }
}
