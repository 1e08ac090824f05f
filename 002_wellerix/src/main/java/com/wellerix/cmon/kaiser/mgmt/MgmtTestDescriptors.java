/*
 * Declares health test descriptors for the management roles (activity monitor, event server, host
 * monitor, service monitor, reports manager, navigator metaserver) and for the management service
 * itself, plus two generated groups for the telemetry publisher. telemetryPublisherDescriptors
 * builds one descriptor per TelemetryPublisherStreams constant for a given suffix, once for export
 * failures and once for ingest failures. ALL joins the 23 fixed descriptors with both generated
 * lists, so its size is 23 plus twice the number of streams. The generated lists can also be
 * fetched on their own.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.TelemetryPublisherStreams;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

/**
 * The management service health tests that the code names.
 */
public class MgmtTestDescriptors {

  public static final HealthTestDescriptor ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE =
      new HealthTestDescriptor.Builder("ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE",
          MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE =
      new HealthTestDescriptor.Builder("ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE",
          MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor ACTIVITY_MONITOR_SCM_DESCRIPTOR_FETCH =
      new HealthTestDescriptor.Builder("ACTIVITY_MONITOR_SCM_DESCRIPTOR_FETCH",
          MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor EVENT_SERVER_EVENT_STORE_SIZE =
      new HealthTestDescriptor.Builder("EVENT_SERVER_EVENT_STORE_SIZE",
          MonitoringTypes.EVENTSERVER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor EVENT_SERVER_SCM_DESCRIPTOR_FETCH =
      new HealthTestDescriptor.Builder("EVENT_SERVER_SCM_DESCRIPTOR_FETCH",
          MonitoringTypes.EVENTSERVER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor EVENT_SERVER_WRITE_PIPELINE =
      new HealthTestDescriptor.Builder("EVENT_SERVER_WRITE_PIPELINE",
          MonitoringTypes.EVENTSERVER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HOST_MONITOR_AGGREGATION_RUN_DURATION =
      new HealthTestDescriptor.Builder("HOST_MONITOR_AGGREGATION_RUN_DURATION",
          MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HOST_MONITOR_HOST_PIPELINE =
      new HealthTestDescriptor.Builder("HOST_MONITOR_HOST_PIPELINE",
          MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HOST_MONITOR_METRIC_SCHEMA_FETCH =
      new HealthTestDescriptor.Builder("HOST_MONITOR_METRIC_SCHEMA_FETCH",
          MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor HOST_MONITOR_SCM_DESCRIPTOR_FETCH =
      new HealthTestDescriptor.Builder("HOST_MONITOR_SCM_DESCRIPTOR_FETCH",
          MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE).build();

  /**
   * KDC and LDAP availability use the service monitor subject type. Together with certificate
   * expiry and the two navigator Solr tests, they are the five fixed tests here that call
   * setNextGen.
   */
  public static final HealthTestDescriptor KDC_AVAILABILITY =
      new HealthTestDescriptor.Builder("KDC_AVAILABILITY",
          MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE).setNextGen().build();

  public static final HealthTestDescriptor LDAP_AVAILABILITY =
      new HealthTestDescriptor.Builder("LDAP_AVAILABILITY",
          MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE).setNextGen().build();

  public static final HealthTestDescriptor MGMT_CERTIFICATES_EXPIRY =
      new HealthTestDescriptor.Builder("MGMT_CERTIFICATES_EXPIRY",
          MonitoringTypes.MGMT_SUBJECT_TYPE).setNextGen().build();

  /**
   * One of four tests on the management service subject type; the others are certificate expiry
   * and the two free-space tests.
   */
  public static final HealthTestDescriptor MGMT_CLOCK_OFFSET_WITH_SMON =
      new HealthTestDescriptor.Builder("MGMT_CLOCK_OFFSET_WITH_SMON",
          MonitoringTypes.MGMT_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE =
      new HealthTestDescriptor.Builder("MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE",
          MonitoringTypes.MGMT_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor MGMT_EMBEDDED_DB_FREE_SPACE =
      new HealthTestDescriptor.Builder("MGMT_EMBEDDED_DB_FREE_SPACE",
          MonitoringTypes.MGMT_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor NAVIGATOR_METASERVER_SOLR_ELEMENT_COUNT_EXCEEDED =
      new HealthTestDescriptor.Builder("NAVIGATOR_METASERVER_SOLR_ELEMENT_COUNT_EXCEEDED",
          MonitoringTypes.NAVIGATORMETASERVER_SUBJECT_TYPE).setNextGen().build();

  public static final HealthTestDescriptor NAVIGATOR_METASERVER_SOLR_RELATION_COUNT_EXCEEDED =
      new HealthTestDescriptor.Builder("NAVIGATOR_METASERVER_SOLR_RELATION_COUNT_EXCEEDED",
          MonitoringTypes.NAVIGATORMETASERVER_SUBJECT_TYPE).setNextGen().build();

  public static final HealthTestDescriptor REPORTS_MANAGER_SCM_DESCRIPTOR_FETCH =
      new HealthTestDescriptor.Builder("REPORTS_MANAGER_SCM_DESCRIPTOR_FETCH",
          MonitoringTypes.REPORTSMANAGER_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor SERVICE_MONITOR_AGGREGATION_RUN_DURATION =
      new HealthTestDescriptor.Builder("SERVICE_MONITOR_AGGREGATION_RUN_DURATION",
          MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor SERVICE_MONITOR_METRIC_SCHEMA_FETCH =
      new HealthTestDescriptor.Builder("SERVICE_MONITOR_METRIC_SCHEMA_FETCH",
          MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor SERVICE_MONITOR_ROLE_PIPELINE =
      new HealthTestDescriptor.Builder("SERVICE_MONITOR_ROLE_PIPELINE",
          MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE).build();

  public static final HealthTestDescriptor SERVICE_MONITOR_SCM_DESCRIPTOR_FETCH =
      new HealthTestDescriptor.Builder("SERVICE_MONITOR_SCM_DESCRIPTOR_FETCH",
          MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE).build();

  /** One export failure test per telemetry publisher stream. */
  private static final ImmutableList<HealthTestDescriptor> TELEMETRY_PUBLISHER_EXPORT =
      telemetryPublisherDescriptors("_DATA_EXPORT_FAILURE");

  /** One ingest failure test per telemetry publisher stream. */
  private static final ImmutableList<HealthTestDescriptor> TELEMETRY_PUBLISHER_INGEST =
      telemetryPublisherDescriptors("_DATA_INGEST_FAILURE");

  /**
   * Uses a builder instead of ImmutableList.of because it appends two generated lists. The
   * telemetry fields are declared above ALL because static fields initialize in textual order, and
   * addAll on a field that is still null would throw during class initialization. With three
   * streams, for example, ALL holds 23 + 3 + 3 = 29 descriptors, export ones before ingest ones.
   */
  private static final ImmutableList<HealthTestDescriptor> ALL =
      ImmutableList.<HealthTestDescriptor>builder().add(
      ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE,
      ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE,
      ACTIVITY_MONITOR_SCM_DESCRIPTOR_FETCH,
      EVENT_SERVER_EVENT_STORE_SIZE,
      EVENT_SERVER_SCM_DESCRIPTOR_FETCH,
      EVENT_SERVER_WRITE_PIPELINE,
      HOST_MONITOR_AGGREGATION_RUN_DURATION,
      HOST_MONITOR_HOST_PIPELINE,
      HOST_MONITOR_METRIC_SCHEMA_FETCH,
      HOST_MONITOR_SCM_DESCRIPTOR_FETCH,
      KDC_AVAILABILITY,
      LDAP_AVAILABILITY,
      MGMT_CERTIFICATES_EXPIRY,
      MGMT_CLOCK_OFFSET_WITH_SMON,
      MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE,
      MGMT_EMBEDDED_DB_FREE_SPACE,
      NAVIGATOR_METASERVER_SOLR_ELEMENT_COUNT_EXCEEDED,
      NAVIGATOR_METASERVER_SOLR_RELATION_COUNT_EXCEEDED,
      REPORTS_MANAGER_SCM_DESCRIPTOR_FETCH,
      SERVICE_MONITOR_AGGREGATION_RUN_DURATION,
      SERVICE_MONITOR_METRIC_SCHEMA_FETCH,
      SERVICE_MONITOR_ROLE_PIPELINE,
      SERVICE_MONITOR_SCM_DESCRIPTOR_FETCH)
      .addAll(TELEMETRY_PUBLISHER_EXPORT)
      .addAll(TELEMETRY_PUBLISHER_INGEST)
      .build();

  private MgmtTestDescriptors() {
  }

  /**
   * Returns the shared immutable list, the same instance on each call.
   */
  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return ALL;
  }

  /**
   * Only the export failure descriptors, in stream declaration order; ALL holds these same
   * objects.
   */
  public static ImmutableList<HealthTestDescriptor> getAllTelemetryPublisherExportDescriptors() {
    return TELEMETRY_PUBLISHER_EXPORT;
  }

  /**
   * The ingest list has the same length as the export list, since both walk the same stream
   * values.
   */
  public static ImmutableList<HealthTestDescriptor> getAllTelemetryPublisherIngestDescriptors() {
    return TELEMETRY_PUBLISHER_INGEST;
  }

  /** "TELEMETRY_PUBLISHER_{STREAM}{suffix}" for each stream. */
  private static ImmutableList<HealthTestDescriptor> telemetryPublisherDescriptors(String suffix) {
    // Each call gets its own builder, so the export and ingest lists are built separately and
    // share no descriptors.
    ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();
    // values() returns the constants in declaration order, which fixes the order of the list; with
    // no streams the list is empty.
    for (TelemetryPublisherStreams stream : TelemetryPublisherStreams.values()) {
      // The name joins the subject type's health test prefix, an underscore, the stream name and
      // the suffix. For prefix P, stream S and suffix "_DATA_EXPORT_FAILURE" it is
      // P_S_DATA_EXPORT_FAILURE. Every generated descriptor uses the telemetry publisher subject
      // type, and none calls setNextGen.
      b.add(new HealthTestDescriptor.Builder(
          MonitoringTypes.TELEMETRY_PUBLISHER_SUBJECT_TYPE.getHealthTestPrefix() + "_"
              + stream.name() + suffix,
          MonitoringTypes.TELEMETRY_PUBLISHER_SUBJECT_TYPE).build());
    }
    // The built list is immutable, so callers of the getters cannot change the stored fields
    // through it.
    return b.build();
  }
}
