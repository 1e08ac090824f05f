/*
 * Holds the three numbers of a simple rolling restart of a cluster: batch size, sleep interval and
 * failure threshold. It maps to simpleRollingRestartClusterArgs and has the same fields as
 * ApiRollingUpgradeClusterArgs, but it is a distinct class.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "simpleRollingRestartClusterArgs")
public class ApiSimpleRollingRestartClusterArgs {
  /**
   * Integer rather than int, so an unset field is null.
   */
  private Integer slaveBatchSize;
  private Integer sleepSeconds;
  private Integer slaveFailCountThreshold;

  public ApiSimpleRollingRestartClusterArgs() {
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because of the getClass check, an instance never equals an ApiRollingUpgradeClusterArgs,
    // even with the same three values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiSimpleRollingRestartClusterArgs that = (ApiSimpleRollingRestartClusterArgs) o;
    return Objects.equal(slaveBatchSize, that.slaveBatchSize) &&
        Objects.equal(sleepSeconds, that.sleepSeconds) &&
        Objects.equal(slaveFailCountThreshold, that.slaveFailCountThreshold);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(slaveBatchSize, sleepSeconds, slaveFailCountThreshold);
  }

  @Override
  public String toString() {
    // Prints the fields in declaration order; after only setSlaveBatchSize(1) the result is
    // ApiSimpleRollingRestartClusterArgs{slaveBatchSize=1, sleepSeconds=null,
    // slaveFailCountThreshold=null}.
    return MoreObjects.toStringHelper(this)
        .add("slaveBatchSize", slaveBatchSize)
        .add("sleepSeconds", sleepSeconds)
        .add("slaveFailCountThreshold", slaveFailCountThreshold)
        .toString();
  }
}
