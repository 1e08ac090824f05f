/*
 * Holds three nullable strings as the XML root element enableRmHaArguments, with equality, hashing
 * and text output over all three. The accessors store and return references without checks, so an
 * empty string and null count as different values.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "enableRmHaArguments")
public class ApiEnableRmHaArguments {
  private String newRmHostId;
  private String zkServiceName;
  private String newRmRoleName;

  public ApiEnableRmHaArguments() {
  }

  public String getNewRmHostId() {
    return newRmHostId;
  }

  public void setNewRmHostId(String newRmHostId) {
    this.newRmHostId = newRmHostId;
  }

  public String getZkServiceName() {
    return zkServiceName;
  }

  public void setZkServiceName(String zkServiceName) {
    this.zkServiceName = zkServiceName;
  }

  public String getNewRmRoleName() {
    return newRmRoleName;
  }

  public void setNewRmRoleName(String newRmRoleName) {
    this.newRmRoleName = newRmRoleName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiEnableRmHaArguments that = (ApiEnableRmHaArguments) o;
    // Fields are compared in declaration order, stopping at the first mismatch. Instances with
    // newRmHostId "h" and null are unequal, whatever the other two fields hold.
    return Objects.equal(newRmHostId, that.newRmHostId) &&
        Objects.equal(zkServiceName, that.zkServiceName) &&
        Objects.equal(newRmRoleName, that.newRmRoleName);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares; with all three null the result is 31 * 31
    // * 31 = 29791.
    return Objects.hashCode(newRmHostId, zkServiceName, newRmRoleName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("newRmHostId", newRmHostId)
        .add("zkServiceName", zkServiceName)
        .add("newRmRoleName", newRmRoleName)
        .toString();
  }
}
