/*
 * Holds one scheduler queue's settings as a Jackson bean that reads and writes JSON with
 * properties in alphabetical order and skips unknown keys. A queue nests child queues through its
 * queues list, so a whole queue tree moves as one object, and equals and hashCode recurse through
 * that list. The nested Resource type carries a limit either as exact amounts or as percents and
 * renders it in two text forms: toString covers memory and vcores only, while toNewStyleString
 * also covers gpu. Every field is public and may be null, meaning unset.
 */
package com.wellerix.cmf.service.yarn;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents a queue in queue manager.
 */
@JsonPropertyOrder(alphabetic = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Queue {
  /**
   * Represents a resource configuration.
   */
  @JsonPropertyOrder(alphabetic = true)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Resource {
    /**
     * Exact amounts (memory, vcores, gpu) and percent amounts are separate fields; both formatters
     * below pick one group and prefer the exact one.
     */
    @JsonProperty
    public Integer memory;

    @JsonProperty
    public Integer vcores;

    @JsonProperty
    public Float memoryPercent;

    @JsonProperty
    public Float cpuPercent;

    @JsonProperty
    public Integer gpu;

    @JsonProperty
    public Float gpuPercent;

    @Override
    public int hashCode() {
      // Uses the same six fields as equals, so equal resources hash alike.
      return Objects.hashCode(memory, vcores, memoryPercent, cpuPercent, gpu,
          gpuPercent);
    }

    @Override
    public boolean equals(Object other) {
      if (other == null) {
        return false;
      }
      if (!(other instanceof Resource)) {
        return false;
      }

      Resource that = (Resource)other;

      // Equal only when each of the six fields matches, with two nulls counting as a match; exact
      // and percent values are never converted into each other to compare.
      return Objects.equal(memory, that.memory)
          && Objects.equal(vcores, that.vcores)
          && Objects.equal(cpuPercent, that.cpuPercent)
          && Objects.equal(memoryPercent, that.memoryPercent)
          && Objects.equal(gpu, that.gpu)
          && Objects.equal(gpuPercent, that.gpuPercent);
    }

    @Override
    public String toString() {
      // The exact form is used only when both memory and vcores are set, e.g. 2048 and 4 give
      // "2048 mb, 4 vcores"; gpu never appears in this form.
      if (memory != null && vcores != null) {
        return String.format("%d mb, %d vcores", memory, vcores);
      } else if (memoryPercent != null && cpuPercent != null) {
        // Special case for when the percents are the same.
        if (Float.compare(memoryPercent, cpuPercent) == 0) {
          // The Float is formatted by %s, so 25.0f for both percents gives "25.0%".
          return String.format("%s%%", memoryPercent);
        }

        return String.format(
            "%s%% memory, %s%% cpu",
            memoryPercent,
            cpuPercent);
      } else {
        // Reached when neither pair is complete, e.g. only memory set, or only memoryPercent set.
        return "";
      }
    }

    /**
     * Generates a formatted string of the resource.
     *
     * @return formatted string
     */
    public String toNewStyleString() {
      List<String> resources = new ArrayList<>();

      // Any one exact value makes the whole string exact and drops all percents, e.g. memory=1024
      // and gpu=2 with cpuPercent=50 gives "memory-mb=1024, yarn.io/gpu=2".
      if (memory != null
          || vcores != null
          || gpu != null) {
        // Defined exact resources
        if (memory != null) {
          resources.add(String.format("memory-mb=%d", memory));
        }
        if (vcores != null) {
          resources.add(String.format("vcores=%d", vcores));
        }
        if (gpu != null) {
          resources.add(String.format("yarn.io/gpu=%d", gpu));
        }
      } else {
        // Defined percents
        if (memoryPercent != null) {
          // A percent of 50.0f prints as "memory-mb=50.0%".
          resources.add(String.format("memory-mb=%s%%", memoryPercent));
        }
        if (cpuPercent != null) {
          resources.add(String.format("vcores=%s%%", cpuPercent));
        }
        if (gpuPercent != null) {
          resources.add(String.format("yarn.io/gpu=%s%%", gpuPercent));
        }
      }

      // The list is empty only when every field is null, the same case in which isNull returns
      // true.
      if (resources.isEmpty()) {
        return "";
      } else {
        return String.join(", ", resources);
      }
    }

    /**
     * Kept out of JSON so Jackson does not write this getter as a boolean property named null.
     */
    @JsonIgnore
    public boolean isNull() {
      // True only when all six fields are null, i.e. no limit of either kind is set.
      return memory == null
          && vcores == null
          && memoryPercent == null
          && cpuPercent == null
          && gpu == null
          && gpuPercent == null;
    }
  }

  @JsonProperty
  public Resource minResources;

  @JsonProperty
  public Resource maxResources;

  @JsonProperty
  public Resource maxChildResources;

  @JsonProperty
  public Integer maxRunningApps;

  @JsonProperty
  public Double weight;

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

  @JsonProperty
  public String aclSubmitApps;

  @JsonProperty
  public Double maxAMShare;

  @JsonProperty
  public String aclAdministerApps;

  /**
   * Child queues; each child is itself a Queue, which makes equals and hashCode recurse over the
   * whole subtree.
   */
  @JsonProperty
  public List<Queue> queues;

  @JsonProperty
  public String name;

  @JsonProperty
  public String type;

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

  @JsonProperty
  public Map<String, String> impalaDefaultQueryOptions;

  @Override
  public int hashCode() {
    // Covers the same 25 fields as equals, in a different order, which does not affect the equals
    // and hashCode contract.
    return Objects.hashCode(minResources,
        maxResources,
        maxChildResources,
        maxRunningApps,
        weight,
        minSharePreemptionTimeout,
        fairSharePreemptionTimeout,
        fairSharePreemptionThreshold,
        allowPreemptionFrom,
        schedulingPolicy,
        aclSubmitApps,
        maxAMShare,
        aclAdministerApps,
        queues,
        name,
        type,
        impalaMaxRunningQueries,
        impalaMaxQueuedQueries,
        impalaMaxMemory,
        impalaQueueTimeout,
        impalaDefaultQueryMemLimit,
        impalaMinQueryMemLimit,
        impalaMaxQueryMemLimit,
        impalaClampMemLimitQueryOption,
        impalaDefaultQueryOptions);
  }

  @Override
  public boolean equals(Object other) {
    // The instanceof test also returns false for null, so no separate null check is needed.
    if (!(other instanceof Queue)) {
      return false;
    }
    Queue otherQueue = (Queue)other;

    // Child lists compare element by element in order, so the same children in another order make
    // two queues unequal.
    return Objects.equal(minResources, otherQueue.minResources)
        && Objects.equal(maxResources, otherQueue.maxResources)
        && Objects.equal(maxChildResources, otherQueue.maxChildResources)
        && Objects.equal(maxRunningApps, otherQueue.maxRunningApps)
        && Objects.equal(weight, otherQueue.weight)
        && Objects.equal(minSharePreemptionTimeout,
        otherQueue.minSharePreemptionTimeout)
        && Objects.equal(fairSharePreemptionTimeout,
        otherQueue.fairSharePreemptionTimeout)
        && Objects.equal(fairSharePreemptionThreshold,
        otherQueue.fairSharePreemptionThreshold)
        && Objects.equal(allowPreemptionFrom, otherQueue.allowPreemptionFrom)
        && Objects.equal(schedulingPolicy, otherQueue.schedulingPolicy)
        && Objects.equal(aclSubmitApps, otherQueue.aclSubmitApps)
        && Objects.equal(maxAMShare, otherQueue.maxAMShare)
        && Objects.equal(aclAdministerApps, otherQueue.aclAdministerApps)
        && Objects.equal(queues, otherQueue.queues)
        && Objects.equal(name, otherQueue.name)
        && Objects.equal(type, otherQueue.type)
        && Objects.equal(impalaMaxQueuedQueries,
        otherQueue.impalaMaxQueuedQueries)
        && Objects.equal(impalaMaxRunningQueries,
        otherQueue.impalaMaxRunningQueries)
        && Objects.equal(impalaMaxMemory, otherQueue.impalaMaxMemory)
        && Objects.equal(impalaQueueTimeout, otherQueue.impalaQueueTimeout)
        && Objects.equal(impalaDefaultQueryMemLimit,
        otherQueue.impalaDefaultQueryMemLimit)
        && Objects.equal(impalaMinQueryMemLimit,
        otherQueue.impalaMinQueryMemLimit)
        && Objects.equal(impalaMaxQueryMemLimit,
        otherQueue.impalaMaxQueryMemLimit)
        && Objects.equal(impalaClampMemLimitQueryOption,
        otherQueue.impalaClampMemLimitQueryOption)
        && Objects.equal(impalaDefaultQueryOptions,
        otherQueue.impalaDefaultQueryOptions);
  }
}
