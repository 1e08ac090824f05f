package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Tests how an externally authenticated user and the roles passed in for that user are combined
 * with the user's database record, under each authorization backend order.
 */
public class UserMapperTest extends BaseTest {

  private static final GrantedAuthority USER_ROLE = new SimpleGrantedAuthority("ROLE_USER");
  private static final GrantedAuthority ADMIN_ROLE = new SimpleGrantedAuthority("ROLE_ADMIN");
  private static final GrantedAuthority KEYADMIN_ROLE = new SimpleGrantedAuthority("AUTH_KEY_ADMIN");
  private static final String USERNAME1 = "natty1";
  private static final String USERNAME2 = "natty2";
  private static final String USERNAME3 = "natty3";
  private static final String USERNAME4 = "natty4";
  private static final String USERNAME5 = "natty5";
  private static final String USERNAME6 = "natty6";

  @Before
  public void beforeTests() {
    // Every test relies on the built-in auth roles existing, because findAuthRole is looked up
    // right after. A failure here is rolled back and swallowed, so a later test that needs the
    // roles fails at its own lookup instead.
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
  public void testUserMapper() {
    UserMapper userMapper = new UserMapper(emf, om);
    // Setup the db first with db-only users. The DB has
    // two users - natty1 with userRoleOperator and
    // natty2 with the userRoleUser
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The last argument is false here but true for natty4 to natty6. Users created by mapUser
        // are checked for getPasswordLogin false, so this flag decides how the mapper treats the
        // record.
        DbUser admin = om.addUser(cmfEM, USERNAME1, "-", false);
        om.assignUserRoles(cmfEM, admin, ImmutableSet.of(UserRole.ROLE_OPERATOR));
        om.addUser(cmfEM, USERNAME2, "-", false);
        // Authorization order for this test is external and DB: external roles are added on top of
        // the stored ones, as the natty2 asserts below show.
        om.setConfig(cmfEM, ScmParams.AUTHOR_BACKEND,
            ScmParams.AuthorizationBackendOrder.EXTERNAL_AND_DB, null, null, null,
            cmfEM.getScmConfigProvider().getConfigContainer(), null);
      }
    });
    // Now try to login. Since the backend would authenticate
    // the users first and will have to pass in the userRoles of the external
    // user since auth backend is external and db
    UserDetails details = userMapper.mapUser(USERNAME1, singletonAuth(UserRole.ROLE_ADMIN));
    Assert.assertTrue(details instanceof CMFUserDetailsService.CMFUser);
    Assert.assertEquals(USERNAME1, details.getUsername());
    // Checks authorities for admin assigned to natty1
    Set<GrantedAuthority> operatorAuths =
            CMFUserDetailsService.createAuthoritySet(UserRole.ROLE_ADMIN.getAuthorities());
    // containsAll plus the size check together require an exact match with the admin authority
    // set, so no extra authority from the stored operator role may appear.
    Assert.assertTrue(details.getAuthorities().containsAll(operatorAuths));
    Assert.assertEquals(details.getAuthorities().size(), operatorAuths.size());
    // Now let us try natty2. The DB role is USER_ROLE for this user.
    // But let's claim it is admin and check if that works
    details = userMapper.mapUser(USERNAME2, singletonAuth(UserRole.ROLE_USER));
    Assert.assertTrue(details instanceof CMFUserDetailsService.CMFUser);
    Assert.assertEquals(USERNAME2, details.getUsername());
    Assert.assertTrue(details.getAuthorities().contains(USER_ROLE));
    Assert.assertFalse(details.getAuthorities().contains(ADMIN_ROLE));
    // The same DB user mapped again with an admin claim gains ROLE_ADMIN. The result depends on
    // the roles passed in for this call, not on the earlier mapping of natty2.
    details = userMapper.mapUser(USERNAME2, singletonAuth(UserRole.ROLE_ADMIN));
    Assert.assertTrue(details instanceof CMFUserDetailsService.CMFUser);
    Assert.assertEquals(USERNAME2, details.getUsername());
    Assert.assertTrue(details.getAuthorities().contains(USER_ROLE));
    Assert.assertTrue(details.getAuthorities().contains(ADMIN_ROLE));
    // natty3 is not in the db yet and should be created with USER_ROLE automatically.
    details = userMapper.mapUser(USERNAME3, singletonAuth(UserRole.ROLE_USER));
    Assert.assertTrue(details.getAuthorities().contains(USER_ROLE));
    Assert.assertFalse(details.getAuthorities().contains(ADMIN_ROLE));
    // We want to verify that natty3 was created in the db, so let's during the next transaction
    // check that it was created without the admin role.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbUser user = cmfEM.findUserByName(USERNAME3);
        // Check that user3 was created in the db
        Assert.assertNotNull(user);
        // Check that user3 is not flagged to login from the UI
        Assert.assertFalse(user.getPasswordLogin());
        // Check that user3 was not created with the role admin
        Assert.assertFalse(user.hasRole(UserRole.ROLE_ADMIN));
      }
    });
  }

  @Test
  public void testUserMapperWithDbUserRolesExternalAndDbDefault() {
    UserMapper userMapper = new UserMapper(emf, om);
    // This test sets no AUTHOR_BACKEND, so it depends on the default order, which the asserts
    // expect to merge DB and external roles. If an earlier test's setConfig persists across tests,
    // that can change this result.
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbUser externalUser = om.addUser(cmfEM, USERNAME4, "-", true);
        DbAuthRole aRole = cmfEM.findAuthRole(UserRole.ROLE_USER);
        aRole.addUser(externalUser);
        externalUser.setPasswordLogin(false);
      }
    });
    // Now try to login. Since the backend would authenticate
    // the users first and will have to pass in the userRoles of the external
    // user since auth backend is external.
    UserDetails details = userMapper.mapUser(USERNAME4, singletonAuth(UserRole.ROLE_ADMIN));
    Assert.assertTrue(details instanceof CMFUserDetailsService.CMFUser);
    Assert.assertEquals(USERNAME4, details.getUsername());
    // Check if both the DB and external roles were assigned
    Assert.assertTrue(details.getAuthorities().contains(USER_ROLE));
    Assert.assertTrue(details.getAuthorities().contains(ADMIN_ROLE));
  }

  @Test
  public void testUserMapperWithDbUserRolesDbOnly() {
    UserMapper userMapper = new UserMapper(emf, om);
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbUser externalUser = om.addUser(cmfEM, USERNAME5, "-", true);
        DbAuthRole aRole = cmfEM.findAuthRole(UserRole.ROLE_USER);
        aRole.addUser(externalUser);
        externalUser.setPasswordLogin(false);
        // With DB_ONLY, the admin role passed in must be ignored and only the stored ROLE_USER
        // applies.
        om.setConfig(cmfEM, ScmParams.AUTHOR_BACKEND,
            ScmParams.AuthorizationBackendOrder.DB_ONLY, null, null, null,
            cmfEM.getScmConfigProvider().getConfigContainer(), null);
      }
    });
    // Now try to login. Since the user is flagged as external, the UserMapper backend
    // should authenticate against the DB_ONLY role even though the user claimed to be
    // an admin.
    UserDetails details = userMapper.mapUser(USERNAME5, singletonAuth(UserRole.ROLE_ADMIN));
    Assert.assertTrue(details instanceof CMFUserDetailsService.CMFUser);
    Assert.assertEquals(USERNAME5, details.getUsername());
    // Check if user doesn't have the admin role, indicating that DB-authentication was used
    Assert.assertTrue(details.getAuthorities().contains(USER_ROLE));
    Assert.assertFalse(details.getAuthorities().contains(ADMIN_ROLE));
  }

  @Test
  public void testUserMapperWithDbUserRolesExternalOnly() {
    UserMapper userMapper = new UserMapper(emf, om);
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbUser externalUser = om.addUser(cmfEM, USERNAME6, "-", true);
        DbAuthRole aRole = cmfEM.findAuthRole(UserRole.ROLE_ADMIN);
        aRole.addUser(externalUser);
        externalUser.setPasswordLogin(false);
        // With EXTERNAL_ONLY, the stored ROLE_ADMIN must be ignored and only the key-admin role
        // passed in applies.
        om.setConfig(cmfEM, ScmParams.AUTHOR_BACKEND,
            ScmParams.AuthorizationBackendOrder.EXTERNAL_ONLY, null, null, null,
            cmfEM.getScmConfigProvider().getConfigContainer(), null);
      }
    });
    // Now try to login. The user has the admin role in the DB, but with EXTERNAL_ONLY
    // the UserMapper should only use the role passed in by the external backend.
    UserDetails details = userMapper.mapUser(USERNAME6, singletonAuth(UserRole.ROLE_KEY_ADMIN));
    Assert.assertTrue(details instanceof CMFUserDetailsService.CMFUser);
    Assert.assertEquals(USERNAME6, details.getUsername());
    // Check if user has only the external role and not the admin role from the DB
    Assert.assertTrue(details.getAuthorities().contains(KEYADMIN_ROLE));
    Assert.assertFalse(details.getAuthorities().contains(ADMIN_ROLE));

  }

  /** @return A single {@link UserRole} as an auth-roles-map */
  private Map<AuthScope, ImmutableSet<UserRole>> singletonAuth(UserRole roleAdmin) {
    return Collections.singletonMap(AuthScope.global(), ImmutableSet.of(roleAdmin));
  }
}
