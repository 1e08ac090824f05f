/*
 * Tests how DbConfig entities are saved, read back and compared when they are attached to a
 * service, a role config group, a role, a host, a shared all-hosts config container or an external
 * account. The persistence tests write entities with one entity manager and one transaction,
 * commit, close it, and then read through a second entity manager, so the values come from the
 * database and not from the first manager's cache. testGetConfig checks which of several competing
 * values each role gets for one attribute. testEquals and testConfigScope work only on objects
 * that are never persisted, testEmptyStringConfig checks how an empty value is stored, and
 * testHistory hands DbConfig to EnversTestRunner through callbacks.
 */
package com.wellerix.cmf.model;

import static com.wellerix.cmf.model.Enums.ConfigContainerType.ALL_HOSTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.Enums.ConfigContainerType;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.enterprise.dbutil.DbType;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test DB persistence for instances of {@code DbConfig}.
 */
public class DbConfigTest extends DbBaseTest {

  /**
   * Saves configs at the role, role-config-group, host and all-hosts-container levels in one
   * transaction, then reloads them and checks the counts and the lookups at each level.
   */
  @Test
  public void testSave() throws Exception {
    // Each attribute name is distinct, so each config can be fetched on its own by a query that
    // expects exactly one row.
    final String attr = "abc123";
    final String hostAttr = "host123";
    final String allHostsAttr = "allHosts";
    DbConfigContainer hostsConfigContainer = null;

    // Declared outside the first try block so the read phase can compare the reloaded rows with
    // the values originally written.
    DbConfig roleConfig;

    DbConfig hostSpecificConfig;
    DbConfig allHostsConfig;

    String hostId = "host1ID";

    // Persist some entities.
    EntityManager em = null;
    EntityTransaction etx = null;
    try {
      em = getEntityManager();
      etx = em.getTransaction();
      // All writes share one transaction; a failure anywhere rolls back the whole set.
      etx.begin();

      DbService service = new DbService("myservice", "servtype1");
      // This group's type "footype" differs from the role's type "type1", so the role should not
      // see this config; the size check of 4 after reload depends on that.
      service.addConfig(new DbConfig(service,
          service.getOrCreateRoleConfigGroup("footype"),
          "attr1", "val1")); // service config override for different type.

      // The host joins the shared all-hosts container before it is persisted, so after reload it
      // is expected to expose the container's own configs as well as its own.
      hostsConfigContainer = getOrCreateAllHostsConfigContainer(em);
      DbHost host = new DbHost(hostId, "host1", "1.1.1.1", null);
      hostsConfigContainer.addScope(host);
      em.persist(host);

      final String roletype = "type1";
      DbRole role = DbTestUtils.createRole("name1", host, roletype, service);
      // Role-level config; one of the four configs the role is expected to expose after reload.
      service.addConfig(new DbConfig(role, "attr1", "val1")); // role config override.

      roleConfig = new DbConfig(role, attr, "value");
      service.addConfig(roleConfig);
      em.persist(service);
      em.persist(roleConfig);
      em.persist(role);

      // tmpRoleConf is reused for a second config; each instance is persisted before the variable
      // is reassigned.
      DbConfig tmpRoleConf = new DbConfig(role, "attr2", "val1");
      service.addConfig(tmpRoleConf);
      em.persist(tmpRoleConf);

      // Attached to the group for the role's own type "type1", so the role is expected to pick up
      // attr3 even though the config is not set on the role itself.
      tmpRoleConf = new DbConfig(service,
          service.getOrCreateRoleConfigGroup(roletype),
          "attr3", "val1");
      service.addConfig(tmpRoleConf);
      em.persist(tmpRoleConf);

      // Host-scoped config; it is never added to the service, only to the all-hosts container at
      // the next step.
      hostSpecificConfig = new DbConfig(host, hostAttr, "val1");
      em.persist(hostSpecificConfig);

      // Owned by the container itself with no host set; after reload the host is expected to see
      // it through its container membership.
      allHostsConfig = new DbConfig(hostsConfigContainer, allHostsAttr, "val4");
      em.persist(allHostsConfig);
      // Both configs go into the container, which is why its immutable config list is expected to
      // hold exactly two entries in the read phase.
      hostsConfigContainer.addConfig(allHostsConfig);
      hostsConfigContainer.addConfig(hostSpecificConfig);
      em.persist(hostsConfigContainer);

      etx.commit();
    } catch (Exception ex) {
      // A failed commit may already have ended the transaction, so rollback is attempted only
      // while it is still active.
      if (etx.isActive()) {
        etx.rollback();
      }
      // Rethrown so the test fails with the original cause once the rollback is done.
      throw ex;
    } finally {
      // em stays null if getEntityManager itself threw.
      if (em != null) {
        em.close();
      }
    }
    // Now check that the entities were persisted correctly.
    // Reget all the objects in a new entity manager.
    // check all the objects that were persisted are present and correct.
    EntityManager em2 = null;
    EntityTransaction etx2 = null;
    try {
      // A fresh entity manager, so the reads below load rows from the database instead of reusing
      // the instances created above.
      em2 = getEntityManager();
      etx2 = em2.getTransaction();
      etx2.begin();

      // getSingleResult throws unless exactly one config has this attribute, so each name used
      // here must be unique in the table.
      Query q = em2.createQuery("SELECT c FROM " + DbConfig.class.getName() +
          " c WHERE c.attr = :attr");
      q.setParameter("attr", attr);
      DbConfig live = (DbConfig) q.getSingleResult();
      assertEquals("attr not saved correctly", attr, live.getAttr());
      assertEquals("value not saved correctly", roleConfig.getValue(),
          live.getValue());
      DbRole role = em2.find(DbRole.class, live.getRole().getId());

      Collection<DbConfig> roleConf = role.getConfigs();
      // Expected four: attr1 and abc123 and attr2 set on the role, plus attr3 from the "type1"
      // group; the "footype" group config is not counted.
      assertTrue(Integer.toString(roleConf.size()), roleConf.size() == 4);
      int found = 0;
      // Checks that both a role-level entry (attr2) and a group-level entry (attr3) appear in the
      // same collection.
      for (DbConfig c : roleConf) {
        if (c.getAttr().equals("attr2") || c.getAttr().equals("attr3")) {
          found++;
        }
      }
      assertTrue(found == 2);
      assertNotNull(role.getConfig("attr2", null));
      assertNotNull(role.getConfig("attr3", null));
      // The configs map must agree with the collection and the single lookups above.
      assertTrue(role.getConfigsMap().containsKey("attr2"));
      assertTrue(role.getConfigsMap().containsKey("attr3"));

      // validate host specific override config.
      Query hostConfigOverrideQuery = em2.createQuery("SELECT c FROM " + DbConfig.class.getName() +
          " c WHERE c.attr = :attr");
      hostConfigOverrideQuery.setParameter("attr", hostAttr);
      DbConfig live2 = (DbConfig) hostConfigOverrideQuery.getSingleResult();
      assertEquals("host attr not saved correctly", hostAttr, live2.getAttr());
      assertEquals("host value not saved correctly", hostSpecificConfig.getValue(),
          live2.getValue());

      // check that there's a host scope.
      assertNotNull(live2.getHost());
      // The host config is expected to carry the container link as well, because it was added to
      // the all-hosts container.
      assertNotNull(live2.getConfigContainer());

      DbHost host = em2.find(DbHost.class, live2.getHost().getId());
      assertNotNull(host);

      // Assert that hosts get all their config object from the parent scope too.
      Collection<DbConfig> hostConf = host.getConfigs();
      // Expected two: the host's own host123 config and the container-level allHosts config.
      assertTrue(Integer.toString(hostConf.size()), hostConf.size() == 2);
      assertNotNull(host.getConfig(hostAttr));
      assertNotNull(host.getConfig(hostAttr).getHost());
      assertNotNull(host.getConfig(allHostsAttr));
      assertNull(host.getConfig(allHostsAttr).getHost()); // all hosts config so it's not
      // associated with 1 host.

      // Test all hosts config.
      Query allHostsConfigQuery = em2.createQuery("SELECT c FROM " + DbConfig.class.getName() +
          " c WHERE c.attr = :attr");
      allHostsConfigQuery.setParameter("attr", allHostsAttr);
      DbConfig ahConfig = (DbConfig) allHostsConfigQuery.getSingleResult();
      assertEquals("All hosts attr not saved correctly", allHostsAttr,
          ahConfig.getAttr());
      assertEquals("All hosts value not saved correctly", allHostsConfig.getValue(),
          ahConfig.getValue());
      assertNull(ahConfig.getHost());
      DbConfigContainer ahcc = ahConfig.getConfigContainer();
      assertNotNull(ahcc);
      Collection<DbConfig> allHostsConf = ahcc.getImmutableConfigs();
      // Two, because both allHostsConfig and hostSpecificConfig were added to this container.
      assertTrue(Integer.toString(allHostsConf.size()), allHostsConf.size() == 2);
      assertNotNull(ahcc.getConfigContainerConfig(allHostsAttr));
      assertTrue(ahcc.getConfigContainerConfigsMap().containsKey(allHostsAttr));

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
   * Gives one attribute, "attr", values at several levels and expects each of four roles to
   * resolve a different winner. r1 gets its group value over the service-wide one, r2 likewise, r3
   * falls back to the service-wide value, and r4's own value beats both its group value and the
   * service-wide one.
   */
  @Test
  public void testGetConfig() throws Exception {
    final String hostname = "gchost";
    final String roletype1 = "gctype1";
    final String roletype2 = "gctype2";
    final String roletype3 = "gctype3";
    final String roletype4 = "gctype4";
    final String servicetype = "gcstype1";
    final String hostId = "gchostID";
    DbConfigContainer hostsConfigContainer = null;

    // Created outside the try because the second phase uses it as a query parameter.
    final DbHost host = new DbHost(hostId, "gchost", "1.1.1.2", null);

    EntityManager em = null;
    EntityTransaction etx = null;
    try {
      em = getEntityManager();
      etx = em.getTransaction();
      etx.begin();

      hostsConfigContainer = getOrCreateAllHostsConfigContainer(em);
      hostsConfigContainer.addScope(host);
      em.persist(host);

      DbService service = new DbService("gcservice", servicetype);
      em.persist(service);

      DbTestUtils.createRole("r1", host, roletype1, service);
      DbTestUtils.createRole("r2", host, roletype2, service);
      DbTestUtils.createRole("r3", host, roletype3, service);
      DbRole r4 = DbTestUtils.createRole("r4", host, roletype4, service);
      // Groups exist for gctype1, gctype2, gctype4 and "foo", but none for gctype3; r3 therefore
      // has no group value and must fall back to the service-wide one.
      service.getOrCreateRoleConfigGroup(roletype1);
      service.getOrCreateRoleConfigGroup(roletype2);
      service.getOrCreateRoleConfigGroup("foo");
      service.getOrCreateRoleConfigGroup(roletype4);

      em.persist(service);

      // The gctype1 group value; r1 expects val1, so a group value must win over the service-wide
      // val3 added below.
      DbConfig config = new DbConfig(service,
          service.getOrCreateRoleConfigGroup(roletype1), "attr", "val1");
      service.addConfig(config);
      config = new DbConfig(service, service.getOrCreateRoleConfigGroup(roletype2),
          "attr", "val2"); // tests whether
      // service level rcg override is used.
      service.addConfig(config);
      // Service-wide value with no group; only r3 is expected to end up with it.
      config = new DbConfig(service, "attr", "val3"); // override for all.
      service.addConfig(config);
      // "foo" matches no role's type, so no role should ever resolve valfoo.
      config = new DbConfig(service, service.getOrCreateRoleConfigGroup("foo"),
          "attr", "valfoo"); // should be ignored.
      service.addConfig(config);
      // Role-level value on r4; it is expected to beat both the gctype4 group value valrt4 and the
      // service-wide val3.
      config = new DbConfig(r4, "attr", "val4"); // test overriding role val.
      service.addConfig(config);
      config = new DbConfig(service, service.getOrCreateRoleConfigGroup(roletype4),
          "attr", "valrt4");
      service.addConfig(config);
      // Never passed to em.persist here; the read-back at the host expects it to be stored at
      // commit through its link to the container or the host.
      config =
          new DbConfig(host, "hostAttr", "valbar");
      hostsConfigContainer.addConfig(config);

      config = new DbConfig(hostsConfigContainer, "allHostsConfigAttr", "allHostsConfigAttrVal");
      hostsConfigContainer.addConfig(config);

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
    // Check that the config overriding is working when read back in a new
    // entity manager.
    EntityManager em2 = null;
    EntityTransaction etx2 = null;
    try {
      em2 = getEntityManager();
      etx2 = em2.getTransaction();
      etx2.begin();

      // Ordered by name so the removals below meet r1 to r4 in turn. The host from the first phase
      // is detached, but JPQL compares entity parameters by identifier.
      TypedQuery<DbRole> roleQuery =
          em2.createQuery("SELECT r FROM " + DbRole.class.getName() +
              " r WHERE r.host = :host ORDER BY r.name", DbRole.class);
      roleQuery.setParameter("host", host);
      List<DbRole> roles = roleQuery.getResultList();

      // remove(0) takes the roles in order; the list must hold at least four roles or this throws.
      DbRole r = roles.remove(0);
      assertEquals("r1", r.getName());
      assertEquals("val1", r.getConfig("attr", null));

      r = roles.remove(0);
      assertEquals("r2", r.getName());
      assertEquals("val2", r.getConfig("attr", null));

      r = roles.remove(0);
      assertEquals("r3", r.getName());
      assertEquals("val3", r.getConfig("attr", null));

      r = roles.remove(0);
      assertEquals("r4", r.getName());
      assertEquals("val4", r.getConfig("attr", null));

      // Test host fetch.
      TypedQuery<DbHost> hostQuery =
          em2.createQuery("SELECT h FROM " + DbHost.class.getName() +
              " h WHERE h.hostId = :hostId ORDER BY h.name", DbHost.class);
      hostQuery.setParameter("hostId", "gchostID");
      List<DbHost> hosts = hostQuery.getResultList();
      assertNotNull(hosts);
      assertTrue(hosts.size() > 0);
      DbHost h = hosts.remove(0);
      assertEquals("gchost", h.getName());
      DbConfig hostConf = h.getConfig("hostAttr");
      assertNotNull(hostConf);
      assertEquals("valbar", hostConf.getValue());

      // Test all hosts config container fetch.
      hostsConfigContainer = getOrCreateAllHostsConfigContainer(em2);
      DbConfig allHostsConf = hostsConfigContainer.getConfigContainerConfig("allHostsConfigAttr");
      assertNotNull(allHostsConf);
      assertEquals("allHostsConfigAttrVal", allHostsConf.getValue());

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
   * Works on unsaved objects: configs with the same owner, attribute and value are expected to be
   * equal with equal hashes, while configs for different owner kinds are expected to differ.
   */
  @Test
  public void testEquals() {
    DbHost h1 = new DbHost("host1", "hostname", "1.1.1.1", "/rack0");

    DbService s1 = new DbService("service1", "serviceType");

    DbRole r1 = new DbRole("role1", "roleType");
    s1.addRole(r1);

    DbConfigContainer hostsConfigContainer = new DbConfigContainer(ALL_HOSTS);
    hostsConfigContainer.addScope(h1);

    // Host config
    DbConfig c1 = new DbConfig(h1, "foo", "bar");
    DbConfig c2 = new DbConfig(h1, "foo", "bar");
    assertEquals(c1, c2);
    assertEquals(c1.hashCode(), c2.hashCode());
    assertNotSame(c1, c2);

    // Role config group config
    DbConfig c3 = new DbConfig(s1, s1.getOrCreateRoleConfigGroup("roleType"), "foo", "bar");
    DbConfig c4 = new DbConfig(s1, s1.getOrCreateRoleConfigGroup("roleType"), "foo", "bar");
    assertEquals(c3, c4);
    assertEquals(c3.hashCode(), c4.hashCode());
    assertNotSame(c3, c4);

    // Make sure not equal between types.
    assertFalse(c1.equals(c3));
    // Unequal hashes across owner kinds go beyond what the equals/hashCode contract requires; the
    // test expects the owner to take part in the hash.
    assertFalse(c2.hashCode() == c4.hashCode());

    // Service config
    DbConfig c5 = new DbConfig(s1, "foo", "bar");
    DbConfig c6 = new DbConfig(s1, "foo", "bar");
    assertEquals(c5, c6);
    assertEquals(c5.hashCode(), c6.hashCode());
    assertNotSame(c5, c6);

    // Make sure not equal between types.
    assertFalse(c3.equals(c5));
    assertFalse(c4.hashCode() == c6.hashCode());

    // Role config
    DbConfig c7 = new DbConfig(r1, "foo", "bar");
    DbConfig c8 = new DbConfig(r1, "foo", "bar");
    assertEquals(c7, c8);
    assertEquals(c7.hashCode(), c8.hashCode());
    assertNotSame(c7, c8);

    // Make sure not equal between types.
    assertFalse(c5.equals(c7));
    assertFalse(c6.hashCode() == c8.hashCode());

    // HostsConfigContainer config
    DbConfig c9 = new DbConfig(hostsConfigContainer, "foo", "bar");
    DbConfig c10 = new DbConfig(hostsConfigContainer, "foo", "bar");
    assertEquals(c9, c10);
    assertEquals(c9.hashCode(), c10.hashCode());
    assertNotSame(c9, c10);

    // Different attrs with null values.
    DbConfig c11 = new DbConfig(hostsConfigContainer, "foo", null);
    DbConfig c12 = new DbConfig(hostsConfigContainer, "bar", null);
    assertNotSame(c11, c12);

    // External account config
    DbExternalAccount extAcct1 = new DbExternalAccount();
    DbExternalAccount extAcct2 = new DbExternalAccount();
    DbConfig c13 = new DbConfig(extAcct1, "foo", "bar");
    DbConfig c14 = new DbConfig(extAcct2, "foo", "bar");
    assertNotEquals(c13, c14);
    assertNotEquals(c13.hashCode(), c14.hashCode());
  }

  /**
   * An empty value is expected to be stored as SQL NULL in the CONFIGS table and read back through
   * the entity as "".
   */
  @Test
  public void testEmptyStringConfig() {
    // A one-element array so the anonymous class can pass the generated id on to the second
    // transaction; captured locals must be effectively final.
    final long[] id = new long[] { -1L };
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbConfigContainer container =
            getOrCreateConfigContainer(em, ConfigContainerType.SCM);
        DbConfig config = new DbConfig(container, "attr_empty", "");
        em.persist(config);
        // Writes the row before the native queries, which go straight to the database and do not
        // see pending changes.
        em.flush();

        id[0] = config.getId();

        Query q = em.createNativeQuery(
            "SELECT COUNT(*) FROM CONFIGS WHERE value IS NULL AND attr = 'attr_empty'");
        // The count comes back as a database-dependent Number, hence the cast; the int is widened
        // to long for the comparison.
        assertEquals(1L, ((Number) q.getSingleResult()).intValue());

        String queryString =
            "SELECT COUNT(*) FROM CONFIGS WHERE value = '' AND attr = 'attr_empty'";
        // Oracle treats '' as NULL, so in either form this query should match no row.
        if (DbType.getDatabaseType(em.getEntityManagerFactory()) == DbType.ORACLE) {
          queryString =
              "SELECT COUNT(*) FROM CONFIGS WHERE to_char(value) = '' AND attr = 'attr_empty'";
        }
        Query q2 = em.createNativeQuery(queryString);
        assertEquals(0L, ((Number) q2.getSingleResult()).intValue());

        Query q3 = em.createNativeQuery(
            "SELECT COUNT(*) FROM CONFIGS WHERE attr = 'attr_empty'");
        // Confirms that the row exists, so the zero above means the value is NULL and not that the
        // row is missing.
        assertEquals(1L, ((Number) q3.getSingleResult()).intValue());
      }
    });

    // Reads the row by its id; the entity is expected to give back "" even though the column holds
    // NULL.
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbConfig c = em.find(DbConfig.class, id[0]);
        assertEquals("", c.getValue());
      }
    });
  }

  /**
   * Supplies EnversTestRunner with callbacks that create, modify, clean up after deletion and
   * verify a DbConfig.
   */
  @Test
  public void testHistory() {
    EnversTestRunner<DbConfig> runner = new EnversTestRunner<DbConfig>(this);
    runner.runHistoryTest(new EnversTestRunner.Ops<DbConfig>() {
      @Override
      public Class<DbConfig> getModelClass() {
        return DbConfig.class;
      }

      @Override
      public boolean supportsModify() {
        return true;
      }

      @Override
      public DbConfig add(EntityManager em) {
        DbService s = new DbService("foo", "fooSType");
        em.persist(s);

        DbRoleConfigGroup g = new DbRoleConfigGroup("fooRType", "foo");
        // Marked as base so testConfig can assert isBase later.
        g.setBase(true);
        g.setService(s);
        em.persist(g);

        DbHost h = new DbHost("h1", "host.name.com", "1.2.3.4", "/default");
        em.persist(h);

        DbRole r = new DbRole("r1", "fooRType");
        r.setService(s);
        r.setRoleConfigGroup(g);
        r.setHost(h);
        em.persist(r);

        // Calls the outer test's helper through DbConfigTest.this, from inside the anonymous
        // class.
        DbConfigContainer cc = DbConfigTest.this.getOrCreateAllHostsConfigContainer(em);

        DbConfig c = new DbConfig(s, "key", "val");
        c.setRoleConfigGroup(g);
        c.setRole(r);
        c.setConfigContainer(cc);
        c.setHost(h);
        return c;
      }

      @Override
      public void modify(EntityManager em, DbConfig c) {
        c.setValue("newval");
      }

      // The role goes first because add linked it to the host, the group and the service. The
      // container is not removed here, which is why testConfig still expects em.find to return it.
      @Override
      public void postDelete(EntityManager em, DbConfig c) {
        em.remove(c.getRole());
        em.remove(c.getHost());
        em.remove(c.getRoleConfigGroup());
        em.remove(c.getService());
      }

      // Checks that the related objects keep their values while em.find is expected to return null
      // for the service, group, host and role; only the container should still be found and equal.
      private void testConfig(EntityManager em, DbConfig c, String value) {
        DbService s = c.getService();
        assertEquals("foo", s.getName());
        assertEquals("fooSType", s.getServiceType());
        assertNull(em.find(DbService.class, s.getId()));

        DbRoleConfigGroup g = c.getRoleConfigGroup();
        assertEquals("foo", g.getName());
        assertEquals("foo", g.getDisplayName());
        assertEquals("fooRType", g.getRoleType());
        assertTrue(g.isBase());
        assertNull(em.find(DbRoleConfigGroup.class, g.getId()));

        DbHost h = c.getHost();
        assertEquals("h1", h.getHostId());
        assertEquals("host.name.com", h.getName());
        assertNull(em.find(DbHost.class, h.getId()));

        DbRole r = c.getRole();
        assertEquals("r1", r.getName());
        assertEquals("fooRType", r.getRoleType());
        assertNull(em.find(DbRole.class, r.getId()));

        DbConfigContainer hCC = c.getConfigContainer();
        assertEquals(ALL_HOSTS, hCC.getConfigTypeEnum());
        DbConfigContainer cc = em.find(DbConfigContainer.class, hCC.getId());
        assertEquals(cc, hCC);

        assertEquals("key", c.getAttr());
        assertEquals(value, c.getValue());
      }

      @Override
      public void testAdd(EntityManager em, DbConfig c) {
        testConfig(em, c, "val");
      }

      @Override
      public void testModify(EntityManager em, DbConfig c) {
        testConfig(em, c, "newval");
      }
    });
  }

  /**
   * Derives the scope from which owner references are set. Mocks are enough because the test only
   * sets and clears the references.
   */
  @Test
  public void testConfigScope() {
    DbHost h = Mockito.mock(DbHost.class);
    DbConfigContainer cc = Mockito.mock(DbConfigContainer.class);
    DbService s = Mockito.mock(DbService.class);
    DbRole r = Mockito.mock(DbRole.class);
    DbRoleConfigGroup rcg = Mockito.mock(DbRoleConfigGroup.class);

    DbConfig c = new DbConfig();
    assertEquals(ConfigScope.UNKNOWN, c.getConfigScope());

    // Each single-owner case clears its field afterwards, so the host and the container do not
    // leak into the later cases.
    c.setHost(h);
    assertEquals(ConfigScope.HOST, c.getConfigScope());
    c.setHost(null);

    c.setConfigContainer(cc);
    assertEquals(ConfigScope.CONFIG_CONTAINER, c.getConfigScope());
    c.setConfigContainer(null);

    // From here the fields build up: service alone gives SERVICE, and service plus role gives
    // ROLE.
    c.setService(s);
    assertEquals(ConfigScope.SERVICE, c.getConfigScope());

    c.setRole(r);
    assertEquals(ConfigScope.ROLE, c.getConfigScope());

    // Service, role and group set together give UNKNOWN; removing the role then leaves service
    // plus group, which gives ROLE_CONFIG_GROUP.
    c.setRoleConfigGroup(rcg);
    assertEquals(ConfigScope.UNKNOWN, c.getConfigScope());
    c.setRole(null);
    assertEquals(ConfigScope.ROLE_CONFIG_GROUP, c.getConfigScope());

    // A group without its service gives UNKNOWN.
    c.setService(null);
    assertEquals(ConfigScope.UNKNOWN, c.getConfigScope());

    // A role without a service or group also gives UNKNOWN.
    c.setRole(r);
    c.setRoleConfigGroup(null);
    assertEquals(ConfigScope.UNKNOWN, c.getConfigScope());

    // A separate instance, so none of the fields set above affect the external-account case.
    DbConfig extAcct = new DbConfig();
    extAcct.setExternalAccount(new DbExternalAccount());
    assertEquals(ConfigScope.EXTERNAL_ACCOUNT, extAcct.getConfigScope());
  }
}
