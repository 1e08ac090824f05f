/*
 * Holds the options of a cluster-wide rolling restart request and maps them to the XML element
 * rollingRestartClusterArgs through JAXB. JAXB builds it with the no-argument constructor and
 * fills it through the setters. Every field is a boxed type or a reference, so anything the caller
 * leaves out stays null rather than 0 or false. equals, hashCode and toString walk the same eight
 * fields in the same order, so two equal instances also hash alike.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "rollingRestartClusterArgs")
public class ApiRollingRestartClusterArgs {
  private Integer slaveBatchSize;
  private Integer sleepSeconds;
  private Integer slaveFailCountThreshold;
  private Boolean staleConfigsOnly;
  private Boolean unUpgradedOnly;
  private Boolean redeployClientConfiguration;
  /**
   * Typed as Object, so whatever JAXB or a caller puts here is stored as is, and equals compares
   * it through that value's own equals method.
   */
  private Object rolesToInclude;
  /**
   * The setter keeps the caller's list reference, so later changes to that list show through this
   * object and change its hash code.
   */
  private List<String> restartServiceNames;

  public ApiRollingRestartClusterArgs() {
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

  public Boolean getRedeployClientConfiguration() {
    return redeployClientConfiguration;
  }

  public void setRedeployClientConfiguration(Boolean redeployClientConfiguration) {
    this.redeployClientConfiguration = redeployClientConfiguration;
  }

  public Object getRolesToInclude() {
    return rolesToInclude;
  }

  public void setRolesToInclude(Object rolesToInclude) {
    this.rolesToInclude = rolesToInclude;
  }

  public List<String> getRestartServiceNames() {
    return restartServiceNames;
  }

  public void setRestartServiceNames(List<String> restartServiceNames) {
    this.restartServiceNames = restartServiceNames;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals an
    // instance of this class, even with the same field values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRollingRestartClusterArgs that = (ApiRollingRestartClusterArgs) o;
    // Guava's Objects.equal treats two nulls as equal, so two freshly built argument objects with
    // nothing set compare equal.
    return Objects.equal(slaveBatchSize, that.slaveBatchSize) &&
        Objects.equal(sleepSeconds, that.sleepSeconds) &&
        Objects.equal(slaveFailCountThreshold, that.slaveFailCountThreshold) &&
        Objects.equal(staleConfigsOnly, that.staleConfigsOnly) &&
        Objects.equal(unUpgradedOnly, that.unUpgradedOnly) &&
        Objects.equal(redeployClientConfiguration, that.redeployClientConfiguration) &&
        Objects.equal(rolesToInclude, that.rolesToInclude) &&
        Objects.equal(restartServiceNames, that.restartServiceNames);
  }

  @Override
  public int hashCode() {
    // Must list the same fields as equals; the hash is Arrays.hashCode over the eight values, and
    // a null field counts as 0.
    return Objects.hashCode(slaveBatchSize, sleepSeconds, slaveFailCountThreshold, staleConfigsOnly, unUpgradedOnly, redeployClientConfiguration, rolesToInclude, restartServiceNames);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("slaveBatchSize", slaveBatchSize)
        .add("sleepSeconds", sleepSeconds)
        .add("slaveFailCountThreshold", slaveFailCountThreshold)
        .add("staleConfigsOnly", staleConfigsOnly)
        .add("unUpgradedOnly", unUpgradedOnly)
        .add("redeployClientConfiguration", redeployClientConfiguration)
        .add("rolesToInclude", rolesToInclude)
        .add("restartServiceNames", restartServiceNames)
        .toString();
  }
}
