/*
 * Builds, once when the class loads, a read-only table that maps the unique name of each
 * management-role health test to the advice object that produces its help text. Every entry pairs
 * an advice message key with the test's title key. Most entries also carry the configuration
 * parameters that control the test, usually its thresholds. Plain entries use HealthAdvice,
 * role-bound ones use RoleHealthAdvice, and two private subclasses add a pipeline label or a
 * stream name as one more argument to the translated message. The telemetry publisher entries are
 * not written out one by one: they come from looping over descriptor lists, so their count follows
 * whatever those lists return.
 */
package com.wellerix.server.web.kaiser.mgmt;

import com.wellerix.cmf.TelemetryPublisherStreams;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler.RoleNames;
import com.wellerix.cmf.service.mgmt.NavMetaServerParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.mgmt.MgmtTestDescriptors;
import com.wellerix.enterprise.HumanizeBase.PreTranslatedResult;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.wellerix.server.web.kaiser.RoleHealthAdvice;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Holds only static state; callers use the map directly and never need an instance.
 */
public class MgmtAdvice {
  /**
   * Keyed by HealthTestDescriptor unique name. It is assigned once, at the end of the static
   * block, so it is complete before any code outside class initialization can read it.
   */
  public static final ImmutableMap<String, HealthAdvice> all;

  static {
    // Entries collect here. If two puts share a unique name, build() throws
    // IllegalArgumentException, which surfaces as ExceptionInInitializerError and leaves the whole
    // class unusable, so every key added below must be distinct.
    ImmutableMap.Builder<String, HealthAdvice> b = ImmutableMap.builder();
    // All pipeline entries reuse the "advice.pipeline" template and differ only in role type and
    // pipeline label. The thresholds and window are passed as two varargs ParamSpecs.
    b.put(MgmtTestDescriptors.ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE
            .getUniqueName(),
        new PipelineHealthAdvice("advice.pipeline",
            MgmtTestDescriptors.ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE
              .getDescriptionKey(),
            RoleNames.ACTIVITYMONITOR.toString(), "activity tree",
            MonitoringParams.ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE_THRESHOLDS,
            MonitoringParams.ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE_WINDOW));
    b.put(MgmtTestDescriptors.ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE
            .getUniqueName(),
        new PipelineHealthAdvice("advice.pipeline",
            MgmtTestDescriptors.ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE
              .getDescriptionKey(),
            RoleNames.ACTIVITYMONITOR.toString(), "activity monitor",
            MonitoringParams.ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE_THRESHOLDS,
            MonitoringParams.ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE_WINDOW));
    b.put(MgmtTestDescriptors.SERVICE_MONITOR_ROLE_PIPELINE.
            getUniqueName(), new PipelineHealthAdvice("advice.pipeline",
            MgmtTestDescriptors.SERVICE_MONITOR_ROLE_PIPELINE
              .getDescriptionKey(),
            RoleNames.SERVICEMONITOR.toString(), "role",
            MonitoringParams.SERVICE_MONITOR_ROLE_PIPELINE_THRESHOLDS,
            MonitoringParams.SERVICE_MONITOR_ROLE_PIPELINE_WINDOW));
    b.put(MgmtTestDescriptors.HOST_MONITOR_HOST_PIPELINE.
            getUniqueName(), new PipelineHealthAdvice("advice.pipeline",
            MgmtTestDescriptors.HOST_MONITOR_HOST_PIPELINE.getDescriptionKey(),
            RoleNames.HOSTMONITOR.toString(), "host",
            MonitoringParams.HOST_MONITOR_HOST_PIPELINE_THRESHOLDS,
            MonitoringParams.HOST_MONITOR_HOST_PIPELINE_WINDOW));
    // Plain HealthAdvice has no role type, so the message gets no role argument; only the capacity
    // thresholds are attached.
    b.put(MgmtTestDescriptors.EVENT_SERVER_EVENT_STORE_SIZE.getUniqueName(),
        new HealthAdvice("advice.event_server_event_store_size",
            MgmtTestDescriptors.EVENT_SERVER_EVENT_STORE_SIZE
              .getDescriptionKey(),
            MonitoringParams.EVENT_SERVER_CAPACITY_THRESHOLDS));
    b.put(MgmtTestDescriptors.EVENT_SERVER_WRITE_PIPELINE.getUniqueName(),
        new PipelineHealthAdvice("advice.pipeline",
            MgmtTestDescriptors.EVENT_SERVER_WRITE_PIPELINE.getDescriptionKey(),
            RoleNames.EVENTSERVER.toString(), "writer",
            MonitoringParams.EVENT_SERVER_WRITE_PIPELINE_THRESHOLDS,
            MonitoringParams.EVENT_SERVER_WRITE_PIPELINE_WINDOW));
    b.put(MgmtTestDescriptors.MGMT_EMBEDDED_DB_FREE_SPACE.getUniqueName(),
        new HealthAdvice("advice.embedded_db_free_space",
            MgmtTestDescriptors.MGMT_EMBEDDED_DB_FREE_SPACE.getDescriptionKey(),
            MonitoringParams.MGMT_EMBEDDED_DB_FREE_SPACE_THRESHOLDS));
    // The varargs take any number of ParamSpecs. Here the storage path parameter is attached next
    // to the free-space thresholds, so both are linked from the advice.
    b.put(MgmtTestDescriptors.MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE
            .getUniqueName(), new HealthAdvice(
            "advice.command_storage_directory_free_space",
            MgmtTestDescriptors.MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE
              .getDescriptionKey(),
            MonitoringParams.MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE_THRESHOLDS,
            ScmParams.SERVER_STORAGE_PATH));
    b.put(MgmtTestDescriptors.MGMT_CLOCK_OFFSET_WITH_SMON.getUniqueName(),
        new HealthAdvice("advice.mgmt_clock_offset_with_smon",
            MgmtTestDescriptors.MGMT_CLOCK_OFFSET_WITH_SMON.getDescriptionKey(),
            MonitoringParams.MGMT_CLOCK_OFFSET_WITH_SMON_THRESHOLDS));
    b.put(MgmtTestDescriptors.MGMT_CERTIFICATES_EXPIRY.getUniqueName(),
        new HealthAdvice("advice.mgmt_cert_expiry",
            MgmtTestDescriptors.MGMT_CERTIFICATES_EXPIRY.getDescriptionKey(),
            MonitoringParams.MGMT_CERTIFICATES_EXPIRY_THRESHOLDS));
    b.put(MgmtTestDescriptors.KDC_AVAILABILITY.getUniqueName(),
        new HealthAdvice("advice.kdc_availability",
            MgmtTestDescriptors.KDC_AVAILABILITY.getDescriptionKey(),
            MonitoringParams.KDC_AVAILABILITY_THRESHOLDS));
    b.put(MgmtTestDescriptors.LDAP_AVAILABILITY.getUniqueName(),
        new HealthAdvice("advice.ldap_availability",
            MgmtTestDescriptors.LDAP_AVAILABILITY.getDescriptionKey(),
            MonitoringParams.LDAP_AVAILABILITY_THRESHOLDS));
    // The five descriptor-fetch entries share one advice key and the same age thresholds. Only the
    // descriptor and the role type change, which is what lets the same text name different
    // monitoring roles.
    b.put(MgmtTestDescriptors.SERVICE_MONITOR_SCM_DESCRIPTOR_FETCH
            .getUniqueName(),
        new RoleHealthAdvice("advice.scm_descriptor_fetch",
            MgmtTestDescriptors.SERVICE_MONITOR_SCM_DESCRIPTOR_FETCH.
                getDescriptionKey(), RoleNames.SERVICEMONITOR.toString(),
            MonitoringParams.SCM_DESCRIPTOR_AGE_THRESHOLDS));
    b.put(MgmtTestDescriptors.HOST_MONITOR_SCM_DESCRIPTOR_FETCH
            .getUniqueName(),
        new RoleHealthAdvice("advice.scm_descriptor_fetch",
            MgmtTestDescriptors.HOST_MONITOR_SCM_DESCRIPTOR_FETCH
            .getDescriptionKey(), RoleNames.HOSTMONITOR.toString(),
            MonitoringParams.SCM_DESCRIPTOR_AGE_THRESHOLDS));
    b.put(MgmtTestDescriptors.ACTIVITY_MONITOR_SCM_DESCRIPTOR_FETCH
            .getUniqueName(),
        new RoleHealthAdvice("advice.scm_descriptor_fetch",
            MgmtTestDescriptors.ACTIVITY_MONITOR_SCM_DESCRIPTOR_FETCH
            .getDescriptionKey(), RoleNames.ACTIVITYMONITOR.toString(),
            MonitoringParams.SCM_DESCRIPTOR_AGE_THRESHOLDS));
     b.put(MgmtTestDescriptors.EVENT_SERVER_SCM_DESCRIPTOR_FETCH
            .getUniqueName(),
        new RoleHealthAdvice("advice.scm_descriptor_fetch",
            MgmtTestDescriptors.EVENT_SERVER_SCM_DESCRIPTOR_FETCH
            .getDescriptionKey(), RoleNames.EVENTSERVER.toString(),
            MonitoringParams.SCM_DESCRIPTOR_AGE_THRESHOLDS));
     b.put(MgmtTestDescriptors.REPORTS_MANAGER_SCM_DESCRIPTOR_FETCH
            .getUniqueName(),
        new RoleHealthAdvice("advice.scm_descriptor_fetch",
          MgmtTestDescriptors.REPORTS_MANAGER_SCM_DESCRIPTOR_FETCH
            .getDescriptionKey(), RoleNames.REPORTSMANAGER.toString(),
          MonitoringParams.SCM_DESCRIPTOR_AGE_THRESHOLDS));
    // Same pattern as descriptor fetch, but with the metric-schema key and thresholds, and only
    // for the service and host monitors.
    b.put(MgmtTestDescriptors.SERVICE_MONITOR_METRIC_SCHEMA_FETCH
            .getUniqueName(),
        new RoleHealthAdvice("advice.metric_schema_fetch",
            MgmtTestDescriptors.SERVICE_MONITOR_METRIC_SCHEMA_FETCH
                .getDescriptionKey(), RoleNames.SERVICEMONITOR.toString(),
            MonitoringParams.METRIC_SCHEMA_AGE_THRESHOLDS));
        b.put(MgmtTestDescriptors.HOST_MONITOR_METRIC_SCHEMA_FETCH
            .getUniqueName(),
        new RoleHealthAdvice("advice.metric_schema_fetch",
            MgmtTestDescriptors.HOST_MONITOR_METRIC_SCHEMA_FETCH
                .getDescriptionKey(), RoleNames.HOSTMONITOR.toString(),
            MonitoringParams.METRIC_SCHEMA_AGE_THRESHOLDS));
    // Unlike the fetch entries, each monitor's aggregation-duration test has its own advice key,
    // although both use the same duration thresholds.
    b.put(MgmtTestDescriptors.SERVICE_MONITOR_AGGREGATION_RUN_DURATION
            .getUniqueName(), new RoleHealthAdvice(
            "advice.smon_aggregation_run_duration",
            MgmtTestDescriptors.SERVICE_MONITOR_AGGREGATION_RUN_DURATION.
                getDescriptionKey(),
            RoleNames.SERVICEMONITOR.toString(),
            MonitoringParams.AGGREGATION_RUN_DURATION_THRESHOLDS));
    b.put(MgmtTestDescriptors.HOST_MONITOR_AGGREGATION_RUN_DURATION
            .getUniqueName(), new RoleHealthAdvice(
            "advice.hmon_aggregation_run_duration",
            MgmtTestDescriptors.HOST_MONITOR_AGGREGATION_RUN_DURATION.
                getDescriptionKey(),
            RoleNames.HOSTMONITOR.toString(),
            MonitoringParams.AGGREGATION_RUN_DURATION_THRESHOLDS));
    // The Solr count limits come from NavMetaServerParams rather than MonitoringParams. Each is a
    // single ParamSpec with no window.
    b.put(MgmtTestDescriptors.NAVIGATOR_METASERVER_SOLR_ELEMENT_COUNT_EXCEEDED
                  .getUniqueName(),
          new RoleHealthAdvice("advice.navigatormetaserver_solr_element_count",
                              MgmtTestDescriptors.NAVIGATOR_METASERVER_SOLR_ELEMENT_COUNT_EXCEEDED.getDescriptionKey(),
                              RoleNames.NAVIGATORMETASERVER.toString(),
                              NavMetaServerParams.SOLR_ELEMENT_COUNT_THRESHOLD));
    b.put(MgmtTestDescriptors.NAVIGATOR_METASERVER_SOLR_RELATION_COUNT_EXCEEDED
                  .getUniqueName(),
          new RoleHealthAdvice("advice.navigatormetaserver_solr_relation_count",
                              MgmtTestDescriptors.NAVIGATOR_METASERVER_SOLR_RELATION_COUNT_EXCEEDED.getDescriptionKey(),
                              RoleNames.NAVIGATORMETASERVER.toString(),
                              NavMetaServerParams.SOLR_RELATION_COUNT_THRESHOLD));

    // TP: data export failure
    for (HealthTestDescriptor tpTestDescriptor :
        MgmtTestDescriptors.getAllTelemetryPublisherExportDescriptors()) {
      // The stream name is derived from the descriptor together with the export-failure suffix. It
      // becomes the extra message argument, so each exported stream's advice names its own stream.
      String streamName =
          TelemetryPublisherStreams.getStreamNameFromDescriptor(tpTestDescriptor,
              "_DATA_EXPORT_FAILURE");
      new TPDataHealthAdvice("advice.telemetrypublisher_data_export_failure",
          tpTestDescriptor.getDescriptionKey(),
          RoleNames.TELEMETRYPUBLISHER.toString(), streamName,
          MonitoringParams.TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_THRESHOLDS,
          MonitoringParams.TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_WINDOW);
      // Keyed by each descriptor's own unique name, so one entry is added per export descriptor.
      // These names must not collide with the ingest loop or the fixed entries above.
      b.put(tpTestDescriptor.getUniqueName(), new TPDataHealthAdvice(
          "advice.telemetrypublisher_data_export_failure",
          tpTestDescriptor.getDescriptionKey(),
          RoleNames.TELEMETRYPUBLISHER.toString(), streamName,
          MonitoringParams.TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_THRESHOLDS,
          MonitoringParams.TELEMETRY_PUBLISHER_DATA_EXPORT_FAILURE_WINDOW));
    }
    // TP: data ingest failure
    for (HealthTestDescriptor tpTestDescriptor :
        MgmtTestDescriptors.getAllTelemetryPublisherIngestDescriptors()) {
      // Same derivation as the export loop, but with the ingest suffix. The ingest entries also
      // use their own advice key, thresholds and window.
      String streamName =
          TelemetryPublisherStreams.getStreamNameFromDescriptor(tpTestDescriptor,
              "_DATA_INGEST_FAILURE");
      b.put(tpTestDescriptor.getUniqueName(), new TPDataHealthAdvice(
          "advice.telemetrypublisher_data_ingest_failure",
          tpTestDescriptor.getDescriptionKey(),
          RoleNames.TELEMETRYPUBLISHER.toString(), streamName,
          MonitoringParams.TELEMETRY_PUBLISHER_DATA_INGEST_FAILURE_THRESHOLDS,
          MonitoringParams.TELEMETRY_PUBLISHER_DATA_INGEST_FAILURE_WINDOW));
    }

    // Freezes the entries. ImmutableMap keeps insertion order, so iterating `all` yields the fixed
    // entries first, then export, then ingest.
    all = b.build();

  }

  /**
   * Role advice whose message takes one more argument, a human-readable pipeline label.
   */
  private static class PipelineHealthAdvice extends RoleHealthAdvice {
    /**
     * A free-text label such as "activity tree" or "host", inserted into the message as-is and not
     * translated here.
     */
    private final String pipeline;

    public PipelineHealthAdvice(String key, PreTranslatedResult titleKey,
        String roleType, String pipeline,
        ParamSpec<?>... configurationOptions) {
      // Java requires the super call first, so the null check below runs only after the parent is
      // built; a null label still fails construction with NullPointerException.
      super(key, titleKey, roleType, configurationOptions);

      Preconditions.checkNotNull(pipeline);
      this.pipeline = pipeline;
    }

    @Override
    public String getAdvice() {
      // The humanized role type and the label go to getAdviceArguments, and its result fills the
      // key's template. For HOST_MONITOR_HOST_PIPELINE, "advice.pipeline" is rendered with the
      // humanized HOSTMONITOR name and "host".
      return I18n.t(key, getAdviceArguments(Humanize.humanizeRoleType(roleType),
          pipeline));
    }
  }

  /**
   * Same shape as PipelineHealthAdvice, but the extra argument is a telemetry stream name derived
   * from the test descriptor.
   */
  private static class TPDataHealthAdvice extends RoleHealthAdvice {
    private final String streamName;

    public TPDataHealthAdvice(String key, PreTranslatedResult titleKey,
        String roleType, String streamName,
        ParamSpec<?>... configurationOptions) {
      super(key, titleKey, roleType, configurationOptions);

      // Rejects a null stream name at construction, so getAdvice never passes null as the stream
      // argument.
      Preconditions.checkNotNull(streamName);
      this.streamName = streamName;
    }

    @Override
    public String getAdvice() {
      // Renders the advice key with the humanized telemetry publisher role and the stream name, so
      // two streams under one key give two distinct messages.
      return I18n.t(key, getAdviceArguments(Humanize.humanizeRoleType(roleType),
          streamName));
    }
  }
}
