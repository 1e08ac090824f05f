package com.wellerix.server.cmf;

import com.wellerix.cmf.AuthorityAware;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.web.cmf.AuthScope;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.Instant;

/**
 * Interface for managing the current user.
 */
public interface CurrentUserManager {
  /**
   * @return true if the current user is authenticated.
   */
  boolean isAuthenticated();

  /**
   * Check if the current user has the specified authority at the global scope.
   *
   * Authorities are checked at the API level using Spring Security.  This means
   * that API methods will normally be annotated and when validating API parameters,
   * you should verify which authorities the caller will have.
   *
   * If you need to check an authority that is not used in the annotations
   * (e.g. ROLE_CONFIG), you can do so if needed.
   *
   * @param authority looking for
   * @return true if the current user has the authority, false otherwise.
   */
  boolean hasAuthority(String authority);

  /**
   * Check if the current user has the specified authority at a specific scope.
   *
   * @param scope the scope to verify the user privileges. If {@link com.wellerix.server.web.cmf.AuthScope#EMPTY},
   *              the user privileges will be verified at the global scope.
   * @param authority The authority being verified for the given scope.
   * @return true if the current user has the authority at the specified scope, false otherwise.
   */
  boolean hasAuthority(AuthScope scope, String authority);

  /**
   * Check if the current user has any of the given authorities at the global scope.
   *
   * @param authorities to check.
   * @return true if the current user has any of the authorities.
   */
  boolean hasAnyAuthority(String... authorities);

  /**
   * Check if the current user has any of the given authorities at a specific scope.
   *
   * @param scope AuthScope for which user privileges should be checked for the authorities. If {@link com.wellerix.server.web.cmf.AuthScope#EMPTY},
   *              the user privileges will be verified at the global scope.
   * @param authorities to check.
   * @return true if the current user has any of the authorities at the specified scope.
   */
  boolean hasAnyAuthority(AuthScope scope, String... authorities);

  /**
   * Check if user has at least one of the desired authorities.  If none of desired
   * authorities are present in the user's privileges, then this method returns false.
   *
   * Semantically equivalent to any(desired) in list(desired)
   * @param desired a set of authorities
   * @return true if user privileges contain any of the desired authorities
   */
  boolean hasAnyAuthority(Set<String> desired);

  /**
   * Check if the current user has a set of authorities for the specified scope.
   *
   * @param scope The scope for which corroboration is needed to check the presence of authorities in
   *              the user privileges. {@link com.wellerix.server.web.cmf.AuthScope#EMPTY} means global scope.
   * @param authorities A set of authorities mapped with corresponding scope.
   * @return true if the user privileges contain any of the desired authorities for the specified scope.
   */
  boolean hasAnyAuthority(AuthScope scope, Set<String> authorities);

  /**
   * Check if the user has all of the given authorities.  If none of desired
   * authorities are present, then this method returns false.
   *
   * Semantically equivalent to all(desired) in list(desired)
   *
   * @param desired a set of authorities
   * @return true if user privileges contain all of the desired authorities
   */
  boolean hasAllAuthorities(Set<String> desired);

  /**
   * Check if the user has all the given authorities for the specified scope.
   * If none of desired authorities are present, then this method returns false.
   *
   * @param scope The scope for which all the authorities need to be present in the user privileges.
   * @param desired a set of authorities.
   * @return true if the user privileges contain all of the desired authorities for the specified
   * scope.
   */
  boolean hasAllAuthorities(AuthScope scope, Set<String> desired);

  /**
   * @return all authorities that the current user has, in the Global scope.
   */
  Set<String> getAuthorities();

  /**
   * @param scope AuthScope whose corresponding authorities needs to be retrieved.
   * @return all authorities that the current user has.
   */
  Set<String> getAuthorities(AuthScope scope);

  /**
   * @return true if the current user is configured in Cloudera Manager properties.
   * This is different from MGMT's concept of an internal user, in that we also
   * include the default admin user here but MGMT does not.
   */
  boolean isInternallyManagedUser();

  /**
   * @return return the current user's username or empty string if none.
   */
  String getUsername();

  /**
   * Gets all the roles assigned to a user for a specified scope.
   *
   * @param scope AuthScope whose corresponding user roles needs to be retrieved.
   *              {@link com.wellerix.server.web.cmf.AuthScope#EMPTY} means global scope.
   * @return A set of roles for the specified scope.
   */
  Set<UserRole> getRoles(AuthScope scope);

  /**
   * @return all roles assigned to the logged in user, in the Global scope. Cannot be trusted if
   * hasAuthority() returns true as it has no capability to distinguish individual scopes.
   */
  Set<UserRole> getRoles();

  /**
   * Gets all the unique roles for all the assigned scopes of an user.
   *
   * @return Unique user roles.
   */
  Set<UserRole> getUniqueRoles();

  /**
   * Gets all unique user roles for a particular scope.
   *
   * @return Unique user roles.
   */
  Set<UserRole> getUniqueRoles(AuthScope scope);

  /**
   * @return true if the current user is external based on their role. That is
   * if they only have non internal auth roles. This implies they don't have
   * any CM roles.
   */
  boolean isExternal();

  /**
   * @return the DbUser of the logged in user.
   */
  DbUser getLoggedInUser(CmfEntityManager cmfEntityManager);

  /**
   * @return the IP address of the logged in user.
   */
  String getLoggedInUserIP();

  /**
   * @return the cloudera manager attributed to the currently logged in user
   */
  DbUser getCmUser();

  /**
   * <p>
   * Determine whether a group of users is or will be empty after these users will be deleted.
   * </p>
   *
   * <p>
   * The use case is avoiding operations which will effectively leave the system without a full administrator.
   * </p>
   *
   * @param usersToDelete a collection of users that are asked to be deleted
   * @return whether the collection of users contains a full admin, and the collection is not the entirety of
   *  full admins
   */
  boolean isDeletableLastFullAdmin(Collection<DbUser> usersToDelete);

  /**
   * Check that the current user has the necessary authority to operate on the
   * target.
   *
   * @param authorityAware the target
   * @throws SecurityException if the current user does not have the needed privileges
   * @deprecated Unscoped authority checks use a scope of AuthScope.EMPTY; please consider a scoped authority - prefer check(scope, authorityAware).
   */
  @Deprecated
  void check(AuthorityAware authorityAware) throws SecurityException;

  /**
   * Check that the current user has the necessary authority at the given scope to operate on the target.
   *
   * @param scope the scope we are checking on
   * @param authorityAware the target
   * @throws SecurityException if the current user does not have the needed privileges
   */
  void check(AuthScope scope, AuthorityAware authorityAware) throws SecurityException;

  /**
   * @return the last login time.
   */
  Instant getLastLoginTime();

  /**
   *  Scalably filters a collection based on a scoped  filter description.
   *  <p>
   *  The scalability increases more when there are many restricted elements (but not a majority of them) and only
   *  a relatively small number of authorities to be checked.</p>
   * @param inputCol an input collection of scopeable objects
   * @param authScopeFunction a function that can produce scope from a scopeable object
   * @param authorities the authorities to check on
   * @param <T> the class of scopeable objects
   * @return a list containing the objects for which all the authorities are valid, checked on their corresponding scopes.
   */
  <T> ImmutableList<T> filter(final Collection<? extends T> inputCol, final Function<? super T, AuthScope> authScopeFunction, String... authorities);


  /**
   * Keeps an element only if the user has every given authority at that element's own scope. An
   * empty authority list makes the result depend on how hasAllAuthorities treats an empty set.
   * Input order is kept, and a null element or scope is passed straight to the function and the
   * check.
   */
  @VisibleForTesting
  static <T> ImmutableList<T> helperFilter(final CurrentUserManager userManager, final Collection<? extends T> inputCol, final Function<? super T, AuthScope> authScopeFunction,
                                           String... authorities) {
    // Duplicates in the varargs collapse. The same set is reused for every element.
    final HashSet<String> authSet = Sets.newHashSet(authorities);
    final ImmutableList.Builder<T> builder = ImmutableList.builder();
    for (T t : inputCol) {
      final AuthScope authScope = authScopeFunction.apply(t);
      if (userManager.hasAllAuthorities(authScope, authSet)) {
        builder.add(t);
      }
    }
    return builder.build();
  }

  /**
   *
   * @param authorities set of authorities that will be intersected with the ones for
   *                    current user, on any scope.
   * @return whether the current user has any of the authorities given in the given set, on any scope.
   */
  boolean hasAuthoritiesAnyScope(final Set<String> authorities);


  /**
   * Maps each scope to the user roles held at that scope.
   */
  ImmutableMap<AuthScope, ImmutableSet<UserRole>> getUserPrivileges();

}
