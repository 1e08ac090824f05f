package com.wellerix.cmf.model;

import com.wellerix.cmf.user.UserRole;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An auth role: a built-in user role, or a custom role based on one (with the base role's
 * name and id) that may be limited to clusters by scopes. Users and external mappings hold it.
 */
public class DbAuthRole implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String name;
  private String displayName;
  private String uuid;
  /** The base role of a custom role; null for a built-in role. */
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbAuthRole baseRoleId;
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbUser> users = Sets.newHashSet();
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbExternalMapping> externalMappings = Sets.newHashSet();
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbAuthScope> scopes = Sets.newHashSet();

  DbAuthRole() {
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public DbAuthRole getBaseRoleId() {
    return baseRoleId;
  }

  public void setBaseRoleId(DbAuthRole baseRoleId) {
    this.baseRoleId = baseRoleId;
  }

  public Set<DbUser> getUsers() {
    return users;
  }

  public void setUsers(Set<DbUser> users) {
    this.users = users;
  }

  public Set<DbExternalMapping> getExternalMappings() {
    return externalMappings;
  }

  public void setExternalMappings(Set<DbExternalMapping> externalMappings) {
    this.externalMappings = externalMappings;
  }

  public Set<DbAuthScope> getScopes() {
    return scopes;
  }

  public void setScopes(Set<DbAuthScope> scopes) {
    this.scopes = scopes;
  }

  /**
   * The built-in role for the user role.
   */
  public DbAuthRole(UserRole userRole) {
    this.name = userRole.name();
    this.uuid = UUID.randomUUID().toString();
  }

  /**
   * A custom role based on the base role: it grants what the base role grants.
   */
  public DbAuthRole(DbAuthRole base) {
    this.name = base.getEffectiveUserRoleName();
    this.baseRoleId = base;
    this.uuid = UUID.randomUUID().toString();
  }

  /**
   * The display name, or the name when none is set.
   */
  public String getDisplayName() {
    return displayName == null ? name : displayName;
  }

  @JsonIgnore
  public boolean isCustom() {
    return baseRoleId != null;
  }

  /**
   * A role limited to no cluster applies to all of them.
   */
  @JsonIgnore
  public boolean isGlobal() {
    return scopes.isEmpty();
  }

  /**
   * The name of the user role whose rights this role grants.
   */
  @JsonIgnore
  public String getEffectiveUserRoleName() {
    return name;
  }

  @JsonIgnore
  public Set<DbUser> getImmutableUsers() {
    return ImmutableSet.copyOf(users);
  }

  public boolean addUser(DbUser user) {
    user.getAuthRoles().add(this);
    return users.add(user);
  }

  public boolean removeUser(DbUser user) {
    user.getAuthRoles().remove(this);
    return users.remove(user);
  }

  public void removeUsers(Set<DbUser> toRemove) {
    for (DbUser u : ImmutableSet.copyOf(toRemove)) {
      removeUser(u);
    }
  }

  public void removeExternalMappings(Set<DbExternalMapping> toRemove) {
    for (DbExternalMapping m : ImmutableSet.copyOf(toRemove)) {
      removeExternalMapping(m);
    }
  }

  @JsonIgnore
  public Set<DbExternalMapping> getImmutableExts() {
    return ImmutableSet.copyOf(externalMappings);
  }

  public boolean addExternalMapping(DbExternalMapping mapping) {
    mapping.getAuthRoles().add(this);
    return externalMappings.add(mapping);
  }

  public boolean removeExternalMapping(DbExternalMapping mapping) {
    mapping.getAuthRoles().remove(this);
    return externalMappings.remove(mapping);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("uuid", uuid)
        .add("baseRoleId", baseRoleId == null ? null : baseRoleId.getId())
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbAuthRole)) {
      return false;
    }
    DbAuthRole other = (DbAuthRole) obj;
    return Objects.equal(uuid, other.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(uuid);
  }
}
