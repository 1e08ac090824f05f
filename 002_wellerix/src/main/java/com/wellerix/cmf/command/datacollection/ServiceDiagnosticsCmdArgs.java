/*
 * Command arguments naming the roles to gather diagnostics from, with equality and hashing that
 * extend the parent's with the role set.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Specifies the service diagnostics roles to gather diagnostic data from.
 *
 */
public class ServiceDiagnosticsCmdArgs extends SvcCmdArgs {

  /**
   * An empty set for the no-argument constructor; the other constructor stores the given set as
   * is, with no null check.
   */
  private Set<String> roles = Sets.newHashSet();

  public ServiceDiagnosticsCmdArgs() {
  }

  /**
   * @param roles the names of roles to gather diagnostic data from.
   */
  public ServiceDiagnosticsCmdArgs(Set<String> roles) {
    this.roles = roles;
  }

  public Set<String> getRoles() {
    return roles;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ServiceDiagnosticsCmdArgs)) {
      return false;
    }
    ServiceDiagnosticsCmdArgs that = (ServiceDiagnosticsCmdArgs) obj;
    return super.equals(that)
        && Objects.equal(roles, that.roles);
  }

  @Override
  public int hashCode() {
    // Combines the parent hash with roles so objects equal under equals hash alike; Objects.equal
    // treats two null role sets as equal.
    return Objects.hashCode(super.hashCode(), roles);
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
      .add("roles", roles);
  }

  public static ServiceDiagnosticsCmdArgs of(Set<String> roles) {
    return new ServiceDiagnosticsCmdArgs(roles);
  }
}
