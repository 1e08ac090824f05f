/*
 * Tests DbRoleConfigGroup: how it persists and reloads with its service and roles, equality and
 * hashing, config lookup that falls back from group to service, the checks made when adding roles
 * or groups, audit history, and what happens to client configs when a role leaves its service.
 * Database tests first build entities in runInTransaction and then read them back in a separate
 * runInRollbackTransaction, so each read goes through a fresh EntityManager. The other tests work
 * only on in-memory objects. The string constants give each test the same service, group and role
 * names.
 */
package com.wellerix.cmf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.joda.time.Instant;
import org.junit.Test;

public class DbRoleConfigGroupTest extends DbBaseTest {

  private static final String HOST = "foo";
  private static final String RT1 = "rt1";
  private static final String RT2 = "rt2";
  private static final String S1 = "s1";
  private static final String S2 = "s2";
  private static final String ST = "st";
  private static final String RCG1 = "rcg1";
  private static final String RCG2 = "rcg2";
  private static final String R1 = "r1";
  private static final String R2 = "r2";

  @Test
  public void testSave() {
    // Create services, role config groups and a role in a single database transaction.
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        // The host is persisted on its own, while the services, groups and role are persisted only
        // through the two services below.
        DbHost h = new DbHost(HOST, HOST, "1.1.1.1", null);
        em.persist(h);
        DbService s1 = new DbService(S1, ST);
        DbService s2 = new DbService(S2, ST);

        // Each group goes to a different service, so the read-back can tell which group belongs to
        // which service.
        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup(RT1, RCG1);
        s1.addRoleConfigGroup(rcg1);

        DbRoleConfigGroup rcg2 = new DbRoleConfigGroup(RT2, RCG2);
        s2.addRoleConfigGroup(rcg2);
        // Add role r1 to the RoleConfigGroup rcg2
        DbRole r = new DbRole(R1, h, RT2);
        // rcg2 is attached to s2 before the role is added. testAddRoleToGroupWithNoService shows
        // that adding to an unattached group throws. The role's type RT2 matches the group's,
        // which testAddRoleToGroupWithWrongRoleType shows is also required.
        rcg2.addRole(r);
        // Persisting only the two services is enough for the read-back to find both groups and the
        // role.
        em.persist(s1);
        em.persist(s2);
      }
    });

    // Read it back in another transaction.
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        // getSingleResult fails on zero or several matches, so each lookup also checks that
        // exactly one group carries the name.
        Query q = em.createQuery("SELECT a from " + DbRoleConfigGroup.class.getName() + " a WHERE " + "a.name = :name");
        q.setParameter("name", RCG1);
        assertEquals(S1, ((DbRoleConfigGroup) q.getSingleResult()).getService().getName());
        q.setParameter("name", RCG2);
        assertEquals(S2, ((DbRoleConfigGroup) q.getSingleResult()).getService().getName());

        // The query variable is reused for a role lookup. The parameter name stays the same, but
        // it now binds against DbRole.
        q = em.createQuery("SELECT a from " + DbRole.class.getName() + " a WHERE a.name = :name");
        q.setParameter("name", R1);
        // Ensure that the added role instance is still a member of rcg2
        assertEquals(RCG2, ((DbRole) q.getSingleResult()).getRoleConfigGroup().getName());
      }
    });
  }

  @Test
  public void testGetBaseName() {
    // Messages are initialized for English just before the call, and the expected base name is
    // checked under that locale.
    Translator.initializeMessages(SupportedLocale.ENGLISH);
    final String serviceName = "IMPALA";
    final String roleType = "IMPALAD";
    final String basename = DbRoleConfigGroup.getBaseName(serviceName, roleType);
    assertEquals("IMPALA-IMPALAD-BASE", basename);
  }

  @Test
  public void testGetConfig() {
    final DbService s = new DbService("foo", "fooType");
    final DbRoleConfigGroup g = s.getOrCreateRoleConfigGroup("RT");
    final DbConfig c1 = new DbConfig(s, "a1", "v1");
    // Each key is set twice, once service-wide and once for group g, except a3, which exists only
    // service-wide.
    final DbConfig c2 = new DbConfig(s, g, "a1", "v2");
    final DbConfig c3 = new DbConfig(s, "a2", "v3");
    final DbConfig c4 = new DbConfig(s, g, "a2", "v4");
    final DbConfig c5 = new DbConfig(s, "a3", "v5");
    s.addConfig(c1);
    s.addConfig(c2);
    s.addConfig(c3);
    s.addConfig(c4);
    s.addConfig(c5);

    // Group configs should supercede service-wide ones
    assertEquals(c2, g.getConfig("a1"));
    // For a2 the group value c4 wins over the service-wide c3, just as c2 wins over c1 for a1.
    assertEquals(c4, g.getConfig("a2"));
    // a3 has no group-level entry, so the lookup falls back to the service-wide c5.
    assertEquals(c5, g.getConfig("a3"));

    // Should list all the configs specific to this group.
    assertEquals(Sets.newHashSet(c2, c4, c5), Sets.newHashSet(g.getConfigs()));

    // Test default behavior
    assertEquals("v5", g.getConfig("a3", "boo"));
    assertEquals("boo", g.getConfig("nonexistent", "boo")); // no service-level config
  }

  public void testRemoveServiceRemovesRoleConfigGroups() {
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbService s1 = new DbService(S1, ST);
        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup(RT1, RCG1);
        s1.addRoleConfigGroup(rcg1);

        // Persisting the service alone stores its group. The next block expects exactly one group
        // row.
        em.persist(s1);
      }
    });
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        Query q = em.createQuery("SELECT a from " + DbRoleConfigGroup.class.getName() + " a ");
        assertTrue(q.getResultList().size() == 1);
      }
    });

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        Query q = em.createQuery("SELECT a from " + DbService.class.getName() + " a ");
        DbService s1 = (DbService) q.getSingleResult();
        // The service is loaded and removed in a new transaction. The final block then expects no
        // group rows to remain.
        em.remove(s1);
      }
    });
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        Query q = em.createQuery("SELECT a from " + DbRoleConfigGroup.class.getName() + " a ");
        assertTrue(q.getResultList().isEmpty());
      }
    });
  }

  @Test
  public void testUniqueRoleConfigGroup() {
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbService service = new DbService(S1, ST);
        em.persist(service);
        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup(RT1, RCG1);

        // Adding a group that the service already has returns false.
        assertTrue(service.addRoleConfigGroup(rcg1));

        // rcg2 has the same role type and name as rcg1, so the service treats it as a group it
        // already holds.
        DbRoleConfigGroup rcg2 = new DbRoleConfigGroup(RT1, RCG1);
        assertFalse(service.addRoleConfigGroup(rcg2));
      }
    });
  }

  @Test
  public void testEqualsAndHashCode() {
    // These 2 groups are not equal to each other.
    DbRoleConfigGroup rcg1 = new DbRoleConfigGroup(RT1, RCG1);
    DbRoleConfigGroup rcg2 = new DbRoleConfigGroup(RT2, RCG2);
    assertFalse(Objects.equal(rcg1, rcg2));
    // The two groups differ in both role type and name, and the test also requires their hash
    // codes to differ.
    assertFalse(Objects.equal(rcg1.hashCode(), rcg2.hashCode()));

    // Once we set the name to RCG1, the 2 groups are equal.
    rcg2.setName(RCG1);
    // rcg1 has role type RT1 and rcg2 has RT2, yet they are now equal, so equality and hashing do
    // not depend on role type here.
    assertTrue(Objects.equal(rcg1, rcg2));
    assertTrue(Objects.equal(rcg1.hashCode(), rcg2.hashCode()));
    // At this point they are the different instances
    assertNotSame(rcg1, rcg2);

    // Once rcg1 has been added to a service, they are still equal.
    DbService s1 = new DbService(S1, ST);
    // Attaching rcg1 to a service leaves its equality with the unattached rcg2 unchanged.
    assertTrue(s1.addRoleConfigGroup(rcg1));
    assertTrue(Objects.equal(rcg1, rcg2));
    assertTrue(Objects.equal(rcg1.hashCode(), rcg2.hashCode()));
    // Since service s1 already contains rcg1, adding same role group will fail.
    assertFalse(s1.addRoleConfigGroup(rcg2));
    assertTrue(Objects.equal(rcg1, rcg2));
    assertTrue(Objects.equal(rcg1.hashCode(), rcg2.hashCode()));
  }

  @Test
  public void testGetRolesByRoleConfigGroup() {
    // Ensure that the roles added to a particular role config group can later be retrieved.
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbHost h = new DbHost(HOST, HOST, "1.1.1.1", null);
        em.persist(h);
        DbService s1 = new DbService(S1, ST);

        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup(RT1, RCG1);
        s1.addRoleConfigGroup(rcg1);

        // Both groups share role type RT1 under one service and differ only in name. Each gets one
        // role whose name ends in the same digit.
        DbRoleConfigGroup rcg2 = new DbRoleConfigGroup(RT1, RCG2);
        s1.addRoleConfigGroup(rcg2);

        DbRole r1 = new DbRole(R1, h, RT1);
        rcg1.addRole(r1);

        DbRole r2 = new DbRole(R2, h, RT1);
        rcg2.addRole(r2);

        em.persist(s1);
      }
    });

    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        Query q = em.createQuery("SELECT a from " + DbService.class.getName() + " a ");
        DbService s1 = (DbService) q.getSingleResult();
        for (DbRoleConfigGroup rcg : s1.getRoleConfigGroups()) {
          // getOnlyElement fails unless the group holds exactly one role, so roles added to one
          // group must not appear in the other.
          DbRole r = Iterables.getOnlyElement(rcg.getRoles());
          // The last characters of the names must match: rcg1 ends in "1" like r1, and rcg2 ends
          // in "2" like r2.
          assertEquals(rcg.getName().substring(rcg.getName().length() - 1), r.getName().substring(r.getName().length() - 1));
        }
      }
    });
  }

  @Test(expected = IllegalArgumentException.class)
  public void testDeletionOfGroupWithRolesCurrentlyBelongingToItFails() {
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbHost h = new DbHost(HOST, HOST, "1.1.1.1", null);
        em.persist(h);
        DbService s1 = new DbService(S1, ST);

        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup(RT1, RCG1);
        s1.addRoleConfigGroup(rcg1);

        DbRole r1 = new DbRole(R1, h, RT1);
        rcg1.addRole(r1);

        em.persist(s1);
      }
    });

    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        TypedQuery<DbService> q = em.createQuery("SELECT a from " + DbService.class.getName() + " a", DbService.class);
        DbService s = q.getSingleResult();
        DbRoleConfigGroup rcg = Iterables.getOnlyElement(s.getRoleConfigGroups());
        // The group still holds r1, so this removal must throw IllegalArgumentException. The
        // rollback transaction discards any partial change.
        s.removeRoleConfigGroup(rcg);
      }
    });
  }

  @Test(expected = NullPointerException.class)
  public void testAddRoleToGroupWithNoService() {
    DbRoleConfigGroup group = new DbRoleConfigGroup(RT1, RCG1);
    // Try to add a role to the group without adding it to a service
    group.addRole(new DbRole("role1", null, RT1));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testAddRoleToGroupWithWrongRoleType() {
    DbService service = new DbService(S1, "stype1");
    DbRoleConfigGroup group = new DbRoleConfigGroup(RT1, RCG1);
    assertTrue(service.addRoleConfigGroup(group));
    // Try adding the role to the role group with the wrong role type
    group.addRole(new DbRole("role1", null, RT2));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testAddMultipleBaseGroups() {
    DbService s = new DbService(S1, "stype1");

    // g1 and g2 share role type RT1 and are both marked base. The service accepts the first and
    // rejects the second.
    DbRoleConfigGroup g1 = new DbRoleConfigGroup(RT1, RCG1);
    g1.setBase(true);
    DbRoleConfigGroup g2 = new DbRoleConfigGroup(RT1, RCG2);
    g2.setBase(true);

    assertTrue(s.addRoleConfigGroup(g1));
    // Should throw
    s.addRoleConfigGroup(g2);
  }

  @Test
  public void testDisplayName() {
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        final DbService s1 = new DbService("s1", "stype1");
        em.persist(s1);
        final DbService s2 = new DbService("s2", "stype1");
        em.persist(s2);

        final DbRoleConfigGroup g1 = new DbRoleConfigGroup("rt1", "rcg1");
        // Until a display name is set, it reads back as the group's name.
        assertEquals("rcg1", g1.getDisplayName());
        g1.setDisplayName("foo");
        assertTrue(s1.addRoleConfigGroup(g1));

        final DbRoleConfigGroup g2 = new DbRoleConfigGroup("rt1", "rcg2");
        assertEquals("rcg2", g2.getDisplayName());
        // Both groups get the same display name "foo" under different services, and both adds must
        // still succeed.
        g2.setDisplayName("foo");
        assertTrue(s2.addRoleConfigGroup(g2));
      }
    });

    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        Set<String> expectedServices = Sets.newHashSet();
        expectedServices.add("s1");
        expectedServices.add("s2");

        TypedQuery<DbRoleConfigGroup> q = em.createQuery("SELECT rcg from " + DbRoleConfigGroup.class.getName() + " rcg", DbRoleConfigGroup.class);
        for (DbRoleConfigGroup g : q.getResultList()) {
          // remove returns true only the first time a name is seen, so each service must own
          // exactly one listed group. The check after the loop makes sure neither service is
          // missing.
          assertTrue(expectedServices.remove(g.getService().getName()));
          assertEquals("foo", g.getDisplayName());
        }
        assertTrue(expectedServices.isEmpty());
      }
    });
  }

  @Test
  public void testHistory() {
    // The runner drives the add, optional modify and delete cycle. The Ops callbacks supply the
    // entity, the change and the checks run on each stored revision.
    final EnversTestRunner<DbRoleConfigGroup> runner = new EnversTestRunner<DbRoleConfigGroup>(this);
    runner.runHistoryTest(new EnversTestRunner.Ops<DbRoleConfigGroup>() {
      @Override
      public Class<DbRoleConfigGroup> getModelClass() {
        return DbRoleConfigGroup.class;
      }

      @Override
      public boolean supportsModify() {
        return true;
      }

      @Override
      public DbRoleConfigGroup add(EntityManager em) {
        final DbService s = new DbService("foo", "fooSType");
        em.persist(s);
        final DbRoleConfigGroup g = new DbRoleConfigGroup("fooRType", "foo");
        g.setBase(true);
        // The service link is set directly with setService, not through addRoleConfigGroup.
        g.setService(s);
        return g;
      }

      @Override
      public void modify(EntityManager em, DbRoleConfigGroup g) {
        g.setDisplayName("newfoo");
      }

      @Override
      public void postDelete(EntityManager em, DbRoleConfigGroup g) {
        // After the group is deleted, its service is removed too, so nothing from the test stays
        // in the live tables.
        em.remove(g.getService());
      }

      private void testRCG(EntityManager em, DbRoleConfigGroup g, String displayName) {
        final DbService s = g.getService();
        assertEquals("foo", s.getName());
        assertEquals("fooSType", s.getServiceType());
        // find returns null only once the service row is gone, as postDelete arranges. The
        // service's name and type are still read through g.
        assertNull(em.find(DbService.class, s.getId()));
        assertEquals("foo", g.getName());
        assertEquals(displayName, g.getDisplayName());
        assertEquals("fooRType", g.getRoleType());
        assertTrue(g.isBase());
      }

      @Override
      public void testAdd(EntityManager em, DbRoleConfigGroup g) {
        testRCG(em, g, "foo");
      }

      @Override
      public void testModify(EntityManager em, DbRoleConfigGroup g) {
        testRCG(em, g, "newfoo");
      }
    });
  }

  @Test
  public void testClientConfigCleanupNonGatewayNoOtherRoles() {
    final DbHost host = new DbHost("host1", "host1", "1.1.1.1", "/default");
    final DbService service = new DbService("foo", "fooType");
    // This role is built without a host and is attached below through host.addRole.
    final DbRole r1 = new DbRole("r1", "rt1");
    host.addRole(r1);
    service.addRole(r1);
    final DbClientConfig cc = new DbClientConfig("foo.txt", "text/plain", "deadbeef".getBytes());
    cc.setCreatedInstant(new Instant());
    cc.setService(service);
    service.addClientConfig(cc);
    // The client config is linked to the host and registered on the service, so the cleanup must
    // clear both sides.
    cc.addHost(host);
    // Removing the only role drops the client config from both host and service.
    service.removeRole(r1);
    assertTrue(host.getClientConfigs().isEmpty());
    assertTrue(service.getClientConfigs().isEmpty());
  }

  @Test
  public void testClientConfigCleanupOtherRolesExist() {
    final DbHost host = new DbHost("host1", "host1", "1.1.1.1", "/default");
    final DbService service = new DbService("foo", "fooType");
    final DbRole r1 = new DbRole("r1", "rt1");
    host.addRole(r1);
    final DbRole r2 = new DbRole("r2", "rt2");
    host.addRole(r2);
    // Both roles sit on the same host and service, and the client config has no gateway role set.
    service.addRole(r1);
    service.addRole(r2);
    final DbClientConfig cc = new DbClientConfig("foo.txt", "text/plain", "deadbeef".getBytes());
    cc.setCreatedInstant(new Instant());
    cc.setService(service);
    service.addClientConfig(cc);
    cc.addHost(host);
    // The host still has another role (that is NOT a gateway for this
    // client config), so the client config stays around.
    service.removeRole(r1);
    assertTrue(host.getClientConfigs().contains(cc));
    assertTrue(service.getClientConfigs().contains(cc));
  }

  @Test
  public void testClientConfigCleanupGatewayOtherRolesExist() {
    final DbHost host = new DbHost("host1", "host1", "1.1.1.1", "/default");
    final DbService service = new DbService("foo", "fooType");
    final DbRole r1 = new DbRole("r1", "rt1");
    host.addRole(r1);
    final DbRole r2 = new DbRole("r2", "rt2");
    host.addRole(r2);
    service.addRole(r1);
    service.addRole(r2);
    final DbClientConfig cc1 = new DbClientConfig("foo.txt", "text/plain", "deadbeef".getBytes());
    cc1.setCreatedInstant(new Instant());
    cc1.setService(service);
    // cc1 names r1 as its gateway. cc2 is built the same way but has no gateway, so only cc1
    // depends on r1.
    cc1.setGateway(r1);
    service.addClientConfig(cc1);
    cc1.addHost(host);
    final DbClientConfig cc2 = new DbClientConfig("foo.txt", "text/plain", "deadbeef".getBytes());
    cc2.setCreatedInstant(new Instant());
    cc2.setService(service);
    service.addClientConfig(cc2);
    cc2.addHost(host);
    // First client config that is marked as a gateway is removed, but
    // the second one is not.
    service.removeRole(r1);
    assertFalse(host.getClientConfigs().contains(cc1));
    assertFalse(service.getClientConfigs().contains(cc1));
    assertTrue(host.getClientConfigs().contains(cc2));
    assertTrue(service.getClientConfigs().contains(cc2));
  }
}
