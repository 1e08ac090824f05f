/*
 * Checks that the role-level decommission and recommission commands copy their name-derived text
 * and event code from the matching service-level command handler, and that they are offered only
 * for certain role commission states. A single class-level setup wires a mock role handler to a
 * mock service handler, which in turn hands back one mock service command per purpose. A shared
 * helper then asserts the copied properties and walks every CommissionState value, comparing
 * availability against an expected set.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for RoleCommissionCommands
 */
public class RoleCommissionCommandsTest {
  private static RoleHandler mockRH;
  private static ServiceHandler mockSH;
  private static DbService mockService;
  private static DbRole mockRole;
  private static ServiceCommandHandler mockServiceDecom;
  private static ServiceCommandHandler mockServiceRecom;
  private static CmfEntityManager mockCmfEM;
  private static DbCommand mockCmd;

  @BeforeClass
  public static void setup() {
    // Service handler wiring
    mockRH = mock(RoleHandler.class);
    mockSH = mock(ServiceHandler.class);
    mockServiceDecom = mock(ServiceCommandHandler.class);
    mockServiceRecom = mock(ServiceCommandHandler.class);
    // The role handler reaches the service commands only through its service handler, so this link
    // has to exist before either role command is built.
    when(mockRH.getServiceHandler()).thenReturn(mockSH);
    when(mockSH.getServiceCommand(CommandPurpose.DECOMMISSION))
        .thenReturn(mockServiceDecom);
    when(mockSH.getServiceCommand(CommandPurpose.RECOMMISSION))
        .thenReturn(mockServiceRecom);

    // Mock service and role
    mockService = mock(DbService.class);
    mockRole = mock(DbRole.class);
    when(mockRole.getService()).thenReturn(mockService);

    // Service command mocking
    setupServiceCommand(mockServiceDecom, "Decom", CommandEventCode.EV_DECOMMISSION);
    setupServiceCommand(mockServiceRecom, "Recom", CommandEventCode.EV_RECOMMISSION);

    mockCmfEM = mock(CmfEntityManager.class);
    mockCmd = mock(DbCommand.class);
  }

  private static void setupServiceCommand(ServiceCommandHandler sch,
      String cmdString, CommandEventCode evCode) {
    String cmdName = "mockService" + cmdString;
    when(sch.getName()).thenReturn(cmdName);
    when(sch.getDisplayName()).thenReturn(cmdName + "Display");
    when(sch.getHelp()).thenReturn(cmdName + "Help");
    when(sch.getCommandEventCode()).thenReturn(evCode);
    // Stubbed to true for the one shared service so the role command's availability in the checks
    // below varies only with the role's commission state.
    when(sch.isAvailable(mockService)).thenReturn(true);
  }

  private void checkRoleCommissionCommand(RoleCommandHandler rch,
      ServiceCommandHandler sch, String expectedCmdName,
      Set<CommissionState> availableCommissionStates) {
    assertEquals(expectedCmdName, rch.getName());
    assertEquals(sch.getDisplayName(), rch.getDisplayName());
    assertEquals(sch.getHelp(), rch.getHelp());
    assertEquals(sch.getCommandEventCode(), rch.getCommandEventCode());
    assertTrue(rch.getValidationScopes().isEmpty());
    for (CommissionState cs : CommissionState.values()) {
      when(mockRole.getCommissionState()).thenReturn(cs);
      // Every CommissionState value is tried, so a state missing from the expected set must report
      // unavailable, not just the listed states available.
      assertEquals(availableCommissionStates.contains(cs), rch.isAvailable(mockRole));
    }
  }

  @Test
  public void testRoleDecommissionCommand() {
    // The second constructor argument is passed as null; these checks need only the role handler.
    checkRoleCommissionCommand(
        new RoleCommissionCommands.RoleDecommissionCommand(mockRH, null),
        mockServiceDecom,
        "RoleDecommission",
        ImmutableSet.of(CommissionState.COMMISSIONED));
  }

  @Test
  public void testRoleRecommissionCommand() {
    // Recommission is expected to be available both while decommissioning is in progress and once
    // it has finished.
    checkRoleCommissionCommand(
        new RoleCommissionCommands.RoleRecommissionCommand(mockRH, null),
        mockServiceRecom,
        "RoleRecommission",
        ImmutableSet.of(CommissionState.DECOMMISSIONING,
            CommissionState.DECOMMISSIONED));
  }
}
