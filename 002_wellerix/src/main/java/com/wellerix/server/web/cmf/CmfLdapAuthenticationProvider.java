/*
 * Checks usernames and passwords against Active Directory or a generic LDAP server, by wrapping a
 * Spring Security LDAP provider chosen by the constructor used. Both constructors attach the same
 * context mapper, which initialize wires to the entity manager factory, user mapper and tracker
 * store. That mapper must turn directory entries into CMFUser principals for authenticate to
 * succeed. The LDAP constructor also keeps the bind authenticator and authorities populator.
 * loadUserByUsername uses them to fetch a user's entry and groups without that user's password.
 * LdapAuthUtils joins and checks server URLs and builds the shared context source.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.BaseLdapPathContextSource;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.LdapUtils;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.security.ldap.authentication.AbstractLdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;

public class CmfLdapAuthenticationProvider implements CmfAuthenticationProvider,
    MessageSourceAware, CmfUserLoader {
  private static Logger LOG = LoggerFactory
      .getLogger(CmfLdapAuthenticationProvider.class);

  private AbstractLdapAuthenticationProvider ldapAuthProvider;
  private CmfLdapUserDetailsContextMapper ctxMapper =
      new CmfLdapUserDetailsContextMapper();

  private CmfBindAuthenticator bindAuth;
  private DefaultLdapAuthoritiesPopulator populator;

  /**
   * Active Directory mode; the URL list is validated and joined into one space-separated string
   * for the provider.
   */
  public CmfLdapAuthenticationProvider(String ntDomain, List<String> ldapUrls) {
    String ldapUrlsSpaceSeparated =
        LdapAuthUtils.combineAndVerifyUrls(ldapUrls);
    ldapAuthProvider = new ActiveDirectoryLdapAuthenticationProvider(
        ntDomain, ldapUrlsSpaceSeparated);
    ldapAuthProvider.setUserDetailsContextMapper(ctxMapper);
  }

  /**
   * Generic LDAP mode. Users are found by DN pattern and/or search filter, and groups come from a
   * subtree search under groupSearchBase.
   */
  public CmfLdapAuthenticationProvider(List<String> ldapUrls, String bindDn,
                                       String bindPw, String ldapDnPattern,
                                       String userSearchBase,
                                       String userSearchFilter,
                                       String groupSearchBase,
                                       String groupSearchFilter) {
    DefaultSpringSecurityContextSource ctxSource =
        LdapAuthUtils.buildLdapSecurityContextSource(ldapUrls, userSearchBase,
            bindDn, bindPw);

    bindAuth = new CmfBindAuthenticator(ctxSource);
    // A user search is set only when both base and filter are non-empty; otherwise only DN
    // patterns can locate users.
    if (!StringUtils.isEmpty(userSearchBase) &&
        (!StringUtils.isEmpty(userSearchFilter)))  {
      bindAuth.setUserSearch(
          new FilterBasedLdapUserSearch(userSearchBase, userSearchFilter,
        ctxSource));
    }

    if (!StringUtils.isEmpty(ldapDnPattern)) {
      bindAuth.setUserDnPatterns(new String[]{ldapDnPattern});
    }

    // A null group search base becomes the empty string, because the populator's constructor
    // rejects null.
    populator =
        new DefaultLdapAuthoritiesPopulator(ctxSource,
            groupSearchBase != null ? groupSearchBase : "");
    populator.setIgnorePartialResultException(true);
    if (!StringUtils.isEmpty(groupSearchFilter)) {
      populator.setGroupSearchFilter(groupSearchFilter);
    }
    populator.setSearchSubtree(true);
    // Group names are kept in their original case with no role prefix, so each authority equals
    // the raw group name.
    populator.setConvertToUpperCase(false);
    populator.setRolePrefix("");
    ldapAuthProvider =
        new LdapAuthenticationProvider(bindAuth, populator);
    ldapAuthProvider.setUserDetailsContextMapper(ctxMapper);
  }

  @Override
  public UserDetailsAndGroups loadUserByUsername(String username) {
    // Looks the user up without checking a password. context may be null when no DN pattern or
    // search finds the user.
    DirContextOperations context = bindAuth.getUser(username);
    Collection<GrantedAuthority> groups =
        populator.getGrantedAuthorities(context, username);
    LOG.debug("Loaded groups: " + groups);
    return new UserDetailsAndGroups(ctxMapper.mapUserFromContext(context,
            username, groups), groups);
  }

  @Override
  public void initialize(final EntityManagerFactory emf,
      UserMapper userMapper, ScmParamTrackerStore spts) {
    ctxMapper.initialize(emf, userMapper, spts);
  }

  @Override
  public CmfUsernamePasswordAuthenticationToken
  authenticate(Authentication authentication) throws AuthenticationException {
    String username = authentication.getPrincipal().toString();
    // Names with this reserved prefix are rejected before any directory call.
    if (username.startsWith("__cloudera_internal_user__")) {
      throw  new AuthenticationServiceException(
          "Internal Management Users cannot be externally authenticated.");
    }
    try {
      Authentication frameworkAuth = ldapAuthProvider.authenticate(authentication);
      Object principal = frameworkAuth.getPrincipal();
      // If the mapper yields any other principal type, the IllegalStateException is caught below
      // and rethrown as AuthenticationServiceException.
      Preconditions.checkState(principal instanceof CMFUserDetailsService.CMFUser);
      CmfUsernamePasswordAuthenticationToken result =
          new CmfUsernamePasswordAuthenticationToken((CMFUserDetailsService.CMFUser) principal);
      result.setDetails(frameworkAuth.getDetails());
      return result;
    } catch (AuthenticationException e) {
      LOG.info("LDAP/AD authentication failure for {}", username);
      LOG.error("LDAP/AD authentication failed", e);
      throw e;
    } catch (Exception e) {
      // Every other error, including directory connection problems, is hidden behind a generic
      // message while the cause is logged.
      LOG.error("LDAP/AD authentication failed", e);
      throw new AuthenticationServiceException("Failed to sign in."
          + " See server log for more details.", e);
    }
  }

  @Override
  public boolean supports(Class<?> authentication) {
    return ldapAuthProvider.supports(authentication);
  }

  public void setMessageSource(MessageSource messageSource) {
    ldapAuthProvider.setMessageSource(messageSource);
  }

  static class LdapAuthUtils {
    static String combineAndVerifyUrls(List<String> ldapUrls) {
      StringBuilder providerUrl = new StringBuilder();
      for (String serverUrl : ldapUrls) {
        String trimmedUrl = serverUrl.trim();
        if (StringUtils.isBlank(trimmedUrl)) {
          continue;
        }
        LdapUtils.parseRootDnFromUrl(trimmedUrl);
        if (providerUrl.length() > 0) {
          providerUrl.append(" ");
        }
        providerUrl.append(trimmedUrl);
      }
      return providerUrl.toString();
    }

    static DefaultSpringSecurityContextSource
        buildLdapSecurityContextSource(List<String> ldapUrls,
        String baseDn, String userDn, String bindPw) {

      // Spaces in the base DN are percent-encoded because the base is joined into the provider
      // URLs; "ou=My Users" becomes "ou=My%20Users".
      DefaultSpringSecurityContextSource ctxSource =
          new DefaultSpringSecurityContextSource(ldapUrls,
              baseDn.replaceAll(" ", "%20"));
      if (!StringUtils.isEmpty(userDn)) {
        ctxSource.setUserDn(userDn);
      }
      if (!StringUtils.isEmpty(bindPw)) {
        ctxSource.setPassword(bindPw);
      }
      // Unless we set this to null, the base-dn gets prepended.
      ctxSource.setBase(null);
      // Must run after the setters so the configured bind DN, password and base take effect.
      ctxSource.afterPropertiesSet();
      return ctxSource;
    }
  }

  /**
   * An authenticator which finds DirContexts for a user by lookups of the
   * configured DN patterns and, failing that, by the configured user search,
   * without binding as that user.
   */
  private static class CmfBindAuthenticator extends BindAuthenticator {
    /**
     * Template over the same context source, used for direct DN lookups in getUser.
     */
    private SpringSecurityLdapTemplate ldapTemplate;

    CmfBindAuthenticator(BaseLdapPathContextSource contextSource) {
      super(contextSource);
      this.ldapTemplate = new SpringSecurityLdapTemplate(getContextSource());
    }

    /**
     * Tries each DN built from the patterns in order, skipping names that do not exist, and stops
     * at the first entry found. Only if none matches does it fall back to the user search, when
     * one is set. It may return null.
     */
    public DirContextOperations getUser(String username) {
      DirContextOperations user = null;
      for (String dn: getUserDns(username)) {
        try {
          user = ldapTemplate.lookupContext(dn);
        } catch (NameNotFoundException e) {
          continue;
        }
        if (user != null) {
          break;
        }
      }
      if (user == null && getUserSearch() != null) {
        user = getUserSearch().searchForUser(username);
      }
      return user;
    }
  }
}
