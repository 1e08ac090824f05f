package com.wellerix.server.cmf.components;

import com.wellerix.cmf.AuthorityAware;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.DbUserRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.CurrentUser;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.Instant;

/**
 * Responsible for returning information about the currently logged in user.
 */
public class CurrentUserManagerMock implements CurrentUserManager {

  /**
   * Mutable test state; reset() restores an authenticated admin named "test".
   */
  private String username;
  private UserRole role;
  private boolean authenticated;

  public CurrentUserManagerMock() {
    reset();
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setUserRole(UserRole role) {
    this.role = role;
  }

  public void setAuthenticated(boolean authenticated) {
    this.authenticated = authenticated;
  }

  public void reset() {
    this.username = "test";
    this.role = UserRole.ROLE_ADMIN;
    this.authenticated = true;
    // Clears cached user data so a previous test's user does not leak into the next.
    CurrentUser.clearCache();
  }

  /**
   * Whether the user is authenticated.
   */
  public boolean isAuthenticated() {
    return authenticated;
  }

  /**
   * Returns whether the user has the specified authority.
   */
  @Override
  public boolean hasAuthority(String authority) {
    // Authority checks depend only on the single configured role; scope arguments in the overloads
    // below are ignored.
    return role.getAuthorities().contains(authority);
  }

  /**
   * Returns whether the user has any of the specified authorities.
   */
  public boolean hasAnyAuthority(String... authorities) {
    return hasAnyAuthority(ImmutableSet.copyOf(authorities));
  }

  /**
   * Returns whether the user has any of the specified authorities.
   */
  @Override
  public boolean hasAnyAuthority(Set<String> authorities) {
    // An empty authorities set always yields false.
    return !Sets.intersection(role.getAuthorities(), authorities).isEmpty();
  }

  /**
   * Returns whether the user has all of the specified authorities.
   */
  public boolean hasAllAuthorities(Set<String> authorities) {
    // An empty authorities set always yields true.
    return role.getAuthorities().containsAll(authorities);
  }

  /**
   *
   * @return true if the user is an internally managed user with full permissions
   */
  @Override
  public boolean isInternallyManagedUser() {
    // Internal status depends only on the username prefix, not on the role.
    return username.startsWith("__cloudera_internal_user__");
  }

  /**
   * Returns the username of the currently logged in user.
   */
  @Override
  public String getUsername() {
    return username;
  }

  /**
   * Returns the roles that the user can perform. This is the union of the
   * privileges in each role.
   */
  public Set<UserRole> getRoles() {
    return ImmutableSet.of(role);
  }

  /**
   * Returns the roles that the user can perform. This is the union of the
   * privileges in each role.
   */
  public Set<UserRole> getUniqueRoles() {
    return ImmutableSet.of(role);
  }

  /**
   * Is the user an external user.
   */
  public boolean isExternal() {
    return false;
  }

  /**
   * Returns the logged in user.
   */
  public DbUser getLoggedInUser(CmfEntityManager cmfEM) {
    // Builds a new unsaved user on each call, with id -1 and the current role as its single user
    // role; cmfEM is not used.
    DbUser user = new DbUser(username, "deadbeef", Long.valueOf(-1));
    user.getUserRoles().add(new DbUserRole(user, role));
    user.setId(-1L);
    return user;
  }

  /**
   * Get the logged in user's IP address.
   */
  public String getLoggedInUserIP() {
    return "127.0.0.1";
  }

  /**
   * Returns the CM user.
   */
  public DbUser getCmUser() {
    // Delegates to a fresh CurrentUserManagerImpl, so this result does not follow the mock's
    // state.
    return new CurrentUserManagerImpl().getCmUser();
  }

  /**
   * Returns the authorities associated with the currently logged in user.
   */
  public Set<String> getAuthorities() {
    return role.getAuthorities();
  }

  /**
   * Returns if the logged in user is the last full admin in the set
   *
   * @param users the set of db users
   * @return true if user is the last full admin in the set
   */
  public boolean isDeletableLastFullAdmin(Collection<DbUser> users) {
    // Both the collection check and full-admin config authority are required.
    return new CurrentUserManagerImpl().isDeletableLastFullAdminInCollection(users)
        && hasAuthority("AUTH_FULL_ADMIN_CONFIG");
  }

  /**
   * Checks whether the user has the authorities associated with an
   * {@link AuthorityAware}.
   *
   * @throws SecurityException if the user does not have the authorities.
   */
  public void check(AuthorityAware aa) {
    Preconditions.checkNotNull(aa);
    String authority = aa.getAuthority();
    // A null authority means no restriction, so the check passes.
    if (authority != null && !hasAuthority(authority)) {
      throw new SecurityException();
    }
  }

  public Instant getLastLoginTime() {
    return new Instant();
  }

  @Override
  public boolean hasAuthority(AuthScope scope, String authority) {
    return hasAuthority(authority);
  }

  public boolean hasAnyAuthority(AuthScope scope, String... authorities) {
    return hasAnyAuthority(authorities);
  }

  @Override
  public boolean hasAnyAuthority(AuthScope scope, Set<String> authorities) {
    return hasAnyAuthority(authorities);
  }

  @Override
  public boolean hasAllAuthorities(AuthScope scope, Set<String> authorities) {
    return hasAllAuthorities(authorities);
  }

  public Set<String> getAuthorities(AuthScope scope) {
    return getAuthorities();
  }

  public Set<UserRole> getRoles(AuthScope scope) {
    return getRoles();
  }

  public Set<UserRole> getUniqueRoles(AuthScope scope) {
    return getUniqueRoles();
  }

  public void check(AuthScope scope, AuthorityAware authorityAware) throws SecurityException {
    check(authorityAware);
  }

  @Override
  public <T> ImmutableList<T> filter(Collection<? extends T> inputCol,
      Function<? super T, AuthScope> authScopeFunction,
      String... authorities) {
    HashSet<String> authSet = Sets.newHashSet(authorities);
    ImmutableList.Builder<T> builder = ImmutableList.builder();
    for (T t : inputCol) {
      // The scope from authScopeFunction is ignored, so an item is kept only when the role has
      // every given authority; no authorities keeps all items.
      if (hasAllAuthorities(authScopeFunction.apply(t), authSet)) {
        builder.add(t);
      }
    }
    return builder.build();
  }


  public boolean hasAuthoritiesAnyScope(Set<String> authorities) {
    return hasAllAuthorities(authorities);
  }

  public ImmutableMap<AuthScope, ImmutableSet<UserRole>> getUserPrivileges() {
    // All privileges are reported under the global scope.
    return ImmutableMap.of(AuthScope.global(), ImmutableSet.of(role));
  }
}
