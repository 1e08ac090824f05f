/*
 * Holds a rolling upgrade request for selected services: batch size, sleep interval and failure
 * threshold, the version strings to move from and to, and the names of the services to upgrade.
 * JAXB maps it to rollingUpgradeServicesArgs, and all six fields start null until their setters
 * run. Value semantics cover all six fields, so the version strings and the name list count toward
 * both equality and hashing.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "rollingUpgradeServicesArgs")
public class ApiRollingUpgradeServicesArgs {
  private Integer slaveBatchSize;
  private Integer sleepSeconds;
  private Integer slaveFailCountThreshold;
  /**
   * Version strings are stored as given; nothing here parses or checks them, so any text, or null,
   * is accepted.
   */
  private String upgradeFromCdhVersion;
  private String upgradeToCdhVersion;
  /**
   * The list is held by reference and compared with List.equals, so order matters: names [a, b]
   * and [b, a] make two requests unequal.
   */
  private List<String> upgradeServiceNames;

  public ApiRollingUpgradeServicesArgs() {
  }

  public Integer getSlaveBatchSize() {
    return slaveBatchSize;
  }

  public void setSlaveBatchSize(Integer slaveBatchSize) {
    this.slaveBatchSize = slaveBatchSize;
  }

  public Integer getSleepSeconds() {
    return sleepSeconds;
  }

  public void setSleepSeconds(Integer sleepSeconds) {
    this.sleepSeconds = sleepSeconds;
  }

  public Integer getSlaveFailCountThreshold() {
    return slaveFailCountThreshold;
  }

  public void setSlaveFailCountThreshold(Integer slaveFailCountThreshold) {
    this.slaveFailCountThreshold = slaveFailCountThreshold;
  }

  public String getUpgradeFromCdhVersion() {
    return upgradeFromCdhVersion;
  }

  public void setUpgradeFromCdhVersion(String upgradeFromCdhVersion) {
    this.upgradeFromCdhVersion = upgradeFromCdhVersion;
  }

  public String getUpgradeToCdhVersion() {
    return upgradeToCdhVersion;
  }

  public void setUpgradeToCdhVersion(String upgradeToCdhVersion) {
    this.upgradeToCdhVersion = upgradeToCdhVersion;
  }

  public List<String> getUpgradeServiceNames() {
    return upgradeServiceNames;
  }

  public void setUpgradeServiceNames(List<String> upgradeServiceNames) {
    this.upgradeServiceNames = upgradeServiceNames;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRollingUpgradeServicesArgs that = (ApiRollingUpgradeServicesArgs) o;
    return Objects.equal(slaveBatchSize, that.slaveBatchSize) &&
        Objects.equal(sleepSeconds, that.sleepSeconds) &&
        Objects.equal(slaveFailCountThreshold, that.slaveFailCountThreshold) &&
        Objects.equal(upgradeFromCdhVersion, that.upgradeFromCdhVersion) &&
        Objects.equal(upgradeToCdhVersion, that.upgradeToCdhVersion) &&
        Objects.equal(upgradeServiceNames, that.upgradeServiceNames);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(slaveBatchSize, sleepSeconds, slaveFailCountThreshold, upgradeFromCdhVersion, upgradeToCdhVersion, upgradeServiceNames);
  }

  @Override
  public String toString() {
    // toStringHelper prints unset fields as null, for example
    // ApiRollingUpgradeServicesArgs{slaveBatchSize=null, ...}, so they show rather than being
    // dropped.
    return MoreObjects.toStringHelper(this)
        .add("slaveBatchSize", slaveBatchSize)
        .add("sleepSeconds", sleepSeconds)
        .add("slaveFailCountThreshold", slaveFailCountThreshold)
        .add("upgradeFromCdhVersion", upgradeFromCdhVersion)
        .add("upgradeToCdhVersion", upgradeToCdhVersion)
        .add("upgradeServiceNames", upgradeServiceNames)
        .toString();
  }
}
