/*
 * Holds YARN fair scheduler allocation settings as a Jackson-bound data object. Unknown JSON
 * properties are ignored when reading, and properties are written in alphabetical order. Every
 * field uses a boxed or reference type, so an unset setting stays null rather than taking a
 * primitive default. Equality and hashing both cover all ten fields.
 */
package com.wellerix.cmf.service.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.base.Objects;

import java.util.List;

/**
 * Represents an allocations.xml file, which contains YARN fair scheduler
 * configuration.
 */
@JsonPropertyOrder(alphabetic = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Allocations {

  @JsonProperty
  public List<User> users;

  @JsonProperty
  public List<Queue> queues;

  @JsonProperty
  public Integer userMaxAppsDefault;

  @JsonProperty
  public Long defaultFairSharePreemptionTimeout;

  @JsonProperty
  public Long defaultMinSharePreemptionTimeout;

  @JsonProperty
  public Double defaultFairSharePreemptionThreshold;

  @JsonProperty
  public Integer queueMaxAppsDefault;

  @JsonProperty
  public String defaultQueueSchedulingPolicy;

  @JsonProperty
  public Double queueMaxAMShareDefault;

  @JsonProperty
  public List<QueuePlacementRule> queuePlacementRules;

  @Override
  public int hashCode() {
    // Hashes the same ten fields that equals compares, which keeps the equals/hashCode contract; a
    // field added to one method must also be added to the other.
    return Objects.hashCode(users, queues, userMaxAppsDefault,
        defaultFairSharePreemptionTimeout, defaultMinSharePreemptionTimeout,
        defaultFairSharePreemptionThreshold, queueMaxAppsDefault,
        defaultQueueSchedulingPolicy, queueMaxAMShareDefault, queuePlacementRules);
  }

  @Override
  public boolean equals(Object other) {
    // The instanceof test also returns false for null.
    if (!(other instanceof Allocations)) {
      return false;
    }

    Allocations otherAllocs = (Allocations) other;
    // Objects.equal is null-safe, so two unset fields count as equal. The lists compare element by
    // element in order, using the equals of their element types.
    return Objects.equal(users, otherAllocs.users)
        && Objects.equal(queues, otherAllocs.queues)
        && Objects.equal(userMaxAppsDefault, otherAllocs.userMaxAppsDefault)
        && Objects.equal(defaultFairSharePreemptionTimeout,
            otherAllocs.defaultFairSharePreemptionTimeout)
        && Objects.equal(defaultMinSharePreemptionTimeout,
            otherAllocs.defaultMinSharePreemptionTimeout)
        && Objects.equal(defaultFairSharePreemptionThreshold,
            otherAllocs.defaultFairSharePreemptionThreshold)
        && Objects.equal(queueMaxAppsDefault, otherAllocs.queueMaxAppsDefault)
        && Objects.equal(defaultQueueSchedulingPolicy,
            otherAllocs.defaultQueueSchedulingPolicy)
        && Objects.equal(queueMaxAMShareDefault, otherAllocs.queueMaxAMShareDefault)
        && Objects.equal(queuePlacementRules, otherAllocs.queuePlacementRules);
  }
}
