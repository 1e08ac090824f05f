/*
 * Collects the options for a rolling restart as an XML-bound bean: three numeric settings, two
 * flags and two lists of role types and role names. Every field is boxed and starts null, so an
 * unset option stays distinguishable from 0 or false, and equals, hashCode and toString all cover
 * the same seven fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "rollingRestartArgs")
public class ApiRollingRestartArgs {
  /**
   * The three Integer settings accept any value, zero or negative included, since no range is
   * checked here; reading one into an int while it is null throws NullPointerException.
   */
  private Integer slaveBatchSize;
  private Integer sleepSeconds;
  private Integer slaveFailCountThreshold;
  /**
   * Both Boolean filters stay null when unset, and unboxing one in a condition without a null
   * check throws.
   */
  private Boolean staleConfigsOnly;
  private Boolean unUpgradedOnly;
  /**
   * Both lists keep the reference passed to their setters, so edits to the caller's list show up
   * here and change hashCode.
   */
  private List<String> restartRoleTypes;
  private List<String> restartRoleNames;

  public ApiRollingRestartArgs() {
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

  public Boolean getStaleConfigsOnly() {
    return staleConfigsOnly;
  }

  public void setStaleConfigsOnly(Boolean staleConfigsOnly) {
    this.staleConfigsOnly = staleConfigsOnly;
  }

  public Boolean getUnUpgradedOnly() {
    return unUpgradedOnly;
  }

  public void setUnUpgradedOnly(Boolean unUpgradedOnly) {
    this.unUpgradedOnly = unUpgradedOnly;
  }

  public List<String> getRestartRoleTypes() {
    return restartRoleTypes;
  }

  public void setRestartRoleTypes(List<String> restartRoleTypes) {
    this.restartRoleTypes = restartRoleTypes;
  }

  public List<String> getRestartRoleNames() {
    return restartRoleNames;
  }

  public void setRestartRoleNames(List<String> restartRoleNames) {
    this.restartRoleNames = restartRoleNames;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRollingRestartArgs that = (ApiRollingRestartArgs) o;
    // List fields compare element by element in order, so role names [a, b] and [b, a] make two
    // args unequal, and null differs from an empty list.
    return Objects.equal(slaveBatchSize, that.slaveBatchSize) &&
        Objects.equal(sleepSeconds, that.sleepSeconds) &&
        Objects.equal(slaveFailCountThreshold, that.slaveFailCountThreshold) &&
        Objects.equal(staleConfigsOnly, that.staleConfigsOnly) &&
        Objects.equal(unUpgradedOnly, that.unUpgradedOnly) &&
        Objects.equal(restartRoleTypes, that.restartRoleTypes) &&
        Objects.equal(restartRoleNames, that.restartRoleNames);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(slaveBatchSize, sleepSeconds, slaveFailCountThreshold, staleConfigsOnly, unUpgradedOnly, restartRoleTypes, restartRoleNames);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("slaveBatchSize", slaveBatchSize)
        .add("sleepSeconds", sleepSeconds)
        .add("slaveFailCountThreshold", slaveFailCountThreshold)
        .add("staleConfigsOnly", staleConfigsOnly)
        .add("unUpgradedOnly", unUpgradedOnly)
        .add("restartRoleTypes", restartRoleTypes)
        .add("restartRoleNames", restartRoleNames)
        .toString();
  }
}
