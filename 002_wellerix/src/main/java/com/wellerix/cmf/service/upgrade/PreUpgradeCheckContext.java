package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRole;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

/**
 * Where a pre-upgrade check ran: on one role (with its host and service), or on a whole service.
 */
public class PreUpgradeCheckContext implements Comparable<PreUpgradeCheckContext> {

  /** What a check result applies to. */
  public enum Scope {
    SERVICE,
    ROLE
  }

  private final Scope scope;
  private final ServiceInfo serviceInfo;
  private final String hostName;
  private final RoleInfo roleInfo;

  @JsonCreator
  public PreUpgradeCheckContext(@JsonProperty("scope") Scope scope,
      @JsonProperty("serviceInfo") ServiceInfo serviceInfo,
      @JsonProperty("hostName") String hostName,
      @JsonProperty("roleInfo") RoleInfo roleInfo) {
    this.scope = scope;
    this.serviceInfo = serviceInfo;
    this.hostName = hostName;
    this.roleInfo = roleInfo;
  }

  /** The context of a check run on a role: its service, its host and the role itself. */
  public static PreUpgradeCheckContext roleOf(DbRole role) {
    Preconditions.checkNotNull(role);
    return new PreUpgradeCheckContext(Scope.ROLE, ServiceInfo.of(role.getService()),
        role.getHost() == null ? null : role.getHost().getName(), RoleInfo.of(role));
  }

  /** The context of a check run on a service as a whole; it has no host or role. */
  public static PreUpgradeCheckContext serviceOf(ServiceInfo serviceInfo) {
    return new PreUpgradeCheckContext(Scope.SERVICE, serviceInfo, null, null);
  }

  public Scope getScope() {
    return scope;
  }

  public ServiceInfo getServiceInfo() {
    return serviceInfo;
  }

  public String getHostName() {
    return hostName;
  }

  public RoleInfo getRoleInfo() {
    return roleInfo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PreUpgradeCheckContext that = (PreUpgradeCheckContext) o;
    return scope == that.scope
        && Objects.equal(serviceInfo, that.serviceInfo)
        && Objects.equal(hostName, that.hostName)
        && Objects.equal(roleInfo, that.roleInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(scope, serviceInfo, hostName, roleInfo);
  }

  /**
   * Orders by scope, service, host name and then role; nulls sort last.
   */
  @Override
  public int compareTo(PreUpgradeCheckContext that) {
    return ComparisonChain.start()
        .compare(scope, that.scope, Ordering.natural().nullsLast())
        .compare(serviceInfo, that.serviceInfo, Ordering.natural().nullsLast())
        .compare(hostName, that.hostName, Ordering.natural().nullsLast())
        .compare(roleInfo, that.roleInfo, Ordering.natural().nullsLast())
        .result();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("scope", scope)
        .add("serviceInfo", serviceInfo)
        .add("hostName", hostName)
        .add("roleInfo", roleInfo)
        .toString();
  }
}
