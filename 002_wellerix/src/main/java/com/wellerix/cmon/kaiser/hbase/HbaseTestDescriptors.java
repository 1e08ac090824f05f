/*
 * Creates every HBase health-test descriptor once, during class initialization, as a public static
 * constant, and gathers all 19 of them into one immutable list that getAllDescriptors returns.
 * Each descriptor comes from one of two places. Some are made with HealthTestDescriptor.Builder
 * from a test name and a subject type. The others come from a CommonTestDescriptors helper given a
 * subject type, plus a role-type string for the region-server check. The class holds no instance
 * state and cannot be instantiated, so the constants and the list are its whole interface.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.ImmutableList;

/**
 * The Hbase health tests that the code names.
 */
public class HbaseTestDescriptors {

  /**
   * Builder-made descriptors repeat their field name as the builder's name string. The two are
   * separate literals, so renaming the field does not rename the test.
   */
  public static final HealthTestDescriptor HBASE_BACKUP_MASTERS_HEALTHY =
      new HealthTestDescriptor.Builder("HBASE_BACKUP_MASTERS_HEALTHY",
          MonitoringTypes.HBASE_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HBASE_MASTER_HEALTH =
      new HealthTestDescriptor.Builder("HBASE_MASTER_HEALTH",
          MonitoringTypes.HBASE_SUBJECT_TYPE).build();

  /**
   * No test name is written here: the helper gets only the HBase service subject and the role type
   * "REGIONSERVER", kept as two separate arguments.
   */
  public static final HealthTestDescriptor HBASE_REGION_SERVERS_HEALTHY =
      CommonTestDescriptors.getRoleTypeHealthyCheck(
          MonitoringTypes.HBASE_SUBJECT_TYPE, "REGIONSERVER");

  /**
   * REST and Thrift server subjects are built inline from the service and role-type strings
   * instead of a MonitoringTypes constant. Each server's two checks make their own fromRoleType
   * call, so a changed role-type string must be changed in both.
   */
  public static final HealthTestDescriptor HBASE_REST_SERVER_FILE_DESCRIPTOR =
      CommonTestDescriptors.getFileDescriptorCheck(
          SubjectType.fromRoleType("HBASE", "HBASERESTSERVER"));

  public static final HealthTestDescriptor HBASE_REST_SERVER_HOST_HEALTH =
      CommonTestDescriptors.getHostHealthCheck(
          SubjectType.fromRoleType("HBASE", "HBASERESTSERVER"));

  public static final HealthTestDescriptor HBASE_THRIFT_SERVER_FILE_DESCRIPTOR =
      CommonTestDescriptors.getFileDescriptorCheck(
          SubjectType.fromRoleType("HBASE", "HBASETHRIFTSERVER"));

  public static final HealthTestDescriptor HBASE_THRIFT_SERVER_HOST_HEALTH =
      CommonTestDescriptors.getHostHealthCheck(
          SubjectType.fromRoleType("HBASE", "HBASETHRIFTSERVER"));

  public static final HealthTestDescriptor MASTER_CANARY_HEALTH =
      new HealthTestDescriptor.Builder("MASTER_CANARY_HEALTH",
          MonitoringTypes.MASTER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor MASTER_HOST_HEALTH =
      CommonTestDescriptors.getHostHealthCheck(MonitoringTypes.MASTER_SUBJECT_TYPE);

  public static final HealthTestDescriptor MASTER_REGIONS_IN_TRANSITION_OVER_THRESHOLD =
      new HealthTestDescriptor.Builder("MASTER_REGIONS_IN_TRANSITION_OVER_THRESHOLD",
          MonitoringTypes.MASTER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor MASTER_WEB_METRIC_COLLECTION =
      CommonTestDescriptors.getWebMetricCollectionHealthCheck(MonitoringTypes.MASTER_SUBJECT_TYPE);

  public static final HealthTestDescriptor REGION_SERVER_COMPACTION_QUEUE =
      new HealthTestDescriptor.Builder("REGION_SERVER_COMPACTION_QUEUE",
          MonitoringTypes.REGIONSERVER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor REGION_SERVER_FILE_DESCRIPTOR =
      CommonTestDescriptors.getFileDescriptorCheck(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE);

  public static final HealthTestDescriptor REGION_SERVER_FLUSH_QUEUE =
      new HealthTestDescriptor.Builder("REGION_SERVER_FLUSH_QUEUE",
          MonitoringTypes.REGIONSERVER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor REGION_SERVER_HOST_HEALTH =
      CommonTestDescriptors.getHostHealthCheck(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE);

  public static final HealthTestDescriptor REGION_SERVER_MASTER_CONNECTIVITY =
      new HealthTestDescriptor.Builder("REGION_SERVER_MASTER_CONNECTIVITY",
          MonitoringTypes.REGIONSERVER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor REGION_SERVER_MEMSTORE_SIZE =
      new HealthTestDescriptor.Builder("REGION_SERVER_MEMSTORE_SIZE",
          MonitoringTypes.REGIONSERVER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor REGION_SERVER_STORE_FILE_IDX_SIZE =
      new HealthTestDescriptor.Builder("REGION_SERVER_STORE_FILE_IDX_SIZE",
          MonitoringTypes.REGIONSERVER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor REGION_SERVER_WEB_METRIC_COLLECTION =
      CommonTestDescriptors.getWebMetricCollectionHealthCheck(
          MonitoringTypes.REGIONSERVER_SUBJECT_TYPE);

  /**
   * Must stay below every field it lists. Java runs static initializers in textual order, and
   * naming these fields before their declarations is an illegal forward reference. Callers see the
   * entries in this order.
   */
  private static final ImmutableList<HealthTestDescriptor> ALL = ImmutableList.of(
      HBASE_BACKUP_MASTERS_HEALTHY,
      HBASE_MASTER_HEALTH,
      HBASE_REGION_SERVERS_HEALTHY,
      HBASE_REST_SERVER_FILE_DESCRIPTOR,
      HBASE_REST_SERVER_HOST_HEALTH,
      HBASE_THRIFT_SERVER_FILE_DESCRIPTOR,
      HBASE_THRIFT_SERVER_HOST_HEALTH,
      MASTER_CANARY_HEALTH,
      MASTER_HOST_HEALTH,
      MASTER_REGIONS_IN_TRANSITION_OVER_THRESHOLD,
      MASTER_WEB_METRIC_COLLECTION,
      REGION_SERVER_COMPACTION_QUEUE,
      REGION_SERVER_FILE_DESCRIPTOR,
      REGION_SERVER_FLUSH_QUEUE,
      REGION_SERVER_HOST_HEALTH,
      REGION_SERVER_MASTER_CONNECTIVITY,
      REGION_SERVER_MEMSTORE_SIZE,
      REGION_SERVER_STORE_FILE_IDX_SIZE,
      REGION_SERVER_WEB_METRIC_COLLECTION);

  /**
   * Private and empty, so everything is reached statically.
   */
  private HbaseTestDescriptors() {
  }

  /**
   * Returns the same list instance on every call; ImmutableList rejects changes with
   * UnsupportedOperationException. A descriptor declared above but not added to ALL is never
   * returned.
   */
  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return ALL;
  }
}
