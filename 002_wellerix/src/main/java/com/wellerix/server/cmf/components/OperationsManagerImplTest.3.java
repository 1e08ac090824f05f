package com.wellerix.server.cmf.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.event.publish.NullPublishClientFactory;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.FeatureUnavailableException;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.wellerix.server.cmf.session.components.SessionServiceImpl;
import com.google.common.collect.ImmutableSet;
import java.util.List;
import org.junit.Test;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.core.userdetails.UserDetails;

public class OperationsManagerImplTest extends BaseTest {

  private List<DbHost> hosts;
  private DbHost host;
  private DbCluster cluster;
  private DbService hdfs;
  private String dnType;
  private DbRole dn;
  private DbRole nn;

  private DbConfigContainerConfigProvider hostsConfigProvider;

  @Test
  public void testGiveAndRevokeAdminPrivs() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      assertTrue(cmfEM.findAllAuthRoles().isEmpty());
      // Add user roles.
      om.addAuthRole(cmfEM, UserRole.ROLE_ADMIN);
      om.addAuthRole(cmfEM, UserRole.ROLE_USER);
      DbUser admin = om.addUser(cmfEM, "adminTBRevoked", "adminPassword");
      om.assignUserRoles(cmfEM, admin, ImmutableSet.of(UserRole.ROLE_ADMIN));
      DbUser nadmin = om.addUser(cmfEM, "nonadminTBGiven", "nonadminPassword");
      om.assignUserRoles(cmfEM, nadmin, ImmutableSet.of(UserRole.ROLE_USER));
      cmfEM.commit();
      cmfEM.close();

      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      admin = cmfEM.findUserByName("adminTBRevoked");
      DbUser nonadmin = cmfEM.findUserByName("nonadminTBGiven");

      // Reloading through a fresh entity manager checks that the role assignments were committed,
      // not just held in the first manager's memory.
      assertEquals(1, admin.getImmutableAuthRole().size());
      assertTrue(admin.hasRole(UserRole.ROLE_ADMIN));
      assertEquals(1, nonadmin.getImmutableAuthRole().size());
      assertFalse(nonadmin.hasRole(UserRole.ROLE_ADMIN));

      // -- switch
      om.assignUserRoles(cmfEM, admin, ImmutableSet.of(UserRole.ROLE_USER));
      om.assignUserRoles(cmfEM, nonadmin, ImmutableSet.of(UserRole.ROLE_ADMIN));

      assertEquals(1, admin.getImmutableAuthRole().size());
      assertFalse(admin.hasRole(UserRole.ROLE_ADMIN));
      assertEquals(1, nonadmin.getImmutableAuthRole().size());
      assertTrue(nonadmin.hasRole(UserRole.ROLE_ADMIN));

      // Audits are read newest first, so index 0 is the later assignment (nonadmin) and index 1
      // the earlier one (admin); swapping the two assignUserRoles calls would swap these
      // expectations.
      List<DbAudit> audits = getLastAudits(cmfEM);
      assertTrue(audits.size() >= 2);

      // An acting user id of -1 is what these assertions expect when no logged-in user drives the
      // change.
      assertEquals(-1L, audits.get(0).getActingUserId().longValue());
      assertEquals("Updated user nonadminTBGiven [ROLE_ADMIN]",
          audits.get(0).getMessage());
      assertEquals(-1L, audits.get(1).getActingUserId().longValue());
      assertEquals("Updated user adminTBRevoked [ROLE_USER]", audits.get(1).getMessage());

      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  private void setupHdfsCluster(CmfEntityManager cmfEM) {
    hosts = TestClusterSetupUtils.setupHosts(1);
    host = hosts.get(0);
    hostsConfigProvider = cmfEM.getHostsConfigProvider();
    // The host is added to the hosts config provider's scope so that host-level configs can be set
    // on it in testSetDeleteConfig.
    hostsConfigProvider.getConfigContainer().addScope(host);
    cluster = new DbCluster("test", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    hdfs = new DbService(cluster, "hdfs1", "HDFS");
    dnType = HdfsServiceHandler.RoleNames.DATANODE.name();
    dn = DbTestUtils.createRole("dn1", host, dnType, hdfs);
    nn = DbTestUtils.createRole("nn", host, HdfsServiceHandler.RoleNames.NAMENODE.name(), hdfs);
    hdfs.addRole(dn);
    hdfs.addRole(nn);
    // The cluster and host are persisted before the service, and the roles are persisted along
    // with the service they were added to.
    cmfEM.persistCluster(cluster);
    cmfEM.persistHost(host);
    cmfEM.persistService(hdfs);

  }

  @Test
  public void testSetDeleteConfig() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      // Config changes are made inside a config work revision, so it is begun before any setConfig
      // or deleteConfig.
      om.beginConfigWork(cmfEM, "Test revision");
      setupHdfsCluster(cmfEM);

      // Set a service wide config on the HDFS service
      om.setConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION, "notsimple", hdfs,
          null, null, null, null);
      DbConfig cfg =
          hdfs.getServiceConfig(SecurityParams.SECURE_AUTHENTICATION.getTemplateName());
      assertNotNull(cfg);
      assertTrue("notsimple".equals(cfg.getValue()));

      // Now delete the service wide config
      om.deleteConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION, hdfs, null, null,
          null, null);
      cfg =
          hdfs.getServiceConfig(SecurityParams.SECURE_AUTHENTICATION.getTemplateName());
      assertNull(cfg);

      // First set a Role Group config
      DbRoleConfigGroup group =
          hdfs.getSingleRoleConfigGroup(HdfsServiceHandler.RoleNames.DATANODE.name());
      om.setConfig(cmfEM, HdfsParams.DATANODE_JAVA_HEAPSIZE, 123456l, hdfs, null, group,
          null, null);
      cfg =
          hdfs.getServiceConfig(group,
              HdfsParams.DATANODE_JAVA_HEAPSIZE.getTemplateName());
      assertNotNull(cfg);
      assertTrue("123456".equals(cfg.getValue()));

      // Now delete the roleconfig group config
      om.deleteConfig(cmfEM, HdfsParams.DATANODE_JAVA_HEAPSIZE, hdfs, null, group, null,
          null);
      // This deletion and the role-config deletion below are not followed by an assertion; only
      // the service-wide and host deletions are checked for null.
      cfg =
          hdfs.getServiceConfig(group,
              HdfsParams.DATANODE_JAVA_HEAPSIZE.getTemplateName());

      // Finally set a role config
      om.setConfig(cmfEM, HdfsParams.NAMENODE_WEB_UI_PORT, 1234l, hdfs, nn, null,
          null, null);
      cfg =
          hdfs.getServiceConfig(nn, HdfsParams.NAMENODE_WEB_UI_PORT.getTemplateName());
      assertNotNull(cfg);
      assertTrue("1234".equals(cfg.getValue()));

      // Now delete the role config
      om.deleteConfig(cmfEM, HdfsParams.NAMENODE_WEB_UI_PORT, hdfs, nn, null, null, null);
      cfg =
          hdfs.getServiceConfig(nn, HdfsParams.NAMENODE_WEB_UI_PORT.getTemplateName());

      // Should be able to set configs on host config provider
      DualThreshold dualThres = new DualThreshold(-1d, 3d, null);
      om.setConfig(cmfEM, MonitoringParams.HOST_MEMORY_SWAPPING_THRESHOLDS, dualThres,
          null, null, null, hostsConfigProvider.getConfigContainer(), host);
      cfg =
          host.getConfig(MonitoringParams.HOST_MEMORY_SWAPPING_THRESHOLDS
              .getTemplateName());
      assertNotNull(cfg);
      assertEquals(dualThres.toString(), cfg.getValue());
      // Delete the config
      om.deleteConfig(cmfEM, MonitoringParams.HOST_MEMORY_SWAPPING_THRESHOLDS, null, null,
          null, hostsConfigProvider.getConfigContainer(), host);
      cfg =
          host.getConfig(MonitoringParams.HOST_MEMORY_SWAPPING_THRESHOLDS
              .getTemplateName());
      assertNull(cfg);
    } finally {
      // Every step runs in one transaction that is rolled back, so none of the cluster or configs
      // persist into other tests.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testConfigContainerConfigGeneration() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainerConfigProvider scmProvider = cmfEM.getScmConfigProvider();
      DbConfigContainer scmConfigContainer = scmProvider.getConfigContainer();
      Long currentGeneration = scmConfigContainer.getConfigGeneration();

      // Just start config work, regardless of changes it should not trigger anything
      om.beginConfigWork(cmfEM, "Test revision");

      // Set a config without changing the generation
      om.setConfig(cmfEM, ScmParams.HEARTBEAT_INTERVAL, 20l, null, null, null,
          scmConfigContainer, null);
      assertEquals(currentGeneration, scmConfigContainer.getConfigGeneration());

      // Delete that config - should not change the generation either
      om.deleteConfig(cmfEM, ScmParams.HEARTBEAT_INTERVAL, null, null, null,
          scmConfigContainer, null);
      assertEquals(currentGeneration, scmConfigContainer.getConfigGeneration());

      // Set a config - should bump the generation once
      om.setConfig(cmfEM, ScmParams.HTTP_PORT, 8888l, null, null, null,
          scmConfigContainer, null);
      assertEquals(++currentGeneration, scmConfigContainer.getConfigGeneration());

      // Delete that config - should bump the generation again
      om.deleteConfig(cmfEM, ScmParams.HTTP_PORT, null, null, null, scmConfigContainer,
          null);
      assertEquals(++currentGeneration, scmConfigContainer.getConfigGeneration());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testConfigContainerConfigGenerationWithEqualValues() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainerConfigProvider scmProvider = cmfEM.getScmConfigProvider();
      DbConfigContainer scmConfigContainer = scmProvider.getConfigContainer();
      Long currentGeneration = scmConfigContainer.getConfigGeneration();
      // Reduce the concurrency to a minimal setting, from a non existing setting. Should
      // trigger a config change and thus a generation rollover.
      om.beginConfigWork(cmfEM, "Test revision");
      om.setConfig(cmfEM, ScmParams.SESSION_LIMIT_CONCURRENCY, 1l, null, null, null,
          scmConfigContainer, null);
      // Going from no stored value to 1 counts as a change, so the generation advances by one even
      // though only a setting is introduced.
      assertEquals(++currentGeneration, scmConfigContainer.getConfigGeneration());

      // Update the setting to the same value, should not trigger anything
      om.setConfig(cmfEM, ScmParams.SESSION_LIMIT_CONCURRENCY, 1l, null, null, null,
          scmConfigContainer, null);
      assertEquals(currentGeneration, scmConfigContainer.getConfigGeneration());

      // Update the setting to another value. Should trigger generation roll over
      om.setConfig(cmfEM, ScmParams.SESSION_LIMIT_CONCURRENCY, 0l, null, null, null,
          scmConfigContainer, null);
      assertEquals(++currentGeneration, scmConfigContainer.getConfigGeneration());

      // Delete the config. Should trigger generation roll over
      om.deleteConfig(cmfEM, ScmParams.SESSION_LIMIT_CONCURRENCY, null, null, null,
          scmConfigContainer, null);
      assertEquals(++currentGeneration, scmConfigContainer.getConfigGeneration());

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  private final BooleanParamSpec bps = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.dummy").templateName("dummy")
      .supportedVersions("dummy").defaultValue(true)
      .feature(ProductState.Feature.LDAP).build();

  @Test(expected = FeatureUnavailableException.class)
  public void testSetDisabledConfig() {
    // Make the feature unavailable by stubbing the feature manager
    fm = spy(fm);
    when(fm.hasFeature(bps.getFeature())).thenReturn(false);
    // Make om use the stubbed fm
    OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new NullPublishClientFactory(), hbRequester,
            SupportedLocale.ENGLISH, sessionService, fm, currentUserMgr, pwEnc);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      setupHdfsCluster(cmfEM);
      // Try to set config should go bang
      om.setConfig(cmfEM, bps, false, hdfs, null, null, null, null);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testGetAllowedUserRoles() {
    // Make the features unavailable by stubbing the feature manager
    LicensedFeatureManager fmOld = fm;
    fm = spy(fm);
    when(fm.hasFeature(ProductState.Feature.FINE_GRAINED_USER_ROLES)).thenReturn(false);
    when(fm.hasFeature(ProductState.Feature.NAVIGATOR)).thenReturn(false);
    // Make om use the stubbed fm
    OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new NullPublishClientFactory(), hbRequester,
            SupportedLocale.ENGLISH, sessionService, fm, currentUserMgr, pwEnc);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      // With both features reported missing, only the admin and user roles may be offered.
      List<UserRole> roles = om.getAllowedUserRoles();
      assertEquals(2, roles.size());
      assertTrue(roles.contains(UserRole.ROLE_ADMIN));
      assertTrue(roles.contains(UserRole.ROLE_USER));
    } finally {
      cmfEM.close();
    }
    // Restore the feature manager
    fm = fmOld;
  }

  @Test
  public void testExpireUserSessions() {
    // spied session registry
    SessionRegistry sr = spy(new SessionRegistryImpl());
    SessionServiceImpl sessionServiceOld = sessionService;
    // The shared field is swapped so the spied registry is used; the finally block puts the old
    // service back even on failure.
    sessionService = new SessionServiceImpl(sr);
    OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new NullPublishClientFactory(), hbRequester,
            SupportedLocale.ENGLISH, sessionService, fm, currentUserMgr, pwEnc);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // Add some users
      final String alice = "alice";
      final String bob = "bob";
      cmfEM.begin();
      DbUser aliceUser = om.addUser(cmfEM, alice, "passwordAlice");
      om.assignUserRoles(cmfEM, aliceUser, ImmutableSet.of(UserRole.ROLE_ADMIN));
      om.addUser(cmfEM, bob, "passwordBob");
      cmfEM.commit();
      cmfEM.close();

      UserDetails aliceUD = uds.loadUserByUsername(alice);
      UserDetails bobUD = uds.loadUserByUsername(bob);

      // Register multiple sessions
      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      sr.registerNewSession("aliceSession1", aliceUD);
      sr.registerNewSession("aliceSession2", aliceUD);
      // Make lookups by user name return the sessions registered for the user details
      doReturn(sr.getAllSessions(aliceUD, false)).when(sr)
          .getAllSessions(eq(alice), eq(false));
      doReturn(sr.getAllSessions(bobUD, false)).when(sr).getAllSessions(eq(bob),
          eq(false));
      // Verify that only alice is logged in
      List<Object> principals = sr.getAllPrincipals();
      assertEquals(1, principals.size());
      UserDetails ud = (UserDetails) principals.get(0);
      assertEquals(aliceUD, ud);

      sr.registerNewSession("bobSession1", bobUD);
      sr.registerNewSession("bobSession2", bobUD);
      // Verify that both users are logged in
      assertEquals(2, sr.getAllPrincipals().size());

      // Verify that Alice's session is not expired.
      checkSessionExpiry(sr, aliceUD, false);
      // Verify that Bob's sessions are not expired.
      assertEquals(2, sr.getAllSessions(bobUD, false).size());

      // Now expire Alice's session
      om.expireSessions(cmfEM, alice);

      // verify no more alice sessions
      assertEquals(0, sr.getAllSessions(ud, false).size());
      // Verify tha Alice's session is expired
      checkSessionExpiry(sr, aliceUD, true);
      // Bob should not be affected
      assertEquals(2, sr.getAllSessions(bobUD, false).size());

      // cleanup the users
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
      sessionService = sessionServiceOld;
    }
  }

  /**
   * Expects exactly two sessions for the principal, counting expired ones, and checks that every
   * one of them is in the given expiry state.
   */
  public void checkSessionExpiry(SessionRegistry sr, UserDetails ud, boolean hasExpired) {
    List<SessionInformation> sessions = sr.getAllSessions(ud, true);
    assertEquals(2, sessions.size());
    for (SessionInformation si : sessions) {
      assertEquals(hasExpired, si.isExpired());
    }
  }

  @Test
  public void testGetAllowedUserRolesEnterprise() {
    // Default feature manager: all user roles are allowed
    OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new NullPublishClientFactory(), hbRequester,
            SupportedLocale.ENGLISH, sessionService, fm, currentUserMgr, pwEnc);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      List<UserRole> roles = om.getAllowedUserRoles();
      assertEquals(UserRole.values().size(), roles.size());
      assertTrue(roles.contains(UserRole.ROLE_ADMIN));
      assertTrue(roles.contains(UserRole.ROLE_USER));
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testGetAllowedAuthRoles() {
    // Make the features unavailable by stubbing the feature manager
    LicensedFeatureManager fmOld = fm;
    fm = spy(fm);
    when(fm.hasFeature(ProductState.Feature.FINE_GRAINED_USER_ROLES)).thenReturn(false);
    when(fm.hasFeature(ProductState.Feature.NAVIGATOR)).thenReturn(false);

    // Make om use the stubbed fm
    OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new NullPublishClientFactory(), hbRequester,
            SupportedLocale.ENGLISH, sessionService, fm, currentUserMgr, pwEnc);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      // The built-in auth roles are created inside this transaction and rolled back afterwards, so
      // each test starts without them.
      cmfEM.createBuiltInAuthRoles();
      List<DbAuthRole> roles = om.getAllowedAuthRoles(cmfEM);
      assertEquals(2, roles.size());
      assertTrue(roles.contains(cmfEM.findAuthRole(UserRole.ROLE_ADMIN)));
      assertTrue(roles.contains(cmfEM.findAuthRole(UserRole.ROLE_USER)));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
    // Restore the feature manager
    fm = fmOld;
  }

  @Test
  public void testGetAllowedAuthRolesEnterprise() {

    // Default feature manager: all auth roles are allowed
    OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new NullPublishClientFactory(), hbRequester,
            SupportedLocale.ENGLISH, sessionService, fm, currentUserMgr, pwEnc);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      cmfEM.createBuiltInAuthRoles();
      List<DbAuthRole> roles = om.getAllowedAuthRoles(cmfEM);
      // With all features available, every UserRole has an allowed auth role.
      assertEquals(UserRole.values().size(), roles.size());
      assertTrue(roles.contains(cmfEM.findAuthRole(UserRole.ROLE_ADMIN)));
      assertTrue(roles.contains(cmfEM.findAuthRole(UserRole.ROLE_USER)));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }
}
