/*
 * Defines every HDFS health-test descriptor once, during class initialization, as a public static
 * constant, and collects all 34 into one immutable list returned by getAllDescriptors. The tests
 * cover DataNode, failover-controller, HDFS service, HttpFS, JournalNode and NameNode subjects.
 * Each descriptor is either made by HealthTestDescriptor.Builder from a test name and subject
 * type, or taken from a CommonTestDescriptors helper given only the subject. The one exception is
 * the DataNode roll-up check, whose helper also gets a role-type string. Nothing is computed after
 * class loading, and the class has no instances.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.ImmutableList;

/**
 * The Hdfs health tests that the code names.
 */
public class HdfsTestDescriptors {

  /**
   * Builder-made descriptors name the test with the same string as the field. Helper-made ones,
   * such as the file-descriptor, host-health and web-metric checks, get no name string here; any
   * name they carry is chosen by the helper.
   */
  public static final HealthTestDescriptor DATA_NODE_BLOCK_COUNT =
      new HealthTestDescriptor.Builder("DATA_NODE_BLOCK_COUNT",
          MonitoringTypes.DATANODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor DATA_NODE_CONNECTIVITY =
      new HealthTestDescriptor.Builder("DATA_NODE_CONNECTIVITY",
          MonitoringTypes.DATANODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor DATA_NODE_FILE_DESCRIPTOR =
      CommonTestDescriptors.getFileDescriptorCheck(MonitoringTypes.DATANODE_SUBJECT_TYPE);

  public static final HealthTestDescriptor DATA_NODE_FREE_SPACE_REMAINING =
      new HealthTestDescriptor.Builder("DATA_NODE_FREE_SPACE_REMAINING",
          MonitoringTypes.DATANODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor DATA_NODE_HA_CONNECTIVITY =
      new HealthTestDescriptor.Builder("DATA_NODE_HA_CONNECTIVITY",
          MonitoringTypes.DATANODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor DATA_NODE_HOST_HEALTH =
      CommonTestDescriptors.getHostHealthCheck(MonitoringTypes.DATANODE_SUBJECT_TYPE);

  public static final HealthTestDescriptor DATA_NODE_TRANSCEIVERS_USAGE =
      new HealthTestDescriptor.Builder("DATA_NODE_TRANSCEIVERS_USAGE",
          MonitoringTypes.DATANODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor DATA_NODE_VOLUME_FAILURES =
      new HealthTestDescriptor.Builder("DATA_NODE_VOLUME_FAILURES",
          MonitoringTypes.DATANODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor DATA_NODE_WEB_METRIC_COLLECTION =
      CommonTestDescriptors.getWebMetricCollectionHealthCheck(
          MonitoringTypes.DATANODE_SUBJECT_TYPE);

  /**
   * These two are the only tests here on HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE, and both come from
   * helpers; no builder-made test uses that subject.
   */
  public static final HealthTestDescriptor FAILOVERCONTROLLER_FILE_DESCRIPTOR =
      CommonTestDescriptors.getFileDescriptorCheck(
          MonitoringTypes.HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE);

  public static final HealthTestDescriptor FAILOVERCONTROLLER_HOST_HEALTH =
      CommonTestDescriptors.getHostHealthCheck(
          MonitoringTypes.HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE);

  public static final HealthTestDescriptor HDFS_BLOCKS_WITH_CORRUPT_REPLICAS =
      new HealthTestDescriptor.Builder("HDFS_BLOCKS_WITH_CORRUPT_REPLICAS",
          MonitoringTypes.HDFS_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HDFS_CANARY_HEALTH =
      new HealthTestDescriptor.Builder("HDFS_CANARY_HEALTH",
          MonitoringTypes.HDFS_SUBJECT_TYPE).build();

  /**
   * Roll-up check on the HDFS service subject for the "DATANODE" role type. The role string is
   * passed on its own, not derived from DATANODE_SUBJECT_TYPE, so the code does not keep the two
   * in step.
   */
  public static final HealthTestDescriptor HDFS_DATA_NODES_HEALTHY =
      CommonTestDescriptors.getRoleTypeHealthyCheck(
          MonitoringTypes.HDFS_SUBJECT_TYPE, "DATANODE");

  public static final HealthTestDescriptor HDFS_FREE_SPACE_REMAINING =
      new HealthTestDescriptor.Builder("HDFS_FREE_SPACE_REMAINING",
          MonitoringTypes.HDFS_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HDFS_HA_NAMENODE_HEALTH =
      new HealthTestDescriptor.Builder("HDFS_HA_NAMENODE_HEALTH",
          MonitoringTypes.HDFS_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HDFS_MISSING_BLOCKS =
      new HealthTestDescriptor.Builder("HDFS_MISSING_BLOCKS",
          MonitoringTypes.HDFS_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HDFS_UNDER_REPLICATED_BLOCKS =
      new HealthTestDescriptor.Builder("HDFS_UNDER_REPLICATED_BLOCKS",
          MonitoringTypes.HDFS_SUBJECT_TYPE).build();

  /**
   * The only descriptor in this class whose builder calls setNextGen() before build(); every other
   * builder chain here goes straight from the constructor to build().
   */
  public static final HealthTestDescriptor HDFS_VERIFY_EC_WITH_TOPOLOGY =
      new HealthTestDescriptor.Builder("HDFS_VERIFY_EC_WITH_TOPOLOGY",
          MonitoringTypes.HDFS_SUBJECT_TYPE).setNextGen().build();

  /**
   * HttpFS gets its subject from the "HDFS" service and "HTTPFS" role-type strings rather than a
   * MonitoringTypes constant. Each of its two checks makes a separate fromRoleType call, so both
   * calls' strings need changing together.
   */
  public static final HealthTestDescriptor HTTPFS_FILE_DESCRIPTOR =
      CommonTestDescriptors.getFileDescriptorCheck(SubjectType.fromRoleType("HDFS", "HTTPFS"));

  public static final HealthTestDescriptor HTTPFS_HOST_HEALTH =
      CommonTestDescriptors.getHostHealthCheck(SubjectType.fromRoleType("HDFS", "HTTPFS"));

  public static final HealthTestDescriptor JOURNAL_NODE_FILE_DESCRIPTOR =
      CommonTestDescriptors.getFileDescriptorCheck(MonitoringTypes.JOURNALNODE_SUBJECT_TYPE);

  public static final HealthTestDescriptor JOURNAL_NODE_FSYNC_LATENCY =
      new HealthTestDescriptor.Builder("JOURNAL_NODE_FSYNC_LATENCY",
          MonitoringTypes.JOURNALNODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor JOURNAL_NODE_SYNC_STATUS =
      new HealthTestDescriptor.Builder("JOURNAL_NODE_SYNC_STATUS",
          MonitoringTypes.JOURNALNODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor JOURNAL_NODE_WEB_METRIC_COLLECTION =
      CommonTestDescriptors.getWebMetricCollectionHealthCheck(
          MonitoringTypes.JOURNALNODE_SUBJECT_TYPE);

  /**
   * Tests from here to the end all use NAMENODE_SUBJECT_TYPE. The JournalNode sync-status test
   * below is the NameNode-side one, distinct from JOURNAL_NODE_SYNC_STATUS on the JournalNode
   * subject above.
   */
  public static final HealthTestDescriptor NAME_NODE_DIRECTORY_FAILURES =
      new HealthTestDescriptor.Builder("NAME_NODE_DIRECTORY_FAILURES",
          MonitoringTypes.NAMENODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor NAME_NODE_HA_CHECKPOINT_AGE =
      new HealthTestDescriptor.Builder("NAME_NODE_HA_CHECKPOINT_AGE",
          MonitoringTypes.NAMENODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor NAME_NODE_HOST_HEALTH =
      CommonTestDescriptors.getHostHealthCheck(MonitoringTypes.NAMENODE_SUBJECT_TYPE);

  public static final HealthTestDescriptor NAME_NODE_JOURNAL_NODE_SYNC_STATUS =
      new HealthTestDescriptor.Builder("NAME_NODE_JOURNAL_NODE_SYNC_STATUS",
          MonitoringTypes.NAMENODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor NAME_NODE_ROLLING_UPGRADE_STATUS =
      new HealthTestDescriptor.Builder("NAME_NODE_ROLLING_UPGRADE_STATUS",
          MonitoringTypes.NAMENODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor NAME_NODE_RPC_LATENCY =
      new HealthTestDescriptor.Builder("NAME_NODE_RPC_LATENCY",
          MonitoringTypes.NAMENODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor NAME_NODE_SAFE_MODE =
      new HealthTestDescriptor.Builder("NAME_NODE_SAFE_MODE",
          MonitoringTypes.NAMENODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor NAME_NODE_UPGRADE_STATUS =
      new HealthTestDescriptor.Builder("NAME_NODE_UPGRADE_STATUS",
          MonitoringTypes.NAMENODE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor NAME_NODE_WEB_METRIC_COLLECTION =
      CommonTestDescriptors.getWebMetricCollectionHealthCheck(
          MonitoringTypes.NAMENODE_SUBJECT_TYPE);

  /**
   * Lists all 34 fields in alphabetical order and must remain after them, since static fields
   * initialize in textual order. Naming them earlier by simple name is an illegal forward
   * reference. ImmutableList.of also rejects null elements with NullPointerException, which would
   * fail class initialization.
   */
  private static final ImmutableList<HealthTestDescriptor> ALL = ImmutableList.of(
      DATA_NODE_BLOCK_COUNT,
      DATA_NODE_CONNECTIVITY,
      DATA_NODE_FILE_DESCRIPTOR,
      DATA_NODE_FREE_SPACE_REMAINING,
      DATA_NODE_HA_CONNECTIVITY,
      DATA_NODE_HOST_HEALTH,
      DATA_NODE_TRANSCEIVERS_USAGE,
      DATA_NODE_VOLUME_FAILURES,
      DATA_NODE_WEB_METRIC_COLLECTION,
      FAILOVERCONTROLLER_FILE_DESCRIPTOR,
      FAILOVERCONTROLLER_HOST_HEALTH,
      HDFS_BLOCKS_WITH_CORRUPT_REPLICAS,
      HDFS_CANARY_HEALTH,
      HDFS_DATA_NODES_HEALTHY,
      HDFS_FREE_SPACE_REMAINING,
      HDFS_HA_NAMENODE_HEALTH,
      HDFS_MISSING_BLOCKS,
      HDFS_UNDER_REPLICATED_BLOCKS,
      HDFS_VERIFY_EC_WITH_TOPOLOGY,
      HTTPFS_FILE_DESCRIPTOR,
      HTTPFS_HOST_HEALTH,
      JOURNAL_NODE_FILE_DESCRIPTOR,
      JOURNAL_NODE_FSYNC_LATENCY,
      JOURNAL_NODE_SYNC_STATUS,
      JOURNAL_NODE_WEB_METRIC_COLLECTION,
      NAME_NODE_DIRECTORY_FAILURES,
      NAME_NODE_HA_CHECKPOINT_AGE,
      NAME_NODE_HOST_HEALTH,
      NAME_NODE_JOURNAL_NODE_SYNC_STATUS,
      NAME_NODE_ROLLING_UPGRADE_STATUS,
      NAME_NODE_RPC_LATENCY,
      NAME_NODE_SAFE_MODE,
      NAME_NODE_UPGRADE_STATUS,
      NAME_NODE_WEB_METRIC_COLLECTION);

  /**
   * Private and empty so the class cannot be instantiated.
   */
  private HdfsTestDescriptors() {
  }

  /**
   * Hands out the shared list itself, which callers cannot alter. A descriptor declared above but
   * left out of ALL is never returned.
   */
  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return ALL;
  }
}
