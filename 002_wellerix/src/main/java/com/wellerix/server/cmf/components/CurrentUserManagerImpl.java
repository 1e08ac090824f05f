package com.wellerix.server.cmf.components;

import com.wellerix.cmf.AuthorityAware;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.DbUserRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.wellerix.server.web.cmf.CMFUserDetailsService.CMFUser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.Instant;
import org.python.google.common.collect.Maps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Manages the current user within CM. This is the only place controllers, services,
 * daemons, etc. should be getting info on users that have been logged in.
 *
 */
@Component
public class CurrentUserManagerImpl implements CurrentUserManager {
  /**
   * Authorities granted in privileged mode, regardless of who is logged in.
   */
  private static final List<GrantedAuthority> ADMIN_GRANTS = ImmutableList.copyOf(
      AuthorityUtils.createAuthorityList(UserRole.ROLE_ADMIN.auth.toArray(new String[0])));
  private static final Logger LOG = LoggerFactory
      .getLogger(CurrentUserManagerImpl.class);
  // Built-in internal user, used when no one is logged in.
  private static final DbUser CM_USER;

  static {
    // Synthetic user with id -1, so it never matches a persisted row; it holds exactly one role,
    // full admin, and the getOnlyElement calls below rely on that.
    CM_USER = new DbUser("clouderaManager", "passwordHash", 1L, true);
    CM_USER.setId((long) -1);
    CM_USER.setUserRoles(ImmutableSet.of(new DbUserRole(CM_USER, UserRole.ROLE_ADMIN)));
  }

  public CurrentUserManagerImpl() {
  }

  @Override
  public boolean isAuthenticated() {
    return getSecurityContext().getAuthentication() != null;
  }

  @Override
  public boolean hasAuthority(AuthScope scope, String authority) {
    return hasAnyAuthority(scope, authority);
  }

  @Override
  public boolean hasAnyAuthority(AuthScope scope, String... authorities) {
    return hasAnyAuthority(scope, ImmutableSet.copyOf(authorities));
  }

  @Override
  public boolean hasAnyAuthority(AuthScope scope, Set<String> authorities) {
    // True when at least one requested authority is held; an empty request set is always false.
    return !Sets.intersection(getAuthorities(scope), authorities).isEmpty();
  }

  @Override
  public boolean hasAllAuthorities(AuthScope scope, Set<String> authorities) {
    // An empty request set is always true.
    return getAuthorities(scope).containsAll(authorities);
  }

  @Override
  public boolean hasAuthoritiesAnyScope(Set<String> authorities) {
    // A null scope means authorities are unioned across every scope the user holds roles in.
    return getAuthorities(null).containsAll(authorities);
  }

  @Override
  public Set<String> getAuthorities(AuthScope scope) {
    if (scope == null) {
      return AuthorityUtils.authorityListToSet(getGrantedAuthoritiesAnyScope());
    }
    return AuthorityUtils.authorityListToSet(
        getGrantedAuthorities(AuthScope.global(), scope));
  }

  /**
   * Determines the GrantedAuthority for the logged in user among all available scopes.
   * When there isn't a user logged in, private static final variables are used to map
   * authorities.
   *
   * @return a Collection of GrantedAuthority.
   */
  private Collection<GrantedAuthority> getGrantedAuthoritiesAnyScope() {
    // Privileged mode overrides both the logged-in user and the built-in user.
    if (AuthScopeContext.inPriviledgedMode()) {
      return ADMIN_GRANTS;
    }
    if (isAuthenticated()) {
      CMFUser cmfUser = getCurrentUser();
      // Authenticated, but the principal is not a CMFUser: no authorities at all.
      if (cmfUser == null) {
        return ImmutableSet.of();
      }
      Set<GrantedAuthority> result = Sets.newHashSet();
      for (UserRole r : internalGetAllRolesAllScopes()) {
        result.addAll(AuthorityUtils.createAuthorityList(r.auth.toArray(new String[0])));
      }
      return result;
    }
    // Not authenticated: falls back to the built-in user's single admin role.
    return AuthorityUtils.createAuthorityList(Iterables.getOnlyElement(
        internalGetAllRolesAllScopes()).auth.toArray(new String[0]));
  }

  /**
   * Determines the GrantedAuthority for the logged in user for the requested scope.
   * When there isn't a user logged in, private static final variables are used to map
   * authorities.
   *
   * @param scopes Scopes of privileges to be requested
   * @return a Collection of GrantedAuthority.
   */
  private Collection<GrantedAuthority> getGrantedAuthorities(AuthScope... scopes) {
    if (AuthScopeContext.inPriviledgedMode()) {
      return ADMIN_GRANTS;
    }
    if (isAuthenticated()) {
      CMFUser cmfUser = getCurrentUser();
      if (cmfUser == null) {
        return ImmutableSet.of();
      }
      Set<GrantedAuthority> result = Sets.newHashSet();
      for (AuthScope as : scopes) {
        // The global scope is passed alongside the requested one, so global grants always apply; a
        // scope with no grants yields null and is skipped.
        ImmutableSet<GrantedAuthority> set = as.getGrantedAuthorities(cmfUser);
        if (set != null) {
          result.addAll(set);
        }
      }
      return ImmutableSet.copyOf(result);
    }
    // Unauthenticated calls get the built-in user's admin authorities, not an empty set.
    return AuthorityUtils
        .createAuthorityList(Iterables.getOnlyElement(internalGetRoles(scopes)).auth
            .toArray(new String[0]));
  }

  @Override
  public boolean isInternallyManagedUser() {
    CMFUser cmfUser = getCurrentUser();
    return cmfUser != null ? cmfUser.isInternal() : false;
  }

  @Override
  public String getUsername() {
    if (isAuthenticated()) {
      CMFUser cmfUser = getCurrentUser();
      // Authenticated with a principal that is not a CMFUser yields an empty name, not the
      // built-in user.
      return cmfUser != null ? cmfUser.getUsername() : "";
    } else {
      return CM_USER.getName();
    }
  }

  @Override
  public Set<UserRole> getRoles(AuthScope scope) {
    return internalGetRoles(AuthScope.global(), scope);
  }

  @Override
  public Set<UserRole> getUniqueRoles(AuthScope scope) {
    Set<UserRole> ret = Sets.newHashSet();
    for (UserRole candidate : getRoles(scope)) {
      boolean addCandidate = true;
      // Iterates over a copy because ret is modified inside the loop. A candidate whose
      // authorities are a subset of a kept role is dropped. A kept role that is a subset of the
      // candidate is replaced, so only roles not covered by another remain.
      for (UserRole role : ImmutableSet.copyOf(ret)) {
        Set<String> roleAuths = role.getAuthorities();
        Set<String> candidateAuths = candidate.getAuthorities();
        Set<String> intersection = Sets.intersection(roleAuths, candidateAuths);
        if (intersection.equals(candidateAuths)) {
          addCandidate = false;
          break;
        }
        if (intersection.equals(roleAuths)) {
          ret.remove(role);
        }
      }
      if (addCandidate) {
        ret.add(candidate);
      }
    }
    return ret;
  }

  @Override
  public boolean isExternal() {
    CMFUser cmfUser = getCurrentUser();
    return cmfUser != null ? cmfUser.isExternal() : false;
  }

  /**
   * Returns the current user for this request
   */
  @VisibleForTesting
  public CMFUser getCurrentUser() {
    CMFUser cmfUser = null;

    try {
      // A missing authentication throws NullPointerException here; it is swallowed and the result
      // is null.
      Object principal = getSecurityContext().getAuthentication().getPrincipal();

      if (principal instanceof CMFUser) {
        cmfUser = (CMFUser) principal;
      }
    } catch (RuntimeException ignored) {
    }

    return cmfUser;
  }

  /**
   * Retrieve the user logged into this session, or in case there is no user,
   * the CM-INTERNAL builtin user.
   */
  @Override
  public DbUser getLoggedInUser(CmfEntityManager cmfEM) {
    Authentication authentication = getSecurityContext().getAuthentication();
    if (authentication == null) {
      LOG.debug("No authentication information available for logged in user");
      return CM_USER;
    }

    String username;
    Object principal = authentication.getPrincipal();
    if (principal instanceof UserDetails) {
      username = ((UserDetails) principal).getUsername();
    } else {
      // Non-UserDetails principals, such as Spring's anonymous token string, are identified by
      // their toString value.
      username = principal.toString();
    }

    DbUser loggedInUser = cmfEM.findUserByName(username);
    if (loggedInUser == null) {
      // This should only happen if we've turned security checks off, or an anonymous
      // user performs an action. We assign a synthetic anonymous user if he is one
      if (System.getProperties().containsKey("cmf.disable.security")) {
        LOG.debug(
            "User " + username + " has not logged in. Creating clouderaTester user.");
        loggedInUser = new DbUser("clouderaTester", "passwordHash", 1L, true);
        loggedInUser.setId((long) -1);
      } else if ("anonymousUser".equals(username)) {
        loggedInUser = new DbUser(username, "passwordHash", 1L, true);
        loggedInUser.setId((long) -1);
      } else {
        // Any other unknown name is an error, so deleted or renamed users cannot act.
        throw new UsernameNotFoundException("User " + username + " not found.");
      }
    }
    return loggedInUser;
  }

  @Override
  public String getLoggedInUserIP() {
    try {
      ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder
          .currentRequestAttributes();
      if (attributes == null) {
        return null;
      }
      HttpServletRequest request = attributes.getRequest();
      if (request == null) {
        return null;
      }
      return request.getRemoteAddr();
    } catch (IllegalStateException e) {
      // If we don't have an active thread-local scope, then we can't get to the request
      // and hence the IP. Expected to happen if we are not in a request context
      return null;
    }
  }

  @Override
  public DbUser getCmUser() {
    return CM_USER;
  }

  @Override
  public String toString() {
    return isAuthenticated() ? String.format("%s ", getUsername())
        : "<unauthenticated>";
  }

  @Override
  public boolean isDeletableLastFullAdmin(Collection<DbUser> users) {
    // Requires both that the collection qualifies and that the caller holds global full-admin
    // config authority.
    return isDeletableLastFullAdminInCollection(users)
        && hasAuthority(AuthScope.global(), "AUTH_FULL_ADMIN_CONFIG");
  }

  @Override
  public void check(AuthScope scope, AuthorityAware aa) {
    Preconditions.checkNotNull(aa);
    String authority = aa.getAuthority();
    // A null authority means the action needs no permission and always passes.
    if (authority != null) {
      if (!hasAuthority(scope, authority)) {
        throw new SecurityException();
      }
    }
  }

  /**
   * This is an extracted helper function to do the isDeletableLastFullAdmin logic.
   * <ul>
   * <li>We only look at local, non-internal users
   * <li>A user who has no password login method cannot get at the host or cluster
   * via UI,
   * so they do not count as a full admin.
   * </ul>
   *
   * <ul>
   * We treat the following as deletable users:
   * <li>a single internal user (there always is). We could assume this is internal
   * user because one of the preconditions says it isn't the last user.
   * <li>there are multiple local full admins
   * <li>there are no local full admins
   * <li>there are no local user admins
   * </ul>
   *
   * @param users All the users in the system
   */
  @VisibleForTesting
  boolean isDeletableLastFullAdminInCollection(Collection<DbUser> users) {
    Set<DbUser> fullAdmins = Sets.newHashSet();
    Set<DbUser> userAdmins = Sets.newHashSet();
    for (DbUser user : users) {
      // Internal users and users without password login never count toward either set.
      if (!user.isInternal() && user.getPasswordLogin()) {
        if (user.hasRole(UserRole.ROLE_ADMIN)) {
          fullAdmins.add(user);
        }
        if (user.hasRole(UserRole.ROLE_USER_ADMIN)) {
          userAdmins.add(user);
        }
      }
    }

    // Exactly one local full admin, at least one user admin, and no user admin who is also that
    // full admin.
    return (fullAdmins.size() == 1) && !userAdmins.isEmpty()
        && Sets.intersection(userAdmins, fullAdmins).isEmpty();
  }

  /**
   * Returns the last login time (or null if unavailable) for the current
   * user of this request.
   *
   * @return The lastLoginTime
   */
  @Override
  public Instant getLastLoginTime() {
    Instant lastLoginTime = null;
    CMFUser cmfUser = getCurrentUser();

    if (cmfUser != null) {
      List<Instant> lastLogins = cmfUser.getLastNLogins();
      if (lastLogins != null && lastLogins.size() > 0) {
        // Index 0 is taken as the last login; this depends on the list being ordered most recent
        // first.
        lastLoginTime = lastLogins.get(0);
      }
    }
    return lastLoginTime;
  }

  ////////////////////////////////////////////////////////////////////////////////////////
  // Using the scope, requested authorities, privileges from AuthScopeContext.get()
  //
  // This is a convenience for most use cases to get / check authorities for cluster and
  // service permissions. This must be wrapped within a method execution scope or an
  // invocation scope. Depending on whether the scope was cluster or service, this method
  // checks for the appropriate permissions.
  //
  // For any other scope such as global etc, you will have to use the explicit scope
  // specific APIs such as
  // hasAuthority(AuthScope scope, String authority);
  // hasAnyAuthority(AuthScope scope, Set<String> authorities);
  // hasAllAuthorities(AuthScope scope, Set<String> authorities);
  // getAuthorities(AuthScope scope);

  ////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public boolean hasAuthority(String authority) {
    // Uses the scope from AuthScopeContext; it must be called within a method-execution or
    // invocation scope.
    return hasAuthority(AuthScopeContext.get(), authority);
  }

  @Override
  public boolean hasAnyAuthority(String... authorities) {
    return hasAnyAuthority(AuthScopeContext.get(), authorities);
  }

  @Override
  public boolean hasAnyAuthority(Set<String> authorities) {
    return hasAnyAuthority(AuthScopeContext.get(), authorities);
  }

  @Override
  public boolean hasAllAuthorities(Set<String> authorities) {
    return hasAllAuthorities(AuthScopeContext.get(), authorities);
  }

  @Override
  public Set<String> getAuthorities() {
    return getAuthorities(AuthScopeContext.get());
  }

  @Override
  public Set<UserRole> getRoles() {
    return getRoles(AuthScopeContext.get());
  }

  @Override
  public Set<UserRole> getUniqueRoles() {
    return getUniqueRoles(AuthScopeContext.get());
  }

  @Override
  public void check(AuthorityAware aa) throws SecurityException {
    check(AuthScopeContext.get(), aa);
  }

  /**
   * Need to be retrieved from the spring-security context
   */
  @Override
  public ImmutableMap<AuthScope, ImmutableSet<UserRole>> getUserPrivileges() {
    if (isAuthenticated()) {
      CMFUser cmfUser = getCurrentUser();
      if (cmfUser == null) {
        return ImmutableMap.of();
      }
      // Principal that is not a CMFUser: empty privileges rather than the built-in user's roles.
      return ImmutableMap.copyOf(cmfUser.getRoles());
    }
    // return internal user roles
    return ImmutableMap.of(AuthScope.global(), ImmutableSet.of(Iterables
        .getOnlyElement(CM_USER.getUserRoles()).getUserRole()));
  }

  /**
   * Aggregates roles from all scopes
   */
  private Set<UserRole> internalGetAllRolesAllScopes() {
    if (isAuthenticated()) {
      CMFUser cmfUser = getCurrentUser();
      if (cmfUser == null) {
        return ImmutableSet.of();
      }
      Set<UserRole> allRoles = Sets.newHashSet();
      for (Map.Entry<AuthScope, ImmutableSet<UserRole>> entry : cmfUser.getRoles()
          .entrySet()) {
        allRoles.addAll(entry.getValue());
      }
      return allRoles;
    }
    // return internal user roles
    Map<AuthScope, Set<UserRole>> mapRoles = Maps.newHashMap();
    Set<UserRole> allRoles = Sets.newHashSet();
    // The built-in user holds only global roles, so the result is its single admin role.
    mapRoles.put(AuthScope.global(),
        Sets.newHashSet(Iterables.getOnlyElement(CM_USER.getUserRoles()).getUserRole()));
    for (Map.Entry<AuthScope, Set<UserRole>> entry : mapRoles.entrySet()) {
      allRoles.addAll(entry.getValue());
    }
    return allRoles;
  }

  /**
   * Retrieves the current user's roles for the given AuthScopes.
   */
  private Set<UserRole> internalGetRoles(AuthScope... authScopes) {
    if (isAuthenticated()) {
      CMFUser cmfUser = getCurrentUser();
      if (cmfUser == null) {
        return ImmutableSet.of();
      }
      Set<UserRole> result = Sets.newHashSet();
      for (AuthScope as : authScopes) {
        ImmutableSet<UserRole> roles = cmfUser.getRoles().get(as);
        if (roles != null) {
          result.addAll(roles);
        }
      }
      return ImmutableSet.copyOf(result);
    }
    // return internal user roles
    return ImmutableSet.of(Iterables.getOnlyElement(CM_USER.getUserRoles())
        .getUserRole());
  }

  /**
   * Extracted out for testing purposes
   */
  @VisibleForTesting
  protected SecurityContext getSecurityContext() {
    return SecurityContextHolder.getContext();
  }

  /**
   * Convenience wrapper that invokes
   * {@link com.wellerix.server.cmf.CurrentUserManager#helperFilter(CurrentUserManager, Collection, Function, String...)}
   *
   * @param inputCol The collection of authScopeResources
   * @param authScopeFunction The function that maps each resource to its AuthScope
   * @param authorities The authorities requested
   * @param <T> Type of the AuthScope having resource
   * @return Filtered collection that has all the authorities
   */
  @Override
  public <T> ImmutableList<T> filter(Collection<? extends T> inputCol,
      Function<? super T, AuthScope> authScopeFunction, String... authorities) {
    return CurrentUserManager
        .helperFilter(this, inputCol, authScopeFunction, authorities);
  }
}
