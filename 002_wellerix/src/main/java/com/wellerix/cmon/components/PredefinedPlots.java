package com.wellerix.cmon.components;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.cmf.charts.Plot;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import org.springframework.stereotype.Component;

@Component
public class PredefinedPlots{

  /**
   * These two flags name boolean arguments passed by callers. They are not read in this class.
   */
  public static final boolean FORCE_LOW_THROUGHPUT = true;
  public static final boolean DO_NOT_FORCE_LOW_THROUGHPUT = false;
  private static final String GREEN = "#008000";
  private static final String YELLOW = "#996600"; // Gold
  private static final String RED = "#FF0000";
  private static final String GREY = "#808080";
  private static final String PURPLE = "#800080";

  /**
   * This is a little above 100, so points at exactly 100 percent are not clipped at the edge of a
   * scatter plot.
   */
  private static final double PERCENTAGE_MAX_FOR_SCATTERPlOTS = 105.0;

  /**
   * These are the bucket boundaries on the 0 to 100 percent scale, and they must stay in ascending
   * order. Example: 0 to 20 is the first band and 60 to 100 is the last.
   */
  private static final ImmutableList<Double> PERCENTAGE_CUT_POINTS =
      ImmutableList.of(0.0, 20.0, 40.0, 60.0, 100.0);

  public static final String METRIC_DISPLAY_NAME = "metricDisplayName";
  public static final String METRIC_EXPRESSION = "metricExpression";
  public static final String ENTITY_DISPLAY_NAME = "entityDisplayName";
  public static final String NOT_RENDERED_AS_A_CHART = "not rendered as a chart";
  /**
   * The leading space is needed because this fragment is appended directly after a select clause.
   */
  public static final String METRIC_FILTER_CMSERVER = " where entityName = "
      + "cloudera_manager_server";

  /**
   * These are the per-region request rates, each integrated over time to give totals for reports.
   * Table and namespace reports reuse this list and add a size metric.
   */
  private static ImmutableList<String> HBASE_REPORTS_METRICS = ImmutableList.of(
      "integral(total_get_rate_across_hregions)",
      "integral(total_mutate_rate_across_hregions)",
      "integral(total_delete_rate_across_hregions)",
      "integral(total_increment_rate_across_hregions)",
      "integral(total_append_rate_across_hregions)");

  /**
   * The list holds the shared HBase metrics first, with raw_size appended as the last element.
   */
  private static ImmutableList<String> HTABLE_REPORTS_METRICS =
      ImmutableList.<String>builder().addAll(HBASE_REPORTS_METRICS)
        .add("raw_size")
        .build();

  /**
   * The list holds the shared HBase metrics first, with total_raw_size_across_htables appended as
   * the last element.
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
   * Fields left as Plot are built once when this component is created. Fields kept as Plot.Builder
   * are left open so callers can change them before build().
   */
  public Plot HOST_LOAD_AVERAGE = new Plot.Builder()
      .setTsquery("select load_1, load_5, load_15 "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.load_average.title")
      .setDescriptionResourceId("message.plot.load_average.description")
      .setSections(ImmutableList.of("cpu"))
      .build();


  /**
   * Role CPU is normalised by host cores in the same way as the host CPU plot. Stacking the roles
   * shows their combined share of the host.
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
   * RSS is stacked across the roles on the host, so the top of the stack is their combined
   * resident memory.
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
   * physical_memory_total is drawn as a LINE over the stacked usage areas. This way the total is a
   * ceiling and is not added into the stack. The same pattern is used for swap_total and for
   * capacity below.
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

  public Plot.Builder HOST_SWAP_RATE_BUILDER = new Plot.Builder()
      .setTsquery("select swap_out_rate "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_swap_rate.title")
      .setDescriptionResourceId("message.plot.host_swap_rate.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HOST_ENTITY_TYPE);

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

  public Plot.Builder HOST_NETWORK_THROUGHPUT_BYTES_BUILDER = new Plot.Builder()
      .setTsquery("select total_bytes_receive_rate_across_network_interfaces, "
          + "total_bytes_transmit_rate_across_network_interfaces "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_network_throughput_bytes.title")
      .setDescriptionResourceId("message.plot.host_network_throughput_bytes.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HOST_ENTITY_TYPE);

  public Plot.Builder HOST_AVAILABLE_ENTROPY_BUILDER = new Plot.Builder()
      .setTsquery("select available_entropy where entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_available_entropy.title")
      .setDescriptionResourceId("message.plot.host_available_entropy.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HOST_ENTITY_TYPE);

  public Plot HOST_NETWORK_THROUGHPUT_PACKETS = new Plot.Builder()
      .setTsquery("select total_packets_receive_rate_across_network_interfaces, "
          + "total_packets_transmit_rate_across_network_interfaces "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_network_throughput_packets.title")
      .setDescriptionResourceId("message.plot.host_network_throughput_packets.description")
      .setSections(ImmutableList.of("network"))
      .build();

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

  public Plot HOST_NETWORK_ERRORS = new Plot.Builder()
      .setTsquery("select errs_transmit_rate, errs_receive_rate, "
          + "frame_receive_rate, colls_transmit_rate "
          + "where category = network_interface and hostId=$HOSTID")
      .setTitleResourceId("message.plot.host_network_errors.title")
      .setSections(ImmutableList.of("network"))
      .build();

  public Plot HOST_DROPPED_PACKETS = new Plot.Builder()
      .setTsquery("select drop_receive_rate, drop_transmit_rate where category = network_interface "
          + "and hostId=$HOSTID")
      .setTitleResourceId("message.plot.host_dropped_packets.title")
      .setSections(ImmutableList.of("network"))
      .build();

  public Plot.Builder HOST_DISK_LATENCY_BUILDER = new Plot.Builder()
      .setTsquery("select service_time, await_time, await_read_time, await_write_time "
          + "where hostId=$HOSTID and category = disk and logicalPartition = false")
      .setTitleResourceId("message.plot.host_disk_latency.title")
      .setDescriptionResourceId("message.plot.host_disk_latency.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.DISK_ENTITY_TYPE);

  /**
   * Faceting by entity display name gives one panel per physical disk instead of one combined
   * chart.
   */
  public Plot.Builder HOST_ALL_DISKS_LATENCY_BUILDER =
      new Plot.Builder()
          .setTsquery("select service_time, await_read_time, await_write_time "
              + "where hostId=$HOSTID and category = disk and logicalPartition = false")
          .setTitleResourceId("message.plot.host_disks_latency.title")
          .setOverrideForUnitTestValidation(MonitoringTypes.DISK_ENTITY_TYPE)
          .setFacetting(ENTITY_DISPLAY_NAME);

  /**
   * These are host-level totals across all disks. The per-disk builders that follow split the same
   * figures by disk.
   */
  public Plot.Builder HOST_DISK_THROUGHPUT_BUILDER = new Plot.Builder()
      .setTsquery("select total_read_bytes_rate_across_disks, "
          + "total_write_bytes_rate_across_disks where category = host and entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_disk_throughput.title")
      .setDescriptionResourceId("message.plot.host_disk_throughput.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HOST_ENTITY_TYPE);

  public Plot.Builder HOST_ALL_DISKS_IOPS_BUILDER =
      new Plot.Builder()
          .setTsquery("select read_ios_rate, write_ios_rate "
              + "where category = disk and hostId=$HOSTID and logicalPartition = false")
          .setTitleResourceId("message.plot.host_disks_iops.title")
          .setOverrideForUnitTestValidation(MonitoringTypes.DISK_ENTITY_TYPE)
          .setFacetting(ENTITY_DISPLAY_NAME);

  public Plot.Builder HOST_DISK_IOPS_BUILDER = new Plot.Builder()
      .setTsquery("select total_read_ios_rate_across_disks, total_write_ios_rate_across_disks "
          + "where entityName=$HOSTID")
      .setTitleResourceId("message.plot.host_disk_iops.title")
      .setDescriptionResourceId("message.plot.host_disk_iops.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HOST_ENTITY_TYPE);

  public Plot.Builder HOST_ALL_DISKS_THROUGHPUT_BUILDER =
      new Plot.Builder()
          .setTsquery("select read_bytes_rate, write_bytes_rate "
              + "where category = disk and hostId=$HOSTID and logicalPartition = false")
          .setTitleResourceId("message.plot.host_disks_throughput.title")
          .setOverrideForUnitTestValidation(MonitoringTypes.DISK_ENTITY_TYPE)
          .setFacetting(ENTITY_DISPLAY_NAME);

  /**
   * Builds a per-disk plot for one schema metric. metric must be non-null and known to the current
   * MetricSchema, or checkNotNull throws. The query keeps only physical disks (logicalPartition =
   * false), as the other per-disk builders here do.
   */
  public Plot createDiskComparisonPlot(String metric) {
    Preconditions.checkNotNull(metric);

    MetricInfo metricInfo =
        MetricSchema.getCurrentSchema().getMetricInfoByName(metric);
    Preconditions.checkNotNull(metricInfo);

    // The name's i18n key becomes both the title resource id and the first description argument.
    // The key is passed on without its argument values, which is why a key that takes arguments is
    // rejected.
    HumanizeBase.PreTranslatedResultAndArgs metricNameArgs =
        metricInfo.getNameI18NDetails();
    // Only i18n keys without arguments are supported here
    Preconditions.checkState(metricNameArgs.argKeys == null || metricNameArgs.argKeys.length == 0);
    HumanizeBase.PreTranslatedResultAndArgs metricDescArgs = metricInfo.getDescI18nDetails();
    // Only i18n keys without arguments are supported here
    Preconditions.checkState(metricDescArgs.argKeys == null || metricDescArgs.argKeys.length == 0);

    // The metric is read under getNameForUserFacingReadPath(), not under the name passed in, so
    // the query uses whatever name the schema exposes for reading.
    return new Plot.Builder()
        .setTsquery("select " + metricInfo.getNameForUserFacingReadPath() + " "
            + "where category = disk and hostId=$HOSTID and logicalPartition = false")
        .setTitleResourceId(metricNameArgs.key)
        .setDescriptionResourceId("message.plot.host_disk_comparison.description")
        .setDescriptionResourceArgs(ImmutableList.of(metricNameArgs.key, metricDescArgs.key))
        .setOverrideForUnitTestValidation(MonitoringTypes.DISK_ENTITY_TYPE).build();
  }

  /**
   * Same contract as createDiskComparisonPlot, for network interfaces on $HOSTID. Unlike the disk
   * query there is no logicalPartition filter, and the override type is
   * NETWORK_INTERFACE_ENTITY_TYPE.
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

    return new Plot.Builder()
        .setTsquery("select " + metricInfo.getNameForUserFacingReadPath() + " "
            + "where category = network_interface and hostId=$HOSTID")
        .setTitleResourceId(metricNameArgs.key)
        .setDescriptionResourceId("message.plot.host_nic_comparison.description")
        .setDescriptionResourceArgs(ImmutableList.of(metricNameArgs.key, metricDescArgs.key))
        .setOverrideForUnitTestValidation(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE).build();
  }

  /**
   * $HOSTID and $ENTITYNAME are placeholders filled in per page. Here the entity name is matched
   * as the mountpoint.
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
   * This plot is keyed by role name instead of host, and the entity name is matched as the
   * directory path.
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
   * Usage is shown as a percent of capacity per directory. Example: 30 used of 120 capacity plots
   * as 25. The y-axis is fixed to 0 to 100.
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
   * The trailing space in the query is harmless, and it keeps the string safe to extend with
   * further clauses.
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
   * Faceting by entity display name gives one panel per network interface.
   */
  public Plot HOST_NICS_THROUGHPUT_BYTES = new Plot.Builder()
      .setTsquery("select bytes_receive, bytes_transmit where hostId=$HOSTID"
          + " AND category=NETWORK_INTERFACE")
     .setTitleResourceId("message.plot.host_network_interfaces_throughput_bytes.title")
     .setOverrideForUnitTestValidation(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE)
     .setFacetting(ENTITY_DISPLAY_NAME)
     .setSections(ImmutableList.of("network"))
     .build();

  public Plot HOST_NICS_THROUGHPUT_PACKETS = new Plot.Builder()
      .setTsquery("select packets_receive, packets_transmit where hostId=$HOSTID"
          + " AND category=NETWORK_INTERFACE")
      .setTitleResourceId("message.plot.host_network_interfaces_throughput_packets.title")
      .setOverrideForUnitTestValidation(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE)
      .setFacetting(ENTITY_DISPLAY_NAME)
      .setSections(ImmutableList.of("network"))
      .build();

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
   * Agent and supervisord CPU use are normalised per host core and stacked, like the host CPU
   * plot. The plot appears in both the cpu section and the agent section.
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
   * Agent and supervisord memory are stacked, so the top of the stack is their combined physical
   * memory. The plot is listed under both the memory and agent sections.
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

}
