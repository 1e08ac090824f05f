package com.wellerix.server.web.cmf;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Loads the user of a Kerberos (SPNEGO) login. The principal ({@code user/host@REALM}) is cut to
 * its user name. The Knox proxy principal of the settings is let in without authorities (it only
 * acts for the users it names); the database's own administrator cannot log in through Kerberos.
 * Other users come from the external user loader (LDAP, PAM) when one is set, else from the
 * database through the delegate service.
 */
public class CMFKerberosUserDetailsService implements UserDetailsService {
  private static final Logger LOG = LoggerFactory.getLogger(CMFKerberosUserDetailsService.class);

  /** Users that may not log in through Kerberos. */
  private static final Set<String> EXCLUDED_USERS = ImmutableSet.of("admin");

  private final EntityManagerFactory emf;
  private CMFUserDetailsService delegateUds;
  private CmfUserLoader cmfUserLoader;

  public CMFKerberosUserDetailsService(EntityManagerFactory emf) {
    this.emf = emf;
  }

  /** The service that loads database users. */
  public void setDelegateUds(CMFUserDetailsService delegateUds) {
    this.delegateUds = delegateUds;
  }

  /** The external source of users, or null to load users from the database. */
  public void setCmfUserLoader(CmfUserLoader cmfUserLoader) {
    this.cmfUserLoader = cmfUserLoader;
  }

  @Override
  public UserDetails loadUserByUsername(String principal) throws UsernameNotFoundException {
    String username = getShortName(principal);
    if (EXCLUDED_USERS.contains(username)) {
      throw new UsernameNotFoundException(
          "User: " + username + " is not allowed to authenticate using Kerberos");
    }
    if (isProxyUser(principal, username)) {
      LOG.debug("Kerberos login of proxy user {}", username);
      return new User(username, "", ImmutableSet.<GrantedAuthority>of());
    }
    if (cmfUserLoader != null) {
      return cmfUserLoader.loadUserByUsername(username).getUserDetails();
    }
    return delegateUds.loadUserByUsername(username);
  }

  /** Creates the first user ("admin") when there are no users yet; see the delegate service. */
  @VisibleForTesting
  void checkCreateFirstUser(String username) {
    delegateUds.checkCreateFirstUser(username);
  }

  /** The user part of a principal: what comes before the first '/' or '@'. */
  @VisibleForTesting
  static String getShortName(String principal) {
    int end = StringUtils.indexOfAny(principal, '/', '@');
    return end < 0 ? principal : principal.substring(0, end);
  }

  private boolean isProxyUser(String principal, String username) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    String proxyUser;
    try {
      cmfEM.beginForRollbackAndReadonly();
      proxyUser = ScmHandler.getScmConfigValue(ScmParams.PROXYUSER_KNOX_PRINCIPAL,
          cmfEM.getScmConfigProvider());
    } finally {
      cmfEM.close();
    }
    if (StringUtils.isBlank(proxyUser)) {
      return false;
    }
    return proxyUser.equals(principal) || proxyUser.equals(username);
  }
}
