/*
 * Carries one named set of per-schedule limits for a queue as a JSON-mapped bean with public
 * fields. The limits cover resource bounds, running-app and AM-share limits, weight, and Impala
 * query admission settings. Jackson writes properties alphabetically and ignores unknown keys when
 * reading. equals, hashCode and toString each cover all sixteen fields through null-safe Guava
 * helpers.
 */
package com.wellerix.cmf.service.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Map;

@JsonPropertyOrder(alphabetic = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulableProperties {
  /**
   * The SchedulableAllocations presets set this to default and leave every other field null.
   */
  @JsonProperty
  public String scheduleName;

  @JsonProperty
  public Queue.Resource minResources;

  @JsonProperty
  public Queue.Resource maxResources;

  @JsonProperty
  public Queue.Resource maxChildResources;

  @JsonProperty
  public Integer maxRunningApps;

  @JsonProperty
  public Double weight;

  @JsonProperty
  public Double maxAMShare;

  @JsonProperty
  public Integer impalaMaxRunningQueries;

  @JsonProperty
  public Integer impalaMaxQueuedQueries;

  @JsonProperty
  public Integer impalaMaxMemory;

  @JsonProperty
  public Integer impalaDefaultQueryMemLimit;

  @JsonProperty
  public Long impalaMinQueryMemLimit;

  @JsonProperty
  public Long impalaMaxQueryMemLimit;

  @JsonProperty
  public Boolean impalaClampMemLimitQueryOption;

  @JsonProperty
  public Integer impalaQueueTimeout;

  /**
   * Compared with Map equality, so entry order does not matter but every key and value must match.
   */
  @JsonProperty
  public Map<String, String> impalaDefaultQueryOptions;

  @Override
  public int hashCode() {
    // Covers exactly the fields equals compares, so equal objects always hash alike, and null
    // fields hash without error.
    return Objects.hashCode(scheduleName,
        minResources,
        maxResources,
        maxChildResources,
        maxRunningApps,
        weight,
        maxAMShare,
        impalaMaxRunningQueries,
        impalaMaxQueuedQueries,
        impalaMaxMemory,
        impalaDefaultQueryMemLimit,
        impalaMinQueryMemLimit,
        impalaMaxQueryMemLimit,
        impalaClampMemLimitQueryOption,
        impalaQueueTimeout,
        impalaDefaultQueryOptions);
  }

  @Override
  public boolean equals(Object other) {
    // Null or any object that is not a SchedulableProperties returns false.
    if (!(other instanceof SchedulableProperties)) {
      return false;
    }
    SchedulableProperties otherProps = (SchedulableProperties)other;
    // Every field is compared, nulls included: a null weight equals only another null weight,
    // never 0.0.
    return Objects.equal(scheduleName, otherProps.scheduleName)
        && Objects.equal(minResources, otherProps.minResources)
        && Objects.equal(maxResources, otherProps.maxResources)
        && Objects.equal(maxChildResources, otherProps.maxChildResources)
        && Objects.equal(maxRunningApps, otherProps.maxRunningApps)
        && Objects.equal(weight, otherProps.weight)
        && Objects.equal(maxAMShare, otherProps.maxAMShare)
        && Objects.equal(impalaMaxRunningQueries,
        otherProps.impalaMaxRunningQueries)
        && Objects.equal(impalaMaxQueuedQueries,
        otherProps.impalaMaxQueuedQueries)
        && Objects.equal(impalaMaxMemory, otherProps.impalaMaxMemory)
        && Objects.equal(impalaDefaultQueryMemLimit,
        otherProps.impalaDefaultQueryMemLimit)
        && Objects.equal(impalaMinQueryMemLimit,
        otherProps.impalaMinQueryMemLimit)
        && Objects.equal(impalaMaxQueryMemLimit,
        otherProps.impalaMaxQueryMemLimit)
        && Objects.equal(impalaClampMemLimitQueryOption,
        otherProps.impalaClampMemLimitQueryOption)
        && Objects.equal(impalaQueueTimeout, otherProps.impalaQueueTimeout)
        && Objects.equal(impalaDefaultQueryOptions,
        otherProps.impalaDefaultQueryOptions);
  }

  @Override
  public String toString() {
    // Nested values print through their own toString, including the Queue.Resource fields and the
    // options map.
    return MoreObjects.toStringHelper(this)
        .add("scheduleName", scheduleName)
        .add("minResources", minResources)
        .add("maxResources", maxResources)
        .add("maxChildResources", maxChildResources)
        .add("maxRunningApps", maxRunningApps)
        .add("weight", weight)
        .add("maxAMShare", maxAMShare)
        .add("impalaMaxRunningQueries", impalaMaxRunningQueries)
        .add("impalaMaxQueuedQueries", impalaMaxQueuedQueries)
        .add("impalaMaxMemory", impalaMaxMemory)
        .add("impalaDefaultQueryMemLimit", impalaDefaultQueryMemLimit)
        .add("impalaMinQueryMemLimit", impalaMinQueryMemLimit)
        .add("impalaMaxQueryMemLimit", impalaMaxQueryMemLimit)
        .add("impalaClampMemLimitQueryOption", impalaClampMemLimitQueryOption)
        .add("impalaQueueTimeout", impalaQueueTimeout)
        .add("impalaDefaultQueryOptions", impalaDefaultQueryOptions)
        .toString();
  }
}
