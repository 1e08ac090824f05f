package com.wellerix.cmon.components;

import com.wellerix.cmf.DeploymentType;
import com.wellerix.cmf.TelemetryPublisherStreams;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.charts.Plot.ChartType;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class PredefinedPlots {

  /**
   * Provides functionality that makes it easy to generate the standard plots many
   * pages will display.
   */
    
  public static final String NO_TITLE_OVERRIDE = null;
  public static final String NO_DESCRIPTION_OVERRIDE = null;

  public Plot CM_AGENT_FD_USAGE = new Plot.Builder()
      .setTsquery("select agent_fd_open, supervisord_fd_open where entityName=$HOSTID")
      .setTitleResourceId("message.plot.scm_agent_file_descriptors.title")
      .setDescriptionResourceId("message.plot.scm_agent_file_descriptors.description")
      .setChartType(ChartType.STACKAREA).setSections(ImmutableList.of("agent")).build();

  public Plot CM_AGENT_HB_LATENCY = new Plot.Builder()
          .setTsquery("select agent_hb_latency_millis where entityName=$HOSTID")
          .setTitleResourceId("message.plot.agent_hb_latency_millis.title")
          .setDescriptionResourceId("message.plot.agent_hb_latency_millis.description")
          .setChartType(ChartType.LINE)
          .setSections(ImmutableList.of("agent")).build();

  /**
   * This is kept as a builder, not a built Plot, so callers can extend the query and set more
   * fields before calling build.
   */
  public Plot.Builder ROLE_DIRECTORIES_CAPACITY_BUILDER = new Plot.Builder()
      .setTsquery(
          "select capacity_used, capacity where roleName=$ROLENAME and category=" +
          "DIRECTORY ")  // make sure to have a space before the additional filter
      .setTitleResourceId("message.plot.role_directories_capacity.title")
          .setChartType(ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(MonitoringTypes.DIRECTORY_ENTITY_TYPE)
      .setFacetting("entityDisplayName")
      .setMetricDetails(ImmutableList.of(
          new Plot.MetricDetail.Builder()
          .setMetricName("capacity")
          .setChartType(ChartType.LINE).build()));

  public Plot TELEMETRY_EXPORT_DATA_SIZE = new Plot.Builder()
      .setTsquery("select telemetry_publisher_exported_data_size where " +
          "entityName=$ROLENAME")
      .setTitleResourceId("message.plot.telemetrypublisher.exported_data_size.title")
      .setDescriptionResourceId("message" +
          ".plot.telemetrypublisher.exported_data_size.description")
      .setSections(ImmutableList.of("counts"))
      .build();

  public String getEntityFilter(SubjectType subject) {
    Preconditions.checkNotNull(subject);

    if (subject.isHostSubjectType()) {
      return "where entityName=$HOSTID";

    } else if (subject.isRoleSubjectType()) {
      return "where entityName=$ROLENAME";

    } else if (subject.isServiceSubjectType()) {
      return "where entityName=$SERVICENAME";
    }

    // Any subject that is not a host, role or service is rejected, so every caller that derives a
    // filter from a subject inherits this exception.
    throw new UnsupportedOperationException();
  }

  /*
   * Warning: This filter is valid only when the request is made on a particular service
   */
  private String getFilterForRoleType(SubjectType subject) {
    Preconditions.checkNotNull(subject);
    // checkState here throws IllegalStateException for a non-role subject, whereas
    // getRoleCanaryDurationPlot uses checkArgument, which throws IllegalArgumentException.
    Preconditions.checkState(subject.isRoleSubjectType());
    // The roleType is inserted unquoted from the subject, and $SERVICENAME limits the query to one
    // service. This filter therefore only makes sense when the request carries a service.
    return "where category=ROLE and serviceName=$SERVICENAME and roleType=" +
        subject.getAssociatedRoleType();
  }

  private String getFilterForHdfsRoleType(SubjectType subject) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.isRoleSubjectType());
    // This is the same as the role-type filter but scoped by $CLUSTERID instead of a service, so
    // it can span every service of the cluster.
    return "where category=ROLE and clusterId=$CLUSTERID and roleType=" +
        subject.getAssociatedRoleType();
  }

  private List<String> getSectionsForLogOrEventPlot(final SubjectType subject) {
    Preconditions.checkNotNull(subject);

    if (subject.isRoleSubjectType()) {
      return ImmutableList.of("process");

    } else if (subject.isServiceSubjectType()) {
      return ImmutableList.of("service");

    } else {
      return ImmutableList.of("events");
    }
  }

  public Plot getScaryEventsPlot(final SubjectType subject) {
    Preconditions.checkNotNull(subject);
    String filter = getEntityFilter(subject);
    // HDFS as a whole is matched by service type within the cluster at SERVICE category, rather
    // than by the single entity name that getEntityFilter would give.
    if (subject.equals(MonitoringTypes.HDFS_SUBJECT_TYPE)) {
      filter = "where serviceType=HDFS AND clusterId=$CLUSTERID and category = SERVICE";
    }

    return new Plot.Builder()
        .setTsquery("select integral(alerts_rate), " +
        			"integral(events_critical_rate), " +
                    "integral(events_important_rate) " + filter)
        .setTitleResourceId("message.plot.scary_events.title")
        .setDescriptionResourceId("message.plot.scary_events.description")
        .setChartType(ChartType.BAR)
        .setSections(getSectionsForLogOrEventPlot(subject)).build();
  }

  public Plot getScaryEventsPlotForRoleType(final SubjectType subject) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.isRoleSubjectType());

    String filter = getFilterForRoleType(subject);
    String humanizedRoleType = Humanize.humanizeRoleType(subject.getAssociatedRoleType());
    return new Plot.Builder()
        .setTsquery("select integral(alerts_rate), " +
        			"integral(events_critical_rate), " +
	                "integral(events_important_rate) " + filter)
        .setTitleResourceId("message.plot.role_type_scary_events.title")
        .setTitleResourceArgs(ImmutableList.of(humanizedRoleType))
        .setDescriptionResourceId("message.plot.role_type_scary_events.description")
        .setDescriptionResourceArgs(ImmutableList.of(humanizedRoleType))
        .setChartType(ChartType.BAR)
        .build();
  }

  public Plot getNormalEventsPlot(final SubjectType subject) {
    Preconditions.checkNotNull(subject);
    String filter = getEntityFilter(subject);
    // Unlike the scary-events HDFS filter, this one does not restrict by category, so it also
    // matches non-service entities of HDFS in the cluster.
    if (subject.equals(MonitoringTypes.HDFS_SUBJECT_TYPE)) {
      filter = "where clusterId=$CLUSTERID and serviceType=HDFS";
    }

    return new Plot.Builder()
        .setTsquery("select integral(events_informational_rate) " + filter)
        .setTitleResourceId("message.metrics.events_informational.title")
        .setDescriptionResourceId("message.metrics.events_informational.desc")
        .setChartType(ChartType.BAR)
        .setSections(getSectionsForLogOrEventPlot(subject)).build();
  }

  public Plot getScaryLoggingPlot() {
    return new Plot.Builder()
        .setTsquery("select integral(log_fatal_rate), integral(log_error_rate), " +
            "integral(log_warn_rate) where entityName=$ROLENAME")
        .setTitleResourceId("message.plot.scary_logging.title")
        .setChartType(ChartType.BAR)
        .setSections(ImmutableList.of("process")).build();
  }

  public Plot getNormalLoggingPlot() {
    return new Plot.Builder()
        .setTsquery("select integral(log_info_rate) where entityName=$ROLENAME")
        .setTitleResourceId("message.plot.normal_logging.title")
        .setChartType(ChartType.BAR)
        .setSections(ImmutableList.of("process")).build();
  }

  public Plot getRoleCanaryDurationPlot(final SubjectType subject) {
    Preconditions.checkNotNull(subject);
    // A non-role subject would have no associated role type to splice into the query, so it is
    // rejected before any string is built.
    Preconditions.checkArgument(subject.isRoleSubjectType());

    return new Plot.Builder()
        .setTsquery("select canary_duration where category=ROLE and roleType=" +
        		    subject.getAssociatedRoleType() + " and serviceName=$SERVICENAME")
        .setTitleResourceId("message.plot.role_canary_duration.title")
        .setDescriptionResourceId("message.plot.role_canary_duration.description")
        .setTitleResourceArgs(
            ImmutableList.of(Humanize.humanizeRoleType(subject.getAssociatedRoleType()))
        )
        .setDescriptionResourceArgs(
            ImmutableList.of(Humanize.humanizeRoleType(subject.getAssociatedRoleType()))
        )
        .setSections(ImmutableList.of("service"))
        .setOverrideForUnitTestValidation(
            TimeSeriesEntityType.fromString(subject.getAssociatedRoleType())
        )
        .build();
  }

  public Plot ROLE_CPU = new Plot.Builder()
      .setTsquery("select " +
              "cpu_user_rate / getHostFact(numCores, 1) * 100, cpu_system_rate / " +
              "getHostFact(numCores, 1) * 100 where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.role_cpu.title")
      .setDescriptionResourceId("message.plot.role_cpu.description")
      .setChartType(ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("process"))
      .setUnitOverride("percent")
      .build();
  public Plot ROLE_CPU_WITH_DESCENDANTS = new Plot.Builder()
      .setTsquery("select " +
              "cpu_user_with_descendants_rate / getHostFact(numCores, 1) * 100, " +
                      "cpu_system_with_descendants_rate / getHostFact(numCores, 1) * 100" +
                      " where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.role_cpu_with_descendants.title")
      .setChartType(ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("process"))
      .setUnitOverride("percent")
      .build();

  public Plot CGROUP_ROLE_CPU = new Plot.Builder()
          .setTsquery("select " +
                  "cgroup_cpu_user_rate / getHostFact(numCores, 1) * 100, cgroup_cpu_system_rate / " +
                  "getHostFact(numCores, 1) * 100 where entityName=$ROLENAME")
          .setTitleResourceId("message.plot.cgroup_cpu.title")
          .setDescriptionResourceId("message.plot.cgroup_cpu.description")
          .setChartType(ChartType.STACKAREA)
          .setYmin(0.0)
          .setYmax(100.0)
          .setSections(ImmutableList.of("cgroups"))
          .setUnitOverride("percent")
          .build();

  public Plot CPU_WITH_DESCENDANTS = new Plot.Builder()
      .setTsquery("select " +
              "cpu_user_with_descendants_rate / getHostFact(numCores, 1) * 100, " +
              "cpu_system_with_descendants_rate / getHostFact(numCores, 1) * 100" +
              " where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.role_cpu_with_descendants.title")
      .setChartType(ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("process"))
      .setUnitOverride("percent")
      .build();

  public Plot DISK_IO_BYTES = new Plot.Builder()
      .setTsquery("select read_bytes_rate, write_bytes_rate" +
                  " where entityName = $ROLENAME")
      .setTitleResourceId("message.plot.disk_io_bytes.title")
      .setSections(ImmutableList.of("process"))
      .build();

  public Plot ACTIVITY_MONITOR_PIPELINE = new Plot.Builder()
    .setTsquery("select amon_activity_monitor_queue_size, amon_activity_tree_queue_size" +
                " where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.activitymonitor.pipeline_queue_size.title")
    .setDescriptionResourceId("message.plot.activitymonitor.pipeline_queue_size.description")
    .setSections(ImmutableList.of("process", "pipeline"))
    .build();

  /**
   * Predefined plot for telemetry publisher export data ingest.
   *
   * @param dataType data type
   * @param chartType chart type
   * @return an instance of plot
   */
  public Plot getTelemetryPublisherDataExportIngestPlot(String dataType,
      String chartType) {
    String query = "select ";
    List<String> metrics = new ArrayList<>();
    for (TelemetryPublisherStreams stream : TelemetryPublisherStreams.values()) {
      // Only streams whose deployment type is ALL contribute a series. If none qualify, the query
      // becomes "select  where entityName=$ROLENAME", with no metric list.
      if (stream.getDeploymentType().equals(DeploymentType.ALL)) {
        String streamName = stream.getStreamName();
        // Stream names are lowercased and hyphens become underscores to form a metric name: a
        // stream "foo-bar" with dataType "x" and chartType "y" gives
        // "foo_bar_data_x_y_counts_rate".
        streamName = streamName.toLowerCase().replace("-", "_");

        // dataType and chartType are spliced into the metric name and into both resource ids
        // unchanged, so the two keys must exist for every pairing a caller passes in.
        String metricName = streamName + "_data" + "_" + dataType + "_" +
            chartType + "_counts_rate";
        // Each per-stream counter is wrapped in counter_delta so the plot shows the change per
        // interval rather than the running total.
        metrics.add("counter_delta(" + metricName + ")");
      }
    }

    query += StringUtils.join(metrics, ",");
    query += " where entityName=$ROLENAME";

    return new Plot.Builder()
        .setTsquery(query)
        .setTitleResourceId("message.plot.telemetrypublisher.data_" +
            dataType + "_" + chartType + "_counts.title")
        .setDescriptionResourceId("message" +
            ".plot.telemetrypublisher.data_" + dataType + "_" + chartType + "_counts" +
            ".description")
        .setSections(ImmutableList.of("counts"))
        .build();
  }

  /**
   * Given the name of the metric, generates a plot for it. This assumes that
   * the corresponding entity (hosts, services or roles) is already present in
   * the scope of the query.
   */
  public Plot.Builder getSimplePlotBuilder(String metricName,
                                           String titleResourceIdOverride,
                                           String descriptionResourceIdOverride,
                                           String entityFilter) {
    return getSimplePlotBuilder(metricName, false,
                                titleResourceIdOverride, descriptionResourceIdOverride,
                                entityFilter);
  }

  /**
   * Given the name of the metric, generates a plot for it. This assumes that
   * the corresponding entity (hosts, services or roles) is already present in
   * the scope of the query.
   */
  public Plot.Builder getSimplePlotBuilder(String metricName,
                                           boolean forceLowThroughputMetric,
                                           String titleResourceIdOverride,
                                           String descriptionResourceIdOverride,
                                           String entityFilter) {
    Preconditions.checkNotNull(metricName);

    MetricSchema schema = MetricSchema.getCurrentSchema();
    MetricInfo metricInfo = schema.getMetricInfoByNameForUserFacingReadPath(metricName);
    // The user-facing lookup is tried first. Only when it finds nothing is the deprecated name
    // accepted. If both miss, the call fails with a NullPointerException that names the metric.
    if (metricInfo == null) {
      // Fall back to looking for a deprecated metric.
      metricInfo = schema.getDeprecatedMetricByName(metricName);
      Preconditions.checkNotNull(metricInfo, "No metric called " + metricName);
    }
    // The entity filter is appended after one space, so it must start with its own "where" clause.
    // A null filter is concatenated as the text "null", because this overload does not check it.
    String tsQuery = "select " + metricName + " " + entityFilter;
    // The forced flag wins over the schema: when it is true the query always uses integral(),
    // whatever considerLowThroughput says about the metric.
    if (forceLowThroughputMetric || schema.considerLowThroughput(metricInfo)) {
      // Low-throughput metrics use integral aggregation.
      tsQuery = "select integral(" + metricName + ") " + entityFilter;
    }

    String titleResourceId = titleResourceIdOverride;
    List<String> titleArgs = null;
    // NO_TITLE_OVERRIDE is null, so this comparison is a null check. Any non-null override, even
    // an empty string, is used unchanged and its resource args stay null.
    if (StringUtils.equals(titleResourceId, NO_TITLE_OVERRIDE)) {
      HumanizeBase.PreTranslatedResultAndArgs nameDetails =metricInfo.getNameI18NDetails();
      titleResourceId = nameDetails.key;
      // Args are copied into a new mutable list only when the schema supplies them. Otherwise null
      // is handed to the builder.
      if (nameDetails.argKeys != null) {
        titleArgs = Lists.newArrayList(nameDetails.argKeys);
      }
    }

    String descriptionResourceId = descriptionResourceIdOverride;
    List<String> descriptionArgs = null;
    // Same rule as the title: only a null override falls back to the schema's description key and
    // args.
    if (StringUtils.equals(descriptionResourceId, NO_DESCRIPTION_OVERRIDE)) {
      HumanizeBase.PreTranslatedResultAndArgs descriptionDetails = metricInfo.getDescI18nDetails(true);
      descriptionResourceId = descriptionDetails.key;
      if (descriptionDetails.argKeys != null) {
        descriptionArgs = Lists.newArrayList(descriptionDetails.argKeys);
      }
    }

    Plot.Builder builder =  new Plot.Builder()
        .setTsquery(tsQuery)
        .setTitleResourceId(titleResourceId)
        .setTitleResourceArgs(titleArgs)
        .setDescriptionResourceId(descriptionResourceId)
        .setDescriptionResourceArgs(descriptionArgs);

    return builder;
  }

  public Plot getSimplePlot(String metricName, String entityFilter) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(entityFilter);
    return getSimplePlotBuilder(metricName, NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE,
                                entityFilter).build();
  }

  public Plot getSimpleLowThroughputPlot(String metricName, String entityFilter) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(entityFilter);
    return getSimplePlotBuilder(metricName, true,
                                NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE,
                                entityFilter).build();
  }

  public Plot getSimplePlotWithEntityFilter(String metricName, String entityFilter) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(entityFilter);

    return getSimplePlotBuilder(metricName, NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE,
                                entityFilter).build();
  }

  public Plot getSimplePlot(String metricName, SubjectType subject) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subject);

    return getSimplePlotBuilder(
        metricName, NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE, getEntityFilter(subject))
        .build();
  }

  public Plot getSimplePlotWithSectionName(
      String metricName, SubjectType subject, String sectionName){
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subject);

    return getSimplePlotBuilder(
        metricName, NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE, getEntityFilter(subject))
        .setSections(ImmutableList.of(sectionName))
        .build();
  }

  public Plot getSimplePlot(String metricName, SubjectType subject,
      String titleResourceIdOverride) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subject);

    return getSimplePlotBuilder(
        metricName, titleResourceIdOverride, NO_DESCRIPTION_OVERRIDE,
        getEntityFilter(subject)).build();
  }

  public Plot getSimplePlot(String metricName, SubjectType subject,
                            String titleResourceIdOverride,
                            String descriptionResourceOverride) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subject);

    return getSimplePlotBuilder(
        metricName, titleResourceIdOverride, descriptionResourceOverride,
        getEntityFilter(subject)).build();
  }

  /**
   * Returns a plot for a yammer histogram metric.
   */
  public Plot getSimplePlotForYammerHistogram(
      String baseHistogramMetricName, String entityFilter) {
    Preconditions.checkNotNull(baseHistogramMetricName);
    Preconditions.checkNotNull(entityFilter);
    return getSimplePlotForYammerHistogram(
        baseHistogramMetricName, entityFilter, ChartType.LINE, null);
  }

  public Plot getSimplePlotForYammerHistogram(String baseHistogramMetricName,
                                              String entityFilter,
                                              ChartType chartType,
                                              TimeSeriesEntityType
                                                  entityTypeOverrideForUnitTest) {
    Preconditions.checkNotNull(baseHistogramMetricName);
    Preconditions.checkNotNull(entityFilter);
    Preconditions.checkNotNull(chartType);

    // Only a plot for the average aggregate is generated here.
    Plot.Builder builder = getSimplePlotBuilder(
        baseHistogramMetricName + "_avg", NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE,
        entityFilter);

    // This always sets LINE, whatever chartType was passed in. The chartType parameter is only
    // null-checked.
    builder.setChartType(ChartType.LINE);
    if (entityTypeOverrideForUnitTest != null) {
      builder.setOverrideForUnitTestValidation(entityTypeOverrideForUnitTest);
    }
    return builder.build();
  }

  public Plot getSimplePlotForRoleType(String metricName, SubjectType subject) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.isRoleSubjectType());

    return getSimplePlotBuilder(
        metricName, NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE, getFilterForRoleType(subject))
        .setOverrideForUnitTestValidation(
            TimeSeriesEntityType.fromString(subject.getAssociatedRoleType()))
        .build();
  }

  /**
   * The given counter metric will be converted to a low-throughput stats metric and
   * metadata will be propagated accordingly. It is expected that the given metric exists
   * in the current metric schema and the conversion will use that information.
   */
  public Plot.Builder getStatsCounterPlotBuilder(final String metricName,
                                                 SubjectType subject) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subject);

    MetricSchema schema = MetricSchema.getCurrentSchema();
    MetricInfo metricInfo = schema.getMetricInfoByNameForUserFacingReadPath(metricName);
    if (metricInfo == null) {
      // Fall back to looking for a deprecated metric.
      metricInfo = schema.getDeprecatedMetricByName(metricName);
      Preconditions.checkNotNull(metricInfo, "No metric called " + metricName);
    }

    String filterForRoleType = getFilterForRoleType(subject);
    // Counter metrics are wrapped in stats(..., counter) and filtered by role type within a
    // service. This means the subject must be a role subject, or getFilterForRoleType throws.
    String tsQuery = "select stats(" + metricName + ", counter) " + filterForRoleType;

    // Title and description always come from the schema here, because this method accepts no
    // overrides.
    HumanizeBase.PreTranslatedResultAndArgs nameDetails = metricInfo.getNameI18NDetails();
    String titleResourceId = nameDetails.key;
    List<String> titleArgs = null;
    if (nameDetails.argKeys != null) {
      titleArgs = Lists.newArrayList(nameDetails.argKeys);
    }

    HumanizeBase.PreTranslatedResultAndArgs descriptionDetails = metricInfo.getDescI18nDetails(true);
    String descriptionResourceId = descriptionDetails.key;
    List<String> descriptionArgs = null;
    if (descriptionDetails.argKeys != null) {
      descriptionArgs = Lists.newArrayList(descriptionDetails.argKeys);
    }

    Plot.Builder builder =  new Plot.Builder()
        .setTsquery(tsQuery)
        .setTitleResourceId(titleResourceId)
        .setTitleResourceArgs(titleArgs)
        .setDescriptionResourceId(descriptionResourceId)
        .setDescriptionResourceArgs(descriptionArgs);

    return builder;
  }

  public Plot getSimpleYarnRootPoolPlot(final String metricName) {
    Preconditions.checkNotNull(metricName);
    // The pool named "root" is passed to getSimpleYarnPoolPlot, which must be defined elsewhere in
    // this class.
    return getSimpleYarnPoolPlot(metricName, "root");
  }


}
