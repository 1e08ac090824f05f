/*
 * Unit tests for DoAsAuthenticationProvider.proxyAuthenticate. It takes Kerberos request details
 * and a Kerberos token, then either keeps the caller's identity or switches to the user named by a
 * doAs query parameter. Each case builds a fresh provider with a mocked local user details
 * service, optionally one mocked LDAP or PAM loader that supplies group memberships, and a table
 * of proxy-user rules keyed by caller name. TestCase.run fakes the servlet request and token,
 * calls proxyAuthenticate, and checks the authenticated flag and the principal's username. Refused
 * impersonations are expected to return an unauthenticated result with the original caller as
 * principal, not to throw.
 */
package com.wellerix.server.web.cmf.security;

import static com.google.common.collect.Sets.newHashSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.server.web.cmf.CMFUserDetailsService;
import com.wellerix.server.web.cmf.CMFUserDetailsService.CMFUser;
import com.wellerix.server.web.cmf.CmfLdapAuthenticationProvider;
import com.wellerix.server.web.cmf.CmfPamAuthenticationProvider;
import com.wellerix.server.web.cmf.CmfUserLoader;
import com.wellerix.server.web.cmf.KerberosRequestAuthenticationDetails;
import com.wellerix.server.web.cmf.UserDetailsAndGroups;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.kerberos.authentication.KerberosServiceRequestToken;
import org.springframework.security.kerberos.authentication.KerberosTicketValidation;
import org.springframework.security.kerberos.authentication.KerberosTicketValidator;

public class DoAsAuthenticationProviderTest {

  /**
   * Builds a provider with a mock ticket validator and a user details service that knows user1 to
   * user4 and throws for invaliduser. Unless skipProxyConfig is set, it also adds the proxy-user
   * rules below. Any other name loads as null, because unstubbed Mockito calls return null.
   */
  private static DoAsAuthenticationProvider createAuthProvider(boolean addLdap, boolean addPam, boolean skipProxyConfig) {
    // Only one group source is wired per case, so tests that cover both LDAP and PAM run two
    // separate cases.
    if (addLdap && addPam) {
      Assert.fail("We can either test ldap or pam.");
    }
    DoAsAuthenticationProvider authProvider = new DoAsAuthenticationProvider();
    // The provider reports isInitialized only once both the ticket validator and the user details
    // service are set, as testInitialized checks.
    authProvider.setTicketValidator(mock(KerberosTicketValidator.class));
    CMFUserDetailsService uds = mock(CMFUserDetailsService.class);
    when(uds.loadUserByUsername("user1")).thenReturn(createUser("user1"));
    when(uds.loadUserByUsername("user2")).thenReturn(createUser("user2"));
    when(uds.loadUserByUsername("user3")).thenReturn(createUser("user3"));
    when(uds.loadUserByUsername("user4")).thenReturn(createUser("user4"));
    when(uds.loadUserByUsername("invaliduser")).thenThrow(new UsernameNotFoundException("Not found"));
    authProvider.setUserDetailsService(uds);

    if (addLdap) {
      CmfLdapAuthenticationProvider ldap = mock(CmfLdapAuthenticationProvider.class);
      loadUserMock(ldap, authProvider);
    }
    if (addPam) {
      CmfPamAuthenticationProvider pam = mock(CmfPamAuthenticationProvider.class);
      loadUserMock(pam, authProvider);
    }

    // Each rule takes the caller name, allowed groups, allowed hosts and allowed impersonation
    // targets, in that order. Per the tests below, an asterisk matches anything and an empty set
    // matches nothing.
    if (!skipProxyConfig) {
      // Allowed groups, hosts and users
      authProvider.addProxyUserConfig("proxyuser", newHashSet("group1", "group2"), newHashSet("localhost"),
              newHashSet("user1", "user2", "user3"));

      authProvider.addProxyUserConfig("proxyuser_ip", newHashSet("group1", "group2"), newHashSet("localhost"),
              newHashSet("user1", "user2", "user3"));

      // Allows any group
      authProvider.addProxyUserConfig("proxyuser_wild_groups", newHashSet("*"), newHashSet("localhost"),
              newHashSet("user1", "user2", "user3"));

      // allows any host
      authProvider.addProxyUserConfig("proxyuser_wild_hosts", newHashSet("group1", "group2"),
              newHashSet("*"), newHashSet("user1", "user2"));

      // allows any user
      authProvider.addProxyUserConfig("proxyuser_wild_users", newHashSet("group1", "group2"), newHashSet("localhost"),
              newHashSet("*"));

      // no groups allowed
      authProvider.addProxyUserConfig("proxyuser_no_groups", newHashSet(), newHashSet("localhost"),
              newHashSet("user1", "user2"));

      // no hosts allowed
      authProvider.addProxyUserConfig("proxyuser_no_hosts", newHashSet("group1", "group2"), newHashSet(),
              newHashSet("user1", "user2"));

      // no users allowed
      authProvider.addProxyUserConfig("proxyuser_no_users", newHashSet("group1", "group2"), newHashSet("localhost"),
              newHashSet());
    }

    return authProvider;
  }

  /**
   * Stubs an LDAP or PAM loader with group lists: user1 in group1, user2 in group2 and group3,
   * user3 only in group3, user4 in group1 and group4. Against proxyuser's rule (groups group1 and
   * group2, users user1 to user3), user1 passes every check, user3 fails only the group check and
   * user4 fails only the user check.
   */
  private static void loadUserMock(CmfUserLoader cmfUserLoader, DoAsAuthenticationProvider authProvider) {
    when(cmfUserLoader.loadUserByUsername("user1"))
            .thenReturn(createUserAndGroups("user1", ImmutableList.of("group1")));
    when(cmfUserLoader.loadUserByUsername("user2"))
            .thenReturn(createUserAndGroups("user2", ImmutableList.of("group2", "group3")));
    when(cmfUserLoader.loadUserByUsername("user3"))
            .thenReturn(createUserAndGroups("user3", ImmutableList.of("group3")));
    when(cmfUserLoader.loadUserByUsername("user4"))
            .thenReturn(createUserAndGroups("user4", ImmutableList.of("group1", "group4")));
    // The nogroup lookup returns a record named user1 with an empty group list, so only the group
    // rule can reject it. The local user details service has no stub for nogroup.
    when(cmfUserLoader.loadUserByUsername("nogroup"))
            .thenReturn(createUserAndGroups("user1", ImmutableList.of()));
    when(cmfUserLoader.loadUserByUsername("invaliduser")).thenThrow(new UsernameNotFoundException("Not found"));

    // The provider sees these group memberships only through the loader registered here.
    authProvider.setCmfUserLoader(cmfUserLoader);
  }

  /**
   * Builds a local, non-external user record with empty authorities, roles and login history. The
   * password hash and salt are fixed values that no test checks.
   */
  private static UserDetails createUser(String username) {
    return CMFUser.newBuilder()
            .setUsername(username)
            .setPasswordHash("password")
            .setAuthorities(Collections.emptyMap())
            .setSalt(0L)
            .setIsExternal(false)
            .setIsInternal(true)
            .setRoles(Collections.emptyMap())
            .setLastNLogins(Collections.emptyList())
            .build();
  }

  /**
   * Wraps the user with one granted authority per group name, so a group list of [group2, group3]
   * yields two authorities whose getAuthority returns those names.
   */
  private static UserDetailsAndGroups createUserAndGroups(String username, List<String> groups) {
    UserDetails user = createUser(username);
    Collection<GrantedAuthority> authorities = Lists.newArrayList();
    for (String group: groups) {
      // The intersection cast makes the lambda a serializable GrantedAuthority whose getAuthority
      // returns the group string.
      authorities.add((GrantedAuthority & Serializable) () -> group);
    }
    return new UserDetailsAndGroups(user, authorities);
  }

  /**
   * Builds the Kerberos token for a caller with principal name user@REALM and a CMFUser as
   * principal. TestCase.run later casts the result's principal back to CMFUser, so the principal
   * type matters.
   */
  private static KerberosServiceRequestToken createKrbAuth(String username) {
    String principal = String.format("%s@REALM", username);
    KerberosTicketValidation krbTicket = new KerberosTicketValidation(username, principal, null, null);
    UserDetails userDetails = createUser(username);
    return new KerberosServiceRequestToken(userDetails, krbTicket, Collections.emptyList(), null);
  }

  /**
   * Only getQueryString and getRemoteAddr are stubbed, and null arguments are returned as null.
   * Other request getters give Mockito defaults.
   */
  private static KerberosRequestAuthenticationDetails createRequestDetails(String queryString, String remoteAddress) {
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getQueryString()).thenReturn(queryString);
    when(request.getRemoteAddr()).thenReturn(remoteAddress);
    return new KerberosRequestAuthenticationDetails(request);
  }

  /**
   * Fluent description of one proxyAuthenticate scenario. Unset strings stay null, so a case
   * without setQueryString sends no query string and one without setRemoteAddress sends no remote
   * address.
   */
  private static class TestCase {
    private boolean addLdap = false;
    private boolean addPam = false;
    private boolean skipProxyConfig = false;

    private String queryString;
    private String remoteAddress;
    private String requestUser;
    private boolean success = false;
    private String expectedUsername;

    public static TestCase builder() {
      return new TestCase();
    }

    public TestCase addPam(boolean addPam) {
      this.addPam = addPam;
      return this;
    }

    public TestCase addLdap(boolean addLdap) {
      this.addLdap = addLdap;
      return this;
    }

    public TestCase skipProxyConfig(boolean skipProxyConfig) {
      this.skipProxyConfig = skipProxyConfig;
      return this;
    }

    public TestCase setQueryString(String queryString) {
      this.queryString = queryString;
      return this;
    }

    public TestCase setRemoteAddress(String remoteAddress) {
      this.remoteAddress = remoteAddress;
      return this;
    }

    public TestCase setRequestUser(String requestUser) {
      this.requestUser = requestUser;
      return this;
    }

    public TestCase setSuccess(boolean success) {
      this.success = success;
      return this;
    }

    public TestCase setExpectedUsername(String expectedUsername) {
      this.expectedUsername = expectedUsername;
      return this;
    }

    /**
     * Runs the scenario against a freshly built provider, so cases never share mocks or proxy
     * rules.
     */
    public void run() {
      DoAsAuthenticationProvider authProvider = createAuthProvider(addLdap, addPam, skipProxyConfig);
      KerberosRequestAuthenticationDetails details = createRequestDetails(queryString, remoteAddress);
      KerberosServiceRequestToken krbAuth = createKrbAuth(requestUser);
      Authentication result = authProvider.proxyAuthenticate(details, krbAuth);
      // Refusal must show as an unauthenticated result. A null result would throw here instead of
      // failing the assertion cleanly.
      assertEquals(this.success, result.isAuthenticated());
      // The principal must be a CMFUser even on refusal, where it is expected to be the original
      // caller.
      CMFUser user = (CMFUser) result.getPrincipal();
      assertEquals(this.expectedUsername, user.getUsername());
    }
  }

  /**
   * With only the validator set, the provider stays uninitialized. It reports ready once the user
   * details service is also set.
   */
  @Test
  public void testInitialized() {
    DoAsAuthenticationProvider authProvider = new DoAsAuthenticationProvider();
    assertFalse(authProvider.isInitialized());
    authProvider.setTicketValidator(mock(KerberosTicketValidator.class));
    assertFalse(authProvider.isInitialized());
    authProvider.setUserDetailsService(mock(CMFUserDetailsService.class));
    assertTrue(authProvider.isInitialized());
  }

  /**
   * Null and non-Kerberos authentications are expected to pass through: null yields null, and
   * password tokens return with their authenticated state unchanged. The two-argument token
   * constructor builds an unauthenticated token; the three-argument one builds an authenticated
   * token.
   */
  @Test
  public void testBadAuthPassthrough() {
    DoAsAuthenticationProvider authProvider = createAuthProvider(false, false, false);
    assertNull(authProvider.proxyAuthenticate(null, null));
    
    Authentication passwordAuth = new UsernamePasswordAuthenticationToken("user", "password");
    assertFalse(authProvider.proxyAuthenticate(null, passwordAuth).isAuthenticated());
    
    passwordAuth = new UsernamePasswordAuthenticationToken("user", "password", Collections.emptyList());
    assertTrue(authProvider.proxyAuthenticate(null, passwordAuth) instanceof UsernamePasswordAuthenticationToken);
  }

  /**
   * With no rules, proxyuser is an ordinary caller, so its doAs parameter is ignored and it stays
   * authenticated as itself.
   */
  @Test
  public void testNoProxyConfig() {
    TestCase.builder().setQueryString("doAs=user1")
            .setRequestUser("proxyuser")
            .skipProxyConfig(true)
            .setSuccess(true)
            .setExpectedUsername("proxyuser")
            .run();
  }

  /**
   * A caller with no rule keeps its own identity even when it sends doAs.
   */
  @Test
  public void testNotProxyUser() {
    TestCase.builder().setQueryString("doAs=user1")
            .setRequestUser("notproxyuser")
            .setSuccess(true)
            .setExpectedUsername("notproxyuser")
            .run();
  }

  /**
   * A configured proxy user that sends no query string is expected to be rejected, not
   * authenticated as itself.
   */
  @Test
  public void testNullProxyRequest() {
    TestCase.builder().setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();
  }

  /**
   * A parameter whose name merely contains doAs does not count, so this case is handled like a
   * missing doAs.
   */
  @Test
  public void testDifferentQueryString() {
    TestCase.builder().setQueryString("notDoAs=user1")
            .setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();
  }

  /**
   * Two doAs values make the target ambiguous, so the request is rejected even though both users
   * are allowed.
   */
  @Test
  public void testFailMultipleDoAs() {
    TestCase.builder().setQueryString("doAs=user1&doAs=user2")
            .setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();
  }

  /**
   * No LDAP or PAM loader is wired and no remote address is sent, yet user1 is expected to be
   * impersonated successfully.
   */
  @Test
  public void testProxyLocalUser() {
    TestCase.builder().setQueryString("doAs=user1")
            .setRequestUser("proxyuser")
            .setSuccess(true)
            .setExpectedUsername("user1")
            .run();
  }

  /**
   * The doAs value is picked out from among other query parameters, not only when it is the first
   * or only one.
   */
  @Test
  public void testMixedQueryString() {
    TestCase.builder().setQueryString("foo=foo1&doAs=user1&bar=bar1")
            .setRequestUser("proxyuser")
            .setSuccess(true)
            .setExpectedUsername("user1")
            .run();
  }

  /**
   * The local user lookup throws UsernameNotFoundException for invaliduser. The provider is
   * expected to turn that into an unauthenticated result.
   */
  @Test
  public void testFailUserNotFound() {
    TestCase.builder().setQueryString("doAs=invaliduser")
            .setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();
  }

  /**
   * user4 is not in proxyuser's allowed user list (user1, user2, user3), so impersonation is
   * refused.
   */
  @Test
  public void testFailProxyUsersCheck() {
    TestCase.builder().setQueryString("doAs=user4")
            .setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();
  }

  @Test
  public void testFailProxyHostsCheck() {
    TestCase.builder().setQueryString("doAs=user1")
            .setRemoteAddress("0.0.0.0")
            .setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();
  }

  /**
   * Repeats the successful user1 case once with the LDAP loader and once with the PAM loader.
   * user1's group1 is among the allowed groups.
   */
  @Test
  public void testProxyLdapUser() {
    TestCase.builder().addLdap(true)
            .setQueryString("doAs=user1")
            .setRequestUser("proxyuser")
            .setSuccess(true)
            .setExpectedUsername("user1")
            .run();

    TestCase.builder().addPam(true)
            .setQueryString("doAs=user1")
            .setRequestUser("proxyuser")
            .setSuccess(true)
            .setExpectedUsername("user1")
            .run();
  }

  @Test
  public void testProxyLdapUserMultipleGroups() {
    TestCase.builder().addLdap(true)
            .setQueryString("doAs=user1")
            .setRequestUser("proxyuser")
            .setSuccess(true)
            .setExpectedUsername("user1")
            .run();

    TestCase.builder().addPam(true)
            .setQueryString("doAs=user1")
            .setRequestUser("proxyuser")
            .setSuccess(true)
            .setExpectedUsername("user1")
            .run();
  }

  /**
   * user3 belongs only to group3, which lies outside proxyuser's allowed group1 and group2, so the
   * group check rejects it under both loaders.
   */
  @Test
  public void testFailProxyGroupsCheck() {
    TestCase.builder().addLdap(true)
            .setQueryString("doAs=user3")
            .setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();

    TestCase.builder().addPam(true)
            .setQueryString("doAs=user3")
            .setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();
  }

  /**
   * user4 passes the group rule through group1 but is not an allowed user, so the user list is
   * enforced even when groups match.
   */
  @Test
  public void testFailProxyUsersCheckLdap() {
    TestCase.builder().addLdap(true)
            .setQueryString("doAs=user4")
            .setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();

    TestCase.builder().addPam(true)
            .setQueryString("doAs=user4")
            .setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();
  }

  /**
   * An empty group list never satisfies the group rule, under either loader.
   */
  @Test
  public void testFailNoGroups() {
    TestCase.builder().addLdap(true)
            .setQueryString("doAs=nogroup")
            .setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();

    TestCase.builder().addPam(true)
            .setQueryString("doAs=nogroup")
            .setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();
  }

  /**
   * Both loaders also throw UsernameNotFoundException for invaliduser, which must again end as an
   * unauthenticated result.
   */
  @Test
  public void testFailUserNotFoundLdap() {
    TestCase.builder().addLdap(true)
            .setQueryString("doAs=invaliduser")
            .setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();

    TestCase.builder().addPam(true)
            .setQueryString("doAs=invaliduser")
            .setRequestUser("proxyuser")
            .setSuccess(false)
            .setExpectedUsername("proxyuser")
            .run();
  }

  /**
   * The asterisk group rule lets user3 through even though its only group, group3, is not listed
   * anywhere.
   */
  @Test
  public void testWildcardGroups() {
    TestCase.builder().addLdap(true)
            .setQueryString("doAs=user3")
            .setRequestUser("proxyuser_wild_groups")
            .setSuccess(true)
            .setExpectedUsername("user3")
            .run();

    TestCase.builder().addPam(true)
            .setQueryString("doAs=user3")
            .setRequestUser("proxyuser_wild_groups")
            .setSuccess(true)
            .setExpectedUsername("user3")
            .run();
  }

  @Test
  public void testWildcardHosts() {
    TestCase.builder().setQueryString("doAs=user1")
            .setRemoteAddress("0.0.0.0")
            .setRequestUser("proxyuser_wild_hosts")
            .setSuccess(true)
            .setExpectedUsername("user1")
            .run();
  }

  /**
   * The asterisk user rule accepts user3 as a target, though proxyuser's explicit list would also
   * include it. No group loader is added here.
   */
  @Test
  public void testWildcardUsers() {
    TestCase.builder().setQueryString("doAs=user3")
            .setRequestUser("proxyuser_wild_users")
            .setSuccess(true)
            .setExpectedUsername("user3")
            .run();
  }

  /**
   * An empty allowed-group set rejects even user1, whose group1 would pass proxyuser's rule.
   */
  @Test
  public void testFailEmptyProxyGroups() {
    TestCase.builder().addLdap(true)
            .setQueryString("doAs=user1")
            .setRequestUser("proxyuser_no_groups")
            .setSuccess(false)
            .setExpectedUsername("proxyuser_no_groups")
            .run();

    TestCase.builder().addPam(true)
            .setQueryString("doAs=user1")
            .setRequestUser("proxyuser_no_groups")
            .setSuccess(false)
            .setExpectedUsername("proxyuser_no_groups")
            .run();
  }

  /**
   * An empty host set rejects the request, even with no remote address sent. The localhost-only
   * rule accepts that same case in testProxyLdapUser.
   */
  @Test
  public void testFailEmptyProxyHosts() {
    TestCase.builder().addLdap(true)
            .setQueryString("doAs=user1")
            .setRequestUser("proxyuser_no_hosts")
            .setSuccess(false)
            .setExpectedUsername("proxyuser_no_hosts")
            .run();

    TestCase.builder().addPam(true)
            .setQueryString("doAs=user1")
            .setRequestUser("proxyuser_no_hosts")
            .setSuccess(false)
            .setExpectedUsername("proxyuser_no_hosts")
            .run();
  }

  /**
   * An empty allowed-user set rejects every target, including user1, whose group and host checks
   * would otherwise pass.
   */
  @Test
  public void testFailEmptyProxyUsers() {
    TestCase.builder().addLdap(true)
            .setQueryString("doAs=user1")
            .setRequestUser("proxyuser_no_users")
            .setSuccess(false)
            .setExpectedUsername("proxyuser_no_users")
            .run();

    TestCase.builder().addPam(true)
            .setQueryString("doAs=user1")
            .setRequestUser("proxyuser_no_users")
            .setSuccess(false)
            .setExpectedUsername("proxyuser_no_users")
            .run();
  }
}
