/*
 * Checks how DynamicServiceCommand turns a service command descriptor into work for roles of type
 * custom_role_name. setup gives the mocked service three such roles, with role1 and role3 STOPPED
 * and role2 RUNNING, while the role command descriptor requires STOPPED. It also wires sdp to a
 * registry whose role handler allows zero instances. Each test picks a run mode: ALL and TARGET
 * must yield a ScatterCmdWork with one child per eligible role, and SINGLE a single
 * ExecRoleCmdWork. checkAvailability returns null when the command can run and a non-null result
 * otherwise; with no roles at all, constructWork throws CmdNoopException.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.csd.descriptors.CsdRoleState;
import com.wellerix.csd.descriptors.RoleCommandDescriptor;
import com.wellerix.csd.descriptors.ServiceCommandDescriptor;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class DynamicServiceCommandTest {
  @Mock private ServiceDataProvider sdp;
  @Mock private ServiceCommandDescriptor desc;
  @Mock private RoleCommandDescriptor roleCmdDesc;
  @Mock private DbService service;
  @Mock private DbRole role1;
  @Mock private DbRole role2;
  @Mock private DbRole role3;
  @Mock private RoleHandler rh;
  @Mock private ServiceHandlerRegistry sr;

  @Before
  public void setup() {
    when(desc.getName()).thenReturn("fooCmd");
    when(desc.getLabel()).thenReturn("fooLabel");
    when(desc.getDescription()).thenReturn("fooHelp");
    when(desc.getRoleCommand()).thenReturn("role_cmd");
    when(desc.getRoleName()).thenReturn("role_name");
    when(desc.isInternal()).thenReturn(true);

    // The required state filters roles in every run mode; later tests set it to null to make all
    // three roles eligible.
    when(roleCmdDesc.getRequiredRoleState()).thenReturn(CsdRoleState.STOPPED);

    when(role1.getId()).thenReturn(1L);
    when(role1.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(role2.getId()).thenReturn(2L);
    when(role2.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(role3.getId()).thenReturn(3L);
    when(role3.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);

    // All three share the type the command is built for; testRunModeTarget later changes role1's
    // type to show that mismatched roles are dropped.
    for (DbRole role : ImmutableSet.of(role1, role2, role3)) {
      when(role.getRoleType()).thenReturn("custom_role_name");
    }

    // Both lookups return the same three roles, so the command finds them either way.
    when(service.getRolesWithType("custom_role_name")).thenReturn(ImmutableSet.of(role1, role2, role3));
    when(service.getRoles()).thenReturn(ImmutableSet.of(role1, role2, role3));

    when(sdp.getServiceHandlerRegistry()).thenReturn(sr);
    // desc.getRoleName() is evaluated here against the stub set above, so this registry stub is
    // keyed on role_name; placing it before that stub would key it on null.
    when(sr.getRoleHandler(service, desc.getRoleName())).thenReturn(rh);
    // Zero minimum instances; testOptionalRoleTypeWithNoRoleAvailable expects CmdNoopException
    // under this setting when no role exists.
    when(rh.getMinInstanceCount()).thenReturn(0);
  }

  /**
   * Assertions every run mode must satisfy, including that the default role states leave the
   * command available, shown by a null result.
   */
  private void checkCommon(DynamicServiceCommand cmd) {
    assertEquals(desc.getName(), cmd.getName());
    assertEquals(desc.getLabel(), cmd.getDisplayName());
    assertEquals(desc.getDescription(), cmd.getHelp());
    assertEquals(desc.isInternal(), cmd.isInternal());
    assertEquals(CommandEventCode.EV_DYNAMIC_SERVICE_COMMAND_EXECUTED, cmd.getCommandEventCode());
    assertTrue(cmd.isApplicableToAllRoleInstances());
    assertTrue(cmd.changesRoleState());
    assertNull(cmd.checkAvailability(service));
  }

  /**
   * Builds the work for the given args and checks that it is a scatter holding expectedSize
   * per-role works.
   */
  private void checkScatterCmdSize(DynamicServiceCommand cmd, DbService service, SvcCmdArgs args, int expectedSize) {
    CmdWork work = cmd.constructWork(service, args);
    assertTrue(work instanceof ScatterCmdWork);
    ScatterCmdWork scatter = (ScatterCmdWork) work;
    assertEquals(expectedSize, scatter.getWorks().size());
  }

  @Test
  public void testRunModeAll() {
    when(desc.getRunMode()).thenReturn(ServiceCommandDescriptor.RunMode.ALL);
    // The last argument is the role type the command acts on; it matches the roles' stubbed type.
    DynamicServiceCommand cmd = new DynamicServiceCommand(sdp, desc, roleCmdDesc, "custom_role_name");

    checkCommon(cmd);
    // Only role1 (STOPPED) and role3 (STOPPED) should be executed.
    checkScatterCmdSize(cmd, service, SvcCmdArgs.of(new String[0]), 2);
  }

  @Test
  public void testRunModeSingle() {
    when(desc.getRunMode()).thenReturn(ServiceCommandDescriptor.RunMode.SINGLE);
    DynamicServiceCommand cmd = new DynamicServiceCommand(sdp, desc, roleCmdDesc, "custom_role_name");

    checkCommon(cmd);
    // SINGLE mode yields one role execution rather than a scatter, even though two roles are
    // eligible.
    CmdWork work = cmd.constructWork(service, SvcCmdArgs.of(new String[0]));
    assertTrue(work instanceof ExecRoleCmdWork);
  }

  @Test
  public void testRunModeTarget() {
    when(desc.getRunMode()).thenReturn(ServiceCommandDescriptor.RunMode.TARGET);
    DynamicServiceCommand cmd = new DynamicServiceCommand(sdp, desc, roleCmdDesc, "custom_role_name");

    checkCommon(cmd);

    assertNull(cmd.checkAvailability(service));

    // Worked cases against the STOPPED requirement: {role1} gives 1, {role1, role3} gives 2, all
    // three give 2 because RUNNING role2 is dropped, and {role2} alone gives 0.
    checkScatterCmdSize(cmd, service, SvcCmdArgs.of(ImmutableSet.of(role1)), 1);
    checkScatterCmdSize(cmd, service, SvcCmdArgs.of(ImmutableSet.of(role1, role3)), 2);
    checkScatterCmdSize(cmd, service, SvcCmdArgs.of(ImmutableSet.of(role1, role2, role3)), 2);
    checkScatterCmdSize(cmd, service, SvcCmdArgs.of(ImmutableSet.of(role2)), 0);

    // If required role state is null, all roles should be good.
    when(roleCmdDesc.getRequiredRoleState()).thenReturn(null);
    // With no required state, role2 is kept too, so the same three targets now give 3.
    checkScatterCmdSize(cmd, service, SvcCmdArgs.of(ImmutableSet.of(role1, role2, role3)), 3);

    // Roles of a wrong type should be ignored.
    when(role1.getRoleType()).thenReturn("foo");
    // A target whose type differs from custom_role_name is skipped, so {role1} now gives 0; the
    // changed stub lasts until this test ends.
    checkScatterCmdSize(cmd, service, SvcCmdArgs.of(ImmutableSet.of(role1)), 0);
  }

  @Test
  public void testUnavailable() {
    when(desc.getRunMode()).thenReturn(ServiceCommandDescriptor.RunMode.SINGLE);
    // With role1 and role3 BUSY and role2 RUNNING, no role is left in the required STOPPED state,
    // so each mode below must report the command unavailable.
    when(role1.getConfiguredStatusEnum()).thenReturn(RoleState.BUSY);
    when(role3.getConfiguredStatusEnum()).thenReturn(RoleState.BUSY);

    DynamicServiceCommand cmd = new DynamicServiceCommand(sdp, desc, roleCmdDesc, "custom_role_name");

    // Check role2 is not available (required role state)
    assertNotNull(cmd.checkAvailability(service));

    // Check all roles are not available (in BUSY state for ALL)
    when(desc.getRunMode()).thenReturn(ServiceCommandDescriptor.RunMode.ALL);
    assertNotNull(cmd.checkAvailability(service));

    // Check targeted roles not available (in BUSY state for TARGET)
    when(desc.getRunMode()).thenReturn(ServiceCommandDescriptor.RunMode.TARGET);
    // For TARGET, availability is checked on the service alone, without target args.
    assertNotNull(cmd.checkAvailability(service));
  }

  /**
   * If required role state is not provided, all roles should be eligible.
   */
  @Test
  public void testAvailability() {
    when(roleCmdDesc.getRequiredRoleState()).thenReturn(null);
    DynamicServiceCommand cmd = new DynamicServiceCommand(sdp, desc, roleCmdDesc, "custom_role_name");
    // RUNNING role2 would block the command under a STOPPED requirement; with no requirement,
    // every role passes and null is returned.
    assertNull(cmd.checkAvailability(service));
  }

  /**
   * This test is similar to {@link #testRunModeAll} except if required role state is not provided,
   * all roles should be eligible.
   */
  @Test
  public void testRunModeAllWithNullRequiredRoleState() {
    when(desc.getRunMode()).thenReturn(ServiceCommandDescriptor.RunMode.ALL);
    when(roleCmdDesc.getRequiredRoleState()).thenReturn(null);
    DynamicServiceCommand cmd = new DynamicServiceCommand(sdp, desc, roleCmdDesc, "custom_role_name");

    checkCommon(cmd);
    // Since required role state is not provided, all roles (role1 (STOPPED), role2 (RUNNING), role3 (STOPPED))
    // should be executed.
    checkScatterCmdSize(cmd, service, SvcCmdArgs.of(new String[0]), 3);
  }

  @Test(expected = CmdNoopException.class)
  public void testOptionalRoleTypeWithNoRoleAvailable() {
    Set<DbRole> s = Sets.newHashSet();
    // anyString overrides the earlier stub for custom_role_name, so the command sees an empty role
    // set.
    when(service.getRolesWithType(anyString())).thenReturn(s);
    DynamicServiceCommand cmd = new DynamicServiceCommand(sdp, desc, roleCmdDesc, "custom_role_name");
    // With no roles to act on, constructWork is expected to throw CmdNoopException instead of
    // returning empty work.
    cmd.constructWork(service, SvcCmdArgs.of(new String[0]));
  }
}
