/*
 * Holds a scheduler allocation configuration as a JSON-mapped bean with public fields, and builds
 * preset defaults for it. Jackson writes the properties in alphabetical order and skips unknown
 * keys when reading. equals, hashCode and toString all cover the same ten fields. Each static
 * preset funnels into newDefaultValueWithOptions, which builds a root queue tree through
 * newDefaultRootQueue and createEmptyQueue. Only in the nested-user-queue preset does it also
 * build a placement rule list through newDefaultQueuePlacementRules.
 */
package com.wellerix.cmf.service.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

@JsonPropertyOrder(alphabetic = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulableAllocations {
  /**
   * Fields stay null when absent from the JSON; the presets below fill only users, queues and, in
   * one case, queuePlacementRules.
   */
  @JsonProperty
  public List<User> users;

  @JsonProperty
  public List<SchedulableQueue> queues;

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

  /**
   * Kept in list order, and equals compares position by position, so the same rules in another
   * order make two allocations unequal.
   */
  @JsonProperty
  public List<QueuePlacementRule> queuePlacementRules;

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal allocations always hash alike.
    return Objects.hashCode(users, queues, userMaxAppsDefault,
        defaultFairSharePreemptionTimeout, defaultMinSharePreemptionTimeout,
        defaultFairSharePreemptionThreshold, queueMaxAppsDefault,
        defaultQueueSchedulingPolicy, queueMaxAMShareDefault,
        queuePlacementRules);
  }

  @Override
  public boolean equals(Object other) {
    // A null argument fails instanceof and yields false, so no separate null check is needed.
    if (!(other instanceof SchedulableAllocations)) {
      return false;
    }
    SchedulableAllocations otherAllocs = (SchedulableAllocations)other;
    // Guava Objects.equal is null-safe, so two null fields match; list fields recurse into the
    // equals of their element types.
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
        && Objects.equal(queueMaxAMShareDefault,
           otherAllocs.queueMaxAMShareDefault)
        && Objects.equal(queuePlacementRules, otherAllocs.queuePlacementRules);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("users", users)
        .add("queues", queues)
        .add("userMaxAppsDefault", userMaxAppsDefault)
        .add("defaultFairSharePreemptionTimeout", defaultFairSharePreemptionTimeout)
        .add("defaultMinSharePreemptionTimeout", defaultMinSharePreemptionTimeout)
        .add("defaultFairSharePreemptionThreshold", defaultFairSharePreemptionThreshold)
        .add("queueMaxAppsDefault", queueMaxAppsDefault)
        .add("defaultQueueSchedulingPolicy", defaultQueueSchedulingPolicy)
        .add("queueMaxAMShareDefault", queueMaxAMShareDefault)
        .add("queuePlacementRules", queuePlacementRules)
        .toString();
  }

  /**
   * Gives the queue non-null, mutable child and properties lists so callers can add to them, plus
   * one properties entry named default. For example, createEmptyQueue("root") yields name root, no
   * children, and one entry with scheduleName default and every limit null.
   */
  private static SchedulableQueue createEmptyQueue(String queueName) {
    SchedulableQueue queue = new SchedulableQueue();
    queue.name = queueName;
    queue.queues = Lists.newArrayList();
    queue.schedulablePropertiesList = Lists.newArrayList();
    SchedulableProperties property = new SchedulableProperties();
    property.scheduleName = "default";
    queue.schedulablePropertiesList.add(property);
    return queue;
  }

  /**
   * Preset with a users parent queue and the drf policy on every generated queue.
   * includeDefaultRule decides whether the final default placement rule is appended, giving three
   * rules when true and two when false.
   */
  public static SchedulableAllocations newDefaultValueForYARNWithNestedUserQueue(
      boolean includeDefaultRule) {
    return newDefaultValueWithOptions(
        true, true, "drf", includeDefaultRule);
  }

  /**
   * YARN preset without nested user queues: root with one default child, null scheduling policies,
   * and queuePlacementRules left null.
   */
  public static SchedulableAllocations newDefaultValueForYARN() {
    return newDefaultValueWithOptions(true, false, null, true);
  }

  /**
   * Impala preset: root with one default child and null policies; queuePlacementRules stays null
   * because useNestedUserQueue is false.
   */
  public static SchedulableAllocations newDefaultValueForImpala() {
    return newDefaultValueWithOptions(false, false, null, true);
  }

  private static SchedulableAllocations newDefaultValueWithOptions(
      boolean isYarn,
      boolean useNestedUserQueue,
      String schedulingPolicy,
      boolean includeDefaultRule) {
    SchedulableAllocations allocs = new SchedulableAllocations();
    // One flag drives both the users parent queue and the placement rules, so the rules are built
    // only when the users queue is built.
    boolean createDefaultNestedUserQueue = useNestedUserQueue;
    boolean createDefaultQueuePlacementRules = useNestedUserQueue;
    // isYarn reaches only the create flags of the specified and default rules.
    boolean allowUndeclaredPools = isYarn;
    boolean allowDefaultPoolCreation = isYarn;

    allocs.queues = Lists.newArrayList(
        newDefaultRootQueue(createDefaultNestedUserQueue, schedulingPolicy));
    allocs.users = Lists.newArrayList();

    // Skipped unless useNestedUserQueue is true, in which case queuePlacementRules stays null.
    if (createDefaultQueuePlacementRules) {
      allocs.queuePlacementRules = newDefaultQueuePlacementRules(
          allowUndeclaredPools,
          createDefaultQueuePlacementRules,
          allowDefaultPoolCreation,
          includeDefaultRule);
    }
    return allocs;
  }

  /**
   * Appends rules in a fixed order: specified, then an optional nestedUserQueue whose single child
   * rule is default with queue users, then an optional default rule. For example, (true, true,
   * true, true) yields specified(create=true), nestedUserQueue, then default(create=true).
   */
  public static List<QueuePlacementRule> newDefaultQueuePlacementRules(
      boolean allowUndeclaredPools,
      boolean createNestedUserQueue,
      boolean allowDefaultPoolCreation,
      boolean includeDefaultRule) {
    List<QueuePlacementRule> result = Lists.newLinkedList();

    QueuePlacementRule specified = new QueuePlacementRule();
    specified.name = "specified";
    specified.create = allowUndeclaredPools;
    result.add(specified);

    if (createNestedUserQueue) {
      QueuePlacementRule nestedUser = new QueuePlacementRule();
      nestedUser.name = "nestedUserQueue";
      List<QueuePlacementRule> rules = Lists.newLinkedList();
      QueuePlacementRule child = new QueuePlacementRule();
      child.name = "default";
      child.queue = "users";
      rules.add(child);
      nestedUser.rules = rules;
      result.add(nestedUser);
    }

    // Final fallback rule placing applications in the "default" queue.
    if (includeDefaultRule) {
      QueuePlacementRule defaultRule = new QueuePlacementRule();
      defaultRule.name = "default";
      defaultRule.create = allowDefaultPoolCreation;
      result.add(defaultRule);
    }

    return result;
  }

  private static SchedulableQueue newDefaultRootQueue(
      boolean createDefaultNestedUserQueue,
      String schedulingPolicy) {
    // Every generated queue gets the same schedulingPolicy, which may be null.
    SchedulableQueue root = createEmptyQueue("root");
    root.schedulingPolicy = schedulingPolicy;

    SchedulableQueue defaultQueue = createEmptyQueue(
        "default");
    defaultQueue.schedulingPolicy = schedulingPolicy;
    root.queues.add(defaultQueue);

    if (createDefaultNestedUserQueue) {
      SchedulableQueue adhocQueue = createEmptyQueue(
          "users");
      adhocQueue.schedulingPolicy = schedulingPolicy;
      // Only the users queue is marked parent; root and default keep a null type.
      adhocQueue.type = "parent";
      root.queues.add(adhocQueue);
    }
    return root;
  }
}
