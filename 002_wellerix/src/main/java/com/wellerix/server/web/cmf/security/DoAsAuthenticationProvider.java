/*
 * Authenticates a Kerberos service request through the parent provider and, when the authenticated
 * principal is a configured proxy user, swaps in the user named by the single doAs query
 * parameter. authenticate passes the request details to proxyAuthenticate. That method loads the
 * target user, runs account checks, then applies that proxy user's group, host and user
 * restrictions from proxyUserConfig. A SecurityException or UsernameNotFoundException marks the
 * original authentication as unauthenticated instead of propagating. The provider is usable only
 * after both setTicketValidator and setUserDetailsService have run, in either order; before that,
 * supports returns false and authenticate fails its state check.
 */
package com.wellerix.server.web.cmf.security;

import com.wellerix.server.web.cmf.CmfUserLoader;
import com.wellerix.server.web.cmf.KerberosRequestAuthenticationDetails;
import com.wellerix.server.web.cmf.UserDetailsAndGroups;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.kerberos.authentication.KerberosServiceAuthenticationProvider;
import org.springframework.security.kerberos.authentication.KerberosServiceRequestToken;
import org.springframework.security.kerberos.authentication.KerberosTicketValidator;

/**
 * An extension of {@link KerberosServiceAuthenticationProvider} which can acquire
 * granted authorities of the user through a {@link CmfUserLoader}. Also allows
 * support for user impersonation via the doAs querystring parameter.
 */
public class DoAsAuthenticationProvider extends KerberosServiceAuthenticationProvider {
  private static final String IMPERSONATION_FIELD = "doAs";
  private static final Logger LOG = LoggerFactory.getLogger(DoAsAuthenticationProvider.class);

  /**
   * Set only by initialize(), once both the ticket validator and the user details service are
   * non-null; it is never reset to false.
   */
  private boolean initialized = false;
  private KerberosTicketValidator ticketValidator;
  private UserDetailsService userDetailsService;
  /**
   * Runs on the impersonated user only; the parent provider handles checks on the proxy user
   * itself.
   */
  private UserDetailsChecker userDetailsChecker = new AccountStatusUserDetailsChecker();
  /**
   * Optional; when null, users come from userDetailsService, no groups are known and the group
   * restriction is skipped.
   */
  private CmfUserLoader cmfUserLoader;

  // For Hadoop-like proxy user support. Restrictions of each allowed proxy user
  private Map<String, ProxyUserRestrictions> proxyUserConfig = Maps.newHashMap();

  /**
   * Each set is either a list of permitted values or null meaning "any"; addProxyUserConfig turns
   * null sets and sets containing "*" into null.
   */
  public static class ProxyUserRestrictions {
    private final Set<String> proxyGroups, proxyHosts, proxyUsers;

    public ProxyUserRestrictions(Set<String> proxyGroups, Set<String> proxyHosts, Set<String> proxyUsers) {
      this.proxyGroups = proxyGroups;
      this.proxyHosts = proxyHosts;
      this.proxyUsers = proxyUsers;
    }

    public Set<String> getProxyGroups() {
      return proxyGroups;
    }
    public Set<String> getProxyHosts() {
      return proxyHosts;
    }
    public Set<String> getProxyUsers() {
      return proxyUsers;
    }
  }

  @Override
  public Authentication authenticate(Authentication authentication) throws AuthenticationException {
    Preconditions.checkState(initialized);
    // Validates the ticket and loads the proxy user; failures here throw before any impersonation
    // logic runs.
    Authentication originalAuthentication = super.authenticate(authentication);
    // The incoming token's details carry the query string and remote address that the doAs
    // handling needs.
    Object requestDetails = authentication != null ? authentication.getDetails() : null;
    return proxyAuthenticate(requestDetails, originalAuthentication);
  }

  // Separated the logic into this method for easier testing
  @VisibleForTesting
  Authentication proxyAuthenticate(Object requestDetails, Authentication originalAuthentication) {
    // Anything other than an authenticated KerberosServiceRequestToken is passed through
    // unchanged.
    if ((originalAuthentication == null) || !originalAuthentication.isAuthenticated() ||
        !(originalAuthentication instanceof KerberosServiceRequestToken)) {
      // In case we're already in unauthenticated state there's nothing to do
      return originalAuthentication;
    }

    KerberosServiceRequestToken originalToken = (KerberosServiceRequestToken) originalAuthentication;

    LOG.debug("Using DoAsAuthenticationProvider to process Kerberos auth request");

    if ((originalAuthentication.getPrincipal() == null) ||
        !(originalAuthentication.getPrincipal() instanceof UserDetails)) {
      LOG.warn("No principal present in authentication");
      return originalAuthentication;
    }

    UserDetails originalUserDetails = (UserDetails) originalAuthentication.getPrincipal();
    String username = originalUserDetails.getUsername();

    // Users without proxy configuration authenticate as themselves, with no doAs handling.
    if ((username == null) || !proxyUserConfig.containsKey(username)) {
      // Not a proxy-able user
      return originalAuthentication;
    }

    LOG.debug("Authentication from proxy user: " + username);

    if ((requestDetails == null) || !(requestDetails instanceof KerberosRequestAuthenticationDetails)) {
      LOG.warn("No web request present in authentication");
      return originalAuthentication;
    }

    KerberosRequestAuthenticationDetails krbRequestDetails = (KerberosRequestAuthenticationDetails)requestDetails;

    try {
      String doAsUser = getDoAsUser(krbRequestDetails.getQueryString());
      LOG.debug("DoAs: " + doAsUser);
      // A configured proxy user must always name a target; a request without doAs fails rather
      // than running as the proxy user.
      if (doAsUser == null) {
        LOG.warn("Proxy user is not allowed to make non-proxy requests");
        originalAuthentication.setAuthenticated(false);
        return originalAuthentication;
      }

      Collection<GrantedAuthority> groups = null;
      UserDetails newUserDetails;
      // Only the CmfUserLoader path yields groups, so the group restriction can only be enforced
      // here.
      if (cmfUserLoader != null) {
        UserDetailsAndGroups udag = cmfUserLoader.loadUserByUsername(doAsUser);
        newUserDetails = udag.getUserDetails();
        groups = udag.getGroups();
      } else {
        newUserDetails = userDetailsService.loadUserByUsername(doAsUser);
      }

      userDetailsChecker.check(newUserDetails);
      // Parent-class checks are applied to the impersonated user, with the original token as
      // context.
      additionalAuthenticationChecks(newUserDetails, originalToken);

      ProxyUserRestrictions restrictions = proxyUserConfig.get(username);
      // Restrictions are checked in order groups, hosts, users; the first failure throws
      // SecurityException and ends in the catch below.
      checkProxyGroups(groups, restrictions.getProxyGroups());
      checkProxyHosts(krbRequestDetails, restrictions.getProxyHosts());
      checkProxyUsers(doAsUser, restrictions.getProxyUsers());

      // The new token keeps the original ticket validation and token bytes but carries the
      // impersonated principal and its authorities.
      KerberosServiceRequestToken newResponseAuth = new KerberosServiceRequestToken(
          newUserDetails, originalToken.getTicketValidation(), newUserDetails.getAuthorities(), originalToken.getToken());

      newResponseAuth.setDetails(originalToken.getDetails());
      LOG.debug("New authentication: " + newResponseAuth);
      // Records the real proxy user on the request details, since the returned principal is now
      // the impersonated one.
      krbRequestDetails.setLoggedInPrincipal(username);
      LOG.info("Proxy user: " + username + " is impersonating user: " + doAsUser);
      return newResponseAuth;
    } catch (SecurityException | UsernameNotFoundException e) {
      LOG.error("Failed to impersonate user. Failing authentication.", e);
      originalAuthentication.setAuthenticated(false);
      return originalAuthentication;
    }
  }

  /**
   * Passes if any authority name of the impersonated user is in proxyGroups. For example,
   * authorities [ROLE_USER, ops] with proxyGroups {ops} pass, while {admins} throws.
   */
  private void checkProxyGroups(Collection<GrantedAuthority> groups, Set<String> proxyGroups) {
    if (proxyGroups == null) {
      // * - any group
      return;
    }
    if (groups == null) {
      // No groups known for the user (no CmfUserLoader)
      return;
    }
    for (GrantedAuthority group : groups) {
      if (proxyGroups.contains(group.getAuthority())) {
        return;
      }
    }
    throw new SecurityException("Impersonated user has the following groups: " + groups +
        ", but needs to belong to one of the following: " + proxyGroups);
  }

  /**
   * Compares the remote address text to proxyHosts first. Only on a miss does it do a reverse DNS
   * lookup and compare the canonical hostname, so a name-only entry costs a lookup per request.
   */
  private void checkProxyHosts(KerberosRequestAuthenticationDetails requestDetails, Set<String> proxyHosts) {
    if (proxyHosts == null) {
      // * - any host
      return;
    }
    String ip = requestDetails.getRemoteAddress();
    if (proxyHosts.contains(ip)) {
      return;
    }
    // Try reverse DNS as a last effort
    try {
      InetAddress rdns = InetAddress.getByName(ip);
      String hostname = rdns.getCanonicalHostName();
      if (!proxyHosts.contains(hostname)) {
        throw new SecurityException("Proxy request from: " + ip + " and hostname " + hostname + " did not match one of the following: " + proxyHosts);
      }
    } catch (UnknownHostException e) {
      throw new SecurityException("Proxy request from: " + ip + " did not match one of the following: " +
          proxyHosts + ", and reverse DNS lookup failed");
    }
  }

  /**
   * Rejects any target not in proxyUsers; an empty set rejects every target.
   */
  private void checkProxyUsers(String username, Set<String> proxyUsers) {
    if (proxyUsers == null) {
      // * - any user
      return;
    }
    if (!proxyUsers.contains(username)) {
      throw new SecurityException("Impersonated user: " + username + " did not match one of the following: " +
          proxyUsers);
    }
  }

  /**
   * @return the ticketValidator
   */
  public KerberosTicketValidator getTicketValidator() {
    return ticketValidator;
  }

  /**
   * @param ticketValidator the ticketValidator to set
   */
  @Override
  public void setTicketValidator(KerberosTicketValidator ticketValidator) {
    // Both setters call initialize(), so the provider becomes ready after whichever of the two is
    // set last.
    super.setTicketValidator(ticketValidator);
    this.ticketValidator = ticketValidator;
    initialize();
  }

  /**
   * @return the userDetailsService
   */
  public UserDetailsService getUserDetailsService() {
    return userDetailsService;
  }

  /**
   * @param userDetailsService the userDetailsService to set
   */
  @Override
  public void setUserDetailsService(UserDetailsService userDetailsService) {
    super.setUserDetailsService(userDetailsService);
    this.userDetailsService = userDetailsService;
    initialize();
  }

  @Override
  public boolean supports(Class<?> auth) {
    // Returning false before initialization makes the authentication manager skip this provider
    // instead of hitting the state check in authenticate.
    return initialized && super.supports(auth);
  }

  /**
   * @return the userDetailsChecker
   */
  public UserDetailsChecker getUserDetailsChecker() {
    return userDetailsChecker;
  }

  /**
   * @param userDetailsChecker the userDetailsChecker to set
   */
  public void setUserDetailsChecker(UserDetailsChecker userDetailsChecker) {
    this.userDetailsChecker = userDetailsChecker;
  }

  /**
   * @return the cmfUserLoader
   */
  public CmfUserLoader getCmfUserLoader() {
    return cmfUserLoader;
  }

  /**
   * @param cmfUserLoader the cmfUserLoader to set
   */
  public void setCmfUserLoader(CmfUserLoader cmfUserLoader) {
    this.cmfUserLoader = cmfUserLoader;
  }

  /**
   * A second call for the same proxyUser replaces its earlier restrictions.
   */
  public void addProxyUserConfig(String proxyUser, Set<String> proxyGroups, Set<String> proxyHosts, Set<String> proxyUsers) {
    Preconditions.checkNotNull(proxyUser);
    proxyGroups = checkForStar(proxyGroups);
    proxyHosts = checkForStar(proxyHosts);
    proxyUsers = checkForStar(proxyUsers);
    proxyUserConfig.put(proxyUser, new ProxyUserRestrictions(proxyGroups, proxyHosts, proxyUsers));
  }

  /**
   * Returns null ("any") for a null set or a set containing "*"; {"*", "x"} becomes null, while an
   * empty set is kept and therefore matches nothing.
   */
  private Set<String> checkForStar(Set<String> set) {
    return ((set != null) && !set.contains("*")) ? set : null;
  }

  /**
   * Removing a user that was never configured leaves the map unchanged.
   */
  public void removeProxyUserConfig(String proxyUser) {
    Preconditions.checkNotNull(proxyUser);
    proxyUserConfig.remove(proxyUser);
  }

  /**
   * @return the initialized
   */
  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Decodes the query string as UTF-8 into a multimap. "doAs=u1&x=2" yields "u1", a query without
   * doAs yields null, and "doAs=u1&doAs=u2" throws SecurityException.
   */
  private String getDoAsUser(String queryString) {
    if (StringUtils.isEmpty(queryString)) {
      return null;
    }
    MultiMap<String> params = new MultiMap<>();
    UrlEncoded.decodeTo(queryString, params, "UTF-8");
    List<String> doAsValues = params.get(IMPERSONATION_FIELD);
    if ((doAsValues == null) || (doAsValues.size() == 0)) {
      return null;
    }
    if (doAsValues.size() > 1) {
      throw new SecurityException("Multiple " + IMPERSONATION_FIELD + " users specified in query string");
    }
    return doAsValues.get(0);
  }

  /**
   * Called from both setters; it only ever sets the flag, so later setting a null validator or
   * service does not clear it.
   */
  protected void initialize() {
    if ((ticketValidator != null) && (userDetailsService != null)) {
      initialized = true;
    }
  }
}
