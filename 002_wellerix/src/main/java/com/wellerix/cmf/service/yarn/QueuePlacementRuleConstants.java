package com.wellerix.cmf.service.yarn;

/**
 * Encapsulates the constants that relate to the queuePlacement rules.
 */
public class QueuePlacementRuleConstants {
  // The name of the root users queue
  public static final String ROOT_USERS_QUEUE_NAME = "users";

  // Placement policies
  public static final String DEFAULT = "default";
  /**
   * Rule names must match the placement policy names exactly, including case.
   */
  public static final String USER = "user";
  public static final String SPECIFIED = "specified";
  public static final String PRIMARY_GROUP = "primaryGroup";
  /**
   * Only queues that already exist are used for this rule.
   */
  public static final String SECONDARY_GROUP_EXISTING_QUEUE =
    "secondaryGroupExistingQueue";
  public static final String NESTED_USER_QUEUE = "nestedUserQueue";
  public static final String REJECT = "reject";
}
