package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbAuthScope;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.python.google.common.collect.ImmutableList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * A spring-security user details service for CMF.
 */
public class CMFUserDetailsService implements UserDetailsService {

  /**
   * Upper bound on how many successful authentication audits getLastNLogins returns; passed to the
   * audit query as its limit.
   */
  private static final int numLastLoginsReturned = 2;

  private final EntityManagerFactory emf;
  private final OperationsManager om;
  private final FeatureManager fm;
  private static Logger LOG = LoggerFactory.getLogger(CMFUserDetailsService.class);

  @Autowired
  public CMFUserDetailsService(EntityManagerFactory emf,
          OperationsManager om, FeatureManager fm) {
    this.emf = emf;
    this.om = om;
    this.fm = fm;
  }

  /**
   * Spring Framework User with some extra fields for holding internal things.
   */
  public static class CMFUser implements UserDetails {
    private static final long serialVersionUID = -6419034373518116930L;

    // User values
    long salt;
    boolean isExternal;
    boolean isInternal;

    // User values that are Scoped
    Map<AuthScope, ImmutableSet<UserRole>> scopedRoles;
    Map<AuthScope, ImmutableSet<GrantedAuthority>> scopedAuthorities;

    // Last N logins, in the last 90 days
    List<Instant> lastLogins;

    private User springFrameworkUser;

    public CMFUser(Builder builder) {
      // The wrapped Spring User gets only the global-scope authorities; the setters always put a
      // global entry, so this set is never null unless the map was set by other means.
      springFrameworkUser = new User(builder.username, builder.passwordHash,
          builder.enabled, builder.accountNonExpired,
          builder.credentialsNonExpired, builder.accountNonLocked,
          builder.authorities.get(AuthScope.global()));
      salt = builder.salt;
      isExternal = builder.isExternal;
      isInternal = builder.isInternal;
      // Builder maps are assigned, not copied; after setRoles/setAuthorities they are
      // ImmutableMaps.
      scopedRoles = builder.roles;
      scopedAuthorities = builder.authorities;
      lastLogins = builder.lastLogins;
    }

    public boolean isExternal() {
      return isExternal;
    }

    public boolean isInternal() {
      return isInternal;
    }

    public Map<AuthScope, ImmutableSet<UserRole>> getRoles() {
      return scopedRoles;
    }

    public Map<AuthScope, ImmutableSet<GrantedAuthority>> getScopedAuthorities() {
      return scopedAuthorities;
    }

    public long getSalt() {
      return salt;
    }

    public List<Instant> getLastNLogins() {
      return lastLogins;
    }

    @Override
    public boolean equals(Object obj) {
      // Identity equality from Object, not the wrapped Spring User's username-based equals; two
      // loads of the same user are not equal.
      return super.equals(obj);
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }

    /**
     * Get the granted authorities at the requested scope. Includes global
     * authorities.
     */
    @Override
    public Collection<GrantedAuthority> getAuthorities() {
      // Authorities depend on the scope in AuthScopeContext at call time, so the same CMFUser can
      // answer differently per request. Global grants are always added; the set removes duplicates
      // when the context scope is itself global.
      return ImmutableSet.<GrantedAuthority>builder()
              .addAll(internalGetScopedGrants(AuthScopeContext.get()))
              .addAll(internalGetScopedGrants(AuthScope.global())).build();
    }

    @Override
    public String getPassword() {
      return springFrameworkUser.getPassword();
    }

    @Override
    public String getUsername() {
      return springFrameworkUser.getUsername();
    }

    @Override
    public boolean isAccountNonExpired() {
      return springFrameworkUser.isAccountNonExpired();
    }

    @Override
    public boolean isAccountNonLocked() {
      return springFrameworkUser.isAccountNonLocked();
    }

    @Override
    public boolean isCredentialsNonExpired() {
      return springFrameworkUser.isCredentialsNonExpired();
    }

    @Override
    public boolean isEnabled() {
      return springFrameworkUser.isEnabled();
    }

    /**
     * Default constructor for a CMFUser Builder.
     */
    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * Safely returns the grants at the requested scope.
     */
    private Collection<GrantedAuthority> internalGetScopedGrants(AuthScope scope) {
      // Missing scope yields an empty list rather than null, so callers can addAll without a
      // check.
      ImmutableSet<GrantedAuthority> scoped = scopedAuthorities.get(scope);
      return scoped == null ? Collections.<GrantedAuthority> emptyList() : scoped;
    }

    /**
     * Builder for a CMFUser.
     */
    public static class Builder {
      private String username = "";
      private String passwordHash = "";
      private boolean enabled = true;
      private boolean accountNonExpired = true;
      private boolean credentialsNonExpired = true;
      private boolean accountNonLocked = true;
      private Map<AuthScope, ImmutableSet<GrantedAuthority>> authorities = ImmutableMap.of();
      /**
       * -1 marks a salt that was never set.
       */
      private long salt = -1;
      private boolean isExternal = false;
      private boolean isInternal = false;
      private Map<AuthScope, ImmutableSet<UserRole>> roles = ImmutableMap.of();
      private List<Instant> lastLogins = ImmutableList.of();

      // Only visible to CMFUser instances.
      private Builder() {
      }

      /**
       * Set the username in the CMF User builder.
       */
      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      /**
       * Set the password hash of the user in the CMF User Builder.
       */
      public Builder setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
        return this;
      }

      /**
       * Set whether this user is enabled in the CMF User Builder.
       */
      public Builder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
      }

      /**
       * Set whether this user account has expired in the CMF User Builder.
       */
      public Builder setAccountNonExpired(boolean accountNonExpired) {
        this.accountNonExpired = accountNonExpired;
        return this;
      }

      /**
       * Set whether the credentials have expired in the CMF User Builder.
       */
      public Builder setCredentialsNonExpired(boolean credentialsNonExpired) {
        this.credentialsNonExpired = credentialsNonExpired;
        return this;
      }

      /**
       * Set whether this account is locked in the CMF User Builder.
       */
      public Builder setAccountNonLocked(boolean accountNonLocked) {
        this.accountNonLocked = accountNonLocked;
        return this;
      }

      /**
       * Set the Granted Authorities of this user (a list of strings specifying
       * a role) in the CMF User Builder.
       */
      public Builder setAuthorities(
          Map<AuthScope, ? extends Collection<GrantedAuthority>> authorities) {

        Map<AuthScope, ImmutableSet<GrantedAuthority>> map = Maps.newHashMap();
        // A global entry is always present, even if the input lacks one, so CMFUser's constructor
        // never hands a null authority set to the Spring User. An input global entry overwrites
        // this empty one.
        map.put(AuthScope.global(), ImmutableSet.<GrantedAuthority>of());

        for (Map.Entry<AuthScope, ? extends Collection<GrantedAuthority>> e : authorities.entrySet()) {
          // Null collections are skipped; the scope then simply has no entry (or the empty default
          // for global).
          if (e.getValue() == null) {
            continue;
          }

          map.put(e.getKey(), ImmutableSet.copyOf(e.getValue()));
        }

        this.authorities = ImmutableMap.copyOf(map);
        return this;
      }

      /**
       * Set the salt of the user in the CMF User Builder.
       */
      public Builder setSalt(long salt) {
        this.salt = salt;
        return this;
      }

      /**
       * Set whether this user was authenticated externally or not in the CMF
       * User Builder.
       */
      public Builder setIsExternal(boolean isExternal) {
        this.isExternal = isExternal;
        return this;
      }

      /**
       * Set whether this user is internal or not in the CMF User Builder.
       */
      public Builder setIsInternal(boolean isInternal) {
        this.isInternal = isInternal;
        return this;
      }

      /**
       * Set roles for the user in the CMF User Builder.
       */
      public Builder setRoles(Map<AuthScope, ? extends Collection<UserRole>> roles) {
        Map<AuthScope, ImmutableSet<UserRole>> map = Maps.newHashMap();
        // Same rule as setAuthorities: global always present, null values skipped, result
        // immutable.
        map.put(AuthScope.global(), ImmutableSet.<UserRole>of());

        for (Map.Entry<AuthScope, ? extends Collection<UserRole>> e : roles.entrySet()) {
          if (e.getValue() == null) {
            continue;
          }

          map.put(e.getKey(), ImmutableSet.copyOf(e.getValue()));
        }

        this.roles = ImmutableMap.copyOf(map);
        return this;
      }

      /**
       * Set the last login times for the CMF User Builder.
       */
      public Builder setLastNLogins(List<Instant> lastLogins) {
        // Stored as given, without a copy.
        this.lastLogins = lastLogins;
        return this;
      }

      /**
       * Build the CMF User.
       */
      public CMFUser build() {
        return new CMFUser(this);
      }
    }
  }

  /**
   * Add the given role to the currently logged in user and return the
   * resulting CMFUser.
   */
  public UserDetails addRoleToCurrentUser(CmfEntityManager cmfEM,
      DbAuthRole role) throws UsernameNotFoundException, DataAccessException {
    DbUser user = CurrentUser.getLoggedInUser(cmfEM);
    if (user == null) {
      throw new UsernameNotFoundException("User not found");
    }
    String pwHash = user.getPasswordHash();
    long pwSalt = user.getPasswordSalt();
    boolean isExternal = !user.getPasswordLogin();
    boolean isInternal = user.isInternal();

    // Get existing roles:
    ImmutableMap<AuthScope, ImmutableSet<UserRole>> previousRoles = CurrentUser.getUserPrivileges();
    // A mutable copy of the current privileges; putAll below replaces, not merges, the role set
    // for any scope the new role also covers. For example, a user with {cluster A: [X]} given a
    // role yielding {cluster A: [Y]} ends with {cluster A: [Y]}.
    Map<AuthScope, Set<UserRole>> roles = Maps.newHashMap(previousRoles);
    // Add the scoped roles of the new role
    roles.putAll(getRoles(ImmutableSet.of(role)));
    // Assign the user to the role
    role.addUser(user);

    LOG.info(String.format(
        "Promoting cluster creator user %s to granular cluster admin.",
        user.getName()));
    UserDetails ret = CMFUser
        .newBuilder()
        .setUsername(user.getName())
        .setPasswordHash(pwHash)
        .setAuthorities(getAuthorities(roles))
        .setSalt(pwSalt)
        .setIsExternal(isExternal)
        .setIsInternal(isInternal)
        .setRoles(roles)
        // Last logins are not fetched again here; an empty list is passed.
        .setLastNLogins(Lists.<Instant>newArrayList()).build();
    return ret;
  }

  // Implementation for UserDetailsService.loadUserByUsername
  @Override
  public UserDetails loadUserByUsername(String username)
      throws UsernameNotFoundException, DataAccessException {
    // Make sure we create the first user.
    checkCreateFirstUser(username);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // Read-only transaction.
      cmfEM.beginForRollbackAndReadonly();
      DbUser loggedInUser = cmfEM.findUserByName(username);
      if (loggedInUser == null) {
        throw new UsernameNotFoundException("User " + username + " not found");
      }

      // User details.
      String pwHash = loggedInUser.getPasswordHash();
      long pwSalt = loggedInUser.getPasswordSalt();
      // If authenticated with real password, then assume this user is not
      // externally authenticated
      boolean isExternal = !loggedInUser.getPasswordLogin();
      boolean isInternal = loggedInUser.isInternal();

      // If the user has neither the admin nor the basic user role, make sure
      // every assigned role's feature is available.
      if (!loggedInUser.hasRole(UserRole.ROLE_ADMIN)
          && !loggedInUser.hasRole(UserRole.ROLE_USER)) {
        for (DbAuthRole role : loggedInUser.getImmutableAuthRole()) {
          if (!fm
              .hasFeature(UserRole.valueOf(role.getEffectiveUserRoleName())
                  .getFeature())) {
            String msg = I18n
                .t("message.requireBasicUserRoleUpgradeOrRoleChange");
            LOG.warn(msg);
            throw new AuthenticationServiceException(msg);
          }
        }
      }

      // Fetch last N logins for the user, if this feature is enabled
      List<Instant> lastLogins = ImmutableList.of();
      // Internal users never get last-login data, and the audit query is skipped entirely when the
      // setting is off.
      if (!isInternal && isLastLoginEnabled(cmfEM)) {
        lastLogins = getLastNLogins(loggedInUser, cmfEM);
      }

      // Convert from CMF User roles to Spring security roles
      Map<AuthScope, Set<UserRole>> roles = getRoles(loggedInUser);
      UserDetails ret = CMFUser
          .newBuilder()
          .setUsername(username)
          .setPasswordHash(pwHash)
          .setAuthorities(getAuthorities(roles))
          .setSalt(pwSalt)
          .setIsExternal(isExternal)
          .setIsInternal(isInternal)
          .setRoles(roles)
          .setLastNLogins(lastLogins).build();
      return ret;
    } finally {
      // Closed on every path, including the exceptions thrown above; the read-only transaction is
      // never committed.
      cmfEM.close();
    }
  }

  @VisibleForTesting
  void checkCreateFirstUser(final String username) {
    internalCheckCreateFirstUser(username, true);
  }

  /** Helper that checks to see if the first user ("admin") needs to be created.
   *
   *  @param username The username to compare against "admin", or attempt to create as "admin".
   *  @param retry Whether to retry the process once; this is used to deal with the special
   *         case where we've entered this method concurrently from multiple threads and we
   *         end up here having thought that there were zero users, yet during this call it
   *         really ended up having more than zero. A ConstraintViolationException in the
   *         cause chain triggers the retry.
   */
  private void internalCheckCreateFirstUser(final String username, final boolean retry) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      // Creation only happens when the user table is empty; otherwise this just commits an empty
      // transaction.
      if (cmfEM.isUsersEmpty()) {
        // With no users yet, any name other than "admin" is refused, so the first login must be
        // "admin".
        if (!username.equals("admin")) {
          throw new UsernameNotFoundException("First user should be admin");
        }

        // Password by default is the username.
        LOG.info("First user 'admin' logging in.");
        DbUser first;
        DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
        String passwordHash = ScmHandler.getScmConfigValue(ScmParams.PASSWORD_HASH,
            provider);
        Long passwordSalt = ScmHandler.getScmConfigValue(
            ScmParams.PASSWORD_SALT, provider);

        // Use the password hash and salt from the SCM config if both are set.
        if (passwordHash != null && passwordSalt != null) {
          // The trailing true is passed only on this path, where a configured hash and salt are
          // used; otherwise the password is set equal to the username.
          first = om.addUser(cmfEM, username, passwordHash, passwordSalt, true);
        } else {
          first = om.addUser(cmfEM, username, username);
        }
        om.assignUserRoles(cmfEM, first, ImmutableSet.of(UserRole.ROLE_ADMIN));
      }
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      // On the first pass, a DB constraint violation in the Throwable list
      // indicates that another thread created the first user concurrently.
      if (retry) {
        // Retries at most once: the recursive call passes false, so a second constraint violation
        // is rethrown.
        for (Throwable cause : ExceptionUtils.getThrowableList(e)) {
          if (cause instanceof ConstraintViolationException) {
            // Closed and nulled before recursing so the finally block does not close it a second
            // time.
            cmfEM.close();
            cmfEM = null;
            internalCheckCreateFirstUser(username, false);
            return;
          }
        }
      }
      throw e;

    } finally {
      // The finally block here is convenient considering the possibility
      // of calling the method recursively from the catch block above.
      if (cmfEM != null) {
        cmfEM.close();
      }
    }
  }

  /**
   * Given a user, build a map from AuthScopes to all the roles the user has for
   * that scope.
   */
  protected static Map<AuthScope, Set<UserRole>> getRoles(DbUser user) {
    return getRoles(user.getImmutableAuthRole());
  }

  /**
   * Given a set of roles, build a map from AuthScopes to all the roles the
   * given roles have for that scope.
   */
  @SuppressWarnings("unchecked")
  public static Map<AuthScope, Set<UserRole>> getRoles(Set<DbAuthRole> roles) {
    HashMultimap<AuthScope, UserRole> map = HashMultimap.create();

    for (DbAuthRole role : roles) {
      // Global roles map to the global scope regardless of any scopes they carry.
      if (role.isGlobal()) {
        UserRole userRole = UserRole.valueOf(role.getEffectiveUserRoleName());
        map.put(AuthScope.global(), userRole);
      } else {
        for (DbAuthScope as : role.getScopes()) {
          UserRole userRole = UserRole.valueOf(role.getEffectiveUserRoleName());

          // A scope without a cluster is treated as global.
          if (as.getCluster() == null) {
            map.put(AuthScope.global(), userRole);
          } else {
            map.put(AuthScope.cluster(as.getCluster().getName()), userRole);
          }
        }
      }
    }

    // asMap gives a live view whose values are Sets at runtime; the double cast only changes the
    // generic type. Scopes with no roles never appear as keys.
    return (Map<AuthScope, Set<UserRole>>) (Map<?, ?>) map.asMap();
  }

  /**
   * Simple utility method to unbox Roles to Authorities.
   */
  protected static Map<AuthScope, ? extends Collection<GrantedAuthority>> getAuthorities(
      Map<AuthScope, Set<UserRole>> roles) {
    HashMultimap<AuthScope, GrantedAuthority> auths = HashMultimap.create();

    for (Map.Entry<AuthScope, Set<UserRole>> e : roles.entrySet()) {
      for (UserRole ur : e.getValue()) {
        // Each role's auth strings become authorities; roles sharing an authority in one scope
        // yield it once.
        auths.putAll(e.getKey(), createAuthoritySet(ur.auth));
      }
    }

    return auths.asMap();
  }

  /**
   * Fetch last N logins for user within the last 90 days.
   */
  public static List<Instant> getLastNLogins(DbUser user, CmfEntityManager cmfEM) {
    DbAuditDao auditDao = cmfEM.getAuditDao();
    // Only allowed AUTHENTICATION audits from the last 90 days, capped at numLastLoginsReturned;
    // the order is whatever getAudits returns.
    List<DbAudit> auditResults = auditDao
        .getAudits(DbAuditDao.AuditParams
            .builder()
            .setUser(user)
            .setAuditType(Enums.AuditType.AUTHENTICATION)
            .setAllowed(true)
            .setLimit(numLastLoginsReturned)
            .setStartTime(
                new Instant().minus(Duration.standardDays(90)).getMillis())
            .build());
    // We need to get only the login time/date list
    List<Instant> lastLogins = Lists.newArrayList();
    for (DbAudit a : auditResults) {
      lastLogins.add(a.getCreatedInstant());
    }
    return lastLogins;
  }

  public static boolean isAuthorized(Collection<? extends GrantedAuthority> auths) {
    // True only if the plain "ROLE_USER" authority string is present; admin or scoped authorities
    // alone do not count.
    return isAuthorized(AuthorityUtils.authorityListToSet(auths));
  }

  private static boolean isAuthorized(Set<String> auths) {
    for (String auth : auths) {
      if ("ROLE_USER".equals(auth)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Simple utility method to unbox Set<String> to Set<GrantedAuthority>.
   */
  @VisibleForTesting
  public static Set<GrantedAuthority> createAuthoritySet(
      Iterable<String> authorities) {
    ImmutableSet.Builder<GrantedAuthority> builder = ImmutableSet.builder();

    for (String authority : authorities) {
      builder.add(new SimpleGrantedAuthority(authority));
    }

    return builder.build();
  }

  // Check whether enabling or disabling last login time/date display
  private boolean isLastLoginEnabled(CmfEntityManager cmfEM) {
    DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
    // Unboxed to boolean, so a null config value would throw NullPointerException.
    return ScmHandler.getScmConfigValue(ScmParams.ENABLED_LAST_LOGIN, provider);
  }

}
