/*
 * Holds one changed configuration attribute within a revision: where the attribute lives (service,
 * group, role, container type, host), its name, and its old and new values. There are no setters,
 * so the constructor fixes every field, and equals and hashCode stay stable while an instance sits
 * in a hashed collection.
 */
package com.wellerix.cmf.descriptors;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class RevisionConfigDescriptor {
  private String serviceName;
  private String groupName;
  private String roleName;
  private String configContainerType;
  private String hostName;
  private String attr;
  private String oldValue;
  private String newValue;

  public String getServiceName() {
    return serviceName;
  }

  public String getGroupName() {
    return groupName;
  }

  public String getRoleName() {
    return roleName;
  }

  public String getConfigContainerType() {
    return configContainerType;
  }

  public String getHostName() {
    return hostName;
  }

  public String getAttr() { return attr; }

  public String getOldValue() {
    return oldValue;
  }

  public String getNewValue() {
    return newValue;
  }


  public RevisionConfigDescriptor(String serviceName, String groupName, String roleName, String configContainerType, String hostName, String attr, String oldValue, String newValue) {
    // Only attr is required. Every other argument, including both values, may be null, and the
    // null-safe Objects.equal and Objects.hashCode calls below allow for that.
    Preconditions.checkNotNull(attr);
    this.serviceName = serviceName;
    this.groupName = groupName;
    this.roleName = roleName;
    this.configContainerType = configContainerType;
    this.hostName = hostName;
    this.attr = attr;
    this.newValue = newValue;
    this.oldValue = oldValue;
  }

  @Override
  public boolean equals(Object obj) {
    // instanceof is false for null, so equals(null) returns false without a separate check.
    if (!(obj instanceof RevisionConfigDescriptor)) {
      return false;
    }
    RevisionConfigDescriptor other = (RevisionConfigDescriptor) obj;
    // Compares seven of the eight fields. configContainerType is left out, so two descriptors that
    // differ only in it are equal.
    return Objects.equal(other.getServiceName(), getServiceName()) &&
        Objects.equal(other.getGroupName(), getGroupName()) &&
        Objects.equal(other.getRoleName(), getRoleName()) &&
        Objects.equal(other.getHostName(), getHostName()) &&
        Objects.equal(other.getAttr(), getAttr()) &&
        Objects.equal(other.getOldValue(), getOldValue()) &&
        Objects.equal(other.getNewValue(), getNewValue());
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal objects always get the same hash
    // code.
    return Objects.hashCode(getServiceName(), getGroupName(), getRoleName(), getHostName(), getAttr(), getOldValue(), getNewValue());
  }

  @Override
  public String toString() {
    // configContainerType is also missing from the string form.
    return MoreObjects.toStringHelper(this).add("serviceName", serviceName).
        add("groupName", groupName).
        add("roleName", roleName).
        add("hostName", hostName).
        add("attr", attr).
        add("oldValue", oldValue).
        add("newValue", newValue).toString();
  }
}
