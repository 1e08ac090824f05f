/*
 * Mutable holder of the arguments for one role config group operation: the cluster, service and
 * group names that locate the group, the new group content, a message and two flags. Every setter
 * returns this, so calls chain in any order, e.g. new
 * RoleConfigGroupDetails().setClusterName(c).setLenient(true).
 */
package com.wellerix.api;

import com.wellerix.api.model.ApiRoleConfigGroup;

public class RoleConfigGroupDetails {
  /**
   * The strings and the group object stay null until set, and no setter checks its argument.
   */
  private String clusterName;
  private String serviceName;
  private String roleConfigGroupName;
  private ApiRoleConfigGroup roleConfigGroup;
  private String message;
  /**
   * The flags are primitives, so an unset flag reads false rather than null.
   */
  private boolean rawUpdate;
  private boolean lenient;

  public String getClusterName() {
    return clusterName;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getRoleConfigGroupName() {
    return roleConfigGroupName;
  }

  public ApiRoleConfigGroup getRoleConfigGroup() {
    return roleConfigGroup;
  }

  public String getMessage() {
    return message;
  }

  public boolean isRawUpdate() { 
    return rawUpdate;
  }

  public boolean isLenient() {
    return lenient;
  }

  public RoleConfigGroupDetails setClusterName(String clusterName) {
    this.clusterName = clusterName;
    return this;
  }

  public RoleConfigGroupDetails setServiceName(String serviceName) {
    this.serviceName = serviceName;
    return this;
  }

  public RoleConfigGroupDetails setRoleConfigGroupName(String roleConfigGroupName) {
    this.roleConfigGroupName = roleConfigGroupName;
    return this;
  }

  public RoleConfigGroupDetails setRoleConfigGroup(ApiRoleConfigGroup roleConfigGroup) {
    this.roleConfigGroup = roleConfigGroup;
    return this;
  }

  public RoleConfigGroupDetails setRawUpdate(boolean rawUpdate) { 
    this.rawUpdate = rawUpdate;
    return this;
  }

  public RoleConfigGroupDetails setLenient(boolean lenient) {
    this.lenient = lenient;
    return this;
  }

  public RoleConfigGroupDetails setMessage(String message) {
    this.message = message;
    return this;
  }

}
