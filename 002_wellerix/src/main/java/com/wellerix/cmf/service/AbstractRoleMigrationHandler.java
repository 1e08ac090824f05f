/*
 * Identifies a migration handler by a service type and a non-empty set of role types. Equality,
 * hashing and the string form use only those two values, never the data provider.
 */
package com.wellerix.cmf.service;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedSet;

import java.util.Set;
import java.util.SortedSet;

public abstract class AbstractRoleMigrationHandler implements RoleMigrationHandler {

  private final String serviceType;
  private final SortedSet<String> roleTypes;

  protected final ServiceDataProvider sdp;

  protected AbstractRoleMigrationHandler(ServiceDataProvider sdp,
      String serviceType,
      Set<String> roleTypes) {
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(roleTypes);
    // An empty role type set is rejected with IllegalArgumentException.
    Preconditions.checkArgument(!roleTypes.isEmpty());
    this.serviceType = serviceType;
    // The immutable sorted copy fixes the order, so equality does not depend on the caller's set
    // type or insertion order, and later changes to the caller's set do not reach it. A null
    // element throws.
    this.roleTypes = ImmutableSortedSet.copyOf(roleTypes);
    this.sdp = sdp;
  }

  @Override
  public String getServiceType() {
    return serviceType;
  }

  @Override
  public SortedSet<String> getRoleTypes() {
    return roleTypes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The instanceof test lets instances of different subclasses compare equal when their service
    // type and role types match.
    if (!(o instanceof AbstractRoleMigrationHandler)) return false;
    AbstractRoleMigrationHandler that = (AbstractRoleMigrationHandler) o;
    return Objects.equal(serviceType, that.serviceType) &&
        Objects.equal(roleTypes, that.roleTypes);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(serviceType, roleTypes);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("serviceType", serviceType)
        .add("roleTypes", roleTypes)
        .toString();
  }
}
