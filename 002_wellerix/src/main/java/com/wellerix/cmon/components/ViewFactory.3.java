package com.wellerix.cmon.components;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.View;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class ViewFactory {
  /**
   * The predefined views and plots used to build the charts libraries.
   */
  private final PredefinedViews views;

  /**
   * Name of the section with the process-level metrics.
   */
  private static final String PROCESS_RESOURCES_SECTION_NAME = "processResources";

  /**
   * Name of the section with cgroup metrics.
   */
  private static final String CGROUP_RESOURCES_SECTION_NAME = "cgroup";

  /**
   * 'where' clause for comparisons of the various HUEs.
   */
  private static final String HUE_SERVER_COMPARISON_FILTER =
      "where roleType = HUE_SERVER and category = ROLE and serviceName = $SERVICENAME";

  /**
   * Adds the 'Events' section.
   */
  private void addEventsSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);

    builder.addSingleTopicSection("events", new View.Builder()
        .addPlot(views.plots.getScaryEventsPlot(subjectType))
        .addPlot(views.plots.getNormalEventsPlot(subjectType)));
  }

  /**
   * Adds the 'Host Resources' section.
   */
  private void addHostResourcesSection(ChartsLibrary.Builder builder, String sectionName, boolean defaultSection) {
    // The disk and NIC aggregate and comparison topics here reuse the same view builders as the
    // dedicated 'disks' and 'nics' sections of the host library.
    builder.addSection(new Section.Builder(sectionName)
        .setDefaultSection(defaultSection)
        .addTopic("cpu", new View.Builder()
                .addPlot(views.plots.HOST_CPU_BUILDER.build())
                .addPlot(views.plots.HOST_LOAD_AVERAGE)
                .addPlot(views.plots.HOST_ROLES_CPU)
                .addPlot(views.plots.CM_AGENT_CPU_USAGE))
        .addTopic("memory", new View.Builder()
                .addPlot(views.plots.HOST_MEMORY_BUILDER.build())
                .addPlot(views.plots.HOST_ROLES_RSS)
                .addPlot(views.plots.HOST_SWAP_RATE_BUILDER.build())
                .addPlot(views.plots.HOST_SWAP_USAGE)
                .addPlot(views.plots.getSimplePlot("physical_memory_dirty", MonitoringTypes.HOST_SUBJECT_TYPE))
                .addPlot(views.plots.getSimplePlot("physical_memory_writeback", MonitoringTypes.HOST_SUBJECT_TYPE))
                .addPlot(views.plots.CM_AGENT_MEMORY_USAGE))
        .addTopic("diskAggregates",
            getHostDiskAggregatesViewBuilder())
        .addTopic("diskComparison",
            getHostDiskComparisonViewBuilder())
        .addTopic("nicAggregates",
            getHostNICAggregatesViewBuilder())
        .addTopic("nicComparison",
            getHostNICComparisonViewBuilder())
        .addTopic("fileDescriptors", new View.Builder()
            .addPlot(views.plots.getSimplePlot("fd_open", MonitoringTypes.HOST_SUBJECT_TYPE,
                                               PredefinedPlots.NO_TITLE_OVERRIDE,
                                               "message.plot.host.fd_open.description")))
        .addTopic("entropy", new View.Builder()
            .addPlot(views.plots.HOST_AVAILABLE_ENTROPY_BUILDER.build()))
        .build()
    );
  }

  public ChartsLibrary getChartsLibrary(DbHost host) {
    Preconditions.checkNotNull(host);

    final ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    // The 'status' section is added first with an empty view; the sections after it keep the order
    // they are added in.
    builder.addSingleTopicSection("status", new View.Builder());

    // The shared host resources builder is reused with the name 'resources' and marked as this
    // library's default section.
    addHostResourcesSection(builder, "resources", true /*defaultSection*/);

    // Disks.
    builder.addSection(new Section.Builder("disks")
        .addTopic("diskAggregates",
            getHostDiskAggregatesViewBuilder())
        .addTopic("diskComparison",
            getHostDiskComparisonViewBuilder())
        .setEntityType(com.wellerix.cmon.MonitoringTypes.DISK_ENTITY_TYPE)
        .addEntityTypeTopic("disk", new View.Builder()
             .addPlot(views.plots.getSimplePlot(
                "read_bytes_rate", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "write_bytes_rate", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "read_ios_rate", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "write_ios_rate", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "utilization", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "await_time", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "service_time", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "average_queue_length", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
             .addPlot(views.plots.getSimplePlot(
                "average_request_size", "where category=disk and hostId=$HOSTID and device=$ENTITYNAME" ))
            )
        .build()
    );

    // NICs.
    builder.addSection(new Section.Builder("nics")
        .addTopic("nicAggregates",
            getHostNICAggregatesViewBuilder())
        .addTopic("nicComparison",
            getHostNICComparisonViewBuilder())
        .setEntityType(com.wellerix.cmon.MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE)
        .addEntityTypeTopic("nic", new View.Builder()
            .addPlot(views.plots.getSimplePlot(
                "bytes_receive_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "bytes_transmit_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "packets_receive_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "packets_transmit_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "drop_receive_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "drop_transmit_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "errs_receive_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "errs_transmit_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "frame_receive_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME"))
            .addPlot(views.plots.getSimplePlot(
                "colls_transmit_rate",
                "where category=network_interface and hostId=$HOSTID and iface=$ENTITYNAME")))
        .build()
    );

    // Filesystems.
    builder.addSection(new Section.Builder("filesystems")
        .addTopic("filesystems", new View.Builder()
            .addPlot(views.plots.HOST_FILESYSTEMS_USAGE))
        .setEntityType(com.wellerix.cmon.MonitoringTypes.FILESYSTEM_ENTITY_TYPE)
        .addEntityTypeTopic("filesystem",  new View.Builder()
            .addPlot(views.plots.FILESYSTEM_CAPACITY)
        )
        .build()
    );
    // Directories.
    builder.addSection(new Section.Builder("directories")
        .addTopic("directories", new View.Builder()
            .addPlot(views.plots.HOST_DIRECTORIES_USAGE))
        .setEntityType(com.wellerix.cmon.MonitoringTypes.DIRECTORY_ENTITY_TYPE)
        .addEntityTypeTopic("directory", new View.Builder()
            .addPlot(views.plots.HOST_DIRECTORY_CAPACITY)
        )
        .build()
    );

    // Clock offset is charted per host with no where clause beyond the host subject type.
    builder.addSingleTopicSection("clock", new View.Builder()
        .addPlot(views.plots.getSimplePlot("clock_offset", MonitoringTypes.HOST_SUBJECT_TYPE)));

    addEventsSection(builder, MonitoringTypes.HOST_SUBJECT_TYPE);

    // The agent section repeats the agent CPU and memory plots from host resources, then adds four
    // firehose metrics each for "smon" and "hmon", in that order.
    builder.addSingleTopicSection("agent", new View.Builder()
            .addPlot(views.plots.CM_AGENT_CPU_USAGE)
            .addPlot(views.plots.CM_AGENT_MEMORY_USAGE)
            .addPlot(views.plots.CM_AGENT_FD_USAGE)
            .addPlot(views.plots.CM_AGENT_HB_LATENCY)
            .addPlot(views.plots.getSimplePlot("supervisord_latency", MonitoringTypes.HOST_SUBJECT_TYPE))
            .addPlot(views.plots.getSimplePlot("supervisord_failures_rate", MonitoringTypes.HOST_SUBJECT_TYPE))
            .addPlots(getFirehoseMetricsPlots("smon"))
            .addPlots(getFirehoseMetricsPlots("hmon")));
    return builder.build();
  }

  /**
   * Get common metrics for firehoses.
   */
  private List<Plot> getFirehoseMetricsPlots(String firehose) {
    // Builds the names as "<firehose>_message_...", e.g. "smon" gives
    // "smon_message_transmit_duration"; the prefix is not checked, so any string yields four
    // plots.
    List<Plot> ret = Lists.newArrayList();
    ret.add(views.plots.getSimplePlot(String.format("%s_message_transmit_duration", firehose),
            MonitoringTypes.HOST_SUBJECT_TYPE));
    ret.add(views.plots.getSimplePlot(String.format("%s_message_bytes_sent_rate", firehose),
            MonitoringTypes.HOST_SUBJECT_TYPE));
    ret.add(views.plots.getSimplePlot(String.format("%s_message_transmit_succeeded_rate", firehose),
            MonitoringTypes.HOST_SUBJECT_TYPE));
    ret.add(views.plots.getSimplePlot(String.format("%s_message_transmit_failed_rate", firehose),
            MonitoringTypes.HOST_SUBJECT_TYPE));
    return ret;
  }

  /**
   * Adds the Cgroups section if cgroups resource management is enabled.
   */
  private void addCgroupsSectionIfNecessary(ChartsLibrary.Builder builder, DbRole role, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(subjectType);
    // Cgroup plots are per role, so only role subject types are accepted; other types fail with
    // IllegalStateException.
    Preconditions.checkState(subjectType.isRoleSubjectType());

    boolean cgroupsEnabled = false;
    try {
      // The cgroup flag is read from the host's configuration map, not the role's, so every role
      // on a host gets the same answer. A value that fails to parse leaves cgroupsEnabled false
      // and the section is skipped rather than failing the whole library.
      cgroupsEnabled = ResourceManagementParams.ENABLED.extractFromStringMapNoVersion(
          role.getHost().getConfigsMap()).booleanValue();
    } catch (ParamParseException e) {
      // An unparsable value is treated as disabled.
    }

    // When cgroups are off, the library simply has no 'cgroup' section; callers cannot rely on it
    // being present.
    if (!cgroupsEnabled) {
      return;
    }

    builder.addSingleTopicSection(CGROUP_RESOURCES_SECTION_NAME, new View.Builder()
        // CPU.
        .addPlot(views.plots.CGROUP_ROLE_CPU)
        // Memory.
        .addPlot(views.plots.getSimplePlot("cgroup_mem_rss", subjectType))
        .addPlot(views.plots.getSimplePlot("cgroup_mem_page_cache", subjectType))
        .addPlot(views.plots.getSimplePlot("cgroup_mem_swap", subjectType))
        // IO
        .addPlot(views.plots.getSimplePlot("cgroup_read_bytes_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("cgroup_write_bytes_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("cgroup_read_ios_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("cgroup_write_ios_rate", subjectType))
    );
  }

  /**
   * Adds the 'Process Resources' section.
   */
  private void addProcessResourcesSection(ChartsLibrary.Builder builder, SubjectType subjectType,
                                          Release version,
                                          Map<String, List<String>> additionalMetrics) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    Preconditions.checkNotNull(version);
    // checkNotNull on a boolean never fails, so this line does not enforce that the version is one
    // of the subject type's applicable major releases; only the null check on the line above
    // holds.
    Preconditions.checkNotNull(subjectType.getApplicableMajorReleases().contains(version));

    Preconditions.checkNotNull(additionalMetrics);

    View.Builder viewBuilder = new View.Builder();
    // CPU.
    viewBuilder.addPlot(views.plots.ROLE_CPU);
    // JVM.
    addSubjectJavaJvmMetrics(subjectType, version, viewBuilder);

    viewBuilder.addPlot(views.plots.getSimplePlot("read_bytes_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("write_bytes_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("fd_open", subjectType));

    // Extra metrics are appended after the built-in CPU, JVM, IO and file descriptor plots, and
    // each still passes the applicability check for this subject type and version; a missing key
    // adds nothing.
    if (additionalMetrics.containsKey(PROCESS_RESOURCES_SECTION_NAME)) {
      addSimplePlotsIfApplicable(viewBuilder, additionalMetrics.get(PROCESS_RESOURCES_SECTION_NAME),
          subjectType, version);
    }
    // The true flag makes process resources the default section of a role library.
    builder.addSingleTopicSection(PROCESS_RESOURCES_SECTION_NAME, true, viewBuilder);
  }

  /**
   * Add JVM metrics specific to the specified subject type, if applicable.
   */
  private void addSubjectJavaJvmMetrics(SubjectType subjectType, Release version, View.Builder viewBuilder) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(version);
    Preconditions.checkNotNull(viewBuilder);

    // Hive metastore and HiveServer2 are matched by exact subject type, Kafka brokers by service
    // and role type; every other role falls through to the generic JVM metric names. The heap plot
    // is added only when its max metric applies, so a role without that metric gets no heap chart.
    if (subjectType.equals(MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE) ||
        subjectType.equals(MonitoringTypes.HIVESERVER2_SUBJECT_TYPE)) {
      // Metrics for the Hive metastore and HiveServer2.
      if (isApplicableMetric("hive_memory_heap_max", subjectType, version)) {
        viewBuilder.addPlot(views.plots.getJavaHeapMemoryPlot("hive_memory_heap_max", "hive_memory_heap_used"));
      }
      addSimplePlotsIfApplicable(viewBuilder,
          ImmutableList.of("hive_jvm_pause_time_rate", "hive_jvm_pauses_info_threshold_rate",
              "hive_jvm_pauses_warn_threshold_rate", "hive_memory_heap_committed", "hive_memory_non_heap_committed",
              "hive_memory_non_heap_used", "mem_rss", "hive_threads_thread_count", "hive_threads_daemon_thread_count"),
          subjectType, version
      );
    } else if (subjectType.getAssociatedServiceType().equals("KAFKA") &&
        subjectType.getAssociatedRoleType().equals("KAFKA_BROKER")) {
      // Metrics for Kafka brokers.
      if (isApplicableMetric("kafka_memory_heap_max", subjectType, version)) {
        viewBuilder.addPlot(views.plots.getJavaHeapMemoryPlot("kafka_memory_heap_max", "kafka_memory_heap_used"));
      }
      addSimplePlotsIfApplicable(viewBuilder,
          ImmutableList.of("kafka_memory_heap_committed", "kafka_memory_total_committed", "kafka_memory_total_used",
              "mem_rss", "kafka_thread_count", "kafka_daemon_thread_count"),
          subjectType, version
      );
    } else {
      // Generic JVM metrics.
      if (isApplicableMetric("jvm_heap_used_mb", subjectType, version)) {
        viewBuilder.addPlot(views.plots.JAVA_HEAP_MEMORY);
      }
      addSimplePlotsIfApplicable(viewBuilder,
          ImmutableList.of("jvm_gc_time_ms_rate", "jvm_gc_rate", "pause_time_rate", "pauses_rate", "jvm_heap_committed_mb",
              "jvm_non_heap_committed_mb", "jvm_non_heap_used_mb", "mem_rss"),
          subjectType, version
      );
      // The threads plot is gated on 'jvm_runnable_threads' alone; it is added last so it follows
      // the memory plots.
      if (isApplicableMetric("jvm_runnable_threads", subjectType, version)) {
        viewBuilder.addPlot(views.plots.JAVA_THREADS);
      }
    }
  }

  /**
   * Adds the 'Liveness' section.
   */
  private void addLivenessSection(ChartsLibrary.Builder builder, SubjectType subjectType, Release version) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    Preconditions.checkNotNull(version);
    // As in the process resources section, this check only boxes a boolean and never throws; it
    // does not reject a version outside the applicable major releases.
    Preconditions.checkNotNull(subjectType.getApplicableMajorReleases().contains(version));

    View.Builder viewBuilder = new View.Builder()
        .addPlot(views.plots.getSimplePlot("unexpected_exits_rate", subjectType));
    // Each optional plot is added only when the metric applies to this subject type and version;
    // the unexpected exits plot above is always added.
    addSimplePlotIfApplicable(viewBuilder, "web_metrics_collection_duration", subjectType, version);
    addSimplePlotIfApplicable(viewBuilder, "jvm_gc_time_ms_rate", subjectType, version);
    addSimplePlotIfApplicable(viewBuilder, "jvm_gc_rate", subjectType, version);
    addSimplePlotIfApplicable(viewBuilder, "pause_time_rate", subjectType, version);
    addSimplePlotIfApplicable(viewBuilder, "pauses_rate", subjectType, version);
    builder.addSingleTopicSection("liveness", viewBuilder);
  }

  /**
   * Adds the 'Event Publication' section, for services that can push events.
   */
  private void addEventPublicationSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    // Called only for services that can push events; it adds all five publisher plots without an
    // applicability check.
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    View.Builder viewBuilder = new View.Builder();
    viewBuilder.addPlot(views.plots.getSimplePlot("event_publisher_sent_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("event_publisher_send_queue_size", subjectType))
        .addPlot(views.plots.getSimplePlot("event_publisher_drop_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("event_publisher_exception_rate", subjectType))
        .addPlot(views.plots.getSimplePlot("event_publisher_pushback_rate", subjectType));
    builder.addSingleTopicSection("eventPublication", viewBuilder);
  }

  /**
   * Adds the directories section for roles.
   */
  private void addRoleDirectoriesSection(ChartsLibrary.Builder builder, SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    // Reuses the host section name 'directories', but with role-level usage and capacity plots.
    builder.addSection(new Section.Builder("directories")
        .addTopic("directories", new View.Builder()
            .addPlot(views.plots.ROLE_DIRECTORIES_USAGE))
        .setEntityType(com.wellerix.cmon.MonitoringTypes.DIRECTORY_ENTITY_TYPE)
        .addEntityTypeTopic("directory", new View.Builder()
            .addPlot(views.plots.ROLE_DIRECTORY_CAPACITY)
        )
        .build()
    );
  }

  /**
   * Adds most of the sections to the charts library builder.
   * This API does not add the status section. It is up to caller to add.
   * This API adds 'processResources', 'hostResources', 'liveness', 'directories',
   * 'events' and, when cgroups are enabled, 'cgroup' sections to the library builder.
   */
  private void addDefaultRoleChartSections(DbRole role, SubjectType subjectType,
      ChartsLibrary.Builder builder) {
    // Delegates with an empty map, so no extra process resource metrics are added.
    addDefaultRoleChartSections(role, subjectType, builder, ImmutableMap.<String, List<String>>of());
  }

  /**
   * Adds partial sections to the charts library builder.
   * Metrics listed in additionalMetrics under 'processResources' are added to that section.
   */
  private void addDefaultRoleChartSections(DbRole role, SubjectType subjectType,
      ChartsLibrary.Builder builder, Map<String, List<String>> additionalMetrics) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());
    Preconditions.checkNotNull(builder);
    // Sections appear in the order they are added: process resources, host resources, liveness,
    // directories, events, then cgroup last, since it is optional. The same service version is
    // passed to both version-aware sections.
    addProcessResourcesSection(builder, subjectType, role.getService().getServiceVersion(), additionalMetrics);
    // The host resources section is added under the name 'hostResources' and not as default here,
    // so a role's library opens on 'processResources' instead. The host library uses the same
    // builder with 'resources' as its default section.
    addHostResourcesSection(builder, "hostResources", false /* defaultSection*/);
    addLivenessSection(builder, subjectType, role.getService().getServiceVersion());
    addRoleDirectoriesSection(builder, subjectType);
    addEventsSection(builder, subjectType);
    addCgroupsSectionIfNecessary(builder, role, subjectType);
  }

  private ChartsLibrary getDefaultRoleChartsLibrary(
      DbRole role,
      SubjectType subjectType) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.isRoleSubjectType());

    final ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());
    // The status section must be added before the default sections, since
    // addDefaultRoleChartSections does not add it.
    addDefaultRoleChartSections(role, subjectType, builder);
    return builder.build();
  }

  /**
   * Adds activity monitor storage section to the chart library builder.
   * @param builder that will be modified by adding the storage section to it.
   * @param subjectType should be management or activity monitor.
   */
  private void addActivityMonitorStorageSection(ChartsLibrary.Builder builder,
      SubjectType subjectType) {
    Preconditions.checkNotNull(builder);
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkState(subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE) ||
        subjectType.equals(MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE));

    // Find the where clause for the query using the given subject type.
    // For the management service, find the query requesting for metrics belonging
    // to the activity monitor role.
    // For the activity monitor roles, find the entity filter for this role alone.
    String entityFilter;
    // For the management service the filter selects the activity monitor roles of the service by
    // name; for an activity monitor role the subject's own entity filter is used. The checkState
    // above already limits subjectType to these two, so the else branch is reached only if that
    // check is changed.
    if (subjectType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE)) {
      entityFilter = "where serviceName=$SERVICENAME and roleType = ACTIVITYMONITOR";
    } else if (subjectType.equals(MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE)) {
      entityFilter = views.plots.getEntityFilter(subjectType);
    } else {
      throw new UnsupportedOperationException(String.valueOf(subjectType) + " not supported.");
    }
    // All nine plots share one entity filter, so each chart covers the same set of activity
    // monitor roles.
    builder.addSingleTopicSection("activityStorage", new View.Builder()
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_activity_monitor_queue_size",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_activity_monitor_drops_rate",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_activity_monitor_processed_rate",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_activity_tree_queue_size",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_activity_tree_drops_rate",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_activity_tree_processed_rate",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_purger_service_runs_rate",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_purger_service_runs_with_exception_rate",
            entityFilter))
        .addPlot(views.plots.getSimplePlotWithEntityFilter("amon_purger_service_slow_runs_rate",
            entityFilter))
    );
  }

  /**
   * The role is not null-checked here; addDefaultRoleChartSections checks it after the storage
   * section is already added, so a null role still fails before build.
   */
  private ChartsLibrary getActivityMonitorChartsLibrary(DbRole role) {
    final ChartsLibrary.Builder builder = new ChartsLibrary.Builder();
    builder.addSingleTopicSection("status", new View.Builder());

    // Add activity storage.
    addActivityMonitorStorageSection(builder, MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE);

    // Add default role charts sections.
    addDefaultRoleChartSections(role, MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE, builder);
    return builder.build();
  }
}
