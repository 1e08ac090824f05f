/*
 * Pairs an auth role with the cluster it is limited to, as an entity with an id and a lock
 * version. Two scopes are equal when their roles and clusters are equal, whatever their ids, so a
 * hash set holds one scope per role and cluster pair.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Limits a custom auth role to one cluster.
 */
public class DbAuthScope implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbAuthRole authRole;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbCluster cluster;

  DbAuthScope() {
  }

  public DbAuthScope(DbAuthRole authRole, DbCluster cluster) {
    this.authRole = authRole;
    this.cluster = cluster;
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

  public DbAuthRole getAuthRole() {
    return authRole;
  }

  public void setAuthRole(DbAuthRole authRole) {
    this.authRole = authRole;
  }

  public DbCluster getCluster() {
    return cluster;
  }

  public void setCluster(DbCluster cluster) {
    this.cluster = cluster;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    // Null also gives false, since instanceof fails on null. The id is not compared, so an unsaved
    // scope equals a saved one with the same role and cluster.
    if (!(obj instanceof DbAuthScope)) {
      return false;
    }
    DbAuthScope other = (DbAuthScope) obj;
    return Objects.equal(authRole, other.authRole)
        && Objects.equal(cluster, other.cluster);
  }

  @Override
  public int hashCode() {
    // Hashes the two fields that equals compares, so don't change the role or cluster of a scope
    // while it sits in a hash set or map; it would stay filed under its old hash.
    return Objects.hashCode(authRole, cluster);
  }
}
