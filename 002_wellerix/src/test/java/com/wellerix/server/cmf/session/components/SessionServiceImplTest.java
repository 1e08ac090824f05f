/*
 * Checks that SessionServiceImpl expires registered sessions, first for one user given by name and
 * then for a list of user names, against a Spring Security SessionRegistryImpl wrapped in a
 * Mockito spy. Each test creates two users in the database, loads their UserDetails through uds
 * and registers two sessions per user. It then stubs the spy so lookups by plain name see those
 * sessions, and calls the service. Afterwards it counts live sessions, uses checkSessionExpiry to
 * confirm every session's expired flag, and deletes both users.
 */
package com.wellerix.server.cmf.session.components;

import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.python.google.common.collect.Lists;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Test for {@link SessionServiceImpl}
 */
public class SessionServiceImplTest extends BaseTest {
  private SessionServiceImpl sessionService;
  /**
   * Spied rather than mocked, so real registration and expiry run while single lookups can still
   * be stubbed.
   */
  private SessionRegistry sr;
  
  @Before
  public void setupNewSessionService(){
    // Runs before each test, so every test gets a fresh registry and sessions from one test cannot
    // leak into the other.
    sr = Mockito.spy(new SessionRegistryImpl());
    sessionService = new SessionServiceImpl(sr);
    
    // Built-in auth roles must exist before a user can be given ROLE_ADMIN; any exception is
    // rolled back and swallowed, so setup continues even if the roles cannot be created here.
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
  
  @Test
  public void testExpireUserSessions() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    
    try {
      String alice = "alice";
      String bob = "bob";
      
      // Setup user environment
      cmfEM.begin();
      DbUser aliceUser = om.addUser(cmfEM, alice, "passwordAlice");
      om.assignUserRoles(cmfEM, aliceUser, ImmutableSet.of(UserRole.ROLE_ADMIN));
      om.addUser(cmfEM, bob, "passwordBob");
      cmfEM.commit();
      // The user setup is committed and its manager closed before loading UserDetails; a new
      // manager is opened below for the cleanup transaction.
      cmfEM.close();
      UserDetails aliceUD = uds.loadUserByUsername(alice);
      UserDetails bobUD = uds.loadUserByUsername(bob);
      
      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      sr.registerNewSession("aliceSession1", aliceUD);
      sr.registerNewSession("aliceSession2", aliceUD);
      // Both of Alice's sessions share one principal, so the registry reports a single principal
      // until Bob registers.
      List<Object> principals = sr.getAllPrincipals();
      Assert.assertEquals(1, principals.size());
      
      UserDetails ud = (UserDetails) principals.get(0);      
      Assert.assertEquals(aliceUD, ud);
      
      sr.registerNewSession("bobSession1", bobUD);
      sr.registerNewSession("bobSession2", bobUD);
      Assert.assertEquals(2, sr.getAllPrincipals().size());
      checkSessionExpiry(ud, false);      
      Assert.assertEquals(2, sr.getAllSessions(bobUD, false).size());
      
      // avoid dependency with expireUserSessions
      Mockito.doReturn(sr.getAllSessions(aliceUD, false)).when(sr).getAllSessions(Matchers.eq(alice),Matchers.eq(false));
      Mockito.doReturn(sr.getAllSessions(bobUD, false)).when(sr).getAllSessions(Matchers.eq(bob),Matchers.eq(false));
      
      sessionService.expireUserSessions(alice);

      // Expired sessions drop out of the includeExpired=false query, so Alice shows 0 live
      // sessions while checkSessionExpiry still finds both, now flagged expired; Bob's 2 stay
      // live.
      Assert.assertEquals(0, sr.getAllSessions(ud, false).size());
      checkSessionExpiry(ud, true);
      Assert.assertEquals(2, sr.getAllSessions(bobUD, false).size());
      
      // Clean
      aliceUser = cmfEM.findUserByName(alice);
      DbUser bobUser = cmfEM.findUserByName(bob);
      om.deleteUser(cmfEM, aliceUser);
      om.deleteUser(cmfEM, bobUser);
      cmfEM.commit();
      
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }
  
  /**
   * Fetches the user's sessions including expired ones and expects exactly 2, the number each test
   * registers per user, each carrying the given expired flag.
   */
  public void checkSessionExpiry(UserDetails ud, boolean hasExpired) {
    List<SessionInformation> sessions = sr.getAllSessions(ud, true);
      Assert.assertEquals(2, sessions.size());
      
      for (SessionInformation si : sessions) {
        Assert.assertEquals(hasExpired, si.isExpired());
      }
  }

  @Test
  public void testInvalidateSessions() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    
    try {
      String alice = "alice";
      String bob = "bob";
      
      // Setup user environment
      cmfEM.begin();
      DbUser aliceUser = om.addUser(cmfEM, alice, "passwordAlice");
      om.assignUserRoles(cmfEM, aliceUser, ImmutableSet.of(UserRole.ROLE_ADMIN));
      om.addUser(cmfEM, bob, "passwordBob");
      cmfEM.commit();
      cmfEM.close();
      UserDetails aliceUD = uds.loadUserByUsername(alice);
      UserDetails bobUD = uds.loadUserByUsername(bob);
      
      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      sr.registerNewSession("aliceSession1", aliceUD);
      sr.registerNewSession("aliceSession2", aliceUD);
      List<Object> principals = sr.getAllPrincipals();
      Assert.assertEquals(1, principals.size());
      
      UserDetails ud = (UserDetails) principals.get(0);      
      Assert.assertEquals(aliceUD, ud);
      
      sr.registerNewSession("bobSession1", bobUD);
      sr.registerNewSession("bobSession2", bobUD);
      Assert.assertEquals(2, sr.getAllPrincipals().size());
      checkSessionExpiry(ud, false);
      Assert.assertEquals(2, sr.getAllSessions(bobUD, false).size());
      
      // avoid dependency with expireUserSessions
      Mockito.doReturn(sr.getAllSessions(aliceUD, false)).when(sr).getAllSessions(Matchers.eq(alice),Matchers.eq(false));
      Mockito.doReturn(sr.getAllSessions(bobUD, false)).when(sr).getAllSessions(Matchers.eq(bob),Matchers.eq(false));
      
      // Both names are passed, so unlike the single-user test Bob's sessions must expire too, and
      // his live count drops from 2 to 0.
      sessionService.invalidateSessionsAfterUpgrade(Lists.newArrayList("alice", "bob"));

      Assert.assertEquals(0, sr.getAllSessions(ud, false).size());
      checkSessionExpiry(ud, true);
      Assert.assertEquals(0, sr.getAllSessions(bobUD, false).size());

      // Clean
      aliceUser = cmfEM.findUserByName(alice);
      DbUser bobUser = cmfEM.findUserByName(bob);
      om.deleteUser(cmfEM, aliceUser);
      om.deleteUser(cmfEM, bobUser);
      cmfEM.commit();
      
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }
}
