/*
 * Tests for DbRole, in two styles. The persistence tests write and commit in one entity manager,
 * then read back in a fresh one so the checks see what was stored. The rest build plain objects in
 * memory. They cover filtering roles by type, the configured-status enum and its effect on
 * staleness, display names, name validation through DbService.validateIdentifier, and equality by
 * name. They also cover maintenance mode inherited from cluster, service and host, Envers history,
 * and how processes are attached to a role and its host.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.EnumSet;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.junit.Assert;
import org.junit.Test;

public class DbRoleTest extends DbBaseTest {

  @Test
  public void testSave() throws Exception {
    // Test that the objects persist successfully
    String hostname = "foo";
    String roletype = "type1";
    String servicetype = "stype1";

    EntityManager em = null;
    EntityTransaction etx = null;
    try {
      em = getEntityManager();
      etx = em.getTransaction();
      etx.begin();
      DbHost host = new DbHost("fooID", hostname, "1.1.1.1", null);
      em.persist(host);
      DbService service = new DbService("myservice", servicetype);
      DbRole role = new DbRole("name", host, roletype);
      service.addRole(role);
      em.persist(service);
      em.persist(role);

      // Each block follows the same pattern: commit on success, roll back only if the transaction
      // is still active, rethrow, and always close the manager.
      etx.commit();
    } catch (Exception ex) {
      if (etx.isActive()) {
        etx.rollback();
      }
      throw ex;
    } finally {
      if (em != null) {
        em.close();
      }
    }

    EntityManager em2 = null;
    EntityTransaction etx2 = null;

    try {
      em2 = getEntityManager();
      etx2 = em2.getTransaction();
      etx2.begin();
      // The JPQL names the entity by its fully qualified class name. getSingleResult fails if zero
      // or several hosts match, so the test relies on "foo" being the only host with that name.
      Query hostquery =
          em2.createQuery("SELECT h FROM " + DbHost.class.getName()
              + " h WHERE h.name = :name");
      hostquery.setParameter("name", hostname);
      DbHost livehost = (DbHost) hostquery.getSingleResult();
      Assert.assertEquals("host not saved correctly", hostname,
          livehost.getName());

      Query rolequery =
          em2.createQuery("SELECT r FROM " + DbRole.class.getName()
              + " r WHERE r.roleType = :type");
      rolequery.setParameter("type", roletype);
      DbRole liverole = (DbRole) rolequery.getSingleResult();
      Assert.assertEquals("role not saved correctly", roletype,
          liverole.getRoleType());
      // Reading the host name through the role checks that the role-to-host link was stored, not
      // just the two rows.
      Assert.assertEquals("hostref not saved correctly", hostname, liverole
          .getHost().getName());
      etx2.commit();
    } catch (Exception ex) {
      if (etx2.isActive()) {
        etx2.rollback();
      }
      throw ex;
    } finally {
      if (em2 != null) {
        em2.close();
      }
    }
  }

  @Test
  public void testGetRolesByType() throws Exception {
    // Test that roles are returned properly when filtered by type.
    String hostname = "foo2";
    String roletype = "type12";
    String servicetype = "stype12";

    EntityManager em = null;
    EntityTransaction etx = null;
    // The service id is captured inside the first transaction and carried into the second manager.
    // The test expects persist to have assigned it before commit.
    Long serviceid;
    try {
      em = getEntityManager();
      etx = em.getTransaction();
      etx.begin();
      DbHost host = new DbHost("foo2ID", hostname, "1.1.1.1", null);
      em.persist(host);
      DbService service = new DbService("myservice2", servicetype);

      // Four roles are added to one service; only role2 and role4 use roletype. The "foo" and
      // "bar" roles must be left out, which gives the expected count of 2 at the find below.
      DbRole role = new DbRole("name1", host, "foo");
      service.addRole(role);

      // this one should match
      DbRole role2 = new DbRole("name2", host, roletype);
      service.addRole(role2);

      DbRole role3 = new DbRole("name3", host, "bar");
      service.addRole(role3);

      // this one should match too
      DbRole role4 = new DbRole("name4", host, roletype);
      service.addRole(role4);

      em.persist(service);
      em.persist(role);
      em.persist(role2);
      em.persist(role3);
      em.persist(role4);
      serviceid = service.getId();
      etx.commit();
    } catch (Exception ex) {
      if (etx.isActive()) {
        etx.rollback();
      }
      throw ex;
    } finally {
      if (em != null) {
        em.close();
      }
    }

    EntityManager em2 = null;
    EntityTransaction etx2 = null;

    try {
      em2 = getEntityManager();
      etx2 = em2.getTransaction();
      etx2.begin();
      DbService service = em2.find(DbService.class, serviceid);
      Assert.assertTrue(service.getRolesWithType(roletype).size() == 2);
      etx2.commit();
    } catch (Exception ex) {
      if (etx2.isActive()) {
        etx2.rollback();
      }
      throw ex;
    } finally {
      if (em2 != null) {
        em2.close();
      }
    }
  }

  /**
   * The test passes only if IllegalArgumentException escapes. The earlier assertions must hold
   * first, since a failed assert raises AssertionError instead. Either setting "INVALID" or
   * reading it back as an enum may be the call that throws.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testStatusEnum() {
    DbRole role = new DbRole("name1", null, "foo");
    role.setConfiguredStatusEnum(RoleState.RUNNING);
    Assert.assertEquals(role.getConfiguredStatusEnum(), RoleState.RUNNING);
    // The string form of the configured status is expected to equal RoleState.toString, and
    // setting that string maps back to the same enum.
    Assert.assertEquals(role.getConfiguredStatus(), RoleState.RUNNING
        .toString());
    role.setConfiguredStatus(RoleState.STOPPED.toString());
    Assert.assertEquals(role.getConfiguredStatusEnum(), RoleState.STOPPED);
    // Setting a random string will throw an exception.
    role.setConfiguredStatus("INVALID");
    role.getConfiguredStatusEnum();
  }

  @Test
  public void testStoppingRoleClearsStalenessFlag() {
    DbRole r = new DbRole("name", "rt");
    r.setConfiguredStatusEnum(RoleState.RUNNING);
    r.setConfigStalenessStatus(ConfigStalenessStatus.STALE);
    // complementOf yields every RoleState except STOPPED, so each other state is tried in turn on
    // the same STALE role.
    for (RoleState state : EnumSet.complementOf(EnumSet.of(RoleState.STOPPED))) {
      // The role shouldn't be modified when it's getting set to a non-stopped state.
      r.setConfiguredStatusEnum(state);
      Assert.assertEquals(ConfigStalenessStatus.STALE, r.getConfigStalenessStatus());
    }
    // ...but a STOPPED role should be marked as FRESH.
    r.setConfiguredStatusEnum(RoleState.STOPPED);
    Assert.assertEquals(ConfigStalenessStatus.FRESH, r.getConfigStalenessStatus());
  }

  @Test
  public void testStoppedRoleCantBeMadeStale() {
    DbRole r = new DbRole("name", "rt");
    r.setConfiguredStatusEnum(RoleState.STOPPED);
    Assert.assertEquals(ConfigStalenessStatus.FRESH, r.getConfigStalenessStatus());
    // The staleness status of a STOPPED role can't be updated.
    for (ConfigStalenessStatus status : ConfigStalenessStatus.values()) {
      r.setConfigStalenessStatus(status);
      Assert.assertEquals(ConfigStalenessStatus.FRESH, r.getConfigStalenessStatus());
    }
    // ...but a non-STOPPED role can be.
    for (RoleState state : EnumSet.complementOf(EnumSet.of(RoleState.STOPPED))) {
      r.setConfiguredStatusEnum(state);
      for (ConfigStalenessStatus status : ConfigStalenessStatus.values()) {
        r.setConfigStalenessStatus(status);
        Assert.assertEquals(status, r.getConfigStalenessStatus());
      }
    }
  }

  public void testGetConfig() {
    DbService s = new DbService("foo", "fooType");
    DbHost h = new DbHost("h1", "myHost", "1.2.3.4", "/default");
    DbRole r = DbTestUtils.createRole("fooRole", h, "RT", s);
    DbConfig c1 = new DbConfig(s, "a1", "v1");
    DbConfig c2 = new DbConfig(s, s.getOrCreateRoleConfigGroup("RT"), "a1", "v2");
    DbConfig c3 = new DbConfig(r, "a2", "v3");
    DbConfig c4 = new DbConfig(s, "a2", "v4");
    DbConfig c5 = new DbConfig(s, s.getOrCreateRoleConfigGroup("RT"), "a2", "v5");
    DbConfig c6 = new DbConfig(s, "a3", "v6");
    s.addConfig(c1);
    s.addConfig(c2);
    s.addConfig(c3);
    s.addConfig(c4);
    s.addConfig(c5);
    s.addConfig(c6);

    Assert.assertEquals(c3, r.getConfig("a1"));
    Assert.assertEquals(c5, r.getConfig("a2"));
    Assert.assertEquals(c6, r.getConfig("a3"));
    Assert.assertEquals(Sets.newHashSet(c3, c5, c6), Sets.newHashSet(r.getConfigs()));
    Assert.assertEquals("v6", r.getConfig("a3", "boo"));
    Assert.assertEquals("boo", r.getConfig("nonexistent", "boo"));
  }
  /**
  * Checks that role display follows rt (hostname) format
  */
  @Test
  public void testDisplayNameFormat() {
    DbService s = new DbService("foo", "fooType");
    DbHost h = new DbHost("h1", "myHost", "1.2.3.4", "/default");
    DbRole r = DbTestUtils.createRole("fooRole", h, "RT", s);
    // The role type "RT" and the host name "myHost" both appear lower-cased, as type, a space,
    // then the host in parentheses.
    String expected = "rt (myhost)";
    String actual = r.getDisplayName();
    Assert.assertEquals(expected, actual);
  } 
  /**
  * Checks that role display follows rt (hostname) format
  */
  @Test
  public void testRoleDisplayName() {
    DbService s = new DbService("foo", "HDFS");
    DbHost h = new DbHost("h1", "myHost", "1.2.3.4", "/default");
    DbRole r = DbTestUtils.createRole("fooRole", h, "NAMENODE", s);
    // For an HDFS service the NAMENODE type is expected as "NameNode", so the type text depends on
    // the service and role type, not only on lower-casing.
    String expected = "NameNode (myhost)";
    String actual = r.getDisplayName();
    Assert.assertEquals(expected, actual);
  }
  /**
  * Checks that display name only contains the first part of the hostname
  */
  @Test
  public void testDisplayNameContainsOnlyFirstPartOfHostName() {
    DbService s = new DbService("foo", "fooType");
    DbHost hMultiPart = new DbHost("h1", "abcd.def", "1.2.3.4", "/default");
    DbRole rMultiPart = DbTestUtils.createRole("fooRole", hMultiPart, "bar", s);
    // For host "abcd.def" the expected text keeps only "abcd", dropping everything from the first
    // dot.
    String expected = "bar (abcd)";
    String actual = rMultiPart.getDisplayName();

    Assert.assertEquals(expected, actual);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testIllegalName1() {
    // The DbRole constructor accepts the bad name; the rejection is expected from
    // validateIdentifier. The first argument only labels the kind of identifier.
    DbRole s = new DbRole("-", "X");
    DbService.validateIdentifier("service", s.getName());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testIllegalName2() {
    // An empty name is rejected.
    DbRole s = new DbRole("", "X");
    DbService.validateIdentifier("service", s.getName());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testIllegalName3() {
    // A name made only of a space is rejected.
    DbRole s = new DbRole(" ", "X");
    DbService.validateIdentifier("role", s.getName());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testIllegalName4() {
    // The "@" character makes the name invalid.
    DbRole s = new DbRole("foo@", "X");
    DbService.validateIdentifier("role", s.getName());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testIllegalName5() {
    // A 65-character name is rejected, so names longer than 64 characters fail.
    DbRole s = new DbRole(Strings.repeat("X", 65), "X");
    DbService.validateIdentifier("role", s.getName());
  }

  @Test
  public void testLegalNames() {
    // A leading underscore and hyphens after the first character are accepted.
    DbRole s = new DbRole("foo", "X");
    DbService.validateIdentifier("role", s.getName());
    s = new DbRole("_foo", "X");
    DbService.validateIdentifier("role", s.getName());
    s = new DbRole("_fooA--A-A", "X");
    DbService.validateIdentifier("role", s.getName());
  }

  @Test
  public void testEquals() {
    // Roles with the same name but different types are equal and share a hash code, so equality
    // rests on the name alone.
    DbRole r1 = new DbRole("role1", "fooType");
    DbRole r2 = new DbRole("role1", "barType");
    Assert.assertEquals(r1, r2);
    Assert.assertEquals(r1.hashCode(), r2.hashCode());
    Assert.assertNotSame(r1, r2);

    DbRole r3 = new DbRole("role2", "fooType");
    Assert.assertFalse(r1.equals(r3));
    // For these two names the hash codes are also required to differ, not just equality.
    Assert.assertFalse(r1.hashCode() == r3.hashCode());

    // Comparing with null returns false rather than throwing.
    Assert.assertFalse(r1.equals(null));
  }

  @Test
  public void testCheckMaintenanceMode() {
    MaintenanceMode mm = null;

    DbCluster cluster = new DbCluster("cdh3", 3L);
    DbService service = new DbService(cluster, "myservice", "foo");
    DbRole role = new DbRole("hmm", "hmmType");
    service.addRole(role);
    DbHost host = new DbHost("hostID1", "hostname1", "1.1.1.1", null);
    // The role is linked to a service inside the cluster and to a host, so checkMaintenanceMode
    // can see all three as possible owners alongside the role itself.
    host.addRole(role);

    // at first the role should not be in maintenance mode (effectively)
    Assert.assertFalse(role.checkMaintenanceMode().isEffectivelyOn());

    // now when we put the cluster in maintenance mode, things should change.
    cluster.enterMaintenanceMode();
    // Each time another level enters maintenance mode, that level is expected among the owners
    // while the state stays effectively on.
    mm = role.checkMaintenanceMode();
    Assert.assertTrue(mm.isEffectivelyOn());
    Assert.assertTrue(mm.getOwners().contains(cluster));

    // put the service in maintenance mode
    service.enterMaintenanceMode();
    mm = role.checkMaintenanceMode();
    Assert.assertTrue(mm.isEffectivelyOn());
    Assert.assertTrue(mm.getOwners().contains(service));

    // put the host in maintenance mode
    host.enterMaintenanceMode();
    mm = role.checkMaintenanceMode();
    Assert.assertTrue(mm.isEffectivelyOn());
    Assert.assertTrue(mm.getOwners().contains(host));

    // now put the role itself in maintenance mode
    role.enterMaintenanceMode();
    mm = role.checkMaintenanceMode();
    Assert.assertTrue(mm.isEffectivelyOn());
    Assert.assertTrue(mm.getOwners().contains(role));

    // now remove the role from maintenance mode. it should still be effectively on.
    role.leaveMaintenanceMode();
    Assert.assertTrue(role.checkMaintenanceMode().isEffectivelyOn());

    // Leave host maintenance mode
    host.leaveMaintenanceMode();
    Assert.assertTrue(role.checkMaintenanceMode().isEffectivelyOn());

    // and now service
    service.leaveMaintenanceMode();
    Assert.assertTrue(role.checkMaintenanceMode().isEffectivelyOn());

    // now leave the cluster, and it should go off.
    cluster.leaveMaintenanceMode();
    Assert.assertFalse(role.checkMaintenanceMode().isEffectivelyOn());
  }

  @Test
  public void testHistory() {
    EnversTestRunner<DbRole> eTester = new EnversTestRunner<DbRole>(this);
    eTester.runHistoryTest(new EnversTestRunner.ImmutableOps<DbRole>() {
      @Override
      public Class<DbRole> getModelClass() {
        return DbRole.class;
      }

      @Override
      public DbRole add(EntityManager em) {
        DbService s = new DbService("foo", "fooSType");
        em.persist(s);
        DbRoleConfigGroup g = new DbRoleConfigGroup("fooRType", "foo");
        g.setBase(true);
        g.setService(s);
        em.persist(g);
        DbHost h = new DbHost("h1", "host.name.com", "1.2.3.4", "/default");
        em.persist(h);

        DbRole r = new DbRole("r1", "fooRType");
        r.setService(s);
        r.setRoleConfigGroup(g);
        r.setHost(h);
        return r;
      }

      @Override
      public void postDelete(EntityManager em, DbRole r) {
        // The host, group and service are removed only here, after the role that refers to them
        // has been deleted.
        em.remove(r.getHost());
        em.remove(r.getRoleConfigGroup());
        em.remove(r.getService());
      }

      @Override
      public void testAdd(EntityManager em, DbRole r) {
        DbService s = r.getService();
        Assert.assertEquals("foo", s.getName());
        Assert.assertEquals("fooSType", s.getServiceType());
        // The service, group and host are expected to be absent from em when testAdd runs, while
        // the role still reports their field values.
        Assert.assertNull(em.find(DbService.class, s.getId()));

        DbRoleConfigGroup g = r.getRoleConfigGroup();
        Assert.assertEquals("foo", g.getName());
        Assert.assertEquals("foo", g.getDisplayName());
        Assert.assertEquals("fooRType", g.getRoleType());
        Assert.assertTrue(g.isBase());
        Assert.assertNull(em.find(DbRoleConfigGroup.class, g.getId()));

        DbHost h = r.getHost();
        Assert.assertEquals("h1", h.getHostId());
        Assert.assertEquals("host.name.com", h.getName());
        Assert.assertNull(em.find(DbHost.class, h.getId()));

        Assert.assertEquals("r1", r.getName());
        Assert.assertEquals("fooRType", r.getRoleType());
      }

      // No need for a 'testSetter' -- all values are immutable.
    });
  }

  @Test
  public void testProcesses() {
    // The role gets its host before any process is added, because addProcess is expected to copy
    // both the role and that host onto the process.
    DbHost h = new DbHost("h", "h", "1.2.3.4", "/default");
    DbRole r = new DbRole("r", "rt");
    r.setHost(h);

    DbProcess p1 = new DbProcess("p1");
    DbProcess p2 = new DbProcess("p2");

    Assert.assertNull(p1.getHost());
    Assert.assertNull(p1.getRole());
    Assert.assertNull(p2.getHost());
    Assert.assertNull(p2.getRole());

    // Do the roles first.
    Assert.assertTrue(r.addProcess(p1));
    Assert.assertEquals(h, p1.getHost());
    Assert.assertEquals(r, p1.getRole());

    // Adding the same process twice returns false the second time and leaves its host and role
    // unchanged.
    Assert.assertFalse(r.addProcess(p1));
    Assert.assertEquals(h, p1.getHost());
    Assert.assertEquals(r, p1.getRole());

    // Removing returns true once and false after that, and the process keeps its host and role
    // references.
    Assert.assertTrue(r.removeProcess(p1));
    Assert.assertEquals(h, p1.getHost());
    Assert.assertEquals(r, p1.getRole());

    Assert.assertFalse(r.removeProcess(p1));
    Assert.assertEquals(h, p1.getHost());
    Assert.assertEquals(r, p1.getRole());

    // Now the hosts.
    Assert.assertTrue(h.addProcess(p1));
    Assert.assertEquals(h, p1.getHost());
    Assert.assertEquals(r, p1.getRole());

    Assert.assertFalse(r.addProcess(p1));
    Assert.assertEquals(h, p1.getHost());
    Assert.assertEquals(r, p1.getRole());

    // Removing through the host also detaches p1 from the role, which is why r.addProcess(p1)
    // returns true again below.
    Assert.assertTrue(h.removeProcess(p1));

    // Re-test various ops.
    Assert.assertTrue(r.addProcess(p1));
    Assert.assertTrue(r.addProcess(p2));
    // getImmutableProcesses reflects both additions, and clearProcesses empties the role's set.
    Assert.assertEquals(2L, r.getImmutableProcesses().size());
    r.clearProcesses();
    Assert.assertEquals(0L, r.getImmutableProcesses().size());
  }


  @Test
  public void testClearStoppedProcesses() {
    DbHost h = new DbHost("h", "h", "1.2.3.4", "/default");
    DbRole r = new DbRole("r", "rt");
    r.setHost(h);

    DbProcess p1 = new DbProcess("p1");
    DbProcess anotherP1 = new DbProcess("p1");
    // anotherP1 has the same name as p1 but is created 1000 units later and is running. Both are
    // accepted, so the two count as distinct processes.
    anotherP1.setCreatedInstant(p1.getCreatedInstant().plus(1000L));
    anotherP1.setRunning(true);

    Assert.assertTrue(r.addProcess(p1));
    Assert.assertTrue(r.addProcess(anotherP1));

    // clearStoppedProcesses removes and returns only the stopped process with that name. A second
    // call finds nothing, and the running duplicate remains attached.
    Assert.assertEquals(ImmutableSet.of(p1), r.clearStoppedProcesses(p1.getName()));
    Assert.assertTrue(r.clearStoppedProcesses(p1.getName()).isEmpty());
    Assert.assertEquals(ImmutableSet.of(anotherP1), r.getImmutableProcesses());
  }
}
