/*
 * Builds utilization reports for the overview, YARN and Impala pages from time-series queries.
 * Each public get*Data method creates a UtilizationReport, runs one hourly-rollup query through
 * getTimeSeriesResponse, optionally attaches the raw response, and passes it to the matching
 * process*Response method. An IOException is logged and stored as the report's error message
 * rather than thrown. Each processor first calls preProcessResponse to split streams into cluster
 * series and per-tenant lists, then derives scaled, percentage and YARN+Impala union series and
 * converts each into stats using the report's hour count. The Impala path also runs raw-rollup
 * point and histogram queries at the moments the reserved and utilized memory series peak.
 */
package com.wellerix.server.web.reports.components;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.polling.yarn.YarnServiceState;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.reports.TimePeriodType;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.wellerix.server.web.common.charts.include.TsPoint;
import com.wellerix.server.web.reports.ReportsUtils;
import com.wellerix.server.web.reports.TimeSeriesStatsWrapper;
import com.wellerix.server.web.reports.UsageMetricDef;
import com.wellerix.server.web.reports.UtilizationReport;
import com.wellerix.server.web.reports.UtilizationReportBase;
import com.wellerix.server.web.reports.UtilizationReportTenant;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Utility class for Report and DataProvider to use.
 */
@Component
public class UtilizationReportsHelper {
  /**
   * Used directly only by safeAddTimeSeries; every other warning goes through THROTTLED_LOG.
   */
  protected static final Logger LOG = LoggerFactory.getLogger(UtilizationReportsHelper.class);
  /**
   * Wraps LOG with a 15-minute window; the get*Data methods, the empty-response checks and the
   * Impala follow-up queries log through it.
   */
  protected static final ThrottlingLogger THROTTLED_LOG =  new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Key in a stats wrapper's related-value map: the utilized memory read at the moment reserved
   * memory peaked.
   */
  public static final String IMPALA_UTILIZED_MEM_WHEN_MAX_RESERVED = "utilizedWhenMaxReserved";
  /**
   * Key in a stats wrapper's related-value map: the reserved memory read at the moment utilized
   * memory peaked.
   */
  public static final String IMPALA_RESERVED_MEM_WHEN_MAX_UTILIZED = "reservedWhenMaxUtilized";

  /**
   * Percentage form of the utilized-at-max-reserved value, computed as 100 * value / total memory
   * at the same instant.
   */
  public static final String IMPALA_UTILIZED_PERCENTAGE_MEM_WHEN_MAX_RESERVED = "utilizedPercentageWhenMaxReserved";
  /**
   * Percentage form of the reserved-at-max-utilized value, computed the same way against total
   * memory.
   */
  public static final String IMPALA_RESERVED_PERCENTAGE_MEM_WHEN_MAX_UTILIZED = "reservedPercentageWhenMaxUtilized";
  /**
   * Related-value key for the total Impala memory read at the peak instant; stored only when that
   * lookup gives a value.
   */
  public static final String IMPALA_TOTAL_MEM = "totalMem";


  /**
   * For tenant
   */
  private static final boolean FOR_TENANT = true;
  /**
   * 60000 ms; each follow-up point or histogram query covers the minute that ends at the peak
   * timestamp.
   */
  private static long ONE_MINUTES_IN_MILLIS = Duration.standardMinutes(1).getMillis();

  /**
   * Time Series are created as a per-second average over the hour. To get all these TS to represent "per hour", they need to be scaled accordingly
   */
  private static final double SECONDS_IN_HOUR_AS_DENOMINATOR = 1.0 / Duration.standardHours(1).getStandardSeconds();
  /**
   * 3600.0; turns per-second cluster capacity into per-hour totals, e.g. 8 cores * 3600 = 28800
   * core-seconds, so capacity and hourly usage share units.
   */
  private static final double SECONDS_IN_HOUR = Duration.standardHours(1).getStandardSeconds();
  /**
   * 1048576.0; multiplies YARN MB-seconds into byte-seconds so they can be unioned with Impala
   * memory, e.g. 2 MB-s becomes 2097152 byte-s.
   */
  private static final double BYTES_IN_MEGABYTES = 1024 * 1024;

  /**
   * Get Time series for charts of the overview page (cluster CPU and memory, yarn and impala).
   * @param config report config selected
   * @param timeRange time range selected
   * @param includeRawResponse whether or not to include the underlying rawResponse in the result.
   *                           Avoid if the report is being created for download.
   * @return utilization report that holds overview report
   */
  public UtilizationReport getOverviewData(final UtilizationReportConfig config,
                                           final TimeRange timeRange,
                                           final boolean includeRawResponse,
                                           final String clusterName,
                                           final TimeSeriesQueryService queryService,
                                           final CurrentUserManager currentUserManager,
                                           boolean hasYarn,
                                           boolean hasImpala) {
    // A null config or range fails here with NullPointerException, before any query is sent.
    Preconditions.checkNotNull(config);
    Preconditions.checkNotNull(timeRange);

    // The report exists before the query so it can be returned carrying an error message if the
    // query fails.
    UtilizationReport report = new UtilizationReport(config, timeRange);
    try {
      // The query string depends on which of YARN and Impala are present; only IOException is
      // caught below, so any other exception propagates to the caller.
      TimeSeriesQueryResponse response = getTimeSeriesResponse(ReportsUtils.getTsQueryForOverview(clusterName, config, hasYarn, hasImpala), timeRange, queryService, currentUserManager);

      // The raw response is attached before processing, so it is kept even when processing returns
      // early on an empty response.
      if (includeRawResponse) {
        report.setRawResponse(response);
      }

      // Fills the report in place with cluster metrics and the tenant list.
      processOverviewResponse(response, report);

    } catch (IOException exc) {
      // On failure the report is returned with its error message and no metrics or tenants.
      THROTTLED_LOG.warn(exc.getMessage());
      report.setErrorMessage(exc.getMessage());
    }
    return report;
  }

  /**
   * Get Time series for charts of the YARN page
   * @param config report config selected
   * @param timeRange time range selected
   * @param includeRawResponse whether or not to include the underlying rawResponse in the result.
   *                           Avoid if the report is being created for download.
   * @return utilization report that holds yarn report
   */
  public UtilizationReport getYarnData(String clusterName,
                                       String tenantName,
                                       final UtilizationReportConfig config,
                                       final TimeRange timeRange,
                                       final boolean includeRawResponse,
                                       final TimeSeriesQueryService queryService,
                                       final CurrentUserManager currentUserManager) {

    Preconditions.checkNotNull(config);
    Preconditions.checkNotNull(timeRange);

    UtilizationReport report = new UtilizationReport(config, timeRange);
    try {
      // The YARN query needs no service name; only the cluster name and the config shape it.
      TimeSeriesQueryResponse response = getTimeSeriesResponse(ReportsUtils.getTsQueryForYarn(clusterName, config), timeRange, queryService, currentUserManager);

      if (includeRawResponse) {
        report.setRawResponse(response);
      }

      // tenantName restricts the tenants to that name and its dot-separated sub-pools; null or
      // empty keeps all of them.
      processYarnResponse(response, report, tenantName);

    } catch (IOException exc) {
      THROTTLED_LOG.warn(exc.getMessage());
      report.setErrorMessage(exc.getMessage());
    }

    return report;
  }

  /**
   * Get Time series for charts of the Impala page
   * @param selectedConfig the configuration to display fields for
   * @param timeRange time range selected
   * @param includeRawResponse whether or not to include the underlying rawResponse in the result.
   *                           Avoid if the report is being created for download.
   * @return utilization report that holds the impala report
   */
  public UtilizationReport getImpalaData(String clusterName,
                                         String serviceName,
                                         String tenantName,
                                         final UtilizationReportConfig selectedConfig,
                                         final TimeRange timeRange,
                                         final boolean includeRawResponse,
                                         final TimeSeriesQueryService queryService,
                                         final CurrentUserManager currentUserManager) {
    Preconditions.checkNotNull(selectedConfig);
    Preconditions.checkNotNull(timeRange);

    UtilizationReport report = new UtilizationReport(selectedConfig, timeRange);
    try {

      // The service name is part of the Impala query and is reused by the follow-up point and
      // histogram queries.
      TimeSeriesQueryResponse response = getTimeSeriesResponse(ReportsUtils.getTsQueryForImpala(clusterName, serviceName, selectedConfig), timeRange, queryService, currentUserManager);

      if (includeRawResponse) {
        report.setRawResponse(response);
      }

      // Unlike the other two processors, this one needs the query service and user manager because
      // it sends more queries at peak timestamps.
      processImpalaResponse(response, report, clusterName, serviceName, tenantName, queryService, currentUserManager);

    } catch (IOException exc) {
      THROTTLED_LOG.warn(exc.getMessage());
      report.setErrorMessage(exc.getMessage());
    }

    return report;
  }

  /**
   * Rebuilds a TimeRange from the report's own dates, so the hour count used for every stats
   * conversion matches the period the report covers; the config is passed along with it.
   */
  private long getNumOfHours(UtilizationReport report) {
    TimeRange timeRange = new TimeRange();
    timeRange.setStartDate(report.getStartDate());
    timeRange.setEndDate(report.getEndDate());
    return ReportsUtils.getNumberOfHours(report.getConfiguration(), timeRange);
  }

  /**
   * Turns the overview query into cluster CPU and memory percentages, YARN+Impala used CPU and
   * memory (absolute and as a share of cluster capacity), and the same YARN+Impala figures per
   * tenant.
   */
  @VisibleForTesting
  void processOverviewResponse(TimeSeriesQueryResponse response, UtilizationReport report) {
    Preconditions.checkNotNull(response);
    Preconditions.checkNotNull(report);
    Preconditions.checkNotNull(report.getConfiguration());

    // With no responses the method returns without calling setTenants, so the report has neither
    // metrics nor a tenant list.
    if (response.getResponses() == null || response.getResponses().isEmpty()) {
      THROTTLED_LOG.warn("Overview usage timeseries response is empty");
      return;
    }

    UtilizationReportConfig config = report.getConfiguration();
    long numOfHours = getNumOfHours(report);
    List<UtilizationReportTenant> tenants = Lists.newArrayList();
    Map<String, List<TimeSeriesResponse.TimeSeries>> tenantMap = Maps.newHashMap();
    Map<String, TimeSeriesResponse.TimeSeries> clusterTsMap = Maps.newHashMap();
    TreeSet<String> tenantNames = Sets.newTreeSet();

    // Fills tenantMap, clusterTsMap and tenantNames; everything below reads only these three
    // collections.
    preProcessResponse(response, config.getTenantType(), tenantMap, clusterTsMap, tenantNames);

    // Cluster totals
    TimeSeriesResponse.TimeSeries clusterTotalCores = clusterTsMap.get(UsageMetricDef.CLUSTER_CORES.getMetricField());
    // Either cluster total may be null when the query returned no such stream; the derived series
    // below are then built from null inputs.
    TimeSeriesResponse.TimeSeries clusterTotalMem =clusterTsMap.get(UsageMetricDef.CLUSTER_PHYSICAL_MEMORY.getMetricField());

    // Add cpu percentage
    TimeSeriesResponse.TimeSeries clusterCpuPercentage = clusterTsMap.get(UsageMetricDef.CLUSTER_CPU_USAGE_PERCENT.getMetricField());
    if (clusterCpuPercentage != null) {
      // Scale 1.0 keeps the values; the call only relabels the copy with the same expression and
      // "percent" units before adding it to the report.
      safeScaleTimeSeriesAndUpdateMetadata(clusterCpuPercentage, 1.0, clusterCpuPercentage.getMetadata().getMetricExpression(), "percent", report, numOfHours);
    }

    // Add mem percentage
    TimeSeriesResponse.TimeSeries clusterMemPercentage = clusterTsMap.get(UsageMetricDef.CLUSTER_MEMORY_USAGE_PERCENT.getMetricField());
    if (clusterMemPercentage != null) {
      safeScaleTimeSeriesAndUpdateMetadata(clusterMemPercentage, 1.0, clusterMemPercentage.getMetadata().getMetricExpression(), "percent", report, numOfHours);
    }

    // Add CPU usage
    // YARN
    TimeSeriesResponse.TimeSeries yarnClusterUsedCpuSeconds = clusterTsMap.get(UsageMetricDef.YARN_CLUSTER_USED_CPU.getMetricField());
    // IMPALA
    TimeSeriesResponse.TimeSeries impalaClusterUsedCpuMilliseconds = clusterTsMap.get(UsageMetricDef.IMPALA_CPU_USED.getMetricField());
    // Impala CPU arrives in milliseconds; 0.001 converts it to seconds so it can be unioned with
    // YARN CPU seconds, e.g. 5000 ms becomes 5 s.
    TimeSeriesResponse.TimeSeries impalaClusterUsedCpuSeconds = ReportsUtils.safeScaleTimeSeries(impalaClusterUsedCpuMilliseconds, 0.001);

    // YARN + IMPALA
    TimeSeriesResponse.TimeSeries yarnImpalaUsedCpuSeconds = unionYarnImpala(yarnClusterUsedCpuSeconds, impalaClusterUsedCpuSeconds, UsageMetricDef.YARN_IMPALA_USED_CPU.getMetricField());
    // Stored under its own metric expression so the addTimeSeries call after the memory steps
    // emits it with the other cluster series.
    safePutTimeSeriesIntoMap(yarnImpalaUsedCpuSeconds, clusterTsMap);
    // Cores times 3600 gives hourly core-second capacity, the denominator for the cluster and
    // every tenant CPU percentage.
    TimeSeriesResponse.TimeSeries clusterCpuSeconds = ReportsUtils.safeScaleTimeSeries(clusterTotalCores, SECONDS_IN_HOUR);
    // CPU passes scale 0.01 here, while the memory percentage below passes 1.0.
    TimeSeriesResponse.TimeSeries yarnAndImpalaUsedCpuPercentage = ReportsUtils.safeGeneratePercentageTimeSeries(yarnImpalaUsedCpuSeconds, clusterCpuSeconds, UsageMetricDef.YARN_IMPALA_USED_CPU_PERCENTAGE.getMetricField(), 0.01);
    safePutTimeSeriesIntoMap(yarnAndImpalaUsedCpuPercentage, clusterTsMap);

    // Add Mem Usage
     // YARN
    TimeSeriesResponse.TimeSeries yarnClusterUsedMemInMbSeconds = clusterTsMap.get(UsageMetricDef.YARN_CLUSTER_USED_MEMORY.getMetricField());
    // Only the YARN side is rescaled; Impala memory accrual is unioned as it arrives, already
    // treated as byte-seconds.
    TimeSeriesResponse.TimeSeries yarnClusterUsedMemInByteSeconds = ReportsUtils.safeScaleTimeSeries(yarnClusterUsedMemInMbSeconds, BYTES_IN_MEGABYTES);
     // Impala
    TimeSeriesResponse.TimeSeries impalaClusterUsedMemInByteSeconds = clusterTsMap.get(UsageMetricDef.IMPALA_MEMORY_ACCRUAL.getMetricField());
    TimeSeriesResponse.TimeSeries yarnAndImpalaUsedMemInByteSeconds = unionYarnImpala(yarnClusterUsedMemInByteSeconds, impalaClusterUsedMemInByteSeconds, UsageMetricDef.YARN_IMPALA_USED_MEM.getMetricField());
    safePutTimeSeriesIntoMap(yarnAndImpalaUsedMemInByteSeconds, clusterTsMap);
    // Physical memory times 3600 is the byte-second capacity per hour, the denominator for cluster
    // and tenant memory percentages.
    TimeSeriesResponse.TimeSeries clusterTotalMemInByteSeconds = ReportsUtils.safeScaleTimeSeries(clusterTotalMem, SECONDS_IN_HOUR);
    TimeSeriesResponse.TimeSeries yarnAndImpalaUsedMemPercentage = ReportsUtils.safeGeneratePercentageTimeSeries(yarnAndImpalaUsedMemInByteSeconds, clusterTotalMemInByteSeconds, UsageMetricDef.YARN_IMPALA_USED_MEM_PERCENTAGE.getMetricField(), 1.0);
    safePutTimeSeriesIntoMap(yarnAndImpalaUsedMemPercentage, clusterTsMap);

    // Add cluster metrics
    addTimeSeries(report, clusterTsMap.values(), numOfHours);

    // tenantMap is a HashMap, so tenants appear in the report in no particular order.
    for (Map.Entry<String, List<TimeSeriesResponse.TimeSeries>> entry : tenantMap.entrySet()) {
      String tenantName = entry.getKey();

      // If POOL type config and the pool is not a leaf pool, do not add
      if (UtilizationReportConfig.UtilizationReportTenantType.POOL.equals(config.getTenantType()) &&
        !YarnServiceState.isLeaf(tenantNames, tenantName)) {
        continue;
      }
      
      // Reduces the tenant's list of streams to one series per metric field, which the lookups
      // below read.
      Map<String, TimeSeriesResponse.TimeSeries> perTenant = ReportsUtils.aggregatePoolUserTimeSeries(entry.getValue());
      // Adding YARN+Impala CPU utilization
      TimeSeriesResponse.TimeSeries yarnTenantUsedCpuSeconds = perTenant.get(UsageMetricDef.YARN_POOL_USER_USED_CPU.getMetricField());
      // USER reports take the per-user Impala metrics; any other tenant type takes the per-pool
      // ones.
      boolean forUser = UtilizationReportConfig.UtilizationReportTenantType.USER.equals(config.getTenantType());
      UsageMetricDef impalaTenantCpu = forUser ? UsageMetricDef.IMPALA_POOL_USER_CPU_USED : UsageMetricDef.IMPALA_POOL_CPU_USED;
      UsageMetricDef impalaTenantMem = forUser ? UsageMetricDef.IMPALA_POOL_USER_MEM_USED : UsageMetricDef.IMPALA_POOL_MEM_USED;
      TimeSeriesResponse.TimeSeries impalaTenantUsedCpuMilliseconds = perTenant.get(impalaTenantCpu.getMetricField());
      // The same millisecond-to-second conversion as the cluster Impala CPU above.
      TimeSeriesResponse.TimeSeries impalaTenantUsedCpuSeconds = ReportsUtils.safeScaleTimeSeries(impalaTenantUsedCpuMilliseconds, 0.001);

      TimeSeriesResponse.TimeSeries yarnImpalaTenantUsedCpuSeconds = unionYarnImpala(yarnTenantUsedCpuSeconds, impalaTenantUsedCpuSeconds, UsageMetricDef.YARN_IMPALA_TENANT_USED_CPU.getMetricField());
      
      // Tenant percentages divide by the cluster-wide capacity series computed before the loop,
      // not by any per-tenant capacity.
      TimeSeriesResponse.TimeSeries yarnImpalaTenantUsedCpuPercentage = ReportsUtils.safeGeneratePercentageTimeSeries(yarnImpalaTenantUsedCpuSeconds, clusterCpuSeconds, UsageMetricDef.YARN_IMPALA_TENANT_USED_CPU_PERCENTAGE.getMetricField(), 0.01);

      // Adding YARN + Impala Memory utilization
      TimeSeriesResponse.TimeSeries yarnTenantUsedMemInMbSeconds = perTenant.get(UsageMetricDef.YARN_POOL_USER_USED_MEMORY.getMetricField());
      // Same MB-to-byte conversion as at cluster level, so the YARN and Impala tenant memory can
      // be unioned.
      TimeSeriesResponse.TimeSeries yarnTenantUsedMemInBytesSeconds = ReportsUtils.safeScaleTimeSeries(yarnTenantUsedMemInMbSeconds, BYTES_IN_MEGABYTES);
      TimeSeriesResponse.TimeSeries impalaTenantUsedMemInByteSeconds = perTenant.get(impalaTenantMem.getMetricField());

      TimeSeriesResponse.TimeSeries yarnImpalaTenantUsedMemInByteSeconds = unionYarnImpala(yarnTenantUsedMemInBytesSeconds, impalaTenantUsedMemInByteSeconds, UsageMetricDef.YARN_IMPALA_TENANT_USED_MEM.getMetricField());
      TimeSeriesResponse.TimeSeries yarnImpalaTenantUsedMemPercentage = ReportsUtils.safeGeneratePercentageTimeSeries(yarnImpalaTenantUsedMemInByteSeconds, clusterTotalMemInByteSeconds, UsageMetricDef.YARN_IMPALA_TENANT_USED_MEM_PERCENTAGE.getMetricField(), 1.0);

      // Tenants show the YARN+Impala metrics
      UtilizationReportTenant tenant = new UtilizationReportTenant(tenantName);

      // Each derived series is added only when present, because safeAddTimeSeries rejects null.
      if (yarnImpalaTenantUsedCpuSeconds != null) {
        safeAddTimeSeries(tenant, yarnImpalaTenantUsedCpuSeconds, numOfHours);
      }
      if (yarnImpalaTenantUsedCpuPercentage != null) {
        safeAddTimeSeries(tenant, yarnImpalaTenantUsedCpuPercentage, numOfHours);
      }
      if (yarnImpalaTenantUsedMemInByteSeconds != null) {
        safeAddTimeSeries(tenant, yarnImpalaTenantUsedMemInByteSeconds, numOfHours);
      }
      if (yarnImpalaTenantUsedMemPercentage != null) {
        safeAddTimeSeries(tenant, yarnImpalaTenantUsedMemPercentage, numOfHours);
      }
      // A tenant is added even when none of the four series exist, and then has no metrics.
      tenants.add(tenant);
    }
    report.setTenants(tenants);
  }

  /**
   * Builds per-tenant and cluster YARN figures: raw vcore and memory series, their share of
   * cluster totals, and their averages over each hour.
   */
  @VisibleForTesting
  void processYarnResponse(TimeSeriesQueryResponse response, UtilizationReport report, String targetTenant) {
    Preconditions.checkNotNull(response);
    Preconditions.checkNotNull(report);
    Preconditions.checkNotNull(report.getConfiguration());

    // An empty response leaves the report without metrics or tenants.
    if (response.getResponses() == null || response.getResponses().isEmpty()) {
      THROTTLED_LOG.warn("YARN usage timeseries response is empty");
      return;
    }

    UtilizationReportConfig config = report.getConfiguration();
    long numOfHours = getNumOfHours(report);

    List<UtilizationReportTenant> tenants = Lists.newArrayList();
    Map<String, List<TimeSeriesResponse.TimeSeries>> map = Maps.newHashMap();
    Map<String, TimeSeriesResponse.TimeSeries> clusterTsMap = Maps.newHashMap();
    TreeSet<String> tenantNames = Sets.newTreeSet();

    preProcessResponse(response, config.getTenantType(), map, clusterTsMap, tenantNames);

    // Total vcores and memory are the denominators for every tenant and cluster percentage below.
    TimeSeriesResponse.TimeSeries clusterTotalVCores =
      clusterTsMap.get(UsageMetricDef.YARN_CLUSTER_TOTAL_VCORE.getMetricField());
    TimeSeriesResponse.TimeSeries clusterTotalMem =
      clusterTsMap.get(UsageMetricDef.YARN_CLUSTER_TOTAL_MEMORY.getMetricField());

    for (Map.Entry<String, List<TimeSeriesResponse.TimeSeries>> entry : map.entrySet()) {
      String tenantName = entry.getKey();

      // Applied before the leaf check, so a target pool's non-leaf parents are dropped by either
      // test.
      if (filter(targetTenant, tenantName)) {
        continue;
      }

      // If POOL type config and the pool is not a leaf pool, do not add
      if (UtilizationReportConfig.UtilizationReportTenantType.POOL.equals(config.getTenantType()) &&
        !YarnServiceState.isLeaf(tenantNames, tenantName)) {
        continue;
      }

      // Created before aggregation; the percentage and averaged series below all go onto this one
      // tenant.
      UtilizationReportTenant tenant = new UtilizationReportTenant(tenantName);

      Map<String, TimeSeriesResponse.TimeSeries> perTenant =
        ReportsUtils.aggregatePoolUserTimeSeries(entry.getValue());

      // add percentages for vcores and memory
      final TimeSeriesResponse.TimeSeries tenantUsedVCores =
        perTenant.get(UsageMetricDef.YARN_POOL_USER_USED_VCORE.getMetricField());
      final TimeSeriesResponse.TimeSeries tenantUsedMem =
        perTenant.get(UsageMetricDef.YARN_POOL_USER_USED_MEMORY.getMetricField());

      // Add percentage timeseries to overall
      if (tenantUsedVCores != null) {
      // Update vcorePercentage
      String tenantUsedVcoresPercentage = UsageMetricDef.YARN_TENANT_USED_VCORE_PERCENTAGE.getMetricField();
      // The percentage goes into perTenant rather than onto the tenant, so the addTimeSeries call
      // at the end of the loop emits it with the raw series. The scale passed is the same 1/3600
      // used for the hourly averages.
      perTenant.put(tenantUsedVcoresPercentage,
              ReportsUtils.safeGeneratePercentageTimeSeries(tenantUsedVCores, clusterTotalVCores, tenantUsedVcoresPercentage, SECONDS_IN_HOUR_AS_DENOMINATOR));
      }
      if (tenantUsedMem != null) {
      // Update memPercentage
      String tenantUsedMemPercentage = UsageMetricDef.YARN_TENANT_USED_MEMORY_PERCENTAGE.getMetricField();
      // Same handling for memory; skipped when the tenant has no used-memory series.
      perTenant.put(tenantUsedMemPercentage,
                   ReportsUtils.safeGeneratePercentageTimeSeries(tenantUsedMem, clusterTotalMem, tenantUsedMemPercentage, SECONDS_IN_HOUR_AS_DENOMINATOR));
      }

      // v-core-seconds timeseries to hours
      safeScaleTimeSeriesAndUpdateMetadata(tenantUsedVCores, SECONDS_IN_HOUR_AS_DENOMINATOR,
        UsageMetricDef.YARN_TENANT_USED_VCORE_AVG_OVER_TIME.getMetricField(), "vcores", tenant, numOfHours);
      // allocated v-cores averaged over time
      safeScaleTimeSeriesAndUpdateMetadata(perTenant.get(UsageMetricDef.YARN_POOL_USER_ALLOCATED_VCORE.getMetricField()),
        SECONDS_IN_HOUR_AS_DENOMINATOR, UsageMetricDef.YARN_TENANT_ALLOCATED_VCORE_AVG_OVER_TIME.getMetricField(), "vcores", tenant, numOfHours);
      // used memory averaged over time
      safeScaleTimeSeriesAndUpdateMetadata(tenantUsedMem, SECONDS_IN_HOUR_AS_DENOMINATOR,
        UsageMetricDef.YARN_TENANT_USED_MEMORY_AVG_OVER_TIME.getMetricField(), "megabytes", tenant, numOfHours);
      // allocated memory
      safeScaleTimeSeriesAndUpdateMetadata(perTenant.get(UsageMetricDef.YARN_POOL_USER_ALLOCATED_MEMORY.getMetricField()),
        SECONDS_IN_HOUR_AS_DENOMINATOR, UsageMetricDef.YARN_TENANT_ALLOCATED_MEMORY_AVG_OVER_TIME.getMetricField(), "megabytes", tenant, numOfHours);

      // add them to baseline perTenant
      addTimeSeries(tenant, perTenant.values(), numOfHours);

      // By now the tenant holds its raw series, the two percentages, and four series scaled by
      // 1/3600 into averages with vcores or megabytes units, e.g. 7200 vcore-seconds in an hour
      // becomes an average of 2 vcores.
      tenants.add(tenant);
    }


    // Add overall yarn metrics
    TimeSeriesResponse.TimeSeries clusterUsedVCores =
      clusterTsMap.get(UsageMetricDef.YARN_CLUSTER_USED_VCORE.getMetricField());
    // Cluster used vcores and memory come from the same map as the totals and may be null.
    TimeSeriesResponse.TimeSeries clusterUsedMem =
      clusterTsMap.get(UsageMetricDef.YARN_CLUSTER_USED_MEMORY.getMetricField());

    // add percentages
    TimeSeriesResponse.TimeSeries clusterUsedVCoresPercentage =
      ReportsUtils.safeGeneratePercentageTimeSeries(clusterUsedVCores, clusterTotalVCores,
        UsageMetricDef.YARN_CLUSTER_USED_VCORES_PERCENTAGE.getMetricField(), SECONDS_IN_HOUR_AS_DENOMINATOR);
    // Percentages are computed from the unscaled used series before the averaging step below.
    TimeSeriesResponse.TimeSeries clusterUsedMemPercentage =
      ReportsUtils.safeGeneratePercentageTimeSeries(clusterUsedMem, clusterTotalMem,
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY_PERCENTAGE.getMetricField(), SECONDS_IN_HOUR_AS_DENOMINATOR);

    // scale to averages over time
    safeScaleTimeSeriesAndUpdateMetadata(clusterUsedVCores, SECONDS_IN_HOUR_AS_DENOMINATOR,
      UsageMetricDef.YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME.getMetricField(), "vcores", report, numOfHours);
    // The scaled copies are added straight to the report under the AVG_OVER_TIME expressions, e.g.
    // 36000 vcore-seconds in an hour becomes 10 vcores.
    safeScaleTimeSeriesAndUpdateMetadata(clusterUsedMem, SECONDS_IN_HOUR_AS_DENOMINATOR,
      UsageMetricDef.YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME.getMetricField(), "megabytes", report, numOfHours);

    // Keyed by each series' own metric expression; a null series is skipped.
    safePutTimeSeriesIntoMap(clusterUsedVCores, clusterTsMap);
    safePutTimeSeriesIntoMap(clusterUsedMem, clusterTsMap);

    // The cluster percentages reach the report only through this map.
    safePutTimeSeriesIntoMap(clusterUsedVCoresPercentage, clusterTsMap);
    safePutTimeSeriesIntoMap(clusterUsedMemPercentage, clusterTsMap);

    // add cluster metrics
    addTimeSeries(report, clusterTsMap.values(), numOfHours);

    // The tenant list is set after the cluster metrics are added.
    report.setTenants(tenants);
  }

  /**
   * Builds Impala reports. For POOL tenants and for the cluster it adds reserved and utilized
   * memory, their share of total memory, peak-time related values and histograms. It also sums
   * counter metrics across tenants into cluster totals.
   */
  @VisibleForTesting
  void processImpalaResponse(TimeSeriesQueryResponse response, UtilizationReport report, String clusterName, String serviceName, String targetTenant, final TimeSeriesQueryService queryService, final CurrentUserManager currentUserManager) {
    Preconditions.checkNotNull(response);
    Preconditions.checkNotNull(report);
    Preconditions.checkNotNull(report.getConfiguration());
    // clusterName is required because every follow-up point and histogram query is scoped by it.
    Preconditions.checkNotNull(clusterName);

    // An empty response leaves the report without metrics or tenants.
    if (response.getResponses() == null || response.getResponses().isEmpty()) {
      THROTTLED_LOG.warn("IMPALA usage timeseries response is empty");
      return;
    }

    UtilizationReportConfig config = report.getConfiguration();
    long numOfHours = getNumOfHours(report);
    List<UtilizationReportTenant> tenants = Lists.newArrayList();
    Map<String, List<TimeSeriesResponse.TimeSeries>> map = Maps.newHashMap();
    Map<String, TimeSeriesResponse.TimeSeries> clusterTsMap = Maps.newHashMap();
    TreeSet<String> tenantNames = Sets.newTreeSet();

    preProcessResponse(response, config.getTenantType(), map, clusterTsMap, tenantNames);

    // Removed so the final addTimeSeries does not emit total memory as its own metric. It serves
    // only as the denominator and as the total for peak-time lookups.
    TimeSeriesResponse.TimeSeries totalMemory = clusterTsMap.remove(UsageMetricDef.IMPALA_MEM.getMetricField());
    if (totalMemory == null) {
      THROTTLED_LOG.warn("Total memory available to Impala is not available.");
    }

    Map<String, Double> clusterCounters = Maps.newHashMap();
    // Add all counter metrics.
    for (UsageMetricDef metricDef : UsageMetricDef.IMPALA_CLUSTER_COUNTER_METRICS) {
      // Every counter starts at 0.0, so each has a cluster total even with no tenants, and
      // addTenantCounterToCluster can read it without getting null.
      clusterCounters.put(metricDef.getMetricField(), 0.0);
    }

    for (Map.Entry<String, List<TimeSeriesResponse.TimeSeries>> entry : map.entrySet()) {
      String tenantName = entry.getKey();

      // Same prefix filter as the YARN path: the target and its dot-separated sub-pools are kept.
      if (filter(targetTenant, tenantName)) {
        continue;
      }

      // If POOL type config and the pool is not a leaf pool, do not add
      if (config.getTenantType() == UtilizationReportConfig.UtilizationReportTenantType.POOL &&
              !YarnServiceState.isLeaf(tenantNames, tenantName)) {
        continue;
      }

      Map<String, TimeSeriesResponse.TimeSeries> perTenant =
              ReportsUtils.aggregatePoolUserTimeSeries(entry.getValue());

      UtilizationReportTenant tenant = new UtilizationReportTenant(tenantName);

      // Pool and user granularity have different histogram charts.
      if (UtilizationReportConfig.UtilizationReportTenantType.POOL.equals(config.getTenantType()) && totalMemory != null) {
        // Removing the two series keeps addTimeSeries below from adding them a second time, since
        // handleImpalaReservedAndUtilizedStreams adds them itself. For USER reports, or when total
        // memory is missing, they stay in perTenant as ordinary series.
        TimeSeriesResponse.TimeSeries reserved = perTenant.remove(UsageMetricDef.IMPALA_POOL_MEM_RESERVED_FROM_IMPALAD.getMetricField());
        TimeSeriesResponse.TimeSeries utilized = perTenant.remove(UsageMetricDef.IMPALA_POOL_MEM_USAGE_FROM_IMPALAD.getMetricField());

        // Scale 1.0; nothing is added when the tenant lacks the reserved series.
        generateAndAddPercentageTimeSeries(reserved, totalMemory, tenant, UsageMetricDef.IMPALA_MEM_RESERVED_PERCENTAGE.getMetricField(), 1.0, numOfHours);
        generateAndAddPercentageTimeSeries(utilized, totalMemory, tenant, UsageMetricDef.IMPALA_MEM_UTILIZED_PERCENTAGE.getMetricField(), 1.0, numOfHours);
        // add reserved/utilized metrics and histograms
        handleImpalaReservedAndUtilizedStreams(tenant, reserved, utilized, clusterName, serviceName, FOR_TENANT, tenantName, totalMemory, numOfHours, queryService, currentUserManager);
      }

      // Emits all series left in perTenant, which for POOL reports excludes the reserved and
      // utilized series.
      addTimeSeries(tenant, perTenant.values(), numOfHours);

      // Must follow addTimeSeries, because it reads the counter sums from the tenant's converted
      // metrics.
      addTenantCounterToCluster(clusterCounters, tenant);

      tenants.add(tenant);
    }

    // Tenants are set before the cluster memory steps, which add only cluster-level metrics.
    report.setTenants(tenants);

    // Removed from the cluster map for the same reason as the tenant series: they are added once,
    // by the handler call below.
    TimeSeriesResponse.TimeSeries clusterReservedMem = clusterTsMap.remove(UsageMetricDef.IMPALA_MEM_RESERVED_FROM_IMPALAD.getMetricField());
    TimeSeriesResponse.TimeSeries clusterUtilizedMem = clusterTsMap.remove(UsageMetricDef.IMPALA_MEM_USAGE_FROM_IMPALAD.getMetricField());
    // When totalMemory is null neither cluster percentage is added, but the handler below still
    // runs.
    generateAndAddPercentageTimeSeries(clusterReservedMem, totalMemory, report, UsageMetricDef.IMPALA_MEM_RESERVED_PERCENTAGE.getMetricField(), 1.0, numOfHours);
    generateAndAddPercentageTimeSeries(clusterUtilizedMem, totalMemory, report, UsageMetricDef.IMPALA_MEM_UTILIZED_PERCENTAGE.getMetricField(), 1.0, numOfHours);
    // !FOR_TENANT and a null tenant name choose the cluster-wide and per-daemon metrics; the total
    // passed may be null here.
    handleImpalaReservedAndUtilizedStreams(report, clusterReservedMem, clusterUtilizedMem, clusterName, serviceName, !FOR_TENANT, null, totalMemory, numOfHours, queryService, currentUserManager);


    // The cluster counter is the sum of all counter metrics across all tenants, added as a total only.
    for (UsageMetricDef metricDef : UsageMetricDef.IMPALA_CLUSTER_COUNTER_METRICS) {
      // Each counter is added once, as a sum-only stat, e.g. tenants with sums 4 and 6 give a
      // cluster total of 10.
      report.addMetric(TimeSeriesStatsWrapper.newStatsWithSumOnly(metricDef.getMetricField(), clusterCounters.get(metricDef.getMetricField())));
    }

    // Adds the cluster series still in the map, which excludes total memory and the reserved and
    // utilized series removed above.
    addTimeSeries(report, clusterTsMap.values(), numOfHours);
  }

  /**
   * Adds one tenant's counter sums into the running cluster totals, e.g. a running 10.0 plus a
   * tenant sum of 2.5 gives 12.5.
   */
  private void addTenantCounterToCluster(Map<String, Double> clusterCounters, UtilizationReportTenant tenant) {
    Map<String, TimeSeriesStatsWrapper> map = Maps.newHashMap();

    for (TimeSeriesStatsWrapper stats : tenant.getMetrics()) {
      // Indexed by metric expression; if the tenant holds two stats with the same expression, the
      // later one is used.
      map.put(stats.getMetadata().getMetricExpression(), stats);
    }
    for (UsageMetricDef metricDef : UsageMetricDef.IMPALA_CLUSTER_COUNTER_METRICS) {
      String key = metricDef.getMetricField();
      // Tenants without a given counter leave that total unchanged.
      if (!map.containsKey(key)) {
        continue;
      }
      TimeSeriesStatsWrapper stats = map.get(key);
      double sum = clusterCounters.get(key);
      // A null sum counts as 0, so the running total stays the same.
      double delta = stats.getSum() == null ? 0 : stats.getSum();
      sum += delta;
      clusterCounters.put(key, sum);
    }
  }

  /**
   * Adds the reserved and utilized memory stats to base. The peak of each drives lookups of the
   * other metric: the reserved peak looks up utilized memory and the reserved histogram, and the
   * utilized peak looks up reserved memory and the utilized histogram. forTenant switches every
   * metric between pool level and cluster level.
   */
  @VisibleForTesting
  void handleImpalaReservedAndUtilizedStreams(UtilizationReportBase base, @Nullable TimeSeriesResponse.TimeSeries reserved, @Nullable TimeSeriesResponse.TimeSeries utilized, String clusterName, String serviceName, boolean forTenant, @Nullable String tenantName, TimeSeriesResponse.TimeSeries clusterTotalMem, long numOfHours, final TimeSeriesQueryService queryService, final CurrentUserManager currentUserManager) {
    Preconditions.checkNotNull(base);
    // Only tenant queries need the quoted and escaped pool name; cluster queries get null.
    String quotedTenantName = (forTenant) ? ReportsUtils.quoteAndEscape(tenantName) : null;

    UsageMetricDef utilizedMetric = (forTenant) ? UsageMetricDef.IMPALA_POOL_MEM_USAGE_FROM_IMPALAD : UsageMetricDef.IMPALA_MEM_USAGE_FROM_IMPALAD;
    UsageMetricDef histogramReservedMetric = (forTenant) ? UsageMetricDef.IMPALA_DAEMON_POOL_MEM_RESERVED : UsageMetricDef.IMPALA_MEM_RESERVED_PER_IMPALAD;
    UsageMetricDef reservedMetric = (forTenant) ? UsageMetricDef.IMPALA_POOL_MEM_RESERVED_FROM_IMPALAD : UsageMetricDef.IMPALA_MEM_RESERVED_FROM_IMPALAD;
    UsageMetricDef histogramUtilizedMetric = (forTenant) ? UsageMetricDef.IMPALA_DAEMON_POOL_MEM_USAGE : UsageMetricDef.IMPALA_MEM_USAGE_PER_IMPALAD;


    // A missing series adds no stat and sends no follow-up queries.
    if (reserved != null) {
      // Get the utilized value when Reserved is at its max
      TimeSeriesStatsWrapper reservedWrapper = TimeSeriesStatsWrapper.convertTimeSeries(reserved, numOfHours);
      // The wrapper is added before the lookup, and the call below fills in that wrapper's
      // related-value map.
      base.addMetric(reservedWrapper);
      queryAndGetHistogramForMaxValue(base, reservedWrapper, utilizedMetric, histogramReservedMetric, IMPALA_UTILIZED_MEM_WHEN_MAX_RESERVED, IMPALA_UTILIZED_PERCENTAGE_MEM_WHEN_MAX_RESERVED, clusterTotalMem, clusterName, serviceName, forTenant, quotedTenantName, queryService, currentUserManager);
    }

    if (utilized != null) {
      // Get the reserved value when utilized is at its max
      TimeSeriesStatsWrapper utilizedWrapper = TimeSeriesStatsWrapper.convertTimeSeries(utilized, numOfHours);
      base.addMetric(utilizedWrapper);
      // Mirrors the reserved branch with the metric roles swapped and the reserved-at-max-utilized
      // keys.
      queryAndGetHistogramForMaxValue(base, utilizedWrapper, reservedMetric, histogramUtilizedMetric, IMPALA_RESERVED_MEM_WHEN_MAX_UTILIZED, IMPALA_RESERVED_PERCENTAGE_MEM_WHEN_MAX_UTILIZED, clusterTotalMem, clusterName, serviceName, forTenant, quotedTenantName, queryService, currentUserManager);
    }
  }

  /**
   * Uses sourceStats' peak timestamp to read targetTimeSeriesMetric at that instant, storing it
   * and its percentage of total memory in sourceStats' related values. It then fetches a
   * targetHistogramMetric histogram for the same instant and adds it to base.
   */
  @VisibleForTesting
  public void queryAndGetHistogramForMaxValue(UtilizationReportBase base, TimeSeriesStatsWrapper sourceStats, UsageMetricDef targetTimeSeriesMetric, UsageMetricDef targetHistogramMetric, String targetAttributeKey, String targetAttributeKeyForPercentage, TimeSeriesResponse.TimeSeries clusterTotalMem, String clusterName, String serviceName, boolean forTenant, String quotedTenantName, final TimeSeriesQueryService queryService, final CurrentUserManager currentUserManager) {
    Long maxTimestamp = sourceStats.getMaxTimestampMs();
    // With no peak timestamp nothing is queried and neither related values nor a histogram are
    // added.
    if (maxTimestamp == null) {
      return;
    }
    Instant targetInstant = new Instant(maxTimestamp);
    // Returns null on an empty result or on any exception, which leads to the null-value branch
    // below.
    TimeSeriesResponse.TimeSeries timeSeries = safeGetSingleTimeSeries(ReportsUtils.getTsQueryWithClusterAndServiceName(targetTimeSeriesMetric, clusterName, serviceName, forTenant, quotedTenantName), maxTimestamp, queryService, currentUserManager);

    // Takes the point nearest the peak instant from the minute-long raw window.
    Double value = ReportsUtils.safeRetrieveClosestPoint(timeSeries, targetInstant);
    if (value != null) {
      // Stored under the caller's key, e.g. IMPALA_UTILIZED_MEM_WHEN_MAX_RESERVED when the source
      // is the reserved series.
      sourceStats.getRelatedValue().put(targetAttributeKey, value);

      // Add total mem as a related value
      Double total = ReportsUtils.safeRetrieveClosestPoint(clusterTotalMem, targetInstant);
      // When safeRetrieveClosestPoint on clusterTotalMem gives null, neither the total nor the
      // percentage is stored. On the cluster path totalMemory may be null, since processImpalaResponse only
      // logs when IMPALA_MEM is absent. A zero total yields Infinity or NaN, not an exception.
      // Example: value 30 GB at total 120 GB is stored as 25.0.
      if (total != null) {
        sourceStats.getRelatedValue().put(IMPALA_TOTAL_MEM, total);
        sourceStats.getRelatedValue().put(targetAttributeKeyForPercentage, 100 * value / total);
      }

    } else {
      THROTTLED_LOG.info(String.format("No timeseries for %s at %s for cluster %s, tenant %s", targetHistogramMetric.getMetricField(), new Instant(maxTimestamp).toString(), clusterName, quotedTenantName));
    }

    // The histogram is fetched whether or not the point lookup above found a value.
    AvroHistogram histogram = safeGetSingleHistogram(ReportsUtils.getTsQueryWithClusterAndServiceName(targetHistogramMetric, clusterName, serviceName, forTenant, quotedTenantName), maxTimestamp, queryService, currentUserManager);
    if (histogram != null) {
      // Histograms go to base's own list, not onto the source stats.
      base.getHistograms().add(histogram);
    } else {
      THROTTLED_LOG.info(String.format("No histogram for %s at %s for cluster %s, tenant %s", targetHistogramMetric.getMetricField(), new Instant(maxTimestamp).toString(), clusterName, quotedTenantName));
    }

  }

  /**
   * Returns the first histogram of the first single-query response in the first bulk response. The
   * query is at raw rollup over [timestamp - 60000, timestamp] and passes the current user's name
   * and ROLE_ADMIN flag, e.g. timestamp 1000000 queries 940000 to 1000000.
   */
  @Nullable
  private AvroHistogram safeGetSingleHistogram(String tsquery, Long timestamp, final TimeSeriesQueryService queryService, final CurrentUserManager currentUserManager) {
    Preconditions.checkNotNull(tsquery);
    Preconditions.checkNotNull(timestamp);

    TimeSeriesHistogramsResponse histogramResp;

    try {
      histogramResp = queryService.queryTimeSeriesHistograms(Lists.newArrayList(TimeSeriesQueryService.Query.create(tsquery)),
              timestamp - ONE_MINUTES_IN_MILLIS, timestamp, LDBTimeSeriesRollup.RAW.toString(), true,
              currentUserManager.getUsername(),
              currentUserManager.hasAuthority("ROLE_ADMIN"));

      TimeSeriesBulkQueryHistogramsResponse bulkResponse = null;
      TimeSeriesSingleQueryHistogramsResponse singleResp = null;

      // Each level is checked for emptiness before indexing, so an empty result at any depth falls
      // through to null.
      if (histogramResp.getBulkQueryResponses().size() > 0) {
        bulkResponse = histogramResp.getBulkQueryResponses().get(0);
      }
      if (bulkResponse != null && bulkResponse.getSingleQueryResponses().size() > 0) {
        singleResp = bulkResponse.getSingleQueryResponses().get(0);
      }
      if (singleResp != null && singleResp.getHistograms().getHistograms().size() > 0) {
        return singleResp.getHistograms().getHistograms().get(0);
      }

    } catch (Exception ex) {
      // Every exception, including one from the service call, is logged and turned into a null
      // result.
      THROTTLED_LOG.warn(String.format("Error getting histogram response for query: %s at %s.", tsquery, new Instant(timestamp).toString()), ex);
    }
    return null;
  }

  /**
   * Runs a raw-rollup query over the minute ending at timestamp and converts the first stream of
   * the first response; returns null when there is none.
   */
  @Nullable
  private TimeSeriesResponse.TimeSeries safeGetSingleTimeSeries(String tsquery, Long timestamp, final TimeSeriesQueryService queryService, final CurrentUserManager currentUserManager) {

    Preconditions.checkNotNull(tsquery);
    Preconditions.checkNotNull(timestamp);

    TimeSeriesQueryResponse response;
    try {
      // Only return the latest value
      response = queryService.queryTimeSeries(tsquery, timestamp - ONE_MINUTES_IN_MILLIS, timestamp, false, false, LDBTimeSeriesRollup.RAW, true,
              currentUserManager.getUsername(),
              currentUserManager.hasAuthority("ROLE_ADMIN"));

      TimeSeriesSingleQueryResponse singleResp = null;
      // An empty response list or empty stream list both give null rather than an index error.
      if (response.getResponses().size() > 0) {
        singleResp = response.getResponses().get(0);
      }
      if (singleResp != null && singleResp.getTimeSeries().size() > 0) {
        return transformStream(singleResp.getTimeSeries().get(0));
      }

    } catch (Exception ex) {
      // Any exception is logged with the query and instant and becomes null.
      THROTTLED_LOG.warn(String.format("Error getting timeseries response for query: %s at %s.", tsquery, new Instant(timestamp).toString()), ex);
    }
    return null;
  }

  /**
   * Converts the stream using the rollup recorded in its own metadata.
   */
  @VisibleForTesting
  TimeSeriesResponse.TimeSeries transformStream(TimeSeriesStream stream) {
    return TimeSeriesResponse.transformStream(stream, stream.getMetadata().getRollup());
  }

  /**
   * Adds numerator/denominator as a percentage series under targetMetricExpression; it does
   * nothing when either input is null, as happens when total Impala memory is missing.
   */
  private void generateAndAddPercentageTimeSeries(@Nullable TimeSeriesResponse.TimeSeries numerator, @Nullable TimeSeriesResponse.TimeSeries denominator, UtilizationReportBase base, String targetMetricExpression, double scale, long numOfHours) {
    Preconditions.checkNotNull(base);
    Preconditions.checkNotNull(targetMetricExpression);
    if (numerator == null || denominator == null) {
      return;
    }
    TimeSeriesResponse.TimeSeries percentage = ReportsUtils.safeGeneratePercentageTimeSeries(numerator, denominator, targetMetricExpression, scale);
    safeAddTimeSeries(base, percentage, numOfHours);
  }

  /**
   * Keys by the series' own metric expression, replacing any entry already stored there; null is
   * ignored.
   */
  private void safePutTimeSeriesIntoMap(@Nullable TimeSeriesResponse.TimeSeries timeSeries, Map<String, TimeSeriesResponse.TimeSeries> map) {
    if (timeSeries == null) {
      return;
    }
    map.put(timeSeries.getMetadata().getMetricExpression(), timeSeries);
  }

  /**
   * Wrapper around ReportsUtils.unionTimeSeries. Copies the impala points with their last field cleared
   * before the union.
   */
  private TimeSeriesResponse.TimeSeries unionYarnImpala(@Nullable TimeSeriesResponse.TimeSeries yarn, @Nullable TimeSeriesResponse.TimeSeries impala, String metricExpression) {
    Preconditions.checkNotNull(metricExpression);

    // The incoming Impala series is left untouched; a new series with copied metadata is built.
    if (impala != null) {
      // x, y and type are kept; only the last point field is cleared
      List<TsPoint> adjustedImpalaData = Lists.newArrayList();
      for (TsPoint pt : impala.getData()) {
        // x, y and type are kept, and the fourth field is set to null.
        adjustedImpalaData.add(new TsPoint(pt.x, pt.y, pt.type, null));
      }

      impala= new TimeSeriesResponse.TimeSeries(TimeSeriesResponse.Metadata.copy(impala.getMetadata()), adjustedImpalaData, impala.getRollupUsed(), impala.getRelatedQueries());

    }


    // Either side may be null here; the result, possibly null, is returned as is.
    return ReportsUtils.unionTimeSeries(yarn, impala, metricExpression);
  }

  /**
   * A null series throws NullPointerException before the try. A series that fails to convert is
   * logged through the unthrottled LOG and dropped, so the remaining series are still added.
   */
  private void safeAddTimeSeries(UtilizationReportBase base, TimeSeriesResponse.TimeSeries timeSeries, long numOfHours) {
    Preconditions.checkNotNull(base);
    Preconditions.checkNotNull(timeSeries);
    try {
      base.addMetric(TimeSeriesStatsWrapper.convertTimeSeries(timeSeries, numOfHours));
    } catch (Exception e) {
      // Skip time series that fail to convert
      LOG.warn(String.format("Exception adding timeseries with tsquery %s", timeSeries.getMetadata().getTsquery()));
    }
  }

  /**
   * Scales source, gives the copy a new metric expression and units built from the numerator
   * string (e.g. "vcores"), and adds it to base. A null source is a no-op.
   */
  @Nullable
  private void safeScaleTimeSeriesAndUpdateMetadata(@Nullable TimeSeriesResponse.TimeSeries source, double scale, String newMetricExpression, String numerator, UtilizationReportBase base, long numOfHours) {
    if (source == null) {
      return;
    }
    // The series returned by safeScaleTimeSeries is the one relabelled and added.
    TimeSeriesResponse.TimeSeries newTimeSeries = (ReportsUtils.safeScaleTimeSeries(source, scale));
    ReportsUtils.updateMetadata(newTimeSeries, newMetricExpression, ReportsUtils.newUnitsWithNumerator(numerator));
    safeAddTimeSeries(base, newTimeSeries, numOfHours);
  }

  /**
   * Each series is converted on its own, so one failure skips only that series.
   */
  private void addTimeSeries(UtilizationReportBase base, Collection<TimeSeriesResponse.TimeSeries> timeSeriesList, long numOfHours) {
    Preconditions.checkNotNull(base);
    Preconditions.checkNotNull(timeSeriesList);

    for (TimeSeriesResponse.TimeSeries timeSeries : timeSeriesList) {
      safeAddTimeSeries(base, timeSeries, numOfHours);
    }
  }

  /**
   * Sorts each stream into tenants (per tenant name) or clusterTimeSeriesMap (per metric
   * expression) using the user-name or pool-name attribute. Each tenant name is also recorded in
   * the sorted tenantNames set that the leaf-pool checks use.
   */
  @VisibleForTesting
  void preProcessResponse(TimeSeriesQueryResponse response,
                          UtilizationReportConfig.UtilizationReportTenantType tenantType,
                          Map<String, List<TimeSeriesResponse.TimeSeries>> tenants,
                          Map<String, TimeSeriesResponse.TimeSeries> clusterTimeSeriesMap,
                          TreeSet<String> tenantNames) {
    Preconditions.checkNotNull(response);
    Preconditions.checkNotNull(tenantType);
    Preconditions.checkNotNull(tenants);
    Preconditions.checkNotNull(clusterTimeSeriesMap);
    Preconditions.checkNotNull(tenantNames);

    // USER reports group by the user-name attribute; POOL and any other type group by the
    // pool-name attribute.
    String fieldName = UtilizationReportConfig.UtilizationReportTenantType.USER.equals(tenantType) ?
            MonitoringTypes.USER_NAME_ATTRIBUTE.toString() : MonitoringTypes.POOL_NAME_ATTRIBUTE.toString();

    for (TimeSeriesSingleQueryResponse singleResponse : response.getResponses()) {
      for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
        // Each stream is converted with its own recorded rollup.
        TimeSeriesResponse.TimeSeries ts = TimeSeriesResponse.transformStream(stream, stream.getMetadata().getRollup());
        String tenantName = stream.getMetadata().getAttributes().get(fieldName);
        // A stream without the attribute is cluster-level; a later one with the same metric
        // expression replaces an earlier one.
        if (tenantName == null) {
          clusterTimeSeriesMap.put(ts.getMetadata().getMetricExpression(), ts);
        } else {
          // Tenant streams are appended, so one tenant can collect many streams, merged later by
          // aggregatePoolUserTimeSeries.
          if (!tenants.containsKey(tenantName)) {
            tenants.put(tenantName, Lists.<TimeSeriesResponse.TimeSeries>newArrayList());
          }
          tenants.get(tenantName).add(ts);
          tenantNames.add(tenantName);
        }
      }
    }
  }

  /**
   * Queries [start, end] in milliseconds at HOURLY rollup, passing the current user's name and
   * ROLE_ADMIN flag. An IOException goes back to the get*Data caller, which records it on the
   * report.
   */
  @VisibleForTesting
  public TimeSeriesQueryResponse getTimeSeriesResponse(String tsquery,
                                                       TimeRange timeRange,
                                                       final TimeSeriesQueryService queryService,
                                                       final CurrentUserManager currentUserManager) throws IOException {
    return queryService.queryTimeSeries(tsquery,
            timeRange.getStartDate().getMillis(), timeRange.getEndDate().getMillis(), false, false,
            LDBTimeSeriesRollup.HOURLY, true,
            currentUserManager.getUsername(),
            currentUserManager.hasAuthority("ROLE_ADMIN"));
  }

  /**
   * Returns a new config on each call: days-of-week values 1 through 5, all-day, grouped by POOL.
   */
  public static UtilizationReportConfig getDefaultConfig() {
    UtilizationReportConfig config = new UtilizationReportConfig();
    config.setName("Default Configuration");
    config.setDaysOfWeek(Lists.newArrayList(1, 2, 3, 4, 5));
    config.setIsAllDay(true);
    config.setTenantType(UtilizationReportConfig.UtilizationReportTenantType.POOL);
    return config;
  }

  /**
   * Both bounds come from PAST_30_DAYS_INCLUSIVE; the config argument is not read.
   */
  @VisibleForTesting
  protected static TimeRange getDefaultTimeRange(UtilizationReportConfig config) {
    TimeRange timeRange = new TimeRange();
    timeRange.setStartDate(TimePeriodType.PAST_30_DAYS_INCLUSIVE.getStartDate());
    timeRange.setEndDate(TimePeriodType.PAST_30_DAYS_INCLUSIVE.getEndDate());
    return timeRange;
  }

  /**
   * Determine if a tenant should be filtered out or not.
   *
   * @param targetTenant, the target tenant to filter to
   * @param tenantName, the tenant of the current time series
   * @return true if tenantName should not be shown
   */
  private boolean filter(@Nullable String targetTenant, String tenantName) {
    // A null tenant name fails here, but a null or empty target disables filtering.
    Preconditions.checkNotNull(tenantName);
    if (Strings.isNullOrEmpty(targetTenant)) {
      // no target tenant set - do not filter
      return false;
    }
    // The dot is required, e.g. with target "root.a", "root.a" and "root.a.b" are kept while
    // "root.ab" is filtered out.
    if (targetTenant.equals(tenantName) || tenantName.startsWith(targetTenant + ".")) {
      // Do not filter. The tenant is the target or one of its sub-pools
      return false;
    }

    // subtenant to be filtered
    return true;
  }
}
