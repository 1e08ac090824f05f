/*
 * Defines predefined chart definitions as Plot objects or unbuilt Plot.Builder instances, each
 * pairing a time-series query string with i18n title and description keys, a chart type, optional
 * axis limits, sections and per-series display details. Fixed charts are instance fields built
 * while the component is constructed. Factory methods assemble the rest from metric names, subject
 * types, entity types or lookups in MetricSchema.getCurrentSchema(). Query text keeps placeholders
 * such as $HOSTID, $ROLENAME, $SERVICENAME, $CLUSTERID and $ENTITYNAME unresolved, and a static
 * initializer at the end fills the RMAN subject-type lists that the RMAN query helpers read.
 */
package com.wellerix.cmon.components;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.wellerix.cmf.DeploymentType;
import com.wellerix.cmf.TelemetryPublisherStreams;
import com.wellerix.cmf.tsquery.QueryBuilder;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.cmf.charts.Plot.ChartType;
import com.wellerix.server.web.cmf.charts.Plot.MetricDetail;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This class is a repository for predefined plots (charts).
 */
@Component
public class PredefinedPlots{

  /**
   * Named values for the boolean forceLowThroughputMetric argument of getSimplePlotBuilder;
   * passing true makes that method select integral(metric) instead of the plain metric.
   */
  public static final boolean FORCE_LOW_THROUGHPUT = true;
  public static final boolean DO_NOT_FORCE_LOW_THROUGHPUT = false;
  /**
   * Hex colour strings; getEntityHealthPlotBuilder writes the same five values as literals for the
   * good, concerning, bad, disabled and unknown health series.
   */
  private static final String GREEN = "#008000";
  private static final String YELLOW = "#996600"; // Gold
  private static final String RED = "#FF0000";
  private static final String GREY = "#808080";
  private static final String PURPLE = "#800080";

  /**
   * Upper y bound for scatter plots of percentages, leaving 5 points of headroom above 100;
   * createImpalaBestPracticePercentagePlotBuilder passes the same 105 as a literal.
   */
  private static final double PERCENTAGE_MAX_FOR_SCATTERPlOTS = 105.0;

  /**
   * Five edges that split 0 to 100 into four intervals (0-20, 20-40, 40-60, 60-100), the last
   * twice as wide as the others; used by the disk utilization histogram and density builders.
   */
  private static final ImmutableList<Double> PERCENTAGE_CUT_POINTS =
      ImmutableList.of(0.0, 20.0, 40.0, 60.0, 100.0);

  /**
   * Facetting keys passed to setFacetting; METRIC_EXPRESSION's text matches the literal
   * "metricExpression" used by the report builders, and ENTITY_DISPLAY_NAME matches the literal
   * "entityDisplayName" used by the per-entity plots.
   */
  public static final String METRIC_DISPLAY_NAME = "metricDisplayName";
  public static final String METRIC_EXPRESSION = "metricExpression";
  public static final String ENTITY_DISPLAY_NAME = "entityDisplayName";
  /**
   * Same text as the unit override set in getRmanSummaryPlot, whose query returns aggregate
   * figures rather than chart series.
   */
  public static final String NOT_RENDERED_AS_A_CHART = "not rendered as a chart";
  /**
   * Starts with a space so it can be appended directly after a select list, fixing entityName to
   * the server's own entity.
   */
  public static final String METRIC_FILTER_CMSERVER = " where entityName = "
      + "cloudera_manager_server";

  /**
   * Five integral(...) expressions shared by the two report lists below; it must stay declared
   * above them because static initializers run in textual order and addAll would otherwise read
   * null.
   */
  private static ImmutableList<String> HBASE_REPORTS_METRICS = ImmutableList.of(
      "integral(total_get_rate_across_hregions)",
      "integral(total_mutate_rate_across_hregions)",
      "integral(total_delete_rate_across_hregions)",
      "integral(total_increment_rate_across_hregions)",
      "integral(total_append_rate_across_hregions)");

  /**
   * Table reports use the five shared expressions plus raw_size, six in all, in that order.
   */
  private static ImmutableList<String> HTABLE_REPORTS_METRICS =
      ImmutableList.<String>builder().addAll(HBASE_REPORTS_METRICS)
        .add("raw_size")
        .build();

  /**
   * Namespace reports use the five shared expressions plus total_raw_size_across_htables, six in
   * all.
   */
  private static ImmutableList<String> HNAMESPACE_REPORTS_METRICS =
      ImmutableList.<String>builder().addAll(HBASE_REPORTS_METRICS)
        .add("total_raw_size_across_htables")
        .build();

  // CPU Plots

  public Plot.Builder HOST_CPU_BUILDER = new Plot.Builder()
      .setTsquery("select cpu_user_rate / getHostFact(numCores, 1) * 100, "
          + "cpu_system_rate / getHostFact(numCores, 1) * 100, "
          + "cpu_nice_rate / getHostFact(numCores, 1) * 100, "
          + "cpu_iowait_rate / getHostFact(numCores, 1) * 100, "
          + "cpu_irq_rate / getHostFact(numCores, 1) * 100, "
          + "cpu_soft_irq_rate / getHostFact(numCores, 1) * 100, "
          + "cpu_steal_rate / getHostFact(numCores, 1) * 100 "
          + "where entityName=$HOSTID")
      .setUnitOverride("percent")
      .setTitleResourceId("message.plot.host_cpu.title")
      .setDescriptionResourceId("message.plot.host_cpu.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setOverrideForUnitTestValidation(MonitoringTypes.HOST_ENTITY_TYPE);


  /**
   * Plots the three load averages for one host with the default chart type, filed under the cpu
   * section.
   */
  public Plot HOST_LOAD_AVERAGE = new Plot.Builder()
      .setTsquery("select load_1, load_5, load_15 "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.load_average.title")
      .setDescriptionResourceId("message.plot.load_average.description")
      .setSections(ImmutableList.of("cpu"))
      .build();


  /**
   * Same per-core normalization as HOST_CPU_BUILDER, but over every role entity whose hostId is
   * the host, so each role contributes its own stacked user and system series; e.g. a role using 1
   * core of user time on a 4-core host adds 25.
   */
  public Plot HOST_ROLES_CPU = new Plot.Builder()
      .setTsquery("select cpu_user_rate / getHostFact(numCores, 1) * 100, "
          + "cpu_system_rate / getHostFact(numCores, 1) * 100 "
          + "where category = role and hostId=$HOSTID")
      .setUnitOverride("percent")
      .setTitleResourceId("message.plot.host_roles_cpu.title")
      .setDescriptionResourceId("message.plot.host_roles_cpu.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .build();

  /**
   * Stacks the resident memory of every role on the host, so the top edge of the stack is the
   * roles' combined RSS.
   */
  public Plot HOST_ROLES_RSS = new Plot.Builder()
      .setTsquery("select mem_rss "
          + "where category = role and hostId=$HOSTID")
      .setTitleResourceId("message.plot.host_roles_rss.title")
      .setDescriptionResourceId("message.plot.host_roles_rss.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(MonitoringTypes.ROLE_ENTITY_TYPE)
      .build();

  /**
   * Stacks swap and physical memory series; the MetricDetail switches physical_memory_total to a
   * LINE so the total is drawn over the stack rather than added into it.
   */
  public Plot.Builder HOST_MEMORY_BUILDER = new Plot.Builder()
      .setTsquery("select swap_used, physical_memory_used, "
          + "physical_memory_total, physical_memory_cached, physical_memory_buffers "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_memory.title")
      .setDescriptionResourceId("message.plot.host_memory.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setMetricDetails(ImmutableList.of(
          new Plot.MetricDetail.Builder()
              .setMetricName("physical_memory_total")
              .setChartType(Plot.ChartType.LINE)
              .build()))
      .setOverrideForUnitTestValidation(MonitoringTypes.HOST_ENTITY_TYPE);

  /**
   * Single-series swap-out rate for one host; kept as a builder for callers to finish.
   */
  public Plot.Builder HOST_SWAP_RATE_BUILDER = new Plot.Builder()
      .setTsquery("select swap_out_rate "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_swap_rate.title")
      .setDescriptionResourceId("message.plot.host_swap_rate.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HOST_ENTITY_TYPE);

  /**
   * Stacks swap_used under a swap_total line, the same layout as the host memory chart, filed
   * under memory.
   */
  public Plot HOST_SWAP_USAGE = new Plot.Builder()
      .setTsquery("select swap_used, swap_total "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_swap_usage.title")
      .setDescriptionResourceId("message.plot.host_swap_usage.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setMetricDetails(ImmutableList.of(
          new Plot.MetricDetail.Builder()
              .setMetricName("swap_total")
              .setChartType(Plot.ChartType.LINE)
              .build()))
      .setSections(ImmutableList.of("memory"))
      .build();

  /**
   * Host-level receive and transmit byte rates summed across the host's network interfaces.
   */
  public Plot.Builder HOST_NETWORK_THROUGHPUT_BYTES_BUILDER = new Plot.Builder()
      .setTsquery("select total_bytes_receive_rate_across_network_interfaces, "
          + "total_bytes_transmit_rate_across_network_interfaces "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_network_throughput_bytes.title")
      .setDescriptionResourceId("message.plot.host_network_throughput_bytes.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HOST_ENTITY_TYPE);

  /**
   * Single host-level entropy series; kept as a builder.
   */
  public Plot.Builder HOST_AVAILABLE_ENTROPY_BUILDER = new Plot.Builder()
      .setTsquery("select available_entropy where entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_available_entropy.title")
      .setDescriptionResourceId("message.plot.host_available_entropy.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HOST_ENTITY_TYPE);

  /**
   * Packet-rate counterpart of the byte throughput chart, summed across interfaces and filed under
   * network.
   */
  public Plot HOST_NETWORK_THROUGHPUT_PACKETS = new Plot.Builder()
      .setTsquery("select total_packets_receive_rate_across_network_interfaces, "
          + "total_packets_transmit_rate_across_network_interfaces "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_network_throughput_packets.title")
      .setDescriptionResourceId("message.plot.host_network_throughput_packets.description")
      .setSections(ImmutableList.of("network"))
      .build();

  /**
   * Stacks the eleven TCP connection-state counts for the host, so the top of the stack is the
   * host's total tracked connections.
   */
  public Plot HOST_TCP_CONNECTIONS = new Plot.Builder()
      .setTsquery("select tcp_connection_count_established, tcp_connection_count_syn_sent, "
          + "tcp_connection_count_syn_recv, tcp_connection_count_fin_wait1, "
          + "tcp_connection_count_fin_wait2, tcp_connection_count_time_wait, "
          + "tcp_connection_count_closing, tcp_connection_count_close, "
          + "tcp_connection_count_close_wait, tcp_connection_count_last_ack, "
          + "tcp_connection_count_listen "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_tcp_connections.title")
      .setDescriptionResourceId("message.plot.host_tcp_connections.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setSections(ImmutableList.of("network"))
      .build();

  /**
   * Selects interface-level error, frame and collision rates for every network_interface entity on
   * the host, giving one series per metric and interface; no description key is set.
   */
  public Plot HOST_NETWORK_ERRORS = new Plot.Builder()
      .setTsquery("select errs_transmit_rate, errs_receive_rate, "
          + "frame_receive_rate, colls_transmit_rate "
          + "where category = network_interface and hostId=$HOSTID")
      .setTitleResourceId("message.plot.host_network_errors.title")
      .setSections(ImmutableList.of("network"))
      .build();

  /**
   * Per-interface dropped receive and transmit packet rates on the host.
   */
  public Plot HOST_DROPPED_PACKETS = new Plot.Builder()
      .setTsquery("select drop_receive_rate, drop_transmit_rate where category = network_interface "
          + "and hostId=$HOSTID")
      .setTitleResourceId("message.plot.host_dropped_packets.title")
      .setSections(ImmutableList.of("network"))
      .build();

  /**
   * Latency metrics over every physical disk of the host; logicalPartition = false leaves
   * partitions out, so each physical device appears once per metric.
   */
  public Plot.Builder HOST_DISK_LATENCY_BUILDER = new Plot.Builder()
      .setTsquery("select service_time, await_time, await_read_time, await_write_time "
          + "where hostId=$HOSTID and category = disk and logicalPartition = false")
      .setTitleResourceId("message.plot.host_disk_latency.title")
      .setDescriptionResourceId("message.plot.host_disk_latency.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.DISK_ENTITY_TYPE);

  /**
   * Same disk scope as the latency builder without the combined await_time, facetted by entity
   * display name so each disk gets its own panel.
   */
  public Plot.Builder HOST_ALL_DISKS_LATENCY_BUILDER =
      new Plot.Builder()
          .setTsquery("select service_time, await_read_time, await_write_time "
              + "where hostId=$HOSTID and category = disk and logicalPartition = false")
          .setTitleResourceId("message.plot.host_disks_latency.title")
          .setOverrideForUnitTestValidation(MonitoringTypes.DISK_ENTITY_TYPE)
          .setFacetting(ENTITY_DISPLAY_NAME);

  /**
   * Host-level read and write byte rates already summed across disks; the category = host clause
   * keeps the match to the host entity itself.
   */
  public Plot.Builder HOST_DISK_THROUGHPUT_BUILDER = new Plot.Builder()
      .setTsquery("select total_read_bytes_rate_across_disks, "
          + "total_write_bytes_rate_across_disks where category = host and entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_disk_throughput.title")
      .setDescriptionResourceId("message.plot.host_disk_throughput.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HOST_ENTITY_TYPE);

  /**
   * Per-disk read and write IOPS facetted by disk, with partitions excluded as in the other
   * per-disk builders.
   */
  public Plot.Builder HOST_ALL_DISKS_IOPS_BUILDER =
      new Plot.Builder()
          .setTsquery("select read_ios_rate, write_ios_rate "
              + "where category = disk and hostId=$HOSTID and logicalPartition = false")
          .setTitleResourceId("message.plot.host_disks_iops.title")
          .setOverrideForUnitTestValidation(MonitoringTypes.DISK_ENTITY_TYPE)
          .setFacetting(ENTITY_DISPLAY_NAME);

  /**
   * Host-level IOPS summed across disks, the aggregate counterpart of HOST_ALL_DISKS_IOPS_BUILDER.
   */
  public Plot.Builder HOST_DISK_IOPS_BUILDER = new Plot.Builder()
      .setTsquery("select total_read_ios_rate_across_disks, total_write_ios_rate_across_disks "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_disk_iops.title")
      .setDescriptionResourceId("message.plot.host_disk_iops.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HOST_ENTITY_TYPE);

  /**
   * Per-disk read and write byte rates facetted by disk.
   */
  public Plot.Builder HOST_ALL_DISKS_THROUGHPUT_BUILDER =
      new Plot.Builder()
          .setTsquery("select read_bytes_rate, write_bytes_rate "
              + "where category = disk and hostId=$HOSTID and logicalPartition = false")
          .setTitleResourceId("message.plot.host_disks_throughput.title")
          .setOverrideForUnitTestValidation(MonitoringTypes.DISK_ENTITY_TYPE)
          .setFacetting(ENTITY_DISPLAY_NAME);

  /**
   * Builds a chart comparing one metric across all physical disks of a host; the metric must exist
   * in the current schema and its name and description i18n entries must take no arguments,
   * otherwise a precondition throws.
   */
  public Plot createDiskComparisonPlot(String metric) {
    Preconditions.checkNotNull(metric);

    // The lookup is by schema name; an unknown name gives null and checkNotNull turns that into a
    // NullPointerException.
    MetricInfo metricInfo =
        MetricSchema.getCurrentSchema().getMetricInfoByName(metric);
    Preconditions.checkNotNull(metricInfo);

    HumanizeBase.PreTranslatedResultAndArgs metricNameArgs =
        metricInfo.getNameI18NDetails();
    // Only i18n keys without arguments are supported here
    Preconditions.checkState(metricNameArgs.argKeys == null || metricNameArgs.argKeys.length == 0);
    HumanizeBase.PreTranslatedResultAndArgs metricDescArgs = metricInfo.getDescI18nDetails();
    // Only i18n keys without arguments are supported here
    Preconditions.checkState(metricDescArgs.argKeys == null || metricDescArgs.argKeys.length == 0);

    // The query uses the schema's user-facing read name, which can differ from the name passed in.
    // The title reuses the metric's own name key, and the shared comparison description receives
    // the metric's name key and description key as its two arguments, which is why both keys were
    // checked to take no arguments of their own.
    return new Plot.Builder()
        .setTsquery("select " + metricInfo.getNameForUserFacingReadPath() + " "
            + "where category = disk and hostId=$HOSTID and logicalPartition = false")
        .setTitleResourceId(metricNameArgs.key)
        .setDescriptionResourceId("message.plot.host_disk_comparison.description")
        .setDescriptionResourceArgs(ImmutableList.of(metricNameArgs.key, metricDescArgs.key))
        .setOverrideForUnitTestValidation(MonitoringTypes.DISK_ENTITY_TYPE).build();
  }

  /**
   * Network-interface version of createDiskComparisonPlot with the same schema lookup,
   * argument-free key checks and description arguments.
   */
  public Plot createNICComparisonPlot(String metric) {
    Preconditions.checkNotNull(metric);

    MetricInfo metricInfo =
        MetricSchema.getCurrentSchema().getMetricInfoByName(metric);
    Preconditions.checkNotNull(metricInfo);

    HumanizeBase.PreTranslatedResultAndArgs metricNameArgs =
        metricInfo.getNameI18NDetails();
    // Only i18n keys without arguments are supported here
    Preconditions.checkState(metricNameArgs.argKeys == null || metricNameArgs.argKeys.length == 0);
    HumanizeBase.PreTranslatedResultAndArgs metricDescArgs = metricInfo.getDescI18nDetails();
    // Only i18n keys without arguments are supported here
    Preconditions.checkState(metricDescArgs.argKeys == null || metricDescArgs.argKeys.length == 0);

    // Scopes the query to every network_interface entity of the host; unlike the disk variant
    // there is no partition filter.
    return new Plot.Builder()
        .setTsquery("select " + metricInfo.getNameForUserFacingReadPath() + " "
            + "where category = network_interface and hostId=$HOSTID")
        .setTitleResourceId(metricNameArgs.key)
        .setDescriptionResourceId("message.plot.host_nic_comparison.description")
        .setDescriptionResourceArgs(ImmutableList.of(metricNameArgs.key, metricDescArgs.key))
        .setOverrideForUnitTestValidation(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE).build();
  }

  /**
   * $ENTITYNAME is matched against the mountpoint attribute, so this chart is for one filesystem
   * on one host; capacity is drawn as a line over the stacked capacity_used.
   */
  public Plot FILESYSTEM_CAPACITY = new Plot.Builder()
      .setTsquery("select capacity_used, capacity "
          + "where hostId=$HOSTID and mountpoint=$ENTITYNAME and category=FILESYSTEM")
      .setTitleResourceId("message.plot.filesystem_capacity.title")
      .setDescriptionResourceId("message.plot.filesystem_capacity.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(MonitoringTypes.FILESYSTEM_ENTITY_TYPE)
      .setMetricDetails(ImmutableList.of(
          new Plot.MetricDetail.Builder()
              .setMetricName("capacity")
              .setChartType(Plot.ChartType.LINE)
              .build()))
      .build();

  /**
   * Same layout as FILESYSTEM_CAPACITY but $ENTITYNAME is matched against the path of a DIRECTORY
   * entity on the host.
   */
  public Plot HOST_DIRECTORY_CAPACITY = new Plot.Builder()
      .setTsquery("select capacity_used, capacity "
          + "where hostId=$HOSTID and path=$ENTITYNAME and category=DIRECTORY")
      .setTitleResourceId("message.plot.directory_capacity.title")
      .setDescriptionResourceId("message.plot.directory_capacity.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(MonitoringTypes.DIRECTORY_ENTITY_TYPE)
      .setMetricDetails(ImmutableList.of(
          new Plot.MetricDetail.Builder()
              .setMetricName("capacity")
              .setChartType(Plot.ChartType.LINE)
              .build()))
      .build();

  /**
   * Directory capacity scoped by role name instead of host; shares its title and description keys
   * with HOST_DIRECTORY_CAPACITY.
   */
  public Plot ROLE_DIRECTORY_CAPACITY = new Plot.Builder()
      .setTsquery("select capacity_used, capacity "
          + "where roleName=$ROLENAME and path=$ENTITYNAME and category=DIRECTORY")
      .setTitleResourceId("message.plot.directory_capacity.title")
      .setDescriptionResourceId("message.plot.directory_capacity.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(MonitoringTypes.DIRECTORY_ENTITY_TYPE)
      .setMetricDetails(ImmutableList.of(
          new Plot.MetricDetail.Builder()
              .setMetricName("capacity")
              .setChartType(Plot.ChartType.LINE)
              .build()))
      .build();

  /**
   * One percentage series per directory of the role; e.g. 30 used out of 120 capacity plots as 30
   * / 120 * 100 = 25 on the fixed 0-100 axis.
   */
  public Plot ROLE_DIRECTORIES_USAGE = new Plot.Builder()
      .setTsquery("select capacity_used / capacity * 100 "
          + "where roleName=$ROLENAME AND category=DIRECTORY")
      .setTitleResourceId("message.plot.directories_usage.title")
      .setDescriptionResourceId("message.plot.role_directories_usage.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.DIRECTORY_ENTITY_TYPE)
      .setUnitOverride("percent")
      .setYmin(0.0).setYmax(100.0)
      .build();


  /**
   * Host-scoped counterpart of ROLE_DIRECTORIES_USAGE, using the same used-over-capacity
   * percentage.
   */
  public Plot HOST_DIRECTORIES_USAGE = new Plot.Builder()
      .setTsquery("select capacity_used / capacity * 100 "
          + "where hostId=$HOSTID AND category=DIRECTORY")
      .setTitleResourceId("message.plot.directories_usage.title")
      .setDescriptionResourceId("message.plot.host_directories_usage.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.DIRECTORY_ENTITY_TYPE)
      .setUnitOverride("percent")
      .setYmin(0.0).setYmax(100.0)
      .build();

  /**
   * Same percentage for every FILESYSTEM entity on the host; the trailing space in the query ends
   * the string before any appended text.
   */
  public Plot HOST_FILESYSTEMS_USAGE = new Plot.Builder()
      .setTsquery("select capacity_used / capacity * 100 "
          + "where hostId=$HOSTID AND category=FILESYSTEM ")
      .setTitleResourceId("message.plot.host_filesystems_usage.title")
      .setDescriptionResourceId("message.plot.host_filesystems_usage.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.FILESYSTEM_ENTITY_TYPE)
      .setUnitOverride("percent")
      .setYmin(0.0).setYmax(100.0)
      .build();

  /**
   * One facet per network interface of the host, each with receive and transmit byte series.
   */
  public Plot HOST_NICS_THROUGHPUT_BYTES = new Plot.Builder()
      .setTsquery("select bytes_receive, bytes_transmit where hostId=$HOSTID"
          + " AND category=NETWORK_INTERFACE")
     .setTitleResourceId("message.plot.host_network_interfaces_throughput_bytes.title")
     .setOverrideForUnitTestValidation(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE)
     .setFacetting(ENTITY_DISPLAY_NAME)
     .setSections(ImmutableList.of("network"))
     .build();

  /**
   * Packet-count counterpart of HOST_NICS_THROUGHPUT_BYTES, facetted the same way.
   */
  public Plot HOST_NICS_THROUGHPUT_PACKETS = new Plot.Builder()
      .setTsquery("select packets_receive, packets_transmit where hostId=$HOSTID"
          + " AND category=NETWORK_INTERFACE")
      .setTitleResourceId("message.plot.host_network_interfaces_throughput_packets.title")
      .setOverrideForUnitTestValidation(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE)
      .setFacetting(ENTITY_DISPLAY_NAME)
      .setSections(ImmutableList.of("network"))
      .build();

  /**
   * Same metrics as HOST_NETWORK_ERRORS but facetted by interface display name, so each interface
   * gets its own panel.
   */
  public Plot HOST_NICS_ERRORS = new Plot.Builder()
      .setTsquery("select errs_transmit_rate, errs_receive_rate, "
          + "frame_receive_rate, colls_transmit_rate where category = network_interface "
          + "and hostId=$HOSTID")
      .setTitleResourceId("message.plot.host_network_interfaces_errors.title")
      .setOverrideForUnitTestValidation(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE)
      .setFacetting(ENTITY_DISPLAY_NAME)
      .setSections(ImmutableList.of("network"))
      .build();

  /**
   * Agent and supervisord CPU rates normalized per host core like the host CPU chart, filed under
   * both the cpu and agent sections.
   */
  public Plot CM_AGENT_CPU_USAGE = new Plot.Builder()
      .setTsquery("select agent_cpu_user_rate / getHostFact(numCores, 1) * 100, "
          + "agent_cpu_system_rate / getHostFact(numCores, 1) * 100, "
          + "supervisord_cpu_user_rate / getHostFact(numCores, 1) * 100, "
          + "supervisord_cpu_system_rate / getHostFact(numCores, 1) * 100 "
          + "where entityName=$HOSTID")
      .setUnitOverride("percent")
      .setTitleResourceId("message.plot.scm_agent_cpu.title")
      .setDescriptionResourceId("message.plot.scm_agent_cpu.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("cpu",
          "agent"))
      .build();

  /**
   * Stacks the physical memory of the agent and supervisord processes, filed under memory and
   * agent.
   */
  public Plot CM_AGENT_MEMORY_USAGE = new Plot.Builder()
      .setTsquery("select agent_physical_memory_used, "
          + "supervisord_physical_memory_used "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.scm_agent_memory.title")
      .setDescriptionResourceId("message.plot.scm_agent_memory.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setSections(ImmutableList.of("memory",
          "agent"))
      .build();

  /**
   * Null sentinels; getSimplePlotBuilder compares the override arguments to these and only a null
   * override makes it take the key from the metric schema.
   */
  public static final String NO_TITLE_OVERRIDE = null;
  public static final String NO_DESCRIPTION_OVERRIDE = null;

  /**
   * Stacks the open file-descriptor counts of the agent and supervisord.
   */
  public Plot CM_AGENT_FD_USAGE = new Plot.Builder()
      .setTsquery("select agent_fd_open, supervisord_fd_open where entityName=$HOSTID")
      .setTitleResourceId("message.plot.scm_agent_file_descriptors.title")
      .setDescriptionResourceId("message.plot.scm_agent_file_descriptors.description")
      .setChartType(ChartType.STACKAREA).setSections(ImmutableList.of("agent")).build();

  /**
   * Agent heartbeat latency as a line, filed under agent.
   */
  public Plot CM_AGENT_HB_LATENCY = new Plot.Builder()
          .setTsquery("select agent_hb_latency_millis where entityName=$HOSTID")
          .setTitleResourceId("message.plot.agent_hb_latency_millis.title")
          .setDescriptionResourceId("message.plot.agent_hb_latency_millis.description")
          .setChartType(ChartType.LINE)
          .setSections(ImmutableList.of("agent")).build();

  /**
   * Facetted per directory entity of the role, with capacity as a line over capacity_used; kept as
   * a builder.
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

  /**
   * Single series of exported data size for the role, filed under counts.
   */
  public Plot TELEMETRY_EXPORT_DATA_SIZE = new Plot.Builder()
      .setTsquery("select telemetry_publisher_exported_data_size where " +
          "entityName=$ROLENAME")
      .setTitleResourceId("message.plot.telemetrypublisher.exported_data_size.title")
      .setDescriptionResourceId("message" +
          ".plot.telemetrypublisher.exported_data_size.description")
      .setSections(ImmutableList.of("counts"))
      .build();

  /**
   * Maps a subject type to a where clause naming one entity; host subjects match $HOSTID, roles
   * $ROLENAME and services $SERVICENAME.
   */
  public String getEntityFilter(SubjectType subject) {
    Preconditions.checkNotNull(subject);

    // The checks run in this order, so a subject type that answered true to more than one test
    // would get the host filter.
    if (subject.isHostSubjectType()) {
      return "where entityName=$HOSTID";

    } else if (subject.isRoleSubjectType()) {
      return "where entityName=$ROLENAME";

    } else if (subject.isServiceSubjectType()) {
      return "where entityName=$SERVICENAME";
    }

    // Any subject type that is not a host, role or service type ends here with
    // UnsupportedOperationException, which propagates out of every caller that builds a filter
    // from the subject.
    throw new UnsupportedOperationException();
  }

  /*
   * Warning: This filter is valid only when the request is made on a particular service
   */
  private String getFilterForRoleType(SubjectType subject) {
    // Requires a role subject type (IllegalStateException otherwise) and scopes to all roles of
    // that role type in $SERVICENAME; the role type string is appended unquoted after roleType=.
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.isRoleSubjectType());
    return "where category=ROLE and serviceName=$SERVICENAME and roleType=" +
        subject.getAssociatedRoleType();
  }

  /**
   * Same role-type match as getFilterForRoleType but scoped to the whole $CLUSTERID rather than
   * one service.
   */
  private String getFilterForHdfsRoleType(SubjectType subject) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.isRoleSubjectType());
    return "where category=ROLE and clusterId=$CLUSTERID and roleType=" +
        subject.getAssociatedRoleType();
  }

  /**
   * Picks the section for log and event charts: process for roles, service for services, and
   * events for every other subject type.
   */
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

  /**
   * Event counts for one entity as bars: alert, critical and important event rates each wrapped in
   * integral().
   */
  public Plot getScaryEventsPlot(final SubjectType subject) {
    Preconditions.checkNotNull(subject);
    String filter = getEntityFilter(subject);
    // The HDFS subject replaces the entity filter with a cluster-wide match on service type and
    // category, while the sections are still chosen from the subject.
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

  /**
   * Same three integral counts as getScaryEventsPlot, but over every role of the subject's role
   * type in $SERVICENAME.
   */
  public Plot getScaryEventsPlotForRoleType(final SubjectType subject) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.isRoleSubjectType());

    String filter = getFilterForRoleType(subject);
    // The humanized role type fills both the title and the description argument, so one key pair
    // serves all role types.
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

  /**
   * Informational event count as bars, using the same entity filter as getScaryEventsPlot.
   */
  public Plot getNormalEventsPlot(final SubjectType subject) {
    Preconditions.checkNotNull(subject);
    String filter = getEntityFilter(subject);
    // As with scary events, the HDFS subject switches to a cluster-wide filter on service type,
    // here without a category clause.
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

  /**
   * Fatal, error and warning log counts for one role as bars; integral() turns each rate into a
   * count.
   */
  public Plot getScaryLoggingPlot() {
    return new Plot.Builder()
        .setTsquery("select integral(log_fatal_rate), integral(log_error_rate), " +
            "integral(log_warn_rate) where entityName=$ROLENAME")
        .setTitleResourceId("message.plot.scary_logging.title")
        .setChartType(ChartType.BAR)
        .setSections(ImmutableList.of("process")).build();
  }

  /**
   * Info-level counterpart of getScaryLoggingPlot for one role.
   */
  public Plot getNormalLoggingPlot() {
    return new Plot.Builder()
        .setTsquery("select integral(log_info_rate) where entityName=$ROLENAME")
        .setTitleResourceId("message.plot.normal_logging.title")
        .setChartType(ChartType.BAR)
        .setSections(ImmutableList.of("process")).build();
  }

  /**
   * Unlike the role-type helpers, this uses checkArgument, so a non-role subject raises
   * IllegalArgumentException rather than IllegalStateException.
   */
  public Plot getRoleCanaryDurationPlot(final SubjectType subject) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkArgument(subject.isRoleSubjectType());

    // Canary duration for every role of the subject's role type in $SERVICENAME; the expected
    // entity type is derived from the same role type string through
    // TimeSeriesEntityType.fromString.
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

  /**
   * Per-role user and system CPU normalized per host core, stacked on 0-100; e.g. a role using 3
   * cores of a 12-core host plots 25.
   */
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
  /**
   * Same normalization applied to the rates that include the role's descendant processes; no
   * description key is set.
   */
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

  /**
   * Per-core normalized CPU rates measured through cgroups, filed under the cgroups section.
   */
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

  /**
   * Builds the same query, title, axis and section as ROLE_CPU_WITH_DESCENDANTS.
   */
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

  /**
   * Read and write byte rates of one role process.
   */
  public Plot DISK_IO_BYTES = new Plot.Builder()
      .setTsquery("select read_bytes_rate, write_bytes_rate" +
                  " where entityName = $ROLENAME")
      .setTitleResourceId("message.plot.disk_io_bytes.title")
      .setSections(ImmutableList.of("process"))
      .build();

  /**
   * Two queue sizes of the activity monitor role, filed under process and pipeline.
   */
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
    // Builds one counter_delta series per telemetry stream whose deployment type is ALL; streams
    // with any other deployment type are left out.
    String query = "select ";
    List<String> metrics = new ArrayList<>();
    for (TelemetryPublisherStreams stream : TelemetryPublisherStreams.values()) {
      if (stream.getDeploymentType().equals(DeploymentType.ALL)) {
        String streamName = stream.getStreamName();
        // Lower-cases the stream name and turns hyphens into underscores to form a metric-name
        // prefix; e.g. "Foo-Bar" becomes "foo_bar".
        streamName = streamName.toLowerCase().replace("-", "_");

        // With stream "foo_bar", dataType "x" and chartType "y" the series is
        // counter_delta(foo_bar_data_x_y_counts_rate).
        String metricName = streamName + "_data" + "_" + dataType + "_" +
            chartType + "_counts_rate";
        metrics.add("counter_delta(" + metricName + ")");
      }
    }

    // Series are joined with bare commas; if no stream qualifies the join is empty and the query
    // becomes "select  where entityName=$ROLENAME".
    query += StringUtils.join(metrics, ",");
    query += " where entityName=$ROLENAME";

    // The title and description keys are built from the same dataType and chartType, so each pair
    // needs matching message keys.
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
    // Delegates with forceLowThroughputMetric false, leaving the integral choice to the schema
    // alone.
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

    // Looks up by user-facing read name first and falls back to deprecated metrics; a name found
    // in neither fails with NullPointerException carrying "No metric called <name>".
    MetricSchema schema = MetricSchema.getCurrentSchema();
    MetricInfo metricInfo = schema.getMetricInfoByNameForUserFacingReadPath(metricName);
    if (metricInfo == null) {
      // Fall back to looking for a deprecated metric.
      metricInfo = schema.getDeprecatedMetricByName(metricName);
      Preconditions.checkNotNull(metricInfo, "No metric called " + metricName);
    }
    // Selects metricName exactly as given rather than the schema's read name; e.g. "foo_rate" with
    // "where entityName=$HOSTID" gives "select foo_rate where entityName=$HOSTID". Only one space
    // is inserted, so the filter must start with its own where.
    String tsQuery = "select " + metricName + " " + entityFilter;
    // Either the caller's flag or the schema's considerLowThroughput verdict switches to "select
    // integral(foo_rate) ..."; the flag can force the integral form but cannot turn it off for a
    // metric the schema marks low-throughput.
    if (forceLowThroughputMetric || schema.considerLowThroughput(metricInfo)) {
      // Low-throughput metrics use integral aggregation.
      tsQuery = "select integral(" + metricName + ") " + entityFilter;
    }

    // Title and description are resolved independently, so a caller may override one and take the
    // other from the schema.
    String titleResourceId = titleResourceIdOverride;
    List<String> titleArgs = null;
    // StringUtils.equals treats two nulls as equal, so only a null override triggers the schema
    // lookup; an empty string is kept as the title key, and an override always leaves titleArgs
    // null.
    if (StringUtils.equals(titleResourceId, NO_TITLE_OVERRIDE)) {
      HumanizeBase.PreTranslatedResultAndArgs nameDetails =metricInfo.getNameI18NDetails();
      titleResourceId = nameDetails.key;
      // The schema's argument keys become a mutable list only when present; otherwise the builder
      // receives null args.
      if (nameDetails.argKeys != null) {
        titleArgs = Lists.newArrayList(nameDetails.argKeys);
      }
    }

    String descriptionResourceId = descriptionResourceIdOverride;
    List<String> descriptionArgs = null;
    // Same rule as the title: only a null description override falls back to the schema's
    // description entry.
    if (StringUtils.equals(descriptionResourceId, NO_DESCRIPTION_OVERRIDE)) {
      // Uses the getDescI18nDetails(true) form, whereas the comparison plots call it with no
      // argument.
      HumanizeBase.PreTranslatedResultAndArgs descriptionDetails = metricInfo.getDescI18nDetails(true);
      descriptionResourceId = descriptionDetails.key;
      if (descriptionDetails.argKeys != null) {
        descriptionArgs = Lists.newArrayList(descriptionDetails.argKeys);
      }
    }

    // Sets only query, title and description; chart type, sections and axis limits are left at
    // builder defaults for callers to fill in.
    Plot.Builder builder =  new Plot.Builder()
        .setTsquery(tsQuery)
        .setTitleResourceId(titleResourceId)
        .setTitleResourceArgs(titleArgs)
        .setDescriptionResourceId(descriptionResourceId)
        .setDescriptionResourceArgs(descriptionArgs);

    return builder;
  }

  /**
   * Both arguments are null-checked here because the builder method itself checks only the metric
   * name.
   */
  public Plot getSimplePlot(String metricName, String entityFilter) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(entityFilter);
    return getSimplePlotBuilder(metricName, NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE,
                                entityFilter).build();
  }

  /**
   * Same as getSimplePlot but passes true, so the query always uses integral(metric).
   */
  public Plot getSimpleLowThroughputPlot(String metricName, String entityFilter) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(entityFilter);
    return getSimplePlotBuilder(metricName, true,
                                NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE,
                                entityFilter).build();
  }

  /**
   * Same call and result as getSimplePlot(String, String).
   */
  public Plot getSimplePlotWithEntityFilter(String metricName, String entityFilter) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(entityFilter);

    return getSimplePlotBuilder(metricName, NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE,
                                entityFilter).build();
  }

  /**
   * Derives the filter from the subject via getEntityFilter, so an unsupported subject type throws
   * UnsupportedOperationException.
   */
  public Plot getSimplePlot(String metricName, SubjectType subject) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subject);

    return getSimplePlotBuilder(
        metricName, NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE, getEntityFilter(subject))
        .build();
  }

  /**
   * sectionName is not null-checked here; ImmutableList.of rejects a null element with
   * NullPointerException.
   */
  public Plot getSimplePlotWithSectionName(
      String metricName, SubjectType subject, String sectionName){
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subject);

    return getSimplePlotBuilder(
        metricName, NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE, getEntityFilter(subject))
        .setSections(ImmutableList.of(sectionName))
        .build();
  }

  /**
   * Overrides only the title key; the description still comes from the schema.
   */
  public Plot getSimplePlot(String metricName, SubjectType subject,
      String titleResourceIdOverride) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subject);

    return getSimplePlotBuilder(
        metricName, titleResourceIdOverride, NO_DESCRIPTION_OVERRIDE,
        getEntityFilter(subject)).build();
  }

  /**
   * Overrides both keys; a null for either falls back to the schema entry for that key.
   */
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
    // Delegates with a LINE chart and no entity-type override.
    Preconditions.checkNotNull(baseHistogramMetricName);
    Preconditions.checkNotNull(entityFilter);
    return getSimplePlotForYammerHistogram(
        baseHistogramMetricName, entityFilter, ChartType.LINE, null);
  }

  /**
   * Plots only the _avg series of the histogram; e.g. base "foo_latency" selects
   * "foo_latency_avg", which must itself exist in the metric schema.
   */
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

    builder.setChartType(ChartType.LINE);
    // A null override leaves the builder's entity type untouched.
    if (entityTypeOverrideForUnitTest != null) {
      builder.setOverrideForUnitTestValidation(entityTypeOverrideForUnitTest);
    }
    return builder.build();
  }

  /**
   * Requires a role subject type (IllegalStateException otherwise) and selects the metric across
   * all roles of that type in $SERVICENAME, with the expected entity type taken from the role type
   * string.
   */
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
    // Builds "select stats(<metric>, counter) where category=ROLE and serviceName=$SERVICENAME and
    // roleType=<type>", so the subject must be a role subject type or getFilterForRoleType throws
    // IllegalStateException.
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subject);

    MetricSchema schema = MetricSchema.getCurrentSchema();
    // Same two-step lookup as getSimplePlotBuilder: read-path name first, then deprecated metrics,
    // failing with "No metric called <name>".
    MetricInfo metricInfo = schema.getMetricInfoByNameForUserFacingReadPath(metricName);
    if (metricInfo == null) {
      // Fall back to looking for a deprecated metric.
      metricInfo = schema.getDeprecatedMetricByName(metricName);
      Preconditions.checkNotNull(metricInfo, "No metric called " + metricName);
    }

    String filterForRoleType = getFilterForRoleType(subject);
    // The name passed in is wrapped as given inside stats(..., counter); the schema entry supplies
    // only the title and description keys.
    String tsQuery = "select stats(" + metricName + ", counter) " + filterForRoleType;

    // Title and description always come from the schema here; unlike getSimplePlotBuilder there is
    // no override parameter.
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

  /**
   * Shortcut for the pool named root.
   */
  public Plot getSimpleYarnRootPoolPlot(final String metricName) {
    Preconditions.checkNotNull(metricName);
    return getSimpleYarnPoolPlot(metricName, "root");
  }
  
  /**
   * A convenience method for creating a simple yarn pool plot 
   */
  public Plot getSimpleYarnPoolPlot(String metricName,String poolName) {
    // Builds "... where category=YARN_POOL and serviceName=$SERVICENAME and queueName=<pool>" with
    // the pool name appended unquoted, as a stacked area.
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(poolName);
    return getSimplePlotBuilder(metricName, NO_TITLE_OVERRIDE, NO_DESCRIPTION_OVERRIDE,
        "where category=YARN_POOL and serviceName=$SERVICENAME and queueName="+poolName)
        .setChartType(Plot.ChartType.STACKAREA)
        .setOverrideForUnitTestValidation(MonitoringTypes.YARN_POOL_ENTITY_TYPE)
        .build();
  }
  
  /*
   * Build a predefined plot, and append an additional filter clause to the tsquery,
   * joined with " and ". An empty or null filter leaves the tsquery unchanged.
   */
  public Plot buildPlotWithAdditionalFilter(String filter,
      Plot.Builder builder) {
    // Builds first, then edits the built Plot's query; e.g. "select x where a=1" with filter "b=2"
    // becomes "select x where a=1 and b=2". The result is only valid when the builder's query
    // already ends in a where clause.
    Preconditions.checkNotNull(builder);
    Plot plot = builder.build();
    // isEmpty is true for both null and "", so either leaves the query unchanged.
    if (!StringUtils.isEmpty(filter)) {
      plot.setTsquery(String.format("%s and %s", plot.getTsquery(), filter));
    }
    return plot;
  }  

  /**
   * Total read and write throughput per device 
   */
  
  // The cut points are used to determine the distribution of the chart.
  
  private static final ImmutableList<Double> DISK_THROUGHPUT_CUT_POINTS = 
    ImmutableList.of(0.0,
                     20.0 * 1024*1024,
                     40.0 * 1024*1024,
                     60.0 * 1024*1024, 
                     80.0 * 1024*1024, 
                     100.0 * 1024*1024);
  
  /**
   * The throughput cut points are in bytes: 20.0 * 1024*1024 is 20,971,520 and the top edge 100.0
   * * 1024*1024 is 104,857,600, giving five 20 MiB-wide buckets. The histogram sums last() of the
   * read and write rates, so each disk contributes one current value.
   */
  public Plot.Builder DISKS_TOTAL_THROUGHPUT_HISTOGRAM_BUILDER = 
      new Plot.Builder()
      .setTsquery("select last(read_bytes_rate) + last(write_bytes_rate) where category = DISK")
      .setChartType(Plot.ChartType.HISTOGRAM)
      .setTitleResourceId("message.plot.disks.total_throughput.title") 
      .setDescriptionResourceId("message.plot.disks.total_throughput.description")
      .setHistogramCutPoints(DISK_THROUGHPUT_CUT_POINTS);
  
  /**
   * Density version of the total throughput chart; it selects the full series rather than last(),
   * with the same byte cut points.
   */
  public Plot.Builder DISKS_TOTAL_THROUGHPUT_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select read_bytes_rate + write_bytes_rate where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.plot.disks.total_throughput.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.total_throughput.description") 
          .setHistogramCutPoints(DISK_THROUGHPUT_CUT_POINTS);
  
  /**
   * Histogram of each disk's latest read byte rate, bucketed by the same byte cut points.
   */
  public Plot.Builder DISKS_READ_THROUGHPUT_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(read_bytes_rate) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.plot.disks.read_throughput.title") 
          .setDescriptionResourceId("message.plot.disks.read_throughput.description")
          .setHistogramCutPoints(DISK_THROUGHPUT_CUT_POINTS);
    
  /**
   * Density of read byte rates across disks.
   */
  public Plot.Builder DISKS_READ_THROUGHPUT_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select read_bytes_rate where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.plot.disks.read_throughput.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.read_throughput.description") 
          .setHistogramCutPoints(DISK_THROUGHPUT_CUT_POINTS);
  
  /**
   * Histogram of each disk's latest write byte rate.
   */
  public Plot.Builder DISKS_WRITE_THROUGHPUT_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(write_bytes_rate) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.plot.disks.write_throughput.title") 
          .setDescriptionResourceId("message.plot.disks.write_throughput.description")
          .setHistogramCutPoints(DISK_THROUGHPUT_CUT_POINTS);
    
  /**
   * Density of write byte rates across disks.
   */
  public Plot.Builder DISKS_WRITE_THROUGHPUT_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select write_bytes_rate where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.plot.disks.write_throughput.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.write_throughput.description") 
          .setHistogramCutPoints(DISK_THROUGHPUT_CUT_POINTS);
      
  /**
   * Total read and write ios per device 
   */
  
  private static final ImmutableList<Double> DISK_IOS_CUT_POINTS = 
      ImmutableList.of(0.0,
                       40.0,
                       80.0,
                       120.0, 
                       160.0, 
                       200.0);
    
  /**
   * The IOPS cut points are plain counts in steps of 40, from 0 to 200; each disk contributes the
   * sum of its latest read and write rates.
   */
  public Plot.Builder DISKS_TOTAL_IOS_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(read_ios_rate) + last(write_ios_rate) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.plot.disks.total_ios.title") 
          .setDescriptionResourceId("message.plot.disks.total_ios.description")
          .setHistogramCutPoints(DISK_IOS_CUT_POINTS);
    
  /**
   * Density of summed read and write IOPS per disk.
   */
  public Plot.Builder DISKS_TOTAL_IOS_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select read_ios_rate + write_ios_rate where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.plot.disks.total_ios.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.total_ios.description") 
          .setHistogramCutPoints(DISK_IOS_CUT_POINTS);
 
  /**
   * Histogram of each disk's latest read IOPS.
   */
  public Plot.Builder DISKS_READ_IOS_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(read_ios_rate) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.plot.disks.read_ios.title") 
          .setDescriptionResourceId("message.plot.disks.read_ios.description")
          .setHistogramCutPoints(DISK_IOS_CUT_POINTS);
   
  /**
   * Density of read IOPS across disks.
   */
  public Plot.Builder DISKS_READ_IOS_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select read_ios_rate where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.plot.disks.read_ios.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.read_ios.description") 
          .setHistogramCutPoints(DISK_IOS_CUT_POINTS);
  
  /**
   * Histogram of each disk's latest write IOPS.
   */
  public Plot.Builder DISKS_WRITE_IOS_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(write_ios_rate) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.plot.disks.write_ios.title") 
          .setDescriptionResourceId("message.plot.disks.write_ios.description")
          .setHistogramCutPoints(DISK_IOS_CUT_POINTS);
   
  /**
   * Density of write IOPS across disks.
   */
  public Plot.Builder DISKS_WRITE_IOS_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select write_ios_rate where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.plot.disks.write_ios.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.write_ios.description") 
          .setHistogramCutPoints(DISK_IOS_CUT_POINTS);  

  /**
   * Service times per device 
   */
  
  public Plot.Builder DISKS_SERVICE_TIME_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(service_time) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.service_time.title") 
          .setDescriptionResourceId("message.plot.disks.service_time.description")
          .setHistogramCutPoints(ImmutableList.of(0.0,20.0,40.0,60.0,80.0,100.0));
  
  /**
   * Density counterpart of the service-time histogram, with the same inline cut points 0 to 100 in
   * steps of 20.
   */
  public Plot.Builder DISKS_SERVICE_TIME_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select service_time where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.metrics.service_time.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.service_time.description") 
          .setHistogramCutPoints(ImmutableList.of(0.0,20.0,40.0,60.0,80.0,100.0));  
    
  /**
   * Await times per device 
   */
  
  private static final ImmutableList<Double> DISK_AWAIT_CUT_POINTS = 
      ImmutableList.of(0.0,
                       100.0,
                       200.0,
                       300.0, 
                       400.0, 
                       500.0);
  
  /**
   * The await cut points run 0 to 500 in steps of 100; each disk contributes its latest
   * await_time.
   */
  public Plot.Builder DISKS_AWAIT_TIME_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(await_time) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.await_time.title") 
          .setDescriptionResourceId("message.plot.disks.await_time.description")
          .setHistogramCutPoints(DISK_AWAIT_CUT_POINTS);
  
  /**
   * Density of await times across disks.
   */
  public Plot.Builder DISKS_AWAIT_TIME_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select await_time where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.metrics.await_time.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.await_time.description") 
          .setHistogramCutPoints(DISK_AWAIT_CUT_POINTS);
  
  /**
   * Histogram of each disk's latest read await time.
   */
  public Plot.Builder DISKS_AWAIT_READ_TIME_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(await_read_time) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.await_read_time.title") 
          .setDescriptionResourceId("message.plot.disks.await_read_time.description")
          .setHistogramCutPoints(DISK_AWAIT_CUT_POINTS);
  
  /**
   * Density of read await times.
   */
  public Plot.Builder DISKS_AWAIT_READ_TIME_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select await_read_time where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.metrics.await_read_time.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.await_read_time.description") 
          .setHistogramCutPoints(DISK_AWAIT_CUT_POINTS);
  
  /**
   * Histogram of each disk's latest write await time.
   */
  public Plot.Builder DISKS_AWAIT_WRITE_TIME_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(await_write_time) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.await_write_time.title") 
          .setDescriptionResourceId("message.plot.disks.await_write_time.description")
          .setHistogramCutPoints(DISK_AWAIT_CUT_POINTS);
  
  /**
   * Density of write await times.
   */
  public Plot.Builder DISKS_AWAIT_WRITE_TIME_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select await_write_time where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.metrics.await_write_time.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.await_write_time.description") 
          .setHistogramCutPoints(DISK_AWAIT_CUT_POINTS);
  
  /**
   * Average request sizes per device
   */
  public Plot.Builder DISKS_AVERAGE_REQUEST_SIZE_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(average_request_size) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.average_request_size.title") 
          .setDescriptionResourceId("message.plot.disks.average_request_size.description");
          
  /**
   * Neither request-size builder sets cut points, so bucketing is left to the Plot defaults.
   */
  public Plot.Builder DISKS_AVERAGE_REQUEST_SIZE_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select average_request_size where category = DISK")
          .setChartType(Plot.ChartType.DENSITY) 
          .setTitleResourceId("message.metrics.average_request_size.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.average_request_size.description");

  /**
   * Average queue length per device 
   */
  public Plot.Builder DISKS_AVERAGE_QUEUE_LENGTH_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(average_queue_length) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.average_queue_length.title") 
          .setDescriptionResourceId("message.plot.disks.average_queue_length.description");
  
  /**
   * Queue-length density without cut points, like its histogram counterpart.
   */
  public Plot.Builder DISKS_AVERAGE_QUEUE_LENGTH_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select average_queue_length where category = DISK")
          .setChartType(Plot.ChartType.DENSITY ) 
          .setTitleResourceId("message.metrics.average_queue_length.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.average_queue_length.description");
  /**
   * Utilization per device
   */
  public Plot.Builder DISKS_UTILIZATION_HISTOGRAM_BUILDER = 
      new Plot.Builder()
          .setTsquery("select last(utilization) where category = DISK")
          .setChartType(Plot.ChartType.HISTOGRAM)
          .setTitleResourceId("message.metrics.utilization.title") 
          .setDescriptionResourceId("message.plot.disks.utilization.description")
          .setHistogramCutPoints(PERCENTAGE_CUT_POINTS);

  /**
   * Utilization density sharing the four percentage intervals of PERCENTAGE_CUT_POINTS.
   */
  public Plot.Builder DISKS_UTILIZATION_DENSITY_PLOT_BUILDER = 
      new Plot.Builder()
          .setTsquery("select utilization where category = DISK")
          .setChartType(Plot.ChartType.DENSITY ) 
          .setTitleResourceId("message.metrics.utilization.title") 
          .setDescriptionResourceId("message.plot.disks.densityplot.utilization.description")
          .setHistogramCutPoints(PERCENTAGE_CUT_POINTS);

  /**
   * Flume metrics
   */
  // Channels metrics
  public Plot FLUME_CHANNELS_SIZE = new Plot.Builder().setTsquery(
      "select channel_size, channel_capacity where category = flume_channel and roleName=$ROLENAME")
      .setTitleResourceId("message.plot.flume_channels_size.title").setFacetting("entityDisplayName")
      .setSections(ImmutableList.of("channels")).setHideIfNoSeries(true)
      .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_CHANNEL_ENTITY_TYPE).build();
  /**
   * Channel fill level as a percentage; e.g. 250 queued events in a channel with capacity 1000
   * plots as 25 on the 0-100 axis. Like all the channel, sink and source plots here, it is hidden
   * when the query returns no series.
   */
  public Plot FLUME_CHANNELS_SIZE_PERCENTAGE =
      new Plot.Builder().setTsquery(
          "select channel_size / channel_capacity * 100 where category = flume_channel and roleName=$ROLENAME")
          .setTitleResourceId("message.plot.flume_channels_size_percentage.title").setUnitOverride("percent")
          .setYmin(0.0).setYmax(100.0).setSections(ImmutableList.of("channels")).setHideIfNoSeries(true)
          .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_CHANNEL_ENTITY_TYPE).build();
  /**
   * Put and take attempt and success rates, facetted per channel.
   */
  public Plot FLUME_CHANNELS_EVENTS =
      new Plot.Builder().setTsquery(
          // Put metrics
          "select event_put_attempt_rate, event_put_success_rate, "
              +
              // Take metrics
              "event_take_attempt_rate, event_take_success_rate where category = flume_channel and roleName=$ROLENAME")
          .setTitleResourceId("message.plot.flume_channels_events.title").setFacetting("entityDisplayName")
          .setSections(ImmutableList.of("channels")).setHideIfNoSeries(true)
          .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_CHANNEL_ENTITY_TYPE).build();
  // Sinks metrics
  public Plot FLUME_SINKS_CONNECTION_CHANGES =
      new Plot.Builder().setTsquery(
          "select connection_closed_rate, connection_created_rate, connection_failed_rate where category = flume_sink and roleName=$ROLENAME")
          .setTitleResourceId("message.plot.flume_sinks_connection_changes.title")
          .setFacetting("entityDisplayName").setChartType(Plot.ChartType.STACKAREA)
          .setSections(ImmutableList.of("sinks")).setHideIfNoSeries(true)
          .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_SINK_ENTITY_TYPE).build();
  /**
   * Sink batch outcome rates, facetted per sink.
   */
  public Plot FLUME_SINKS_BATCHES = new Plot.Builder().setTsquery(
      "select batch_empty_rate, batch_underflow_rate, batch_complete_rate where category = flume_sink and roleName=$ROLENAME")
      .setTitleResourceId("message.plot.flume_sinks_batches.title").setFacetting("entityDisplayName")
      .setSections(ImmutableList.of("sinks")).setHideIfNoSeries(true)
      .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_SINK_ENTITY_TYPE).build();
  /**
   * Drain attempt and success rates per sink.
   */
  public Plot FLUME_SINKS_EVENTS = new Plot.Builder().setTsquery(
      "select event_drain_attempt_rate, event_drain_success_rate where category = flume_sink and roleName=$ROLENAME")
      .setTitleResourceId("message.plot.flume_sinks_events.title").setFacetting("entityDisplayName")
      .setSections(ImmutableList.of("sinks")).setHideIfNoSeries(true)
      .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_SINK_ENTITY_TYPE).build();
  // Sources metrics
  public Plot FLUME_SOURCES_EVENTS = new Plot.Builder().setTsquery(
      "select event_received_rate, event_accepted_rate where category = flume_source and roleName=$ROLENAME")
      .setTitleResourceId("message.plot.flume_sources_events.title").setFacetting("entityDisplayName")
      .setSections(ImmutableList.of("sources")).setHideIfNoSeries(true)
      .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_SOURCE_ENTITY_TYPE).build();
  /**
   * Received and accepted append rates, facetted per source.
   */
  public Plot FLUME_SOURCES_APPENDS = new Plot.Builder().setTsquery(
      "select append_received_rate, append_accepted_rate where category = flume_source and roleName=$ROLENAME")
      .setTitleResourceId("message.plot.flume_sources_appends.title").setFacetting("entityDisplayName")
      .setSections(ImmutableList.of("sources")).setHideIfNoSeries(true)
      .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_SOURCE_ENTITY_TYPE).build();
  /**
   * Batch append received and accepted rates per source.
   */
  public Plot FLUME_SOURCES_BATCHES =
      new Plot.Builder().setTsquery(
          "select append_batch_received_rate, append_batch_accepted_rate where category = flume_source and roleName=$ROLENAME")
          .setTitleResourceId("message.plot.flume_sources_batches.title").setFacetting("entityDisplayName")
          .setSections(ImmutableList.of("sources")).setHideIfNoSeries(true)
          .setOverrideForUnitTestValidation(MonitoringTypes.FLUME_SOURCE_ENTITY_TYPE).build();

  
  /**
   * Read & Write
   */
  
  /**
   * Use this method to set up a Plot.Builder for the role by specifying which metric corresponds
   * to the reads and which to the writes.
   * 
   * The returned builder comes with a title. For everything else 
   * (such as description), let the caller decide.
   * 
   * @param readMetricName the name of the metric to plot the reads
   * @param writeMetricName the name of the metric to plot the writes
   * @return a builder for the plot 
   */
  public Plot.Builder getIoBytesBuilder(String readMetricName,String writeMetricName) {
    // Builds "select <read>, <write> where entityName=$ROLENAME"; only the title is set, and the
    // metric names are inserted unchecked.
    Preconditions.checkNotNull(readMetricName);
    Preconditions.checkNotNull(writeMetricName);
    Plot.Builder ret =new Plot.Builder()
        .setTsquery(String.format("select %s, %s where entityName=$ROLENAME",readMetricName,writeMetricName))
        .setTitleResourceId("message.plot.io.title");
    return ret;
  }

  /**
   * Built during construction through getIoBytesBuilder; that works because the method reads only
   * its arguments.
   */
  public Plot.Builder IO_BYTES_BUILDER = getIoBytesBuilder("bytes_read_rate", "bytes_written_rate");


  /**
   * Two arbitrary block-operation metrics for one role, both inserted into the select list in the
   * given order.
   */
  public Plot getDatanodeIoBlocks(String operation1, String operation2) {
    checkNotNull(operation1);
    checkNotNull(operation2);
    return new Plot.Builder()
      .setTsquery(String.format("select %s, %s where entityName=$ROLENAME",
              operation1, operation2))
      .setTitleResourceId("message.plot.datanode_io_blocks.title").build();
  }

  /**
   * Instance of getDatanodeIoBlocks for the read and write block rates.
   */
  public Plot DATANODE_IO_BLOCKS =
      getDatanodeIoBlocks("blocks_read_rate", "blocks_written_rate");

  /**
   * Stacks local and remote client read rates, so the top edge is total reads.
   */
  public Plot DATANODE_CLIENT_READS = new Plot.Builder()
      .setTsquery("select reads_from_local_client_rate, reads_from_remote_client_rate " +
        "where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.datanode_client_reads.title")
      .setChartType(ChartType.STACKAREA)
      .build();

  /**
   * Stacks three metrics for one role; the field below passes good, bad and unknown connection
   * counts.
   */
  public Plot getDatanodeNamenodeConnections(String source1, String source2, String source3) {
    checkNotNull(source1);
    checkNotNull(source2);
    checkNotNull(source3);
    return new Plot.Builder()
      .setTsquery(String.format("select %s, %s, %s where entityName=$ROLENAME",
              source1, source2, source3))
      .setTitleResourceId("message.plot.datanode_namenode_connections.title")
      .setChartType(ChartType.STACKAREA)
      .build();
  }

  /**
   * Instance of getDatanodeNamenodeConnections built during construction.
   */
  public Plot DATANODE_NAMENODE_CONNECTIONS =
      getDatanodeNamenodeConnections("datanode_namenode_connections_good",
              "datanode_namenode_connections_bad",
              "datanode_namenode_connections_unknown");

  /**
   * Received and sent RPC byte rates for one role.
   */
  public Plot RPC_IO = new Plot.Builder()
    .setTsquery("select rpc_received_bytes_rate, rpc_sent_bytes_rate " +
                "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.rpc_io.title")
    .setSections(ImmutableList.of("rpc"))
    .build();

  /**
   * Received and sent IPC byte rates for one role.
   */
  public Plot IPC_IO = new Plot.Builder()
    .setTsquery("select ipc_received_bytes_rate, ipc_sent_bytes_rate " +
                "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.ipc_io.title")
    .setSections(ImmutableList.of("ipc"))
    .build();

  /**
   * integral() turns the authentication and authorization success rates into counts.
   */
  public Plot RPC_AUTH_SUCCESSES = new Plot.Builder()
    .setTsquery("select integral(rpc_authentication_successes_rate), " +
               "integral(rpc_authorization_successes_rate) where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.rpc_auth_successes.title")
    .setSections(ImmutableList.of("rpc"))
    .build();

  /**
   * IPC counterpart of RPC_AUTH_SUCCESSES.
   */
  public Plot IPC_AUTH_SUCCESSES = new Plot.Builder()
    .setTsquery("select integral(ipc_authentication_successes_rate), " +
               "integral(ipc_authorization_successes_rate) where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.ipc_auth_successes.title")
    .setSections(ImmutableList.of("ipc"))
    .build();

  /**
   * Authentication and authorization failure counts, derived through integral().
   */
  public Plot RPC_AUTH_FAILURES = new Plot.Builder()
    .setTsquery("select integral(rpc_authentication_failures_rate), " +
               "integral(rpc_authorization_failures_rate) where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.rpc_auth_failures.title")
    .setSections(ImmutableList.of("rpc"))
    .build();

  /**
   * IPC counterpart of RPC_AUTH_FAILURES.
   */
  public Plot IPC_AUTH_FAILURES = new Plot.Builder()
    .setTsquery("select integral(ipc_authentication_failures_rate), " +
               "integral(ipc_authorization_failures_rate) where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.ipc_auth_failures.title")
    .setSections(ImmutableList.of("ipc"))
    .build();

  /**
   * Stacks two time metrics for one role; the field below passes processing and queue average
   * time, so the stack height is their sum.
   */
  public Plot getRpcTotalTime(String source1, String source2) {
    checkNotNull(source1);
    checkNotNull(source2);
    return new Plot.Builder()
      .setTsquery(String.format("select %s, %s where entityName=$ROLENAME", source1, source2))
      .setTitleResourceId("message.plot.rpc_total_time.title")
      .setChartType(ChartType.STACKAREA)
      .setSections(ImmutableList.of("rpc"))
      .build();
  }

  /**
   * Instance of getRpcTotalTime.
   */
  public Plot RPC_TOTAL_TIME =
      getRpcTotalTime("rpc_processing_time_avg_time", "rpc_queue_time_avg_time");

  /**
   * Single-series chart for one role.
   */
  public Plot getRpcCallQueue(String source1) {
    checkNotNull(source1);
    return new Plot.Builder()
      .setTsquery(String.format("select %s where entityName=$ROLENAME", source1))
      .setTitleResourceId("message.plot.rpc_call_queue.title")
      .build();
  }

  /**
   * Instance of getRpcCallQueue for the call queue length.
   */
  public Plot RPC_CALL_QUEUE = getRpcCallQueue("rpc_call_queue_length");

  /**
   * Stacks six thread-state counts for one role; all six names are required and inserted in order.
   */
  public Plot getJavaThreadsPlot(String attr1, String attr2, String attr3, String attr4, String
          attr5, String attr6) {
    checkNotNull(attr1);
    checkNotNull(attr2);
    checkNotNull(attr3);
    checkNotNull(attr4);
    checkNotNull(attr5);
    checkNotNull(attr6);
    return new Plot.Builder()
      .setTsquery(String.format("select %s, %s, %s, %s, %s, %s where entityName=$ROLENAME",
      attr1, attr2, attr3, attr4, attr5, attr6))
      .setTitleResourceId("message.plot.jvm_threads.title")
      .setDescriptionResourceId("message.plot.jvm_threads.description")
      .setChartType(ChartType.STACKAREA)
      .setSections(ImmutableList.of("process"))
      .build();
  }

  /**
   * Instance of getJavaThreadsPlot; the six states stack to the role's total JVM thread count.
   */
  public Plot JAVA_THREADS = getJavaThreadsPlot("jvm_blocked_threads", "jvm_new_threads",
          "jvm_runnable_threads", "jvm_terminated_threads", "jvm_timed_waiting_threads",
          "jvm_waiting_threads");

  /**
   * Draws attr1 as a line over the stacked attr2, so the first argument must be the maximum and
   * the second the usage.
   */
  public Plot getJavaHeapMemoryPlot(String attr1, String attr2) {
    checkNotNull(attr1);
    checkNotNull(attr2);
    return new Plot.Builder()
      .setTsquery(String
        .format("select %s, %s where entityName=$ROLENAME", attr1, attr2))
      .setTitleResourceId("message.plot.jvm_memory.title")
      .setDescriptionResourceId("message.plot.jvm_memory.description")
      .setSections(ImmutableList.of("process"))
      .setChartType(ChartType.STACKAREA)
      .setMetricDetails(ImmutableList.of(new MetricDetail.Builder()
        .setMetricName(attr1)
        .setChartType(ChartType.LINE)
        .build()))
      .build();
  }

  /**
   * Instance of getJavaHeapMemoryPlot with max first and used second.
   */
  public Plot JAVA_HEAP_MEMORY = getJavaHeapMemoryPlot("jvm_max_memory_mb",
          "jvm_heap_used_mb");

  /**
   * Fixes the entity to the server itself, with the maximum as a line over the stacked heap usage.
   */
  public Plot CM_JAVA_HEAP_MEMORY = new Plot.Builder()
    .setTsquery("select jvm_max_memory, jvm_heap_used where entityName = cloudera_manager_server")
    .setTitleResourceId("message.plot.cm_jvm_memory.title")
    .setDescriptionResourceId("message.plot.cm_jvm_memory.description")
    .setChartType(ChartType.STACKAREA)
    .setMetricDetails(ImmutableList.of(new MetricDetail.Builder()
        .setMetricName("jvm_max_memory")
        .setChartType(ChartType.LINE)
        .build()))
    .setOverrideForUnitTestValidation(MonitoringTypes.CMSERVER_ENTITY_TYPE)
    .build();

  /**
   * Committed heap plus committed and used non-heap memory for one role.
   */
  public Plot JAVA_MEMORY_OTHER = new Plot.Builder()
    .setTsquery("select jvm_heap_committed_mb, " +
        "jvm_non_heap_committed_mb, jvm_non_heap_used_mb where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.jvm_memory_other.title")
    .setSections(ImmutableList.of("process"))
    .build();

  /**
   * Direct memory used, stacked, with capacity drawn as a line.
   */
  public Plot JAVA_DIRECT_MEMORY = new Plot.Builder()
    .setTsquery("select jvm_direct_memory_used, jvm_direct_memory_capacity " +
        "where entityName=$ROLENAME")
    .setChartType(ChartType.STACKAREA)
    .setMetricDetails(ImmutableList.of(new MetricDetail.Builder()
        .setMetricName("jvm_direct_memory_capacity")
        .setChartType(ChartType.LINE)
        .build()))
      .setTitleResourceId("message.plot.jvm_direct_memory.title")
    .setSections(ImmutableList.of("process"))
    .build();

  /**
   * Two transaction-lag series for one role, filed under journal.
   */
  public Plot JOURNALNODE_CURRENT_LAG_TRANSACTIONS = new Plot.Builder()
    .setTsquery("select current_lag_txns_journalnode, current_lag_txns_namenode where " +
      "entityName=$ROLENAME")
    .setTitleResourceId("message.plot.journalnode_current_lag_transactions.title")
    .setSections(ImmutableList.of("journal"))
    .build();

  /**
   * Five latency percentiles over the 60-second sync window.
   */
  public Plot JOURNALNODE_SYNCS_60S = new Plot.Builder()
    .setTsquery("select syncs60s50th_percentile_latency_micros, " +
      "syncs60s75th_percentile_latency_micros, " +
      "syncs60s90th_percentile_latency_micros, " +
      "syncs60s95th_percentile_latency_micros, " +
      "syncs60s99th_percentile_latency_micros " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.journalnode_syncs_60s.title")
    .setSections(ImmutableList.of("journal"))
    .build();

  /**
   * Same five percentiles over the 300-second window.
   */
  public Plot JOURNALNODE_SYNCS_300S = new Plot.Builder()
    .setTsquery("select syncs300s50th_percentile_latency_micros, " +
      "syncs300s75th_percentile_latency_micros, " +
      "syncs300s90th_percentile_latency_micros, " +
      "syncs300s95th_percentile_latency_micros, " +
      "syncs300s99th_percentile_latency_micros " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.journalnode_syncs_300s.title")
    .setSections(ImmutableList.of("journal"))
    .build();

  /**
   * Same five percentiles over the 3600-second window.
   */
  public Plot JOURNALNODE_SYNCS_3600S = new Plot.Builder()
    .setTsquery("select syncs3600s50th_percentile_latency_micros, " +
      "syncs3600s75th_percentile_latency_micros, " +
      "syncs3600s90th_percentile_latency_micros, " +
      "syncs3600s95th_percentile_latency_micros, " +
      "syncs3600s99th_percentile_latency_micros " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.journalnode_syncs_3600s.title")
    .setSections(ImmutableList.of("journal"))
    .build();

  /**
   * Stacks nine operation rates for one role, so the stack height is the combined rate of those
   * operations.
   */
  public Plot NAMENODE_WORKLOAD_SUMMARY = new Plot.Builder()
    .setTsquery("select add_block_rate, complete_rate, create_rate, delete_rate, append_rate, " +
      "get_server_defaults_rate, get_block_locations_rate, get_file_info_rate, get_listing_rate " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.namenode_workload_summary.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("process"))
    .build();

  /**
   * Stacks live, dead and decommissioning counts, which sum to the node total known to the role.
   */
  public Plot NAMENODE_DATANODE_LIVENESS = new Plot.Builder()
    .setTsquery("select live_datanodes, dead_datanodes, decommissioning_datanodes " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.namenode_datanodes_liveness.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("process"))
    .build();

  /**
   * Stacks used and remaining percentages; together they should fill roughly 100.
   */
  public Plot NAMENODE_PERCENTAGE_SPACE_USED = new Plot.Builder()
    .setTsquery("select percent_used, percent_remaining " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.namenode_percentage_space_used.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("process"))
    .build();

  /**
   * Read and write request rates for one role.
   */
  public Plot REGIONSERVER_READ_WRITE_REQUESTS = new Plot.Builder()
    .setTsquery("select read_requests_rate, write_requests_rate " +
                "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.regionserver_read_write_requests.title")
    .setSections(ImmutableList.of("table_operations"))
    .build();

  /**
   * Cache size as a percentage of size plus free; e.g. 3 GB used with 1 GB free gives 3 / (1 + 3)
   * * 100 = 75.
   */
  public Plot HBASE_REGIONSERVER_BLOCK_CACHE_CAPACITY = new Plot.Builder()
                  .setTsquery("select block_cache_size / " +
                              "(block_cache_free_size + block_cache_size) * 100 " +
                              "where entityName=$ROLENAME")
                  .setUnitOverride("percent")
                  .setTitleResourceId("message.plot.regionserver_block_cache_capacity.title")
                  .setDescriptionResourceId(
                      "message.plot.regionserver_block_cache_capacity.description")
                  .build();

  /**
   * Selects five statistics of one histogram metric; e.g. "foo" gives "select foo_min,
   * foo_75th_percentile, foo_95th_percentile, foo_99th_percentile, foo_max where
   * entityName=$ROLENAME" and the title key "message.plot.hbase_histogram.foo.title".
   */
  public Plot.Builder getHBaseHistogramPlotBuilder(String attr) {
    checkNotNull(attr);
    return new Plot.Builder().
            setTsquery(String.format(
                  "select %s_min, %s_75th_percentile, %s_95th_percentile, " +
      "%s_99th_percentile, %s_max where entityName=$ROLENAME",
                  attr,
                  attr,
                  attr,
                  attr,
                  attr))
          .setTitleResourceId("message.plot.hbase_histogram." + attr + ".title");
  }

  /**
   * Splits each slot kind's share of all slots; e.g. 30 occupied map and 20 occupied reduce slots
   * out of 60 + 40 total give 30 and 20, stacking to 50 percent.
   */
  public Plot getJobTrackerSlotsUtilizationPlot(boolean jobTrackerRole) {
    // true scopes the query to the role itself; false picks the JOBTRACKER role of $SERVICENAME,
    // for use from a service page.
    String whereClause = jobTrackerRole ? "where entityName=$ROLENAME" :
            "where roleType=JOBTRACKER and serviceName=$SERVICENAME";
    return new Plot.Builder()
          .setTsquery("select (occupied_map_slots / "
                  + "(map_slots + reduce_slots)) * 100, "
                  + "(occupied_reduce_slots / "
                  + "(map_slots + reduce_slots)) * 100 "
                  + whereClause)
      .setTitleResourceId("message.plot.jobtracker_slots_utilization.title")
      .setUnitOverride("percent")
      .setChartType(ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("cluster_utilization", "jobs"))
      .build();
  }

  /**
   * Running map and reduce tasks, stacked, with the same role-or-service where clause.
   */
  public Plot getJobTrackerRunningTasksPlot(boolean jobTrackerRole) {
    String whereClause = jobTrackerRole ? "where entityName=$ROLENAME" :
            "where roleType=JOBTRACKER and serviceName=$SERVICENAME";
    return new Plot.Builder()
        .setTsquery("select maps_running, "
                + "reduces_running "
                + whereClause)
      .setTitleResourceId("message.plot.jobtracker_running_tasks.title")
      .setChartType(ChartType.STACKAREA)
      .build();
  }

  /**
   * Waiting map and reduce tasks, stacked, with the same where clause choice.
   */
  public Plot getJobTrackerWaitingTasksPlot(boolean jobTrackerRole) {
    String whereClause = jobTrackerRole ? "where entityName=$ROLENAME" :
            "where roleType=JOBTRACKER and serviceName=$SERVICENAME";
    return new Plot.Builder()
        .setTsquery("select waiting_maps, "
                + "waiting_reduces "
                + whereClause)
      .setTitleResourceId("message.plot.jobtracker_waiting_tasks.title")
      .setChartType(ChartType.STACKAREA)
      .build();
  }

  /**
   * Failed task counts derived through integral(); the default chart type is kept.
   */
  public Plot getJobTrackerFailedTasksPlot(boolean jobTrackerRole) {
    String whereClause = jobTrackerRole ? "where entityName=$ROLENAME" :
            "where roleType=JOBTRACKER and serviceName=$SERVICENAME";
    return new Plot.Builder()
        .setTsquery("select integral(maps_failed_rate), "
                + "integral(reduces_failed_rate) "
                + whereClause)
      .setTitleResourceId("message.plot.jobtracker_failed_tasks.title")
      .build();
  }

  /**
   * Map-slot occupancy as a percentage of map slots only; e.g. 45 of 60 gives 75.
   */
  public Plot JOBTRACKER_MAP_SLOT_UTILIZATION = new Plot.Builder()
    .setTsquery("select occupied_map_slots / map_slots * 100 " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.jobtracker_map_slot_utilization.title")
    .setUnitOverride("percent")
    .setChartType(ChartType.STACKAREA)
    .setYmin(0.0)
    .setYmax(100.0)
    .setSections(ImmutableList.of("cluster_utilization", "jobs"))
    .build();

  /**
   * Stacks occupied and reserved map slots.
   */
  public Plot JOBTRACKER_MAP_SLOTS_IN_USE = new Plot.Builder()
    .setTsquery("select occupied_map_slots, reserved_map_slots where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.jobtracker_map_slots_in_use.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("cluster_utilization", "jobs"))
    .build();

  /**
   * Reduce-slot occupancy as a percentage of reduce slots only.
   */
  public Plot JOBTRACKER_REDUCE_SLOT_UTILIZATION = new Plot.Builder()
    .setTsquery("select occupied_reduce_slots / reduce_slots * 100 " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.jobtracker_reduce_slot_utilization.title")
    .setUnitOverride("percent")
    .setChartType(ChartType.STACKAREA)
    .setYmin(0.0)
    .setYmax(100.0)
    .setSections(ImmutableList.of("cluster_utilization", "jobs"))
    .build();

  /**
   * Stacks occupied and reserved reduce slots.
   */
  public Plot JOBTRACKER_REDUCE_SLOTS_IN_USE = new Plot.Builder()
    .setTsquery("select occupied_reduce_slots, reserved_reduce_slots " +
        "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.jobtracker_reduce_slots_in_use.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("cluster_utilization", "jobs"))
    .build();

  /**
   * Stacks tracker, blacklisted and decommissioned counts.
   */
  public Plot JOBTRACKER_TRACKERS = new Plot.Builder()
    .setTsquery("select trackers, trackers_blacklisted, trackers_decommissioned " +
        "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.jobtracker_tasktrackers.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("cluster_utilization"))
    .build();

  /**
   * Stacks configured map and reduce slots for one tasktracker.
   */
  public Plot TASKTRACKER_CONFIGURED_SLOTS = new Plot.Builder()
    .setTsquery("select map_task_slots, reduce_task_slots where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.tasktracker_configured_slots.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("tasks"))
    .build();

  /**
   * Same shared-denominator split as the jobtracker slots plot, over a tasktracker's own slots;
   * e.g. 4 maps and 2 reduces on 6 + 2 slots give 50 and 25.
   */
  public Plot TASKTRACKER_SLOTS_UTILIZATION = new Plot.Builder()
    .setTsquery("select (maps_running / "
          + "(map_task_slots + reduce_task_slots)) * 100, "
          + "(reduces_running / "
          + "(map_task_slots + reduce_task_slots)) * 100 "
          + "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.tasktracker_slots_utilization.title")
    .setUnitOverride("percent")
    .setChartType(ChartType.STACKAREA)
    .setYmin(0.0)
    .setYmax(100.0)
    .setSections(ImmutableList.of("tasks"))
    .build();

  /**
   * Running map and reduce tasks for one tasktracker.
   */
  public Plot TASKTRACKER_RUNNING_TASKS = new Plot.Builder()
    .setTsquery("select maps_running, reduces_running where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.tasktracker_running_tasks.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("tasks"))
    .build();

  /**
   * Ping and timeout failure counts derived through integral(), stacked.
   */
  public Plot TASKTRACKER_FAILED_TASKS = new Plot.Builder()
    .setTsquery("select integral(tasks_failed_ping_rate), integral(tasks_failed_timeout_rate) " +
      "where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.tasktracker_failed_tasks.title")
    .setChartType(ChartType.STACKAREA)
    .setSections(ImmutableList.of("tasks"))
    .build();

  /**
   * Busy percentage of the shuffle handler threads, on a 0-100 axis without a percent unit
   * override.
   */
  public Plot TASKTRACKER_SHUFFLE_SERVER_THREAD_UTILIZATION = new Plot.Builder()
    .setTsquery("select shuffle_handler_busy_percent where entityName=$ROLENAME")
    .setTitleResourceId("message.plot.tasktracker_shuffle_server_thread_utilization.title")
    .setChartType(ChartType.STACKAREA)
    .setYmin(0.0)
    .setYmax(100.0)
    .setSections(ImmutableList.of("shuffle_server"))
    .build();

  /**
   * Allocated memory as a share of allocated plus available; e.g. 24 GB allocated and 8 GB
   * available gives 75.
   */
  public Plot NODE_MANAGER_MEMORY_UTILIZATION =
      new Plot.Builder()
      .setTsquery("select (allocated_memory_gb / (allocated_memory_gb +" +
              " available_memory_gb)) * 100 " +
        "where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.yarn.memory_utilization.title")
      .setChartType(ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .build();

  /**
   * Same ratio for the root pool of the service, using the cumulative allocated figure.
   */
  public Plot RESOURCE_MANAGER_MEMORY_UTILIZATION =
      new Plot.Builder()
      .setTsquery("select (allocated_memory_mb_cumulative / " +
              "(allocated_memory_mb_cumulative + available_memory_mb)) * 100 " +
        "where serviceName=$SERVICENAME and queueName=root")
      .setTitleResourceId("message.plot.yarn.memory_utilization.title")
      .setChartType(ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setOverrideForUnitTestValidation(MonitoringTypes.YARN_POOL_ENTITY_TYPE)
      .build();


  /**
   * Service-wide running containers summed across node managers; the expected entity type comes
   * from the string "YARN".
   */
  public Plot RESOURCE_MANAGER_CONTAINERS_RUNNING = new Plot.Builder()
      .setTsquery(
          "select total_containers_running_across_nodemanagers " +
              "where serviceName=$SERVICENAME")
      .setTitleResourceId("message.metrics.containers_running.title")
      .setOverrideForUnitTestValidation(
          TimeSeriesEntityType.fromString("YARN"))
      .build();

  /**
   * Failed-container rate summed across node managers.
   */
  public Plot RESOURCE_MANAGER_CONTAINERS_FAILED = new Plot.Builder()
      .setTsquery(
          "select total_containers_failed_rate_across_nodemanagers " +
              "where serviceName=$SERVICENAME")
      .setTitleResourceId("message.metrics.containers_failed.title")
      .setOverrideForUnitTestValidation(
          TimeSeriesEntityType.fromString("YARN"))
      .build();

  /**
   * Service-level capacity chart with dfs_capacity as a line over the stacked used and non-HDFS
   * used series; kept as a builder.
   */
  public Plot.Builder HDFS_CAPACITY_BUILDER = new Plot.Builder()
      .setTsquery("select dfs_capacity, dfs_capacity_used, dfs_capacity_used_non_hdfs " +
          "where entityName=$SERVICENAME")
      .setTitleResourceId("message.plot.hdfs_capacity.title")
      .setDescriptionResourceId("message.plot.hdfs_capacity_for_service.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setMetricDetails(
          ImmutableList.of(
              new Plot.MetricDetail.Builder()
                  .setMetricName("dfs_capacity")
                  .setChartType(Plot.ChartType.LINE)
                  .build()));

  // HDFS usage generic builder to reuse with different metric arguments
  public Plot.Builder getHdfsCapacityForRoleBuilder(
      String dfsCapacity,
      String dfsCapacityUsed,
      String dfsCapacityUsedNonHdfs) {
    // Role-level counterpart of HDFS_CAPACITY_BUILDER; the first argument names the capacity
    // series and is the one drawn as a line, so argument order matters.
    Plot.Builder ret = new Plot.Builder()
        .setTsquery(String.format(
            "select %s, %s, %s where entityName=$ROLENAME",
            dfsCapacity,
            dfsCapacityUsed,
            dfsCapacityUsedNonHdfs))
        .setTitleResourceId("message.plot.hdfs_capacity.title")
        .setDescriptionResourceId("message.plot.hdfs_capacity_for_role.description")
        .setChartType(Plot.ChartType.STACKAREA)
        .setMetricDetails(
            ImmutableList.of(
                new Plot.MetricDetail.Builder()
                    .setMetricName(dfsCapacity)
                    .setChartType(Plot.ChartType.LINE)
                    .build()));

    return ret;
  }

  /**
   * Instance of getHdfsCapacityForRoleBuilder with the standard capacity metric names.
   */
  public Plot.Builder HDFS_CAPACITY_FOR_ROLE_BUILDER =
      getHdfsCapacityForRoleBuilder("dfs_capacity", "dfs_capacity_used", "dfs_capacity_used_non_hdfs");

  /**
   * Local assignments as a percentage of all assignments across the service's daemons; e.g. 90
   * local of 120 gives 75.
   */
  public Plot IMPALA_ASSIGNMENT_LOCALITY = new Plot.Builder()
      .setTsquery("select 100 * total_local_assignments_rate_across_impalads / " +
          "total_assignments_rate_across_impalads where entityName=$SERVICENAME")
      .setTitleResourceId("message.plot.assignment_locality.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("service"))
      .build();

  /**
   * Per-daemon locality percentage, filed under process and query_processing.
   */
  public Plot IMPALAD_ASSIGNMENT_LOCALITY = new Plot.Builder()
      .setTsquery("select local_assignments_rate / assignments_rate * 100 " +
          "where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.assignment_locality.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("process", "query_processing"))
      .build();

  /**
   * Stacks the two frontend in-use connection totals across the service's daemons.
   */
  public Plot IMPALA_FRONTEND_ACTIVE_CONNECTIONS =
      new Plot.Builder()
          .setTsquery("select total_thrift_server_beeswax_frontend_connections"
              + "_in_use_across_impalads, total_thrift_server_hiveserver2"
              + "_frontend_connections_in_use_across_impalads where "
              + "entityName=$SERVICENAME")
          .setTitleResourceId("message.plot.impala_frontend_active_"
              + "connections.title")
          .setChartType(Plot.ChartType.STACKAREA)
          .setSections(ImmutableList.of("service"))
          .build();

  /**
   * Per-daemon counterpart of IMPALA_FRONTEND_ACTIVE_CONNECTIONS.
   */
  public Plot IMPALAD_FRONTEND_ACTIVE_CONNECTIONS =
      new Plot.Builder()
          .setTsquery("select thrift_server_beeswax_frontend_connections_in_use, "
              + "thrift_server_hiveserver2_frontend_connections_in_use where "
              + "entityName=$ROLENAME")
          .setTitleResourceId("message.plot.impalad_frontend_active_connections"
              + ".title")
          .setChartType(Plot.ChartType.STACKAREA)
          .setSections(ImmutableList.of("query_processing"))
          .build();

  /**
   * Stacks the two frontend connection rates summed across daemons.
   */
  public Plot IMPALA_FRONTEND_TOTAL_CONNECTIONS =
      new Plot.Builder()
          .setTsquery("select total_thrift_server_beeswax_frontend_connections_"
                  + "rate_across_impalads, total_thrift_server_hiveserver2_"
                  + "frontend_connections_rate_across_impalads where entityName"
                  + "=$SERVICENAME")
          .setTitleResourceId("message.plot.impala_frontend_total_connections"
              + ".title")
          .setChartType(Plot.ChartType.STACKAREA)
          .setSections(ImmutableList.of("service"))
          .build();

  /**
   * Per-daemon frontend connection rates.
   */
  public Plot IMPALAD_FRONTEND_TOTAL_CONNECTIONS =
      new Plot.Builder()
          .setTsquery("select thrift_server_beeswax_frontend_connections_rate, "
              + "thrift_server_hiveserver2_frontend_connections_rate where "
              + "entityName=$ROLENAME")
          .setTitleResourceId("message.plot.impalad_frontend_total_connections"
              + ".title")
          .setChartType(Plot.ChartType.STACKAREA)
          .setSections(ImmutableList.of("query_processing"))
          .build();


  /**
   * Share of scan ranges missing volume ids across the service; e.g. 5 of 200 gives 2.5 on the
   * 0-100 axis.
   */
  public Plot IMPALA_SCAN_RANGES_WITH_VOLUME_INFO = new Plot.Builder()
      .setTsquery("select total_scan_ranges_num_missing_volume_id_rate_across_impalads / total_scan_ranges_rate_across_impalads * 100 " +
          "where entityName=$SERVICENAME")
      .setTitleResourceId("message.plot.scan_ranges_missing_volume_information.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("service"))
      .build();

  /**
   * Per-daemon version of the missing-volume-id percentage.
   */
  public Plot IMPALAD_SCAN_RANGES_WITH_VOLUME_INFO = new Plot.Builder()
      .setTsquery("select scan_ranges_num_missing_volume_id_rate / scan_ranges_rate * 100 where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.scan_ranges_missing_volume_information.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setSections(ImmutableList.of("process", "query_processing"))
      .build();

  /**
   * Queries the IMPALA_QUERIES stream rather than time series, keeping only FINISHED or EXCEPTION
   * queries, and plots durations on a log scale.
   */
  public Plot IMPALA_QUERY_DURATION =
      new Plot.Builder()
          .setTsquery(
              "select query_duration from IMPALA_QUERIES" +
                  " where serviceName=$SERVICENAME" +
                  " AND (query_state=FINISHED OR query_state=EXCEPTION)")
          .setTitleResourceId("message.plot.impala_query_duration.title")
          .setChartType(Plot.ChartType.LINE)
          .setScale(Plot.Scale.LOG)
          .setSections(ImmutableList.of("service"))
          .build();

  /**
   * Sums user and system CPU per role in the service, stacked, with the unit labelled cores.
   */
  public Plot SERVICE_ROLES_CPU_TIME = new Plot.Builder()
      .setTsquery("select cpu_system_rate + cpu_user_rate " +
          "where category=ROLE and serviceName=$SERVICENAME")
      .setUnitOverride("cores")
      .setTitleResourceId("message.plot.service.statuspage.roles_cpu_time.title")
      .setDescriptionResourceId("message.plot.service.statuspage.roles_cpu_time.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(MonitoringTypes.ROLE_ENTITY_TYPE)
      .setSections(ImmutableList.of("service"))
      .build();

  /**
   * Alert and critical event counts per role of the service, as bars.
   */
  public Plot SERVICE_ROLES_SCARY_EVENTS = new Plot.Builder()
      .setTsquery("select " +
          "integral(alerts_rate), " +
          "integral(events_critical_rate) " +
          "where category=role and serviceName=$SERVICENAME")
      .setTitleResourceId("message.plot.service.statuspage.scary_events.title")
      .setDescriptionResourceId("message.plot.service.statuspage.scary_events.description")
      .setChartType(Plot.ChartType.BAR)
      .setOverrideForUnitTestValidation(MonitoringTypes.ROLE_ENTITY_TYPE)
      .setSections(ImmutableList.of("service"))
      .build();


  /**
   * Service-page form of getJobTrackerSlotsUtilizationPlot(false) without its sections, with
   * JOBTRACKER as the expected entity type.
   */
  public Plot MAPREDUCE_SLOTS_UTILIZATION = new Plot.Builder()
      .setTsquery(
          "select " +
              "(occupied_map_slots / (map_slots + reduce_slots)) * 100, " +
              "(occupied_reduce_slots / (map_slots + reduce_slots)) * 100 " +
              "where roleType=JOBTRACKER and serviceName=$SERVICENAME")
      .setTitleResourceId("message.plot.jobtracker_slots_utilization.title")
      .setUnitOverride("percent")
      .setChartType(Plot.ChartType.STACKAREA)
      .setYmin(0.0)
      .setYmax(100.0)
      .setOverrideForUnitTestValidation(
          TimeSeriesEntityType.fromString("JOBTRACKER"))
      .build();

  /**
   * Service-level running tasks taken from the service's JOBTRACKER role.
   */
  public Plot MAPREDUCE_RUNNING_TASKS = new Plot.Builder()
      .setTsquery(
          "select " +
              "maps_running, " +
              "reduces_running " +
              "where roleType=JOBTRACKER and serviceName=$SERVICENAME")
      .setTitleResourceId("message.plot.jobtracker_running_tasks.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          TimeSeriesEntityType.fromString("JOBTRACKER"))
      .build();

  /**
   * Service-level waiting tasks from the JOBTRACKER role.
   */
  public Plot MAPREDUCE_WAITING_TASKS = new Plot.Builder()
      .setTsquery(
          "select " +
              "waiting_maps, " +
              "waiting_reduces " +
              "where roleType=JOBTRACKER and serviceName=$SERVICENAME")
      .setTitleResourceId("message.plot.jobtracker_waiting_tasks.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          TimeSeriesEntityType.fromString("JOBTRACKER"))
      .build();

  /**
   * Failed task counts from the JOBTRACKER role, stacked.
   */
  public Plot MAPREDUCE_FAILED_TASKS = new Plot.Builder()
      .setTsquery(
          "select " +
              "integral(maps_failed_rate), " +
              "integral(reduces_failed_rate) " +
              "where roleType=JOBTRACKER and serviceName=$SERVICENAME")
      .setTitleResourceId("message.plot.jobtracker_failed_tasks.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          TimeSeriesEntityType.fromString("JOBTRACKER"))
      .build();

  /**
   * Read and write request rates summed across region servers for the service.
   */
  public Plot HBASE_READ_WRITE_REQUESTS = new Plot.Builder()
      .setTsquery("select total_read_requests_rate_across_regionservers, total_write_requests_rate_across_regionservers where entityName=$SERVICENAME")
      .setTitleResourceId("message.plot.hbase_read_write_requests.title")
      .build();

  /**
   * Stacks thirteen operation rates summed across region servers, so the stack height is the
   * combined rate of those calls.
   */
  public Plot HBASE_RPC_WORKLOAD = new Plot.Builder()
      .setTsquery("select " +
          "total_get_rate_across_regionservers, " +
          "total_exists_rate_across_regionservers, " +
          "total_put_rate_across_regionservers, " +
          "total_check_and_put_rate_across_regionservers, " +
          "total_check_and_delete_rate_across_regionservers, " +
          "total_open_scanner_rate_across_regionservers, " +
          "total_next_rate_across_regionservers, " +
          "total_close_rate_across_regionservers, " +
          "total_delete_rate_across_regionservers, " +
          "total_lock_row_rate_across_regionservers, " +
          "total_unlock_row_rate_across_regionservers, " +
          "total_increment_rate_across_regionservers, " +
          "total_multi_rate_across_regionservers " +
          "where entityName=$SERVICENAME")
      .setTitleResourceId("message.plot.hbase_rpc_workload.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .build();

  /**
   * Stacks compaction and flush rates across region servers.
   */
  public Plot HBASE_REGION_MAINTENANCE_WORKLOAD = new Plot.Builder()
      .setTsquery("select total_compaction_rate_across_regionservers, total_flush_rate_across_regionservers where entityName=$SERVICENAME")
      .setTitleResourceId("message.plot.hbase_region_maintenance_workload.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .build();

  /**
   * Storage used by one time-series table of the service monitor role, selected by its application
   * name.
   */
  public Plot LEVELDB_SMON_CAPACITY_USED_SERVICE_MONITORING = new Plot.Builder()
      .setTsquery("select capacity_used " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = SERVICEMONITOR and " +
          "timeSeriesApplicationName = service-monitoring")
      .setTitleResourceId("message.plot.leveldb_smon_capacity_used_service_monitoring.title")
      .setDescriptionResourceId("message.plot.leveldb_smon_capacity_used_service_monitoring.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  /**
   * Same as the previous chart for the query-monitoring application.
   */
  public Plot LEVELDB_SMON_CAPACITY_USED_IMPALA_QUERIES = new Plot.Builder()
      .setTsquery("select capacity_used " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = SERVICEMONITOR and " +
          "timeSeriesApplicationName = impala-query-monitoring")
      .setTitleResourceId("message.plot.leveldb_smon_capacity_used_impala_queries.title")
      .setDescriptionResourceId("message.plot.leveldb_smon_capacity_used_impala_queries.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  /**
   * Same for the application-monitoring table.
   */
  public Plot LEVELDB_SMON_CAPACITY_USED_YARN_APPLICATIONS = new Plot.Builder()
      .setTsquery("select capacity_used " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = SERVICEMONITOR and " +
          "timeSeriesApplicationName = yarn-application-monitoring")
      .setTitleResourceId("message.plot.leveldb_smon_capacity_used_yarn_applications.title")
      .setDescriptionResourceId("message.plot.leveldb_smon_capacity_used_yarn_applications.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  /**
   * Same measurement for the host monitor's table.
   */
  public Plot LEVELDB_HMON_CAPACITY_USED_HOST_MONITORING = new Plot.Builder()
      .setTsquery("select capacity_used " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = HOSTMONITOR and " +
          "timeSeriesApplicationName = host-monitoring")
      .setTitleResourceId("message.plot.leveldb_hmon_capacity_used_host_monitoring.title")
      .setDescriptionResourceId("message.plot.leveldb_hmon_capacity_used_host_monitoring.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  /**
   * dt() turns capacity_used into its rate of change, so the line shows table growth for the host
   * monitor role.
   */
  public Plot LEVELDB_HMON_GROWTH = new Plot.Builder()
      .setTsquery("select dt(capacity_used) " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = HOSTMONITOR")
      .setTitleResourceId("message.plot.leveldb_growth.title")
      .setDescriptionResourceId("message.plot.leveldb_hmon_growth.description")
      .setChartType(Plot.ChartType.LINE)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  /**
   * Growth of the service monitor tables, same form as LEVELDB_HMON_GROWTH.
   */
  public Plot LEVELDB_SMON_GROWTH = new Plot.Builder()
      .setTsquery("select dt(capacity_used) " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = SERVICEMONITOR")
      .setTitleResourceId("message.plot.leveldb_growth.title")
      .setDescriptionResourceId("message.plot.leveldb_smon_growth.description")
      .setChartType(Plot.ChartType.LINE)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  /**
   * last() keeps only the latest duration covered per table, shown as a table chart.
   */
  public Plot LEVELDB_HMON_DURATION_COVERED = new Plot.Builder()
      .setTsquery("select last(duration_covered) " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = HOSTMONITOR")
      .setTitleResourceId("message.plot.leveldb_duration_covered.title")
      .setDescriptionResourceId("message.plot.leveldb_hmon_duration_covered.description")
      .setChartType(Plot.ChartType.TABLE)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  /**
   * Service-monitor counterpart of LEVELDB_HMON_DURATION_COVERED.
   */
  public Plot LEVELDB_SMON_DURATION_COVERED = new Plot.Builder()
      .setTsquery("select last(duration_covered) " +
          "where category = TIME_SERIES_TABLE and " +
          "roleType = SERVICEMONITOR")
      .setTitleResourceId("message.plot.leveldb_duration_covered.title")
      .setDescriptionResourceId("message.plot.leveldb_smon_duration_covered.description")
      .setChartType(Plot.ChartType.TABLE)
      .setOverrideForUnitTestValidation(
          MonitoringTypes.TIME_SERIES_TABLE_ENTITY_TYPE)
      .build();

  /**
   * The query has no where clause, so it is scoped only by the context it runs in.
   */
  public Plot MGMT_ENTITIES_MONITORED = new Plot.Builder()
      .setTsquery("select mgmt_entities_monitored")
      .setTitleResourceId("message.plot.mgmt_entities_monitored.title")
      .setDescriptionResourceId("message.plot.mgmt_entities_monitored.description")
      .setOverrideForUnitTestValidation(
          MonitoringTypes.SERVICEMONITOR_ENTITY_TYPE)
      .setChartType(Plot.ChartType.LINE)
      .build();

  /**
   * Stacks ten REST-call timer rates of one role; the shared description key receives the
   * humanized role type of the Oozie server subject.
   */
  public Plot OOZIE_SERVER_WORKLOAD_SUMMARY = new Plot.Builder()
      .setTsquery("select " +
          "oozie_v0admin_rest_call_duration_timer_rate, " +
          "oozie_v0job_rest_call_duration_timer_rate," +
          "oozie_v0jobs_rest_call_duration_timer_rate, " +
          "oozie_v1admin_rest_call_duration_timer_rate," +
          "oozie_v1job_rest_call_duration_timer_rate," +
          "oozie_v1jobs_rest_call_duration_timer_rate," +
          "oozie_v2admin_rest_call_duration_timer_rate," +
          "oozie_v2job_rest_call_duration_timer_rate," +
          "oozie_v2sla_rest_call_duration_timer_rate," +
          "oozie_version_rest_call_duration_timer_rate " +
          "where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.role_rpc_workload_summary.title")
      .setChartType(Plot.ChartType.STACKAREA)
      .setSections(ImmutableList.of("process"))
      .setDescriptionResourceId("message.plot.role_rpc_workload_summary.description")
      .setDescriptionResourceArgs(ImmutableList.of(
          Humanize.humanizeRoleType(MonitoringTypes.OOZIE_SERVER_SUBJECT_TYPE
              .getAssociatedRoleType())))
      .build();
  /**
   * The three request handlers that the Solr builders loop over; each yields one plot per metric
   * entry.
   */
  private ImmutableList<String> SOLR_STATUS_PAGE_REQUEST_HANDLERS = ImmutableList.of("select", "query", "update");

  /**
   * Maps metric key to a String.format template whose %1$s is the handler; e.g. "select" under
   * requests_rate becomes "total_select_requests_rate_across_solr_replicas,
   * select_requests_rate_across_solr_replicas". ImmutableMap keeps insertion order, so
   * requests_rate plots come before the average-time plots.
   */
  private ImmutableMap<String, String> SOLR_STATUS_PAGE_REQUEST_HANDLER_METRICS =
      ImmutableMap.of("requests_rate", "total_%1$s_requests_rate_across_solr_replicas, " +
          "%1$s_requests_rate_across_solr_replicas",
          "avg_time_per_request",
          "%1$s_avg_time_per_request_across_solr_replicas");

  /**
   * Index metric names; each is wrapped as total_<metric>_across_solr_replicas by the index plot
   * builders.
   */
  private ImmutableList<String> SOLR_STATUS_PAGE_INDEX_METRICS = ImmutableList.of("index_size", "num_docs");

  /**
   * Full query templates for the all-collections page; the requests_rate query also matches the
   * SERVICE category, while the average-time query matches collections only.
   */
  private ImmutableMap<String, String> SOLR_ALL_COLLECTION_PAGE_REQUEST_HANDLER_QUERIES =
      ImmutableMap.of("requests_rate", "select total_%1$s_requests_rate_across_solr_replicas " +
          "where category = SOLR_COLLECTION OR category=SERVICE",
          "avg_time_per_request", "select %1$s_avg_time_per_request_across_solr_replicas " +
              "where category = SOLR_COLLECTION");

// CHECKSTYLE:OFF
  private static final ImmutableList<SubjectType> RMAN_WORKER_SUBJECT_TYPES;

  /**
   * Filled in the static block at the end of the class; the two lists split the worker roles by
   * whether they collect descendant process metrics.
   */
  private static final ImmutableList<SubjectType> RMAN_SUBJECT_TYPES_WITH_DESCENDANTS;

  private static final ImmutableList<SubjectType> RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS;

  /**
   * Returns one log-scale line plot per index metric, two in all, each summing that metric across
   * replicas.
   */
  public List<Plot> buildAllCollectionsIndexPlots() {
    List<Plot> allPlots = Lists.newArrayList();
    for (String metric : SOLR_STATUS_PAGE_INDEX_METRICS) {
      // Conditions are joined with plain "or" and "and" without parentheses, so their grouping is
      // whatever the query language's precedence gives.
      final String metricTsQuery = "select total_" + metric + "_across_solr_replicas " +
          "where category = SOLR_COLLECTION or category = SERVICE " +
          "and serviceName = $SERVICENAME";
      Plot metricPlot = new Plot.Builder()
          .setChartType(Plot.ChartType.LINE)
          .setTitleResourceId("message.plot.solr.all_collections_total_" + metric +
              ".title")
          .setDescriptionResourceId("message.plot.solr.all_collections_total_" + metric +
              ".description")
          .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
          .setTsquery(metricTsQuery)
          .setScale(Plot.Scale.LOG)
          .build();
      allPlots.add(metricPlot);
    }

    return allPlots;
  }

  /**
   * Supplies the metric expression for one subject type; the two booleans select cgroup-based
   * metrics and the aggregated total_..._across_... form.
   */
  private interface MetricExpressionBuilder {
    public String getMetricExpression(SubjectType type, boolean factorInCgroups, boolean showPerReplicaMetrics);
  }

  /**
   * Returns 3 handlers times 2 metrics, six plots, in handler order and then map order.
   */
  public List<Plot> buildAllCollectionsRequestHandlerStatsPlots() {
    List<Plot> allPlots = Lists.newArrayList(); // [multiple plots for each request_handler]
    for (String requestHandler : SOLR_STATUS_PAGE_REQUEST_HANDLERS) {
      // Creates 1 plot per request handler and metric.

      for (Map.Entry<String, String> metricNameQueryPair : SOLR_ALL_COLLECTION_PAGE_REQUEST_HANDLER_QUERIES.entrySet()) {
        String metricName = metricNameQueryPair.getKey();
        // Fills %1$s with the handler; e.g. "update" under avg_time_per_request gives "select
        // update_avg_time_per_request_across_solr_replicas where category = SOLR_COLLECTION".
        String metricQuery = String.format(metricNameQueryPair.getValue(), requestHandler);

        Plot metricPlot = new Plot.Builder()
            .setChartType(Plot.ChartType.LINE)
            .setTitleResourceId("message.plot.solr.all_collections.request_handler." + requestHandler + "_" + metricName + ".title")
            .setDescriptionResourceId("message.plot.solr.all_collections.request_handler." + requestHandler + "_" + metricName + ".description")
            .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
            .setTsquery(metricQuery)
            .build();
          allPlots.add(metricPlot);
      }
    }
    return allPlots;
  }

  /**
   * Returns two log-scale plots, one per index metric, for one named collection in $SERVICENAME.
   */
  public List<Plot> buildSolrCollectionIndexPlots(String collection) {
    Preconditions.checkNotNull(collection);

    List<Plot> allPlots = Lists.newArrayList(); // [multiple plots for each metric]

    for (String metric : SOLR_STATUS_PAGE_INDEX_METRICS) {
      // The collection name is appended unquoted after solrCollectionName =.
      String metricTsQuery = "select total_" + metric + "_across_solr_replicas" +
          " where solrCollectionName = " + collection + " and serviceName = $SERVICENAME";

      Plot metricPlot = new Plot.Builder()
          .setChartType(Plot.ChartType.LINE)
          .setTitleResourceId("message.plot.solr.collection.total_" + metric + ".title")
          .setDescriptionResourceId("message.plot.solr.collection.total_" + metric + ".description")
          .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
          .setTsquery(metricTsQuery)
          .setScale(Plot.Scale.LOG)
          .build();

      allPlots.add(metricPlot);
    }
    return allPlots;
  }

  /**
   * Returns six plots for one collection, one per handler and metric, with titles keyed by handler
   * and metric.
   */
  public List<Plot> buildSolrCollectionRequestHandlerPlots(String collection) {
    Preconditions.checkNotNull(collection);

    List<Plot> allPlots = Lists.newArrayList(); // [multiple plots for each request_handler]
    for (String requestHandler : SOLR_STATUS_PAGE_REQUEST_HANDLERS) {
      // Creates 1 plot per request handler and metric:
      // 1. Rate per second for request handler, 2. Average time per request per request_handler.

      for (Map.Entry<String, String> metricPair : SOLR_STATUS_PAGE_REQUEST_HANDLER_METRICS.entrySet()) {
        String metric = metricPair.getKey();
        // The formatted fields may hold two series (total and per-replica) or one, depending on
        // the metric entry.
        String metricFields = String.format(metricPair.getValue(), requestHandler);

        // Adds the collection match and SOLR_COLLECTION category to the formatted fields.
        String metricTsQuery = "select " + metricFields +
            " where solrCollectionName = " + collection + " and category=SOLR_COLLECTION and serviceName = $SERVICENAME";

        Plot metricPlot = new Plot.Builder()
            .setChartType(Plot.ChartType.LINE)
            .setTitleResourceId("message.plot.solr.collection.request_handler." + requestHandler + "_" + metric + ".title")
            .setDescriptionResourceId("message.plot.solr.collection.request_handler." + requestHandler + "_" + metric + ".description")
            .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
            .setTsquery(metricTsQuery)
            .build();
        allPlots.add(metricPlot);
      }
    }
    return allPlots;
  }

  /**
   * Returns a single-plot list holding four cache hit-ratio series for the collection; unlike the
   * other collection plots the query has no serviceName clause.
   */
  public List<Plot> buildSolrCollectionCacheHitratioPlots(String collection) {
    Preconditions.checkNotNull(collection);

    List<Plot> allPlots = Lists.newArrayList();
    // Creates 1 plot which contains all the cache stats

    String metricTsQuery = "select " +
        "document_cache_hitratio_across_solr_replicas, " +
        "query_result_cache_cumulative_hitratio_across_solr_replicas, " +
        "filter_cache_hitratio_across_solr_replicas, " +
        "field_value_cache_hitratio_across_solr_replicas " +
        "where solrCollectionName = " + collection + " and category=SOLR_COLLECTION";

    Plot metricPlot = new Plot.Builder()
        .setChartType(Plot.ChartType.LINE)
        .setTitleResourceId("message.plot.solr.collection.cache_hitratios" + ".title")
        .setDescriptionResourceId("message.plot.solr.collection.cache_hitratios" + ".description")
        .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
        .setTsquery(metricTsQuery)
        .build();
    allPlots.add(metricPlot);

    return allPlots;
  }

  /**
   * Service-level form of the request handler plots: six plots scoped to the SERVICE category in
   * $SERVICENAME.
   */
  public List<Plot> buildSolrServicePageRequestHandlerPlots() {
    List<Plot> allPlots = Lists.newArrayList(); // [multiple plots for each request_handler]
    for (String requestHandler : SOLR_STATUS_PAGE_REQUEST_HANDLERS) {
      // Creates 1 plot per request handler and metric:
      // 1. Rate per second for request handler, 2. Average time per request per request_handler.
      for (Map.Entry<String, String> metricPair : SOLR_STATUS_PAGE_REQUEST_HANDLER_METRICS.entrySet()) {
        String metric = metricPair.getKey();
        String metricFields = String.format(metricPair.getValue(), requestHandler);

        String metricTsQuery = "select " + metricFields + " where category = SERVICE and serviceName = $SERVICENAME";
        Plot metricPlot = new Plot.Builder()
            .setChartType(Plot.ChartType.LINE)
            .setTitleResourceId("message.plot.solr.service.request_handler." + requestHandler + "_" + metric + ".title")
            .setDescriptionResourceId("message.plot.solr.service.request_handler." + requestHandler + "_" + metric + ".description")
            .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
            .setTsquery(metricTsQuery)
            .build();

        allPlots.add(metricPlot);
      }
    }
    return allPlots;
  }

  /**
   * Returns two plots, each with the total and per-replica series of one index metric for the
   * service.
   */
  public List<Plot> buildSolrServicePageIndexPlots() {
    List<Plot> allPlots = Lists.newArrayList(); // [multiple plots for each metric]
    for (String metric : SOLR_STATUS_PAGE_INDEX_METRICS) {
      // e.g. "num_docs" gives "select
      // total_num_docs_across_solr_replicas,num_docs_across_solr_replicas where category = SERVICE
      // and serviceName = $SERVICENAME".
      String metricTsQuery = "select total_" + metric + "_across_solr_replicas," + metric + "_across_solr_replicas where category = SERVICE and serviceName = $SERVICENAME";
      Plot metricPlot = new Plot.Builder()
          .setChartType(Plot.ChartType.LINE)
          .setTitleResourceId("message.plot.solr.service.total_" + metric + ".title")
          .setDescriptionResourceId("message.plot.solr.service.total_" + metric + ".description")
          .setOverrideForUnitTestValidation(MonitoringTypes.SOLR_COLLECTION_ENTITY_TYPE)
          .setTsquery(metricTsQuery)
          .build();
      allPlots.add(metricPlot);
    }
    return allPlots;
  }

  /**
   * Picks STACKAREA when the entity type's worst expected cardinality is SMALL or MEDIUM and
   * HISTOGRAM for anything else, so large entity counts are bucketed instead of stacked.
   */
  private Plot.ChartType getReportChartType(TimeSeriesEntityType type) {
    Preconditions.checkNotNull(type);
    if (type.getWorstExpectedCardinality().equals(TimeSeriesEntityType.Cardinality.SMALL) ||
        type.getWorstExpectedCardinality().equals(TimeSeriesEntityType.Cardinality.MEDIUM)) {
      return Plot.ChartType.STACKAREA;
    }
    return Plot.ChartType.HISTOGRAM;
  }

  /**
   * Create HBase plots
   * @param type Entity type
   * @param serviceName HBase Service Name
   * @param tablePlot Whether to build a table plot
   * @param desiredRollup Desired Rollup
   * @param mustUseDesiredRollup Is Desired Rollup Requested By User?
   * @return Returns plot object
   */
  public Plot buildHBaseReportPlot(TimeSeriesEntityType type,
                                   String serviceName,
                                   boolean tablePlot,
                                   LDBTimeSeriesRollup desiredRollup,
                                   boolean mustUseDesiredRollup) {
    // Only namespace and table entity types are accepted; anything else raises
    // IllegalArgumentException.
    Preconditions.checkNotNull(type);
    Preconditions.checkArgument(type.equals(MonitoringTypes.HNAMESPACE_ENTITY_TYPE)
        || type.equals(MonitoringTypes.HTABLE_ENTITY_TYPE));
    Preconditions.checkNotNull(serviceName);

    // tablePlot true keeps TABLE; false lets the entity type's cardinality choose via
    // getReportChartType.
    Plot.ChartType chartType = Plot.ChartType.TABLE;    // Default. Can be overriden by caller.
    if (!tablePlot) {
      chartType = getReportChartType(type);
    }

    String tsquery;
    if (type.equals(MonitoringTypes.HNAMESPACE_ENTITY_TYPE)) {
      // Namespaces use the six namespace report expressions, passed with the service and type to
      // QueryBuilder.
      tsquery = QueryBuilder.buildQueryForTypeAndMetricExpressions(HNAMESPACE_REPORTS_METRICS, serviceName, type);
    } else { // Check for htable type so that we exclude system tables from reports.
      // Tables use the six table report expressions, and system tables are excluded by appending "
      // and systemTable = false" to the generated query.
      tsquery = QueryBuilder.buildQueryForTypeAndMetricExpressions(HTABLE_REPORTS_METRICS, serviceName, type) +
          " and systemTable = false";
    }
    // Built with a plain Plot and setters instead of a builder; no title or description key is
    // set.
    Plot plot = new Plot();
    plot.setChartType(chartType);
    // Facets by each metric expression, and ENTITY_METRIC sets the table layout for the table
    // form.
    plot.setFacetting("metricExpression");    // Use programmatic string instead of message
    plot.setTableLayout(Plot.TableLayout.ENTITY_METRIC);
    plot.setTsquery(tsquery);
    plot.setDesiredRollup(desiredRollup);
    plot.setMustUseDesiredRollup(mustUseDesiredRollup);
    return plot;
  }

  /**
   * Generic report plot: same chart-type choice and layout as buildHBaseReportPlot, with the
   * caller's metric expressions and aggregation target passed to QueryBuilder.
   */
  public Plot buildWorkReportPlot(List<String> metrics,
                                  String serviceName,
                                  TimeSeriesEntityType aggregationTarget,
                                  boolean tablePlot,
                                  LDBTimeSeriesRollup desiredRollup,
                                  boolean mustUseDesiredRollup) {
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(aggregationTarget);

    Plot.ChartType chartType = Plot.ChartType.TABLE;    // Default. Can be overriden by caller.
    if (!tablePlot) {
      chartType = getReportChartType(aggregationTarget);
    }

    Plot plot = new Plot();
    plot.setChartType(chartType);
    plot.setFacetting("metricExpression");    // Use programmatic string instead of message
    plot.setTableLayout(Plot.TableLayout.ENTITY_METRIC);
    plot.setTsquery(QueryBuilder.buildQueryForTypeAndMetricExpressions(metrics, serviceName, aggregationTarget));
    plot.setDesiredRollup(desiredRollup);
    plot.setMustUseDesiredRollup(mustUseDesiredRollup);
    return plot;
  }

  /**
   * Resolves the schema's user-facing read name for a metric enum and adapts it to one subject
   * type. cgroupsBased adds the prefix "cgroup_"; otherwise a subject type that collects
   * descendant process metrics switches to the schema metric named "<name>_with_descendants".
   * cgroups wins when both apply.
   */
  private static String getCgroupsBasedMetricExpression(SubjectType subjectType, MetricEnum metricEnum,
                                                        boolean cgroupsBased, boolean aggregate) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(metricEnum);

    MetricInfo metricInfo = MetricSchema.getCurrentSchema().getMetricInfo(metricEnum);
    String baseMetric = metricInfo.getNameForUserFacingReadPath();

    if (cgroupsBased) {
      baseMetric = "cgroup_" + baseMetric;
    } else if (subjectType.getCollectDescendantProcessMetrics()) {
      // The schema must define a "<name>_with_descendants" metric for every such subject type; its
      // read-path name replaces the base name.
      baseMetric = MetricSchema.getCurrentSchema().getMetricInfoByName(metricInfo.getName() + "_with_descendants").getNameForUserFacingReadPath();
    }

    // With aggregate the name is wrapped with the lower-cased role type plus "s"; e.g. base
    // "x_rate" and role type "ROLEA" give "total_x_rate_across_roleas".
    if (aggregate) {
      return String.format("total_%s_across_%ss", baseMetric,
          subjectType.getAssociatedRoleType().toString().toLowerCase());
    } else {
      return baseMetric;
    }
  }

  /**
   * Same aggregate wrapping as getCgroupsBasedMetricExpression but with no cgroup or descendant
   * substitution.
   */
  private static String getNonCgroupRmanMetricExpression(SubjectType subjectType, MetricInfo metric,
                                                        boolean aggregate) {
    if (aggregate) {
      return String.format("total_%s_across_%ss", metric.getNameForUserFacingReadPath(),
          subjectType.getAssociatedRoleType().toString().toLowerCase());
    } else {
      return metric.getNameForUserFacingReadPath();
    }
  }

  /**
   * Combines the user and system CPU expressions into a percentage of the cluster's cores.
   */
  private static class CpuMetricExpressionBuilder implements MetricExpressionBuilder {
    @Override
    public String getMetricExpression(SubjectType subjectType, boolean factorInCgroups, boolean showPerReplicaMetrics) {
      Preconditions.checkNotNull(subjectType);

      String cpuUserExpression = getCgroupsBasedMetricExpression(subjectType, MetricEnum.TOTAL_CPU_USER,
          factorInCgroups, showPerReplicaMetrics);
      String cpuSystemExpression = getCgroupsBasedMetricExpression(subjectType, MetricEnum.TOTAL_CPU_SYSTEM,
          factorInCgroups, showPerReplicaMetrics);
      // e.g. user and system expressions yielding 6 and 2 with a cluster numCores fact of 16 give
      // (6 + 2) / 16 * 100 = 50.
      return String.format("(%s + %s) / getClusterFact(numCores, 1) * 100", cpuUserExpression, cpuSystemExpression);
    }
  }

  /**
   * Wraps one schema metric; factorInCgroups is never consulted, so its expression is the same
   * with or without cgroups.
   */
  private static class GenericMetricExpressionBuilder implements MetricExpressionBuilder {
    private final MetricInfo metric;

    /**
     * Resolves the enum against the current schema when constructed, so each call site gets the
     * schema in effect at that moment.
     */
    public GenericMetricExpressionBuilder(MetricEnum metric) {
      this.metric = MetricSchema.getCurrentSchema().getMetricInfo(metric);
    }

    @Override
    public String getMetricExpression(SubjectType subjectType, boolean factorInCgroups, boolean showPerReplicaMetrics) {
      Preconditions.checkNotNull(subjectType);
      return getNonCgroupRmanMetricExpression(subjectType, metric, showPerReplicaMetrics);
    }
  }

  /**
   * Builds the select list with one expression per subject type; an empty list fails with
   * IllegalArgumentException. No trailing space is added, so the where clause appended after it
   * must bring its own leading space.
   */
  private String getRmanSelectClause(MetricExpressionBuilder expressionBuilder, List<SubjectType> subjectTypes,
                                     boolean factorInCgroups, boolean showPerReplicaMetrics, boolean showLastValue) {
    Preconditions.checkNotNull(expressionBuilder);
    Preconditions.checkNotNull(subjectTypes);
    Preconditions.checkArgument(subjectTypes.size() > 0);

    StringBuilder builder = new StringBuilder("select ");
    // Without per-replica metrics only subjectTypes.get(0) is used; for RMAN_WORKER_SUBJECT_TYPES
    // that is the worker role of the first enum constant, DATANODE_SUBJECT_TYPE.
    if (!showPerReplicaMetrics) {
      if (showLastValue) {
        builder.append("last(");
      }
      builder.append(expressionBuilder.getMetricExpression(subjectTypes.get(0), factorInCgroups, showPerReplicaMetrics));
      if (showLastValue) {
        builder.append(")");
      }
      return builder.toString();
    }
    // e.g. three subject types with showLastValue true give "select last(e1), last(e2), last(e3)".
    for (int i = 0; i < subjectTypes.size(); i++) {
      if (showLastValue) {
        builder.append("last(");
      }
      builder.append(expressionBuilder.getMetricExpression(subjectTypes.get(i), factorInCgroups,
          showPerReplicaMetrics));
      if (showLastValue) {
        builder.append(")");
      }
      // The separator is skipped after the last item so the list does not end in a comma.
      if (i != subjectTypes.size() - 1) {
        builder.append(", ");
      }
    }
    return builder.toString();
  }

  /**
   * Pairs each service subject type with its worker role and master roles. The constructor checks
   * that the service is a service subject type and each role a role subject type, so a wrong
   * constant fails when the enum is initialized. Declaration order fixes the order of
   * RMAN_WORKER_SUBJECT_TYPES.
   */
  public enum ResourceManagementServiceInfo {
    HDFS(MonitoringTypes.HDFS_SUBJECT_TYPE, MonitoringTypes.DATANODE_SUBJECT_TYPE,
        ImmutableList.of(MonitoringTypes.NAMENODE_SUBJECT_TYPE, MonitoringTypes.SECONDARYNAMENODE_SUBJECT_TYPE,
        MonitoringTypes.JOURNALNODE_SUBJECT_TYPE)),
    HBASE(MonitoringTypes.HBASE_SUBJECT_TYPE, MonitoringTypes.REGIONSERVER_SUBJECT_TYPE,
        ImmutableList.of(MonitoringTypes.MASTER_SUBJECT_TYPE)),
    MAPREDUCE(MonitoringTypes.MAPREDUCE_SUBJECT_TYPE, MonitoringTypes.TASKTRACKER_SUBJECT_TYPE,
        ImmutableList.of(MonitoringTypes.JOBTRACKER_SUBJECT_TYPE)),
    YARN(MonitoringTypes.YARN_SUBJECT_TYPE, MonitoringTypes.NODEMANAGER_SUBJECT_TYPE,
        ImmutableList.of(MonitoringTypes.JOBHISTORY_SUBJECT_TYPE, MonitoringTypes.RESOURCEMANAGER_SUBJECT_TYPE)),
    IMPALA(MonitoringTypes.IMPALA_SUBJECT_TYPE, MonitoringTypes.IMPALAD_SUBJECT_TYPE,
        ImmutableList.of(MonitoringTypes.STATESTORE_SUBJECT_TYPE)),
    /**
     * The last constant has no master roles; an empty list passes the constructor's checks.
     */
    SOLR(MonitoringTypes.SOLR_SUBJECT_TYPE, MonitoringTypes.SOLR_SERVER_SUBJECT_TYPE, ImmutableList.<SubjectType>of());


    /**
     * Read by getTablePlot to supply the service type for the table where clause.
     */
    private final SubjectType serviceType;
    /**
     * Collected by the static block into RMAN_WORKER_SUBJECT_TYPES.
     */
    private final SubjectType workerRole;
    private final ImmutableList<SubjectType> masterRoles;

    /**
     * Null or wrongly-kinded arguments throw during class initialization of the enum, which makes
     * every constant unusable.
     */
    ResourceManagementServiceInfo(SubjectType serviceType, SubjectType workerRole, ImmutableList<SubjectType> masterRoles) {
      Preconditions.checkNotNull(serviceType);
      Preconditions.checkArgument(serviceType.isServiceSubjectType());
      Preconditions.checkNotNull(workerRole);
      Preconditions.checkArgument(workerRole.isRoleSubjectType());
      Preconditions.checkNotNull(masterRoles);
      for (SubjectType masterRole : masterRoles) {
        Preconditions.checkArgument(masterRole.isRoleSubjectType());
      }
      this.serviceType = serviceType;
      this.workerRole = workerRole;
      this.masterRoles = masterRoles;
    }
  }

  /**
   * Chooses the scope of RMAN where clauses: all services, one service matched by name pattern, or
   * one service type for tables.
   */
  enum RmanViewType {
    ACROSS_SERVICES,
    SINGLE_SERVICE,
    SINGLE_SERVICE_TABLE;

    /**
     * e.g. SINGLE_SERVICE gives "where category = SERVICE and clusterId = $CLUSTERID  AND
     * serviceName RLIKE $SERVICE_NAME_PATTERN"; ACROSS_SERVICES ends after $CLUSTERID with a
     * trailing space.
     */
    public String getServiceWhereClause(String serviceType) {
      return "where category = SERVICE and clusterId = $CLUSTERID " + getViewTypeSpecificClause(serviceType);
    }

    /**
     * Starts with a space so it can follow a select list directly; e.g. role types A and B give "
     * where category = ROLE and clusterId = $CLUSTERID and (roleType = a or roleType = b) " plus
     * the view-specific clause. An empty list fails with IllegalArgumentException.
     */
    public String getRolesWhereClause(List<SubjectType> roleTypes, String serviceType) {
      Preconditions.checkNotNull(roleTypes);
      Preconditions.checkArgument(roleTypes.size() > 0);

      StringBuilder builder = new StringBuilder(" where category = ROLE and clusterId = $CLUSTERID and (");
      List<String> rolePartialQueries = Lists.newArrayList();
      for (SubjectType roleType : roleTypes) {
        rolePartialQueries.add("roleType = " + roleType.getAssociatedRoleType().toLowerCase());
      }
      builder.append(Joiner.on(" or ").join(rolePartialQueries));
      builder.append(") ");
      builder.append(getViewTypeSpecificClause(serviceType));
      return builder.toString();
    }

    /**
     * serviceType is read only for SINGLE_SERVICE_TABLE; getTablePlot is the one caller here that
     * passes a real service type, and the other builders pass null.
     */
    private String getViewTypeSpecificClause(String serviceType) {
      if (this.equals(SINGLE_SERVICE)) {
        return " AND serviceName RLIKE $SERVICE_NAME_PATTERN";
      } else if (this.equals(ACROSS_SERVICES)) {
        return "";    // All the service types.
      } else if (this.equals(SINGLE_SERVICE_TABLE)) {
        return " AND serviceType = " + serviceType;
      } else {
        throw new UnsupportedOperationException("Unknown view type: " + name());
      }
    }
  }

  /**
   * Named values for the showPerReplicaMetrics and showLastValue arguments: status plots use
   * aggregates over all points, role plots plain metrics and the last point.
   */
  private final boolean STATUS_PLOTS_USE_AGGREGATES = true;
  private final boolean STATUS_PLOTS_WANT_ALL_POINTS = false;
  private static final boolean ROLES_PLOT_DONT_USE_AGGREGATES = false;
  private static final boolean ROLES_PLOTS_WANT_LAST_POINT = true;

  /**
   * Service-level CPU plot for RMAN.
   */
  public Plot getRmanServiceLevelCpuPlot(final boolean cgroupVersion,
      final RmanViewType viewType) {
    // Service-level CPU as a stacked percentage, one aggregated series per worker role type,
    // scoped by the view type's service where clause.
    Preconditions.checkNotNull(viewType);

    // Aggregated expressions over all six worker role types, with cgroup metrics when
    // cgroupVersion is true and the full series rather than last().
    final String selectClause = getRmanSelectClause(new CpuMetricExpressionBuilder(),
                RMAN_WORKER_SUBJECT_TYPES, cgroupVersion, /* aggregate = */true,
                /* onlyLast = */ false);
    // The explicit space separates the select list from the where clause, which has no leading
    // space.
    return new Plot.Builder()
        .setTsquery(selectClause + " " + viewType.getServiceWhereClause(null))
        .setTitleResourceId("message.plot.rman.total.cpu")
        .setUnitOverride("percent")
        .setChartType(Plot.ChartType.STACKAREA).setYmin(0.0).setYmax(100.0)
        .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("HDFS"))
        .build();
  }

  /**
   * Service-level plot for RMAN.
   */
  public Plot getRmanServiceLevelPlot(final boolean cgroupVersion,
      final MetricEnum metricEnum,
      final RmanViewType viewType) {
    // Same shape as getRmanServiceLevelCpuPlot for an arbitrary metric, without a percent unit or
    // fixed axis.
    Preconditions.checkNotNull(metricEnum);
    Preconditions.checkNotNull(viewType);

    final String selectClause = getRmanSelectClause(new GenericMetricExpressionBuilder(metricEnum),
        RMAN_WORKER_SUBJECT_TYPES, cgroupVersion, /* aggregate = */true, /* onlyLast = */ false);
    // The metric's schema name forms the title key, e.g. "message.plot.rman.total.<name>".
    final MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfo(metricEnum);
    return new Plot.Builder()
        .setTsquery(selectClause + " " + viewType.getServiceWhereClause(null))
        .setTitleResourceId("message.plot.rman.total." + mInfo.getName())
        .setChartType(Plot.ChartType.STACKAREA)
        .build();
  }

  /**
   * Network IO for RMAN.
   */
  public Plot getRmanStatusNetworkPlot() {
    // Cluster-level receive and transmit byte totals, stacked.
    return new Plot.Builder()
        .setTsquery("select total_bytes_receive_rate_across_network_interfaces, "
            + "total_bytes_transmit_rate_across_network_interfaces where "
            + "category = CLUSTER and clusterId = $CLUSTERID")
        .setTitleResourceId("message.plot.rman.total.network_io")
        .setChartType(Plot.ChartType.STACKAREA)
        .build();
  }

  /**
   * Compute the role-level (e.g. NM, CGROUP) distribution per plot.
   */
  public Plot.Builder getRmanRoleLevelCpuPlotBuilder(final boolean cgroupVersion, final RmanViewType viewType) {
    // Per-role distribution of the latest CPU percentage, returned as a builder.
    Preconditions.checkNotNull(viewType);

    final String tsquery;
    // With cgroups one query covers all worker role types, since getCgroupsBasedMetricExpression
    // never substitutes descendant metrics in that case.
    if (cgroupVersion) {
      final String selectClause = getRmanSelectClause(new CpuMetricExpressionBuilder(),
              RMAN_WORKER_SUBJECT_TYPES, cgroupVersion, /* aggregate = */false, /* onlyLast = */ true);
      tsquery = selectClause + viewType.getRolesWhereClause(RMAN_WORKER_SUBJECT_TYPES, null);

    } else {
      // Without cgroups the roles are split into two queries joined by "; " so each set selects
      // its own metric names; both sub-lists must be non-empty, or getRmanSelectClause throws
      // IllegalArgumentException.
      final String withoutDescendantsSelect = getRmanSelectClause(new CpuMetricExpressionBuilder(),
              RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS, cgroupVersion, /* aggregate = */false, /* onlyLast = */ true);
      final String withDescendantsSelect = getRmanSelectClause(new CpuMetricExpressionBuilder(),
              RMAN_SUBJECT_TYPES_WITH_DESCENDANTS, cgroupVersion, /* aggregate = */false, /* onlyLast = */ true);
      tsquery = withoutDescendantsSelect + viewType.getRolesWhereClause(RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS, null) + "; " +
                withDescendantsSelect + viewType.getRolesWhereClause(RMAN_SUBJECT_TYPES_WITH_DESCENDANTS, null);
    }

    return new Plot.Builder()
        .setTsquery(tsquery)
        .setTitleResourceId("message.plot.rman.distribution.cpu")
        .setUnitOverride("percent")
        .setYmin(0.0)
        .setYmax(100.0);
  }

  /**
   * Builds the memory RSS distribution measurement.
   */
  public Plot.Builder getRmanRoleLevelMemoryPlotBuilder(final RmanViewType viewType) {
    // Latest RSS per role, split into the two descendant groups and joined with "; " like the
    // non-cgroup CPU query.
    Preconditions.checkNotNull(viewType);

    final String withoutDescendantsSelect = getRmanSelectClause(new GenericMetricExpressionBuilder(MetricEnum.MEM_RSS),
        RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS, /* withCgroups = */false, /* aggregate = */false, /* onlyLast = */ true);
    final String withDescendantsSelect = getRmanSelectClause(new GenericMetricExpressionBuilder(MetricEnum.MEM_RSS),
        RMAN_SUBJECT_TYPES_WITH_DESCENDANTS, /* withCgroups = */false, /* aggregate = */false, /* onlyLast = */ true);
    final String tsquery = withoutDescendantsSelect + viewType.getRolesWhereClause(RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS, null) + "; " +
                           withDescendantsSelect + viewType.getRolesWhereClause(RMAN_SUBJECT_TYPES_WITH_DESCENDANTS, null);

    return new Plot.Builder()
        .setTsquery(tsquery)
        .setTitleResourceId("message.plot.rman.distribution.mem_rss");
  }

  /**
   * Compute the role-level (e.g. NM, CGROUP) distribution per plot with an arbitrary
   * metric.
   */
  public Plot.Builder getRmanRoleLevelPlotBuilder(final MetricEnum metricEnum,
      final RmanViewType viewType) {
    // Latest value of an arbitrary metric for every worker role, without descendant or cgroup
    // substitution.
    Preconditions.checkNotNull(viewType);
    Preconditions.checkNotNull(metricEnum);
    final MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfo(metricEnum);

    // Selects the read-path name while the title key below uses the plain schema name.
    final String selectClause = "select last(" + mInfo.getNameForUserFacingReadPath() + ")";

    return new Plot.Builder()
        .setTsquery(selectClause + viewType.getRolesWhereClause(RMAN_WORKER_SUBJECT_TYPES, null))
        .setTitleResourceId("message.plot.rman.distribution." + mInfo.getName());
  }

  /**
   * The network IO per node distribution.
   */
  public Plot.Builder getRmanHostsNetworkPlotBuilder() {
    // Latest receive and transmit totals per host in the cluster.
    return new Plot.Builder()
        .setTsquery("select last(total_bytes_receive_rate_across_network_interfaces), "
                  + "last(total_bytes_transmit_rate_across_network_interfaces) "
                  + "where category = HOST and clusterId = $CLUSTERID")
                  .setTitleResourceId("message.plot.rman.total.network_io");
  }

  /**
   * Aggregate CPU and memory statistics for the cluster.
   */
  public Plot getRmanSummaryPlot() {
    // Cluster totals of CPU, cores and memory; the unit override carries the
    // NOT_RENDERED_AS_A_CHART text and the title is literal text rather than a resource key.
    return new Plot.Builder()
        .setTsquery("select total_cpu_user_rate_across_hosts + total_cpu_system_rate_across_hosts, "
            + "total_cores_across_hosts, total_physical_memory_used_across_hosts, "
            + "total_physical_memory_total_across_hosts "
            + "where category = CLUSTER and clusterId = $CLUSTERID")
        .setTitle("Aggregate Statistics For Cluster")
        .setUnitOverride("not rendered as a chart")
        .build();
  }

  /**
   * Helper method for building RMAN tabular plots.
   */
  private Plot getTablePlot(final ResourceManagementServiceInfo serviceInfo,
      final boolean cgroupVersion,
      final MetricExpressionBuilder builder) {
    // Builds the latest aggregated value per worker role type for one service type, using the
    // SINGLE_SERVICE_TABLE clause.
    Preconditions.checkNotNull(serviceInfo);

    // Passes true for both per-replica and last-value, so every worker role type contributes a
    // last(total_..._across_...) column.
    final String selectQuery = getRmanSelectClause(builder, RMAN_WORKER_SUBJECT_TYPES,
        cgroupVersion, /* aggregate = */true, /* onlyLast = */ true);

    // The service type comes from the enum's service subject type and is the only non-null
    // serviceType passed to the view clause.
    final String query = selectQuery + RmanViewType.SINGLE_SERVICE_TABLE.getServiceWhereClause(
        serviceInfo.serviceType.getAssociatedServiceType());

    return new Plot.Builder()
        .setTsquery(query)
        .setTitle("Resource Manager Table")
        .build();
  }

  /**
   * CPU utilization table plot.
   */
  public Plot getRmanCpuTablePlot(final ResourceManagementServiceInfo serviceInfo, final boolean cgroupVersion) {
    // CPU form of the RMAN table plot.
    return getTablePlot(serviceInfo, cgroupVersion, new CpuMetricExpressionBuilder());
  }

  /**
   * Memory utilization table plot.
   */
  public Plot getRmanMemoryTablePlot(final ResourceManagementServiceInfo serviceInfo, final boolean cgroupVersion) {
    // Memory form of the RMAN table plot, using MEM_RSS.
    Preconditions.checkNotNull(serviceInfo);

    return getTablePlot(serviceInfo, cgroupVersion, new GenericMetricExpressionBuilder(MetricEnum.MEM_RSS));
  }

  /**
   * Collects the service status page charts in a fixed order: 8 plots, or 10 when the release gate
   * below passes.
   */
  public List<Plot> buildImpalaStatusPagePlots(Release version) {
    final ImmutableList.Builder<Plot> plots = ImmutableList.builder();

    // Passes the already translated text from I18n.t as the title override argument.
    plots.add(getSimplePlot("total_num_queries_rate_across_impalads", MonitoringTypes.IMPALA_SUBJECT_TYPE, I18n.t("message.plot.total_num_queries_rate_across_impalads.title")));
    // A null version skips the two release-gated plots instead of failing.
    if (version != null && version.atLeast(CdhReleases.CDH5_7_0)) {
      plots.add(
          getSimplePlot("impala_num_fragments_in_flight_across_impalads", MonitoringTypes.IMPALA_SUBJECT_TYPE, I18n.t("message.plot.impala_num_fragments_in_flight_across_impalads.title")),
          getSimplePlot("total_impala_num_queries_registered_across_impalads", MonitoringTypes.IMPALA_SUBJECT_TYPE, I18n.t("message.plot.total_impala_num_queries_registered_across_impalads.title"))
      );
    }
    // Health, scary events for the service and two master role types, two per-daemon rate totals
    // and IMPALA_QUERY_DURATION, appended in this order.
    plots.add(
            getEntityHealthPlotBuilder(MonitoringTypes.IMPALA_SUBJECT_TYPE).build(),
            getScaryEventsPlot(MonitoringTypes.IMPALA_SUBJECT_TYPE),
            getScaryEventsPlotForRoleType(MonitoringTypes.STATESTORE_SUBJECT_TYPE),
            getScaryEventsPlotForRoleType(MonitoringTypes.CATALOGSERVER_SUBJECT_TYPE),
            getSimplePlot("alerts_rate_across_impalads", MonitoringTypes.IMPALA_SUBJECT_TYPE),
            getSimplePlot("events_critical_rate_across_impalads", MonitoringTypes.IMPALA_SUBJECT_TYPE),
            IMPALA_QUERY_DURATION
    );

    return plots.build();
  }

  /**
   * Returns 3 plots for an older or null release, 4 at the first gate and 7 at the second.
   */
  public List<Plot> buildImpaladStatusPagePlots(Release version) {
    final ImmutableList.Builder<Plot> plots = ImmutableList.builder();

    plots.add(getSimplePlot("num_queries_rate", MonitoringTypes.IMPALAD_SUBJECT_TYPE));

    plots.add(getSimplePlot("num_fragments_rate", MonitoringTypes.IMPALAD_SUBJECT_TYPE));
    plots.add(getSimplePlot("assignments_rate", MonitoringTypes.IMPALAD_SUBJECT_TYPE));

    // Both release checks are independent; a release passing the second also passes the first, so
    // it gets the heap plot and the three GC plots.
    if (version != null && version.atLeast(CdhReleases.CDH5_7_0)) {
      plots.add(getJavaHeapMemoryPlot("impala_jvm_heap_max_usage_bytes",
          "impala_jvm_heap_current_usage_bytes"));
    }
    // Appends the three plots of getImpaladGcPlots.
    if (version != null && version.atLeast(CdhReleases.CDH6_1_0)) {
      plots.addAll(getImpaladGcPlots());
    }
    return plots.build();
  }

  /**
   * Three simple per-daemon plots: GC time rate, GC rate and pause time rate.
   */
  public List<Plot> getImpaladGcPlots() {
    final ImmutableList.Builder<Plot> plots = ImmutableList.builder();

    plots.add(getSimplePlot("impala_jvm_gc_time_rate",
        MonitoringTypes.IMPALAD_SUBJECT_TYPE));

    plots.add(getSimplePlot("impala_jvm_gc_rate",
        MonitoringTypes.IMPALAD_SUBJECT_TYPE));

    plots.add(getSimplePlot("impala_jvm_pause_time_rate",
        MonitoringTypes.IMPALAD_SUBJECT_TYPE));

    return plots.build();
  }

  /**
   * e.g. attribute "planning_wait_time" gives "select planning_wait_time from IMPALA_QUERIES where
   * serviceName=$SERVICENAME" with title key "impala.analysis.planning_wait_time.name", as a
   * scatter chart.
   */
  public Plot.Builder createImpalaBestPracticePlotBuilder(String attribute) {
    Preconditions.checkNotNull(attribute);
    return new Plot.Builder()
        .setTsquery(String.format("select %s from IMPALA_QUERIES where serviceName=$SERVICENAME", attribute))
        .setTitleResourceId(String.format("impala.analysis.%s.name", attribute))
        .setDescriptionResourceId(String.format("message.plot.impala_best_practices.%s.description", attribute))
        .setChartType(Plot.ChartType.SCATTER);
  }
  /**
   * Same builder with the y-axis fixed to 0-105, leaving room above 100 for percentage attributes.
   */
  public Plot.Builder createImpalaBestPracticePercentagePlotBuilder(String attribute) {
     return createImpalaBestPracticePlotBuilder(attribute)
         .setYmin(0d)
         .setYmax(105d);
  }

  /** Durations of Impala queries with missing or corrupt stats. */
  public Plot.Builder IMPALA_BEST_PRACTICE_STATS= new Plot.Builder()
      .setTsquery("select query_duration from IMPALA_QUERIES where serviceName=$SERVICENAME " +
          "and (stats_missing=true or stats_corrupt=true)")
      .setTitleResourceId("impala.analysis.stats_problems.name")
      .setDescriptionResourceId("message.plot.impala_best_practices.stats_problems.description")
      .setChartType(Plot.ChartType.SCATTER);

  /**
   * These builders run during construction through createImpalaBestPracticePlotBuilder, which
   * reads only its argument; attributes ending in _percentage use the 0-105 variant.
   */
  public Plot.Builder IMPALA_BEST_PRACTICE_SMALL_FILES = createImpalaBestPracticePlotBuilder("hdfs_average_scan_range");

  public Plot.Builder IMPALA_BEST_PRACTICE_REMOTE_READ = createImpalaBestPracticePlotBuilder("hdfs_bytes_read_remote");

  public Plot.Builder IMPALA_BEST_PRACTICE_REMOTE_READ_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("hdfs_bytes_read_remote_percentage");

  public Plot.Builder IMPALA_BEST_PRACTICE_SHORT_CIRCUIT_READ = createImpalaBestPracticePlotBuilder("hdfs_bytes_read_short_circuit");

  public Plot.Builder IMPALA_BEST_PRACTICE_SHORT_CIRCUIT_READ_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("hdfs_bytes_read_short_circuit_percentage");

  public Plot.Builder IMPALA_BEST_PRACTICE_CLIENT_FETCH_WAIT_TIME = createImpalaBestPracticePlotBuilder("client_fetch_wait_time");

  public Plot.Builder IMPALA_BEST_PRACTICE_CLIENT_FETCH_WAIT_TIME_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("client_fetch_wait_time_percentage");

  public Plot.Builder IMPALA_BEST_PRACTICE_PLANNING_WAIT_TIME = createImpalaBestPracticePlotBuilder("planning_wait_time");

  public Plot.Builder IMPALA_BEST_PRACTICE_PLANNING_WAIT_TIME_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("planning_wait_time_percentage");

  public Plot.Builder IMPALA_BEST_PRACTICE_RESOURCE_RESERVATION_WAIT_TIME = createImpalaBestPracticePlotBuilder("resources_reserved_wait_time");

  public Plot.Builder IMPALA_BEST_PRACTICE_RESOURCE_RESERVATION_WAIT_TIME_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("resources_reserved_wait_time_percentage");

  public Plot.Builder IMPALA_BEST_PRACTICE_STORAGE_WAIT_TIME = createImpalaBestPracticePlotBuilder("thread_storage_wait_time");

  public Plot.Builder IMPALA_BEST_PRACTICE_STORAGE_WAIT_TIME_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("thread_storage_wait_time_percentage");

  public Plot.Builder IMPALA_BEST_PRACTICE_NETWORK_WAIT_TIME = createImpalaBestPracticePlotBuilder("thread_network_send_wait_time");

  public Plot.Builder IMPALA_BEST_PRACTICE_NETWORK_WAIT_TIME_PERCENTAGE = createImpalaBestPracticePercentagePlotBuilder("thread_network_send_wait_time_percentage");

  /**
   * HDFS cache usage for the datanode.
   */
  public Plot DATANODE_CACHE_USAGE =  new Plot.Builder()
      .setTsquery("select cache_used, cache_capacity where entityName=$ROLENAME")
      .setTitleResourceId("message.plot.cache_usage.title")
      .setDescriptionResourceId("message.plot.cache_usage.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setMetricDetails(ImmutableList.of(
          new Plot.MetricDetail.Builder()
              .setMetricName("cache_capacity")
              .setChartType(Plot.ChartType.LINE)
              .build()
      ))
      .build();

  /**
   * HDFS cache usage for pools; the cache capacity is drawn as a line.
   */
  public Plot.Builder HDFS_CACHE_POOL_USAGE = new Plot.Builder()
      .setTsquery("select total_cache_used_across_hdfs_cache_directives where "
          + getAllEntitiesWithinServiceFilter(MonitoringTypes.HDFS_CACHE_POOL_ENTITY_TYPE)
          + "; select total_cache_capacity_across_datanodes where "
          + getAllEntitiesWithinServiceFilter(MonitoringTypes.HDFS_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hdfs.pool_usage.title")
      .setDescriptionResourceId("message.plot.hdfs.pool_usage.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setMetricDetails(ImmutableList.of(
          new Plot.MetricDetail.Builder()
              .setMetricName("total_cache_capacity_across_datanodes")
              .setChartType(Plot.ChartType.LINE)
              .build()
      ));

  /**
   * greatest(..., 0) clamps each pool's shortfall at zero, so a pool using more than it needs
   * plots 0 instead of a negative value; e.g. needed 10 and used 12 gives 0.
   */
  public Plot.Builder HDFS_CACHE_POOL_NEEDED_MINUS_USED = new Plot.Builder()
      .setTsquery("select greatest(total_cache_needed_across_hdfs_cache_directives - "
          + "total_cache_used_across_hdfs_cache_directives, 0) where "
          + getAllEntitiesWithinServiceFilter(MonitoringTypes.HDFS_CACHE_POOL_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hdfs.pool_needed_minus_used.title")
      .setDescriptionResourceId("message.plot.hdfs.pool_needed_minus_used.description")
      .setChartType(Plot.ChartType.STACKAREA)
      .setFacetting("metricExpression");

  /**
   * HDFS cache per-directive usage.
   */
  public Plot.Builder HDFS_CACHE_DIRECTIVE_USAGE = new Plot.Builder()
      .setTsquery("select last(cache_used) where "
          + getAllEntitiesWithinServiceFilter(MonitoringTypes.HDFS_CACHE_DIRECTIVE_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hdfs.directive_usage.title")
      .setDescriptionResourceId("message.plot.hdfs.directive_usage.description")
      .setChartType(Plot.ChartType.HISTOGRAM);

  /**
   * HDFS cache per-directive needed minus used.
   */
  public Plot.Builder HDFS_CACHE_DIRECTIVE_NEEDED_MINUS_USED = new Plot.Builder()
      .setTsquery("select last(greatest(cache_needed - "
          + "cache_used, 0)) where "
          + getAllEntitiesWithinServiceFilter(MonitoringTypes.HDFS_CACHE_DIRECTIVE_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hdfs.directive_needed_minus_used.title")
      .setDescriptionResourceId("message.plot.hdfs.directive_needed_minus_used.description")
      .setChartType(Plot.ChartType.HISTOGRAM)
      .setFacetting("metricExpression");

// CHECKSTYLE:ON


  public Plot.Builder HDFS_DATANODE_CACHE_USED = new Plot.Builder()
      .setTsquery(
          "select last(cache_used) where " +
              getAllEntitiesWithinServiceFilter(MonitoringTypes.DATANODE_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hdfs.datanode_cache_usage.title")
      .setDescriptionResourceId("message.plot.hdfs.datanode_cache_usage.description")
      .setChartType(Plot.ChartType.HISTOGRAM)
      .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("DATANODE"));

  /**
   * Table filter within the service plus " and systemTable = false"; used by the table-level
   * builders so system tables never appear.
   */
  public String getAllNonSystemTables() {
    return getAllEntitiesWithinServiceFilter(MonitoringTypes.HTABLE_ENTITY_TYPE) + " and systemTable = false";
  }

  /**
   * Produces "serviceName = $SERVICENAME and category = <category>" without a leading where, so
   * callers write "where " before it.
   */
  public String getAllEntitiesWithinServiceFilter(TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(entityType);
    return "serviceName = $SERVICENAME and category = " + entityType.getCategory();
  }

  /**
   * Role-scoped counterpart of getAllEntitiesWithinServiceFilter, also without a leading where.
   */
  public String getAllEntitiesWithinRoleFilter(TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(entityType);
    return "roleName = $ROLENAME and category = " + entityType.getCategory();
  }

  /**
   * Five health-state rates scaled by 100 to percent and stacked; getEntityFilter decides the
   * scope, so an unsupported subject type throws.
   */
  public Plot.Builder getEntityHealthPlotBuilder(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    String entityFilter = getEntityFilter(subjectType);
    // Each MetricDetail names the expression text exactly as written before its alias
    // ("health_good_rate * 100" and so on), and assigns the colour for that state: good,
    // concerning, bad, disabled and unknown in that order.
    return new Plot.Builder()
        .setTsquery(
            "select " +
                "health_good_rate * 100 as \"good health\", " +
                "health_concerning_rate * 100 as \"concerning health\", " +
                "health_bad_rate * 100 as \"bad health\", " +
                "health_disabled_rate * 100 as \"disabled health\", " +
                "health_unknown_rate * 100 as \"unknown health\" " +
                entityFilter)
        .setTitleResourceId("message.plot.entity_health.title")
        .setDescriptionResourceId("message.plot.entity_health.description")
        .setChartType(Plot.ChartType.STACKAREA)
        .setUnitOverride("percent")
        .setMetricDetails(
            ImmutableList.of(
                new Plot.MetricDetail.Builder()
                    .setMetricName("health_good_rate * 100")
                    .setColors(ImmutableList.of("#008000"))
                    .build(),
                new Plot.MetricDetail.Builder()
                    .setMetricName("health_concerning_rate * 100")
                    .setColors(ImmutableList.of("#996600"))
                    .build(),
                new Plot.MetricDetail.Builder()
                    .setMetricName("health_bad_rate * 100")
                    .setColors(ImmutableList.of("#FF0000"))
                    .build(),
                new Plot.MetricDetail.Builder()
                    .setMetricName("health_disabled_rate * 100")
                    .setColors(ImmutableList.of("#808080"))
                    .build(),
                new Plot.MetricDetail.Builder()
                    .setMetricName("health_unknown_rate * 100")
                    .setColors(ImmutableList.of("#800080"))
                    .build()
            ));
  }

  /**
   * Returns whether the given metric of the subject type is plotted as an
   * integral rather than as a plain rate.
   */
  public boolean forceLowThroughput(SubjectType subjectType,
      String metricName) {
    // Decides, per subject type, whether a metric should be plotted through integral(); only the
    // datanode subject and the two Hive subject types have lists, and any other subject type
    // returns false.
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(metricName);

    if (subjectType.equals(MonitoringTypes.DATANODE_SUBJECT_TYPE)) {
      // Exact, case-sensitive name match; a metric missing from this set is plotted as a plain
      // rate.
      return ImmutableSet.of(
          "blocks_removed_rate",
          "blocks_verified_rate",
          "block_verification_failures_rate",
          "num_blocks_failed_to_cache_rate",
          "num_blocks_failed_to_uncache_rate",
          "rpc_authentication_failures_rate",
          "rpc_authorization_failures_rate",
          "unexpected_exits_rate",
          "jvm_gc_time_ms_rate",
          "jvm_gc_rate",
          "pause_time_rate",
          "pauses_rate",
          "hdfs_jvm_pause_time_rate",
          "hdfs_jvm_gc_time_ms_rate",
          "hdfs_jvm_pauses_info_threshold_rate",
          "hdfs_jvm_pauses_warn_threshold_rate"
      ).contains(metricName);
    } else if (subjectType.equals(MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE)
        || subjectType.equals(MonitoringTypes.HIVESERVER2_SUBJECT_TYPE)) {
      // Hive metastore and HiveServer2 share one entry.
      return ImmutableSet.of(
          "hive_jvm_pause_time_rate").contains(metricName);
    }

    return false;
  }

  /**
   * Sums the latest counts of five thread states per datanode across the cluster into a histogram;
   * the terminated-thread count used in JAVA_THREADS is not part of this sum.
   */
  public Plot.Builder buildHdfsDataNodeThreadCountPlot() {
    SubjectType subjectType = MonitoringTypes.DATANODE_SUBJECT_TYPE;
    // The role-type filter is built from the datanode subject and scoped by $CLUSTERID, so every
    // datanode of the cluster contributes one value.
    String tsQuery = String.format(
        "select " +
            "last(%s) + " +
            "last(%s) + " +
            "last(%s) + " +
            "last(%s) + " +
            "last(%s) " +
            getFilterForHdfsRoleType(subjectType),
        "jvm_blocked_threads",
        "jvm_new_threads",
        "jvm_runnable_threads",
        "jvm_timed_waiting_threads",
        "jvm_waiting_threads");

    return new Plot.Builder()
        .setTsquery(tsQuery)
        .setTitleResourceId("message.plot.hdfs.dns_thread_count.title")
        .setDescriptionResourceId("message.plot.hdfs.dns_thread_count.description")
        .setChartType(Plot.ChartType.HISTOGRAM);
  }

  /**
   * Appends "_across_datanodes" to the metric and scopes it with getEntityFilter, so the subject
   * must be a host, role or service subject type.
   */
  public Plot.Builder buildAggregateLineFromDataNodeMetric(String metricName,
      SubjectType subjectType) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subjectType);

    String extendedMetricName = String.format("%s_across_datanodes", metricName);

    return new Plot.Builder()
        .setTsquery("select " + extendedMetricName + " " + getEntityFilter(subjectType))
        .setTitleResourceId("message.plot.hdfs.xdns_" + metricName + ".title")
        .setDescriptionResourceId("message.plot.hdfs.xdns_" + metricName + ".description")
        .setChartType(Plot.ChartType.LINE);
  }

  /**
   * Per-datanode histogram of a 300-point moving average's latest value, with integral() added for
   * metrics that forceLowThroughput lists.
   */
  public Plot.Builder buildDataNodeBasedPlot(String metricName) {
    Preconditions.checkNotNull(metricName);
    SubjectType subjectType = MonitoringTypes.DATANODE_SUBJECT_TYPE;

    String extendedMetricName = forceLowThroughput(subjectType,
        metricName) ? String.format("integral(%s)", metricName) : metricName;

    // e.g. "pauses_rate" gives "select last(moving_avg(integral(pauses_rate), 300)) where
    // category=ROLE and clusterId=$CLUSTERID and roleType=<type>".
    String tsQuery = String.format(
        "select last(moving_avg(%s, 300)) %s",
        extendedMetricName, getFilterForHdfsRoleType(subjectType));
    return new Plot.Builder()
        .setTsquery(tsQuery)
        .setTitleResourceId("message.plot.hdfs.dns_" + metricName + ".title")
        .setDescriptionResourceId("message.plot.hdfs.dns_" + metricName + ".description")
        .setChartType(Plot.ChartType.HISTOGRAM);
  }

  /**
   * Histogram of each region's latest 300-point moving average across the service.
   */
  public Plot.Builder buildRegionBasedPlot(String metricName) {
    Preconditions.checkNotNull(metricName);

    return new Plot.Builder()
        .setTsquery("select last(moving_avg(" + metricName + ", 300)) where " +
            getAllEntitiesWithinServiceFilter(MonitoringTypes.HREGION_ENTITY_TYPE))
        .setTitleResourceId("message.plot.hbase.region_" + metricName + ".title")
        .setDescriptionResourceId("message.plot.hbase.region_" + metricName + ".description")
        .setOverrideForUnitTestValidation(MonitoringTypes.HREGION_ENTITY_TYPE)
        .setChartType(Plot.ChartType.HISTOGRAM);
  }

  /**
   * Wraps the metric as total_<metric>_across_hregions per non-system table; e.g. "read_rate"
   * gives "select last(moving_avg(total_read_rate_across_hregions, 300)) where ... and systemTable
   * = false".
   */
  public Plot.Builder buildTablePlotFromRegionMetric(String metricName) {
    Preconditions.checkNotNull(metricName);

    return new Plot.Builder()
        .setTsquery(
            "select last(moving_avg(total_" +
                metricName +
                "_across_hregions, 300)) where " +
                getAllNonSystemTables())
        .setTitleResourceId("message.plot.hbase." + metricName + ".title")
        .setDescriptionResourceId("message.plot.hbase." + metricName + ".description")
        .setOverrideForUnitTestValidation(MonitoringTypes.HTABLE_ENTITY_TYPE)
        .setChartType(Plot.ChartType.HISTOGRAM);
  }

  /**
   * Line of <metric>_across_hregions per table in the service; system tables are not excluded
   * here.
   */
  public Plot.Builder buildAggregateLineFromRegionMetric(String metricName) {
    Preconditions.checkNotNull(metricName);

    return new Plot.Builder()
        .setTsquery("select " + metricName + "_across_hregions where " +
            getAllEntitiesWithinServiceFilter(MonitoringTypes.HTABLE_ENTITY_TYPE))
        .setTitleResourceId("message.plot.hbase.xentity_" + metricName + ".title")
        .setDescriptionResourceId("message.plot.hbase.xentity_" + metricName + ".description")
        .setOverrideForUnitTestValidation(MonitoringTypes.HTABLE_ENTITY_TYPE)
        .setChartType(Plot.ChartType.LINE);
  }

  /**
   * Histogram over the regions of one table ($ENTITYNAME) hosted by the current role ($ROLENAME).
   */
  public Plot.Builder buildRegionServerRegionsInTableBasedPlot(String metricName) {
    Preconditions.checkNotNull(metricName);

    return new Plot.Builder()
        .setTsquery(
            "select last(moving_avg(" +
                metricName +
                ", 300)) where htableName = " +
                "$ENTITYNAME" +
                " and " +
                getAllEntitiesWithinRoleFilter(MonitoringTypes.HREGION_ENTITY_TYPE))
        .setTitleResourceId("message.plot.hbase.region_" + metricName + ".title")
        .setDescriptionResourceId("message.plot.hbase.region_" + metricName + ".description")
        .setOverrideForUnitTestValidation(MonitoringTypes.HREGION_ENTITY_TYPE)
        .setChartType(Plot.ChartType.HISTOGRAM);
  }

  /**
   * Line of <metric>_across_hregions for the one table named by $ENTITYNAME.
   */
  public Plot.Builder buildRegionServerTableComparison(String metricName) {
    Preconditions.checkNotNull(metricName);

    String extendedMetricName = String.format("%s_across_hregions", metricName);

    return new Plot.Builder()
        .setTsquery(
            "select " +
                extendedMetricName +
                " where category = HTABLE and htableName = " +
                "$ENTITYNAME")
        .setTitleResourceId("message.plot.hbase.xentity_" + metricName + ".title")
        .setDescriptionResourceId("message.plot.hbase.xentity_" + metricName + ".description")
        .setOverrideForUnitTestValidation(MonitoringTypes.HTABLE_ENTITY_TYPE)
        .setChartType(Plot.ChartType.LINE);
  }

  /**
   * Histogram across every entity of the service that reports the metric, since no category is
   * given.
   */
  public Plot.Builder buildRegionServersReplicationPeersComparison(String metricName) {
    Preconditions.checkNotNull(metricName);

    return new Plot.Builder()
        .setTsquery(
            "select last(moving_avg(" +
                metricName +
                ", 300)) where serviceName = " +
                "$SERVICENAME")
        .setTitleResourceId("message.plot.hbase.regionservers_replication_" +
                                metricName +
                                ".title")
        .setDescriptionResourceId("message.plot.hbase.regionservers_replication_" +
                                      metricName +
                                      ".description")
        .setChartType(Plot.ChartType.HISTOGRAM);
  }

  /**
   * Histogram over the replication peer entities with the peer id $ENTITYNAME in the service.
   */
  public Plot.Builder buildRegionServersReplicationPeerComparison(String metricName) {
    Preconditions.checkNotNull(metricName);

    return new Plot.Builder()
        .setTsquery(
            "select last(moving_avg(" +
                metricName +
                ", 300)) where hbaseReplicationPeerId = " +
                "$ENTITYNAME" +
                " and " +
                getAllEntitiesWithinServiceFilter(
                    MonitoringTypes.HBASE_REGIONSERVER_REPLICATION_PEER_ENTITY_TYPE))
        .setTitleResourceId("message.plot.hbase.regionserver_replication_peer_" +
                                metricName +
                                ".title")
        .setDescriptionResourceId("message.plot.hbase.regionserver_replication_peer_" +
                                      metricName +
                                      ".description")
        .setChartType(Plot.ChartType.HISTOGRAM);
  }

  /**
   * Line of the metric for one replication peer on one role.
   */
  public Plot.Builder buildRegionServersReplicationPeer(String metricName) {
    Preconditions.checkNotNull(metricName);

    return new Plot.Builder()
        .setTsquery(
            "select " +
                metricName +
                " where hbaseReplicationPeerId = " +
                "$ENTITYNAME" +
                " and roleName = " +
                "$ROLENAME")
        .setTitleResourceId("message.plot.hbase.regionserver_replication_peer_" +
                                metricName +
                                ".title")
        .setDescriptionResourceId("message.plot.hbase.regionserver_replication_peer_" +
                                      metricName +
                                      ".description")
        .setChartType(Plot.ChartType.LINE);
  }

  /**
   * Sums increment, append and mutate rates per non-system table before taking the moving
   * average's latest value.
   */
  public Plot.Builder HBASE_WRITE_OPS = new Plot.Builder()
      .setTsquery(
          "select last(moving_avg(" +
              "total_increment_rate_across_hregions + " +
              "total_append_rate_across_hregions + " +
              "total_mutate_rate_across_hregions, 300)) where " +
              getAllNonSystemTables())
      .setTitleResourceId("message.plot.hbase.write_rate.title")
      .setDescriptionResourceId("message.plot.hbase.write_rate.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HTABLE_ENTITY_TYPE)
      .setChartType(Plot.ChartType.HISTOGRAM);

  /**
   * integral() turns the completion rate into a count before averaging, per non-system table.
   */
  public Plot.Builder HBASE_COMPACTIONS_COMPLETED = new Plot.Builder()
      .setTsquery(
          "select last(moving_avg(integral( " +
              "total_compactions_completed_rate_across_hregions), 300)) where " +
              getAllNonSystemTables())
      .setTitleResourceId("message.plot.hbase.compactions_completed_rate.title")
      .setDescriptionResourceId("message.plot.hbase.compactions_completed_rate.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HTABLE_ENTITY_TYPE)
      .setChartType(Plot.ChartType.HISTOGRAM);

  /**
   * Region-level version of the write sum, across all regions of the service.
   */
  public Plot.Builder HBASE_REGION_WRITE_OPS = new Plot.Builder()
      .setTsquery(
          "select last(moving_avg(" +
              "increment_rate + " +
              "mutate_rate + " +
              "append_rate, 300)) where " +
              getAllEntitiesWithinServiceFilter(MonitoringTypes.HREGION_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hbase.region_write_rate.title")
      .setDescriptionResourceId("message.plot.hbase.region_write_rate.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HREGION_ENTITY_TYPE)
      .setChartType(Plot.ChartType.HISTOGRAM);

  /**
   * Line of the combined write rate per table; system tables are included.
   */
  public Plot.Builder HBASE_XENTITY_WRITE_OPS = new Plot.Builder()
      .setTsquery(
          "select increment_rate_across_hregions + " +
              "append_rate_across_hregions + " +
              "mutate_rate_across_hregions where " +
              getAllEntitiesWithinServiceFilter(MonitoringTypes.HTABLE_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hbase.xentity_write_rate.title")
      .setDescriptionResourceId("message.plot.hbase.xentity_write_rate.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HTABLE_ENTITY_TYPE)
      .setChartType(Plot.ChartType.LINE);

  /**
   * Region write sum limited to regions of table $ENTITYNAME on role $ROLENAME.
   */
  public Plot.Builder HBASE_REGIONSERVER_REGION_WRITE_OPS = new Plot.Builder()
      .setTsquery(
          "select last(moving_avg(" +
              "increment_rate + " +
              "mutate_rate + " +
              "append_rate, 300)) where htableName = " +
              "$ENTITYNAME" +
              " and " +
              getAllEntitiesWithinRoleFilter(MonitoringTypes.HREGION_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hbase.region_write_rate.title")
      .setDescriptionResourceId("message.plot.hbase.region_write_rate.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HREGION_ENTITY_TYPE)
      .setChartType(Plot.ChartType.HISTOGRAM);

  /**
   * Calls getEntityFilter during construction, which reads only its argument; the role subject
   * gives "where entityName=$ROLENAME".
   */
  public Plot.Builder REGIONSERVER_XENTITY_WRITE_OPS = new Plot.Builder()
      .setTsquery(
          "select increment_rate_across_hregions + " +
              "append_rate_across_hregions + " +
              "mutate_rate_across_hregions " +
              getEntityFilter(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE))
      .setTitleResourceId("message.plot.hbase.xentity_write_rate.title")
      .setDescriptionResourceId("message.plot.hbase.xentity_write_rate.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HTABLE_ENTITY_TYPE)
      .setChartType(Plot.ChartType.LINE);

  /**
   * Per-region compaction counts via integral(), as a histogram.
   */
  public Plot.Builder HBASE_REGION_COMPACTIONS_COMPLETED = new Plot.Builder()
      .setTsquery(
          "select last(moving_avg(integral(compactions_completed_rate), 300)) where " +
              getAllEntitiesWithinServiceFilter(MonitoringTypes.HREGION_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hbase.region_compactions_completed_rate.title")
      .setDescriptionResourceId("message.plot.hbase.region_compactions_completed_rate.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HREGION_ENTITY_TYPE)
      .setChartType(Plot.ChartType.HISTOGRAM);

  public Plot.Builder HBASE_XENTITY_COMPACTIONS_COMPLETED = new Plot.Builder()
      .setTsquery(
          "select integral(compactions_completed_rate_across_hregions) where " +
              getAllEntitiesWithinServiceFilter(MonitoringTypes.HTABLE_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hbase.xentity_compactions_completed_rate.title")
      .setDescriptionResourceId("message.plot.hbase.xentity_compactions_completed_rate.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HTABLE_ENTITY_TYPE)
      .setChartType(Plot.ChartType.LINE);

  /**
   * Latest store file size per non-system table.
   */
  public Plot.Builder HBASE_STOREFILES_SIZE = new Plot.Builder()
      .setTsquery(
          "select last(total_storefiles_size_across_hregions) where " +
              getAllNonSystemTables())
      .setTitleResourceId("message.plot.hbase.storefiles_size.title")
      .setDescriptionResourceId("message.plot.hbase.storefiles_size.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HTABLE_ENTITY_TYPE)
      .setChartType(Plot.ChartType.HISTOGRAM);

  /**
   * Latest store file size per region across the service.
   */
  public Plot.Builder HBASE_REGION_STOREFILES_SIZE = new Plot.Builder()
      .setTsquery(
          "select last(storefiles_size) where " +
              getAllEntitiesWithinServiceFilter(MonitoringTypes.HREGION_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hbase.region_storefiles_size.title")
      .setDescriptionResourceId("message.plot.hbase.region_storefiles_size.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HREGION_ENTITY_TYPE)
      .setChartType(Plot.ChartType.HISTOGRAM);

  /**
   * Line of store file size per table in the service.
   */
  public Plot.Builder HBASE_XENTITY_STOREFILES_SIZE = new Plot.Builder()
      .setTsquery(
          "select storefiles_size_across_hregions where " +
              getAllEntitiesWithinServiceFilter(MonitoringTypes.HTABLE_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hbase.xentity_storefiles_size.title")
      .setDescriptionResourceId("message.plot.hbase.xentity_storefiles_size.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HTABLE_ENTITY_TYPE)
      .setChartType(Plot.ChartType.LINE);

  static {
    // Initialize the list of RMAN worker role subject types.
    ImmutableList.Builder<SubjectType> builder = ImmutableList.builder();
    // Runs once at class initialization, before any instance exists, so every RMAN helper sees
    // filled lists; adds each constant's worker role in declaration order, six in all.
    for (ResourceManagementServiceInfo enumItem : ResourceManagementServiceInfo.values()) {
      builder.add(enumItem.workerRole);
    }
    RMAN_WORKER_SUBJECT_TYPES = builder.build();

    // Initialize the sub-lists of RMAN subject types with descendants and those without.
    ImmutableList.Builder<SubjectType> rmanSubTypesWithDescendantsBuilder = ImmutableList.builder();
    ImmutableList.Builder<SubjectType> rmanSubTypesWithoutDescendantsBuilder =
        ImmutableList.builder();
    // Each worker role lands in exactly one of the two lists, chosen by
    // getCollectDescendantProcessMetrics.
    for (SubjectType subjectType : RMAN_WORKER_SUBJECT_TYPES) {
      if (subjectType.getCollectDescendantProcessMetrics()) {
        rmanSubTypesWithDescendantsBuilder.add(subjectType);
      } else {
        rmanSubTypesWithoutDescendantsBuilder.add(subjectType);
      }
    }
    // Either list may end up empty; the non-cgroup RMAN builders pass both to getRmanSelectClause,
    // which would then throw IllegalArgumentException.
    RMAN_SUBJECT_TYPES_WITH_DESCENDANTS = rmanSubTypesWithDescendantsBuilder.build();
    RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS = rmanSubTypesWithoutDescendantsBuilder.build();
  }
}
