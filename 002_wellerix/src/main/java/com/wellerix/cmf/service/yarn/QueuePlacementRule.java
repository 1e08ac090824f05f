/*
 * Holds one queue placement rule as a Jackson bean, with alphabetical property order and unknown
 * JSON keys ignored. A rule may nest further rules in its rules list, so equals, hashCode and
 * toString all recurse through that list.
 */
package com.wellerix.cmf.service.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

/**
 * Configuration bean for a Fair Scheduler placement rule.
 */
@JsonPropertyOrder(alphabetic = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueuePlacementRule {
  @JsonProperty
  public String name;

  @JsonProperty
  public Boolean create;

  @JsonProperty
  public String queue;

  @JsonProperty
  public List<QueuePlacementRule> rules;

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof QueuePlacementRule)) {
      return false;
    }

    QueuePlacementRule that = (QueuePlacementRule)other;
    // Nested rule lists compare element by element in order, and a null on both sides counts as
    // equal.
    return Objects.equal(name, that.name)
        && Objects.equal(create, that.create)
        && Objects.equal(queue, that.queue)
        && Objects.equal(rules, that.rules);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, create, queue, rules);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("create", create)
        .add("queue", queue)
        .add("rules", rules)
        .toString();
  }
}
