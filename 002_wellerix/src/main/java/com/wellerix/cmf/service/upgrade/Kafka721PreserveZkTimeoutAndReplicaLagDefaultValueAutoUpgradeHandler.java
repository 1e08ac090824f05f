/*
 * Registers for 7.2.1 an auto-upgrade handler that hands its superclass a revision message and one
 * entry. That entry maps service type KAFKA and role KAFKA_BROKER to zookeeper.session.timeout.ms
 * and replica.lag.time.max.ms, with the string values 6000 and 10000.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

@RegisteredVersion("7.2.1")
public class Kafka721PreserveZkTimeoutAndReplicaLagDefaultValueAutoUpgradeHandler
    extends AbstractPreserveDefaultValuesAutoUpgradeHandler {

  public static final String KAFKA_ZK_SESSION_TIMEOUT_PROPERTY_NAME = "zookeeper.session.timeout.ms";
  public static final String KAFKA_REPLICA_LAG_TIME_PROPERTY_NAME = "replica.lag.time.max.ms";
  public static final String KAFKA_ZK_SESSION_TIMEOUT_DEFAULT_VALUE = "6000";
  public static final String KAFKA_REPLICA_LAG_TIME_DEFAULT_VALUE = "10000";

  @VisibleForTesting
  static final String REV_MESSAGE = "Preserve default for Zookeeper session timeout and max replica lag time";

  /**
   * The multimap holds a single KAFKA key, whose DefaultValueInfo nests role type, then property
   * name, then value.
   */
  private static Multimap<String, DefaultValueInfo> createPropertiesToPreserve() {
    return ImmutableMultimap.of("KAFKA", new DefaultValueInfo(
        ImmutableMap.of("KAFKA_BROKER", ImmutableMap.of(
            KAFKA_ZK_SESSION_TIMEOUT_PROPERTY_NAME, KAFKA_ZK_SESSION_TIMEOUT_DEFAULT_VALUE,
            KAFKA_REPLICA_LAG_TIME_PROPERTY_NAME, KAFKA_REPLICA_LAG_TIME_DEFAULT_VALUE))));
  }

  /**
   * A new map is built on each construction and passed to the superclass together with
   * REV_MESSAGE.
   */
  public Kafka721PreserveZkTimeoutAndReplicaLagDefaultValueAutoUpgradeHandler() {
    super(createPropertiesToPreserve(), REV_MESSAGE);
  }
}
