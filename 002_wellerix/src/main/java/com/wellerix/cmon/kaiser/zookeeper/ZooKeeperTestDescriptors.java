/*
 * Declares the ZooKeeper health test descriptors and returns all six together through
 * getAllDescriptors. Four are built directly with their own names. Two come from
 * CommonTestDescriptors helpers, whose names are chosen there. The canary and servers checks sit
 * on the ZooKeeper service subject type; the other four sit on the server subject type.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

/**
 * The ZooKeeper health tests that the code names.
 */
public class ZooKeeperTestDescriptors {

  public static final HealthTestDescriptor ZOOKEEPER_CANARY_HEALTH =
      new HealthTestDescriptor.Builder("ZOOKEEPER_CANARY_HEALTH",
          MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE).build();

  /**
   * Built by the shared helper for the SERVER role type rather than by a Builder, so its name
   * depends on that helper's code.
   */
  public static final HealthTestDescriptor ZOOKEEPER_SERVERS_HEALTHY =
      CommonTestDescriptors.getRoleTypeHealthyCheck(
          MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE, "SERVER");

  public static final HealthTestDescriptor ZOOKEEPER_SERVER_CONNECTION_COUNT =
      new HealthTestDescriptor.Builder("ZOOKEEPER_SERVER_CONNECTION_COUNT",
          MonitoringTypes.SERVER_SUBJECT_TYPE).build();

  /**
   * Also from a shared helper, here keyed only by the server subject type.
   */
  public static final HealthTestDescriptor ZOOKEEPER_SERVER_FILE_DESCRIPTOR =
      CommonTestDescriptors.getFileDescriptorCheck(MonitoringTypes.SERVER_SUBJECT_TYPE);

  public static final HealthTestDescriptor ZOOKEEPER_SERVER_MAX_LATENCY =
      new HealthTestDescriptor.Builder("ZOOKEEPER_SERVER_MAX_LATENCY",
          MonitoringTypes.SERVER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS =
      new HealthTestDescriptor.Builder("ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS",
          MonitoringTypes.SERVER_SUBJECT_TYPE).build();

  /**
   * Must list each public descriptor above and follow them in the file, since static fields
   * initialize in order and ImmutableList.of throws on a null element.
   */
  private static final ImmutableList<HealthTestDescriptor> ALL = ImmutableList.of(
      ZOOKEEPER_CANARY_HEALTH,
      ZOOKEEPER_SERVERS_HEALTHY,
      ZOOKEEPER_SERVER_CONNECTION_COUNT,
      ZOOKEEPER_SERVER_FILE_DESCRIPTOR,
      ZOOKEEPER_SERVER_MAX_LATENCY,
      ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS);

  private ZooKeeperTestDescriptors() {
  }

  /**
   * Returns the same immutable list on every call, so callers cannot alter it.
   */
  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return ALL;
  }
}
