/*
 * Tests the Kerberos user-details service against the test database. Setup creates the built-in
 * roles, a user with no roles and a user with the admin role, then builds the service and
 * delegates detail loading to the base test's service. The tests check that an unknown name is
 * rejected and that a bare name, or a full principal with a realm and an optional host part,
 * resolves to the short name with that user's role authorities. They also check that a configured
 * proxy principal loads with no authorities and that a principal named admin is refused with a
 * fixed message. The last test checks that lookups through LDAP or PAM loaders that cannot succeed
 * raise an ordinary exception.
 */
package com.wellerix.server.web.cmf;

import static com.wellerix.cmf.service.scm.ScmParams.PROXYUSER_KNOX_PRINCIPAL;
import static com.wellerix.cmf.user.UserRole.ROLE_ADMIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class CmfKerberosUserDetailsServiceTest extends BaseTest {
  private CMFKerberosUserDetailsService kerberosUds;
  private static final String alice = "alice";
  private static final String bob = "bob";

  /**
   * Seeds users in one transaction before each test, creating the built-in roles first so the
   * admin role exists when it is assigned.
   */
  @Before
  public void beforeTests() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      String alice = "alice";
      String bob = "bob";
      om.addUser(em, bob, "passwordBob");
      DbUser aliceUser = om.addUser(em, alice, "passwordAlice");
      // Only this user gets ROLE_AFMIN; the other user has no roles, and later assertions expect
      // it to have an empty authority list.
      om.assignUserRoles(em, aliceUser, ImmutableSet.of(ROLE_ADMIN));
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
    this.kerberosUds = new CMFKerberosUserDetailsService(emf);

    // User details population will be delegated to the base class impl.
    this.kerberosUds.setDelegateUds(uds);
  }

  /**
   * A null role means the user must have no authorities at all; otherwise the authority strings
   * must equal the role's authority set exactly, with order and duplicates ignored.
   */
  private void assertRole(UserRole role,
                          Collection<? extends GrantedAuthority> authorities) {
    if (role == null) {
      assertEquals(0, authorities.size());
      return;
    }
    Set<String> authoritiesAsStrings = Sets.newHashSet();
    for (GrantedAuthority authority : authorities) {
      authoritiesAsStrings.add(authority.getAuthority());
    }
    assertEquals(role.getAuthorities(), authoritiesAsStrings);
  }

  @Test(expected = UsernameNotFoundException.class)
  public void testLoadUserByUsernameNonExistentUser() {
    this.kerberosUds.loadUserByUsername("doesnotexist");
  }

  @Test
  public void testLoadProxyUser() {
    this.kerberosUds.checkCreateFirstUser("admin");

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    String proxyUser = "proxyuser";
    try {
      cmfEM.begin();
      DbConfigContainer container = cmfEM.getScmConfigProvider()
          .getConfigContainer();
      // The proxy principal is stored as an SCM config value on the SCM container inside config
      // work, and it is committed before the lookup so the service can read it.
      om.beginConfigWork(cmfEM, "Setting proxy user principal");
      om.setConfig(cmfEM, PROXYUSER_KNOX_PRINCIPAL, proxyUser, null, null, null,
          container, null);
      cmfEM.commit();
      cmfEM.close();
      // The lookup passes name/host@REALM, and only the short proxy user name is expected back,
      // with an empty authority set.
      UserDetails userDetails = this.kerberosUds.loadUserByUsername(proxyUser + "/host" + "@REALM");
      assertEquals(proxyUser, userDetails.getUsername());
      assertEquals(ImmutableSet.of(), userDetails.getAuthorities());
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testLoadUserByFullPrincipal() {
    this.kerberosUds.checkCreateFirstUser("admin");

    // When the full principal isn't included, our delegate method is called and
    // the SpringSecurity role granted authorities are readily available.
    UserDetails aliceUD = this.kerberosUds.loadUserByUsername("alice");
    assertEquals(alice, aliceUD.getUsername());
    assertRole(ROLE_ADMIN, aliceUD.getAuthorities());

    // When the full principal is included, the username bits are parsed out
    // of the principal.
    aliceUD = this.kerberosUds.loadUserByUsername("alice" + "@REALM");
    assertEquals(alice, aliceUD.getUsername());
    assertRole(ROLE_ADMIN, aliceUD.getAuthorities());

    // A host component is stripped as well: bob/host@REALM resolves to the user with no roles, so
    // assertRole(null) expects zero authorities.
    UserDetails bobUD = this.kerberosUds.loadUserByUsername(bob + "/host" + "@REALM");
    assertEquals(bob, bobUD.getUsername());
    assertRole(null, bobUD.getAuthorities());
  }

  /**
   * Both forms of an admin principal, with and without a host part, are refused with the same
   * message, which names only the short name.
   */
  @Test
  public void testExcludeUsers() {
    try {
      this.kerberosUds.loadUserByUsername("admin@REALM");
      fail("Did not get expected UsernameNotFound");
    } catch (UsernameNotFoundException e) {
      assertEquals("User: admin is not allowed to authenticate using Kerberos",
          e.getMessage());
    }
    try {
      this.kerberosUds.loadUserByUsername("admin/host@REALM");
      fail("Did not get expected UsernameNotFound");
    } catch (UsernameNotFoundException e) {
      assertEquals("User: admin is not allowed to authenticate using Kerberos",
          e.getMessage());
    }
  }

  @Test
  public void testKerberosUserViaLdapAuth() {

    // Loading a Kerberos user through a user loader that cannot reach its
    // backend must fail with something other than an AssertionError.
    try {
      // These settings point at a directory that is not expected to answer, so the lookup has to
      // fail; the AssertionError after it only marks that the lookup returned.
      String bindDn = "proxyuser@corp-dir.example";
      String bindPw = "REDACTED";
      String ldapDnPattern = "";
      String groupSearchBase = "OU=Staff,DC=branch-dir,DC=example";
      String groupSearchFilter = "member={0}";
      String userSearchFilter = "sAMAccountName={0}";
      List<String> ldapUrls = ImmutableList
          .of("ldap://dc3" + "." + "branch-dir.example" + ":389");
      String userSearchBase = "OU=Staff,DC=branch-dir,DC=example";
      CmfLdapAuthenticationProvider cmfAuthProvider = new CmfLdapAuthenticationProvider(ldapUrls, bindDn, bindPw,
              ldapDnPattern, userSearchBase, userSearchFilter, groupSearchBase, groupSearchFilter);
      kerberosUds.setCmfUserLoader(cmfAuthProvider);
      kerberosUds.loadUserByUsername("test99@kdc-realm.example");
      throw new AssertionError("couldn't reach this point");
    } catch (Exception e) {
      // The catch also receives the AssertionError thrown when the lookup succeeds, so checking
      // the exception's class separates an expected failure from a missing one.
      assertNotEquals(e.getClass(), AssertionError.class);
      // need to test some other failing case.
      CmfPamAuthenticationProvider cmfPamAuthenticationMockProvider = new CmfPamAuthenticationProvider("root");
      kerberosUds.setCmfUserLoader(cmfPamAuthenticationMockProvider);
      try {
        kerberosUds.loadUserByUsername("docker@kdc-realm.example");
        throw new AssertionError("couldn't reach this point");
      } catch (Exception e1) {
        assertNotEquals(e1.getClass(), AssertionError.class);
      }
    }
  }
}
