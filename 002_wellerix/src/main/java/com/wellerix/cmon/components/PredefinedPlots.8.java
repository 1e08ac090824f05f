package com.wellerix.cmon.components;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.charts.Plot;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import org.springframework.stereotype.Component;

@Component
public class PredefinedPlots {

  /**
   * Built during construction through instance methods; this works because those filter methods
   * read no instance state, so they are usable before the constructor body runs. The filter is per
   * service and DataNode category, and the histogram shows the last cache_used value of each
   * DataNode.
   */
  public Plot.Builder HDFS_DATANODE_CACHE_USED = new Plot.Builder()
      .setTsquery(
          "select last(cache_used) where " +
              getAllEntitiesWithinServiceFilter(MonitoringTypes.DATANODE_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hdfs.datanode_cache_usage.title")
      .setDescriptionResourceId("message.plot.hdfs.datanode_cache_usage.description")
      .setChartType(Plot.ChartType.HISTOGRAM)
      .setOverrideForUnitTestValidation(TimeSeriesEntityType.fromString("DATANODE"));

  /**
   * Limits table plots to user tables. It appends to the service filter, so it carries the same
   * $SERVICENAME placeholder, for example "serviceName = $SERVICENAME and category = <HTABLE
   * category> and systemTable = false".
   */
  public String getAllNonSystemTables() {
    return getAllEntitiesWithinServiceFilter(MonitoringTypes.HTABLE_ENTITY_TYPE) + " and systemTable = false";
  }

  /**
   * $SERVICENAME is left as a literal placeholder in the query text and is not substituted here.
   * The result has no leading "where", so callers add it themselves.
   */
  public String getAllEntitiesWithinServiceFilter(TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(entityType);
    return "serviceName = $SERVICENAME and category = " + entityType.getCategory();
  }

  /**
   * Same shape as the service filter but scoped by the $ROLENAME placeholder, for entities that
   * belong to one role.
   */
  public String getAllEntitiesWithinRoleFilter(TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(entityType);
    return "roleName = $ROLENAME and category = " + entityType.getCategory();
  }

  /**
   * Each health rate is multiplied by 100 so the stacked areas read as percentages, which matches
   * the "percent" unit override. The filter is appended with no "where", so getEntityFilter must
   * supply its own clause keyword.
   */
  public Plot.Builder getEntityHealthPlotBuilder(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    // Called after the null check so a null subject type fails fast instead of inside
    // getEntityFilter.
    String entityFilter = getEntityFilter(subjectType);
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
    // Both arguments are required; a null metric name fails here rather than returning false.
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(metricName);

    // The metrics listed for DataNodes are rates of rare events, such as failures, pauses and
    // exits, that are plotted as integrals. Subject types not listed here always get false.
    if (subjectType.equals(MonitoringTypes.DATANODE_SUBJECT_TYPE)) {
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
      // For the Hive metastore and HiveServer2 only the pause-time rate is integrated.
      return ImmutableSet.of(
          "hive_jvm_pause_time_rate").contains(metricName);
    }

    // Every other subject type, and every unlisted metric, is plotted as a plain rate.
    return false;
  }

  /**
   * The query sums the last value of the five JVM thread-state gauges into one total per DataNode
   * for the histogram.
   */
  public Plot.Builder buildHdfsDataNodeThreadCountPlot() {
    SubjectType subjectType = MonitoringTypes.DATANODE_SUBJECT_TYPE;
    // The five names fill the %s slots in order. The role filter is concatenated into the format
    // string itself, not passed as an argument.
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
   * The title and description keys use the bare metric name, while the query uses the derived
   * name. For example, "x" queries "x_across_datanodes" with the title key
   * "message.plot.hdfs.xdns_x.title".
   */
  public Plot.Builder buildAggregateLineFromDataNodeMetric(String metricName,
      SubjectType subjectType) {
    Preconditions.checkNotNull(metricName);
    Preconditions.checkNotNull(subjectType);

    // Aggregate series are named by appending "_across_datanodes" to the per-DataNode metric.
    String extendedMetricName = String.format("%s_across_datanodes", metricName);

    return new Plot.Builder()
        .setTsquery("select " + extendedMetricName + " " + getEntityFilter(subjectType))
        .setTitleResourceId("message.plot.hdfs.xdns_" + metricName + ".title")
        .setDescriptionResourceId("message.plot.hdfs.xdns_" + metricName + ".description")
        .setChartType(Plot.ChartType.LINE);
  }

  /**
   * Uses a five-minute (300) moving average of the metric, and an integral for low-throughput
   * metrics. For example, "jvm_gc_rate" becomes "select last(moving_avg(integral(jvm_gc_rate),
   * 300)) " followed by the filter. The resource keys still use "jvm_gc_rate".
   */
  public Plot.Builder buildDataNodeBasedPlot(String metricName) {
    Preconditions.checkNotNull(metricName);
    SubjectType subjectType = MonitoringTypes.DATANODE_SUBJECT_TYPE;

    // The check is against DataNodes regardless of the caller, so the integral choice follows the
    // DataNode list only.
    String extendedMetricName = forceLowThroughput(subjectType,
        metricName) ? String.format("integral(%s)", metricName) : metricName;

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
   * Plots one bar per region of the service, smoothed over 300.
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
   * Adds the "total_" prefix and the "_across_hregions" suffix, and excludes system tables. For
   * example, "read_rate" selects "total_read_rate_across_hregions".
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
   * This is a line chart of the per-table aggregate with no smoothing. Unlike the table histogram,
   * it uses no "total_" prefix and includes system tables.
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
   * Takes regions of one table ($ENTITYNAME) that are hosted by one role ($ROLENAME). It shares
   * its resource keys with buildRegionBasedPlot.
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
   * The category is written literally as HTABLE here instead of coming from the entity type, and
   * the query is not scoped by service or role.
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
   * Filters only by service, with no category, so every entity in the service that reports the
   * metric is included.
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
   * Scoped to one replication peer ($ENTITYNAME) within the service.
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
   * A raw line per peer and role, with no moving average.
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
   * The write rate is the sum of increment, append and mutate rates across regions, smoothed over
   * 300. System tables are excluded.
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
   * The rate is integrated to show completed counts rather than a per-second rate.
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
   * The filter is appended without "where", so getEntityFilter supplies the clause for region
   * servers. The unit test override is still HTABLE.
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
   * Shows the latest total store file size per user table.
   */
  public Plot.Builder HBASE_STOREFILES_SIZE = new Plot.Builder()
      .setTsquery(
          "select last(total_storefiles_size_across_hregions) where " +
              getAllNonSystemTables())
      .setTitleResourceId("message.plot.hbase.storefiles_size.title")
      .setDescriptionResourceId("message.plot.hbase.storefiles_size.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HTABLE_ENTITY_TYPE)
      .setChartType(Plot.ChartType.HISTOGRAM);

  public Plot.Builder HBASE_REGION_STOREFILES_SIZE = new Plot.Builder()
      .setTsquery(
          "select last(storefiles_size) where " +
              getAllEntitiesWithinServiceFilter(MonitoringTypes.HREGION_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hbase.region_storefiles_size.title")
      .setDescriptionResourceId("message.plot.hbase.region_storefiles_size.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HREGION_ENTITY_TYPE)
      .setChartType(Plot.ChartType.HISTOGRAM);

  public Plot.Builder HBASE_XENTITY_STOREFILES_SIZE = new Plot.Builder()
      .setTsquery(
          "select storefiles_size_across_hregions where " +
              getAllEntitiesWithinServiceFilter(MonitoringTypes.HTABLE_ENTITY_TYPE))
      .setTitleResourceId("message.plot.hbase.xentity_storefiles_size.title")
      .setDescriptionResourceId("message.plot.hbase.xentity_storefiles_size.description")
      .setOverrideForUnitTestValidation(MonitoringTypes.HTABLE_ENTITY_TYPE)
      .setChartType(Plot.ChartType.LINE);

  /**
   * These three static lists are filled once in the static block below and never change afterward.
   */
  private static final ImmutableList<SubjectType> RMAN_WORKER_SUBJECT_TYPES;
  private static final ImmutableList<SubjectType> RMAN_SUBJECT_TYPES_WITH_DESCENDANTS;
  private static final ImmutableList<SubjectType> RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS;

  static {
    // Initialize the list of RMAN worker role subject types.
    ImmutableList.Builder<SubjectType> builder = ImmutableList.builder();
    // There is one worker role per enum value, kept in declaration order. Duplicates would be
    // kept, because the list builder does not remove them.
    for (ResourceManagementServiceInfo enumItem : ResourceManagementServiceInfo.values()) {
      builder.add(enumItem.workerRole);
    }
    RMAN_WORKER_SUBJECT_TYPES = builder.build();

    // Initialize the sub-lists of RMAN subject types with descendants and those without.
    ImmutableList.Builder<SubjectType> rmanSubTypesWithDescendantsBuilder = ImmutableList.builder();
    ImmutableList.Builder<SubjectType> rmanSubTypesWithoutDescendantsBuilder =
        ImmutableList.builder();
    // This must run after RMAN_WORKER_SUBJECT_TYPES is assigned. Each worker type lands in exactly
    // one of the two lists, split by whether descendant process metrics are collected.
    for (SubjectType subjectType : RMAN_WORKER_SUBJECT_TYPES) {
      if (subjectType.getCollectDescendantProcessMetrics()) {
        rmanSubTypesWithDescendantsBuilder.add(subjectType);
      } else {
        rmanSubTypesWithoutDescendantsBuilder.add(subjectType);
      }
    }
    RMAN_SUBJECT_TYPES_WITH_DESCENDANTS = rmanSubTypesWithDescendantsBuilder.build();
    RMAN_SUBJECT_TYPES_WITHOUT_DESCENDANTS = rmanSubTypesWithoutDescendantsBuilder.build();
  }

  /**
   * This builds a metric expression for one subject type. The flags state whether descendant
   * processes may contribute and whether physical memory is available for the role.
   */
  private static interface MetricExpressionBuilder {
    String getMetricExpression(SubjectType subjectType, boolean mayHaveDescendants,
        boolean isPhysicalMemoryAvailableForRole);
  }
}
