/*
 * Carries the options for turning on HDFS high availability: whether to use quorum storage, the
 * active and standby names, the nameservice, two Boolean switches for dependent services and
 * client configs, and a shared edits path for each side. JAXB binds it as hdfsHaArguments through
 * the no-argument constructor and setters. Every field may stay null, nothing here checks how the
 * fields relate to one another, and equals, hashCode and toString cover all eight fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hdfsHaArguments")
public class ApiHdfsHaArguments {
  /**
   * A Boolean object rather than boolean, so an unset value reads as null, and unboxing it without
   * a check throws NullPointerException.
   */
  private Boolean enableQuorumStorage;
  private String activeName;
  private String standByName;
  private String nameservice;
  private Boolean startDependentServices;
  private Boolean deployClientConfigs;
  /**
   * The two shared edits paths are plain strings stored as given; nothing here checks them against
   * enableQuorumStorage or against each other.
   */
  private String activeSharedEditsPath;
  private String standBySharedEditsPath;

  public ApiHdfsHaArguments() {
  }

  public Boolean isEnableQuorumStorage() {
    return enableQuorumStorage;
  }

  public void setEnableQuorumStorage(Boolean enableQuorumStorage) {
    this.enableQuorumStorage = enableQuorumStorage;
  }

  public String getActiveName() {
    return activeName;
  }

  public void setActiveName(String activeName) {
    this.activeName = activeName;
  }

  public String getStandByName() {
    return standByName;
  }

  public void setStandByName(String standByName) {
    this.standByName = standByName;
  }

  public String getNameservice() {
    return nameservice;
  }

  public void setNameservice(String nameservice) {
    this.nameservice = nameservice;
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

  public String getActiveSharedEditsPath() {
    return activeSharedEditsPath;
  }

  public void setActiveSharedEditsPath(String activeSharedEditsPath) {
    this.activeSharedEditsPath = activeSharedEditsPath;
  }

  public String getStandBySharedEditsPath() {
    return standBySharedEditsPath;
  }

  public void setStandBySharedEditsPath(String standBySharedEditsPath) {
    this.standBySharedEditsPath = standBySharedEditsPath;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsHaArguments that = (ApiHdfsHaArguments) o;
    // Fields compare in declaration order and stop at the first mismatch; null matches only null,
    // so an unset flag differs from one set to false.
    return Objects.equal(enableQuorumStorage, that.enableQuorumStorage) &&
        Objects.equal(activeName, that.activeName) &&
        Objects.equal(standByName, that.standByName) &&
        Objects.equal(nameservice, that.nameservice) &&
        Objects.equal(startDependentServices, that.startDependentServices) &&
        Objects.equal(deployClientConfigs, that.deployClientConfigs) &&
        Objects.equal(activeSharedEditsPath, that.activeSharedEditsPath) &&
        Objects.equal(standBySharedEditsPath, that.standBySharedEditsPath);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields that equals compares, so equal arguments always share a hash
    // code.
    return Objects.hashCode(enableQuorumStorage, activeName, standByName, nameservice, startDependentServices, deployClientConfigs, activeSharedEditsPath, standBySharedEditsPath);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("enableQuorumStorage", enableQuorumStorage)
        .add("activeName", activeName)
        .add("standByName", standByName)
        .add("nameservice", nameservice)
        .add("startDependentServices", startDependentServices)
        .add("deployClientConfigs", deployClientConfigs)
        .add("activeSharedEditsPath", activeSharedEditsPath)
        .add("standBySharedEditsPath", standBySharedEditsPath)
        .toString();
  }
}
