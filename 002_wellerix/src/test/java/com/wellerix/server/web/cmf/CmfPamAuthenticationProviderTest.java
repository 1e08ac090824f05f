/*
 * Tests PAM-based login without a real PAM stack. PamUserTestProvider replaces the PAM check with
 * an in-memory table in which only pamuser1 with pamuser1pwd succeeds, with groups group0 and
 * group1. CmfPamAuthenticationMockProvider combines that provider with a mocked CmfEntityManager,
 * which returns one LDAP-typed mapping per user role, and a mocked UserMapper, which returns an
 * admin CMFUser for pamuser1. The tests cover the PamUser holder, the stub's accept and reject
 * paths, fetchMappings under different predicates, and authenticate for success and failure.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.web.cmf.CMFUserDetailsService.CMFUser;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.jvnet.libpam.PAMException;
import org.mockito.Mockito;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class CmfPamAuthenticationProviderTest {

  @Test
  public void testUserProperties() {
    PamUser user = new PamUser();

    user.setUsername("testUser");
    user.setAuthenticated(true);
    Set<String> groups = new HashSet<String>();
    groups.add("group0");
    user.setGroups(groups);

    Assert.assertEquals("testUser", user.getUsername());
    Assert.assertTrue(user.isAuthenticated());
    Assert.assertTrue(user.getGroups().contains("group0") && user.getGroups().size() == 1);
  }

  @Test
  public void testPamUserAuthentication() {
    PamUserTestProvider pamUserProvider = null;
    try {
      pamUserProvider = new PamUserTestProvider("login");
    } catch (PAMException e) {
      e.printStackTrace();
    }
    // For an unknown user the stub still echoes the username back but marks the user
    // unauthenticated.
    PamUser badUser1 = pamUserProvider.authPamUser("badUser123", "badUser123");
    Assert.assertFalse(badUser1.isAuthenticated());
    Assert.assertEquals("badUser123", badUser1.getUsername());

    // A known user with a wrong password takes the same rejection path.
    PamUser badUser2 = pamUserProvider.authPamUser("pamuser1", "badUser123");
    Assert.assertFalse(badUser2.isAuthenticated());

    PamUser goodUser = pamUserProvider.authPamUser("pamuser1", "pamuser1pwd");
    Assert.assertTrue(goodUser.isAuthenticated());
  }

  @Test
  public void testFetchMappings() {
    CmfPamAuthenticationMockProvider cmfPamAuthenticationMockProvider =
        new CmfPamAuthenticationMockProvider("login");

    Map<AuthScope, Set<UserRole>> roles =
        cmfPamAuthenticationMockProvider.fetchMappings(new Predicate<DbExternalMapping>() {
          @Override
          public boolean apply(DbExternalMapping input) {
            // Only group0 passes, and it maps to the role with code 0, so the global scope holds
            // exactly one role.
            return input.getCode().equals("group0") && (input.getExternalMappingType()
                .equals(ExternalMappingType.LDAP));
          }
        });
    for (AuthScope authscope : roles.keySet()) {
      Assert.assertEquals("GlobalScope", authscope.toString());
      Assert.assertEquals(1, roles.get(authscope).size());
    }

    roles = cmfPamAuthenticationMockProvider.fetchMappings(new Predicate<DbExternalMapping>() {
      @Override
      public boolean apply(DbExternalMapping input) {
        return true;
      }
    });
    // With every mapping accepted, each role appears once. This count equals
    // UserRole.values().size() only if every code from 0 to size minus 1 resolves to a role,
    // because a code with no role adds no mapping.
    for (AuthScope authscope : roles.keySet()) {
      Assert.assertEquals("GlobalScope", authscope.toString());
      Assert.assertEquals(UserRole.values().size(), roles.get(authscope).size());
    }

    roles = cmfPamAuthenticationMockProvider.fetchMappings(new Predicate<DbExternalMapping>() {
      @Override
      public boolean apply(DbExternalMapping input) {
        return false;
      }
    });

    // Rejecting every mapping yields no scopes at all, rather than a global scope with an empty
    // role set.
    Assert.assertEquals(0, roles.size());
  }

  @Test
  public void testAuthentication() {
    CmfPamAuthenticationMockProvider cmfPamAuthenticationMockProvider =
        new CmfPamAuthenticationMockProvider("login");

    Authentication auth = new TestingAuthenticationToken("pamuser1", "pamuser1pwd");
    CmfUsernamePasswordAuthenticationToken token =
        cmfPamAuthenticationMockProvider.authenticate(auth);

    // The authority count equals ROLE_ADMIN's because the mocked UserMapper returns the admin
    // CMFUser for pamuser1 whatever role map it receives.
    Assert.assertTrue(token.isAuthenticated());
    Assert
        .assertEquals(UserRole.ROLE_ADMIN.getAuthorities().size(), token.getAuthorities().size());

    // Each failure case must throw. Assert.fail raises an AssertionError, which is not an
    // Exception, so the empty catch cannot hide a call that failed to throw.
    try {
      auth = new TestingAuthenticationToken("pamuser1", "badpwd");
      cmfPamAuthenticationMockProvider.authenticate(auth);
      Assert.fail("Authentication should fail!");
    } catch (Exception e) {

    }
    try {
      auth = new TestingAuthenticationToken("badusername", "badpwd");
      cmfPamAuthenticationMockProvider.authenticate(auth);
      Assert.fail("Authentication should fail!");
    } catch (Exception e) {

    }
  }

  /**
   * This class is inner rather than static so its constructor can reach the enclosing test's
   * singletonGrantsMap. It replaces the inherited pamUserProvider and userMapper fields and hands
   * out the mocked entity manager.
   */
  private class CmfPamAuthenticationMockProvider extends CmfPamAuthenticationProvider {
    final CmfEntityManager mockCmf = Mockito.mock(CmfEntityManager.class);

    public CmfPamAuthenticationMockProvider(String serviceName) {
      try {
        this.pamUserProvider = new PamUserTestProvider(serviceName);
      } catch (PAMException e) {
        e.printStackTrace();
      }
      List<DbExternalMapping> mappings = getAllExternalMappings();
      Mockito.when(mockCmf.findAllExternalMappings()).thenReturn(mappings);
      CMFUser admin = CMFUser.newBuilder()
          .setAuthorities(CmfPamAuthenticationProviderTest.this.singletonGrantsMap(UserRole.ROLE_ADMIN))
          .setUsername("pamuser1").build();

      this.userMapper = Mockito.mock(UserMapper.class);
      // The raw Map cast lets Mockito.any() fit the generic parameter, so the role map passed in
      // is ignored.
      Mockito.when(userMapper.mapUser(Mockito.eq("pamuser1"), (Map) Mockito.any()))
          .thenReturn(admin);
    }

    /**
     * The mapping list that fetchMappings sees in the tests comes from the mock returned here.
     */
    CmfEntityManager getCmfEntityManager() {
      return mockCmf;
    }

    private List<DbExternalMapping> getAllExternalMappings() {
      List<DbExternalMapping> result = Lists.newArrayList();
      // Each UserRole is mapped to the group "groupX" where X is the code of the UserRole
      for (int i = 0; i < UserRole.values().size(); i++) {
        UserRole r = UserRole.getByCode(i);
        if (r != null) {
          // The spy keeps the real code and type set by the constructor. doReturn stubs
          // getImmutableAuthRole without invoking the real method during stubbing.
          DbExternalMapping ldapMapping =
              Mockito.spy(new DbExternalMapping("group" + i, ExternalMappingType.LDAP));
          Mockito.doReturn(ImmutableSet.of(new DbAuthRole(r))).when(ldapMapping)
              .getImmutableAuthRole();
          result.add(ldapMapping);
        }
      }
      return result;
    }
  }

  private Map<AuthScope, ImmutableList<GrantedAuthority>> singletonGrantsMap(UserRole roleUser) {
    return Collections.singletonMap(AuthScope.global(),
        ImmutableList.copyOf(CMFUserDetailsService.createAuthoritySet(roleUser.getAuthorities())));
  }

  /**
   * Testing implementation of PamUserProvider.
   */
  protected static class PamUserTestProvider extends CmfPamAuthenticationProvider.PamUserProvider {
    /**
     * Plain-text table of usernames to passwords, in which only pamuser1 is present.
     */
    Map<String, String> validUsers = new HashMap<String, String>();
    Map<String, Set<String>> userGroupMap = new HashMap<String, Set<String>>();

    public PamUserTestProvider(String serviceName) throws PAMException {
      this.serviceName = serviceName;
      this.validUsers.put("pamuser1", "pamuser1pwd");
      this.userGroupMap.put("pamuser1", new HashSet<String>(Arrays.asList("group0", "group1")));
    }

    @Override
    public PamUser authPamUser(String username, String password) {
      PamUser pamUser = new PamUser();
      pamUser.setUsername(username);
      // containsKey guards the get, so an unknown username never reaches equals on a missing
      // entry. On success the groups come from userGroupMap; on failure they are left unset.
      if (validUsers.containsKey(username) && validUsers.get(username).equals(password)) {
        pamUser.setAuthenticated(true);
        pamUser.setGroups(userGroupMap.get(username));
        return pamUser;
      }
      pamUser.setAuthenticated(false);
      return pamUser;
    }
  }

  /**
   * Testing pam user class.
   */
  protected static class PamUser extends CmfPamAuthenticationProvider.PamUser {
  }

}
