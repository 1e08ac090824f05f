/*
 * Holds one login account: its name, password hash and salt, login mode, and its user roles,
 * settings and auth roles. Equality and hashing use the name alone, so two instances with the same
 * name count as one in any set. Settings are linked both ways: addUserSetting points the setting
 * at this user and removeUserSetting or clearUserSettings point it back to null, always in an
 * order that keeps the settings set consistent, because a setting's hash depends on its user.
 * hasRole looks at both direct user roles and auth roles, while isAdmin scans only the direct
 * ones.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.user.UserRole;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class DbUser implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String name;
  private String passwordHash;
  private Long passwordSalt;
  /**
   * May be null; isExternalUser treats null like true, so only an explicit false marks the user as
   * external.
   */
  private Boolean passwordLogin;
  /**
   * The password in plain text, known only in the session that set it; it is not stored.
   */
  @JsonIgnore
  private transient String rawPassword;
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbUserRole> userRoles = Sets.newHashSet();
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbUserSetting> userSettings = Sets.newHashSet();
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbAuthRole> authRoles = Sets.newHashSet();

  public final static String ADMIN_USER = "admin";

  /**
   * Prefix for the actual name of {@link DbUser} entries that are used
   * internally.
   */
  @VisibleForTesting
  public static final String INTERNAL_USER_PREFIX = "__cloudera_internal_user__";

  DbUser() {
  }

  /**
   * Users made with this constructor sign in with a password.
   */
  public DbUser(String name, String passwordHash, Long passwordSalt) {
    this.name = name;
    this.passwordHash = passwordHash;
    this.passwordSalt = passwordSalt;
    this.passwordLogin = true;
  }

  public DbUser(String name, String passwordHash, Long passwordSalt, Boolean passwordLogin) {
    this.name = name;
    this.passwordHash = passwordHash;
    this.passwordSalt = passwordSalt;
    this.passwordLogin = passwordLogin;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setPasswordHash(String passwordHash) {
    this.passwordHash = passwordHash;
  }

  public String getPasswordHash() {
    return passwordHash;
  }

  public void setPasswordSalt(Long passwordSalt) {
    this.passwordSalt = passwordSalt;
  }

  public Long getPasswordSalt() {
    return passwordSalt;
  }

  public void setPasswordLogin(Boolean passwordLogin) {
    this.passwordLogin = passwordLogin;
  }

  public Boolean getPasswordLogin() {
    return passwordLogin;
  }

  public void setRawPassword(String rawPassword) {
    this.rawPassword = rawPassword;
  }

  /**
   * The password that was set on this instance, or null once it is loaded again from the database.
   */
  @JsonIgnore
  public String getRawPassword() {
    return rawPassword;
  }

  public void setUserRoles(Set<DbUserRole> userRoles) {
    this.userRoles = userRoles;
  }

  public Set<DbUserRole> getUserRoles() {
    return userRoles;
  }

  /**
   * The auth roles the user holds; DbAuthRole.addUser keeps both sides.
   */
  public Set<DbAuthRole> getAuthRoles() {
    return authRoles;
  }

  public void setAuthRoles(Set<DbAuthRole> authRoles) {
    this.authRoles = authRoles;
  }

  @JsonIgnore
  public Set<DbAuthRole> getImmutableAuthRole() {
    // A snapshot copy, so a caller can iterate it while authRoles itself changes.
    return ImmutableSet.copyOf(authRoles);
  }

  /**
   * A user that signs in through an external source (LDAP, SAML, a program) rather than with a
   * password kept here.
   */
  @JsonIgnore
  public boolean isExternalUser() {
    // Example: null gives false, true gives false, and only false gives true.
    return passwordLogin != null && !passwordLogin;
  }

  public Set<DbUserSetting> getUserSettings() {
    return userSettings;
  }

  private void setUserSettings(Set<DbUserSetting> userSettings) {
    this.userSettings = userSettings;
  }

  public boolean addUserSetting(DbUserSetting setting) {
    // The user is set before the add because a setting's equality is its user plus attr. A second
    // setting with the same attr for this user then equals the held one, so add returns false and
    // the setting's previous owner, often null, is put back.
    DbUser old = setting.getUser();
    setting.setUser(this);
    boolean result = userSettings.add(setting);
    if (!result) {
      setting.setUser(old);
    }
    return result;
  }

  public DbUserSetting removeUserSetting(DbUserSetting setting) {
    // The setting leaves the set while its user is still set, since its hash includes the user.
    // Clearing the user first would change the hash, and a hash-based set would no longer find it.
    if (userSettings.remove(setting)) {
      setting.setUser(null);
      return setting;
    }
    return null;
  }

  public void clearUserSettings() {
    Iterator<DbUserSetting> iter = userSettings.iterator();
    while (iter.hasNext()) {
      DbUserSetting setting = iter.next();
      // The iterator removes the entry before its user is cleared, for the same hash reason.
      // Removing through the iterator also avoids a ConcurrentModificationException during the
      // loop.
      iter.remove();
      setting.setUser(null);
    }
  }

  /**
   * Whether the user holds the user role, directly or through one of its auth roles.
   */
  public boolean hasRole(UserRole role) {
    for (DbUserRole ur : userRoles) {
      if (ur.getUserRole() == role) {
        return true;
      }
    }
    for (DbAuthRole ar : authRoles) {
      // An auth role matches when its effective role name equals the enum constant's name, for
      // example "ROLE_ADMIN".
      if (role.name().equals(ar.getEffectiveUserRoleName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Scans user roles and returns true if this user has admin rights.
   */
  public boolean isAdmin() {
    for (DbUserRole ur : userRoles) {
      // Only direct user roles are scanned here; the match is on the enum constant's name.
      if (ur.getUserRole().name().equals(DbUserRole.ROLE_ADMIN)) {
        return true;
      }
    }
    return false;
  }

  public boolean isInternal() {
    // Needs a non-null name.
    return name.startsWith(INTERNAL_USER_PREFIX);
  }

  /**
   * Returns the internally used name corresponding to {@code name}.
   */
  public static String getInternalUserName(String name) {
    Preconditions.checkNotNull(name);
    // For example, the name "x" becomes the prefix followed by "x", and isInternal returns true
    // for a user with that name.
    return INTERNAL_USER_PREFIX + name;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("id", id).add("name", name)
        .add("isAdmin", isAdmin())
        .add("passwordLogin", passwordLogin)
        .toString();
  }

  public ImmutableList<String> toCLI() {
    // Fields are in a fixed order. passwordSalt and passwordLogin must be non-null here, since one
    // is dereferenced and the other unboxed.
    return ImmutableList.of("createuser", name, passwordHash,
        passwordSalt.toString(), Boolean.toString(isAdmin()),
        Boolean.toString(passwordLogin));
  }


  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbUser)) {
      return false;
    }
    DbUser other = (DbUser) obj;
    // Only names are compared; ids, passwords and roles are ignored, and hashCode matches this.
    return Objects.equal(this.name, other.getName());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }
}
