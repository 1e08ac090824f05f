/*
 * Exercises the DbService JPA entity both through real entity managers from DbBaseTest and as
 * plain in-memory object graphs. Persistence tests follow one pattern: get an EntityManager, begin
 * a transaction, persist or merge, commit, roll back if still active on failure, and close. Later
 * reads use a fresh manager, so they see stored rows rather than the first persistence context.
 * In-memory tests wire services, hosts, roles, role config groups and configs, mostly through
 * DbTestUtils.createRole, then check derived views such as config lookup, role grouping,
 * cache-busting ids, maintenance mode, versions, staleness and name validation.
 */
package com.wellerix.cmf.model;

import static com.wellerix.cmf.model.DbTestUtils.createRole;
import static com.google.common.collect.Sets.newHashSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.RollbackException;
import javax.persistence.TypedQuery;

import org.junit.Test;

/**
 * Relies on getEntityManager, runInTransaction, runInRollbackTransaction and RunnableWithEM
 * inherited from DbBaseTest; entities built with new and never persisted stay purely in memory.
 */
public class DbServiceTest extends DbBaseTest {

  /**
   * Three phases: store a service at version N, merge and commit it again so it moves to N+1, then
   * merge a copy that still holds N into a new context and expect the version check to reject it.
   */
  @Test
  public void testOptimisticConcurrency() throws Exception {
    // Here's the scenario I'm trying to emulate: There are two simultaneous update on the database,
    // both starting with version N
    EntityManager em1 = null;
    EntityTransaction etx1 = null;
    DbService service;
    try {
      em1 = getEntityManager();
      etx1 = em1.getTransaction();
      etx1.begin();
      service = new DbService("myservice1", "mytype1");
      em1.persist(service);
      etx1.commit(); // This one should work
    } catch (Exception ex) {
      if (etx1.isActive()) {
        etx1.rollback();
      }
      throw ex;
    } finally {
      em1.close();
    }
    // After commit the entity manager is closed, so service is detached and carries the version
    // the provider assigned on insert; initialVersion records that N.
    long initialVersion = service.getOptimisticLockVersion();
    // An alias, not a copy: until the merge below reassigns service, both names point at the one
    // object, so the setName call just below also renames versionZeroDetached.
    DbService versionZeroDetached = service;

    // We've written into '1' now, let's look at a second update
    try {
      em1 = getEntityManager();
      etx1 = em1.getTransaction();
      etx1.begin();
      service.setName("myservice2");
      // As per the JPA specification, during persist, the service parameter becomes managed,
      // and is associated with the current persistence context.  So, when we do the merge,
      // 'versionZeroDetached' does not become managed.  And then once the transaction commits
      // at the end of this block, the version becomes '2'.
      service = em1.merge(versionZeroDetached);
      // service is already managed after merge, and JPA ignores persist on a managed entity apart
      // from cascading, so the commit alone writes the rename.
      em1.persist(service);
      etx1.commit(); // This one should work
    } catch (Exception ex) {
      if (etx1.isActive()) {
        etx1.rollback();
      }
      throw ex;
    } finally {
      em1.close();
    }

    // The merged instance came back from the commit at N+1, while versionZeroDetached was never
    // managed and still holds N; with N = 0 the copies read 1 and 0.
    assertEquals(Long.valueOf(initialVersion + 1), service.getOptimisticLockVersion()); // Make sure it incremented

    try {
      em1 = getEntityManager();
      etx1 = em1.getTransaction();
      etx1.begin();
      // This rename is on the N+1 copy and is never merged; only the stale alias is handed to the
      // new context.
      service.setName("myservice3");
      try {
        // Now, what happens if I do versionZeroDetached.  In other words, we now have a detached
        // copy of the detached object again, but we're associating it to a new persistence context.
        // What happens?
        // I wanted to see what happened to triggers OptimisticLocks, and it does.
        em1.merge(versionZeroDetached);
        // fail raises an AssertionError, which is not an Exception, so it skips the catch below
        // and only the finally block runs before it leaves the test.
        fail("Should have caught OptimisticLockException");
      } catch (OptimisticLockException ex) {
      }
      // Nothing from this phase should be written, so the transaction is always rolled back rather
      // than committed.
      etx1.rollback();
    } catch (Exception ex) {
      // This test has no business throwing any exception.
      if (etx1.isActive()) {
        etx1.rollback();
      }
      throw ex;
    } finally {
      em1.close();
    }
  }


  /**
   * Builds host, service, cluster and role in one transaction, then reloads each through JPQL in a
   * second manager and checks that names and references survived.
   */
  @Test
  public void testSave() throws Exception {
    // The point of this test is to make sure that during/after save, the object is in a consistent
    // state.
    String clustername = "bar";
    String hostname = "foo";
    String roletype = "type1";
    String servicetype = "stype1";
    EntityManager em1 = null;
    EntityTransaction etx1 = null;
    try {
      em1 = getEntityManager();
      etx1 = em1.getTransaction();
      etx1.begin();
      DbHost host = new DbHost("fooID", hostname, "1.1.1.1", null);
      em1.persist(host);
      DbService service = new DbService("myservice", servicetype);
      em1.persist(service);
      // A service built with the two-argument constructor starts without a cluster.
      assertNull(service.getCluster());
      DbCluster cluster = new DbCluster(clustername, 3);
      em1.persist(cluster);
      // The service is managed at this point, so attaching the cluster after persist is still
      // written at commit.
      service.setCluster(cluster);
      // The test never persists the role itself; the lookup of r2 below still expects exactly one
      // stored role of this type.
      createRole("name", host, roletype, service);
      etx1.commit();
    } catch (Exception ex) {
      if (etx1.isActive()) {
        etx1.rollback();
      }
      throw ex;
    } finally {
      // em1 stays null if getEntityManager throws, hence the guard before close.
      if (em1 != null)
        em1.close();
    }
    EntityManager em2 = null;
    EntityTransaction etx2 = null;
    try {
      em2 = getEntityManager();
      etx2 = em2.getTransaction();
      etx2.begin();
      // getSingleResult throws when no row or more than one row matches, so each lookup also
      // asserts that exactly one entity has the given name or type.
      Query q = em2.createQuery("SELECT h FROM " + DbHost.class.getName() + " h WHERE h.name = :name");
      q.setParameter("name", hostname);
      DbHost h2 = (DbHost) q.getSingleResult();
      assertEquals("host not saved correctly", hostname, h2.getName());
      q = em2.createQuery("SELECT r FROM " + DbRole.class.getName() + " r WHERE r.roleType = :type");
      q.setParameter("type", roletype);
      DbRole r2 = (DbRole) q.getSingleResult();
      assertEquals("role not saved correctly", roletype, r2.getRoleType());
      assertEquals("hostref not saved correctly", hostname, r2.getHost().getName());
      q = em2.createQuery("SELECT s FROM " + DbService.class.getName() + " s WHERE s.serviceType = :type");
      q.setParameter("type", servicetype);
      DbService s2 = (DbService) q.getSingleResult();
      assertEquals("service not saved correctly", servicetype, s2.getServiceType());
      // The service was given no version of its own, so its service version is expected to follow
      // the cluster's CDH version.
      assertEquals(s2.getCluster().getCdhVersion(), s2.getServiceVersion());
      assertNotNull(s2.getCluster());
      assertEquals(clustername, s2.getCluster().getName());
      etx2.commit();
    } catch (Exception ex) {
      if (etx2.isActive()) {
        etx2.rollback();
      }
      throw ex;
    } finally {
      if (em2 != null)
        em2.close();
    }
  }

  /**
   * Counts are computed per role type over the service's roles: type A has x and y, giving 2, B
   * has z, giving 1, and an unknown type gives 0 rather than an error.
   */
  @Test
  public void testCountByRoleType() {
    DbHost h = new DbHost("h1", "h1", "1.2.3.4", "/default");
    DbService s = new DbService("myservice4", "myservice4Type");
    createRole("x", h, "A", s);
    createRole("y", h, "A", s);
    createRole("z", h, "B", s);
    assertEquals(2, s.getRoleInstanceCountOfRoleType("A"));
    assertEquals(0, s.getRoleInstanceCountOfRoleType("Z"));
    assertEquals(1, s.getRoleInstanceCountOfRoleType("B"));
  }

  @Test
  public void testServiceDeleteOWithExistingDataContext() {
    DbCluster cluster1 = new DbCluster("cluster1", 999);
    DbService service1 = new DbService(cluster1, "service1", "fooService");
    DbService service2 = new DbService(cluster1, "service2", "fooService2");
    // data context 1 has only service 1
    DbDataContext dataContext1 =
        DbDataContext.createDbDataContextFrom("datacontext", "dc", "base", Sets.newHashSet(service1));
    EntityManager entityManager = getEntityManager();
    EntityTransaction entityTransaction = entityManager.getTransaction();
    entityTransaction.begin();
    entityManager.persist(cluster1);
    entityManager.persist(service1);
    entityManager.persist(service2);
    entityManager.persist(dataContext1);
    // The flush sends the inserts before commit, so any constraint problem with the setup shows up
    // here rather than being mixed into the delete steps.
    entityManager.flush();
    entityTransaction.commit();
    entityManager.close();
    entityManager = getEntityManager();
    // delete service 2, which has no dependencies - should be legal
    entityTransaction = entityManager.getTransaction();
    entityTransaction.begin();
    // service2 is detached after the previous close, and remove accepts only managed entities, so
    // it is merged into the new context first.
    entityManager.remove(entityManager.merge(service2));
    entityTransaction.commit();
    entityManager.close();
    entityManager = getEntityManager();
    // delete service 1, which has datacontext 1 - should be illegal
    entityTransaction = entityManager.getTransaction();
    entityTransaction.begin();
    entityManager.remove(entityManager.merge(service1));
    try {
      // The delete of service1 is only sent at commit; the stored reference from the data context
      // makes the commit fail, and JPA reports a failed commit as RollbackException.
      entityTransaction.commit();
      fail("Commit should raise exception");
    } catch (Exception ex) {
      assertTrue(ex instanceof RollbackException);
    } finally {
      entityManager.close();
    }
  }

  /**
   * Configs are attached at three scopes: the service alone, the service plus the RT role config
   * group, and a single role; lookups are expected to keep those scopes apart.
   */
  @Test
  public void testGetConfigs() {
    DbService s = new DbService("myservice4", "myservice4Type");
    DbHost h = new DbHost("h1", "myHost", "1.2.3.4", "/default");
    DbRole r = createRole("myservice4Role", h, "RT", s);
    DbConfig c1 = new DbConfig(s, "a1", "v1");
    // The first call creates the RT group and the call for c5 gets it back, so c2 and c5 share the
    // group that getSingleRoleConfigGroup("RT") returns below.
    DbConfig c2 = new DbConfig(s, s.getOrCreateRoleConfigGroup("RT"), "a1", "v2");
    DbConfig c3 = new DbConfig(r, "a2", "v3");
    DbConfig c4 = new DbConfig(s, "a2", "v4");
    DbConfig c5 = new DbConfig(s, s.getOrCreateRoleConfigGroup("RT"), "a2", "v5");
    DbConfig c6 = new DbConfig(s, "a3", "v6");
    DbConfig c7 = new DbConfig(r, "a4", "v7");
    s.addConfig(c1);
    s.addConfig(c2);
    s.addConfig(c3);
    s.addConfig(c4);
    s.addConfig(c5);
    s.addConfig(c6);
    s.addConfig(c7);
    assertEquals(c1, s.getServiceConfig("a1"));
    // a4 exists only as the role-level c7, so the service-level lookup finds nothing.
    assertEquals(null, s.getServiceConfig("a4"));
    assertEquals(c2, s.getServiceConfig(s.getSingleRoleConfigGroup("RT"), "a1"));
    assertEquals(c5, s.getServiceConfig(s.getSingleRoleConfigGroup("RT"), "a2"));
    // Verify direct service and service/role config group for a service,
    // and configuration for just a single role.
    assertEquals(Sets.newHashSet(c1, c2, c3, c4, c5, c6, c7), Sets.newHashSet(s
        .getImmutableConfigs()));
  }

  /**
   * A service loaded in a second persistence context must still change its cache-busting id when a
   * config is added to it.
   */
  @Test
  public void testCacheBustingIdAndSessions() {
    long id = -1;
    EntityManager em = getEntityManager();
    EntityTransaction et = em.getTransaction();
    et.begin();
    DbService tmp = new DbService("tmp", "TMP");
    tmp.addConfig(new DbConfig(tmp, "key", "value"));
    em.persist(tmp);
    em.flush();
    // The generated id is read after the flush, which writes the insert; later the service is
    // found again by this id.
    id = tmp.getId();

    et.commit();
    em.close();

    // Open a new session.
    em = getEntityManager();
    et = em.getTransaction();
    et.begin();
    // find in a new manager returns an instance loaded from storage, not the object persisted
    // above.
    DbService tmp2 = em.find(DbService.class, id);
    long cacheId = tmp2.getCacheBustingId();
    tmp2.addConfig(new DbConfig(tmp, "key2", "value2"));
    assertNotSame(cacheId, tmp2.getCacheBustingId());
  
    // At this point, since the service is in the session, the cbid should have
    // changed.
    et.rollback();

    em.close();
  }

  /**
   * Reading the configs must leave the cache-busting id alone, while adding or removing one must
   * change it.
   */
  @Test
  public void testCacheBustingIdAndSetModifications() {
    DbService s = new DbService("myservice4", "myservice4Type");
    long id = s.getCacheBustingId();

    // Access the lazy collection.
    s.getImmutableConfigs();
    assertEquals(id, s.getCacheBustingId());

    // Add an item to the collection, which should bust the cache.
    s.addConfig(new DbConfig(s, "key", "value"));
    assertNotSame(id, s.getCacheBustingId());
    // The new id is the baseline for the removal check.
    id = s.getCacheBustingId();

    // Remove an item.
    Iterator<DbConfig> it = s.getImmutableConfigs().iterator();
    s.removeConfig(it.next());
    assertNotSame(id, s.getCacheBustingId());
  }

  /**
   * The role is linked to both service and host in memory only; the test checks that
   * getConfigValue sees an add, an in-place value change and a remove followed by a re-add of the
   * same key.
   */
  @Test
  public void testCacheBustingIdAndDbRoleGetConfigValue() {
    DbService service = new DbService("myservice4", "myservice4Type");
    service.setName("x");
    DbHost host = new DbHost("x", "x", "1.1.1.1", "/default");
    DbRole role = new DbRole("", "");
    role.setId(-1L);
    service.addRole(role);
    host.addRole(role);

    service.addConfig(new DbConfig(role, "Key", "Value1"));
    assertEquals("Value1", role.getConfigValue("Key"));

    // The value is changed directly on the config, bypassing addConfig, so the read must still
    // pick up the new value.
    role.getConfig("Key").setValue("Value2");
    assertEquals("Value2", role.getConfigValue("Key"));

    service.removeConfig(role.getConfig("Key"));
    // Removing and adding again with the same key must not leave Value2 visible.
    service.addConfig(new DbConfig(role, "Key", "Value3"));
    assertEquals("Value3", role.getConfigValue("Key"));
  }

  /**
   * Same three steps as the getConfigValue test, read through getConfig(...).getValue().
   */
  @Test
  public void testCacheBustingIdAndDbRoleGetConfig() {
    DbService service = new DbService("myservice4", "myservice4Type");
    service.setName("x");
    DbHost host = new DbHost("x", "x", "1.1.1.1", "/default");
    DbRole role = new DbRole("", "");
    role.setId(-1L);
    service.addRole(role);
    host.addRole(role);

    service.addConfig(new DbConfig(role, "Key", "Value1"));
    assertEquals("Value1", role.getConfig("Key").getValue());

    role.getConfig("Key").setValue("Value2");
    assertEquals("Value2", role.getConfig("Key").getValue());

    service.removeConfig(role.getConfig("Key"));
    service.addConfig(new DbConfig(role, "Key", "Value3"));
    assertEquals("Value3", role.getConfig("Key").getValue());
  }

  /**
   * Same three steps again, read through the role's config map.
   */
  @Test
  public void testCacheBustingIdAndDbRoleGetConfigMap() {
    DbService service = new DbService("myservice4", "myservice4Type");
    service.setName("x");
    DbHost host = new DbHost("x", "x", "1.1.1.1", "/default");
    DbRole role = new DbRole("", "");
    role.setId(-1L);
    service.addRole(role);
    host.addRole(role);

    service.addConfig(new DbConfig(role, "Key", "Value1"));
    assertEquals("Value1", role.getConfigsMap().get("Key"));

    role.getConfig("Key").setValue("Value2");
    assertEquals("Value2", role.getConfigsMap().get("Key"));

    service.removeConfig(role.getConfig("Key"));
    service.addConfig(new DbConfig(role, "Key", "Value3"));
    assertEquals("Value3", role.getConfigsMap().get("Key"));
  }

  /**
   * Stores one active and one inactive command for a service, then checks that getActiveCommands
   * filters while both rows exist.
   */
  @Test
  public void testActiveCommands() {
    DbService s = new DbService("testactivecommands", "activetype");
    EntityManager em = getEntityManager();
    EntityTransaction et = em.getTransaction();
    et.begin();
    em.persist(s);
    // The flush writes the service before the commands that point at it are persisted.
    em.flush();

    em.persist(new DbCommand(s, "foo"));
    DbCommand inactive = new DbCommand(s, "bar");
    // Marked inactive before persist, so it is stored with the flag already off.
    inactive.setActive(false);
    em.persist(inactive);

    long id = s.getId();
    et.commit();
    em.close();

    em = getEntityManager();
    // Loaded in a new manager, so getActiveCommands reflects what was stored: 1 active out of 2
    // rows, as the JPQL count confirms.
    s = em.find(DbService.class, id);
    assertEquals(1, s.getActiveCommands().size());
    assertEquals(Long.valueOf(2),
        em.createQuery("SELECT COUNT(c) FROM DbCommand c WHERE c.service = :service")
            .setParameter("service", s)
            .getSingleResult());
    em.close();
  }

  /**
   * The constructor accepts any name; only validateIdentifier rejects it, here a lone hyphen.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testIllegalName1() {
    DbService s = new DbService("-", "X");
    DbService.validateIdentifier("service", s.getName());
  }

  /**
   * An empty name is rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testIllegalName2() {
    DbService s = new DbService("", "X");
    DbService.validateIdentifier("service", s.getName());
  }

  /**
   * A name made only of a space is rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testIllegalName3() {
    DbService s = new DbService(" ", "X");
    DbService.validateIdentifier("service", s.getName());
  }

  /**
   * The @ character is rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testIllegalName4() {
    DbService s = new DbService("foo@", "X");
    DbService.validateIdentifier("service", s.getName());
  }

  /**
   * A 65-character name is rejected for its length alone, since X on its own is fine.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testIllegalName5() {
    DbService s = new DbService(Strings.repeat("X", 65), "X");
    DbService.validateIdentifier("service", s.getName());
  }

  /**
   * Letters, a leading underscore and repeated hyphens after the first character all pass
   * validateIdentifier.
   */
  @Test
  public void testLegalNames() {
    DbService s = new DbService("foo", "X");
    DbService.validateIdentifier("service", s.getName());
    s = new DbService("_foo", "X");
    DbService.validateIdentifier("service", s.getName());
    s = new DbService("_fooA--A-A", "X");
    DbService.validateIdentifier("service", s.getName());
  }

  /**
   * s1 and s2 share the name but differ in service type and constructor, yet are equal; a
   * different name makes them unequal, and null is never equal.
   */
  @Test
  public void testEquals() {
    DbService s1 = new DbService("blah", "blahType");
    DbService s2 = new DbService(null, "blah", "xyzType");
    assertTrue(s1.equals(s2));
    DbService s3 = new DbService("xyz", "blahType");
    assertFalse(s1.equals(s3));
    assertFalse(s1.equals(null));
  }

  /**
   * Matches testEquals: the equal pair gives one hash code, and for these two names the hash codes
   * differ.
   */
  @Test
  public void testHashCode() {
    DbService s1 = new DbService("blah", "blahType");
    DbService s2 = new DbService(null, "blah", "xyzType");
    assertTrue(s1.hashCode() == s2.hashCode());
    DbService s3 = new DbService("xyz", "blahType");
    assertFalse(s1.hashCode() == s3.hashCode());
  }


  /**
   * getRolesByType groups roles into sets keyed by role type: roletype1 holds one role, roletype2
   * holds two.
   */
  @Test
  public void testRolesByType() {
    DbHost host = new DbHost("hostID1", "hostname1", "1.1.1.1", null);
    DbService service = new DbService("myservice", "foo");
    createRole("name1", host, "roletype1", service);
    createRole("name2", host, "roletype2", service);
    createRole("name3", host, "roletype2", service);
    Map<String, Set<DbRole>> rolesByType = service.getRolesByType();

    assertEquals(rolesByType.get("roletype1").size(), 1);
    assertEquals(rolesByType.get("roletype2").size(), 2);

  }

  /**
   * group1 and group2 are base groups for their types and group3 is a second RT2 group; roles 2 to
   * 4 each override foo.
   */
  @Test
  public void testGetRoleOverridesForRoleConfigGroup() {
    DbHost host = new DbHost("hostID1", "hostname1", "1.1.1.1", null);
    DbService service = new DbService("myservice", "foo");
    DbRoleConfigGroup group1 = new DbRoleConfigGroup("roletype1", "group1");
    DbRoleConfigGroup group2 = new DbRoleConfigGroup("roletype2", "group2");
    DbRoleConfigGroup group3 = new DbRoleConfigGroup("roletype2", "group3");
    group1.setBase(true);
    group2.setBase(true);
    service.addRoleConfigGroup(group1);
    service.addRoleConfigGroup(group2);
    service.addRoleConfigGroup(group3);

    createRole("name1", host, "roletype1", service);
    DbRole role2 = createRole("name2", host, "roletype2", service);
    DbRole role3 = createRole("name3", host, "roletype2", service);
    DbRole role4 = createRole("name4", host, "roletype2", service);

    // After these calls the assertions expect role2 to remain alone with group2 while roles 3 and
    // 4 count under group3.
    group3.addRole(role3);
    group3.addRole(role4);

    service.addConfig(new DbConfig(role2, "foo", "bar"));
    service.addConfig(new DbConfig(role3, "foo", "bar"));
    service.addConfig(new DbConfig(role4, "foo", "bar"));

    // role1 is in the base role group, so has no overrides
    assertTrue(service.getRoleLevelOverridesForGroup("foo", "roletype1", group1).isEmpty());
    // only role2 has an override, and role2 is the only role in its role group
    assertTrue(service.getRoleLevelOverridesForGroup("foo", "roletype2", group2).size() == 1);
    // only role 3&4 have an override, and role 3&4 are the only roles in their role group
    assertTrue(service.getRoleLevelOverridesForGroup("foo", "roletype2", group3).size() == 2);

  }

  /**
   * checkMaintenanceMode combines the service's own flag with its cluster's and lists each owner
   * that is in maintenance.
   */
  @Test
  public void testCheckMaintenanceMode() {
    DbCluster cluster = new DbCluster("cdh3", 3);
    DbService service = new DbService(cluster, "myservice", "foo");
    assertFalse(service.checkMaintenanceMode().isEffectivelyOn());

    // Cluster in maintenance mode
    cluster.enterMaintenanceMode();
    // Only the cluster is in maintenance, yet the service reports it as effectively on with the
    // cluster as owner.
    MaintenanceMode mm = service.checkMaintenanceMode();
    assertTrue(mm.isEffectivelyOn());
    assertTrue(mm.getOwners().contains(cluster));

    // Service in maintenance mode
    service.enterMaintenanceMode();
    mm = service.checkMaintenanceMode();
    assertTrue(mm.isEffectivelyOn());
    // The cluster is still in maintenance here; the check only requires the service to be among
    // the owners.
    assertTrue(mm.getOwners().contains(service));

    service.leaveMaintenanceMode();
    cluster.leaveMaintenanceMode();
    // With both flags cleared the combined state is off again.
    assertFalse(service.checkMaintenanceMode().isEffectivelyOn());
  }

  /**
   * Without its own version the service takes the cluster's CDH version, here 3.1.0.
   */
  @Test
  public void testVersion() {
    DbCluster cluster = new DbCluster("cdh3", CdhReleases.of(3L, 1L, 0L));
    DbService service = new DbService(cluster, "myservice", "foo");
    assertEquals(cluster.getCdhVersion(), service.getServiceVersion());
  }

  /**
   * An explicit service version of 3.1.2 wins over the cluster's 3.1.0, so the two differ.
   */
  @Test
  public void testServiceVersion() {
    DbCluster cluster = new DbCluster("cdh3", CdhReleases.of(3L, 1L, 0L));
    DbService service = new DbService(cluster, "myservice", "foo", CdhReleases.of(3L, 1L, 2L));
    assertNotEquals(cluster.getCdhVersion(), service.getServiceVersion());
  }

  /**
   * With no cluster there is no CDH version to follow, and the service reports CmReleases.MGMT.
   */
  @Test
  public void testVersionNoCluster() {
    DbService service = new DbService(null, "myservice", "foo");
    assertEquals(CmReleases.MGMT, service.getServiceVersion());
  }

  /**
   * The display name falls back to the name until set; setting it leaves the name unchanged.
   */
  @Test
  public void testDisplayNames() {
    DbService s = new DbService("foo", "X");
    assertEquals(s.getName(), s.getDisplayName());
    s.setDisplayName("foobar");
    assertEquals("foobar", s.getDisplayName());
    assertEquals("foo", s.getName());
  }

  /**
   * Three services share display name foo but sit in different clusters or in none, which must be
   * allowed; the second block reads them back and rolls back.
   */
  @Test
  public void testUniqueDisplayNames() {
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster c1 = new DbCluster("c1", 1);
        DbCluster c2 = new DbCluster("c2", 1);
        em.persist(c1);
        em.persist(c2);
        DbService s1 = new DbService("s1", "ST");
        s1.setDisplayName("foo");
        s1.setCluster(c1);
        em.persist(s1);
        DbService s2 = new DbService("s2", "ST");
        s2.setDisplayName("foo");
        s2.setCluster(c2);
        em.persist(s2);
        DbService s3 = new DbService("s3", "ST");
        s3.setDisplayName("foo");
        em.persist(s3);
      }
    });
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        TypedQuery<DbService> q = em.createQuery(
            "SELECT s FROM " + DbService.class.getName() + " s", DbService.class);
        List<DbService> services = q.getResultList();
        assertEquals(3, services.size());
        for (DbService s : services) {
          assertEquals("foo", s.getDisplayName());
        }
      }
    });
  }

  /**
   * Two services in the same cluster with display name foo; the test expects the resulting
   * PersistenceException to propagate out of runInTransaction.
   */
  @SuppressWarnings("unused")
  @Test (expected = PersistenceException.class)
  public void testDuplicateDisplayName() {
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster c = new DbCluster("c", 1);
        em.persist(c);
        DbService s1 = new DbService("s1", "ST");
        s1.setDisplayName("foo");
        s1.setCluster(c);
        em.persist(s1);
        DbService s2 = new DbService("s2", "ST");
        s2.setDisplayName("foo");
        s2.setCluster(c);
        em.persist(s2);
      }
    });
  }

  /**
   * getBaseRoleConfigGroup returns the base group of a role type; getSingleRoleConfigGroup returns
   * the only group of a type. Both throw IllegalStateException for an unknown type, and the single
   * lookup also throws once a type has two groups.
   */
  @Test
  @SuppressWarnings("ConstantConditions")
  public void testBaseRoleConfigGroups() {
    DbService s = new DbService("s", "ST");

    DbRoleConfigGroup g1 = new DbRoleConfigGroup("RT1", "group 1");
    g1.setBase(true);
    assertTrue(s.addRoleConfigGroup(g1));

    DbRoleConfigGroup g2 = new DbRoleConfigGroup("RT2", "group 2");
    g2.setBase(true);
    assertTrue(s.addRoleConfigGroup(g2));

    // Tests with only base groups.
    try {
      s.getBaseRoleConfigGroup("does not exist");
      fail("Should have thrown an exception");

    } catch (IllegalStateException e) {
      // Expected.
    }
    assertEquals(g1, s.getBaseRoleConfigGroup("RT1"));
    assertEquals(g2, s.getBaseRoleConfigGroup("RT2"));

    try {
      s.getSingleRoleConfigGroup("does not exist");
      fail("Should have thrown an exception");
    } catch (IllegalStateException e) {
      // Expected.
    }
    assertEquals(g1, s.getSingleRoleConfigGroup("RT1"));
    assertEquals(g2, s.getSingleRoleConfigGroup("RT2"));

    // Add one more group.
    assertTrue(s.addRoleConfigGroup(new DbRoleConfigGroup("RT2", "group 3")));
    assertEquals(g2, s.getBaseRoleConfigGroup("RT2"));
    try {
      s.getSingleRoleConfigGroup("does not exist");
      fail("Should have thrown an exception");
    } catch (IllegalStateException e) {
      // Expected.
    }
    assertEquals(g1, s.getSingleRoleConfigGroup("RT1"));
    try {
      s.getSingleRoleConfigGroup("RT2");
      fail("Should have thrown an exception");
    } catch (IllegalStateException e) {
      // Expected.
    }
  }

  /**
   * EnversTestRunner drives the Ops callbacks below: add builds the entity, postDelete cleans up
   * what add created, and testAdd and testModify check the audited states.
   */
  @Test
  public void testHistory() {
    EnversTestRunner<DbService> utils = new EnversTestRunner<DbService>(this);
    utils.runHistoryTest(new EnversTestRunner.Ops<DbService>() {
      @Override
      public Class<DbService> getModelClass() {
        return DbService.class;
      }

      @Override
      public DbService add(EntityManager em) {
        DbCluster c = new DbCluster("foo", 4);
        em.persist(c);
        // Only the cluster is persisted here; the returned service is handed back unpersisted to
        // the runner.
        return new DbService(c, "foo", "fooType");
      }

      @Override
      public void postDelete(EntityManager em, DbService s) {
        // The cluster was created by add, so it is removed alongside the service.
        em.remove(s.getCluster());
      }

      @Override
      public void testAdd(EntityManager em, DbService s) {
        DbCluster c = s.getCluster();
        assertEquals("foo", c.getName());
        assertEquals(Long.valueOf(4), c.getVersion());
        // The cluster row is expected to be gone from the live table, while the service still
        // exposes its cluster's name and version of 4.
        assertNull(em.find(DbCluster.class, c.getId()));

        assertEquals("foo", s.getName());
        assertEquals("fooType", s.getServiceType());
      }

      @Override
      public boolean supportsModify() {
        return true;
      }

      @Override
      public void modify(EntityManager em, DbService s) {
        s.setDisplayName("bar");
      }

      @Override
      public void testModify(EntityManager em, DbService s) {
        assertEquals("bar", s.getDisplayName());
      }
    });
  }

  /**
   * Both roles are configured as running; the service's staleness follows its roles: FRESH with
   * FRESH gives FRESH, STALE_REFRESHABLE with FRESH gives STALE_REFRESHABLE, and STALE_REFRESHABLE
   * with STALE gives STALE.
   */
  @Test
  public void testGetConfigStalenessStatus() {
    DbService s = new DbService();
    s.setName("s1");
    DbRole r1 = new DbRole("r1", "rt1");
    r1.setConfiguredStatusEnum(RoleState.RUNNING);
    s.addRole(r1);
    DbRole r2 = new DbRole("r2", "rt2");
    r2.setConfiguredStatusEnum(RoleState.RUNNING);
    s.addRole(r2);
    r1.setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
    r2.setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
    assertEquals(ConfigStalenessStatus.FRESH, s.getConfigStalenessStatus());
    r1.setConfigStalenessStatus(ConfigStalenessStatus.STALE_REFRESHABLE);
    assertEquals(ConfigStalenessStatus.STALE_REFRESHABLE, s.getConfigStalenessStatus());
    r2.setConfigStalenessStatus(ConfigStalenessStatus.STALE);
    assertEquals(ConfigStalenessStatus.STALE, s.getConfigStalenessStatus());
  }

  @Test
  public void testGetRolesWithOverrides() {
    DbService s = new DbService("myservice4", "myservice4Type");

    DbHost h1 = new DbHost("h1", "myHost1", "1.2.3.4", "/default");
    // r11 and r21 have no role-level configs, so they never appear in the override sets.
    createRole("r11", h1, "RT1", s);
    DbRole r12 = createRole("r12", h1, "RT1", s);
    DbConfig c1 = new DbConfig(r12, "a1", "v1");
    s.addConfig(c1);


    createRole("r21", h1, "RT2", s);
    DbRole r22 = createRole("r22", h1, "RT2", s);
    DbConfig c2 = new DbConfig(r22, "a2", "v2");
    s.addConfig(c2);

    // Overrides of the given config names are not counted.
    assertEquals(s.getRolesWithOverrides(), newHashSet(r12, r22));
    // Excluding a2 drops r22, whose only override is a2, and keeps r12 for its a1 override.
    assertEquals(s.getRolesWithOverrides(newHashSet("a2")), newHashSet(r12));
  }


}
