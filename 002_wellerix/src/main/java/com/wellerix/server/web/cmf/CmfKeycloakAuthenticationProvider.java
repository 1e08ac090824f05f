/*
 * Turns an already verified Keycloak token into an application user. authenticate gathers the
 * realm-level roles from the account and the client roles that getClientRoles reads from the
 * access token. It upper-cases each name and keeps only the names that UserRole.getByName
 * resolves, all under the global scope. mapUser then builds either a role-less external user or
 * one mapped by a UserMapper made from emf and om. The user is wrapped in
 * CmfKeycloakAuthenticationToken so that later code sees it as the principal.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.keycloak.KeycloakPrincipal;
import org.keycloak.KeycloakSecurityContext;
import org.keycloak.adapters.springsecurity.authentication.KeycloakAuthenticationProvider;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class CmfKeycloakAuthenticationProvider extends KeycloakAuthenticationProvider {
  private static final Logger LOG = LoggerFactory
      .getLogger(CmfKeycloakAuthenticationProvider.class);

  private final EntityManagerFactory emf;
  private final OperationsManager om;
  private final ScmParamTrackerStore spts;

  @Autowired
  public CmfKeycloakAuthenticationProvider(EntityManagerFactory emf,
      OperationsManager om, ScmParamTrackerStore spts) {
    this.emf = emf;
    this.om = om;
    this.spts = spts;
  }

  @Override
  public Authentication authenticate(Authentication authentication)
      throws AuthenticationException {
    // Any other token type fails here with IllegalStateException before its fields are cast and
    // read.
    Preconditions.checkState(authentication instanceof KeycloakAuthenticationToken);
    KeycloakAuthenticationToken token = (KeycloakAuthenticationToken) authentication;
    String username = token.getPrincipal().toString();

    LOG.debug("Authenticating user: " + username);
    // A set, so a role granted at both realm and client level is counted once.
    Set<UserRole> userRoles = new HashSet<>();

    // Global roles, if available.
    for (String roleName: token.getAccount().getRoles()) {
      LOG.debug("User " + username + "has realm-level role " + roleName);
      // Names are matched case-insensitively by upper-casing, so a realm role named "foo" is
      // looked up as "FOO". A name for which getByName returns null is dropped.
      UserRole role = UserRole.getByName(roleName.toUpperCase());
      if (role != null) {
        LOG.debug("User " + username + " has CM role " + role.name());
        userRoles.add(role);
      }
    }

    // Client roles, if available.
    for (String roleName: getClientRoles(token.getPrincipal())) {
      LOG.debug("User " + username + "has client-level role " + roleName);
      UserRole role = UserRole.getByName(roleName.toUpperCase());
      if (role != null) {
        LOG.debug("User " + username + " has CM role " + role.name());
        userRoles.add(role);
      }
    }

    // All Keycloak roles land in the global scope, so this provider never yields per-scope roles.
    Map<AuthScope, Set<UserRole>> roleMap = ImmutableMap.of(AuthScope.global(), userRoles);
    CMFUserDetailsService.CMFUser user = mapUser(username, roleMap);

    LOG.info("Authenticated " + username + " has authorities " + user.getAuthorities());
    return new CmfKeycloakAuthenticationToken(token.getAccount(), user);
  }

  /**
   * Returns the roles held on one fixed client. It returns an empty set when the principal is not
   * a KeycloakPrincipal or when the token carries no access entry for that client.
   */
  private Set<String> getClientRoles(Object principalObject) {
    if (principalObject instanceof KeycloakPrincipal) {
      KeycloakPrincipal<KeycloakSecurityContext> principal =
        (KeycloakPrincipal<KeycloakSecurityContext>) principalObject;
      KeycloakSecurityContext context = principal.getKeycloakSecurityContext();
      // getResourceAccess gives null when the token lists no roles for this client name, which the
      // check below handles.
      AccessToken.Access access = context.getToken().getResourceAccess("Cloudera Manager Server");
      if (access != null) {
        return access.getRoles();
      }
    }

    return ImmutableSet.of();
  }

  private CMFUserDetailsService.CMFUser mapUser(String username,
      Map<AuthScope, Set<UserRole>> roleMap) {
    Preconditions.checkNotNull(username);
    Preconditions.checkNotNull(roleMap);
    // Covers an empty map, a missing global key or an empty global set. authenticate always
    // supplies the global key, so from there only the empty set case arises. Such a user gets an
    // empty authority list, a placeholder hash "-", salt 0 and is flagged external.
    if (roleMap.isEmpty() ||
        !roleMap.containsKey(AuthScope.global()) ||
        roleMap.get(AuthScope.global()).isEmpty()) {
      return CMFUserDetailsService.CMFUser.newBuilder().
          setUsername(username).
          setPasswordHash("-").
          setAuthorities(ImmutableMap.of(AuthScope.global(), ImmutableList.of())).
          setSalt(0L).
          setIsExternal(true).
          build();
    }
    // A fresh UserMapper is built on each call from the injected emf and om.
    UserMapper mapper = new UserMapper(emf, om);
    return mapper.mapUser(username, roleMap);
  }
}
