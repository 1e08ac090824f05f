/*
 * Holds a role's name and role type as a Jackson-serialisable value, with equality, hashing and
 * ordering over both fields.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRole;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

public class RoleInfo implements Comparable<RoleInfo> {
  @JsonProperty
  public String name;
  @JsonProperty
  public String roleType;

  public RoleInfo(DbRole role) {
    this.name = role.getName();
    this.roleType = role.getRoleType();
  }

  /**
   * The no-argument constructor lets Jackson create an instance and then fill the public fields.
   */
  public RoleInfo() {
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // The exact class comparison means an instance of a subclass never equals a RoleInfo.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    RoleInfo that = (RoleInfo) o;
    return Objects.equal(this.name, that.name) &&
        Objects.equal(this.roleType, that.roleType);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, roleType);
  }

  public static RoleInfo of(DbRole role) {
    return new RoleInfo(role);
  }

  @Override
  public int compareTo(RoleInfo that) {
    // Orders by role type, then by name, with nulls placed after non-null values. For example, a
    // DATANODE role sorts before a NAMENODE role whatever their names.
    return ComparisonChain.start().
        compare(roleType, that.roleType, Ordering.natural().nullsLast()).
        compare(name, that.name, Ordering.natural().nullsLast()).
        result();
  }
}
