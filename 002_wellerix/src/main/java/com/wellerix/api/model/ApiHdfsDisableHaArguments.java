/*
 * Carries the options for turning off HDFS high availability: the names given for the active and
 * secondary sides plus three optional Boolean switches. JAXB binds it as hdfsDisableHaArguments
 * through the no-argument constructor and setters. Equality, hashing and the string form all cover
 * the same five fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hdfsDisableHaArguments")
public class ApiHdfsDisableHaArguments {
  /**
   * Both names are plain strings, with no check here that they are non-empty or differ from each
   * other.
   */
  private String activeName;
  private String secondaryName;
  /**
   * The three flags are Boolean objects, so each can be true, false or null when not given;
   * unboxing one into a boolean without a null check throws NullPointerException.
   */
  private Boolean startDependentServices;
  private Boolean deployClientConfigs;
  private Boolean disableQuorumStorage;

  public ApiHdfsDisableHaArguments() {
  }

  public String getActiveName() {
    return activeName;
  }

  public void setActiveName(String activeName) {
    this.activeName = activeName;
  }

  public String getSecondaryName() {
    return secondaryName;
  }

  public void setSecondaryName(String secondaryName) {
    this.secondaryName = secondaryName;
  }

  public Boolean getStartDependentServices() {
    return startDependentServices;
  }

  public void setStartDependentServices(Boolean startDependentServices) {
    this.startDependentServices = startDependentServices;
  }

  public Boolean getDeployClientConfigs() {
    return deployClientConfigs;
  }

  public void setDeployClientConfigs(Boolean deployClientConfigs) {
    this.deployClientConfigs = deployClientConfigs;
  }

  public Boolean isDisableQuorumStorage() {
    return disableQuorumStorage;
  }

  public void setDisableQuorumStorage(Boolean disableQuorumStorage) {
    this.disableQuorumStorage = disableQuorumStorage;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsDisableHaArguments that = (ApiHdfsDisableHaArguments) o;
    // A null flag is not equal to false, so an object with disableQuorumStorage unset differs from
    // one where it was set to false.
    return Objects.equal(activeName, that.activeName) &&
        Objects.equal(secondaryName, that.secondaryName) &&
        Objects.equal(startDependentServices, that.startDependentServices) &&
        Objects.equal(deployClientConfigs, that.deployClientConfigs) &&
        Objects.equal(disableQuorumStorage, that.disableQuorumStorage);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(activeName, secondaryName, startDependentServices, deployClientConfigs, disableQuorumStorage);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("activeName", activeName)
        .add("secondaryName", secondaryName)
        .add("startDependentServices", startDependentServices)
        .add("deployClientConfigs", deployClientConfigs)
        .add("disableQuorumStorage", disableQuorumStorage)
        .toString();
  }
}
