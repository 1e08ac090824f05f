package com.wellerix.server.web.common;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AuthScope;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.joda.time.Instant;

/**
 * Helper class for getting information about the user who logged in.
 */
public class CurrentUser {
   // Volatile is needed for safe publication of the lazily cached manager.
  private static volatile CurrentUserManager userManager;

  /**
   * Returns whether the user has a global authority.
   */
  public static boolean hasGlobalAuthority(String authority) {
    CurrentUserManager m = getCurrentUserManager();
    return m.hasAuthority(AuthScope.global(), authority);
  }

  /**
   * Returns whether the user has a particular authority.
   */
  public static boolean hasAuthority(String authority) {
    CurrentUserManager m = getCurrentUserManager();
    return m.hasAuthority(authority);
  }

  /**
   * Returns whether the user has an authority in the given cluster's auth
   * scope.
   */
  public static boolean hasAuthorityForCluster(DbCluster cluster,
      String authority) {
    Preconditions.checkNotNull(cluster);
    return hasAuthorityWithScope(Authorizer.getClusterAuthScope(cluster),
        authority);
  }

  /**
   * Returns whether the user has an authority in the given service's auth
   * scope.
   */
  public static boolean hasAuthorityForService(DbService service,
      String authority) {
    Preconditions.checkNotNull(service);
    return hasAuthorityWithScope(Authorizer.getServiceAuthScope(service),
        authority);
  }

  /**
   * Returns whether the user has an authority in the auth scope of the given
   * role's service.
   */
  public static boolean hasAuthorityForRole(DbRole role,
      String authority) {
    Preconditions.checkNotNull(role);
    return hasAuthorityWithScope(Authorizer.getServiceAuthScope(role.getService()),
        authority);
  }

  /**
   * Returns whether the user has an authority in the auth scope of the given
   * host's cluster.
   */
  public static boolean hasAuthorityForHost(DbHost host,
      String authority) {
    Preconditions.checkNotNull(host);
    return hasAuthorityWithScope(Authorizer.getClusterAuthScope(host.getCluster()),
        authority);
  }

  /**
   * Returns whether the user has a particular authority within a specific
   * auth scope.
   */
  public static boolean hasAuthorityWithScope(AuthScope scope,
      String authority) {
    CurrentUserManager m = getCurrentUserManager();
    return m.hasAuthority(scope, authority);
  }

  /**
   * Returns whether the user has a particular authority for the named cluster,
   * or globally if no cluster name is given.
   */
  public static boolean hasAuthorityForClusterWithName(String clusterName,
      String authority) {
    CurrentUserManager m = getCurrentUserManager();
    if (clusterName != null) {
      return m.hasAuthority(AuthScope.cluster(clusterName), authority);
    }
    else {
      return m.hasAuthority(AuthScope.global(), authority);
    }
  }

  /**
   * Returns whether the user has any of a set of authorities globally.
   */
  public static boolean hasAnyGlobalAuthority(Set<String> authorities) {
    return hasAnyAuthorityWithScope(AuthScope.global(), authorities);
  }

  /**
   * Use hasAnyGlobalAuthority(...) to check global authorities
   *
   * Returns whether the user has any of a set of authorities.
   */
  public static boolean hasAnyAuthority(Set<String> authorities) {
    CurrentUserManager m = getCurrentUserManager();
    return m.hasAnyAuthority(authorities);
  }

  /**
   * Returns whether the user has any of a set of authorities in the given
   * cluster's auth scope.
   */
  public static boolean hasAnyAuthorityForCluster(DbCluster cluster,
      Set<String> authorities) {
    Preconditions.checkNotNull(cluster);
    return hasAnyAuthorityWithScope(Authorizer.getClusterAuthScope(cluster),
        authorities);
  }

  /**
   * Returns whether the user has any of a set of authorities in the given
   * service's auth scope.
   */
  public static boolean hasAnyAuthorityForService(DbService service,
      Set<String> authorities) {
    Preconditions.checkNotNull(service);
    return hasAnyAuthorityWithScope(Authorizer.getServiceAuthScope(service),
        authorities);
  }

  /**
   * Returns whether the user has any of a set of authorities within a specific
   * auth scope.
   */
  private static boolean hasAnyAuthorityWithScope(AuthScope scope,
      Set<String> authorities) {
    CurrentUserManager m = getCurrentUserManager();
    return m.hasAnyAuthority(scope, authorities);
  }

  /**
   * Returns whether the user has all of a set of authorities.
   */
  public static boolean hasAllAuthorities(Set<String> authorities) {
    CurrentUserManager m = getCurrentUserManager();
    return m.hasAllAuthorities(authorities);
  }

  /**
   * Returns whether the user has all of a set of authorities in the given
   * service's auth scope.
   */
  public static boolean hasAllAuthoritiesForService(DbService service,
      Set<String> authorities) {
    Preconditions.checkNotNull(service);
    CurrentUserManager m = getCurrentUserManager();
    return m.hasAllAuthorities(Authorizer.getServiceAuthScope(service), authorities);
  }

  /**
   * Whether the logged-in user holds the global admin role.
   */
  public static boolean isAdmin() {
    return hasGlobalAuthority("ROLE_ADMIN");
  }

  /**
   * Return the name of the user who logged in.
   */
  public static String getUsername() {
    CurrentUserManager m = getCurrentUserManager();
    return m.getUsername();
  }

  /**
   * Return the roles that the user has. For a way to get the roles in
   * an authorization context, see getUniqueRoles(AuthScope).
   */
  public static Set<UserRole> getRoles() {
    CurrentUserManager m = getCurrentUserManager();
    return m.getRoles();
  }

  /**
   * Returns the "unique" roles that the user has. To get the roles within
   * a specific scope, see getUniqueRoles(AuthScope).
   */
  public static Set<UserRole> getUniqueRoles() {
    CurrentUserManager m = getCurrentUserManager();
    return m.getUniqueRoles();
  }

  /**
   * Returns the "unique" roles that the user has in the provided scope.
   */
  public static Set<UserRole> getUniqueRoles(AuthScope scope) {
    CurrentUserManager m = getCurrentUserManager();
    return m.getUniqueRoles(scope);
  }

  /**
   * Get all of the privileges the user has indexed by the scope of those
   * privileges.
   */
  public static ImmutableMap<AuthScope, ImmutableSet<UserRole>>
  getUserPrivileges() {
    CurrentUserManager m = getCurrentUserManager();
    return m.getUserPrivileges();
  }

  /**
   * Returns whether the current logged in user was externally managed.
   */
  public static boolean isExternal() {
    CurrentUserManager m = getCurrentUserManager();
    return m.isExternal();
  }

  /**
   * Gets the logged in user from the DB.
   */
  public static DbUser getLoggedInUser(CmfEntityManager cmfEM) {
    CurrentUserManager m = getCurrentUserManager();
    return m.getLoggedInUser(cmfEM);
  }

  /**
   * Returns last login time of current user.
   */
  public static Instant getLastLoginTime() {
    CurrentUserManager m = getCurrentUserManager();
    return m.getLastLoginTime();
  }

  /**
   * Clears cached values in static variables. Generally used while testing.
   */
  @VisibleForTesting
  public static void clearCache() {
    userManager = null;
  }

  /**
   * Returns the cached user manager, looking it up on first use.
   */
  private static CurrentUserManager getCurrentUserManager() {
    CurrentUserManager result = userManager;
    if (result == null) {
      result = AppContext.getBeanByClass(CurrentUserManager.class);
      userManager = result;
    }
    return result;
  }
}
