/*
 * Value object for one configuration setting recorded in a revision: where it applies (service,
 * role type, role name, container type and host) and the attribute with its value. The constructor
 * sets all fields and the getters only read them. Equality, hashing and the string form are built
 * from the same six fields, and configContainerType is left out of all three.
 */
package com.wellerix.cmf.descriptors;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class ConfigRevisionConfigDescriptor {
  private String serviceName;
  private String roleType;
  private String roleName;
  private String configContainerType;
  private String hostName;
  private String attr;
  private String value;

  public ConfigRevisionConfigDescriptor(String serviceName, String roleType,
      String roleName, String configContainerType, String hostName,
      String attr, String value) {
    // Only attr and value are required, while the scope fields may be null; equals and hashCode
    // accept nulls through Objects.equal and Objects.hashCode.
    Preconditions.checkNotNull(attr);
    Preconditions.checkNotNull(value);

    this.serviceName = serviceName;
    this.roleType = roleType;
    this.roleName = roleName;
    this.configContainerType = configContainerType;
    this.hostName = hostName;
    this.attr = attr;
    this.value = value;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getRoleType() {
    return roleType;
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

  public String getAttr() {
    return attr;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    // Two descriptors are equal when every compared field matches, with null matching null.
    // configContainerType is not compared, so two settings that differ only in container type
    // count as the same set element.
    if (obj instanceof ConfigRevisionConfigDescriptor
        && Objects.equal(((ConfigRevisionConfigDescriptor) obj).getServiceName(),
            this.getServiceName())
        && Objects.equal(((ConfigRevisionConfigDescriptor) obj).getRoleType(),
            this.getRoleType())
        && Objects.equal(((ConfigRevisionConfigDescriptor) obj).getRoleName(),
            this.getRoleName())
        && Objects.equal(((ConfigRevisionConfigDescriptor) obj).getHostName(),
            this.getHostName())
        && Objects.equal(((ConfigRevisionConfigDescriptor) obj).getAttr(),
            this.getAttr())
        && Objects.equal(((ConfigRevisionConfigDescriptor) obj).getValue(),
            this.getValue())) {

      return true;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Hashes exactly the six fields that equals compares, so equal descriptors always get the same
    // hash.
    return Objects.hashCode(getServiceName(), getRoleType(), getRoleName(),
        getHostName(), getAttr(), getValue());
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("serviceName", serviceName)
        .add("roleType", roleType)
        .add("roleName", roleName)
        .add("hostName", hostName)
        .add("attr", attr)
        .add("value", value)
        .toString();
  }
}
