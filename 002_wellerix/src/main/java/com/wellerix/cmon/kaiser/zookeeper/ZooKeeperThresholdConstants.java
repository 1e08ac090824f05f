package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmon.kaiser.DualThreshold;

/**
 * Names of the parameters of the ZooKeeper health tests, and their default thresholds (-1 is "any",
 * -2 is "never"; tolerances and windows in minutes) and relations.
 */
public class ZooKeeperThresholdConstants {

  public static final DualThreshold.Relation ZOOKEEPER_SERVER_CONNECTION_COUNT_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final DualThreshold.Relation ZOOKEEPER_SERVER_MAX_LATENCY_RELATION =
      DualThreshold.Relation.CRITICAL_MORE;

  public static final String ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP_ENABLED_NAME =
      "zookeeper_server_quorum_membership_enabled";

  private ZooKeeperThresholdConstants() {
  }
}
