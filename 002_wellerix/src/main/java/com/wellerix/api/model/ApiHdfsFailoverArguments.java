/*
 * Carries the inputs for an HDFS failover request: a nameservice, a reference to a ZooKeeper
 * service, and two names for the active and standby sides. JAXB binds it as hdfsFailoverArguments
 * through the no-argument constructor and setters, and equals, hashCode and toString cover all
 * four fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hdfsFailoverArguments")
public class ApiHdfsFailoverArguments {
  private String nameservice;
  /**
   * Held as an ApiServiceRef, so equality on this field depends on how that class defines equals.
   */
  private ApiServiceRef zooKeeperService;
  private String activeFCName;
  private String standByFCName;

  public ApiHdfsFailoverArguments() {
  }

  public String getNameservice() {
    return nameservice;
  }

  public void setNameservice(String nameservice) {
    this.nameservice = nameservice;
  }

  public ApiServiceRef getZooKeeperService() {
    return zooKeeperService;
  }

  public void setZooKeeperService(ApiServiceRef zooKeeperService) {
    this.zooKeeperService = zooKeeperService;
  }

  public String getActiveFCName() {
    return activeFCName;
  }

  public void setActiveFCName(String activeFCName) {
    this.activeFCName = activeFCName;
  }

  public String getStandByFCName() {
    return standByFCName;
  }

  public void setStandByFCName(String standByFCName) {
    this.standByFCName = standByFCName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsFailoverArguments that = (ApiHdfsFailoverArguments) o;
    // Names compare as exact strings, so two argument objects whose names differ only in letter
    // case are unequal.
    return Objects.equal(nameservice, that.nameservice) &&
        Objects.equal(zooKeeperService, that.zooKeeperService) &&
        Objects.equal(activeFCName, that.activeFCName) &&
        Objects.equal(standByFCName, that.standByFCName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(nameservice, zooKeeperService, activeFCName, standByFCName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("nameservice", nameservice)
        .add("zooKeeperService", zooKeeperService)
        .add("activeFCName", activeFCName)
        .add("standByFCName", standByFCName)
        .toString();
  }
}
