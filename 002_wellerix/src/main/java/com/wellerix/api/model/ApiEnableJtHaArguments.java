/*
 * Holds seven nullable properties, six strings and one Boolean flag, bound to XML as the root
 * element enableJtHaArguments. The accessors only store and return references; nothing here checks
 * a value or supplies a default. equals, hashCode and toString cover the seven fields in
 * declaration order.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "enableJtHaArguments")
public class ApiEnableJtHaArguments {
  private String newJtHostId;
  private String zkServiceName;
  /**
   * The boxed Boolean has three states: null when never set, plus true and false. equals treats
   * null as different from false.
   */
  private Boolean forceInitZNode;
  private String newJtRoleName;
  private String fc1RoleName;
  private String fc2RoleName;
  private String logicalName;

  public ApiEnableJtHaArguments() {
  }

  public String getNewJtHostId() {
    return newJtHostId;
  }

  public void setNewJtHostId(String newJtHostId) {
    this.newJtHostId = newJtHostId;
  }

  public String getZkServiceName() {
    return zkServiceName;
  }

  public void setZkServiceName(String zkServiceName) {
    this.zkServiceName = zkServiceName;
  }

  /**
   * Returns the boxed value, so unboxing it straight into a boolean throws NullPointerException
   * when the flag was never set.
   */
  public Boolean getForceInitZNode() {
    return forceInitZNode;
  }

  public void setForceInitZNode(Boolean forceInitZNode) {
    this.forceInitZNode = forceInitZNode;
  }

  public String getNewJtRoleName() {
    return newJtRoleName;
  }

  public void setNewJtRoleName(String newJtRoleName) {
    this.newJtRoleName = newJtRoleName;
  }

  public String getFc1RoleName() {
    return fc1RoleName;
  }

  public void setFc1RoleName(String fc1RoleName) {
    this.fc1RoleName = fc1RoleName;
  }

  public String getFc2RoleName() {
    return fc2RoleName;
  }

  public void setFc2RoleName(String fc2RoleName) {
    this.fc2RoleName = fc2RoleName;
  }

  public String getLogicalName() {
    return logicalName;
  }

  public void setLogicalName(String logicalName) {
    this.logicalName = logicalName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiEnableJtHaArguments that = (ApiEnableJtHaArguments) o;
    // Every one of the seven fields must match. Two instances that differ only in fc1RoleName "x"
    // versus null are unequal.
    return Objects.equal(newJtHostId, that.newJtHostId) &&
        Objects.equal(zkServiceName, that.zkServiceName) &&
        Objects.equal(forceInitZNode, that.forceInitZNode) &&
        Objects.equal(newJtRoleName, that.newJtRoleName) &&
        Objects.equal(fc1RoleName, that.fc1RoleName) &&
        Objects.equal(fc2RoleName, that.fc2RoleName) &&
        Objects.equal(logicalName, that.logicalName);
  }

  @Override
  public int hashCode() {
    // Uses exactly the fields that equals compares, so equal instances always hash alike. Changing
    // one of the two field lists without the other breaks lookups in hashed collections.
    return Objects.hashCode(newJtHostId, zkServiceName, forceInitZNode, newJtRoleName, fc1RoleName, fc2RoleName, logicalName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("newJtHostId", newJtHostId)
        .add("zkServiceName", zkServiceName)
        .add("forceInitZNode", forceInitZNode)
        .add("newJtRoleName", newJtRoleName)
        .add("fc1RoleName", fc1RoleName)
        .add("fc2RoleName", fc2RoleName)
        .add("logicalName", logicalName)
        .toString();
  }
}
