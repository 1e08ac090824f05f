/*
 * Represents one node of a queue tree: its name, type, ACL strings, preemption settings,
 * scheduling policy, child queues and a list of named property sets. Jackson writes properties
 * alphabetically and ignores unknown keys when reading. equals, hashCode and toString walk the
 * child queues recursively. Their cost therefore grows with the whole subtree, and the tree must
 * contain no cycles.
 */
package com.wellerix.cmf.service.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

@JsonPropertyOrder(alphabetic = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulableQueue {
  @JsonProperty
  public String name;

  @JsonProperty
  public String type;

  @JsonProperty
  public String aclSubmitApps;

  @JsonProperty
  public String aclAdministerApps;

  @JsonProperty
  public Long minSharePreemptionTimeout;

  @JsonProperty
  public Long fairSharePreemptionTimeout;

  @JsonProperty
  public Double fairSharePreemptionThreshold;

  @JsonProperty
  public Boolean allowPreemptionFrom;

  @JsonProperty
  public String schedulingPolicy;

  /**
   * Queues built by SchedulableAllocations start with an empty mutable list, but JSON input may
   * leave this null. Objects.equal treats a null list and an empty list as different.
   */
  @JsonProperty
  public List<SchedulableQueue> queues;

  /**
   * The SchedulableAllocations presets fill this with one entry whose scheduleName is default.
   */
  @JsonProperty
  public List<SchedulableProperties> schedulablePropertiesList;

  @Override
  public int hashCode() {
    // Lists the fields in a different order from equals, but covers the same eleven fields, which
    // keeps hashing consistent with equality.
    return Objects.hashCode(schedulablePropertiesList,
        aclSubmitApps,
        aclAdministerApps,
        queues,
        name,
        type,
        minSharePreemptionTimeout,
        fairSharePreemptionTimeout,
        fairSharePreemptionThreshold,
        allowPreemptionFrom,
        schedulingPolicy
    );
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof SchedulableQueue)) {
      return false;
    }
    SchedulableQueue otherQueue = (SchedulableQueue)other;
    // Child lists compare in order, so swapping two sibling queues makes otherwise identical trees
    // unequal.
    return Objects.equal(schedulablePropertiesList,
        otherQueue.schedulablePropertiesList)
        && Objects.equal(aclSubmitApps, otherQueue.aclSubmitApps)
        && Objects.equal(aclAdministerApps, otherQueue.aclAdministerApps)
        && Objects.equal(queues, otherQueue.queues)
        && Objects.equal(name, otherQueue.name)
        && Objects.equal(type, otherQueue.type)
        && Objects.equal(schedulingPolicy, otherQueue.schedulingPolicy)
        && Objects.equal(minSharePreemptionTimeout,
             otherQueue.minSharePreemptionTimeout)
        && Objects.equal(fairSharePreemptionTimeout,
             otherQueue.fairSharePreemptionTimeout)
        && Objects.equal(fairSharePreemptionThreshold,
             otherQueue.fairSharePreemptionThreshold)
        && Objects.equal(allowPreemptionFrom,
             otherQueue.allowPreemptionFrom);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("type", type)
        .add("aclSubmitApps", aclSubmitApps)
        .add("aclAdministerApps", aclAdministerApps)
        .add("minSharePreemptionTimeout", minSharePreemptionTimeout)
        .add("fairSharePreemptionTimeout", fairSharePreemptionTimeout)
        .add("fairSharePreemptionThreshold", fairSharePreemptionThreshold)
        .add("allowPreemptionFrom", allowPreemptionFrom)
        .add("schedulingPolicy", schedulingPolicy)
        .add("queues", queues)
        .add("schedulablePropertiesList", schedulablePropertiesList)
        .toString();
  }
}
