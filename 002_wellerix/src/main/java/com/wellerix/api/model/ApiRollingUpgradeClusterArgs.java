/*
 * Holds the batch size, failure threshold and sleep interval of a cluster-wide rolling upgrade
 * request, mapped to the XML element rollingUpgradeClusterArgs; each field is a nullable Integer
 * that stays null until its setter runs.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "rollingUpgradeClusterArgs")
public class ApiRollingUpgradeClusterArgs {
  private Integer slaveBatchSize;
  private Integer slaveFailCountThreshold;
  private Integer sleepSeconds;

  public ApiRollingUpgradeClusterArgs() {
  }

  public Integer getSlaveBatchSize() {
    return slaveBatchSize;
  }

  public void setSlaveBatchSize(Integer slaveBatchSize) {
    this.slaveBatchSize = slaveBatchSize;
  }

  public Integer getSlaveFailCountThreshold() {
    return slaveFailCountThreshold;
  }

  public void setSlaveFailCountThreshold(Integer slaveFailCountThreshold) {
    this.slaveFailCountThreshold = slaveFailCountThreshold;
  }

  public Integer getSleepSeconds() {
    return sleepSeconds;
  }

  public void setSleepSeconds(Integer sleepSeconds) {
    this.sleepSeconds = sleepSeconds;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRollingUpgradeClusterArgs that = (ApiRollingUpgradeClusterArgs) o;
    // Compares the fields in the same order they are hashed; a null on only one side makes the
    // objects unequal.
    return Objects.equal(slaveBatchSize, that.slaveBatchSize) &&
        Objects.equal(slaveFailCountThreshold, that.slaveFailCountThreshold) &&
        Objects.equal(sleepSeconds, that.sleepSeconds);
  }

  @Override
  public int hashCode() {
    // With all three fields unset the result is 31 * 31 * 31 = 29791: Guava starts at 1,
    // multiplies by 31 for each field and adds 0 for a null.
    return Objects.hashCode(slaveBatchSize, slaveFailCountThreshold, sleepSeconds);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("slaveBatchSize", slaveBatchSize)
        .add("slaveFailCountThreshold", slaveFailCountThreshold)
        .add("sleepSeconds", sleepSeconds)
        .toString();
  }
}
