/*
 * Exercises uds, whose loadUserByUsername and checkCreateFirstUser are called against a database
 * reached through CmfEntityManager, then checks the stored DbUser rows against the returned
 * UserDetails. Loading or checking "admin" is expected to leave a stored admin user holding
 * ROLE_ADMIN, while an unknown name such as "doesnotexist" throws UsernameNotFoundException. The
 * tests share one database, and testLoadUserByUsernameFirstUserTwiceLogin asserts it starts with
 * no users, so every test removes the users it made before it ends. Work is committed and its
 * manager closed before a uds call, and a fresh manager is opened afterwards to read the results.
 */
package com.wellerix.server.web.cmf;

import static com.wellerix.cmf.user.UserRole.ROLE_ADMIN;
import static com.wellerix.cmf.user.UserRole.ROLE_CLUSTER_ADMIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Test CmfUserDetailsService.
 */
public class CmfUserDetailsServiceTest extends BaseTest {
  /**
   * Runs before every test and creates the built-in auth roles in a committed transaction; any
   * exception rolls that work back instead of failing setup, and the manager is closed in every
   * case.
   */
  @Before
  public void beforeTests() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  @Test(expected=UsernameNotFoundException.class)
  public void testLoadUserByUsernameNonExistentUser() {
    // The expected attribute turns the UsernameNotFoundException for this unknown name into a
    // pass.
    uds.loadUserByUsername("doesnotexist");
  }

  @Test
  public void testLoadUserByUsernameFirstUser() {
    // Nothing stores "admin" beforehand, so the assertions below show that this load leaves an
    // admin user in the database; the returned password must equal that user's stored hash.
    UserDetails cu = uds.loadUserByUsername("admin");

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbUser firstSCMUser = cmfEM.findUserByName("admin");
      assertEquals("admin", cu.getUsername());
      assertEquals("admin", firstSCMUser.getName());
      assertEquals(firstSCMUser.getPasswordHash(), cu.getPassword());
      assertTrue(firstSCMUser.hasRole(ROLE_ADMIN));

      // Cleanup runs before commit so the user table is empty again for later tests.
      om.deleteUser(cmfEM, firstSCMUser);
      cmfEM.commit();
    } catch (RuntimeException e) {
      // Rollback then rethrow, so the test still fails while finally closes the manager either
      // way.
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Checks that a password hash and salt stored as SCM config values end up on the admin user when
   * "admin" is first loaded.
   */
  @Test
  public void testLoadUserByUsernameFirstUserDeprecatedPassword() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();

      // Set scm password
      DbConfigContainer container = cmfEM.getScmConfigProvider()
        .getConfigContainer();
      om.beginConfigWork(cmfEM, "Setting password hash+salt");
      om.setConfig(cmfEM, ScmParams.PASSWORD_HASH, "abc",
          null, null, null, container, null);
      // The cast makes the salt a long, the same type it is read back into as passwordSalt below.
      om.setConfig(cmfEM, ScmParams.PASSWORD_SALT, (long)-1, null, null, null,
              container, null);
      // Committing and closing first makes the hash "abc" and salt -1 committed before uds reads
      // them.
      cmfEM.commit();
      cmfEM.close();

      // Attempt to login as admin
      UserDetails cu = uds.loadUserByUsername("admin");

      // Verify password was carried over to the DB user
      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();

      // Read the scm password config
      DbConfigContainerConfigProvider provider =
              cmfEM.getScmConfigProvider();
      // Reading both values back through the config provider makes the assertions compare against
      // what was stored, here "abc" and -1.
      String passwordHash = ScmHandler.getScmConfigValue(ScmParams.PASSWORD_HASH,
              provider);
      Long passwordSalt = ScmHandler.getScmConfigValue(ScmParams.PASSWORD_SALT,
              provider);

      DbUser firstSCMUser = cmfEM.findUserByName("admin");
      assertEquals("admin", cu.getUsername());
      assertEquals("admin", firstSCMUser.getName());
      assertEquals(firstSCMUser.getPasswordHash(), cu.getPassword());
      // The user must carry the config's hash and salt, and the password returned by uds must be
      // that same hash.
      assertEquals(passwordHash, firstSCMUser.getPasswordHash());
      assertEquals(passwordSalt, firstSCMUser.getPasswordSalt());
      assertTrue(firstSCMUser.hasRole(ROLE_ADMIN));

      // Cleanup
      // Remove configs but no worries if they don't exist
      om.beginConfigWork(cmfEM, "Deleting password hash+salt");
      // The container is fetched again because the earlier one was obtained from the manager
      // closed above.
      container = cmfEM.getScmConfigProvider().getConfigContainer();
      // Deleting both configs leaves the SCM container without them for later tests.
      om.deleteConfig(cmfEM, ScmParams.PASSWORD_HASH, null, null, null,
              container, null);
      om.deleteConfig(cmfEM, ScmParams.PASSWORD_SALT, null, null, null,
              container, null);
      om.deleteUser(cmfEM, firstSCMUser);
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Bob is stored without roles and Alice with ROLE_ADMIN, so each load must return that user's
   * own name, and the stored roles must stay as assigned.
   */
  @Test
  public void testLoadUserByUsernameExistingUser() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();

      String alice = "alice";
      String bob = "bob";

      om.addUser(cmfEM, bob, "passwordBob");
      DbUser aliceUser = om.addUser(cmfEM, alice, "passwordAlice");
      om.assignUserRoles(cmfEM, aliceUser, ImmutableSet.of(ROLE_ADMIN));

      // Both users are committed before either is loaded through uds.
      cmfEM.commit();
      cmfEM.close();

      // Bob
      UserDetails bobUD = uds.loadUserByUsername(bob);
      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      DbUser bobUser = cmfEM.findUserByName(bob);

      assertEquals(bob, bobUD.getUsername());
      assertEquals(bob, bobUser.getName());
      assertFalse(bobUser.hasRole(ROLE_ADMIN));

      // Remove Bob; Alice is cleaned up below
      om.deleteUser(cmfEM, bobUser);
      cmfEM.commit();
      cmfEM.close();

      // Alice
      UserDetails aliceUD = uds.loadUserByUsername(alice);
      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      aliceUser = cmfEM.findUserByName(alice);

      assertEquals(alice, aliceUD.getUsername());
      assertEquals(alice, aliceUser.getName());
      assertTrue(aliceUser.hasRole(ROLE_ADMIN));

      // last but not least, clean up
      om.deleteUser(cmfEM, aliceUser);
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testLoadUserByUsernameFirstUserTwiceLogin() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // check there are no users
      cmfEM.beginForRollbackAndReadonly();
      // A rollback-only, read-only transaction is enough for this check; it fails if an earlier
      // test left any user behind.
      assertTrue(cmfEM.isUsersEmpty());
    } finally {
      cmfEM.close();
    }

    UserDetails cu = uds.loadUserByUsername("admin");

    // simulate two independent logins
    UserDetails cu2 = uds.loadUserByUsername("admin");

    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();

      // Two loads of "admin" must yield exactly one stored user and equal passwords, so the admin
      // user is created only once.
      assertEquals(1, cmfEM.findAllUsers().size());
      assertEquals("admin", cu.getUsername());
      assertEquals("admin", cu2.getUsername());
      assertEquals(cu.getPassword(), cu2.getPassword());

      // Delete the user
      om.deleteUser(cmfEM, cmfEM.findUserByName("admin"));

      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testLoadUserByUsernameFirstUserExpress() {
    // Same checks as the first-user test, but with the system property cmf.express set to "true".
    System.setProperty("cmf.express", "true");

    UserDetails cu = uds.loadUserByUsername("admin");

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbUser firstSCMUser = cmfEM.findUserByName("admin");
      assertEquals("admin", cu.getUsername());
      assertEquals("admin", firstSCMUser.getName());
      assertEquals(firstSCMUser.getPasswordHash(), cu.getPassword());
      assertTrue(firstSCMUser.hasRole(ROLE_ADMIN));

      om.deleteUser(cmfEM, firstSCMUser);
      cmfEM.commit();
      // Clearing the property after commit lets later tests run without it.
      System.clearProperty("cmf.express");
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testLoadUserByUsernameUserExpress() {
    System.setProperty("cmf.express", "true");

    String alice = "alice";
    String bob = "bob";

    // Add extra Bob.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // Loading "admin" first leaves the admin user stored, so bob is added alongside it; both are
    // deleted at the end.
    uds.loadUserByUsername("admin");
    try {
      cmfEM.begin();
      DbUser bobUser = om.addUser(cmfEM, bob, "passwordBob");
      // Bob holds both ROLE_ADMIN and ROLE_CLUSTER_ADMIN while express mode is on.
      om.assignUserRoles(cmfEM, bobUser, ImmutableSet.of(ROLE_ADMIN, ROLE_CLUSTER_ADMIN));
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
    // No assertion follows: the test passes as long as this load does not throw.
    uds.loadUserByUsername(bob);

    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbUser bobUser = cmfEM.findUserByName(bob);
      DbUser firstSCMUser = cmfEM.findUserByName("admin");

      om.deleteUser(cmfEM, bobUser);
      om.deleteUser(cmfEM, firstSCMUser);

      cmfEM.commit();
      System.clearProperty("cmf.express");
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  @Test(expected = UsernameNotFoundException.class)
  public void testCreateFirstUserNonExistentUser() {
    // checkCreateFirstUser, like loadUserByUsername, rejects this unknown name with
    // UsernameNotFoundException.
    uds.checkCreateFirstUser("doesnotexist");
  }

  @Test
  public void testCreateFirstUser() {
    // This call must create the admin user; the rollback-only read below checks there is exactly
    // one user and that it holds ROLE_ADMIN.
    uds.checkCreateFirstUser("admin");

    // check there is a single user with admin role
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      assertEquals(1, cmfEM.findAllUsers().size());
      DbUser firstSCMUser = cmfEM.findUserByName("admin");
      assertEquals("admin", firstSCMUser.getName());
      assertTrue(firstSCMUser.hasRole(ROLE_ADMIN));
    } finally {
      cmfEM.close();
    }

    // make sure that calling the method again does not create another user
    uds.checkCreateFirstUser("admin");
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();

      // The second checkCreateFirstUser call must not add a user, so the count is still 1.
      assertEquals(1, cmfEM.findAllUsers().size());

      // last but not least, clean up
      DbUser firstSCMUser = cmfEM.findUserByName("admin");
      om.deleteUser(cmfEM, firstSCMUser);
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testLastLoginsForUser() {
    // Provides the admin user whose login audits are written below.
    uds.checkCreateFirstUser("admin");

    // Check that only successful logins are counted
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbUser adminUser = cmfEM.findUserByName("admin");

      // login failure, nothing.
      cmfEM.persistAudit(DbAuditDao.auditLoginFailure(adminUser,
              "admin", "203.0.113.4", false));

      // Two login-failure audits are written, one for each value of the last flag, and
      // getLastNLogins must ignore both and return an empty list.
      cmfEM.persistAudit(DbAuditDao.auditLoginFailure(adminUser,
              "admin", "203.0.113.4", true));

      // Flushing writes the pending audits before getLastNLogins reads through the same manager;
      // each later audit is flushed for the same reason.
      cmfEM.flush();
      List<Instant> lastLogins = CMFUserDetailsService.getLastNLogins(adminUser,
              cmfEM);
      assertEquals(0, lastLogins.size());

      // login success, 1 entry.
      cmfEM.persistAudit(DbAuditDao.auditLoginSuccess(adminUser,
              "admin", "203.0.113.4", false));
      cmfEM.flush();
      lastLogins = CMFUserDetailsService.getLastNLogins(adminUser,
              cmfEM);
      assertEquals(1, lastLogins.size());

      // another login success, 2 entries.
      cmfEM.persistAudit(DbAuditDao.auditLoginSuccess(adminUser,
              "admin", "203.0.113.4", true));
      cmfEM.flush();
      lastLogins = CMFUserDetailsService.getLastNLogins(adminUser,
              cmfEM);
      assertEquals(2, lastLogins.size());

      // even if the successful access is repeated, only 2 logins are saved.
      cmfEM.persistAudit(DbAuditDao.auditLoginSuccess(adminUser,
              "admin", "203.0.113.4", true));
      cmfEM.flush();
      lastLogins = CMFUserDetailsService.getLastNLogins(adminUser,
              cmfEM);
      // Successes give 1 entry after one, 2 after two and still 2 after three, so getLastNLogins
      // returns at most 2 instants here.
      assertEquals(2, lastLogins.size());

      // last but not least, clean up
      om.deleteUser(cmfEM, adminUser);
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }
}
