/*
 * Names a template tied to one cluster that holds a set of role config groups. addRoleConfigGroup
 * enforces two rules before adding: the group's service must be in the template's cluster, and the
 * set may hold at most one group for each pair of service type and role type.
 * removeRoleConfigGroup removes with no checks. equals and hashCode use only the name, so
 * templates with the same name in different clusters compare equal.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class DbHostTemplate implements DbBase {
  private Long id;

  // optimistic locking field
  @JsonIgnore
  private Long optimisticLockVersion;

  private String name;

  @JsonSerialize(using = ReferenceSerializer.class)
  private DbCluster cluster;

  /**
   * Starts as an empty HashSet, so getRoleConfigGroups returns null only after setRoleConfigGroups
   * is given null.
   */
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbRoleConfigGroup> roleConfigGroups = Sets.newHashSet();

  DbHostTemplate() {
  }

  public DbHostTemplate(String name, DbCluster cluster) {
    this.name = name;
    this.cluster = cluster;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return this.optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public String getName() {
    return name;
  }

  public DbCluster getCluster() {
    return cluster;
  }

  public void setCluster(DbCluster cluster) {
    this.cluster = cluster;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Set<DbRoleConfigGroup> getRoleConfigGroups() {
    return roleConfigGroups;
  }

  public void setRoleConfigGroups(Set<DbRoleConfigGroup> roleConfigGroups) {
    this.roleConfigGroups = roleConfigGroups;
  }

  public boolean addRoleConfigGroup(DbRoleConfigGroup group) {
    // The group's service must be non-null here, or a NullPointerException comes before the
    // cluster check; a mismatched cluster throws IllegalArgumentException.
    Preconditions.checkArgument(group.getService().getCluster().equals(cluster),
        "config group must belong to the same cluster as the template its being added to");
    String serviceType = group.getService().getServiceType();
    String roleType = group.getRoleType();
    // Linear scan by type rather than by set membership: DbRoleConfigGroup.equals compares names
    // only, so a second group with a new name but an existing service type and role type would
    // pass the set, yet throws here.
    for (DbRoleConfigGroup g : roleConfigGroups) {
      if (g.getService().getServiceType().equals(serviceType) &&
          g.getRoleType().equals(roleType)) {
        throw new IllegalArgumentException(
            "The template already contains a role config group for type " +
                roleType);
      }
    }
    // Returns false only when a group with the same name but a different service type or role type
    // is already present, since a same-type group has already thrown above.
    return roleConfigGroups.add(group);
  }

  public boolean removeRoleConfigGroup(DbRoleConfigGroup group) {
    return roleConfigGroups.remove(group);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbHostTemplate)) {
      return false;
    }
    DbHostTemplate other = (DbHostTemplate)obj;
    return Objects.equal(this.name, other.getName());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }
}
