/*
 * Unit tests for the static helpers in CommandUtils. The helpers covered are argument
 * round-tripping, process-status checks, command target checks, role selection, active-command
 * detection with name exclusions, and HDFS rolling-restart detection. Before each test a Mockito
 * mock is installed as the current CmfEntityManager, and it is cleared afterwards. Most tests stub
 * DbService, DbRole and DbCommand mocks, call one helper and assert on its result. The
 * role-selection tests call the helper up to 100 times to show that it can return more than one
 * eligible role.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.MaintenanceMode;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
//CHECKSTYLE:OFF
public class CommandUtilsTest {
  //CHECKSTYLE:ON

  @Mock
  private CmfEntityManager em;

  @Before
  public void before() {
    // Installs the mock through the static setter, so CommandUtils calls that reach the current
    // entity manager hit the mock instead of a database.
    CmfEntityManager.setCurrentCmfEntityManager(em);
  }

  @After
  public void after() {
    // Cleared through the same static setter, so a later test cannot see this test's mock.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  @Test
  public void testCmdArgsSerDe() {
    DbCommand cmd = CommandUtils.createCommand("foo");
    BasicCmdArgs args = BasicCmdArgs.of("test args");
    // Stores args on the command, and getCmdArguments must rebuild an object equal to the one
    // stored.
    CommandUtils.storeCmdArguments(cmd, args);
    assertEquals(args, CommandUtils.getCmdArguments(cmd));
    cmd.setArguments(null);
    // A null argument string gives null rather than an exception.
    assertNull(CommandUtils.getCmdArguments(cmd));
    cmd.setArguments("some junk");
    // Text that cannot be parsed back also gives null, so a parse failure is not expected to
    // throw.
    assertNull(CommandUtils.getCmdArguments(cmd));
  }

  @Test
  public void testIsProcessExited() {
    ProcessStatus ps1 = new ProcessStatus();
    ProcessStatus ps2 = new ProcessStatus();
    ProcessStatus ps3 = new ProcessStatus();
    ProcessStatus ps4 = new ProcessStatus();

    ps1.setStatus("EXITED");
    ps2.setStatus("FATAL");
    ps4.setStatus("UNKNOWN");

    // EXITED and FATAL both count as exited; a status never set (ps3), UNKNOWN and a null
    // ProcessStatus all count as not exited.
    assertTrue(CommandUtils.isProcessExited(ps1));
    assertTrue(CommandUtils.isProcessExited(ps2));
    assertFalse(CommandUtils.isProcessExited(ps3));
    assertFalse(CommandUtils.isProcessExited(ps4));
    assertFalse(CommandUtils.isProcessExited(null));
  }

  @Test
  public void testIsProcessFatal() {
    ProcessStatus ps1 = new ProcessStatus();
    ProcessStatus ps2 = new ProcessStatus();
    ProcessStatus ps3 = new ProcessStatus();

    ps1.setStatus("STOPPED");
    ps2.setStatus("FATAL");

    // STOPPED is not treated as exited, while FATAL is.
    assertFalse(CommandUtils.isProcessExited(ps1));
    assertTrue(CommandUtils.isProcessExited(ps2));
    assertFalse(CommandUtils.isProcessExited(ps3));
    assertFalse(CommandUtils.isProcessExited(null));
  }

  /**
   * Passing a DbCommand as the target must raise IllegalArgumentException.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testCreateCommandBadType() {
    // Pass a command instead of a service to service commands.
    CommandUtils.createAndStoreCommand("foo", CommandUtils.createCommand("foo"), "failed", null,
        true);
  }

  /**
   * A DbCluster is an accepted target; the test passes if no exception is thrown.
   */
  @Test
  public void testCreateCommandGoodType() {
    // Pass a cluster as the command target.
    CommandUtils.createAndStoreCommand("foo", new DbCluster("c", 1L), "failed", null, true);
  }

  @Test
  public void testFindTargetRole() throws InterruptedException {
    DbService service = mock(DbService.class);
    when(service.getName()).thenReturn("testName");
    when(service.getId()).thenReturn(1L);
    when(service.getServiceType()).thenReturn("testType");
    DbRole r1 = mock(DbRole.class);
    // r1, r2 and r3 share id 1 and name "a" and differ only in role type and configured status.
    when(r1.getId()).thenReturn(1L);
    when(r1.getName()).thenReturn("a");
    when(r1.getRoleType()).thenReturn("type1");
    when(r1.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(r1.getService()).thenReturn(service);

    DbRole r2 = mock(DbRole.class);
    when(r2.getId()).thenReturn(1L);
    when(r2.getName()).thenReturn("a");
    when(r2.getRoleType()).thenReturn("type2");
    when(r2.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(r2.getService()).thenReturn(service);

    DbRole r3 = mock(DbRole.class);
    when(r3.getId()).thenReturn(1L);
    when(r3.getName()).thenReturn("a");
    when(r3.getRoleType()).thenReturn("type2");
    when(r3.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(r3.getId()).thenReturn(1L);
    when(r3.getService()).thenReturn(service);

    when(service.getRoles()).thenReturn(Sets.newHashSet(r1, r2, r3));
    when(service.getRolesWithType("type2")).thenReturn(Sets.newHashSet(r2, r3));
    when(service.getRolesWithType("type1")).thenReturn(Sets.newHashSet(r1));

    // This method should just pick one of the RUNNING roles and return it.
    DbRole foundRole = CommandUtils.findTargetRole(service, "type2");
    // The type2 candidates are r2 (RUNNING) and r3 (STOPPED); only r2 is expected, so a STOPPED
    // role is passed over.
    assertEquals(r2, foundRole);

    // This method should return the role of the requested type.
    foundRole = CommandUtils.findTargetRole(service, "type1");
    // type1 has only r1, which is RUNNING.
    assertEquals(r1, foundRole);

    // Now add another role with name "a2" and type type2.
    DbRole r4 = mock(DbRole.class);
    // r4 has the same id as the others but a different name, "a2".
    when(r4.getId()).thenReturn(1L);
    when(r4.getName()).thenReturn("a2");
    when(r4.getRoleType()).thenReturn("type2");
    when(r4.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(r4.getService()).thenReturn(service);
    when(service.getRoles()).thenReturn(Sets.newHashSet(r1, r2, r3, r4));
    when(service.getRolesWithType("type2")).thenReturn(Sets.newHashSet(r2, r3, r4));

    // This call should return each of the RUNNING roles with type type2 ("a", and "a2") eventually.
    int repetitions = 100;
    boolean foundRoleR2 = false;
    boolean foundRoleR4 = false;

    // Stops as soon as both r2 and r4 have been seen, or after 100 calls.
    while (repetitions-- > 0 && (!foundRoleR2 || !foundRoleR4)) {
      foundRole = CommandUtils.findTargetRole(service, "type2");
      assertNotNull(foundRole);
      foundRoleR2 = foundRoleR2 || foundRole.equals(r2);
      foundRoleR4 = foundRoleR4 || foundRole.equals(r4);
      // This only checks that at least one of r2 and r4 has been seen so far. A first pick of r3
      // therefore fails here, but a later pick of r3 would not.
      assertTrue(foundRoleR2 || foundRoleR4);
      Thread.sleep(1);
    }
    // We got both roles "a" and "a2".
    assertTrue(foundRoleR2);
    // Both RUNNING type2 roles must come back within the 100 calls.
    assertTrue(foundRoleR4);
  }

  @Test
  public void testHasActiveCommands() {
    DbRole role = mock(DbRole.class);
    DbCommand c1 = mock(DbCommand.class);
    when(c1.isActive()).thenReturn(true);
    // Both active commands point at the same role, which is the only role in the set passed in
    // below.
    when(c1.getRole()).thenReturn(role);
    when(c1.getName()).thenReturn("e1");

    DbCommand c2 = mock(DbCommand.class);
    when(c2.isActive()).thenReturn(true);
    when(c2.getRole()).thenReturn(role);
    when(c2.getName()).thenReturn("e2");
    Set<DbRole> roles = ImmutableSet.of(role);

    DbService service = mock(DbService.class);
    when(service.getRoles()).thenReturn(roles);

    when(service.getActiveCommands()).thenReturn(ImmutableSet.of(c1, c2));

    // With a null exclusion set, the two active commands make the result true.
    assertTrue("Service should have active commands as no excluded commands", CommandUtils
        .hasActiveCommands(service, roles, null, null));

    // Excluding "e1" by name still leaves e2 active, so the result stays true.
    assertTrue("Service should have active commands as 1 excluded command", CommandUtils
        .hasActiveCommands(service, roles, null, ImmutableSet.of("e1")));

    // Test where both commands are excluded - method should return false
    assertFalse("Service should not have active commands as both commands are excluded", CommandUtils
        .hasActiveCommands(service, roles, null, ImmutableSet.of("e1", "e2")));
  }

  @Test
  public void testIsRollingRestartHdfs() {
    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn("HDFS");
    // An HDFS service with command name RollingRestart and no parent command counts as a rolling
    // restart.
    assertTrue("Command should be RollingRestart", CommandUtils.isRollingRestartHdfs(service,
        null, "RollingRestart"));

    String randomCmd = "RandomCommand";
    // A different name with no parent does not.
    assertFalse("Command should not be RollingRestart", CommandUtils.isRollingRestartHdfs(service,
        null, randomCmd));

    DbCommand parent = mock(DbCommand.class);
    DbCommand gparent = mock(DbCommand.class);
    when(parent.getParent()).thenReturn(gparent);
    when(parent.getName()).thenReturn("Restart");
    when(gparent.getName()).thenReturn("RollingRestart");
    // Here the parent is named Restart and its own parent is named RollingRestart, so the result
    // is true even though the command name is RandomCommand.
    assertTrue("Command grand parent should be RollingRestart",
        CommandUtils.isRollingRestartHdfs(service, parent, randomCmd));

    when(parent.getParent()).thenReturn(null);
    when(gparent.getParent()).thenReturn(parent);
    // Chain traced: gparent (RollingRestart) → parent (Restart) → null. Passing gparent as the
    // parent gives false, so a RollingRestart name on the passed parent itself does not count.
    assertFalse("Command grand parent should not be RollingRestart",
        CommandUtils.isRollingRestartHdfs(service, gparent, randomCmd));

    when(service.getServiceType()).thenReturn("testService");
    // A non-HDFS service type gives false even when the name is RollingRestart.
    assertFalse("Service should not be Hdfs", CommandUtils.isRollingRestartHdfs(service, null,
        "RollingRestart"));
  }

  @Test
  public void testGetRandomCommissionedRole() throws InterruptedException {
    DbService service = mock(DbService.class);
    when(service.getName()).thenReturn("test");
    when(service.getId()).thenReturn(1L);
    // These stubs replace the ones two lines up, because Mockito uses the last stubbing, so
    // getName returns "testName".
    when(service.getName()).thenReturn("testName");
    when(service.getId()).thenReturn(1L);
    when(service.getServiceType()).thenReturn("testType");

    HostHandler hh = mock(HostHandler.class);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    when(shr.getHostHandler()).thenReturn(hh);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    // Host health is reached through sdp → registry → HostHandler, which is the hh that createRole
    // stubs per host.
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);

    DbRole r1 = createRole(1, Enums.ScmHealth.GOOD, false, true, service, hh);
    // Arguments after the id are health, maintenance mode and commissioned. r1 is GOOD, not in
    // maintenance, commissioned and a NAMENODE; roles without a role-type stub return null from
    // getRoleType.
    when(r1.getRoleType()).thenReturn(HdfsServiceHandler.RoleNames.NAMENODE.name());

    DbRole r2 = createRole(2, Enums.ScmHealth.BAD, false, true, service, hh);
    DbRole r3 = createRole(3, Enums.ScmHealth.CONCERNING, false, true, service, hh);

    when(r3.getRoleType()).thenReturn(HdfsServiceHandler.RoleNames.DATANODE.name());

    DbRole r4 = createRole(4, Enums.ScmHealth.CONCERNING, true, true, service, hh);
    DbRole r5 = createRole(5, Enums.ScmHealth.GOOD, false, false, service, hh);
    DbRole r6 = createRole(6, Enums.ScmHealth.GOOD, false, true, service, hh);

    when(r6.getRoleType()).thenReturn("GATEWAY");
    // r7 reuses id 2, so it sits on a second host mock that is also named "2". It is BAD, in
    // maintenance and commissioned.
    DbRole r7 = createRole(2, Enums.ScmHealth.BAD, true, true, service, hh);
    // Expected picks follow this order: GOOD before CONCERNING, not in maintenance before in
    // maintenance, BAD and decommissioned never, and GATEWAY only for ISILON. For the first call,
    // the commissioned roles are r1 GOOD, r2 BAD, r3 CONCERNING, r4 CONCERNING+MM, r6 GOOD but
    // GATEWAY and r7 BAD+MM, leaving r1.
    when(service.getRoles()).thenReturn(Sets.newHashSet(r1, r2, r3, r4, r5, r6, r7));

    //This call should only select r1
    assertEquals(r1, CommandUtils.getRandomCommissionedRole(service, null, null, sdp));

    // This should only select r3
    assertEquals(r3, CommandUtils.getRandomCommissionedRole(service, null,
        ImmutableList.of(HdfsServiceHandler.RoleNames.DATANODE.name()), sdp));

    // Make r1 a DataNode as well
    when(r1.getRoleType()).thenReturn(HdfsServiceHandler.RoleNames.DATANODE.name());
    // Since we want to select DNs, this call should only select r1.
    assertEquals(r1, CommandUtils.getRandomCommissionedRole(service, null,
        ImmutableList.of(HdfsServiceHandler.RoleNames.DATANODE.name()), sdp));

    // We should get null here since we restrict to host 2, which only has roles with bad health
    assertNull(CommandUtils.getRandomCommissionedRole(service, new String[]{"2"}, null, sdp));

    // This call should only select r1
    assertEquals(r1, CommandUtils.getRandomCommissionedRole(service, new String[]{"1", "2"}, null,
        sdp));

    // Now make r1 as not commissioned
    when(r1.isCommissioned()).thenReturn(false);

    //This call should only select r3(concerning but commissioned)
    assertEquals(r3, CommandUtils.getRandomCommissionedRole(service, null, null, sdp));

    // Now make r3 as not commissioned
    when(r3.isCommissioned()).thenReturn(false);

    //This call should only select r4(concerning health, in MM, but commissioned)
    assertEquals(r4, CommandUtils.getRandomCommissionedRole(service, null, null, sdp));

    // now make r4 as not commissioned
    when(r4.isCommissioned()).thenReturn(false);

    // No eligible roles are left, this call should return null
    assertNull(CommandUtils.getRandomCommissionedRole(service, null, null, sdp));

    // Make r1, r3, r5 as commissioned
    when(r1.isCommissioned()).thenReturn(true);
    // Now r1 and r5 are GOOD, r3 is CONCERNING, and r4 stays decommissioned.
    when(r5.isCommissioned()).thenReturn(true);
    when(r3.isCommissioned()).thenReturn(true);

    // Valid roles: r1, r5 (both good health, not in MM, commissioned)
    int repetitions = 100;
    boolean foundRoleR1 = false;
    boolean foundRoleR5 = false;
    boolean foundRoleR3 = false;

    // Runs until both r1 and r5 have been returned, or for at most 100 calls.
    while (repetitions-- > 0 && (!foundRoleR1 || !foundRoleR5)) {
      DbRole foundRole = CommandUtils.getRandomCommissionedRole(service, null, null, sdp);
      assertNotNull(foundRole);
      // Roles are matched by name, which createRole sets to the id: "1", "5" and "3".
      foundRoleR1 = foundRoleR1 || foundRole.getName().equals(r1.getName());
      foundRoleR5 = foundRoleR5 || foundRole.getName().equals(r5.getName());
      foundRoleR3 = foundRoleR3 || foundRole.getName().equals(r3.getName());
      // Every pick so far must be r1 or r5, and r3 must never appear while GOOD roles exist.
      assertTrue((foundRoleR1 || foundRoleR5) && !foundRoleR3);
      Thread.sleep(1);
    }
    // We got both roles "r1" and "r5", but never "r3".
    assertTrue(foundRoleR1);
    assertTrue(foundRoleR5);
    // r3 is CONCERNING and GOOD roles exist, so it must never have been picked.
    assertFalse(foundRoleR3);

    // Now the gateway role r6 should be returned for an ISILON service
    when(r1.isCommissioned()).thenReturn(false);
    when(r3.isCommissioned()).thenReturn(false);
    when(r4.isCommissioned()).thenReturn(false);
    // Only r2, r6 and r7 remain commissioned; r2 and r7 are BAD, and for testType the earlier null
    // result showed r6 is not eligible.
    when(r5.isCommissioned()).thenReturn(false);

    when(service.getServiceType()).thenReturn("ISILON");
    // With type ISILON, the GOOD gateway role r6 becomes eligible and is returned.
    assertEquals(r6, CommandUtils.getRandomCommissionedRole(service, null, null, sdp));
  }

  /**
   * Builds a role mock with its own host mock, whose name and id both equal the given id. The
   * host-filter strings such as "2" match on this name. Health is stubbed per host on the shared
   * HostHandler, and maintenance mode is stubbed through checkMaintenanceMode().isEffectivelyOn().
   */
  private DbRole createRole(int id, Enums.ScmHealth health, boolean maintenanceMode,
      boolean isCommissioned, DbService service, HostHandler hh) {
    DbHost host = mock(DbHost.class);
    when(host.getName()).thenReturn("" + id);
    when(host.getId()).thenReturn(new Long(id));

    // Keyed on this host mock, so each role's health is the health recorded for its host.
    when(hh.health(host)).thenReturn(health);

    DbRole role = mock(DbRole.class);
    when(role.getId()).thenReturn(new Long(id));
    when(role.getName()).thenReturn("" + id);
    when(role.isCommissioned()).thenReturn(isCommissioned);
    when(role.getService()).thenReturn(service);
    when(role.getHost()).thenReturn(host);

    MaintenanceMode mode1 = mock(MaintenanceMode.class);
    when(mode1.isEffectivelyOn()).thenReturn(maintenanceMode);

    when(role.checkMaintenanceMode()).thenReturn(mode1);
    return role;
  }
}
