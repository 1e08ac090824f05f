/*
 * Unit tests for the LDAP provider's static helpers and its constructor. The helpers join and
 * validate server URLs and build a Spring Security context source from URLs, a bind DN, a password
 * and a search base. A valid URL list is expected to be joined with single spaces and copied into
 * the context source, while malformed URLs raise IllegalArgumentException. Constructor calls with
 * unusual search bases only need to finish without throwing.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Test;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;

public class CmfLdapAuthenticationProviderTest {

  @Test
  public void testLdapAuthUtilsCombineAndVerifyUrls() {
    // Two valid URLs with different schemes are expected to come back joined by one space in input
    // order.
    List<String> input = ImmutableList.of("ldap://a.a.a.a:1234", "ldaps://b.b.b.b:4321");
    String actual = CmfLdapAuthenticationProvider.LdapAuthUtils.combineAndVerifyUrls(input);
    String expected = String.join(" ", input);
    assertEquals(expected, actual);

    // verify that invalid urls are rejected
    List<String> input1 =
        ImmutableList.of("lda*****.a.a.a:1234", "ldaps://b.b.b.#####1");
    try {
      CmfLdapAuthenticationProvider.LdapAuthUtils.combineAndVerifyUrls(input1);
      fail();
    } catch (IllegalArgumentException ex) {
      return;
    }
  }

  @Test
  public void testBuildLdapSecurityContextSourceHappyPath() {
    List<String> ldapUrls = ImmutableList.of("ldap://a.a.a.a:1234", "ldaps://b.b.b.b:4321");
    String bindDn = "DC=example,DC=net";
    String userSearchBase = "UID=jsmith";
    String bindPw = "2uATw>P:K4j/}7wp";
    DefaultSpringSecurityContextSource ctx =
        CmfLdapAuthenticationProvider.LdapAuthUtils.buildLdapSecurityContextSource(ldapUrls, userSearchBase, bindDn,
            bindPw);

    String[] actualUrls = ctx.getUrls();
    // A trailing slash may be appended to the ldap urls;
    // removing it for this test
    for (int i = 0; i < actualUrls.length; i++) {
      String url = actualUrls[i];
      if (url.endsWith("/")) {
        actualUrls[i] = url.substring(0, url.length() - 1);
      }
    }
    String actualBindDn = ctx.getUserDn();
    String actualPw = ctx.getPassword();
    String actualBaseLdapPath = ctx.getBaseLdapPathAsString();
    assertArrayEquals(ldapUrls.toArray(), actualUrls);
    assertEquals(bindDn, actualBindDn);
    assertEquals(bindPw, actualPw);
    // The base path is expected to be empty even though a user search base was passed to the
    // builder.
    assertTrue(actualBaseLdapPath.isEmpty());

    // these values are not valid for proper ldap auth
    // but will verify that no exceptions are thrown in the process.
    String bindDn1 = "proxyuser@corp-dir.example";
    String bindPw1 = "REDACTED";
    String ldapDnPattern = "";
    String groupSearchBase = "dc=corp-dir groupSearch with spaces,dc=example";
    String groupSearchFilter = "member={0}";
    String userSearchFilter = "sAMAccountName={0}";
    List<String> ldapUrls1 =
        ImmutableList.of("ldap://dc1.corp-dir.example:3268", "ldap://dc2.corp-dir.example:3270");
    String userSearchBase1 = "dc=corp-dir,dc=example";
    // A group search base with raw spaces must not make the constructor throw; the second call
    // checks the same with %20 escapes.
    new CmfLdapAuthenticationProvider(ldapUrls1, bindDn1, bindPw1,
        ldapDnPattern, userSearchBase1, userSearchFilter, groupSearchBase, groupSearchFilter);

    // reassign groupSearchBase
    groupSearchBase =
        "dc=corp-dir%20groupSearch%20with%20spaces%20escaped%20wont%20fail%20either,dc=example";
    new CmfLdapAuthenticationProvider(ldapUrls1, bindDn1, bindPw1,
        ldapDnPattern, userSearchBase1, userSearchFilter, groupSearchBase, groupSearchFilter);

  }

  @Test
  public void testBuildLdapSecurityContextSourceBadPath() {
    // The same malformed list used in the URL test must also be rejected when the context source
    // is built.
    List<String> badUrls = ImmutableList.of("lda*****.a.a.a:1234", "ldaps://b.b.b.#####1");
    try {
      CmfLdapAuthenticationProvider.LdapAuthUtils.buildLdapSecurityContextSource(badUrls, "anyUserSearchBase",
          "anyBindDn", "anyBindPw");
      fail();
    } catch (IllegalArgumentException ex) {
      // This is expected
    }

    // with valid urls the context gets built successfully
    // even when the other values are empty
    List<String> goodUrls = ImmutableList.of("ldap://a.a.a.a:1234", "ldaps://b.b.b.b:4321");
    String badUserSearchBase = "";
    String badBindDn = "";
    String badPw = "";
    DefaultSpringSecurityContextSource ctx = CmfLdapAuthenticationProvider.LdapAuthUtils
      .buildLdapSecurityContextSource(goodUrls, badUserSearchBase, badBindDn, badPw);
    String actualBindDn = ctx.getUserDn();
    String actualPw = ctx.getPassword();
    String actualUserSearchBase = ctx.getBaseLdapPathAsString();
    // An empty bind DN, password and search base are expected back as empty strings, and calling
    // length on them requires them to be non-null.
    assertEquals(0, actualBindDn.length());
    assertEquals(0, actualPw.length());
    assertEquals(0, actualUserSearchBase.length());

    // these values are not valid for proper ldap auth
    // but will verify that no exceptions are thrown in the process.
    List<String> goodUrls1 = ImmutableList.of("ldap://a.a.a.a:1234", "ldaps://b.b.b.b:4321");
    String badUserSearchBase1 =
        "dc=corp-dir usersearch with spaces will not fail,dc=example";
    String bindDn = "proxyuser@corp-dir.example";
    String pW = "REDACTED";

    // An IllegalArgumentException is tolerated here
    try {
      CmfLdapAuthenticationProvider.LdapAuthUtils
          .buildLdapSecurityContextSource(goodUrls1, badUserSearchBase1, bindDn, pW);
    } catch (IllegalArgumentException ex) {
      return;
    }
  }
}
