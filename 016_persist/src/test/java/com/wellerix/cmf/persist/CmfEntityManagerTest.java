/*
 * Runs CmfEntityManager against the test database that DbBaseTest provides, with one scenario per
 * test. Each test gets a fresh manager from protectedGetEntityManager and opens it with begin or
 * beginForRollbackAndReadonly. It then works on entities, ends with commit or rollback, and calls
 * close in a finally block, because a closed manager refuses a second begin. A scenario that must
 * see committed data uses a first manager that commits and a second, usually read-only, manager
 * that reads back. Single-manager tests that end in rollback leave no rows behind. Private helpers
 * build hosts, roles, processes, keytabs and client configs and assert on finder results.
 */
package com.wellerix.cmf.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbAuthScope;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.DbGlobalSetting;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTag;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.DbUpgradeStateEntry;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.DbUserRole;
import com.wellerix.cmf.model.DbUserSetting;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.Enums.ConfigContainerType;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.NoResultException;

import org.joda.time.Instant;
import org.junit.Test;

/**
 * Every manager in these tests is built from getEntityManagerFactory, which comes from DbBaseTest.
 */
public class CmfEntityManagerTest extends DbBaseTest {

  @Test
  public void testEmptyFlow() {
    // A transaction with no work must commit. On an exception the catch rolls back and returns,
    // and the finally block still closes the manager.
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      cmfEM.commit();
    } catch (Exception e) { // NOPMD
      cmfEM.rollback();
      return;
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testReadonlyEmptyFlow() {
    // A read-only begin followed only by close must end cleanly, with no commit or rollback call,
    // so close alone finishes this mode.
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testCreationAndSubsequentQueryFlow() {
    // The first manager commits a host, a cluster and a service with one role. The two later
    // managers can then read them back from the database rather than from the first manager's
    // state.
    CmfEntityManager cmfEM = protectedGetEntityManager();

    // Create and persist an Host.
    try {
      cmfEM.begin();
      DbHost host = new DbHost("h", "h", "0.0.0.1", null);
      cmfEM.persistHost(host);

      // Create and persist a cluster.
      DbCluster cluster = new DbCluster("c", 3L);
      cmfEM.persistCluster(cluster);

      // Create and persist a Service.
      DbService s = new DbService("x", "X");
      s.setCluster(cluster);
      // createRole links the new role to both host and service, and only the service is persisted
      // here. The later getRoles().size() of 1 shows the role was saved along with the service.
      DbTestUtils.createRole("r", host, "R", s);
      cmfEM.persistService(s);
      cmfEM.commit();
    } catch (Exception ex) {
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }

    // The second manager reads the committed data in read-only mode; it starts with no work of its
    // own.
    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // A read-only, rollback-only transaction must refuse to commit.
      try {
        cmfEM.commit();
        fail("Commit should have been disallowed.");
      } catch (IllegalStateException e) {
        // Ignored.
      }

      DbService service = cmfEM.findServiceByName("x");
      assertEquals("X", service.getServiceType());
      assertEquals(1, service.getRoles().size());
      // The only cluster stored is c, so the first element of findAllClusters must equal the
      // service's cluster.
      assertEquals(cmfEM.findAllClusters().iterator().next(),
          service.getCluster());
    } finally {
      cmfEM.close();
    }

    // The third manager renames the service and the cluster in a writable transaction. The lookups
    // by the new names succeed before commit, so the name finders see changes made earlier in the
    // same transaction.
    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      DbService service = cmfEM.findServiceByName("x");

      assertNull(cmfEM.findServiceByName("y"));

      // Change the service name.
      service.setName("y");
      assertNotNull(cmfEM.findServiceByName("y"));

      DbCluster cluster = cmfEM.findClusterByName("c");
      assertNull(cmfEM.findClusterByName("d"));
      cluster.setName("d");
      assertNotNull(cmfEM.findClusterByName("d"));

      cmfEM.commit();
    } catch (Exception ex) { // NOPMD
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testMakeLikeExpression() {
    // Both like-expression helpers are called without begin here, so they work with no open
    // transaction.
    CmfEntityManager cmfEM = protectedGetEntityManager();

    // the percent at the end remains, has to be the same in JAVA.
    assertEquals("%foo%", cmfEM.makeLikeExpression("foo"));
    // Percent signs in the input are escaped with a backslash so they match literally; only the
    // wildcards that are added stay unescaped.
    assertEquals("%\\%fo\\%o%", cmfEM.makeLikeExpression("%fo%o"));
  }

  @Test
  public void testMakePrefixLikeExpression() {
    CmfEntityManager cmfEM = protectedGetEntityManager();
    // The prefix form adds only a trailing wildcard: "foo" becomes "foo%". In "%fo%o" each input
    // percent is escaped, giving "\%fo\%o%". The boolean argument is true in both calls.
    assertEquals("foo%", cmfEM.makePrefixLikeExpression("foo", true));
    assertEquals("\\%fo\\%o%", cmfEM.makePrefixLikeExpression("%fo%o", true));
  }

  @Test
  public void testFindUser() {
    // One manager commits the user and a second, read-only one reads it back, so the comparison
    // checks values that went through the database.
    CmfEntityManager cmfEM = protectedGetEntityManager();

    try {
      cmfEM.begin();
      DbUser createdUser = new DbUser("a", "passwordHash", -1L, true);
      cmfEM.persistUser(createdUser);
      cmfEM.commit();
      // The first manager is closed here and the variable is reassigned, so the finally block
      // closes only the second manager. If the commit throws, the variable still holds the first
      // manager and finally closes that one.
      cmfEM.close();

      cmfEM = protectedGetEntityManager();
      cmfEM.beginForRollbackAndReadonly();
      // The lookup uses the generated ID, which persistUser filled in on the createdUser object.
      DbUser retrievedUser = cmfEM.findUser(createdUser.getId());
      assertEquals(createdUser.getName(), retrievedUser.getName());
      assertEquals(createdUser.getPasswordHash(), retrievedUser.getPasswordHash());
      // Hash and salt must both match whatever the first manager stored for this user.
      assertEquals(createdUser.getPasswordSalt(), retrievedUser.getPasswordSalt());
    } finally {
      cmfEM.close();
    }

  }

  @Test
  public void testDoubleUse() {
    // Each manager allows one begin-to-close cycle. The second block tries a new cycle on the same
    // closed object.
    CmfEntityManager cmfEM = protectedGetEntityManager();

    // Successfully use the entity manager once.
    try {
      cmfEM.begin();
      cmfEM.commit();
    } catch (RuntimeException e) { // NOPMD
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }

    // Trying to use the cmfem again should not work.
    try {
      // A closed manager cannot be reused; begin must throw IllegalStateException.
      cmfEM.begin();
      fail();
    } catch (IllegalStateException e) { // NOPMD
      // expected
    }
  }

  @Test
  public void testDoubleUseReadOnly() {
    // The same one-use rule as testDoubleUse, checked for the read-only begin: a second
    // beginForRollbackAndReadonly after close must throw IllegalStateException.
    CmfEntityManager cmfEM = protectedGetEntityManager();

    // Successfully use the entity manager once.
    try {
      cmfEM.beginForRollbackAndReadonly();
    } finally {
      cmfEM.close();
    }

    // Trying to use the cmfem again should not work.
    try {
      cmfEM.beginForRollbackAndReadonly();
      fail();
    } catch (IllegalStateException e) { // NOPMD
      // Expected.
    }
  }

  @Test
  public void testCommitHandlers() {
    // The counter records call order across both handlers: pre-commit moves it from 0 to 1 and
    // post-commit from 1 to 2. An AtomicInteger is used because anonymous classes can only capture
    // effectively final locals, and the value must change.
    final CmfEntityManager cmfEM = protectedGetEntityManager();

    // Create an end-to-end test to verify functionality.
    final AtomicInteger counter = new AtomicInteger(0);
    // The pre-commit handler must run first, while the counter is still 0.
    CmfEntityManager.CmfEMEventHandler preHandler = new CmfEntityManager.CmfEMEventHandler() {
      @Override
      public void handleCmfEmEvent(CmfEntityManager em) {
        // Each handler receives the very manager it was registered on, checked with equals.
        assertEquals(cmfEM, em);
        assertEquals(0, counter.get());
        counter.incrementAndGet();
      }
    };
    // The post-commit handler must see the counter at 1, proving it runs after the pre-commit
    // handler.
    CmfEntityManager.CmfEMEventHandler postHandler = new CmfEntityManager.CmfEMEventHandler() {
      @Override
      public void handleCmfEmEvent(CmfEntityManager em) {
        assertEquals(cmfEM, em);
        assertEquals(1, counter.get());
        counter.incrementAndGet();
      }
    };
    try {
      // Both handlers are added before begin, and the commit call fires them; the check of 2
      // proves each ran once.
      cmfEM.addPreCommitHandler(preHandler);
      cmfEM.addPostCommitHandler(postHandler);
      cmfEM.begin();
      cmfEM.commit();
      // A failed assertion inside a handler throws AssertionError, which is not an Exception. It
      // escapes the catch and fails the test instead of turning into a rollback.
      assertEquals(2, counter.get());
    } catch (Exception e) { // NOPMD
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testCommitHandlerExceptions() throws Exception {
    // Both handlers throw, and the host must still be persisted. The commit path must not let a
    // handler exception undo or block the commit.
    CmfEntityManager.CmfEMEventHandler preHandler = new CmfEntityManager.CmfEMEventHandler() {
      @Override
      public void handleCmfEmEvent(CmfEntityManager em) {
        throw new RuntimeException("Pre-commit Exception");
      }
    };
    CmfEntityManager.CmfEMEventHandler postHandler = new CmfEntityManager.CmfEMEventHandler() {
      @Override
      public void handleCmfEmEvent(CmfEntityManager em) {
        throw new RuntimeException("Post-commit Exception");
      }
    };

    // Create a CmfEntityManager that has one of each event handler.
    CmfEntityManager cmfEM = protectedGetEntityManager();
    // Handlers are attached before begin. The catch rethrows after rollback, so any exception that
    // commit lets out fails the test.
    cmfEM.addPreCommitHandler(preHandler);
    cmfEM.addPostCommitHandler(postHandler);

    try {
      cmfEM.begin();

      // persist a host, verifying the commit happens
      DbHost host = new DbHost("test_hostid", "test_hostname", "1.1.1.1",
          "/default");
      cmfEM.persistHost(host);
      cmfEM.commit();
    } catch (Exception e) {
      cmfEM.rollback();
      // The method declares throws Exception, so the caught exception can be rethrown unchanged.
      throw e; // NOPMD
    } finally {
      cmfEM.close();
    }

    // Verify that the host is successfully persisted.
    cmfEM = protectedGetEntityManager();
    // A fresh read-only manager queries the database, so finding the host proves the commit
    // completed although both handlers threw.
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost dbHost = cmfEM.findHostByHostName("test_hostname");
      assertNotNull(dbHost);
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testCloseHandler() {
    // The counter counts close-handler calls; the assertion after the finally block expects
    // exactly one.
    final CmfEntityManager cmfEM = protectedGetEntityManager();
    final AtomicInteger counter = new AtomicInteger(0);
    CmfEntityManager.CmfEMEventHandler closeHandler = new CmfEntityManager.CmfEMEventHandler() {
      @Override
      public void handleCmfEmEvent(CmfEntityManager em) {
        assertEquals(cmfEM, em);
        counter.incrementAndGet();
      }
    };

    try {
      cmfEM.addCloseHandler(closeHandler);
      // The handler is registered on a read-only manager that never commits, so close is the only
      // event that can fire it.
      cmfEM.beginForRollbackAndReadonly();
    } finally {
      cmfEM.close();
    }
    // The close handler runs exactly once, during close.
    assertEquals(1, counter.get());
  }

  @Test
  public void testCloseHandlerException() {
    // close runs in finally. If the handler's exception escaped close, the test would fail with
    // it.
    final CmfEntityManager cmfEM = protectedGetEntityManager();
    // A throwing close handler must not make close fail.
    CmfEntityManager.CmfEMEventHandler closeHandler = new CmfEntityManager.CmfEMEventHandler() {
      @Override
      public void handleCmfEmEvent(CmfEntityManager em) {
        throw new RuntimeException("Close Handler Exception");
      }
    };

    try {
      cmfEM.addCloseHandler(closeHandler);
      cmfEM.beginForRollbackAndReadonly();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testFindHostByHostId() {
    // The host is looked up by host ID before and after persistHost in the same transaction. There
    // is no catch, so the rollback in finally runs and discards the host whether or not an
    // assertion failed.
    final CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      DbHost host = new DbHost("hostid", "hostname", "1.1.1.1", "/default");
      // Null for an unknown host ID shows that the finder returns null instead of throwing.
      assertNull(cmfEM.findHostByHostId(host.getHostId()));
      cmfEM.persistHost(host);
      assertNotNull(cmfEM.findHostByHostId(host.getHostId()));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testDbHostCaching() {
    // The first manager checks that the cached list stays stable until a persist, then commits
    // both hosts. The second manager deletes one host and checks that both finders forget it at
    // once.
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      assertNull(cmfEM.findHostByHostName("hostname"));
      assertNull(cmfEM.findHostByHostId("hostid"));

      DbHost host = new DbHost("hostid", "hostname", "1.1.1.1", "/default");
      cmfEM.persistHost(host);
      // firstHosts is kept so its object identity can be compared with the list returned after the
      // next persist.
      List<DbHost> firstHosts = cmfEM.findAllHosts();
      // Objects.equal only checks that the lists are equal; the object-identity check is the one
      // after the second persist.
      assertTrue("Caching should keep the same object, in this case " +
          "the list of hosts.", Objects.equal(firstHosts, cmfEM.findAllHosts()));

      DbHost host2 = new DbHost("hostid2", "hostname2", "1.1.1.2", "/default");
      cmfEM.persistHost(host2);
      // Persisting a host must drop the cached list: findAllHosts has to return a new list object,
      // not the one returned before the persist.
      assertTrue("Persisting should clear cache", firstHosts != cmfEM.findAllHosts());
      cmfEM.commit();
    } catch (Exception ex) {
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
    
    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      // These lookups succeed only if the first manager's commit went through, since this manager
      // starts empty.
      assertNotNull(cmfEM.findHostByHostName("hostname"));
      assertNotNull(cmfEM.findHostByHostId("hostid"));

      // deleteHost takes the entity the finder returned, and both finders must return null right
      // after, before commit. The delete therefore updates whatever the two finders use within
      // this transaction.
      cmfEM.deleteHost(cmfEM.findHostByHostName("hostname"));
      assertNull(cmfEM.findHostByHostName("hostname"));
      assertNull(cmfEM.findHostByHostId("hostid"));
      cmfEM.commit();
    } catch (Exception ex) {
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testDbServiceCaching() {
    // Services follow the same pattern: a miss, a persist, hits that return the identical object,
    // then a delete in a second manager that makes the name lookup miss.
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      assertNull(cmfEM.findServiceByName("xx"));

      DbService s = new DbService("xx", "XX");
      cmfEM.persistService(s);
      assertNotNull(cmfEM.findServiceByName("xx"));
      assertNull(cmfEM.findServiceByName("yy"));
      // findServicesByType is only checked for a non-null result here.
      assertNotNull(cmfEM.findServicesByType("XX"));
      // == compares references, so two lookups by the same name must return one instance, not two
      // equal copies.
      assertTrue("Cache should return identical object.",
          cmfEM.findServiceByName("xx") == cmfEM.findServiceByName("xx"));
      cmfEM.commit();
    } catch (Exception ex) {
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
    
    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      assertNotNull(cmfEM.findServiceByName("xx"));

      cmfEM.deleteService(cmfEM.findServiceByName("xx"));
      assertNull(cmfEM.findServiceByName("xx"));
      cmfEM.commit();
    } catch (Exception ex) {
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
  }
  
  @Test
  public void testDbConfigContainerCaching() {
    // An ALL_HOSTS container must already exist before this test adds anything. The first manager
    // deletes it and commits; the second checks that it is gone, then persists a new one.
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      assertNotNull(cmfEM.findConfigContainerByType(ConfigContainerType.ALL_HOSTS));
      cmfEM.deleteConfigContainer(cmfEM.findConfigContainerByType(ConfigContainerType.ALL_HOSTS));
      assertNull(cmfEM.findConfigContainerByType(ConfigContainerType.ALL_HOSTS));
      cmfEM.commit();
    } catch (Exception ex) {
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }

    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      assertNull(cmfEM.findConfigContainerByType(ConfigContainerType.ALL_HOSTS));

      // A container built from its type alone is enough for the type lookup to find it again in
      // the same transaction.
      DbConfigContainer hostsConfigContainer = new DbConfigContainer(ConfigContainerType.ALL_HOSTS);
      cmfEM.persistConfigContainer(hostsConfigContainer);
      assertNotNull(cmfEM.findConfigContainerByType(ConfigContainerType.ALL_HOSTS));
      assertTrue("Cache should return identical object.",
          cmfEM.findConfigContainerByType(ConfigContainerType.ALL_HOSTS)
              == cmfEM.findConfigContainerByType(ConfigContainerType.ALL_HOSTS));
      cmfEM.commit();
    } catch (Exception ex) {
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
  }
  
  @Test
  public void testDbUserCaching() {
    // Users follow the host and service pattern: a miss, a persist, identical-object hits, and a
    // delete in a second manager that makes the name lookup miss.
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      assertNull(cmfEM.findUserByName("username"));

      DbUser user = new DbUser("username", "passwordHash", 123L, true);
      cmfEM.persistUser(user);
      assertNotNull(cmfEM.findUserByName("username"));
      assertNull(cmfEM.findUserByName("notusername"));
      assertTrue("Cache should return identical object.",
          cmfEM.findUserByName("username") == cmfEM.findUserByName("username"));
      cmfEM.commit();
    } catch (Exception ex) {
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
    
    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      assertNotNull(cmfEM.findUserByName("username"));

      cmfEM.deleteUser(cmfEM.findUserByName("username"));
      assertNull(cmfEM.findUserByName("username"));
      cmfEM.commit();
    } catch (Exception ex) {
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testUpgradeUsers() {
    // Two users are stored with user-role rows. createBuiltInAuthRoles runs before
    // upgradeUsersInDatabase in the same transaction, so the auth roles the upgrade maps onto
    // already exist.
    CmfEntityManager em = protectedGetEntityManager();

    try {
      em.begin();
      DbUser user1 = new DbUser("user1", "pwd", 123L, true);
      Set<DbUserRole> roles1 = Sets.newHashSet();
      roles1.add(new DbUserRole(user1, UserRole.ROLE_AUDITOR));
      roles1.add(new DbUserRole(user1, UserRole.ROLE_USER));
      // user1 holds AUDITOR and USER and user2 holds OPERATOR and USER. The read-back expects each
      // user among the users of the auth roles that match these user roles.
      user1.setUserRoles(roles1);
      em.persistUser(user1);

      Set<DbUserRole> roles2 = Sets.newHashSet();
      DbUser user2 = new DbUser("user2", "pwd", 123L, true);
      roles2.add(new DbUserRole(user2, UserRole.ROLE_OPERATOR));
      roles2.add(new DbUserRole(user2, UserRole.ROLE_USER));
      user2.setUserRoles(roles2);
      em.persistUser(user2);

      em.createBuiltInAuthRoles();

      em.upgradeUsersInDatabase();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }

    // Make sure the mapping of the user to the roles happened as expected
    em = protectedGetEntityManager();
    // A read-only check of the committed upgrade. ROLE_USER must hold both users, ROLE_OPERATOR
    // user2 and ROLE_AUDITOR user1.
    try {
      em.beginForRollbackAndReadonly();
      DbUser user1 = em.findUserByName("user1");
      DbUser user2 = em.findUserByName("user2");

      // createBuiltInAuthRoles creates 14 built-in roles, the count every upgrade test expects.
      assertEquals(em.findAllAuthRoles().size(), 14);
      assertTrue(em.findAuthRole(UserRole.ROLE_USER).getImmutableUsers().contains(user1));
      assertTrue(em.findAuthRole(UserRole.ROLE_USER).getImmutableUsers().contains(user2));
      assertTrue(em.findAuthRole(UserRole.ROLE_OPERATOR).getImmutableUsers().contains(user2));
      assertTrue(em.findAuthRole(UserRole.ROLE_AUDITOR).getImmutableUsers().contains(user1));
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  @Test
  public void testUpgradeLdap() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      // Maps each role to LDAP group names. ldap_admins_1 is listed under both ROLE_ADMIN and
      // ROLE_AUDITOR, and ROLE_CLUSTER_ADMIN gets an empty list.
      Map<UserRole, List<String>> groups = Maps.newHashMap();
      List<String> admins = Lists.newArrayList("ldap_admins_1", "ldap_admins_2");
      groups.put(UserRole.ROLE_ADMIN, admins);
      List<String> auditors = Lists.newArrayList("ldap_auditors_1", "ldap_auditors_2", "ldap_admins_1");
      groups.put(UserRole.ROLE_AUDITOR, auditors);
      List<String> clusterAdmins = Lists.newArrayList();
      groups.put(UserRole.ROLE_CLUSTER_ADMIN, clusterAdmins);

      em.begin();
      // The built-in auth roles are created earlier in the same transaction, so the upgrade has
      // roles to attach the groups to.
      em.createBuiltInAuthRoles();
      em.upgradeLdapGroups(groups);
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }

    // Make sure the mapping of ldap groups to the roles happened as expected
    em = protectedGetEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      assertEquals(em.findAllAuthRoles().size(), 14);
      // Four mappings come from three distinct admin and auditor group names plus the shared
      // ldap_admins_1. The mapping is per role, so the shared group counts once for each role it
      // belongs to, and the empty cluster-admin list adds nothing.
      assertEquals(em.findAllExternalMappings().size(), 4);

      // Every admin mapping must be of type LDAP with a code containing ldap_admins. The five list
      // entries name four distinct groups, which matches the expected total of 4.
      Set<DbExternalMapping> ext = em.findAuthRole(UserRole.ROLE_ADMIN).getExternalMappings();
      for (DbExternalMapping e : ext) {
        assertTrue(e.getExternalMappingType() == ExternalMappingType.LDAP);
        assertTrue(e.getCode().contains("ldap_admins"));
      }

      // Auditor mappings may carry either an auditor group or the shared ldap_admins_1.
      Set<DbExternalMapping> ext2 = em.findAuthRole(UserRole.ROLE_AUDITOR).getExternalMappings();
      for (DbExternalMapping e : ext2) {
        assertTrue(e.getExternalMappingType() == ExternalMappingType.LDAP);
        assertTrue(e.getCode().contains("ldap_auditors") || e.getCode().contains("ldap_admins_1"));
      }
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  /**
   * Verify that each role is mapped correctly from the authRole to a valid external mapping.
   */
  private void checkValidMappings(CmfEntityManager em) {
    // For every UserRole value, the matching built-in auth role must exist, because findAuthRole's
    // result is dereferenced at once and a null would fail the test.
    for (UserRole r : UserRole.values()) {
      Set<DbExternalMapping> ext = em.findAuthRole(r).getExternalMappings();
      // Each role gets one or two mappings: SAML adds two per role (14 * 2), the external program
      // adds one.
      assertTrue(1 == ext.size() || 2 == ext.size());
      for (DbExternalMapping e : ext) {
        assertTrue(
            e.getExternalMappingType() == ExternalMappingType.EXTERNAL_PROGRAM ||
                e.getExternalMappingType() == ExternalMappingType.SAML_ATTRIBUTE ||
                e.getExternalMappingType() == ExternalMappingType.SAML_SCRIPT);
        // r.code() and r.externalScriptCode() are turned into decimal strings with
        // Integer.toString before they are compared with the stored code. A SAML mapping can
        // instead carry the role's group name.
        assertTrue(e.getCode().equals(Integer.toString(r.code())) ||
            e.getCode().equals(Integer.toString(r.externalScriptCode())) ||
            e.getCode().equals(r.group()));
      }
    }
  }

  @Test
  public void testUpgradeSAML() {
    // upgradeSAML runs right after createBuiltInAuthRoles in one transaction. If either throws,
    // everything is rolled back and the read-back fails on its counts.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.upgradeSAML();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
    em = protectedGetEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      assertEquals(em.findAllAuthRoles().size(), 14);
      assertEquals(em.findAllExternalMappings().size(), 14 * 2);
      checkValidMappings(em);
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  @Test
  public void testUpgradeExternalProg() {
    // upgradeExternalProgram follows the same flow. The read-back expects one mapping for each of
    // the 14 built-in roles, 14 in all.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.upgradeExternalProgram();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
    em = protectedGetEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      assertEquals(em.findAllAuthRoles().size(), 14);
      assertEquals(em.findAllExternalMappings().size(), 14);
      checkValidMappings(em);
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  @Test
  public void testDowngradeUsers() {
    // Four users are placed in built-in roles. A role built from ROLE_USER, with a cluster scope
    // and an LDAP mapping, is then added. downgradeUsers must leave each user with one role and no
    // role reporting isCustom.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      // Create a few users that should map correctly into built-in roles
      em.begin();
      em.createBuiltInAuthRoles();
      // user1 is persisted before it is added to roles, while user2 is added to a role before it
      // is persisted; both orders are exercised.
      DbUser user1 = new DbUser("user1", "pwd", 123L, true);
      em.persistUser(user1);
      em.findAuthRole(UserRole.ROLE_AUDITOR).addUser(user1);
      em.findAuthRole(UserRole.ROLE_ADMIN).addUser(user1);
      DbUser user2 = new DbUser("user2", "pwd", 123L, true);
      em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN).addUser(user2);
      em.persistUser(user2);
      DbUser user3 = new DbUser("user3", "pwd", 123L, true);
      em.findAuthRole(UserRole.ROLE_OPERATOR).addUser(user3);
      em.persistUser(user3);
      DbUser user4 = new DbUser("user4", "pwd", 123L, true);
      em.findAuthRole(UserRole.ROLE_USER).addUser(user4);
      em.findAuthRole(UserRole.ROLE_ADMIN).addUser(user4);
      em.persistUser(user4);

      // Create a custom role that scopes a user to a cluster so all roles will get trimmed
      DbAuthRole custom = new DbAuthRole(UserRole.ROLE_USER);
      DbCluster c = new DbCluster("cluster1", 4L);
      em.persistCluster(c);
      DbAuthScope s = new DbAuthScope(custom, c);
      custom.setScopes(Sets.newHashSet(s));
      DbExternalMapping e = new DbExternalMapping("group1", ExternalMappingType.LDAP);
      em.persistExternalMapping(e);
      custom.setExternalMappings(Sets.newHashSet(e));
      em.persistAuthRole(custom);

      em.downgradeUsers();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }

    // Make sure the mapping of the user to the roles is cleared and the role got removed
    em = protectedGetEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      DbUser user1 = em.findUserByName("user1");
      DbUser user2 = em.findUserByName("user2");
      DbUser user3 = em.findUserByName("user3");
      DbUser user4 = em.findUserByName("user4");

      // After downgrade each user keeps exactly one role. Admin wins over the other roles, cluster
      // admin maps to admin, and operator maps to user.
      assertEquals(user1.getImmutableAuthRole().size(), 1);
      assertEquals(user2.getImmutableAuthRole().size(), 1);
      assertEquals(user3.getImmutableAuthRole().size(), 1);
      assertEquals(user4.getImmutableAuthRole().size(), 1);
      // Traced: user1 (AUDITOR and ADMIN) and user4 (USER and ADMIN) both end in ADMIN, and user2
      // (CLUSTER_ADMIN) also ends in ADMIN. user3 (OPERATOR) ends in USER.
      assertTrue(em.findAuthRole(UserRole.ROLE_ADMIN).getImmutableUsers().contains(user1));
      assertTrue(em.findAuthRole(UserRole.ROLE_ADMIN).getImmutableUsers().contains(user2));
      assertTrue(em.findAuthRole(UserRole.ROLE_ADMIN).getImmutableUsers().contains(user4));
      assertFalse(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN).getImmutableUsers().contains(user2));
      assertFalse(em.findAuthRole(UserRole.ROLE_AUDITOR).getImmutableUsers().contains(user1));
      assertFalse(em.findAuthRole(UserRole.ROLE_OPERATOR).getImmutableUsers().contains(user3));
      assertTrue(em.findAuthRole(UserRole.ROLE_USER).getImmutableUsers().contains(user3));
      assertFalse(em.findAuthRole(UserRole.ROLE_USER).getImmutableUsers().contains(user4));

      // Make sure we don't have anyone with authRole == CUSTOM
      List<DbAuthRole> aRoles = em.findAllAuthRoles();
      for (DbAuthRole r : aRoles) {
        assertFalse(r.isCustom());
      }
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  @Test
  public void testFindClusterMembers() {
    // Builds two clusters, four services (one with no cluster) and five hosts. Roles are then
    // added one at a time, and after each the test checks which cluster a host belongs to and
    // which clusters it is still eligible for.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbCluster c1 = new DbCluster("c1", 3L);
      em.persistCluster(c1);
      DbCluster c2 = new DbCluster("c2", 4L);
      em.persistCluster(c2);
      DbService s1 = new DbService(c1, "s1", "type1");
      em.persistService(s1);
      DbService s2 = new DbService(c1, "s2", "type2");
      em.persistService(s2);
      DbService s3 = new DbService(c2, "s3", "type3");
      em.persistService(s3);
      // It's possible in the database, though maybe should not be, for a service to be outside a cluster.
      DbService s4 = new DbService(null, "s4", "type4");
      em.persistService(s4);

      // findServicesInCluster(null) returns only the cluster-less s4, so null selects services
      // with no cluster rather than all services.
      assertEquals(Sets.newHashSet(s1, s2), Sets.newHashSet(em.findServicesInCluster(c1)));
      assertEquals(Sets.newHashSet(s3), Sets.newHashSet(em.findServicesInCluster(c2)));
      assertEquals(Sets.newHashSet(s4), Sets.newHashSet(em.findServicesInCluster(null)));

      // Each createHost call also asserts that the new host is eligible for both clusters before
      // any role ties it to one.
      DbHost h1 = createHost(em, "1", c1, c2);
      DbHost h2 = createHost(em, "2", c1, c2);
      DbHost h3 = createHost(em, "3", c1, c2);
      DbHost h4 = createHost(em, "4", c1, c2);
      DbHost h5 = createHost(em, "5", c1, c2);

      // add a role to s1 to put h1 in c1
      addHostToService(em, "r1", h1, s1, c1, c2);
      // Membership comes from roles: h1 is in c1 only once its role on s1 has been added and
      // flushed.
      assertEquals(Sets.newHashSet(h1), Sets.newHashSet(em.findHostsInCluster(c1)));

      // add a role to s2 to put h2 in c1
      addHostToService(em, "r2", h2, s2, c1, c2);
      assertEquals(Sets.newHashSet(h1, h2), Sets.newHashSet(em.findHostsInCluster(c1)));

      // add a role to s3 to put h3 in c2
      addHostToService(em, "r3", h3, s3, c2, c1);
      assertEquals(Sets.newHashSet(h3), Sets.newHashSet(em.findHostsInCluster(c2)));

      // add a role to s3 to put h4 in c2
      assertTrue(em.findEligibleHostsForCluster(c1).contains(h4));
      assertTrue(em.findEligibleHostsForCluster(c2).contains(h4));
      addHostToService(em, "r4", h4, s3, c2, c1);
      assertEquals(Sets.newHashSet(h3, h4), Sets.newHashSet(em.findHostsInCluster(c2)));

      // add a role to s4 outside cluster.  h5 is not in c1 ...
      assertTrue(em.findEligibleHostsForCluster(c1).contains(h5));
      assertTrue(em.findEligibleHostsForCluster(c2).contains(h5));
      // A role on a service with no cluster does not tie the host to any cluster, so h5 stays
      // eligible for both.
      addHostToService(em, "r5", h5, s4, null, null);

      // but h5 is still eligible for either cluster
      assertTrue(em.findEligibleHostsForCluster(c1).contains(h5));
      assertTrue(em.findEligibleHostsForCluster(c2).contains(h5));

      // now add a role to s3 in c2 to put h5 in c2
      addHostToService(em, "r6", h5, s3, c2, c1);

      // verify everything is right:

      // h1 in c1; r1 in c1; s1 in c1
      // h2 in c1; r2 in c1; s2 in c1
      // h3, h4, h5 in c2; r3, r4, r6, in c2, etc
      assertEquals(3, c1.getVersion().longValue());
      // The versions given to the constructors, 3 for c1 and 4 for c2, survive all the role and
      // host changes unchanged.
      assertEquals(4, c2.getVersion().longValue());
      // Type lookups are limited to the given cluster: type3 exists only on s3 in c2, so asking c1
      // for it returns nothing.
      assertEquals(1, em.findServicesInClusterByType(c1, "type1").size());
      assertEquals(1, em.findServicesInClusterByType(c1, "type2").size());
      assertEquals(0, em.findServicesInClusterByType(c1, "type3").size());
      assertEquals(0, em.findServicesInClusterByType(c2, "type1").size());
      assertEquals(0, em.findServicesInClusterByType(c2, "type2").size());
      assertEquals(1, em.findServicesInClusterByType(c2, "type3").size());
    } finally {
      em.rollback();
      em.close();
    }
  }

  /**
   * Asserts a fresh host is eligible for both clusters. Callers may pass null clusters, as
   * countHosts does.
   */
  private DbHost createHost(CmfEntityManager em, String idx, DbCluster c1, DbCluster c2) {
    // Host ID and name are both "host" plus idx, and the IP ends in idx, so callers pass a
    // distinct idx for each host.
    DbHost h = new DbHost("host" + idx, "host" + idx, "1.2.3." + idx, "/default");
    em.persistHost(h);
    assertTrue(em.findEligibleHostsForCluster(c1).contains(h));
    assertTrue(em.findEligibleHostsForCluster(c2).contains(h));
    return h;
  }

  private DbExternalAccount createExternalAccount(CmfEntityManager em,
      String name, String displayName, DbExternalAccountType type) {
    // Both timestamps are set to now. The account is stored through the generic persistEntity, and
    // the returned object is what later finders are compared with.
    DbExternalAccount account = new DbExternalAccount();
    account.setName(name);
    account.setType(type);
    account.setDisplayName(displayName);
    account.setCreatedInstant(Instant.now());
    account.setLastModifiedInstant(Instant.now());
    em.persistEntity(account);

    return account;
  }

  /**
   * Adds a role and flushes, then checks that h is eligible for the in cluster and not for the out
   * cluster. Either cluster may be null to skip its check, as for the cluster-less service s4.
   */
  private void addHostToService(CmfEntityManager em, String name, DbHost h,
      DbService s, DbCluster in, DbCluster out) {
    // The flush makes the new role visible to the eligibility queries that follow.
    DbTestUtils.createRole(name, h, "fooType", s);
    em.flush();
    if (in != null) {
      assertTrue(em.findEligibleHostsForCluster(in).contains(h));
    }
    if (out != null) {
      assertFalse(em.findEligibleHostsForCluster(out).contains(h));
    }
  }

  @Test
  public void testFindRolesOnHosts() {
    // Two hosts and three roles of two types: r1 and r3 sit on h1, and r2 sits on h2.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbHost h1 = new DbHost("id1", "h1", "1.1.1.1", "/default");
      em.persistHost(h1);
      DbHost h2 = new DbHost("id2", "h2", "1.1.1.1", "/default");
      em.persistHost(h2);
      DbService s = new DbService("x", "X");
      em.persistService(s);
      String roleType1 = "RT1";
      DbRole r1 = DbTestUtils.createRole("r1", h1, roleType1, s);
      DbRole r2 = DbTestUtils.createRole("r2", h2, roleType1, s);
      DbRole r3 = DbTestUtils.createRole("r3", h1, "RT2", s);
      em.flush();

      // Check that the single role finder works
      DbRole r1found = em.findSingletonRole(s, h1, "RT1");
      // findSingletonRole matches service, host and role type together, and an unknown type gives
      // null.
      assertEquals("Unable to find role", r1, r1found);
      DbRole r1InvalidType = em.findSingletonRole(s, h1, "THISisNOTaVALIDroleTYPE!@#$%");
      assertNull(r1InvalidType);
      // A null service, host or role type returns null instead of throwing.
      DbRole r1NullService = em.findSingletonRole(null, h1, "RT1");
      assertNull(r1NullService);
      DbRole r1NullHost = em.findSingletonRole(s, null, "RT1");
      assertNull(r1NullHost);
      DbRole r1NullType = em.findSingletonRole(s, h1, null);
      assertNull(r1NullType);

      List<String> hostList = Lists.newArrayList();
      // An empty host list returns no roles; a null role type matches every type.
      List<DbRole> roleList = em.findRolesOnHosts(roleType1, hostList);
      assertEquals(0, roleList.size());
      // Traced: with only "h1" and no type filter, the two h1 roles r1 and r3 come back. Adding
      // "h2" and filtering on RT1 gives r1 and r2, while r3 (type RT2) drops out.
      hostList.add("h1");
      roleList = em.findRolesOnHosts(null, hostList);
      assertEquals(2, roleList.size());
      assertTrue(roleList.contains(r1));
      assertTrue(roleList.contains(r3));
      hostList.add("h2");
      roleList = em.findRolesOnHosts(roleType1, hostList);
      assertEquals(2, roleList.size());
      assertTrue(roleList.contains(r1));
      assertTrue(roleList.contains(r2));
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindRolesInClusterByType() {
    // Each cluster holds one service with one role, so each lookup must return exactly the role
    // from the cluster it was asked about.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbHost h1 = new DbHost("id_1", "h_1", "1.1.1.1", "/default");
      em.persistHost(h1);
      DbHost h2 = new DbHost("id_2", "h_2", "1.1.1.1", "/default");
      em.persistHost(h2);
      DbCluster c1 = new DbCluster("blah", 3L);
      em.persistCluster(c1);
      DbCluster c2 = new DbCluster("blah2", 4L);
      em.persistCluster(c2);
      DbService s1 = new DbService(c1, "x1", "X");
      em.persistService(s1);
      DbService s2 = new DbService(c2, "x2", "X");
      em.persistService(s2);
      DbRole r1 = DbTestUtils.createRole("r1", h1, "RT", s1);
      DbRole r2 = DbTestUtils.createRole("r2", h2, "RT_", s2);
      em.flush();

      List<DbRole> roleList = em.findRolesInClusterByType(c2, "RT_");
      assertEquals(1, roleList.size());
      assertTrue(roleList.contains(r2));
      roleList = em.findRolesInClusterByType(c1, "RT");
      assertEquals(1, roleList.size());
      assertTrue(roleList.contains(r1));

    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testRolesByType() {
    // findRolesByType takes a service type first and a role type second. Both roles have role type
    // RT, so the service type alone decides which one comes back, and an unknown role type gives
    // an empty list.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbHost h1 = new DbHost("id_1", "h_1", "1.1.1.1", "/default");
      em.persistHost(h1);
      DbHost h2 = new DbHost("id_2", "h_2", "1.1.1.1", "/default");
      em.persistHost(h2);
      DbCluster c1 = new DbCluster("blah", 3L);
      em.persistCluster(c1);
      DbService s1 = new DbService(c1, "x1", "ST");
      em.persistService(s1);
      DbService s2 = new DbService(c1, "x2", "ST2");
      em.persistService(s2);
      DbRole r1 = DbTestUtils.createRole("r1", h1, "RT", s1);
      DbRole r2 = DbTestUtils.createRole("r2", h2, "RT", s2);
      em.flush();

      assertEquals(r1, em.findRolesByType("ST", "RT").get(0));
      assertEquals(0, em.findRolesByType("ST", "RT_doesnt_exist").size());
      assertEquals(r2, em.findRolesByType("ST2", "RT").get(0));
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testRolesByStatus() {
    // Five roles, each with a configured status. The query for STARTING and STOPPING matches
    // starting2 and stopping1, giving 2, and NA matches none.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbHost h1 = new DbHost("id_1", "h_1", "1.1.1.1", "/default");
      em.persistHost(h1);
      DbHost h2 = new DbHost("id_2", "h_2", "1.1.1.1", "/default");
      em.persistHost(h2);
      DbCluster c1 = new DbCluster("blah", 3L);
      em.persistCluster(c1);
      DbService s1 = new DbService(c1, "x1", "ST");
      em.persistService(s1);
      DbService s2 = new DbService(c1, "x2", "ST2");
      em.persistService(s2);
      DbRole running1 = DbTestUtils.createRole("running1", h1, "RT1", s1);
      running1.setConfiguredStatusEnum(RoleState.RUNNING);
      DbRole stopping1 = DbTestUtils.createRole("stopping1", h1, "RT2", s1);
      stopping1.setConfiguredStatusEnum(RoleState.STOPPING);
      DbRole stopped1 = DbTestUtils.createRole("stopped1", h1, "RT3", s1);
      stopped1.setConfiguredStatusEnum(RoleState.STOPPED);
      DbRole starting2 = DbTestUtils.createRole("starting2", h2, "RT1", s2);
      starting2.setConfiguredStatusEnum(RoleState.STARTING);
      DbRole busy2 = DbTestUtils.createRole("busy2", h2, "RT2", s2);
      busy2.setConfiguredStatusEnum(RoleState.BUSY);
      em.flush();

      assertEquals(2, em.findRolesByStatus(Lists.newArrayList(
          RoleState.STARTING, RoleState.STOPPING)).size());
      assertEquals(0, em.findRolesByStatus(Lists.newArrayList(
          RoleState.NA)).size());
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testRolesByService() {
    // Both roles belong to s1 although they sit on different hosts, so the host does not narrow
    // the result.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbHost h1 = new DbHost("id_1", "h_1", "1.1.1.1", "/default");
      em.persistHost(h1);
      DbHost h2 = new DbHost("id_2", "h_2", "1.1.1.1", "/default");
      em.persistHost(h2);
      DbCluster c1 = new DbCluster("blah", 3L);
      em.persistCluster(c1);
      DbService s1 = new DbService(c1, "x1", "ST");
      em.persistService(s1);
      DbRole r1 = DbTestUtils.createRole("r1", h1, "RT", s1);
      DbRole r2 = DbTestUtils.createRole("r2", h2, "RT", s1);
      em.flush();

      List<DbRole> roles = em.findRolesByService(s1);
      assertTrue(roles.contains(r1));
      assertTrue(roles.contains(r2));
      assertEquals(2, roles.size()); // Nothing extra.
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindRoleConfigGroupByName() {
    // The role config groups are only added to the service, not persisted on their own. Persisting
    // the service and flushing is enough for the name lookup to find both.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbService s = new DbService("x1", "X");
      DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("RT", "RCG1");
      s.addRoleConfigGroup(rcg1);
      DbRoleConfigGroup rcg2 = new DbRoleConfigGroup("RT", "RCG2");
      rcg2.setDisplayName("bar");
      s.addRoleConfigGroup(rcg2);
      em.persistService(s);
      em.flush();

      assertEquals(rcg1, em.findRoleConfigGroupByName("RCG1"));
      assertEquals(rcg2, em.findRoleConfigGroupByName("RCG2"));
      assertNull(em.findRoleConfigGroupByName("foo"));
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testGetHostsConfigProvider() {
    // This test adds nothing before asking for the hosts config provider; its container must
    // already exist and be of type ALL_HOSTS.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbConfigContainerConfigProvider hostsConfigProvider =
          em.getHostsConfigProvider();
      assertNotNull(hostsConfigProvider);
      assertNotNull(hostsConfigProvider.getConfigContainer());
      assertEquals(ConfigContainerType.ALL_HOSTS,
          hostsConfigProvider.getConfigContainer().getConfigTypeEnum());
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testGetDisplayNamesForServices() {
    // The map is keyed by service name and holds the display name as value, so three services give
    // three entries.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbService s1 = new DbService("x1", "X");
      s1.setDisplayName("name1");
      em.persistService(s1);
      DbService s2 = new DbService("x2", "X");
      s2.setDisplayName("name2");
      em.persistService(s2);
      DbService s3 = new DbService("x3", "X");
      s3.setDisplayName("name3");
      em.persistService(s3);

      Map<String, String> map = em.getDisplayNamesForServices();
      assertEquals(3, map.size());
      assertEquals("name1", map.get("x1"));
      assertEquals("name2", map.get("x2"));
      assertEquals("name3", map.get("x3"));
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testSearchClusters() {
    // The cluster names differ only in case. "CLUSTER" matches all three and "CLUSTER1" only
    // cluster1, so the search ignores case.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbCluster c1 = new DbCluster("cluster1", 4L);
      em.persistCluster(c1);
      DbCluster c2 = new DbCluster("Cluster2", 3L);
      em.persistCluster(c2);
      DbCluster c3 = new DbCluster("CLUSTER3", 4L);
      em.persistCluster(c3);

      List<DbCluster> result = em.searchClusters("CLUSTER");
      assertEquals(3, result.size());

      result = em.searchClusters("CLUSTER1");
      assertEquals(1, result.size());
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testSearchServices() {
    // "NaMe" matches all three display names regardless of case. "X" matches all three through the
    // service type X or the names. "X1" matches only x1.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbService s1 = new DbService("x1", "X");
      s1.setDisplayName("name1");
      em.persistService(s1);
      DbService s2 = new DbService("x2", "X");
      s2.setDisplayName("naMe2");
      em.persistService(s2);
      DbService s3 = new DbService("X3", "X");
      s3.setDisplayName("NAME3");
      em.persistService(s3);

      List<DbService> result = em.searchServices("NaMe");
      assertEquals(3, result.size());

      result = em.searchServices("NAME1");
      assertEquals(1, result.size());

      result = em.searchServices("X");
      assertEquals(3, result.size());

      result = em.searchServices("X1");
      assertEquals(1, result.size());
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testSearchRoles() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      // All three roles sit on host foo, and each is put in its own role config group of s1; the
      // role names differ only in case.
      DbHost h1 = new DbHost("foo", "foo", "1.2.3.4", "/default");
      em.persistHost(h1);
      DbRole r1 = new DbRole("role1", "FOO");
      h1.addRole(r1);
      DbRole r2 = new DbRole("Role2", "Foo");
      h1.addRole(r2);
      DbRole r3 = new DbRole("ROLE3", "foo");
      h1.addRole(r3);
      DbService s1 = new DbService("service", "serviceType");
      DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("FOO", "fooRCG1");
      s1.addRoleConfigGroup(rcg1);
      rcg1.addRole(r1);
      DbRoleConfigGroup rcg2 = new DbRoleConfigGroup("Foo", "fooRCG2");
      s1.addRoleConfigGroup(rcg2);
      rcg2.addRole(r2);
      DbRoleConfigGroup rcg3 = new DbRoleConfigGroup("foo", "fooRCG3");
      s1.addRoleConfigGroup(rcg3);
      rcg3.addRole(r3);
      em.persistService(s1);

      List<DbRole> result = em.searchRoles("RoLe");
      assertEquals(3, result.size());

      result = em.searchRoles("ROLE2");
      assertEquals(1, result.size());

      // No role name contains foo, so the three matches for "FoO" come from some other field of
      // the roles, matched without regard to case.
      result = em.searchRoles("FoO");
      assertEquals(3, result.size());
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testSearchHosts() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      // Host names and rack paths vary in case, and every host ID is the name with "_id" appended.
      DbHost h1 = new DbHost("foo1_id", "foo1", "1.2.3.4", "/dc1/rAck2");
      em.persistHost(h1);
      DbHost h2 = new DbHost("Foo2_id", "Foo2", "2.2.3.4", "/dc1/RACK2");
      em.persistHost(h2);
      DbHost h3 = new DbHost("FOO3_id", "FOO3", "3.2.3.4", "/Dc1/Rack2");
      em.persistHost(h3);

      List<DbHost> result = em.searchHosts("FoO");
      assertEquals(3, result.size());

      result = em.searchHosts("FOO1");
      assertEquals(1, result.size());

      // Names and IDs are not the same.
      result = em.searchHosts("FOO3_id");
      // Host-name search does not look at host IDs.
      assertEquals(0, result.size());

      // Search only on the IP
      result = em.searchHosts("2.3.4");
      // The IP is matched as a substring, so "2.3.4" matches all three addresses.
      assertEquals(3, result.size());

      result = em.searchHosts("3.2.3.4");
      assertEquals(1, result.size());

      // Use HostIDs
      result = em.searchHostIDs("foo_");
      // The underscore in "foo_" is matched literally, so all three "_id" hosts match regardless
      // of case.
      assertEquals(3, result.size());

      result = em.searchHostIDs("FOO2_ID");
      assertEquals(1, result.size());

    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testSearchUsers() {
    // The user names differ only in case: "uSeR" matches all three and "uSEr3" only USER3.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbUser u1 = new DbUser("user1", "password!", 0L);
      em.persistUser(u1);
      DbUser u2 = new DbUser("User2", "password!", 0L);
      em.persistUser(u2);
      DbUser u3 = new DbUser("USER3", "password!", 0L);
      em.persistUser(u3);

      List<DbUser> result = em.searchUsers("uSeR");
      assertEquals(3, result.size());

      result = em.searchUsers("uSEr3");
      assertEquals(1, result.size());
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testUserSettingsQueries() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbUser u1 = new DbUser("u1", "password!", 0L);
      DbUser u2 = new DbUser("u2", "password!", 0L);
      em.persistUser(u1);
      em.persistUser(u2);

      DbUserSetting us1 = new DbUserSetting("foo", "value");
      DbUserSetting us2 = new DbUserSetting("foosuffix", "value");
      DbUserSetting us3 = new DbUserSetting("prefixfoo", "value");
      DbUserSetting us4 = new DbUserSetting("infoofix", "value");
      DbUserSetting us5 = new DbUserSetting("baz", "value");

      // addUserSetting returns true for each new key on u1.
      assertTrue(u1.addUserSetting(us1));
      assertTrue(u1.addUserSetting(us2));
      assertTrue(u1.addUserSetting(us3));
      assertTrue(u1.addUserSetting(us4));
      assertTrue(u1.addUserSetting(us5));

      // Query for something that shouldn't exist
      assertNull(em.findUserSettingByKey(u1, "doesnotexist"));
      assertTrue(em.findUserSettingsByPrefix(u1, "doesnotexist").isEmpty());

      // Query for something that should exist
      DbUserSetting result = em.findUserSettingByKey(u1, "baz");
      assertNotNull(result);
      assertEquals(us5, result);

      List<DbUserSetting> results = em.findUserSettingsByPrefix(u1, "baz");
      assertNotNull(results);
      assertEquals(1, results.size());
      assertEquals(us5, Iterables.getOnlyElement(results));

      // The prefix search matches "foo" and "foosuffix" but not "prefixfoo" or "infoofix".
      results = em.findUserSettingsByPrefix(u1, "foo");
      assertNotNull(results);
      assertEquals(2, results.size());
      assertTrue(results.contains(us1));
      assertTrue(results.contains(us2));

      // global settings should always be empty
      assertTrue(em.findAllGlobalSettings().isEmpty());

    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testGlobalSettings(){
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      // The keys are k1, k2 and k11. The user settings reuse k1 and k2 to show that the global
      // lookups ignore user settings, so findAllGlobalSettings still returns 3.
      DbGlobalSetting g1 = new DbGlobalSetting("k1", "v1");
      DbGlobalSetting g2 = new DbGlobalSetting("k2", "v2");
      DbGlobalSetting g3 = new DbGlobalSetting("k11", "v2");
      em.persistGlobalSetting(g1);
      em.persistGlobalSetting(g2);
      em.persistGlobalSetting(g3);

      DbUser user = new DbUser("test", "testHash", 0L);
      user.addUserSetting(new DbUserSetting("k1", "v1"));
      user.addUserSetting(new DbUserSetting("k2", "v2"));
      em.persistUser(user);

      assertEquals(g1, em.findGlobalSettingByKey("k1"));
      assertEquals(g2, em.findGlobalSettingByKey("k2"));
      assertEquals(null, em.findGlobalSettingByKey("k3"));

      // The prefix "k1" matches "k11" as well as "k1".
      List<DbGlobalSetting> results = em.findGlobalSettingsByPrefix("k1");
      assertEquals(2, results.size());
      assertTrue(results.contains(g1));
      assertTrue(results.contains(g3));

      results = em.findAllGlobalSettings();
      assertEquals(3, results.size());
      assertTrue(results.contains(g1));
      assertTrue(results.contains(g2));
      assertTrue(results.contains(g3));

      // After all three are deleted in the same transaction, the key, prefix and full lookups all
      // come back empty before any commit.
      em.deleteGlobalSetting(g1);
      em.deleteGlobalSetting(g2);
      em.deleteGlobalSetting(g3);
      assertEquals(null, em.findGlobalSettingByKey("k1"));
      assertEquals(null, em.findGlobalSettingByKey("k2"));

      assertTrue(em.findGlobalSettingsByPrefix("k1").isEmpty());
      assertTrue(em.findAllGlobalSettings().isEmpty());

    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testParcelRelease() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      // findReleaseByProductVersion matches product and version together, so FOO with version
      // 4.0.1 gives null although CDH 4.0.1 exists.
      DbRelease r1 = new DbRelease("CDH", "4.0.1");
      DbRelease r2 = new DbRelease("CDH", "4.0.2");
      DbRelease r3 = new DbRelease("CDH", "4.0.3");
      em.persistRelease(r1);
      em.persistRelease(r2);
      em.persistRelease(r3);

      List<DbRelease> releases = em.findAllReleases();
      assertEquals(releases.size(), 3);
      assertTrue(releases.contains(r1));
      assertTrue(releases.contains(r2));
      assertTrue(releases.contains(r3));

      DbRelease release = em.findReleaseByProductVersion("CDH", "4.0.1");
      assertNotNull(release);
      assertEquals(release, r1);

      assertNull(em.findReleaseByProductVersion("FOO", "4.0.1"));
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testParcelQueries() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbRelease r1 = new DbRelease("CDH", "4.0.1");
      DbParcel p1 = new DbParcel(r1, "RHEL6", "CDH-4.0.1-RHEL6.parcel", "somehash", false, ParcelStatus.AVAILABLE);
      DbRelease r2 = new DbRelease("CDH", "4.0.2");
      DbParcel p2 = new DbParcel(r2, "RHEL6", "CDH-4.0.1-4.0.2-RHEL6.parcel.diff", "anotherhash", true, ParcelStatus.AVAILABLE);
      DbRelease r3 = new DbRelease("CDH", "4.0.3");
      DbParcel p3 = new DbParcel(r3, "RHEL6", "CDH-4.0.1-4.0.3-RHEL6.parcel.diff", "anotherhash2", true, ParcelStatus.AVAILABLE);
      // Releases are persisted before the parcels that refer to them.
      em.persistRelease(r1);
      em.persistRelease(r2);
      em.persistRelease(r3);
      em.persistParcel(p1);
      em.persistParcel(p2);
      em.persistParcel(p3);

      List<DbParcel> parcels = em.findAllParcels();
      assertEquals(parcels.size(), 3);
      assertTrue(parcels.contains(p1));
      assertTrue(parcels.contains(p2));
      assertTrue(parcels.contains(p3));

      // The list must equal a one-element list, so it holds exactly p1 and nothing else.
      assertEquals(ImmutableList.of(p1), em.findParcelsByRelease(r1));
      assertEquals(p1, em.findParcelByReleaseAndDistro(r1, "RHEL6"));
      try {
        // A missing release and distro pair throws NoResultException instead of returning null.
        em.findParcelByReleaseAndDistro(r1, "RHEL5");
        fail("RHEL5 parcels should not exist");
      } catch (NoResultException e) {
        // Expected
      }
      DbParcel parcel = em.findParcelByFileName("CDH-4.0.1-4.0.2-RHEL6.parcel.diff");
      assertNotNull(parcel);
      assertEquals(parcel, p2);
      // The delete is not checked afterwards; the rollback below discards it along with everything
      // else.
      em.deleteParcel(p1);
    } finally {
      em.rollback();
      em.close();
    }
  }

  /**
   * Create parcels for 2 product versions, each product has one or two parcels.
   * Make sure that we can find parcels by product version, both alone and paired with distros.
   * Make sure that we can find parcels by distributions.
   */
  @Test
  public void testFindParcel() {
    // Traced: RHEL6 has one parcel (p1) and SLES11 has two (p2 and the DELETED p3). Status DELETED
    // does not hide a parcel from the product-version or distro lookups, only from the status
    // filter.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      // One per distro
      DbRelease r1 = new DbRelease("CDH", "4.0.1");
      DbParcel p1 = new DbParcel(r1, "RHEL6", "CDH-4.0.1-RHEL6.parcel", "somehash", false, ParcelStatus.AVAILABLE);
      DbParcel p2 = new DbParcel(r1, "SLES11", "CDH-4.0.1-SLES11.parcel", "somehash", false, ParcelStatus.AVAILABLE);
      // One versions gets a DELETED parcel
      DbRelease r2 = new DbRelease("CDH", "4.0.2");
      DbParcel p3 = new DbParcel(r2, "SLES11", "CDH-4.0.2-SLES11.parcel", "somehash", false, ParcelStatus.DELETED);
      em.persistRelease(r1);
      em.persistRelease(r2);
      em.persistParcel(p1);
      em.persistParcel(p2);
      em.persistParcel(p3);

      List<DbParcel> parcels = em.findAllParcels();
      assertEquals(parcels.size(), 3);
      // No results when the product version does not exist.
      assertEquals(0, em.findParcelsByProductVersionDistro("FOO", "4.0.1", ImmutableSet.of("RHEL6")).size());
      // The RHEL6 parcel is found
      assertEquals(1, em.findParcelsByProductVersionDistro("CDH", "4.0.1", ImmutableSet.of("RHEL6")).size());
      // Both RHEL6 and SLES11 parcels are found
      assertEquals(2, em.findParcelsByProductVersionDistro("CDH", "4.0.1", ImmutableSet.of("RHEL6", "SLES11")).size());


      // We find no parcels for a product version that does not exist.
      assertEquals(0, em.findParcelsByProductVersion("FOO", "4.0.1").size());
      // Matches the two parcels with that product version.
      assertEquals(2, em.findParcelsByProductVersion("CDH", "4.0.1").size());
      // Just 1 parcel. The one that is marked as deleted
      assertEquals(1, em.findParcelsByProductVersion("CDH", "4.0.2").size());

      // We should only get RHEL6 parcels
      assertEquals(1, em.findParcelsByDistros(ImmutableSet.of("RHEL6")).size());

      // We should get both SLES11 parcels
      assertEquals(2, em.findParcelsByDistros(ImmutableSet.of("SLES11")).size());

      // We should get one RHEL6 parcel and two SLES11 parcels
      assertEquals(3, em.findParcelsByDistros(ImmutableSet.of("RHEL6", "SLES11")).size());

      assertEquals(2, em.findParcelsByStatus(ParcelStatus.AVAILABLE).size());
      assertEquals(1, em.findParcelsByStatus(ParcelStatus.DELETED).size());
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testCmPeer() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();

      // Before any peer exists, each per-type list is non-null and empty.
      List<DbCmPeer> replicationPeers = em.findCmPeersByType(CmPeerType.REPLICATION);
      List<DbCmPeer> aggregationPeers = em.findCmPeersByType(CmPeerType.STATUS_AGGREGATION);
      assertNotNull(replicationPeers);
      assertEquals(0, replicationPeers.size());
      assertNotNull(aggregationPeers);
      assertEquals(0, aggregationPeers.size());

      // Peers reuse URLs and user names across types, so the lookups below must tell them apart by
      // name and type.
      DbCmPeer p1 = new DbCmPeer("peer1", "http://server1", "u1", "p1", CmPeerType.REPLICATION, true);
      DbCmPeer p2 = new DbCmPeer("peer2", "http://server2", "u2", "p2", CmPeerType.REPLICATION, true);
      DbCmPeer p3 = new DbCmPeer("peer3", "http://server1", "u1", "p3", CmPeerType.STATUS_AGGREGATION, true);
      DbCmPeer p4 = new DbCmPeer("peer4", "http://server2", "u1", "p3", CmPeerType.STATUS_AGGREGATION, false);
      em.persistCmPeer(p1);
      em.persistCmPeer(p2);
      em.persistCmPeer(p3);
      em.persistCmPeer(p4);

      // This peer exists only with another type.
      DbCmPeer peer = em.findCmPeerByNameAndType("peer1", CmPeerType.STATUS_AGGREGATION);
      assertNull(peer);
      peer = em.findCmPeerByNameAndType("peer1", CmPeerType.REPLICATION);
      assertEquals(p1, peer);
      peer = em.findCmPeerByNameAndType("peer3", CmPeerType.STATUS_AGGREGATION);
      assertEquals(p3, peer);
      peer = em.findCmPeerByNameAndType("peer4", CmPeerType.STATUS_AGGREGATION);
      assertEquals(p4, peer);

      replicationPeers = em.findCmPeersByType(CmPeerType.REPLICATION);
      aggregationPeers = em.findCmPeersByType(CmPeerType.STATUS_AGGREGATION);
      assertNotNull(replicationPeers);
      assertEquals(2, replicationPeers.size());
      assertNotNull(aggregationPeers);
      assertEquals(2, aggregationPeers.size());

      List<DbCmPeer> peers = em.findAllCmPeers();
      assertEquals(4, peers.size());

      // Deleting each peer in the loop leaves findAllCmPeers empty within the same transaction.
      for (DbCmPeer p : peers) {
        em.deleteCmPeer(p);
      }
      assertTrue(em.findAllCmPeers().isEmpty());
    } finally {
      em.rollback();
      em.close();
    }
  }

  /**
   * Test a bunch of queries that can take lists, and pass them a list of zero
   * elements. Those queries should not explode.
   */
  @Test
  public void testQueriesWithEmptyListInputDontExplode() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      // A read-only transaction is enough because nothing is written, and close alone ends it.
      em.beginForRollbackAndReadonly();
      List<Long> emptyLongs = Collections.emptyList();
      List<String> emptyStrings = Collections.emptyList();

      // Each call gets an empty list and must return without a query error.
      em.findCommandsWithParents(emptyLongs);
      em.findHosts(emptyLongs);
      em.findHostsByHostNames(emptyStrings);
      em.findHostsByHostIds(emptyStrings);
      em.findRoles(emptyLongs);
      em.findRolesOnHosts(null, emptyStrings);
      em.findRolesByNames(emptyStrings);
      em.findClientConfigs(emptyLongs);
      em.findCommandsByIds(emptyLongs);
    } finally {
      em.close();
    }
  }

  @Test
  public void testFindHostsByHostIds() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbHost h1 = new DbHost("id1", "h1", "1.1.1.1", "/default");
      em.persistHost(h1);
      DbHost h2 = new DbHost("id2", "h2", "1.1.1.2", "/default");
      em.persistHost(h2);
      em.flush();

      // Only id1 is requested, so h2, persisted alongside it, must be left out.
      List<DbHost> results = em.findHostsByHostIds(Lists.newArrayList("id1"));
      assertTrue(results.size() == 1);
      assertTrue(results.get(0).equals(h1));
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  // Test the DbHost equals method which uses HostId.
  public void testFindHostsByAddresses() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbHost h1 = new DbHost("id1", "h1", "1.1.1.1", "/default");
      em.persistHost(h1);
      DbHost h2 = new DbHost("id2", "h2", "1.1.1.2", "/default");
      em.persistHost(h2);
      em.flush();
      List<DbHost> results = em.findHostsByAddresses(Lists.newArrayList("1.1.1.1"));
      assertTrue(results.size() == 1);
      assertTrue(results.get(0).equals(h1));
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindEligibleHostsForNewCluster() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbHost h1 = new DbHost("id1", "h1", "1.1.1.1", "/default");
      em.persistHost(h1);
      DbCluster c1 = new DbCluster("c1", 3L);
      em.persistCluster(c1);
      // c1.addHost ties h1 to c1 directly, with no role, and that alone makes h1 ineligible for a
      // new cluster.
      c1.addHost(h1);
      DbHost h2 = new DbHost("id2", "h2", "1.1.1.2", "/default");
      em.persistHost(h2);

      // assertEquals compares an ArrayList with the result, and ArrayList.equals holds only for
      // another List with the same elements in the same order.
      Collection<DbHost> results = em.findEligibleHostsForNewCluster();
      // h1 is already in c1, so only h2 is eligible for a new cluster.
      assertEquals(Lists.newArrayList(h2), results);
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindRolesByNames() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbHost h1 = new DbHost("id1", "h1", "1.1.1.1", "/default");
      em.persistHost(h1);
      DbService s1 = new DbService("s1", "st1");
      em.persistService(s1);
      DbRole r1 = DbTestUtils.createRole("r1", h1, "rt1", s1);
      DbRole r2 = DbTestUtils.createRole("r2", h1, "rt2", s1);
      DbTestUtils.createRole("r3", h1, "rt3", s1);
      DbRole r4 = DbTestUtils.createRole("r4", h1, "rt4", s1);

      // r3 is created but left out of the names, so it must not appear among the three results.
      List<DbRole> results = em.findRolesByNames(ImmutableList.of("r1", "r2", "r4"));

      // Verify we get the three requested roles and no other
      assertEquals(3, results.size());
      assertTrue(results.contains(r1));
      assertTrue(results.contains(r2));
      assertTrue(results.contains(r4));
    } finally {
      em.rollback();
      em.close();
    }
  }

  /**
   * Load test: looks up a large number of roles by name in a single call.
   */
  @Test
  public void testFindRolesByNamesForBigCluster() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbHost h1 = new DbHost("id1", "h1", "1.1.1.1", "/default");
      em.persistHost(h1);
      DbService s1 = new DbService("s1", "st1");
      em.persistService(s1);
      // 1100 names is more than many databases allow in a single IN list, so the lookup must still
      // return every role.
      final int NUM_ROLES = 1100;
      // Role names r1 to r1100 each get their own role type, rt1 to rt1100, all on one host and
      // one service.
      List<String> roleNames = Lists.newArrayListWithCapacity(NUM_ROLES);
      for (int roleId = 1; roleId <= NUM_ROLES; roleId++) {
        String roleName = "r" + roleId;
        DbTestUtils.createRole(roleName, h1, "rt" + roleId, s1);
        roleNames.add(roleName);
      }

      List<DbRole> results = em.findRolesByNames(roleNames);

      // Verify we get all the requested roles
      assertEquals(NUM_ROLES, results.size());
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testCommandSchedule() {
    // Builds two clusters, each with a host, a service and a role, and attaches schedules at each
    // level to check the per-level finders. Ten commands are then added to s1 to check paging and
    // order in findCommandsBySchedule.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbCluster cluster1 = new DbCluster("TestCluster1", 1L);
      em.persistCluster(cluster1);
      DbHost host1 = new DbHost("ent.cluster.example", "TestHost1", "1.1.1.1", null);
      em.persistHost(host1);
      DbService service1 = new DbService("TestService1", "test1");
      DbRole role1 = new DbRole("TestRole1", "test1");
      role1.setHost(host1);
      service1.addRole(role1);
      em.persistService(service1);

      // s1 refers to cluster1, service1, role1 and host1 at once, so it appears in each of the
      // four per-level lookups for those objects.
      DbCommandSchedule s1 = new DbCommandSchedule("cmd1", "some args",
          "cmd1", null, cluster1, service1, role1, host1, new Instant(100),
          new Instant(200), 300l, ScheduleRepeatIntervalUnit.MINUTE, true);
      s1.setVersion(10l);
      s1.setFireAfterTime(new Instant(150));
      // s2 has only a name and a start time, so no per-level lookup could return it, and it is
      // deleted before those lookups run.
      DbCommandSchedule s2 = new DbCommandSchedule("cmd2");
      s2.setStartTime(Instant.now());

      em.persistCommandSchedule(s1);
      em.persistCommandSchedule(s2);

      List<DbCommandSchedule> schedules = em.findAllCommandSchedules();
      assertEquals(2, schedules.size());
      assertTrue(schedules.contains(s1));
      assertTrue(schedules.contains(s2));

      assertEquals(s2, em.findCommandSchedule(s2.getId()));

      em.deleteCommandSchedule(s2);
      schedules = em.findAllCommandSchedules();
      assertEquals(1, schedules.size());
      assertTrue(schedules.contains(s1));

      DbCluster cluster2 = new DbCluster("TestCluster2", 1L);
      em.persistCluster(cluster2);
      DbHost host2 = new DbHost("ent2.cluster.example", "TestHost2", "1.1.1.2", null);
      em.persistHost(host2);
      DbService service2 = new DbService("TestService2", "test2");
      DbRole role2 = new DbRole("TestRole2", "test2");
      role2.setHost(host2);
      service2.addRole(role2);
      em.persistService(service2);

      // Cluster-level schedule.
      DbCommandSchedule clusterSch = new DbCommandSchedule("cmd11");
      clusterSch.setStartTime(Instant.now());
      clusterSch.setCluster(cluster2);
      em.persistCommandSchedule(clusterSch);
      // Service-level schedule.
      DbCommandSchedule serviceSch = new DbCommandSchedule("cmd12");
      serviceSch.setStartTime(Instant.now());
      serviceSch.setService(service2);
      em.persistCommandSchedule(serviceSch);
      // Role-level schedule.
      DbCommandSchedule roleSch = new DbCommandSchedule("cmd13");
      roleSch.setStartTime(Instant.now());
      roleSch.setRole(role2);
      em.persistCommandSchedule(roleSch);
      // Host-level schedule.
      DbCommandSchedule hostSch = new DbCommandSchedule("cmd14");
      hostSch.setStartTime(Instant.now());
      hostSch.setHost(host2);
      em.persistCommandSchedule(hostSch);

      // Add another schedule to one at each level.
      DbCommandSchedule s3 = new DbCommandSchedule("cmd3", null, "cmd3", null,
          cluster1, service1, role1, host1, Instant.now(), null, 300l,
          ScheduleRepeatIntervalUnit.MINUTE, true);
      em.persistCommandSchedule(s3);

      // Traced: cluster1 has s1 and s3 and cluster2 only clusterSch. The same split holds for
      // service, role and host.
      schedules = em.findCommandSchedulesByCluster(cluster1);
      assertEquals(2, schedules.size());
      assertTrue(schedules.contains(s1));
      assertTrue(schedules.contains(s3));
      schedules = em.findCommandSchedulesByCluster(cluster2);
      assertEquals(1, schedules.size());
      assertTrue(schedules.contains(clusterSch));

      schedules = em.findCommandSchedulesByService(service1);
      assertEquals(2, schedules.size());
      assertTrue(schedules.contains(s1));
      assertTrue(schedules.contains(s3));
      schedules = em.findCommandSchedulesByService(service2);
      assertEquals(1, schedules.size());
      assertTrue(schedules.contains(serviceSch));

      schedules = em.findCommandSchedulesByRole(role1);
      assertEquals(2, schedules.size());
      assertTrue(schedules.contains(s1));
      assertTrue(schedules.contains(s3));
      schedules = em.findCommandSchedulesByRole(role2);
      assertEquals(1, schedules.size());
      assertTrue(schedules.contains(roleSch));

      schedules = em.findCommandSchedulesByHost(host1);
      assertEquals(2, schedules.size());
      assertTrue(schedules.contains(s1));
      assertTrue(schedules.contains(s3));
      schedules = em.findCommandSchedulesByHost(host2);
      assertEquals(1, schedules.size());
      assertTrue(schedules.contains(hostSch));

      // Even i are active and succeeded; odd i are neither. Start instants run 0 through 9.
      for (int i = 0; i < 10; i++) {
        DbCommand cmd = new DbCommand(service1, "command");
        cmd.setService(service1);
        cmd.setActive(i % 2 == 0);
        cmd.setSuccess(i % 2 == 0);
        cmd.setSchedule(s1);
        cmd.setStartInstant(new Instant(i));
        cmd.setEndInstant(new Instant(i + 10));
        em.persistCommand(cmd);
      }

      // Asks for 7 commands starting at offset 1. Of the 10 commands, the even-indexed 5 are
      // active. The loop below expects active commands first: after skipping one, 4 active ones
      // remain, then the inactive ones follow.
      List<DbCommand> commands = em.findCommandsBySchedule(s1, 1, 7);

      assertEquals(7, commands.size());

      // Traced order: the active commands start at 8, 6, 4, 2 and 0. Offset 1 drops 8, leaving 6,
      // 4, 2 and 0, and then the inactive 9, 7 and 5 fill the page of 7.
      long last = Long.MAX_VALUE;
      int count = 0;
      for (DbCommand cmd : commands) {
        // The first 4 results must be active; at the fifth the newest-first ordering starts over,
        // because the inactive group is sorted on its own.
        if (count < 4) {
          assertTrue(cmd.isActive());
        } else if (count == 4) {
          // Resetting the bound lets the inactive group start at any instant, since its newest
          // start can be later than the oldest active one.
          last = Long.MAX_VALUE;
        }
        // Within each group the start instants must strictly decrease, which means newest first.
        assertTrue(
            "Command list order is wrong.",
            cmd.getStartInstant().getMillis() < last);
        last = cmd.getStartInstant().getMillis();
        count++;
      }

    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindCommandsByIds() {
    // Three commands with no service. The flush runs before the IDs are read and used in the
    // query.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();

      DbCommand cmd1 = new DbCommand("cmd1");
      em.persistCommand(cmd1);
      DbCommand cmd2 = new DbCommand("cmd2");
      em.persistCommand(cmd2);
      DbCommand cmd3 = new DbCommand("cmd3");
      em.persistCommand(cmd3);
      em.flush();

      List<DbCommand> result = em.findCommandsByIds(Lists.newArrayList(
          cmd1.getId(), cmd2.getId(), cmd3.getId()));
      assertEquals(3, result.size());

      assertTrue(result.contains(cmd1));
      assertTrue(result.contains(cmd2));
      assertTrue(result.contains(cmd3));
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindCommandByScheduleBySuccess() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbCluster cluster1 = new DbCluster("TestCluster1", 1L);
      em.persistCluster(cluster1);
      DbHost host1 = new DbHost("ent.cluster.example", "TestHost1", "1.1.1.1", null);
      em.persistHost(host1);
      DbService service1 = new DbService("TestService1", "test1");
      DbRole role1 = new DbRole("TestRole1", "test1");
      role1.setHost(host1);
      service1.addRole(role1);
      em.persistService(service1);

      DbCommandSchedule s1 = new DbCommandSchedule("cmd1", "some args",
          "cmd1", null, cluster1, service1, role1, host1, new Instant(100),
          new Instant(200), 300l, ScheduleRepeatIntervalUnit.MINUTE, true);
      s1.setVersion(10l);
      s1.setFireAfterTime(new Instant(150));
      s1.setStartTime(Instant.now());

      DbCommandSchedule s2 = new DbCommandSchedule("cmd2");
      s2.setStartTime(Instant.now());

      em.persistCommandSchedule(s1);
      em.persistCommandSchedule(s2);

      // The s1 commands are active on odd i and succeed when i % 4 == 0. The s2 commands are
      // active and succeed on even i.
      for (int i = 0; i < 10; i++) {
        DbCommand cmd = new DbCommand(service1, "command");
        cmd.setService(service1);
        cmd.setActive(i % 2 == 1);
        cmd.setSuccess(i % 4 == 0);
        cmd.setSchedule(s1);
        cmd.setStartInstant(new Instant(i));
        cmd.setEndInstant(new Instant(i + 10));
        em.persistCommand(cmd);
      }

      for (int i = 0; i < 10; i++) {
        DbCommand cmd = new DbCommand("command");
        cmd.setActive(i % 2 == 0);
        cmd.setSuccess(i % 2 == 0);
        cmd.setSchedule(s2);
        cmd.setStartInstant(new Instant(i));
        cmd.setEndInstant(new Instant(i + 10));
        em.persistCommand(cmd);

      }

      // With i % 4 == 0, only i = 0, 4 and 8 succeed, so 3 of the 10 commands on s1 match, newest
      // first.
      List<DbCommand> cmds = em.findCommandsByScheduleBySuccess(s1, true, 0, 10);
      assertEquals(3, cmds.size());
      // The start instants must strictly decrease. For s1 the three successful rows start at 8, 4
      // and 0.
      long last = Long.MAX_VALUE;
      for (DbCommand cmd : cmds) {
        assertTrue(
            "Command list order is wrong.",
            cmd.getStartInstant().getMillis() < last);
        last = cmd.getStartInstant().getMillis();
        assertEquals(s1, cmd.getSchedule());
        assertTrue(cmd.isSuccess());
      }

      // On s2 the odd i fail, which gives 5 matches; the limit of 2 caps the result at 2.
      cmds = em.findCommandsByScheduleBySuccess(s2, false, 0, 2);
      assertEquals(2, cmds.size());
      // The failing s2 commands start at 9, 7, 5, 3 and 1. The newest-first check is applied to
      // the two rows left after the cap.
      last = Long.MAX_VALUE;
      for (DbCommand cmd : cmds) {
        assertTrue(
            "Command list order is wrong.",
            cmd.getStartInstant().getMillis() < last);
        last = cmd.getStartInstant().getMillis();
        assertEquals(s2, cmd.getSchedule());
        assertFalse(cmd.isSuccess());
      }
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindActiveCommandsBySchedule() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbCluster cluster1 = new DbCluster("TestCluster1", 1L);
      em.persistCluster(cluster1);
      DbHost host1 = new DbHost("ent.cluster.example", "TestHost1", "1.1.1.1", null);
      em.persistHost(host1);
      DbService service1 = new DbService("TestService1", "test1");
      DbRole role1 = new DbRole("TestRole1", "test1");
      role1.setHost(host1);
      service1.addRole(role1);
      em.persistService(service1);

      DbCommandSchedule s1 = new DbCommandSchedule("cmd1", "some args",
          "cmd1", null, cluster1, service1, role1, host1, new Instant(100),
          new Instant(200), 300l, ScheduleRepeatIntervalUnit.MINUTE, true);
      s1.setVersion(10l);
      s1.setFireAfterTime(new Instant(150));
      s1.setStartTime(Instant.now());

      em.persistCommandSchedule(s1);

      // We create 10 commands, 2/10 of which are active.
      for (int i = 0; i < 10; i++) {
        DbCommand cmd = new DbCommand(service1, "command");
        cmd.setService(service1);
        cmd.setActive(i % 5 == 0);
        // Success is always the opposite of active here, so the 8 inactive commands are the
        // successful ones.
        cmd.setSuccess(!cmd.isActive());
        cmd.setSchedule(s1);
        cmd.setStartInstant(new Instant(i));
        cmd.setEndInstant(new Instant(i + 10));
        em.persistCommand(cmd);
      }

      // i % 5 == 0 makes only i = 0 and 5 active. A limit of 1 caps the result, and -1 means no
      // limit, so the next calls return 2 active and 8 inactive.
      List<DbCommand> commands = em.findActiveCommandsBySchedule(
          s1, true, 0, 1);
      assertEquals(1, commands.size());

      commands = em.findActiveCommandsBySchedule(s1, true, 0, -1);
      assertEquals(2, commands.size());

      commands = em.findActiveCommandsBySchedule(s1, false, 0, -1);
      assertEquals(8, commands.size());


    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindAllHostTemplatesReferencingRoleConfigGroup() {
    // Four templates across two clusters. rcg1 is in ht1a and ht1b, rcg2 only in ht1a, and rcg3
    // and rcg4 follow the same pattern in c2. Each lookup must return exactly those templates.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbCluster c1 = new DbCluster("c1", 3L);
      DbCluster c2 = new DbCluster("c2", 3L);
      DbService s1 = new DbService(c1, "s1", "ST");
      DbService s2 = new DbService(c2, "s2", "ST");
      DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("RT1", "rcg1");
      s1.addRoleConfigGroup(rcg1);
      DbRoleConfigGroup rcg2 = new DbRoleConfigGroup("RT2", "rcg2");
      s1.addRoleConfigGroup(rcg2);
      DbRoleConfigGroup rcg3 = new DbRoleConfigGroup("RT1", "rcg3");
      s2.addRoleConfigGroup(rcg3);
      DbRoleConfigGroup rcg4 = new DbRoleConfigGroup("RT2", "rcg4");
      s2.addRoleConfigGroup(rcg4);
      DbHostTemplate ht1a = new DbHostTemplate("ht1a", c1);
      ht1a.addRoleConfigGroup(rcg1);
      ht1a.addRoleConfigGroup(rcg2);
      c1.addHostTemplate(ht1a);
      DbHostTemplate ht1b = new DbHostTemplate("ht1b", c1);
      ht1b.addRoleConfigGroup(rcg1);
      c1.addHostTemplate(ht1b);
      DbHostTemplate ht2a = new DbHostTemplate("ht2a", c2);
      ht2a.addRoleConfigGroup(rcg3);
      ht2a.addRoleConfigGroup(rcg4);
      c2.addHostTemplate(ht2a);
      DbHostTemplate ht2b = new DbHostTemplate("ht2b", c2);
      ht2b.addRoleConfigGroup(rcg3);
      c2.addHostTemplate(ht2b);

      // The templates are never persisted directly; they were added to c1 and c2 before
      // persistCluster. The flush writes everything before the lookups.
      em.persistCluster(c1);
      em.persistCluster(c2);
      em.persistService(s1);
      em.persistService(s2);
      em.flush();

      assertHostTemplatesContainingRCGs(em, rcg1, ht1a, ht1b);
      assertHostTemplatesContainingRCGs(em, rcg2, ht1a);
      assertHostTemplatesContainingRCGs(em, rcg3, ht2a, ht2b);
      assertHostTemplatesContainingRCGs(em, rcg4, ht2a);
    } finally {
      em.rollback();
      em.close();
    }
  }

  private void assertHostTemplatesContainingRCGs(CmfEntityManager em,
      DbRoleConfigGroup rcg, DbHostTemplate... expectedTemplates) {
    // Both sides become sets, so the order of the result does not matter.
    Set<DbHostTemplate> templates = Sets.newHashSet(em.findAllHostTemplatesWithGroup(rcg));
    Set<DbHostTemplate> expecteTemplatesSet = ImmutableSet.copyOf(expectedTemplates);
    assertEquals(expecteTemplatesSet, templates);
  }

  @Test
  public void testDetach() {
    // The flush writes the cluster with version 3 before detach. JPA does not write changes made
    // to a detached entity, so the read-back in a new manager must still see 3.
    CmfEntityManager em = protectedGetEntityManager();

    try {
      em.begin();
      DbCluster c = new DbCluster("test cluster", 3L);
      em.persistCluster(c);
      em.flush();
      em.detach(c);

      // Change the version of the detached cluster and commit; the change
      // must not reach the database.
      c.setVersion(4L);
      em.commit(); // NOPMD
    } catch (RuntimeException e) {
      em.rollback();
      throw e; // NOPMD
    } finally {
      em.close();
    }

    em = protectedGetEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      DbCluster c = em.findClusterByName("test cluster");
      assertEquals(3L, c.getVersion().longValue());
    } finally {
      em.close();
    }
  }

  @Test
  public void testFindServiceByDisplayName() {
    // Three services share the display name foo and differ only by cluster, one having none, so
    // the cluster argument alone picks the match.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();

      DbCluster c1 = new DbCluster("c1", 1L);
      em.persistCluster(c1);

      DbCluster c2 = new DbCluster("c2", 1L);
      em.persistCluster(c2);

      DbService s1 = new DbService("s1", "st1");
      s1.setDisplayName("foo");
      s1.setCluster(c1);
      em.persistService(s1);

      DbService s2 = new DbService("s2", "st1");
      s2.setDisplayName("foo");
      s2.setCluster(c2);
      em.persistService(s2);

      DbService s3 = new DbService("s3", "st1");
      s3.setDisplayName("foo");
      em.persistService(s3);

      assertEquals(s1, em.findServiceByDisplayName(c1, "foo"));
      assertEquals(s2, em.findServiceByDisplayName(c2, "foo"));
      // A null cluster matches only services with no cluster.
      assertEquals(s3, em.findServiceByDisplayName(null, "foo"));
      assertNull(em.findServiceByDisplayName(c1, "bar"));
      assertNull(em.findServiceByDisplayName(c2, "bar"));
      assertNull(em.findServiceByDisplayName(null, "bar"));
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindServicesByRoleNames() {
    // Five roles in two services. r11 and r21 both belong to s1, yet the result has two elements,
    // so a service is not repeated for each of its matching roles.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();

      DbCluster c1 = new DbCluster("c1", 1L);
      em.persistCluster(c1);

      DbCluster c2 = new DbCluster("c2", 1L);
      em.persistCluster(c2);

      DbHost h1 = new DbHost("id1", "h1", "1.1.1.1", "/default");
      em.persistHost(h1);

      DbHost h2 = new DbHost("id2", "h2", "1.1.1.2", "/default");
      em.persistHost(h2);

      DbService s1 = new DbService("s1", "st1");
      em.persistService(s1);

      DbRole r11 = new DbRole("r11", "rt1");
      h1.addRole(r11);

      DbRole r21 = new DbRole("r21", "rt2");
      h1.addRole(r21);

      DbRole r31 = new DbRole("r31", "rt3");
      h1.addRole(r31);

      s1.addRole(r11);
      s1.addRole(r21);
      s1.addRole(r31);
      s1.setCluster(c1);

      DbService s2 = new DbService("s2", "st2");
      em.persistService(s2);

      DbRole r12 = new DbRole("r12", "rt1");
      h2.addRole(r12);

      DbRole r22 = new DbRole("r22", "rt2");
      h2.addRole(r22);

      s2.addRole(r12);
      s2.addRole(r22);
      s2.setCluster(c2);

      List<DbService> results = em.findServicesByRoleNames(
          ImmutableList.of("r11", "r21", "r12"));
      assertEquals(2, results.size());
      assertTrue(results.contains(s1));
      assertTrue(results.contains(s2));

      results = em.findServicesByRoleNames(ImmutableList.of("r22"));
      assertEquals(1, results.size());
      assertTrue(results.contains(s2));

      results = em.findServicesByRoleNames(ImmutableList.of("invalidRole"));
      assertEquals(0, results.size());

      // An empty role-name list returns an empty result, not an error.
      results = em.findServicesByRoleNames(ImmutableList.<String> of());
      assertEquals(0, results.size());
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindServicesByRoleNamesInCluster() {
    // s1 and s2 are both placed in c1, and s3, added later, in c2.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();

      DbCluster c1 = new DbCluster("c1", 1L);
      em.persistCluster(c1);

      DbCluster c2 = new DbCluster("c2", 1L);
      em.persistCluster(c2);

      DbHost h1 = new DbHost("id1", "h1", "1.1.1.1", "/default");
      em.persistHost(h1);

      DbHost h2 = new DbHost("id2", "h2", "1.1.1.2", "/default");
      em.persistHost(h2);

      DbHost h3 = new DbHost("id3", "h3", "1.1.1.3", "/default");
      em.persistHost(h3);

      DbService s1 = new DbService("s1", "st1");
      em.persistService(s1);

      DbRole r11 = new DbRole("r11", "rt1");
      h1.addRole(r11);

      DbRole r21 = new DbRole("r21", "rt2");
      h1.addRole(r21);

      DbRole r31 = new DbRole("r31", "rt3");
      h1.addRole(r31);

      s1.addRole(r11);
      s1.addRole(r21);
      s1.addRole(r31);
      s1.setCluster(c1);

      DbService s2 = new DbService("s2", "st2");
      em.persistService(s2);

      DbRole r12 = new DbRole("r12", "rt1");
      h2.addRole(r12);

      DbRole r22 = new DbRole("r22", "rt2");
      h2.addRole(r22);

      s2.addRole(r12);
      s2.addRole(r22);
      s2.setCluster(c1);

      // r22 belongs to s2, so asking c1 for r11, r21 and r22 returns both of c1's services.
      List<DbService> results = em.findServicesByRoleNamesInCluster(c1,
          ImmutableList.of("r11", "r21", "r22"));
      assertEquals(2, results.size());
      assertTrue(results.contains(s1));
      assertTrue(results.contains(s2));

      DbService s3 = new DbService("s3", "st3");
      em.persistService(s3);

      DbRole r13 = new DbRole("r13", "rt1");
      h2.addRole(r13);

      s3.addRole(r13);
      s3.setCluster(c2);

      results = em.findServicesByRoleNamesInCluster(c2, ImmutableList.of("r13"));
      assertEquals(1, results.size());
      assertTrue(results.contains(s3));

      results = em.findServicesByRoleNamesInCluster(c2,
          ImmutableList.of("invalidRole"));
      assertEquals(0, results.size());

      results = em.findServicesByRoleNamesInCluster(c2, ImmutableList.<String> of());
      assertEquals(0, results.size());

      // Only services in the given cluster count; r13 belongs to a service in c2.
      results = em.findServicesByRoleNamesInCluster(c1, ImmutableList.of("r13"));
      assertEquals(0, results.size());
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindClusterByDisplayName() {
    // The display names foo and bar differ from the names c1 and c2. An unknown display name gives
    // null.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();

      DbCluster c1 = new DbCluster("c1", 1L);
      c1.setDisplayName("foo");
      em.persistCluster(c1);

      DbCluster c2 = new DbCluster("c2", 1L);
      c2.setDisplayName("bar");
      em.persistCluster(c2);

      assertEquals(c1, em.findClusterByDisplayName("foo"));
      assertEquals(c2, em.findClusterByDisplayName("bar"));
      assertNull(em.findClusterByDisplayName("baz"));
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindUniqueRacks() {
    // findDistinctRackIds is turned into a set, so only which values appear matters, not their
    // order.
    CmfEntityManager cmfEM = protectedGetEntityManager();

    try {
      cmfEM.begin();

      DbHost h1 = new DbHost("a.b.c", "a.b.c", "1.1.1.1", "/default");
      cmfEM.persistHost(h1);
      assertEquals(Sets.newHashSet("/default"),
          Sets.newHashSet(cmfEM.findDistinctRackIds()));

      DbHost h2 = new DbHost("a.b.d", "a.b.d", "1.1.1.2", "/default");
      cmfEM.persistHost(h2);
      // A rack shared by two hosts is listed once.
      assertEquals(Sets.newHashSet("/default"),
          Sets.newHashSet(cmfEM.findDistinctRackIds()));

      // Adding /default/baz
      DbHost h3 = new DbHost("a.b.e", "a.b.e", "1.1.1.3",
          "/default/baz");
      cmfEM.persistHost(h3);
      assertEquals(Sets.newHashSet("/default", "/default/baz"),
          Sets.newHashSet(cmfEM.findDistinctRackIds()));
      // The rollback discards the three hosts before close.
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
  }

  // Builds a cluster with some hosts, services, roles and processes, then
  // switches the activated parcels step by step and checks the
  // findProcessesPossiblyUsingParcel API. That API returns a superset of the
  // processes that could actually be using a parcel, so the parcel sets
  // reported for the processes are made to look like the possible extent of
  // what parcels each process could be using.
  @Test
  public void testFindProcessesUsingParcels() {
    CmfEntityManager em = protectedGetEntityManager();

    // Create a cluster by hand and store process info in the database that
    // looks like the processes use the parcels. Check that we recognize this.
    try {
      em.begin();

      // Set up releases.
      DbRelease cdh4 = new DbRelease("CDH", "4.0.0");
      DbRelease cdh41 = new DbRelease("CDH", "4.1.0");
      DbRelease cdh42 = new DbRelease("CDH", "4.2.0");
      DbRelease impala1 = new DbRelease("IMPALA", "1.0.0");
      DbRelease impala101 = new DbRelease("IMPALA", "1.0.1");
      DbRelease hadoop_lzo = new DbRelease("hadoop_lzo", "0.4.14");
      DbRelease foo = new DbRelease("FOO", "1.0.0");
      // All seven releases are persisted before activateParcels refers to them by strings made of
      // product and version joined by a hyphen.
      em.persistRelease(cdh4);
      em.persistRelease(cdh41);
      em.persistRelease(cdh42);
      em.persistRelease(impala1);
      em.persistRelease(impala101);
      em.persistRelease(hadoop_lzo);
      em.persistRelease(foo);

      // Set up the hosts.
      DbHost h0 = PersistTestUtils.makeHost(em, "host0", "redhat", "6.2");
      DbHost h1 = PersistTestUtils.makeHost(em, "host1", "redhat", "6.2");
      DbHost h2 = PersistTestUtils.makeHost(em, "host2", "redhat", "6.2");

      // c0 is persisted before the services, which receive it in their constructors.
      DbCluster c0 = new DbCluster("c0", 4L);
      em.persistCluster(c0);

      // Set up the services.
      DbService s0 = new DbService(c0, "hdfs0", "HDFS");
      DbRole r0 = DbTestUtils.createRole("namenode0", h0, "NAMENODE", s0);
      DbRole r1 = DbTestUtils.createRole("datanode0", h0, "DATANODE", s0);
      DbRole r2 = DbTestUtils.createRole("datanode1", h1, "DATANODE", s0);
      DbRole r3 = DbTestUtils.createRole("datanode2", h2, "DATANODE", s0);
      DbService s1 = new DbService(c0, "impala0", "IMPALA");
      DbRole r4 = DbTestUtils.createRole("statestore0", h0, "STATESTORE", s1);
      DbRole r5 = DbTestUtils.createRole("impalad0", h0, "IMPALAD", s1);
      DbRole r6 = DbTestUtils.createRole("impalad1", h1, "IMPALAD", s1);
      DbRole r7 = DbTestUtils.createRole("impalad2", h2, "IMPALAD", s1);

      // Set up the initial CDH parcel usage
      PersistTestUtils.activateParcels(em, c0, ImmutableList.of("CDH-4.0.0", "IMPALA-1.0.0",
          "hadoop_lzo-0.4.14"));

      // Make processes using these parcels.
      DbProcess p0 = makeParcelProcess(r0, "nnProc");
      DbProcess p1 = makeParcelProcess(r1, "dnProc1");
      DbProcess p2 = makeParcelProcess(r2, "dnProc2");
      DbProcess p3 = makeParcelProcess(r3, "dnProc3");
      makeParcelProcess(r4, "ssProc");
      DbProcess p5 = makeParcelProcess(r5, "idProc1");
      DbProcess p6 = makeParcelProcess(r6, "idProc2");
      makeParcelProcess(r7, "idProc3");

      // store stuff
      em.persistService(s0);
      em.persistService(s1);

      // This whole cluster is using all the possible parcels.
      assertFindProcessesPossiblyUsingParcels(em, c0, cdh4, 8);
      // Before any switch, all 8 processes carry CDH-4.0.0, IMPALA-1.0.0 and hadoop_lzo, and none
      // carries CDH-4.1.0.
      assertFindProcessesPossiblyUsingParcels(em, c0, impala1, 8);
      assertFindProcessesPossiblyUsingParcels(em, c0, hadoop_lzo, 8);
      assertFindProcessesPossiblyUsingParcels(em, c0, cdh41, 0);

      // Switch the cluster over to these parcels
      c0.getActivatedReleases().clear();
      // The cluster's set was cleared just before, so processes retagged from now on see only the
      // new releases, not the old ones mixed in.
      PersistTestUtils.activateParcels(em, c0, ImmutableList.of("CDH-4.1.0", "IMPALA-1.0.0",
          "hadoop_lzo-0.4.14"));

      // Restart some processes so they pick up the new parcels.
      setParcelsForProcess(p0);
      setParcelsForProcess(p2);
      setParcelsForProcess(p6);

      // 3 use new parcel. 5 still use old parcel, 8 use impala parcel.
      assertFindProcessesPossiblyUsingParcels(em, c0, cdh4, 5);
      assertFindProcessesPossiblyUsingParcels(em, c0, cdh41, 3);
      assertFindProcessesPossiblyUsingParcels(em, c0, hadoop_lzo, 8);
      assertFindProcessesPossiblyUsingParcels(em, c0, impala1, 8);

      // Switch the cluster over to these parcels
      c0.getActivatedReleases().clear();
      PersistTestUtils.activateParcels(em, c0, ImmutableList.of("CDH-4.2.0", "IMPALA-1.0.1",
          "hadoop_lzo-0.4.14"));

      // Now restart/install the last set of processes.
      setParcelsForProcess(p1);
      setParcelsForProcess(p3);
      setParcelsForProcess(p5);

      // Two processes still use the original parcels; three each use the
      // second and the third set.
      assertFindProcessesPossiblyUsingParcels(em, c0, cdh4, 2);
      // Traced: p0, p2 and p6 were retagged during the first switch, giving 3. CDH-4.0.0 above is
      // left only on ssProc and idProc3, which were never retagged, giving 2.
      assertFindProcessesPossiblyUsingParcels(em, c0, cdh41, 3);
      assertFindProcessesPossiblyUsingParcels(em, c0, cdh42, 3);

      // IMPALA-1.0.0 stays on the five processes not retagged during the second switch: p0, p2,
      // p6, ssProc and idProc3. p1, p3 and p5 moved to IMPALA-1.0.1.
      assertFindProcessesPossiblyUsingParcels(em, c0, impala1, 5);
      assertFindProcessesPossiblyUsingParcels(em, c0, impala101, 3);

      // Never change this one, it's always everywhere.
      assertFindProcessesPossiblyUsingParcels(em, c0, hadoop_lzo, 8);
    } finally {
      em.rollback();
      em.close();
    }
  }

  /**
   * Tags the process with every release currently activated on its host's cluster. This records
   * which parcels the process could be using when it (re)starts.
   */
  private static void setParcelsForProcess(DbProcess p) {
    // Reads the releases through the process's role, host and cluster, so it takes c0's activated
    // set as it is right now. The set is copied because the test later clears the cluster's set in
    // place, and a shared set would lose the process's old tags.
    p.setParcelTags(
        Sets.newHashSet(p.getRole().getHost().getCluster().getActivatedReleases()),
        ImmutableList.of(), ImmutableList.of());

  }

  private static DbProcess makeParcelProcess(DbRole r, String name) {
    // Each process is tagged at creation, so every process starts with the releases active at that
    // moment.
    DbProcess p = DbTestUtils.makeProcess(r, name, true);
    setParcelsForProcess(p);
    return p;
  }

  private static void assertFindProcessesPossiblyUsingParcels(CmfEntityManager em,
      DbCluster cluster, DbRelease release, int processes) {
    Collection<DbProcess> usage =
        em.findProcessesPossiblyUsingParcel(cluster, release);
    // Only the number of processes is compared, not which ones.
    assertEquals(processes, usage.size());
  }

  @Test
  public void testFindClustersUsingReleases() {
    // Each step adds one link and compares the result, as a set, with the clusters linked so far.
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbRelease cdh4 = new DbRelease("CDH", "4.0.0");
      em.persistRelease(cdh4);

      DbCluster c0 = new DbCluster("c0", 4L);
      em.persistCluster(c0);
      DbCluster c1 = new DbCluster("c1", 4L);
      em.persistCluster(c1);

      assertTrue(em.findClustersUsingRelease(cdh4).isEmpty());

      // A release counts as used whether it is activated or only managed, and a cluster that has
      // both is listed once.
      c0.addActivatedRelease(cdh4);
      assertEquals(Sets.newHashSet(c0),
          Sets.newHashSet(em.findClustersUsingRelease(cdh4)));

      c0.addManagedRelease(cdh4);
      assertEquals(Sets.newHashSet(c0),
          Sets.newHashSet(em.findClustersUsingRelease(cdh4)));

      c1.addManagedRelease(cdh4);
      assertEquals(Sets.newHashSet(c0, c1),
          Sets.newHashSet(em.findClustersUsingRelease(cdh4)));
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindClientConfigs() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      DbService s1 = new DbService("x1", "X");
      // Each service owns one client config added before persistService. The IDs are read right
      // after persist and used as query input, so they are set by then.
      DbClientConfig cc1 = new DbClientConfig("foo.zip", "application/zip", "foo".getBytes());
      s1.addClientConfig(cc1);
      em.persistService(s1);
      Long cc1Id = cc1.getId();

      DbService s2 = new DbService("x2", "X");
      DbClientConfig cc2 = new DbClientConfig("bar.zip", "application/zip", "bar".getBytes());
      s2.addClientConfig(cc2);
      em.persistService(s2);
      Long cc2Id = cc2.getId();

      DbService s3 = new DbService("x3", "X");
      DbClientConfig cc3 = new DbClientConfig("baz.zip", "application/zip", "baz".getBytes());
      s3.addClientConfig(cc3);
      em.persistService(s3);

      List<DbClientConfig> result = em.findClientConfigs(ImmutableList.of(
          cc1Id, cc2Id));
      // Only the requested IDs are returned, whether the configs belong to services or clusters.
      assertEquals(ImmutableSet.of(cc1, cc2), ImmutableSet.copyOf(result));
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindClusterClientConfigs() {
    CmfEntityManager em = protectedGetEntityManager();
    try {
      em.begin();
      // Same as testFindClientConfigs, but clusters own the configs; cc3 exists and must not be
      // returned.
      DbCluster c1 = new DbCluster("x1", CdhReleases.CDH5_0_1);
      DbClientConfig cc1 = new DbClientConfig("foo.zip", "application/zip",
          "foo".getBytes());
      c1.addClientConfig(cc1);
      em.persistCluster(c1);
      Long cc1Id = cc1.getId();

      DbCluster c2 = new DbCluster("x2", CdhReleases.CDH5_0_1);
      DbClientConfig cc2 = new DbClientConfig("bar.zip", "application/zip",
          "bar".getBytes());
      c2.addClientConfig(cc2);
      em.persistCluster(c2);
      Long cc2Id = cc2.getId();

      DbCluster c3 = new DbCluster("x3", CdhReleases.CDH5_0_1);
      DbClientConfig cc3 = new DbClientConfig("baz.zip", "application/zip",
          "baz".getBytes());
      c3.addClientConfig(cc3);
      em.persistCluster(c3);

      List<DbClientConfig> result = em.findClientConfigs(ImmutableList.of(cc1Id,
          cc2Id));
      assertEquals(ImmutableSet.of(cc1, cc2), ImmutableSet.copyOf(result));
    } finally {
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testBatchFetching() {
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      // Ten hosts named host0 to host9, persisted in that order.
      for (int i = 0; i < 10; i++) {
        DbHost host = new DbHost("host" + i, "host" + i, "1.1.1.1", "/default");
        cmfEM.persistHost(host);
      }
      // The two numbers are a start offset and a count, so (3, 5) returns host3 through host7 in
      // insertion order.
      List<DbHost> batch = cmfEM.findAllEntities(DbHost.class, 0, 2);
      assertEquals(2, batch.size());
      assertHostBatch(batch, 0, 2);
      batch = cmfEM.findAllEntities(DbHost.class, 3, 5);
      assertEquals(5, batch.size());
      assertHostBatch(batch, 3, 8);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * toNotIncluding is an exclusive end: the batch must hold exactly the names from host<from> up
   * to host<toNotIncluding - 1>.
   */
  private void assertHostBatch(List<DbHost> batch, int from, int toNotIncluding) {
    int currIdx = from;
    for (DbHost host : batch) {
      assertEquals("host" + currIdx, host.getName());
      ++currIdx;
    }
    assertEquals(toNotIncluding, currIdx);
  }

  @Test
  public void testCommandBatchFetching() {
    CmfEntityManager cmfEM = protectedGetEntityManager();
    // The first manager commits ten commands. A second manager changes the start instants of some
    // of them, so the third sees rows whose start order differs from their ID order.
    List<DbCommand> cmds = Lists.newArrayList();
    try {
      cmfEM.begin();
      DbService s1 = new DbService("x1", "X");
      cmfEM.persistService(s1);
      for (int i = 0; i < 10; i++) {
        DbCommand cmd = new DbCommand(s1, "command" + i);
        cmfEM.persistCommand(cmd);
        cmds.add(cmd);
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Move start instants to make sure the rows are not in the ID order.
    Random r = new Random(123L);
    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      // The fixed seed 123 moves the same subset on every run. Each chosen command is reloaded in
      // this manager before its start instant is set to now.
      for (DbCommand cmd : cmds) {
        if (r.nextBoolean()) {
          cmd = cmfEM.findCommand(cmd.getId()); // for the role and result
          cmd.setStartInstant(new Instant());
          cmfEM.persistCommand(cmd);
        }
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      // The first argument is an exclusive lower ID bound and the second a maximum count. Rows
      // come back in ID order, whatever their start instants.
      List<DbCommand> batch = cmfEM.findCommandsInIdRange(0L, 2);
      assertEquals(2, batch.size());
      assertCmdIds(batch, cmds.get(0).getId(), cmds.get(1).getId());
      batch = cmfEM.findCommandsInIdRange(cmds.get(2).getId(), 2);
      assertEquals(2, batch.size());
      assertCmdIds(batch, cmds.get(3).getId(), cmds.get(4).getId());
      // Only one ID follows cmds[8], so a count of 10 still returns just cmds[9].
      batch = cmfEM.findCommandsInIdRange(cmds.get(8).getId(), 10);
      assertEquals(1, batch.size());
      assertCmdIds(batch, cmds.get(9).getId());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  private void assertCmdIds(List<DbCommand> batch, Long... ids) {
    // The IDs are collected in result order, so the comparison checks order as well as members.
    List<Long> actual = Lists.newArrayList();
    for (DbCommand cmd : batch) {
      actual.add(cmd.getId());
    }
    assertEquals(Arrays.asList(ids), actual);
  }

  @Test
  public void testCountHosts() {
    // The count goes from 0 to 2 after two persists in the same transaction; createHost is called
    // with null clusters.
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      assertEquals(0L, cmfEM.countHosts());
      createHost(cmfEM, "0", null, null);
      createHost(cmfEM, "1", null, null);
      assertEquals(2L, cmfEM.countHosts());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testExternalAccountsByType() {
    // Each account test first checks that no AWS_ACCESS_KEY_AUTH account exists, so a leftover
    // account from elsewhere would fail it.
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      assertEquals(0L,
          cmfEM.findExternalAccountsByType(
              DbExternalAccountType.AWS_ACCESS_KEY_AUTH).size());
      DbExternalAccount account = createExternalAccount(cmfEM, "test", "test1",
          DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
      List<DbExternalAccount> accounts =
          cmfEM.findExternalAccountsByType(
              DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
      assertEquals(1L, accounts.size());
      assertEquals(account, accounts.get(0));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testExternalAccountByName() {
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      assertEquals(0L,
          cmfEM.findExternalAccountsByType(
              DbExternalAccountType.AWS_ACCESS_KEY_AUTH).size());
      DbExternalAccount account = createExternalAccount(cmfEM, "test", "test1",
          DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
      DbExternalAccount accountGot =
          cmfEM.findExternalAccountByName(account.getName());
      assertEquals(account, accountGot);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testExternalAccountByDisplayName() {
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      assertEquals(0L,
          cmfEM.findExternalAccountsByType(
              DbExternalAccountType.AWS_ACCESS_KEY_AUTH).size());
      DbExternalAccount account = createExternalAccount(cmfEM, "test", "test1",
          DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
      DbExternalAccount accountGot =
          cmfEM.findExternalAccountByDisplayName(account.getDisplayName());
      assertEquals(account, accountGot);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testHostsWithOverriddenConfigs() {
    // The first manager commits two hosts in cluster c, both added as scopes of the hosts config
    // container, with a config row for h1 only. The second manager counts the hosts with
    // overrides.
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      DbCluster cluster = new DbCluster("c", 3L);
      cmfEM.persistCluster(cluster);
      DbConfigContainer configContainer = cmfEM.getHostsConfigProvider().getConfigContainer();

      // No roles exist at the start of the test.
      assertEquals(0, cmfEM.findAllRoles().size());

      // Add two hosts, one with a config override, one without
      DbHost h1 = new DbHost("id_1", "h_1", "1.1.1.1", "/default");
      // Only h1 has its own config, so it alone should count as overridden.
      configContainer.addScope(h1);
      h1.setCluster(cluster);
      cmfEM.persistHost(h1);
      DbHost h2 = new DbHost("id_2", "h_2", "1.1.1.1", "/default");
      configContainer.addScope(h2);
      h2.setCluster(cluster);
      cmfEM.persistHost(h2);
      configContainer.addConfig(new DbConfig(h1, "test", "value"));
      cmfEM.persistConfigContainer(configContainer);

      // Add an SCM config, it should not affect the results
      DbConfigContainer scmConfigContainer = cmfEM.getScmConfigProvider().getConfigContainer();
      // This config belongs to the SCM container, not to a host, so it must not count as a host
      // override.
      scmConfigContainer.addConfig(new DbConfig(scmConfigContainer, "test", "value"));

      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();

      List<DbHost> allHosts = cmfEM.findAllHosts();
      assertEquals(2, allHosts.size());

      // The result is a Set. With a single element, getFirst returns the only host, which must be
      // h_1.
      Set<DbHost> hostsWithOverrides = cmfEM.getHostsWithOverriddenConfigs();
      assertEquals(1, hostsWithOverrides.size());
      DbHost host = Iterables.getFirst(hostsWithOverrides, null);
      assertEquals("h_1", host.getName());

      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
  }

  public void testFindAndDeleteCredentials() {
    // Two credentials are persisted and then removed together by deleteAllCredentials in the same
    // transaction.
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      assertEquals(0L, cmfEM.findAllCredentials().size());

      DbCredential cred1 = new DbCredential("principal1", "foo".getBytes());
      DbCredential cred2 = new DbCredential("principal2", "bar".getBytes());
      cmfEM.persistCredential(cred1);
      cmfEM.persistCredential(cred2);

      assertEquals(2, cmfEM.findAllCredentials().size());
      assertTrue(cmfEM.findAllCredentials().contains(cred1));
      assertTrue(cmfEM.findAllCredentials().contains(cred2));

      // deleteAllCredentials returns the number of rows it removed.
      assertEquals(2, cmfEM.deleteAllCredentials());
      assertEquals(0, cmfEM.findAllCredentials().size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testDeleteCredentialsList() {
    CmfEntityManager cmfEM = protectedGetEntityManager();
    // The same principals list is used both to build two credentials and as the list to delete.
    List<String> principals = Lists.newArrayList("principal1", "principal2");
    try {
      cmfEM.begin();
      assertEquals(0L, cmfEM.findAllCredentials().size());

      DbCredential cred1 = new DbCredential(principals.get(0), "foo".getBytes());
      DbCredential cred2 = new DbCredential(principals.get(1), "bar".getBytes());
      DbCredential cred3 = new DbCredential("left_behind", "foo".getBytes());
      cmfEM.persistCredential(cred1);
      cmfEM.persistCredential(cred2);
      cmfEM.persistCredential(cred3);

      assertEquals(3, cmfEM.findAllCredentials().size());
      assertTrue(cmfEM.findAllCredentials().contains(cred1));
      assertTrue(cmfEM.findAllCredentials().contains(cred2));

      // Only the listed principals are deleted; "left_behind" stays.
      assertEquals(2, cmfEM.deleteCredentialsList(principals));
      assertEquals(1, cmfEM.findAllCredentials().size());
      assertEquals("left_behind", cmfEM.findAllCredentials().get(0).getPrincipal());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testClearRoleKeytabs() {
    CmfEntityManager cmfEM = protectedGetEntityManager();
    List<String> roles = Lists.newArrayList();
    try {
      cmfEM.begin();
      assertEquals(0L, cmfEM.findAllRoles().size());
      // Persists two hosts, a cluster, a service, a role config group and two roles with keytabs,
      // and returns the role names.
      roles = createRolesWithKeytab(cmfEM, "cluster", "serv");
    } finally {
      // The commit sits in finally so the roles are saved for the second manager even if the setup
      // asserts fail.
      cmfEM.commit();
      cmfEM.close();
    }

    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      // clearRoleKeytabs returns 2 here, one for each role created, and both roles then read back
      // with a null keytab.
      assertEquals(2, cmfEM.clearRoleKeytabs());
      assertNull(cmfEM.findRoleByName(roles.get(0)).getMergedKeytab());
      assertNull(cmfEM.findRoleByName(roles.get(1)).getMergedKeytab());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  private List<String> createRolesWithKeytab(CmfEntityManager cmfEM, String c,
      String s) {
    List<String> roles = Lists.newArrayList();
    // Host IDs are prefixed with c, and service and role names with s, so two calls with different
    // c and s create separate hosts, clusters and roles. The host names h_1 and h_2 are reused.
    DbHost h1 = new DbHost(c + "id_1", "h_1", "1.1.1.1", "/default");
    cmfEM.persistHost(h1);
    DbHost h2 = new DbHost(c + "id_2", "h_2", "1.1.1.1", "/default");
    cmfEM.persistHost(h2);
    DbCluster c1 = new DbCluster(c, Constants.SERVICE_CDH_LATEST_VERSION);
    cmfEM.persistCluster(c1);
    DbService s1 = new DbService(c1, s + "x1", s);
    cmfEM.persistService(s1);
    // getOrCreateRoleConfigGroup gives the service's group for "roletype". It is persisted and set
    // on both roles, whose own role type is RT.
    DbRoleConfigGroup rcg = s1.getOrCreateRoleConfigGroup("roletype");
    cmfEM.persistRoleConfigGroup(rcg);
    DbRole r1 = DbTestUtils.createRole(s + "role1", h1, "RT", s1);
    DbRole r2 = DbTestUtils.createRole(s + "role2", h2, "RT", s1);
    r1.setMergedKeytab("foo".getBytes());
    r2.setMergedKeytab("bar".getBytes());
    r1.setRoleConfigGroup(rcg);
    r2.setRoleConfigGroup(rcg);
    cmfEM.persistRole(r1);
    cmfEM.persistRole(r2);
    roles.add(r1.getName());
    roles.add(r2.getName());
    return roles;
  }

  @Test
  public void testClearRoleKeytabsByCluster() {
    CmfEntityManager cmfEM = protectedGetEntityManager();
    String cluster1 = "cluster1";
    String cluster2 = "cluster2";
    String service1 = "ST1";
    String service2 = "ST2";

    List<String> roles1 = Lists.newArrayList();
    List<String> roles2 = Lists.newArrayList();

    try {
      cmfEM.begin();
      assertEquals(0L, cmfEM.findAllRoles().size());
      // Two clusters each get two keytab roles; only cluster1's are cleared below.
      roles1 = createRolesWithKeytab(cmfEM, cluster1, service1);
      roles2 = createRolesWithKeytab(cmfEM, cluster2, service2);
    } finally {
      cmfEM.commit();
      cmfEM.close();
    }

    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      // Only the keytabs of the given cluster's roles are cleared; the other cluster keeps its
      // keytabs.
      assertEquals(2, cmfEM.clearRoleKeytabsByCluster(cmfEM.findClusterByName(cluster1)));
      assertNull(cmfEM.findRoleByName(roles1.get(0)).getMergedKeytab());
      assertNull(cmfEM.findRoleByName(roles1.get(1)).getMergedKeytab());
      assertNotNull(cmfEM.findRoleByName(roles2.get(0)).getMergedKeytab());
      assertNotNull(cmfEM.findRoleByName(roles2.get(1)).getMergedKeytab());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testGetFirstDaemonProcessed() {
    // total is the number of roles in each batch, so 20 roles are made in all.
    final int total = 10;
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      // The first batch gives each role a daemon process and a one-off process; the second gives
      // only a one-off, so 10 of the 20 roles have a daemon.
      addProcesses("h1-%s", "type1-%s", "service1-%s", cmfEM, 10, true);
      addProcesses("h2-%s", "type2-%s", "service2-%s", cmfEM, 10, false);
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      // Of the 20 roles, 10 have a daemon process and a one-off process, and 10 have only a
      // one-off process.
      List<DbRole> roles = cmfEM.findAllRoles();
      assertEquals(total * 2, roles.size());
      // Roles with no daemon process get no entry, so the map size counts roles with a daemon, not
      // all roles passed in.
      Map<DbRole, DbProcess> processes = cmfEM.getAnyMappingDaemonProcess(roles);

      // 10 of the total roles are missing daemon processes
      assertEquals(total, processes.size());

      // Only the roles built with a daemon process (role names starting "type1-") may appear as
      // keys; roles that have only a one-off process must be left out of the map.
      assertTrue(processes.keySet().containsAll(
            Collections2.filter(roles, new Predicate<DbRole>() {
      @Override
      public boolean apply(DbRole input) {
        return input.getName().startsWith("type1-");
      }
    })));

      // And the processes that are returned are the expected ones
      for (DbProcess p : processes.values()) {
        assertEquals("daemon", p.getName());
        assertFalse(p.isOneOff());
      }
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testGetEffectiveServiceClientConfig() {
    long serviceId1;
    // Two services, each with one client config: cc covers three hosts and cc2 one host. The
    // second manager asks about two of cc's hosts and expects cc for both.
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      DbService service = new DbService("myService1", "myServiceType1");
      DbService service2 = new DbService("myService2", "myServiceType2");
      cmfEM.persistService(service);
      cmfEM.persistService(service2);

      DbClientConfig cc = new DbClientConfig("foo.txt", "text/plain", "deadbeef".getBytes());
      DbClientConfig cc2 = new DbClientConfig("foo2.txt", "text/plain", "deadbeef".getBytes());

      cc.setService(service);
      cc2.setService(service2);

      // Add the hosts to each client config separately.
      addHosts(cmfEM, cc,
          new DbHost("hostId1_1", "host1_1", "1.1.1.1", "/some/rack"),
          new DbHost("hostId1_2", "host1_2", "1.1.1.2", "/some/rack"),
          new DbHost("hostId1_3", "host1_3", "1.1.1.3", "/some/rack"));
      addHosts(cmfEM, cc2,
          new DbHost("hostId2_1", "host2_1", "1.1.2.1", "/some/rack2"));

      cmfEM.persistEntity(cc);
      cmfEM.persistEntity(cc2);

      cmfEM.flush();
      serviceId1 = service.getId();
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
    {
      cmfEM = protectedGetEntityManager();
      try {
        cmfEM.beginForRollbackAndReadonly();
        // The service is found by the ID read after the flush in the first manager.
        DbService service = cmfEM.findService(serviceId1);
        DbHost h1 = cmfEM.findHostByHostName("host1_1");
        DbHost h2 = cmfEM.findHostByHostName("host1_2");

        assertNotNull(h1);
        assertNotNull(h2);
        HashSet<DbHost> hosts = Sets.newHashSet(h1, h2);
        // With no gateway override, every host gets the service-level config it was attached to.
        Map<DbHost, DbClientConfig> map = cmfEM.getEffectiveServiceClientConfig(service, hosts);
        assertFalse(map.isEmpty());
        assertEquals(2, map.size());

        // new String and getBytes both use the platform default charset, so the stored text
        // "deadbeef" comes back unchanged.
        DbClientConfig cc = map.get(h1);
        assertNotNull(cc);
        assertEquals("foo.txt", cc.getFilename());
        assertEquals(service, cc.getService());
        assertEquals("deadbeef", new String(cc.getConfigArchive()));

        cc = map.get(h2);
        assertNotNull(cc);
        assertEquals("foo.txt", cc.getFilename());
        assertEquals(service, cc.getService());
        assertEquals("deadbeef", new String(cc.getConfigArchive()));
      } finally {
        cmfEM.close();
      }
    }
  }

  @Test
  public void testGetEffectiveServiceClientConfigWithOverride() {
    long serviceId2;
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      DbService service = new DbService("myService2", "myServiceType2");
      cmfEM.persistService(service);

      // Three configs for one service: cc covers host2_1, gatewaycc covers host2_2, and cc1 covers
      // host2_2 and host2_3.
      DbClientConfig cc = new DbClientConfig("foo1.txt", "text/plain", "service2_deadbeef1".getBytes());

      cc.setService(service);
      addHosts(cmfEM, cc,
          new DbHost("hostId2_1", "host2_1", "1.1.1.1", "/some/rack"));
      cmfEM.persistEntity(cc);

      // The gateway role belongs to a role config group of the service and sits on host2_2.
      // gatewaycc is tied to it through setGateway.
      DbRole gateway = new DbRole("gateway", "gateway_type");
      DbRoleConfigGroup rcg = new DbRoleConfigGroup("gateway_type", "gateway_rcg");
      rcg.setService(service);
      rcg.addRole(gateway);
      DbHost dbHost2 = new DbHost("hostId2_2", "host2_2", "1.1.1.1", "/some/rack");
      dbHost2.addRole(gateway);
      DbClientConfig gatewaycc = new DbClientConfig("foo2_gateway.txt", "text/plain", "service2_deadbeef2_gateway".getBytes());
      gatewaycc.setService(service);
      gatewaycc.setGateway(gateway);
      addHosts(cmfEM, gatewaycc, dbHost2);
      cmfEM.persistEntity(gatewaycc);

      DbClientConfig cc1 = new DbClientConfig("foo2.txt", "text/plain", "service2_deadbeef2".getBytes());
      cc1.setService(service);
      addHosts(cmfEM, cc1, dbHost2,
          new DbHost("hostId2_3", "host2_3", "1.1.1.1", "/some/rack"));
      cmfEM.persistEntity(cc1);
      // rcg and gateway are persisted after the configs that refer to them, and the flush and
      // commit write them together.
      cmfEM.persistEntity(rcg);
      cmfEM.persistEntity(gateway);
      cmfEM.flush();
      serviceId2 = service.getId();
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
    {
      cmfEM = protectedGetEntityManager();
      try {
        cmfEM.beginForRollbackAndReadonly();
        DbService service = cmfEM.findService(serviceId2);
        DbHost h1 = cmfEM.findHostByHostName("host2_1");
        DbHost h2 = cmfEM.findHostByHostName("host2_2");

        assertNotNull(h1);
        assertNotNull(h2);
        HashSet<DbHost> hosts = Sets.newHashSet(h1, h2);
        Map<DbHost, DbClientConfig> map = cmfEM.getEffectiveServiceClientConfig(service, hosts);
        assertFalse(map.isEmpty());
        assertEquals(2, map.size());

        DbClientConfig cc = map.get(h1);
        assertNotNull(cc);
        assertEquals("foo1.txt", cc.getFilename());
        assertEquals(service, cc.getService());
        assertEquals("service2_deadbeef1", new String(cc.getConfigArchive()));

        // h2 is attached to both a service-level config and a gateway config; the gateway one
        // takes precedence.
        cc = map.get(h2);
        assertNotNull(cc);
        assertEquals("foo2_gateway.txt", cc.getFilename());
        assertEquals(service, cc.getService());
        assertEquals("service2_deadbeef2_gateway", new String(cc.getConfigArchive()));
      } finally {
        cmfEM.close();
      }
    }
  }

  /**
   * More client configs than one fetch reads (300): every host must still get its own config.
   */
  @Test
  public void testGetEffectiveServiceClientConfigManyConfigs() {
    long serviceId;
    // 301 hosts, each attached to its own config with a distinct filename.
    int total = 301;
    CmfEntityManager cmfEM = protectedGetEntityManager();
    try {
      cmfEM.begin();
      DbService service = new DbService("manyCcService", "manyCcServiceType");
      cmfEM.persistService(service);
      for (int i = 0; i < total; i++) {
        DbClientConfig cc = new DbClientConfig("many" + i + ".txt", "text/plain",
            "deadbeef".getBytes());
        cc.setService(service);
        addHosts(cmfEM, cc,
            new DbHost("manyCcHostId" + i, "manyCcHost" + i, "1.1.3.1", "/some/rack"));
        cmfEM.persistEntity(cc);
      }
      cmfEM.flush();
      serviceId = service.getId();
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
    cmfEM = protectedGetEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = cmfEM.findService(serviceId);
      Set<DbHost> hosts = Sets.newHashSet();
      // The host set is built from this manager by name. The checks below look the hosts up by
      // name again and use them as map keys.
      for (int i = 0; i < total; i++) {
        hosts.add(cmfEM.findHostByHostName("manyCcHost" + i));
      }
      Map<DbHost, DbClientConfig> map = cmfEM.getEffectiveServiceClientConfig(service, hosts);
      assertEquals(total, map.size());
      for (int i = 0; i < total; i++) {
        assertEquals("many" + i + ".txt",
            map.get(cmfEM.findHostByHostName("manyCcHost" + i)).getFilename());
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * The test passes only if findAudit throws IllegalArgumentException. No begin is called first.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testFindAuditBadKey() {
    // A key holding quote and comment characters must be rejected with IllegalArgumentException
    // before any query is built.
    protectedGetEntityManager().findAudit("bad_key'; -- 123", "foo");
  }

  @Test
  // Tests that close works after a failed read-only begin
  public void testCloseWithoutError() {
    // The spy makes begin throw before any transaction starts, to show close still succeeds on a
    // manager that never began.
    CmfEntityManager cmfEM = spy(protectedGetEntityManager());
    // The doThrow(...).when(spy).method() form stubs the spy without calling the real method, so
    // no transaction starts before close.
    doThrow(new RuntimeException("testCloseWithoutError")).when(cmfEM).
      beginForRollbackAndReadonly();
    try {
      cmfEM.beginForRollbackAndReadonly();
      fail();
    } catch (Exception e) { // expected
    } finally {
      cmfEM.close();
    }
  }

  @Test
  // Tests that close works after a failed begin
  public void testCloseWithoutError2() {
    // The same check for begin: close must succeed on a manager whose begin threw.
    CmfEntityManager cmfEM = spy(protectedGetEntityManager());
    doThrow(new RuntimeException("testCloseWithoutError2")).when(cmfEM).begin();
    try {
      cmfEM.begin();
      fail();
    } catch (Exception e) { // expected
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testPersistAndFindCert() {
    // The ID is read after persist and before commit. The read-only manager finds the certificate
    // by host name and must get the same ID.
    CmfEntityManager cmfEM = protectedGetEntityManager();
    Long id = null;
    try {
      cmfEM.begin();
      DbCertificate cert = new DbCertificate();
      cert.setHostname("hostname");
      cert.setCerttar("certificate".getBytes());
      cert.setCreatedInstant(Instant.now());

      cmfEM.persistCertificate(cert);
      id = cert.getId();
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    {
      cmfEM = protectedGetEntityManager();
      try {
        cmfEM.beginForRollbackAndReadonly();
        DbCertificate cert = cmfEM.findCertificate("hostname");
        assertEquals(id, cert.getId());
      } finally {
        cmfEM.close();
      }
    }
  }

  @Test
  public void testCreateUpgradeStateEntry() {
    // The entry is persisted, found and deleted in one manager without commit. The assertions run
    // after close on the object the finder returned.
    CmfEntityManager em = protectedGetEntityManager();

    Long sessionId = 1L;
    String key = "foo";
    String value = "Lorem Ipsum is simply dummy text of the printing and "
      + "typesetting industry.Lorem Ipsum has been the industry's standard "
      + "dummy text ever since the 1500s,when an unknown printer took a galley "
      + "of type and scrambled it to make a typespecimen book. It has survived "
      + "not only five centuries, but also the leap intoelectronic typesetting, "
      + "remaining essentially unchanged. It was popularised inthe 1960s with "
      + "the release of Letraset sheets containing Lorem Ipsum passages,and"
      + " more recently with desktop publishing software like Aldus PageMaker "
      + "includingversions of Lorem Ipsum.";

    // The factory builds the entry from session ID, key and value. The long value is compared in
    // full after going through persist and find.
    DbUpgradeStateEntry state = DbUpgradeStateEntry
        .createDbUpgradeStateEntryFrom(sessionId, key, value);
    em.begin();
    em.persistUpgradeStateEntry(state);
    // The entry is deleted inside the same manager before close, so no row is left for the next
    // test.
    DbUpgradeStateEntry persistedStore = Iterables.getOnlyElement(em.findAllUpgradeStateEntries());
    em.deleteUpgradeStateEntry(persistedStore);
    em.close();

    assertEquals(sessionId, persistedStore.getSessionId());
    assertEquals(key, persistedStore.getKey());
    assertEquals(value, persistedStore.getValue());
  }

  @Test
  public void testFindUpgradeStateEntry() {
    Long sessionId = 1L;
    String key1 = "foo1";
    String key2 = "foo2";
    String value = "Some dummy text";

    CmfEntityManager em = protectedGetEntityManager();
    DbUpgradeStateEntry state1 = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(sessionId,
        key1, value);
    DbUpgradeStateEntry state2 = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(sessionId,
        key2, value);

    em.begin();
    em.persistUpgradeStateEntry(state1);
    em.persistUpgradeStateEntry(state2);

    // The lookup by session ID and key picks state1 out of two entries that share a session.
    DbUpgradeStateEntry persistedState1 = em.findUpgradeStateEntry(sessionId, key1);

    em.deleteUpgradeStateEntry(persistedState1);
    em.deleteUpgradeStateEntry(em.findUpgradeStateEntry(sessionId, key2));
    em.close();

    assertEquals(sessionId, persistedState1.getSessionId());
    assertEquals(key1, persistedState1.getKey());
    assertEquals(value, persistedState1.getValue());
  }

  @Test
  public void testUpdateUpgradeStateEntry() {
    Long sessionId = 1L;
    String key = "foo";
    String value = "Some dummy text";
    String newValue = "Different dummy text";

    CmfEntityManager em = protectedGetEntityManager();
    DbUpgradeStateEntry state1 = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(sessionId, key,
        value);
    DbUpgradeStateEntry state2 = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(sessionId, key,
        newValue);

    em.begin();
    em.persistUpgradeStateEntry(state1);
    em.persistUpgradeStateEntry(state2);

    // Persisting the same session and key twice leaves a single entry that holds the newer value.
    DbUpgradeStateEntry persistedState = Iterables.getOnlyElement(em.findAllUpgradeStateEntries());

    em.deleteUpgradeStateEntry(persistedState);
    em.close();

    assertEquals(sessionId, persistedState.getSessionId());
    assertEquals(key, persistedState.getKey());
    assertEquals(newValue, persistedState.getValue());
  }

  @Test
  public void testDeleteUpgradeStateEntry() {
    Long sessionId = 1L;
    String key1 = "foo1";
    String key2 = "foo2";
    String value = "Some dummy text";

    CmfEntityManager em = protectedGetEntityManager();
    DbUpgradeStateEntry state1 = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(sessionId,
        key1, value);
    DbUpgradeStateEntry state2 = DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(sessionId,
        key2, value);

    em.begin();
    em.persistUpgradeStateEntry(state1);
    em.persistUpgradeStateEntry(state2);

    // Deleting key2 first leaves key1 as the only entry, which getOnlyElement checks before key1
    // is deleted too.
    em.deleteUpgradeStateEntry(em.findUpgradeStateEntry(sessionId, key2));

    DbUpgradeStateEntry persistedState1 = Iterables.getOnlyElement(em.findAllUpgradeStateEntries());

    em.deleteUpgradeStateEntry(em.findUpgradeStateEntry(sessionId, key1));
    em.close();

    assertEquals(sessionId, persistedState1.getSessionId());
    assertEquals(key1, persistedState1.getKey());
    assertEquals(value, persistedState1.getValue());
  }

  @Test
  public void testCountTags() {
    CmfEntityManager cmfEM = protectedGetEntityManager();
    // Three HOST tags: tag1 on entity 4, and tag2 and tag3 on entity 3. tag1 and tag3 share name
    // and value but differ by entity.
    DbTag tag1 = new DbTag();
    tag1.setName("foo");
    tag1.setValue("bar");
    tag1.setEntityType(EntityType.HOST);
    tag1.setEntityId(4L);
    tag1.setCreatedInstant(Instant.now());
    DbTag tag2 = new DbTag();
    tag2.setName("foo2");
    tag2.setValue("bar");
    tag2.setEntityType(EntityType.HOST);
    tag2.setEntityId(3L);
    tag2.setCreatedInstant(Instant.now());
    DbTag tag3 = new DbTag();
    tag3.setName("foo");
    tag3.setValue("bar");
    tag3.setEntityType(EntityType.HOST);
    tag3.setEntityId(3L);
    tag3.setCreatedInstant(Instant.now());

    cmfEM.begin();
    cmfEM.persistTag(tag1);
    cmfEM.persistTag(tag2);
    cmfEM.persistTag(tag3);

    Map<Long, Long> counts = cmfEM.countTagsPerEntity(EntityType.HOST);
    // Counts are grouped per entity ID: entity 3 has two tags, entity 4 has one.
    assertEquals(2L, counts.get(3L).longValue());
    assertEquals(1L, counts.get(4L).longValue());

    // The tags are deleted in the same manager before close, with no commit or rollback call.
    cmfEM.deleteTag(tag1);
    cmfEM.deleteTag(tag2);
    cmfEM.deleteTag(tag3);
    cmfEM.close();
  }

  private void addHosts(CmfEntityManager cmfEM, DbClientConfig cc, DbHost... hosts) {
    // Each host is attached to the config before it is persisted.
    for (DbHost h : hosts) {
      cc.addHost(h);
      cmfEM.persistHost(h);
    }
    return;
  }

  /**
   * The format strings are filled in with the loop index. addDaemon decides whether each role also
   * gets a non-one-off "daemon" process.
   */
  private void addProcesses(String hostNameFmt, String roleType,
    String serviceType, CmfEntityManager cmfEM, int total,
    boolean addDaemon) {
    for (int i = 0; i < total; ++i) {
      // Host ID and name are the same formatted string, and no rack is given.
      String hostName = String.format(hostNameFmt, i);
      DbHost host = new DbHost(hostName, hostName, "1.1.1.1", null);

      cmfEM.persistHost(host);
      String name = String.format(serviceType, i);
      // The service's name and type are both the formatted serviceType, and the role's name and
      // type are both the formatted roleType.
      DbService service = new DbService(name, name);
      cmfEM.persistService(service);

      String roleName = String.format(roleType, i);
      DbRole role = DbTestUtils.createRole(roleName, host, roleName, service);
      // The service is persisted again after createRole so the role added to it is saved too.
      cmfEM.persistService(service);

      // The daemon process is not a one-off
      if (addDaemon) {
        // The processes are attached only through role.addProcess and never persisted directly.
        // testGetFirstDaemonProcessed reads them back after commit, so they are saved through the
        // role.
        DbProcess dbProcess = new DbProcess("daemon");
        dbProcess.initWithRole(role);
        dbProcess.setOneOff(false);
        Instant now = new Instant();
        dbProcess.setCreatedInstant(now);
        dbProcess.setUpdatedInstant(now);
        role.addProcess(dbProcess);
      }

      // Add a one-off process
      DbProcess dbProcess = new DbProcess("oneoff");
      dbProcess.initWithRole(role);
      dbProcess.setOneOff(true);
      Instant now = new Instant();
      dbProcess.setCreatedInstant(now);
      dbProcess.setUpdatedInstant(now);
      role.addProcess(dbProcess);
    }
  }

  /**
   * Creates a new entity manager from the test's entity manager factory.
   */
  protected CmfEntityManager protectedGetEntityManager() {
    // Each call builds a new manager over the shared factory. Because a closed manager cannot
    // begin again, tests call this once for each phase.
    return new CmfEntityManager(getEntityManagerFactory());
  }
}
