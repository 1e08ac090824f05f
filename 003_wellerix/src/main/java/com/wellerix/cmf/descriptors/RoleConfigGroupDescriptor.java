/*
 * Describes a role config group: its name, role type, owning service, display name, whether it is
 * the base group, and its member roles keyed and sorted by role name. Instances come from the
 * five-argument constructor, from the Builder, or from the no-argument constructor plus setters as
 * Jackson deserialization uses, which skips unknown JSON properties. Identity is service name,
 * role type and group name, so the member roles, the base flag and the display name do not affect
 * equality.
 */
package com.wellerix.cmf.descriptors;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.SortedMap;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleConfigGroupDescriptor {

  /**
   * Leaves every field unset, including roles. setRoles must be called before getRoles or addRole,
   * since both would otherwise work on a null map.
   */
  public RoleConfigGroupDescriptor() {
  }

  /**
   * Rejects null for every string argument and starts with an empty TreeMap, so roles are kept in
   * role-name order.
   */
  public RoleConfigGroupDescriptor(String name, String roleType, boolean base, String serviceName, String displayName) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(displayName);
    this.name = name;
    this.roleType = roleType;
    this.base = base;
    this.serviceName = serviceName;
    this.displayName = displayName;
    this.roles = Maps.newTreeMap();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    Preconditions.checkNotNull(name);
    this.name = name;
  }

  public String getRoleType() {
    return roleType;
  }

  public void setRoleType(String roleType) {
    Preconditions.checkNotNull(roleType);
    this.roleType = roleType;
  }

  public boolean isBase() {
    return base;
  }

  public void setBase(boolean base) {
    this.base = base;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    this.serviceName = serviceName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    Preconditions.checkNotNull(displayName);
    this.displayName = displayName;
  }

  public SortedMap<String, ReadOnlyRoleDescriptor> getRoles() {
    // Returns a read-only view rather than a copy, so roles added later appear in it. The value
    // type is widened to the read-only interface.
    return Collections.unmodifiableSortedMap(roles);
  }

  public void setRoles(SortedMap<String, RoleDescriptor> roles) {
    Preconditions.checkNotNull(roles);
    // Keeps the given map object itself, so later changes the caller makes to that map show up
    // here.
    this.roles = roles;
  }

  public void addRole(RoleDescriptor role) {
    // A duplicate role name fails with IllegalArgumentException instead of replacing the existing
    // entry.
    Preconditions.checkArgument(!roles.containsKey(role.getName()), "Role with name '" + role.getName() + "' already exists.");
    roles.put(role.getName(), role);
  }

  private String name;
  private String roleType;
  private boolean base;
  private String serviceName;
  private String displayName;
  private SortedMap<String, RoleDescriptor> roles;

  public static class Builder {
    private final String name;
    private final String roleType;
    private final boolean base;
    private final String serviceName;
    private final String displayName;
    private SortedMap<String, RoleDescriptor> roles = Maps.newTreeMap();

    public Builder(String name, String roleType, boolean base, String serviceName, String displayName) {
      this.name = name;
      this.roleType = roleType;
      this.base = base;
      this.serviceName = serviceName;
      this.displayName = displayName;
    }

    public Builder addRole(RoleDescriptor role) {
      // Unlike the instance addRole, a repeated name here silently replaces the earlier role.
      roles.put(role.getName(), role);
      return this;
    }

    /**
     * Null checks on the five fixed values happen here, through the constructor, not when the
     * Builder is created. The Builder's own map is handed over without copying.
     */
    public RoleConfigGroupDescriptor build() {
      RoleConfigGroupDescriptor descriptor = new RoleConfigGroupDescriptor(name, roleType, base, serviceName, displayName);
      descriptor.setRoles(roles);
      return descriptor;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RoleConfigGroupDescriptor)) {
      return false;
    }
    RoleConfigGroupDescriptor other = (RoleConfigGroupDescriptor) obj;
    return Objects.equal(this.serviceName, other.getServiceName()) &&
        Objects.equal(this.roleType, other.getRoleType()) &&
        Objects.equal(this.name, other.getName());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(serviceName, roleType, name);
  }

}
