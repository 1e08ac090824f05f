/*
 * Exercises the external-script authentication provider with all of its collaborators mocked. A
 * helper builds the provider and stubs a user mapper whose answer builds a user from the mapped
 * roles and records it in a shared field. The helper also plugs in a mocked script provider that
 * returns a mocked script, which each test stubs. Each test authenticates two valid
 * username/password tokens and checks that the result is authenticated, has the last mapped user
 * as its principal, carries the expected authorities and keeps the token's details. It then
 * expects an AuthenticationException for a user whose script call throws, and the two tests differ
 * only in whether roles are granted globally or for one named cluster scope.
 */
package com.wellerix.server.web.cmf;

import static com.wellerix.cmf.user.UserRole.ROLE_ADMIN;
import static com.wellerix.cmf.user.UserRole.ROLE_USER;
import static com.wellerix.server.web.cmf.AuthScope.cluster;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyMap;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;

public class CmfExternalScriptAuthenticationProviderTest extends BaseTest {
  private static final String CLUSTER_NAME = "c1";

  private static final String USERNAME1 = "brad";
  private static final String PASSWORD1 = "chicken5";

  private static final String USERNAME2 = "admin";
  private static final String PASSWORD2 = "foobar";

  private static final String USERNAME3 = "invalid";

  private static final String SCRIPT = "echo";

  /**
   * Overwritten by the mapper answer on every mapUser call, so after each authenticate it holds
   * the user built for that call; the principal assertions compare against it and so depend on one
   * authentication running at a time.
   */
  CMFUserDetailsService.CMFUser user = null;

  /**
   * Stands in for UserMapper.mapUser, where argument 0 is the username and argument 1 is the
   * scope-to-roles map that the script produced.
   */
  private final Answer<CMFUserDetailsService.CMFUser> answer = new Answer<CMFUserDetailsService.CMFUser>() {
    @Override
    public CMFUserDetailsService.CMFUser answer(InvocationOnMock invocation) throws Throwable {
      // mapUser(username, roles)
      @SuppressWarnings("unchecked")
      final Map<AuthScope, ? extends Set<UserRole>> roles = (Map<AuthScope, ? extends Set<UserRole>>) invocation.getArguments()[1];
      // For each scope, every role's auth strings are expanded into granted authorities and
      // merged, so a scope with several roles gets their union; the global scope with ROLE_USER,
      // for example, yields the authorities for ROLE_USER.auth under the global key.
      final HashMultimap<AuthScope, GrantedAuthority> authorities = HashMultimap.create();
      for (Map.Entry<AuthScope, ? extends Set<UserRole>> e: roles.entrySet()) {
        for (UserRole role : e.getValue()) {
          authorities.putAll(e.getKey(), CMFUserDetailsService.createAuthoritySet(role.auth));
        }
      }
      // The principal is built from the username, the per-scope authorities and the raw roles, and
      // is stored in the field before it is returned so tests can check that the authentication
      // carries this exact object.
      user =  CMFUserDetailsService.CMFUser.newBuilder()
          .setUsername((String) invocation.getArguments()[0])
          .setAuthorities(authorities.asMap())
          .setRoles(roles)
          .build();
      return user;
    }
  };

  /**
   * Global-scope case: the flat authority list of each result must equal exactly the auth strings
   * of the single role the script granted.
   */
  @Test
  public void testExternalScriptAuthenticationProvider() throws IOException {

    // Initialize the authentication provider
    final CmfExternalScriptAuthenticationProvider externalScriptAuth =
        prepareExternalScriptAuth(new Function<CmfExternalScriptAuthenticationProvider.AuthScript, Void>() {
          @Override
          public Void apply(CmfExternalScriptAuthenticationProvider.AuthScript authScript) {
            // Stubs match the exact username and password with any EntityManagerFactory, so a
            // different password for these users would fall through to Mockito's default answer
            // instead of a stubbed role map.
            when(authScript.authenticate(any(EntityManagerFactory.class), eq(USERNAME1), eq(PASSWORD1)))
                .thenReturn(singletonGlobalAuth(ROLE_USER));
            when(authScript.authenticate(any(EntityManagerFactory.class), eq(USERNAME2), eq(PASSWORD2)))
                .thenReturn(singletonGlobalAuth(ROLE_ADMIN));
            // The third user fails for any password, so the empty password used at the end still
            // reaches this throwing stub.
            when(authScript.authenticate(any(EntityManagerFactory.class), eq(USERNAME3), anyString()))
                .thenThrow(new AuthenticationServiceException("Invalid User"));
            return null;
          }
        });

    // Valid External Auth token 1
    UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(USERNAME1, PASSWORD1);
    token.setDetails(PASSWORD2);    // Some dummy principal information

    // Authenticate
    Authentication auth = externalScriptAuth.authenticate(token);
    assertTrue(auth.isAuthenticated());
    // The principal must be the very object the mapper answer built for this authentication.
    assertEquals(user, auth.getPrincipal());
    // Converting the granted authorities to strings lets them be compared with the role's auth set
    // as plain sets, with order ignored.
    assertEquals(ROLE_USER.auth, AuthorityUtils.authorityListToSet(auth.getAuthorities()));
    // Details set on the incoming token must be carried over to the authenticated result.
    assertEquals(PASSWORD2, auth.getDetails());

    // Valid External Auth token 2
    token = new UsernamePasswordAuthenticationToken(USERNAME2, PASSWORD2);
    token.setDetails("deadbeef");    // Some dummy principal information

    // Authenticate
    auth = externalScriptAuth.authenticate(token);
    assertTrue(auth.isAuthenticated());
    // The field now holds the second mapped user, because the same provider and mapper answer are
    // reused for this token.
    assertEquals(user, auth.getPrincipal());
    assertEquals(ROLE_ADMIN.auth, AuthorityUtils.authorityListToSet(auth.getAuthorities()));
    assertEquals("deadbeef", auth.getDetails());

    // Invalid user
    token = new UsernamePasswordAuthenticationToken(USERNAME3, "");
    // Returning from the catch ends the test as passed; fail is reached only if authenticate
    // returns normally for the throwing script.
    try {
      auth = externalScriptAuth.authenticate(token);
    } catch (AuthenticationException e) {
      // This is expected
      return;
    }
    fail("Invalid user did not throw exception");
  }

  /**
   * Cluster-scoped case: roles come back under cluster(CLUSTER_NAME), so authorities are read per
   * scope from getScopedAuths rather than from the flat list.
   */
  @Test
  public void testExternalScriptAuthenticationProvider_cluster_scoped_auth() throws IOException {

    // Initialize the authentication provider
    CmfExternalScriptAuthenticationProvider externalScriptAuth =
        prepareExternalScriptAuth(new Function<CmfExternalScriptAuthenticationProvider.AuthScript, Void>() {
          @Override
          public Void apply(CmfExternalScriptAuthenticationProvider.AuthScript authScript) {
            when(authScript.authenticate(any(EntityManagerFactory.class), eq(USERNAME1), eq(PASSWORD1)))
                .thenReturn(singletonAuth(cluster(CLUSTER_NAME), ROLE_USER));
            when(authScript.authenticate(any(EntityManagerFactory.class), eq(USERNAME2), eq(PASSWORD2)))
                .thenReturn(singletonAuth(cluster(CLUSTER_NAME), ROLE_ADMIN));
            when(authScript.authenticate(any(EntityManagerFactory.class), eq(USERNAME3), anyString()))
                .thenThrow(new AuthenticationServiceException("Invalid User"));
            return null;
          }
        });

    // Valid External Auth token 1
    UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(USERNAME1, PASSWORD1);
    token.setDetails(PASSWORD2);    // Some dummy principal information

    // Authenticate
    CmfUsernamePasswordAuthenticationToken auth =
        externalScriptAuth.authenticate(token);
    assertTrue(auth.isAuthenticated());
    assertEquals(user, auth.getPrincipal());
    // The lookup key is a second cluster(CLUSTER_NAME) result, so it must match the key built in
    // the stub for the map lookup to find the authorities.
    assertEquals(ROLE_USER.auth,
        AuthorityUtils.authorityListToSet(auth.getScopedAuths().get(cluster(CLUSTER_NAME))));
    assertEquals(PASSWORD2, auth.getDetails());

    // Valid External Auth token 2
    token = new UsernamePasswordAuthenticationToken(USERNAME2, PASSWORD2);
    token.setDetails("deadbeef");    // Some dummy principal information

    // Authenticate
    auth = externalScriptAuth.authenticate(token);
    assertTrue(auth.isAuthenticated());
    assertEquals(user, auth.getPrincipal());
    assertEquals(ROLE_ADMIN.auth,
        AuthorityUtils.authorityListToSet(auth.getScopedAuths().get(cluster(CLUSTER_NAME))));
    assertEquals("deadbeef", auth.getDetails());

    // Invalid user
    token = new UsernamePasswordAuthenticationToken(USERNAME3, "");
    try {
      externalScriptAuth.authenticate(token);
    } catch (AuthenticationException e) {
      // This is expected
      return;
    }
    fail("Invalid user did not throw exception");
  }

  // Helper method to instantiate the CmfExternalScriptAuthenticationProvider,
  // and wire in a mocked auth script set up by the given function
  private CmfExternalScriptAuthenticationProvider prepareExternalScriptAuth(
      Function<CmfExternalScriptAuthenticationProvider.AuthScript, Void> mockAuthScript) {

    // The provider is created for SCRIPT and initialized with the test database factory and the
    // mocked mapper, and only afterwards given the mocked script provider.
    final CmfExternalScriptAuthenticationProvider externalScriptAuth =
        new CmfExternalScriptAuthenticationProvider(SCRIPT);

    final UserMapper userMapper = mock(UserMapper.class);
    when(userMapper.mapUser(anyString(), anyMap())).thenAnswer(answer);
    externalScriptAuth.initialize(emf, userMapper, null);

    final CmfExternalScriptAuthenticationProvider.AuthScript authScript =
        mock(CmfExternalScriptAuthenticationProvider.AuthScript.class);
    // The caller installs its authenticate stubs on the fresh mock before the mock is wired into
    // the provider.
    mockAuthScript.apply(authScript);

    final CmfExternalScriptAuthenticationProvider.ExternalScriptProvider provider =
        mock(CmfExternalScriptAuthenticationProvider.ExternalScriptProvider.class);
    // The script provider answers only for the SCRIPT name given to the constructor, so any other
    // name gets Mockito's default null.
    when(provider.authScript(eq(SCRIPT))).thenReturn(authScript);
    externalScriptAuth.setAuthScriptProvider(provider);

    return externalScriptAuth;
  }

  private Map<AuthScope, Set<UserRole>> singletonGlobalAuth(UserRole userRole) {
    return singletonAuth(AuthScope.global(), userRole);
  }

  /**
   * Builds a one-entry map from the scope to a one-role set, which is the shape the stubbed script
   * returns.
   */
  private Map<AuthScope, Set<UserRole>> singletonAuth(AuthScope scope, UserRole userRole) {
    return Collections.singletonMap(scope, Collections.singleton(userRole));
  }
}
