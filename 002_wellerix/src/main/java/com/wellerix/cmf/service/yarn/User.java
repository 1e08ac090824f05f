package com.wellerix.cmf.service.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * A per-user limit of the Fair Scheduler allocations: the user's name and the most applications
 * the user may run at once. Either field may be null when absent from the input.
 */
@JsonPropertyOrder(alphabetic = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
  @JsonProperty
  public String name;

  @JsonProperty
  public Integer maxRunningApps;

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof User)) {
      return false;
    }

    User that = (User) other;
    return Objects.equal(name, that.name)
        && Objects.equal(maxRunningApps, that.maxRunningApps);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, maxRunningApps);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("maxRunningApps", maxRunningApps)
        .toString();
  }
}
