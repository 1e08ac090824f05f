/*
 * Tests DbCommandDao2's command queries and deletes against a real persistence unit from
 * DbBaseTest. Most tests follow the same pattern: open a CmfEntityManager, begin a transaction,
 * persist a graph of clusters, services, hosts, roles, processes and commands, flush, query
 * through getCommandDao(), and roll back in finally so no rows survive. Many fixtures appear
 * twice, once against a dedicated DAO method and once against searchCommands driven by a
 * CommandSearchBuilder, so the asserted counts and orderings double as a spec that both paths must
 * match. The private helpers near the end build repeated fixtures and wrap the reapable-command
 * query with a fixed cap.
 */
package com.wellerix.cmf.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbLock;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums.CommandState;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

/**
 * Tests for the {@link DbCommandDao2} class.
 */
public class DbCommandDao2Test extends DbBaseTest {

  /**
   * Names that makeCommand gives its parent and child commands; the grouped-count tests expect
   * exactly these strings as the group keys.
   */
  private static final String PARENT_CMD_NAME = "parentCmd";
  private static final String CHILD_CMD_NAME = "childCmd";

  @Test
  public void testAllActiveAndCompletedCommands() {
    // Fixture: an active parent/child pair under one service's role, an inactive pair under a
    // second service's role, and one DELETED command. Exactly one parentless command is inactive
    // (parent2) and exactly one is active (parent), which gives the two expected counts of 1.
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbService service = new DbService("roleactive", "foobar1");
      DbHost host = new DbHost("host1", "h1", "1.1.1.1", "/default");
      DbRole role = DbTestUtils.createRole("x", host, "rt1", service);
      DbCommand parent = new DbCommand(role, "x");
      DbCommand child = new DbCommand(role, "y");
      parent.addChild(child);

      // The child is active too, but it has a parent, so it adds nothing to the active top-level
      // count.
      parent.setActive(true);
      child.setActive(true);

      cmfEM.persistCommand(parent);
      cmfEM.persistCommand(child);
      cmfEM.persistHost(host);
      cmfEM.persistService(service);

      DbService service2 = new DbService("roleactive2", "foobar2");
      DbRole role2 = DbTestUtils.createRole("x2", host, "rt2", service2);
      service2.addRole(role2);
      DbCommand parent2 = new DbCommand(role2, "x2");
      parent2.setActive(false);
      DbCommand child2 = new DbCommand(role2, "y2");
      child2.setActive(false);

      // The link is set from the child's side only; the completed top-level count of 1 depends on
      // child2 being stored with parent2 as its parent.
      child2.setParent(parent2);

      cmfEM.persistCommand(parent2);
      cmfEM.persistCommand(child2);
      cmfEM.persistService(service2);

      // Whatever its active flag is, the DELETED command must add to neither count, so it also
      // checks that both queries leave out deleted commands.
      DbCommand deleted = new DbCommand(role, "deleted");
      deleted.setStateEnum(CommandState.DELETED);
      cmfEM.persistCommand(deleted);

      // Flush writes the pending inserts so the DAO queries, which read the database, can see
      // them.
      cmfEM.flush();

      // Arguments are start bound, end bound, offset, limit and success filter; -1 leaves a time
      // bound open (the service test below shows this by its counts), and null applies no success
      // filter.
      assertEquals(1, cmfEM.getCommandDao().getAllTopLevelCompletedCommands(-1,
          -1, 0, 100, null).size());
      assertEquals(1, cmfEM.getCommandDao().getActiveToplevelCommands().size());

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testRoleActiveAndCompletedCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      // Both commands keep the default active flag (the by-name test shows a new command is
      // active), so the role has no completed commands and the expected count is 0.
      DbService service = new DbService("roleactive", "foobar1");
      DbHost host = new DbHost("host1", "h1", "1.1.1.1", "/default");
      DbRole role = DbTestUtils.createRole("x", host, "rt1", service);
      DbCommand parent = new DbCommand(role, "x");
      DbCommand child = new DbCommand(role, "y");
      child.setParent(parent);

      cmfEM.persistCommand(parent);
      cmfEM.persistCommand(child);
      cmfEM.persistHost(host);
      cmfEM.persistService(service);

      cmfEM.flush();

      assertEquals(0,
          cmfEM.getCommandDao().getRoleCompletedCommands(role, -1, -1, 0, 100, null).size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testHostActiveAndCompletedCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbHost host = new DbHost("host1", "h1", "1.1.1.1", "/default");
      // Host-owned commands: the parent stays active, and the child is completed with start 50 ms
      // and end 60 ms.
      DbCommand parent = new DbCommand(host, "x");
      DbCommand child = new DbCommand(host, "y");
      child.setParent(parent);
      child.setStartInstant(new Instant(50));
      child.setEndInstant(new Instant(60));
      child.setActive(false);

      cmfEM.persistCommand(parent);
      cmfEM.persistCommand(child);
      cmfEM.persistHost(host);

      DbCommand deleted = new DbCommand(host, "deleted");
      deleted.setStateEnum(CommandState.DELETED);
      cmfEM.persistCommand(deleted);

      cmfEM.flush();

      // Expects 1: the completed child counts even though it has a parent, and the DELETED command
      // is not among the results.
      assertEquals(1,
          cmfEM.getCommandDao().getHostCompletedCommands(host, -1, -1, 0, 100, null).size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testServiceTopLevelActiveAndCompletedCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    cmfEM.begin();
    // No try/finally here; the rollback and close at the end of the method clean up the fixture.
    DbCluster cluster = new DbCluster("c", 3);
    DbService service = new DbService(cluster, "toplevelactive", "foobar2");

    for (int i = 0; i < 10; i++) {
      DbCommand c = new DbCommand(service, "active" + i);
      c.setStartInstant(new Instant(i));
      cmfEM.persistCommand(c);
    }
    for (int i = 0; i < 200; i++) {
      DbCommand command = new DbCommand(service, "inactive" + i);
      command.setStartInstant(new Instant(i));
      command.setEndInstant(new Instant(i + 1));
      command.setActive(false);
      cmfEM.persistCommand(command);
    }

    cmfEM.persistCluster(cluster);
    cmfEM.persistService(service);
    cmfEM.flush();

    // The active list comes newest start first: active9 (start 9) is at index 0 and active0 (start
    // 0) is at index 9.
    List<DbCommand> ret =
        cmfEM.getCommandDao().getServiceTopLevelActiveCommands(service, null);
    assertEquals("active9", ret.get(0).getName());
    assertEquals("active0", ret.get(9).getName());
    assertEquals(10, ret.size());

    // Open time bounds, offset 0, limit 110 over 200 completed commands, newest first: index 0 is
    // inactive199 and index 99 is inactive100 (199 - 99).
    ret =
        cmfEM.getCommandDao().getServiceTopLevelCompletedCommands(service, -1, -1, 0,
            110, null);
    assertEquals("inactive199", ret.get(0).getName());
    assertEquals("inactive100", ret.get(99).getName());
    assertEquals(110, ret.size());

    // Test offset.
    ret =
        cmfEM.getCommandDao()
            .getServiceTopLevelCompletedCommands(service, -1, -1, 10, 1, null);
    // Offset 10 skips the ten newest, inactive199 down to inactive190, so the single row left by
    // limit 1 is inactive189.
    assertEquals("inactive189", ret.get(0).getName());
    assertEquals(1, ret.size());

    // Specify both start time and end time.
    ret =
        cmfEM.getCommandDao().getServiceTopLevelCompletedCommands(service, 10, 20, 0,
            10, null);
    // Window 10 to 20 with limit 10, newest first: the first row is inactive19, so inactive20,
    // which starts exactly at 20, is not returned.
    assertEquals("inactive19", ret.get(0).getName());
    assertEquals(10, ret.size());

    // Specify only start time.
    ret =
        cmfEM.getCommandDao().getServiceTopLevelCompletedCommands(service, 10, -1, 10,
            200, null);
    // A start bound of 10 alone matches 190 commands (inactive10 to inactive199). Offset 10 drops
    // the ten newest and leaves 180, running from inactive189 at index 0 to inactive10 at index
    // 179. inactive0 to inactive9 are left out, inactive9 being the one whose end is exactly 10.
    assertEquals("inactive189", ret.get(0).getName());
    assertEquals("inactive10", ret.get(179).getName());
    assertEquals(180, ret.size());

    // Specify only end time.
    ret =
        cmfEM.getCommandDao().getServiceTopLevelCompletedCommands(service, -1, 2, 0, 10,
            null);
    // An end bound of 2 alone returns only inactive1 and inactive0 (starts 1 and 0), newest first;
    // inactive2, which starts at 2, is excluded.
    assertEquals("inactive1", ret.get(0).getName());
    assertEquals("inactive0", ret.get(1).getName());
    assertEquals(2, ret.size());

    // Test filtering out non-toplevel commands. Add a child command and make
    // sure it
    // is not returned by the query.
    DbCommand command = new DbCommand(service, "hasparent");
    // ret.get(0) here is inactive1, the first result of the previous query, so the new inactive
    // command becomes a child of a completed top-level command.
    command.setParent(ret.get(0));
    command.setActive(false);
    cmfEM.persistCommand(command);
    cmfEM.flush();
    // Integer.MAX_VALUE as the limit fetches every match, so the size equals the full count.
    ret =
        cmfEM.getCommandDao().getServiceTopLevelCompletedCommands(service, -1, -1, 0,
            Integer.MAX_VALUE, null);
    // The number of top-level completed commands still remains 200.
    assertEquals(200, ret.size());
    // 211 = 10 active + 200 completed + 1 child: getServiceCommands counts every command of the
    // service whether or not it has a parent.
    assertEquals(211, cmfEM.getCommandDao().getServiceCommands(service).size());

    // Test for commands whose parent has no service
    DbCommand command2 = new DbCommand(service, "hasparent2");
    command2.setActive(false);
    // Built from a name only, so global_command has no service; 212 below (211 + command2) shows
    // it is not counted as a service command.
    DbCommand parent = new DbCommand("global_command");
    command2.setParent(parent);
    cmfEM.persistCommand(parent);
    cmfEM.persistCommand(command2);
    cmfEM.flush();
    ret =
        cmfEM.getCommandDao().getServiceTopLevelCompletedCommands(service, -1, -1, 0,
            Integer.MAX_VALUE, null);
    // command2 has a parent yet is returned: a parent outside the service does not stop a child
    // from counting as top level for that service.
    assertTrue(ret.contains(command2));
    assertEquals(201, ret.size());
    assertEquals(212, cmfEM.getCommandDao().getServiceCommands(service).size());

    // Part 2: give the parent another service.
    DbService service2 = new DbService(cluster, "toplevelactive2", "foobar2");
    // Moving the parent to a different service must not change command2's standing as a top-level
    // command of the original service.
    parent.setService(service2);
    cmfEM.persistService(service2);
    cmfEM.flush();

    // The child still counts as top level for its own service
    ret =
        cmfEM.getCommandDao().getServiceTopLevelCompletedCommands(service, -1, -1, 0,
            Integer.MAX_VALUE, null);
    assertTrue(ret.contains(command2));

    cmfEM.rollback();
    cmfEM.close();
  }

  /**
   * Tests for find by name.
   */
  @Test
  public void testCommandsByName() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    cmfEM.begin();
    // finish(FINISHED, ...) is what leaves this command inactive; the assertion on index 2 shows
    // it.
    DbCommand c = new DbCommand("deadbeef");
    c.finish(CommandState.FINISHED, true, "Tasty");
    cmfEM.persistCommand(c);
    cmfEM.persistCommand(new DbCommand("deadbeef"));
    cmfEM.persistCommand(new DbCommand("deadbeef"));
    cmfEM.persistCommand(new DbCommand("foobar"));

    // There is no explicit flush before this query; the count of 3 shows the pending rows are
    // still visible to it, and the separate foobar command is not matched.
    List<DbCommand> ret = cmfEM.getCommandDao().getCommandsByName("deadbeef");
    assertEquals(3, ret.size());
    // The ordering is by active state, so the last one will be the completed one.
    assertEquals(true, ret.get(0).isActive());
    assertEquals(true, ret.get(1).isActive());
    assertEquals(false, ret.get(2).isActive());

    ret = cmfEM.getCommandDao().getCommandsByName("foobar");
    assertEquals(1, ret.size());
    cmfEM.rollback();
    cmfEM.close();
  }

  /**
   * Tests for {@link DbCommandDao2#getReapableCommandsByNameBeforeStartTime(String, Instant,
   * int)}.
   */
  @Test
  public void testReapableCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    cmfEM.begin();

    // Start times are relative to the current time, so each cutoff below is computed when the
    // query runs.
    DbCommand c = new DbCommand("foo");
    c.finish(CommandState.FINISHED, true, "foo");
    c.setStartInstant(new Instant().minus(Duration.standardHours(2)));
    cmfEM.persistCommand(c);

    c = new DbCommand("bar");
    c.setStartInstant(new Instant().minus(Duration.standardHours(3)));
    c.finish(CommandState.FINISHED, true, "bar");
    // Marked reaped, so bar must never come back from the reapable query, even though it is
    // finished and the oldest.
    c.setResultDataReaped(true);
    cmfEM.persistCommand(c);

    DbCommand c3 = new DbCommand("baz");
    c3.setStartInstant(new Instant().minus(Duration.standardMinutes(30)));
    c3.finish(CommandState.FINISHED, true, "baz");
    cmfEM.persistCommand(c3);

    DbCommandDao2 commandDao = cmfEM.getCommandDao();
    List<DbCommand> toReap;

    // foo started two hours ago.
    toReap = getReapableCommands(commandDao, "foo", new Instant().minus(Duration.standardHours(1)));
    assertEquals(1, toReap.size());
    assertEquals("foo", toReap.get(0).getName());

    // bar is already reaped.
    toReap = getReapableCommands(commandDao, "bar", new Instant().minus(Duration.standardHours(1)));
    assertEquals(0, toReap.size());

    // baz was just started 30 minutes ago.
    toReap = getReapableCommands(commandDao, "baz", new Instant().minus(Duration.standardHours(1)));
    assertEquals(0, toReap.size());

    // now make baz fit the bill.
    DbCommand c4 = new DbCommand("baz");
    c4.setStartInstant(new Instant().minus(Duration.standardMinutes(10)));
    c4.finish(CommandState.FINISHED, true, "baz");
    cmfEM.persistCommand(c4);

    DbCommand c5 = new DbCommand("baz");
    c5.setStartInstant(new Instant().minus(Duration.standardMinutes(20)));
    c5.finish(CommandState.FINISHED, true, "baz");
    cmfEM.persistCommand(c5);

    // Check that all three are found, oldest first.
    toReap = getReapableCommands(commandDao, "baz", new Instant());
    assertEquals(3, toReap.size());
    assertEquals(c3, toReap.get(0));
    assertEquals(c5, toReap.get(1));
    assertEquals(c4, toReap.get(2));

    cmfEM.rollback();
    cmfEM.close();
  }

  /**
   * Test that the "limit" parameter for {@link DbCommandDao2#getReapableCommandsByNameBeforeStartTime(String, Instant,
   * int)} works as expected.
   */
  @Test
  public void testReapableCommandsLimit() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    cmfEM.begin();

    DbCommand c = new DbCommand("foo");
    c.finish(CommandState.FINISHED, true, "foo");
    c.setStartInstant(new Instant().minus(Duration.standardHours(2)));
    cmfEM.persistCommand(c);

    c = new DbCommand("bar");
    c.setStartInstant(new Instant().minus(Duration.standardHours(3)));
    c.finish(CommandState.FINISHED, true, "bar");
    c.setResultDataReaped(true);
    cmfEM.persistCommand(c);

    DbCommand c3 = new DbCommand("baz");
    c3.setStartInstant(new Instant().minus(Duration.standardMinutes(30)));
    c3.finish(CommandState.FINISHED, true, "baz");
    cmfEM.persistCommand(c3);

    // c is reassigned here and again below; after the last assignment it refers to the baz command
    // started 20 minutes ago.
    c = new DbCommand("baz");
    c.setStartInstant(new Instant().minus(Duration.standardMinutes(10)));
    c.finish(CommandState.FINISHED, true, "baz");
    cmfEM.persistCommand(c);

    c = new DbCommand("baz");
    c.setStartInstant(new Instant().minus(Duration.standardMinutes(20)));
    c.finish(CommandState.FINISHED, true, "baz");
    cmfEM.persistCommand(c);

    // Three baz commands qualify; limit 2 keeps the two oldest, c3 (30 min) and c (20 min), and
    // drops the one started 10 minutes ago.
    final int limit = 2;
    List<DbCommand> toReap = cmfEM.getCommandDao().getReapableCommandsByNameBeforeStartTime("baz",
        new Instant(), limit);
    assertEquals(limit, toReap.size());
    assertEquals(c3, toReap.get(0));
    assertEquals(c, toReap.get(1));

    cmfEM.rollback();
    cmfEM.close();
  }

  @Test
  public void testGetOldProcesslessChildlessCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    // Start instants in milliseconds since the epoch; OLD < NEW < NEWEST lets each cutoff split
    // the fixture.
    final Instant OLD = new Instant(3000);
    final Instant NEW = new Instant(5000);
    final Instant NEWEST = new Instant(7000);

    // Note that this isn't exactly right. Commands are supposed to have one of
    // svcId, roleId, or hostId associated with them, but currently we don't
    // actually query these fields and we won't implicitly check for them
    // until we try to group reaper by host.
    try {
      cmfEM.begin();

      // Old and inactive, but linked to a process on both sides (proc.setCommand and
      // cmd1.addProcess), so it never qualifies as processless.
      DbCommand cmd1 = new DbCommand("c1");
      cmd1.setStartInstant(OLD);
      cmd1.setActive(false);
      DbHost host = new DbHost("testhost.example", "TestHost", "1.1.1.1", null);
      DbProcess proc = new DbProcess("xyz");
      proc.setCommand(cmd1);
      host.addProcess(proc);
      cmd1.addProcess(proc);
      cmfEM.persistHost(host);
      cmfEM.persistCommand(cmd1);

      // Old, without process or children.
      DbCommand cmd2 = new DbCommand("c2");
      cmd2.setStartInstant(OLD);
      cmd2.setActive(false);
      cmfEM.persistCommand(cmd2);

      // New, without process or children.
      DbCommand cmd3 = new DbCommand("c3");
      cmd3.setStartInstant(NEW);
      cmd3.setActive(false);
      cmfEM.persistCommand(cmd3);

      // New and also with child.
      DbCommand cmd4 = new DbCommand("c4");
      cmd4.setStartInstant(NEW);
      cmd4.setActive(false);
      DbCommand cmd5 = new DbCommand("c5");
      cmd5.setStartInstant(NEW);
      cmd5.setActive(false);
      // Both sides of the parent/child link are set in memory so cmd4 is seen as having a child.
      cmd4.getChildren().add(cmd5);
      cmd5.setParent(cmd4);
      cmfEM.persistCommand(cmd4);
      cmfEM.persistCommand(cmd5);

      // Only commands started before NEW.
      List<DbCommand> res = cmfEM.getCommandDao().getOldProcesslessChildlessCommands(NEW, 30);
      assertEquals(1, res.size());
      assertEquals(Sets.newHashSet("c2"), Sets.newHashSet(res.get(0).getName()));

      // c2, c3, c5
      List<DbCommand> res2 = cmfEM.getCommandDao().getOldProcesslessChildlessCommands(NEWEST, 4);
      assertEquals(3, res2.size());
      assertEquals(Sets.newHashSet("c2", "c3", "c5"),
          Sets.newHashSet(res2.get(0).getName(), res2.get(1).getName(), res2.get(2).getName()));

      // Only c2, even though others satisfy criteria
      List<DbCommand> res3 = cmfEM.getCommandDao().getOldProcesslessChildlessCommands(NEWEST, 1);
      assertEquals(1, res3.size());
      assertEquals("c2", res3.get(0).getName());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Tests for
   * {@link DbCommandDao2#getServiceCommands(DbService)}.
   */
  @Test
  public void testGetServiceCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbCluster cluster = new DbCluster("TestCluster", 1);
      cmfEM.persistCluster(cluster);
      DbService service1 = new DbService("TestService1", "test");
      cmfEM.persistService(service1);
      DbService service2 = new DbService("TestService2", "test");
      cmfEM.persistService(service2);

      DbHost host = new DbHost("testhost.example", "TestHost", "1.1.1.1", null);
      cmfEM.persistHost(host);
      DbRole role = DbTestUtils.createRole("TestRole", host, "test", service1);

      // Fixture: c1 belongs to a cluster only, c2 (active) and c3 (inactive) to service1, c4 to
      // service2, a second "c3" to service1 plus a role, and c6 to a host only. The cmd variable
      // is reused for the ones not asserted on later.
      DbCommand cmd = new DbCommand("c1");
      cmd.setCluster(cluster);
      cmfEM.persistCommand(cmd);
      DbCommand cmd2 = new DbCommand("c2");
      cmd2.setService(service1);
      cmfEM.persistCommand(cmd2);
      DbCommand cmd3 = new DbCommand("c3");
      cmd3.setService(service1);
      cmd3.setActive(false);
      cmfEM.persistCommand(cmd3);
      cmd = new DbCommand("c4");
      cmd.setService(service2);
      cmfEM.persistCommand(cmd);
      DbCommand rCmd3 = new DbCommand("c3");
      rCmd3.setService(service1);
      rCmd3.setRole(role);
      cmfEM.persistCommand(rCmd3);
      cmd = new DbCommand("c6");
      cmd.setHost(host);
      cmfEM.persistCommand(cmd);

      DbCommandDao2 dao = cmfEM.getCommandDao();

      // Return all service commands
      List<DbCommand> res = dao.getServiceCommands(service1);
      assertEquals(3, res.size());
      assertTrue(res.contains(cmd2));
      assertTrue(res.contains(cmd3));
      assertTrue(res.contains(rCmd3));

      // Return all service commands without filters
      res = dao.getServiceCommands(service1, null, false, false);
      assertEquals(3, res.size());
      assertTrue(res.contains(cmd2));
      assertTrue(res.contains(cmd3));
      assertTrue(res.contains(rCmd3));

      // Return filtered service command list.
      res = dao.getServiceCommands(service1, "c3", false, false);
      assertEquals(2, res.size());
      assertTrue(res.contains(cmd3));
      assertTrue(res.contains(rCmd3));

      // Return active service commands
      res = dao.getServiceCommands(service1, null, true, false);
      assertEquals(2, res.size());
      assertTrue(res.contains(cmd2));
      assertTrue(res.contains(rCmd3));

      // Return filter active service commands
      res = dao.getServiceCommands(service1, "c3", true, false);
      assertEquals(1, res.size());
      assertTrue(res.contains(rCmd3));

      // Return commands of the service itself, without role commands
      res = dao.getServiceCommands(service1, null, false, true);
      assertEquals(2, res.size());
      assertTrue(res.contains(cmd2));
      assertTrue(res.contains(cmd3));

      // Return filtered commands of the service itself
      res = dao.getServiceCommands(service1, "c3", false, true);
      assertEquals(1, res.size());
      assertTrue(res.contains(cmd3));

      // Return active commands of the service itself
      res = dao.getServiceCommands(service1, null, true, true);
      assertEquals(1, res.size());
      assertTrue(res.contains(cmd2));

      // Return filtered active commands of the service itself.
      res = dao.getServiceCommands(service1, "c2", true, true);
      assertEquals(1, res.size());
      assertTrue(res.contains(cmd2));
      res = dao.getServiceCommands(service1, "c3", true, true);
      assertEquals(0, res.size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Tests for {@link DbCommandDao2#deleteHostCommands(DbHost)}.
   */
  @Test
  public void testDeleteCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbHost host = new DbHost("testhost.example", "TestHost", "1.1.1.1", null);
      DbProcess proc = new DbProcess("xyz");

      host.addProcess(proc);
      cmfEM.persistHost(host);
      DbCommand cmd = new DbCommand(host, "c1");
      cmd.setActive(false);
      cmd.addProcess(proc);
      cmfEM.persistCommand(cmd);
      // deleteHostCommands marks the host's commands rather than removing their rows; the
      // assertions below check that shape.
      cmfEM.getCommandDao().deleteHostCommands(host);

      cmfEM.flush();
      // Clear detaches every managed instance so the finds below reload state from the database
      // instead of returning cached objects.
      cmfEM.clear();

      assertCommandMarkedDeleted(cmfEM, cmd.getId());
      // The process keeps its link to the command after the command is marked deleted.
      assertNotNull(cmfEM.findProcess(proc.getId()).getCommand());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * A soft-deleted command keeps its row and has state DELETED and no host.
   */
  private void assertCommandMarkedDeleted(CmfEntityManager cmfEM, Long id) {
    DbCommand cmd = cmfEM.findCommand(id);
    assertNotNull(cmd);
    assertEquals(CommandState.DELETED, cmd.getStateEnum());
    assertNull(cmd.getHost());
  }

  /**
   * The opposite check: the row exists, the state is anything other than DELETED, and the host is
   * still set.
   */
  private void assertCommandNotDeleted(CmfEntityManager cmfEM, Long id) {
    DbCommand cmd = cmfEM.findCommand(id);
    assertNotNull(cmd);
    assertNotEquals(CommandState.DELETED, cmd.getStateEnum());
    assertNotNull(cmd.getHost());
  }

  @Test
  public void testFindDeletedCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbService service = new DbService("s", "foo");
      cmfEM.persistService(service);

      DbCommand cmd1 = new DbCommand(service, "1");
      cmfEM.persistCommand(cmd1);
      DbCommand cmd2 = new DbCommand(service, "2");
      cmfEM.persistCommand(cmd2);
      DbCommand deleted1 = new DbCommand(service, "deleted1");
      deleted1.setStateEnum(CommandState.DELETED);
      cmfEM.persistCommand(deleted1);
      DbCommand deleted2 = new DbCommand(service, "deleted2");
      deleted2.setStateEnum(CommandState.DELETED);
      cmfEM.persistCommand(deleted2);

      cmfEM.flush();
      // Only the two DELETED commands' ids are returned. They are compared as sets because the
      // order is not asserted, and they are read after the flush that persisted the commands.
      assertEquals(ImmutableSet.of(deleted1.getId(), deleted2.getId()),
          Sets.newHashSet(cmfEM.getCommandDao().getDeletedCommandIds()));

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testDeleteCommandsAndHost() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbHost host = new DbHost("testhost.example", "TestHost", "1.1.1.1", null);
      DbProcess proc = new DbProcess("xyz");

      host.addProcess(proc);
      cmfEM.persistHost(host);
      DbCommand cmd = new DbCommand(host, "c1");
      cmd.setActive(false);
      cmd.addProcess(proc);
      cmfEM.persistCommand(cmd);
      // The command is marked deleted first, so the host can be deleted while the command row
      // still exists, as the final assertion checks.
      cmfEM.getCommandDao().deleteHostCommands(host);
      cmfEM.deleteHost(cmfEM.findHost(host.getId()));

      // findHost is called with the primitive long value of the host id.
      assertNull(cmfEM.findHost(host.getId().longValue()));
      assertNotNull(cmfEM.findCommand(cmd.getId()));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testDeleteCommandsAndLock() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());

    // Ids are carried across three entity managers, and each step commits so the next one reads
    // committed rows rather than the same transaction's pending state.
    long cmdId;
    String lockId;
    try {
      cmfEM.begin();
      DbCommand cmd = new DbCommand("c1");
      cmd.setActive(false);
      cmfEM.persistCommand(cmd);
      cmdId = cmd.getId();
      lockId = cmd.getLockId();
      // The lock row is persisted directly under the command's own lock id, so the delete below
      // can be checked to remove it along with the command.
      cmfEM.getEntityManager().persist(new DbLock(lockId));
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbCommand cmd = cmfEM.findCommand(cmdId);
      assertNotNull(cmd);
      DbLock lock = cmfEM.getEntityManager().find(DbLock.class, lockId);
      assertNotNull(lock);

      // delete removes the command row itself, unlike the host and service deletes, and the third
      // block shows its lock row is gone too.
      cmfEM.getCommandDao().delete(cmd);
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbCommand cmd = cmfEM.findCommand(cmdId);
      assertNull(cmd);
      DbLock lock = cmfEM.getEntityManager().find(DbLock.class, lockId);
      assertNull(lock);
    } finally {
      // This block only reads, so rolling back just closes the transaction.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testDeleteCommandsAndService() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbHost host = new DbHost("testhost.example", "TestHost", "1.1.1.1", null);
      DbService service = new DbService("foobar1", "foobar1");

      cmfEM.persistHost(host);
      cmfEM.persistService(service);
      DbCommand cmd = new DbCommand(service, "c1");
      cmd.setActive(false);
      cmfEM.persistCommand(cmd);
      // Marks the service's command deleted, then deletes the service; the command row must
      // survive the service's removal.
      cmfEM.getCommandDao().deleteServiceCommands(service);
      cmfEM.deleteService(cmfEM.findService(service.getId()));

      assertNull(cmfEM.findService(service.getId().longValue()));
      assertNotNull(cmfEM.findCommand(cmd.getId()));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Check that marking a command deleted when it has a parent just severs that
   * relationship, but doesn't delete the parent.
   */
  @Test
  public void testDeleteCommandsWithParent() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbHost host1 = new DbHost("host1", "host1", "1.1.1.1", null);
      DbProcess proc1 = new DbProcess("xyz");

      host1.addProcess(proc1);
      cmfEM.persistHost(host1);

      DbHost host2 = new DbHost("host2", "host2", "2.2.2.2", null);
      DbProcess proc2 = new DbProcess("xyz");

      host2.addProcess(proc2);
      cmfEM.persistHost(host2);

      DbCommand cmd1 = new DbCommand(host1, "c1");
      cmd1.setActive(false);
      cmd1.addProcess(proc1);
      cmfEM.persistCommand(cmd1);
      DbCommand cmd2 = new DbCommand(host2, "c2");
      cmd2.setActive(false);
      cmd2.addProcess(proc2);
      // cmd1 on host1 becomes the parent of cmd2 on host2, so deleting host2's commands touches
      // only the child.
      cmd1.addChild(cmd2);
      cmfEM.persistCommand(cmd2);
      cmfEM.getCommandDao().deleteHostCommands(host2);

      cmfEM.flush();
      cmfEM.clear();

      assertCommandNotDeleted(cmfEM, cmd1.getId());
      assertCommandMarkedDeleted(cmfEM, cmd2.getId());

      // The other command should not have the deleted one as a child.
      assertFalse(cmfEM.findCommand(cmd1.getId()).getChildren()
          .contains(cmfEM.findCommand(cmd2.getId())));

      assertNotNull(cmfEM.findProcess(proc2.getId()).getCommand());

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Check that marking a command deleted when it has a child leaves the child
   * undeleted.
   */
  @Test
  public void testDeleteCommandsWithChildren() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbHost host1 = new DbHost("host1", "host1", "1.1.1.1", null);
      DbProcess proc1 = new DbProcess("xyz");

      host1.addProcess(proc1);
      cmfEM.persistHost(host1);

      DbHost host2 = new DbHost("host2", "host2", "2.2.2.2", null);
      DbProcess proc2 = new DbProcess("xyz");

      host2.addProcess(proc2);
      cmfEM.persistHost(host2);

      DbCommand cmd1 = new DbCommand(host1, "c1");
      cmd1.setActive(false);
      cmd1.addProcess(proc1);
      cmfEM.persistCommand(cmd1);
      DbCommand cmd2 = new DbCommand(host2, "c2");
      cmd2.setActive(false);
      cmd2.addProcess(proc2);
      // Same parent/child graph as the previous test, but this time the parent's host is deleted,
      // so only the parent is marked and the child stays as it was.
      cmd1.addChild(cmd2);
      cmfEM.persistCommand(cmd2);
      cmfEM.getCommandDao().deleteHostCommands(host1);

      cmfEM.flush();
      cmfEM.clear();

      assertCommandMarkedDeleted(cmfEM, cmd1.getId());
      assertCommandNotDeleted(cmfEM, cmd2.getId());

      // Both processes keep their command links whether or not their command was marked deleted.
      assertNotNull(cmfEM.findProcess(proc1.getId()).getCommand());
      assertNotNull(cmfEM.findProcess(proc2.getId()).getCommand());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * A test to check that every owner in getCommandOwners() is a declared
   * attribute of DbCommand.
   * This reduces the chances that a change will be made to DbCommand.java
   * without reflecting it in getCommandOwners().
   */
  @Test
  public void testOwnerListCorrespondence() {
    // Copied into a new HashSet so the removals below do not change the collection
    // getCommandOwners returns.
    Set<String> owners = new HashSet<String>(DbCommandDao2.getCommandOwners());
    EntityType<DbCommand> et = getEntityManagerFactory().getMetamodel().entity(DbCommand.class);
    // getDeclaredAttributes gives only the attributes DbCommand itself declares, not inherited
    // ones.
    Set<Attribute<DbCommand, ?>> attributes = et.getDeclaredAttributes();

    for (Attribute<? super DbCommand, ?> attribute : attributes) {
      owners.remove(attribute.getName());
    }

    // Anything left is an owner name that is not a DbCommand attribute. Attributes that are not
    // owners are allowed, so the check runs in one direction only.
    assertTrue(owners.isEmpty());
  }

  @Test
  public void testSearchCommandsHostActiveAndCompletedCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbHost host = new DbHost("host1", "h1", "1.1.1.1", "/default");
      DbCommand parent = new DbCommand(host, "x");
      DbCommand child = new DbCommand(host, "y");
      parent.addChild(child);
      child.setStartInstant(new Instant(50));
      child.setEndInstant(new Instant(60));
      child.setActive(false);

      cmfEM.persistCommand(parent);
      cmfEM.persistCommand(child);
      cmfEM.persistHost(host);

      DbCommand deleted = new DbCommand(host, "deleted");
      deleted.setStateEnum(CommandState.DELETED);
      cmfEM.persistCommand(deleted);
      cmfEM.flush();

      // Host filter plus inactive only: the parent is active and the DELETED command is not
      // returned, so only the completed child y matches.
      CommandSearchBuilder commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.setHost(host);
      commandSearchBuilder.setActive(false);
      List<DbCommand> commandList = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      assertEquals(1, commandList.size());
      assertTrue("y".equals(commandList.get(0).getName()));

      commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.setHost(host);
      cmfEM.getCommandDao().searchCommands(commandSearchBuilder).size();

      // With no active filter both x and y come back, and the DELETED command is still left out of
      // the count of 2.
      commandList = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      assertEquals(2, commandList.size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testSearchCommandsAllActiveAndCompletedCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbService service = new DbService("roleactive", "foobar1");
      DbHost host = new DbHost("host1", "h1", "1.1.1.1", "/default");
      DbRole role = DbTestUtils.createRole("x", host, "rt1", service);
      DbCommand activeParent = new DbCommand(role, "x");
      DbCommand childActive = new DbCommand(role, "y");
      activeParent.addChild(childActive);

      activeParent.setActive(true);
      childActive.setActive(true);

      cmfEM.persistCommand(activeParent);
      cmfEM.persistCommand(childActive);
      cmfEM.persistHost(host);
      cmfEM.persistService(service);

      DbService service2 = new DbService("roleactive2", "foobar2");
      DbRole role2 = DbTestUtils.createRole("x2", host, "rt2", service2);
      service2.addRole(role2);
      DbCommand parentCompleted = new DbCommand(role2, "x2");
      parentCompleted.setActive(false);
      DbCommand childCompleted = new DbCommand(role2, "y2");
      childCompleted.setActive(false);

      // childCompleted gets activeParent as its parent, so it is not top level; parentCompleted
      // stays parentless and is the only completed top-level command.
      activeParent.addChild(childCompleted);

      cmfEM.persistCommand(parentCompleted);
      cmfEM.persistCommand(childCompleted);
      cmfEM.persistService(service2);

      DbCommand deleted = new DbCommand(role, "deleted");
      deleted.setStateEnum(CommandState.DELETED);
      cmfEM.persistCommand(deleted);
      cmfEM.flush();

      CommandSearchBuilder commandSearchBuilder = new CommandSearchBuilder();
      // setTopLevel(TRUE) is used here the same way as searchTopLevel() further down: both
      // restrict results to parentless commands.
      commandSearchBuilder.setTopLevel(Boolean.TRUE);
      commandSearchBuilder.setActive(false);
      List<DbCommand> list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      assertEquals(1, list.size());
      assertTrue(parentCompleted.getName().equals(list.get(0).getName()));

      commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.searchTopLevel();
      commandSearchBuilder.setActive(true);
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      assertEquals(1, list.size());
      assertTrue(activeParent.getName().equals(list.get(0).getName()));

      commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.searchTopLevel();
      // Top-level with no active filter returns both parents; the parentless DELETED command is
      // not returned.
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      assertEquals(2, list.size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }

  }

  @Test
  public void testSearchCommandsRoleActiveAndCompletedCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbService service = new DbService("roleactive", "foobar1");
      DbHost host = new DbHost("host1", "h1", "1.1.1.1", "/default");
      DbRole role = DbTestUtils.createRole("x", host, "rt1", service);
      DbCommand parent = new DbCommand(role, "x");
      DbCommand child = new DbCommand(role, "y");
      parent.addChild(child);

      cmfEM.persistCommand(parent);
      cmfEM.persistCommand(child);
      cmfEM.persistHost(host);
      cmfEM.persistService(service);

      cmfEM.flush();

      assertEquals(0,
          cmfEM.getCommandDao().getRoleCompletedCommands(role, -1, -1, 0, 100, null).size());

      CommandSearchBuilder commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.setRole(role);
      // Both role commands keep the default active flag, so an inactive search returns nothing,
      // agreeing with the DAO count above.
      commandSearchBuilder.setActive(false);
      List<DbCommand> list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      assertEquals(0, list.size());

      commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.setRole(role);
      commandSearchBuilder.searchTopLevel();
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      assertEquals(1, list.size());
      assertTrue(parent.equals(list.get(0)));

      commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.setRole(role);
      // skipTopLevel returns the opposite set from searchTopLevel: only commands that have a
      // parent, here the single child.
      commandSearchBuilder.skipTopLevel();
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      assertEquals(1, list.size());
      assertTrue(child.equals(list.get(0)));

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testSearchCommandServiceTopLevelActiveAndCompletedCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      // Same data as the DAO-based service test, plus one active and one completed command under
      // service2 that the service filter must keep out.
      cmfEM.begin(); DbCluster cluster = new DbCluster("c", 3);
      DbService service = new DbService(cluster, "toplevelactive", "foobar");
      DbService service2 = new DbService(cluster, "toplevelactive2", "foobar2");
      Set<DbCommand> activeCommands = new HashSet<>();
      Set<DbCommand> inActiveCommands = new HashSet<>();

      for (int i = 0; i < 10; i++) {
        DbCommand c = new DbCommand(service, "active" + i);
        c.setStartInstant(new Instant(i));
        cmfEM.persistCommand(c);
        activeCommands.add(c);
      }

      DbCommand commandService2 = new DbCommand(service2, "active");
      commandService2.setStartInstant(new Instant(0));
      cmfEM.persistCommand(commandService2);

      for (int i = 0; i < 200; i++) {
        DbCommand command = new DbCommand(service, "inactive" + i);
        command.setStartInstant(new Instant(i));
        command.setEndInstant(new Instant(i + 1));
        command.setActive(false);
        cmfEM.persistCommand(command);
        inActiveCommands.add(command);
      }

      DbCommand inactiveCommandService2 = new DbCommand(service2, "inactive");
      inactiveCommandService2.setStartInstant(new Instant(0));
      inactiveCommandService2.setEndInstant(new Instant(1));
      inactiveCommandService2.setActive(false);
      cmfEM.persistCommand(inactiveCommandService2);

      cmfEM.persistCluster(cluster);
      cmfEM.persistService(service);
      cmfEM.persistService(service2);
      cmfEM.flush();

      CommandSearchBuilder commandSearchBuilder = new CommandSearchBuilder();
      // The setters return the builder, so filters chain; this search should return exactly the
      // ten active commands of the first service.
      commandSearchBuilder.setService(service).searchTopLevel()
          .setActive(true);
      List<DbCommand> list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      Set<DbCommand> responseSet = new HashSet<>(list);
      assertEquals(10, responseSet.size());
      assertTrue(responseSet.containsAll(activeCommands));

      commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.setService(service).searchTopLevel()
          .setActive(false)
          .setLimit(110);
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      responseSet = new HashSet<>(list);
      // Limit 110 gives 110 distinct results, all from the first service's 200 completed commands;
      // service2's completed command is not among them.
      assertEquals(110, responseSet.size());
      assertTrue(inActiveCommands.containsAll(responseSet));

      // Test offset.
      commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.setService(service).searchTopLevel()
          .setActive(false)
          .setLimit(1)
          .setOffset(10);
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      responseSet = new HashSet<>(list);
      // Offset 10 skips inactive199 to inactive190, giving inactive189 as in the DAO test.
      assertEquals(1, list.size());
      assertEquals("inactive189", list.get(0).getName());
      assertTrue(inActiveCommands.containsAll(responseSet));

      // Specify both start time and end time.
      commandSearchBuilder = new CommandSearchBuilder();
      // setStartTimeBefore(20) with setEndTimeAfter(10) reproduces the DAO window 10 to 20, so the
      // first row is inactive19 again.
      commandSearchBuilder.setService(service).searchTopLevel()
          .setActive(false).setStartTimeBefore(20)
          .setEndTimeAfter(10)
          .setLimit(10)
          .setOffset(0);
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      responseSet = new HashSet<>(list);
      assertEquals(10, responseSet.size());
      assertEquals("inactive19", list.get(0).getName());
      assertTrue(inActiveCommands.containsAll(responseSet));

      // Specify only start time.
      commandSearchBuilder = new CommandSearchBuilder();
      // setEndTimeAfter(10) alone gives the same 180 rows as the DAO's start-bound-only case: 190
      // matches minus the 10 skipped, from inactive189 to inactive10.
      commandSearchBuilder.setService(service).searchTopLevel()
          .setActive(false)
          .setEndTimeAfter(10)
          .setLimit(200)
          .setOffset(10);
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      responseSet = new HashSet<>(list);
      assertEquals(180, responseSet.size());
      assertEquals("inactive189", list.get(0).getName());
      assertEquals("inactive10", list.get(179).getName());
      assertTrue(inActiveCommands.containsAll(responseSet));

      // Specify only end time.
      commandSearchBuilder = new CommandSearchBuilder();
      // setStartTimeBefore(2) alone keeps inactive1 and inactive0, matching the DAO's
      // end-bound-only case.
      commandSearchBuilder.setService(service).searchTopLevel()
          .setActive(false)
          .setStartTimeBefore(2)
          .setLimit(10)
          .setOffset(0);
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      responseSet = new HashSet<>(list);
      assertEquals(2, responseSet.size());
      assertEquals("inactive1", list.get(0).getName());
      assertEquals("inactive0", list.get(1).getName());
      assertTrue(inActiveCommands.containsAll(responseSet));

      // Test filtering out non-toplevel commands. Add a child command and make sure it
      // is not returned by the query.
      DbCommand c = new DbCommand(service, "hasparent");
      // list.get(0) is inactive1 from the previous search; giving it a child must not change the
      // top-level count of 200.
      list.get(0).addChild(c);
      c.setActive(false);
      cmfEM.persistCommand(c);
      cmfEM.flush();

      commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.setService(service).searchTopLevel()
          .setActive(false);
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      responseSet = new HashSet<>(list);
      assertEquals(200, responseSet.size());
      // 211 again: service2's commands are not counted for the first service.
      assertEquals(211, cmfEM.getCommandDao().getServiceCommands(service).size());

      // Test for commands whose parent has no service
      DbCommand command2 = new DbCommand(service, "hasparent2");
      command2.setActive(false);
      DbCommand parent = new DbCommand("global_command");
      parent.addChild(command2);
      cmfEM.persistCommand(parent);
      cmfEM.persistCommand(command2);
      cmfEM.flush();

      commandSearchBuilder = new CommandSearchBuilder();
      // searchServiceTopLevel also admits commands whose parent has no service, which raises the
      // count from 200 to 201 with command2.
      commandSearchBuilder.setService(service).searchTopLevel()
          .searchServiceTopLevel().setActive(false);
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      responseSet = new HashSet<>(list);
      assertTrue(list.contains(command2));
      assertEquals(201, responseSet.size());
      assertEquals(212, cmfEM.getCommandDao().getServiceCommands(service).size());

      // Part 2: give the parent another service.
      DbService service3 = new DbService(cluster, "toplevelactive3", "foobar3");
      // Moving the parent to service3 must still leave command2 top level for its own service
      // under searchServiceTopLevel.
      parent.setService(service3);
      cmfEM.persistService(service3);
      cmfEM.flush();

      // The child still counts as top level for its own service
      commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.setService(service).searchTopLevel()
          .searchServiceTopLevel().setActive(false);
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      responseSet = new HashSet<>(list);
      assertTrue(responseSet.contains(command2));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Tests for find by name.
   */
  @Test
  public void testSearchCommandsByName() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      // c is finished and so inactive, with times 10 to 30; c3 stays active with zero start and
      // end; the third deadbeef command has no times set.
      DbCommand c = new DbCommand("deadbeef");
      c.finish(CommandState.FINISHED, true, "Tasty");
      c.setStartInstant(new Instant(10));
      c.setEndInstant(new Instant(30));
      DbCommand c3 = new DbCommand("deadbeef");
      c3.setStartInstant(new Instant(0));
      c3.setEndInstant(new Instant(0));

      cmfEM.persistCommand(c);
      cmfEM.persistCommand(new DbCommand("deadbeef"));
      cmfEM.persistCommand(c3);
      cmfEM.persistCommand(new DbCommand("foobar"));

      CommandSearchBuilder commandSearchBuilder = new CommandSearchBuilder();
      // setCommand filters by exact command name, and ordering by active descending puts the two
      // active commands ahead of the finished one.
      commandSearchBuilder.setCommand("deadbeef").setOrderBy("active").setSortOrder("desc");
      List<DbCommand> list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      assertEquals(3, list.size());
      // The ordering is by active state, so the last one will be the completed one.
      assertEquals(true, list.get(0).isActive());
      assertEquals(true, list.get(1).isActive());
      assertEquals(false, list.get(2).isActive());

      commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.setCommand("foobar").setOrderBy("active").setSortOrder("desc");
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      assertEquals(1, list.size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Searches for reapable commands through {@link CommandSearchBuilder}.
   */
  @Test
  public void testSearchReapableCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();

      DbCommand c = new DbCommand("foo");
      c.finish(CommandState.FINISHED, true, "foo");
      // Start times are small fixed millisecond values, so the cutoffs below are fixed numbers
      // rather than being relative to now.
      c.setStartInstant(new Instant(3));
      cmfEM.persistCommand(c);

      c = new DbCommand("bar");
      c.setStartInstant(new Instant(2));
      c.finish(CommandState.FINISHED, true, "bar");
      c.setResultDataReaped(true);
      cmfEM.persistCommand(c);

      DbCommand c3 = new DbCommand("baz");
      c3.setStartInstant(new Instant(30));
      c3.finish(CommandState.FINISHED, true, "baz");
      cmfEM.persistCommand(c3);

      CommandSearchBuilder commandSearchBuilder = new CommandSearchBuilder();
      // Combines not reaped, name foo, inactive, ascending start time, and start before 4; foo
      // starts at 3 and qualifies.
      commandSearchBuilder.setResultDataReaped(false).setCommand("foo").setActive(false)
          .setOrderBy("starttime").setStartTimeBefore(4);
      List<DbCommand> list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);

      DbCommandDao2 commandDao = cmfEM.getCommandDao();

      // foo started before the cutoff.
      getReapableCommands(commandDao, "foo", new Instant().minus(Duration.standardHours(1)));
      assertEquals(1, list.size());
      assertEquals("foo", list.get(0).getName());

      // bar is already reaped.
      commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.setResultDataReaped(false).setCommand("bar").setActive(false)
          .setOrderBy("starttime").setStartTimeBefore(4);
      // bar starts at 2, before the cutoff, but it is already reaped, so it is excluded.
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      assertEquals(0, list.size());

      // baz started after the cutoff.
      commandSearchBuilder = new CommandSearchBuilder();
      commandSearchBuilder.setResultDataReaped(false).setCommand("baz").setActive(false)
          .setOrderBy("starttime").setStartTimeBefore(4);
      // baz starts at 30, after the cutoff of 4, so nothing matches.
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);

      assertEquals(0, list.size());

      // now add more baz commands and use a later cutoff.
      c = new DbCommand("baz");
      // c now refers to a baz command starting at 10; c5 starts at 20 and c3 at 30.
      c.setStartInstant(new Instant(10));
      c.finish(CommandState.FINISHED, true, "baz");
      cmfEM.persistCommand(c);

      DbCommand c5 = new DbCommand("baz");
      c5.setStartInstant(new Instant(20));
      c5.finish(CommandState.FINISHED, true, "baz");
      cmfEM.persistCommand(c5);

      // Check that all three are found, ordered by start time.
      commandSearchBuilder = new CommandSearchBuilder();
      // Cutoff 50 admits all three baz commands, in ascending start order: c (10), c5 (20), c3
      // (30).
      commandSearchBuilder.setResultDataReaped(false).setCommand("baz").setActive(false)
          .setOrderBy("starttime").setStartTimeBefore(50);
      list = cmfEM.getCommandDao().searchCommands(commandSearchBuilder);
      assertEquals(3, list.size());
      assertEquals(c, list.get(0));
      assertEquals(c5, list.get(1));
      assertEquals(c3, list.get(2));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testSearchFindDeletedCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbService service = new DbService("s", "foo");
      cmfEM.persistService(service);

      DbCommand cmd1 = new DbCommand(service, "1");
      cmfEM.persistCommand(cmd1);
      DbCommand cmd2 = new DbCommand(service, "2");
      cmfEM.persistCommand(cmd2);
      DbCommand deleted1 = new DbCommand(service, "deleted1");
      deleted1.setStateEnum(CommandState.DELETED);
      cmfEM.persistCommand(deleted1);
      DbCommand deleted2 = new DbCommand(service, "deleted2");
      deleted2.setStateEnum(CommandState.DELETED);
      cmfEM.persistCommand(deleted2);

      cmfEM.flush();
      CommandSearchBuilder commandSearchBuilder = new CommandSearchBuilder();
      // selectId makes the search return ids, which searchCommandsForIds hands back as Longs; only
      // the two DELETED ones match.
      commandSearchBuilder.searchDeleted().setOrderBy("id").selectId();
      List<Long> list = cmfEM.getCommandDao().searchCommandsForIds(commandSearchBuilder);
      // A raw Set is built from the ids so it can be compared with the ImmutableSet of expected
      // ids, ignoring order.
      Set responseSet = new HashSet<>(list);
      assertEquals(ImmutableSet.of(deleted1.getId(), deleted2.getId()),
          responseSet);

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * A search for deleted commands must leave the deleted filter on for later queries.
   */
  @Test
  public void testSearchDeletedThenActiveCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbService service = new DbService("sd", "foo");
      cmfEM.persistService(service);
      DbCommand deleted = new DbCommand(service, "deleted");
      deleted.setStateEnum(CommandState.DELETED);
      cmfEM.persistCommand(deleted);
      cmfEM.flush();

      DbCommandDao2 dao = cmfEM.getCommandDao();
      // searchDeleted finds the single DELETED command.
      assertEquals(1, dao.searchCommands(new CommandSearchBuilder().searchDeleted()).size());
      // A later getActiveCommands call on the same DAO must not include the DELETED command.
      assertFalse(dao.getActiveCommands().contains(deleted));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Each index gets its own service, host (address 1.1.1.index) and role so calls do not clash.
   * Parent and child share the given active flag, and each active call adds one command under each
   * name.
   */
  private void makeCommand(int index, boolean active, CmfEntityManager cmfEM) {
    DbService service = new DbService("roleactive" + index, "foobar" + index);
    DbHost host = new DbHost("host" + index, "h" + index, "1.1.1." + index, "/default");
    DbRole role = DbTestUtils.createRole("x" + index, host, "rt1", service);
    // The parent is named CHILD_CMD_NAME and the child PARENT_CMD_NAME; since both share the
    // active flag, the per-name totals asserted below are the same either way.
    DbCommand parent = new DbCommand(role, CHILD_CMD_NAME);
    DbCommand child = new DbCommand(role, PARENT_CMD_NAME);
    parent.addChild(child);

    parent.setActive(active);
    child.setActive(active);

    cmfEM.persistCommand(parent);
    cmfEM.persistCommand(child);
    cmfEM.persistHost(host);
    cmfEM.persistService(service);
  }

  private void assertActiveCountGroupedByName(
      CmfEntityManager cmfEM,
      Set<String> filter,
      Map<String, Integer> expectedCommands) {
    // Each row is expected to hold the command name at index 0 and its active count at index 1.
    List<Object[]> res = cmfEM.getCommandDao().findActiveCountGroupedByName(filter);
    // The size check combined with the per-row lookup means every expected name must appear and no
    // extra name may.
    assertEquals(expectedCommands.size(), res.size());
    for (int i = 0; i < res.size(); i++) {
      String cmd = (String)res.get(i)[0];
      // The count is parsed from its string form, so any numeric type the query returns for it is
      // accepted.
      int count =Integer.parseInt(res.get(i)[1].toString());
      Integer expectedCount = expectedCommands.get(cmd);
      if (expectedCount != null) {
        // Both sides are widened to long so the assertEquals(long, long) overload compares
        // numbers, not boxed objects.
        assertEquals((long)expectedCount, count);
      } else {
        fail("Unexpected command " + cmd);
      }
    }
  }

  @Test
  public void testFindActiveCountGroupedByName() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();

      // Indexes 1 and 3 are active and index 2 is not, so each name has an active count of 2.
      makeCommand(1, true, cmfEM);
      makeCommand(2, false, cmfEM);
      makeCommand(3, true, cmfEM);
      cmfEM.flush();

      // An empty filter set excludes no names, so both names appear with count 2.
      assertActiveCountGroupedByName(
          cmfEM,
          Collections.<String>emptySet(),
          ImmutableMap.<String,Integer>builder()
              .put("childCmd", 2)
              .put("parentCmd", 2)
              .build());

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testFindActiveCountGroupedByNameAndFilter() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();

      makeCommand(1, true, cmfEM);
      makeCommand(2, false, cmfEM);
      makeCommand(3, true, cmfEM);
      cmfEM.flush();

      // The filter set lists names to leave out: with childCmd excluded, only parentCmd remains,
      // still with count 2.
      assertActiveCountGroupedByName(
        cmfEM,
        ImmutableSet.of("childCmd"),
        ImmutableMap.<String,Integer>builder()
            .put("parentCmd", 2)
            .build());

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Persists host h_index and a completed service command with the given
   * times and success.
   */
  private void makeServiceCommandWithSuccess(
      DbService service,
      int index,
      long start,
      long end,
      boolean success,
      CmfEntityManager cmfEM) {
    DbHost host = new DbHost("host" + index, "h" + index, "1.1.1." + index, "/default");
    cmfEM.persistHost(host);

    // The command has no parent, so it is a top-level service command named CHILD_CMD_NAME.
    DbCommand parent = new DbCommand(service, CHILD_CMD_NAME);

    makeCommandWithSuccess(parent, start, end, success, cmfEM);
  }

  private void makeRoleCommandWithSuccess(
      DbRole role,
      long start,
      long end,
      boolean success,
      CmfEntityManager cmfEM) {
    DbCommand parent = new DbCommand(role, CHILD_CMD_NAME);

    makeCommandWithSuccess(parent, start, end, success, cmfEM);
  }

  /**
   * Sets the start and end times, the success flag and the inactive flag, then persists, so every
   * command it makes counts as completed.
   */
  private void makeCommandWithSuccess(
      DbCommand cmd,
      long start,
      long end,
      boolean success,
      CmfEntityManager cmfEM) {
    cmd.setStartInstant(new Instant(start));
    cmd.setEndInstant(new Instant(end));
    cmd.setSuccess(success);
    cmd.setActive(false);

    cmfEM.persistCommand(cmd);
  }

  @Test
  public void testFindSuccessFilterForTopLevelServiceCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbService service = new DbService("roleactive", "foobar");
      cmfEM.persistService(service);

      // Query window 1 to 10: commands running 2 to 3, 2 to 4 and 3 to 5 fall inside; the one
      // running 13 to 15 falls outside. That gives success false 1, true 2, null 3.
      makeServiceCommandWithSuccess(service, 1, 2, 3, true, cmfEM);
      makeServiceCommandWithSuccess(service, 2, 2, 4, false, cmfEM);
      makeServiceCommandWithSuccess(service, 3, 3, 5, true, cmfEM);
      // Out of bounds this should not get returned.
      makeServiceCommandWithSuccess(service, 4, 13, 15, true, cmfEM);

      cmfEM.flush();

      List<DbCommand> failedServices = cmfEM.getCommandDao()
          .getServiceTopLevelCompletedCommands(
              service, 1, 10, 0, 10, false);
      assertEquals(1, failedServices.size());

      List<DbCommand> successfulServices = cmfEM.getCommandDao()
          .getServiceTopLevelCompletedCommands(
              service, 1, 10, 0, 10, true);
      assertEquals(2, successfulServices.size());

      List<DbCommand> allServices = cmfEM.getCommandDao()
          .getServiceTopLevelCompletedCommands(
              service, 1, 10, 0, 10, null);
      assertEquals(3, allServices.size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testFindSuccessFilterForTopLevelCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbService service = new DbService("roleactive", "foobar");
      cmfEM.persistService(service);

      // The same window as the previous test, but here the out-of-window command failed; the
      // failed count stays 1, so the time window excludes it whatever its success flag.
      makeServiceCommandWithSuccess(service, 1, 2, 3, true, cmfEM);
      makeServiceCommandWithSuccess(service, 2, 2, 4, false, cmfEM);
      makeServiceCommandWithSuccess(service, 3, 3, 5, true, cmfEM);
      // Out of bounds this should not get returned.
      makeServiceCommandWithSuccess(service, 4, 13, 15, false, cmfEM);

      cmfEM.flush();

      // This tests to ensure that the service join will work properly with the
      // success filter as well.
      List<DbCommand> failedSvcCmds =
          cmfEM.getCommandDao().getServiceTopLevelCompletedCommands(
              service, 1, 10, 0, 10, false);
      assertEquals(1, failedSvcCmds.size());

      List<DbCommand> successfulSvcCmds =
          cmfEM.getCommandDao().getServiceTopLevelCompletedCommands(
              service, 1, 10, 0, 10, true);
      assertEquals(2, successfulSvcCmds.size());

      List<DbCommand> allSvcCmds = cmfEM.getCommandDao()
          .getServiceTopLevelCompletedCommands(
              service, 1, 10, 0, 10, null);
      assertEquals(3, allSvcCmds.size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testFindSuccessFilterForRoleCommands() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbService service = new DbService("roleactive", "foobar");
      cmfEM.persistService(service);
      DbHost host = new DbHost("host", "h", "1.1.1.1", "/default");
      cmfEM.persistHost(host);
      DbRole role = DbTestUtils.createRole("x", host, "rt1", service);

      // The same four time ranges and success flags as the service tests, applied to role
      // commands, so the expected counts are again 1, 2 and 3.
      makeRoleCommandWithSuccess(role, 2, 3, true, cmfEM);
      makeRoleCommandWithSuccess(role, 2, 4, false, cmfEM);
      makeRoleCommandWithSuccess(role, 3, 5, true, cmfEM);
      // Out of bounds this should not get returned.
      makeRoleCommandWithSuccess(role, 13, 15, false, cmfEM);

      cmfEM.flush();

      List<DbCommand> failedRoleCmds =
          cmfEM.getCommandDao().getRoleCompletedCommands(
              role, 1, 10, 0, 10, false);
      assertEquals(1, failedRoleCmds.size());

      List<DbCommand> successfulRoleCmds =
          cmfEM.getCommandDao().getRoleCompletedCommands(
              role, 1, 10, 0, 10, true);
      assertEquals(2, successfulRoleCmds.size());

      List<DbCommand> allRoleCmds = cmfEM.getCommandDao().getRoleCompletedCommands(
          role, 1, 10, 0, 10, null);
      assertEquals(3, allRoleCmds.size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * The cap of 10 is above the three matches these tests ever expect, so it never cuts the
   * reapable results here.
   */
  private static final int REAP_MAX_COUNT = 10;

  /**
   * Wraps the reapable query with the fixed REAP_MAX_COUNT so the tests only vary the name and the
   * start-time cutoff.
   */
  private List<DbCommand> getReapableCommands(
      DbCommandDao2 commandDao, String commandName, Instant beforeStartTime) {
    return commandDao.getReapableCommandsByNameBeforeStartTime(
        commandName, beforeStartTime, REAP_MAX_COUNT);
  }
}
