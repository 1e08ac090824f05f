/*
 * Builds a UtilizationReport filled with random but plausible numbers, so the report UI can be
 * exercised without real monitoring data. A static block fills name-to-units maps for report-wide
 * and per-tenant metrics and histograms, plus per-metric value ranges. createDummyData seeds one
 * shared Random and calls createBaseReport. That method builds the report-wide metrics and
 * histograms, then one tenant per entry in TENANTS, each with freshly drawn per-tenant metrics and
 * histograms. Every metric becomes a single-point time series with rollup statistics, and every
 * histogram gets ten linear bins sized from its units.
 */
package com.wellerix.reports.debug;

import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramBin;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRollupStatistics;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.wellerix.server.web.common.charts.include.TsPoint;
import com.wellerix.server.web.reports.TimeSeriesStatsWrapper;
import com.wellerix.server.web.reports.UtilizationReport;
import com.wellerix.server.web.reports.UtilizationReportTenant;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.joda.time.Instant;

/**
 * An abstraction over the UtilizationReport class and the creation
 * of dummy data. This class is useful for populating UtilizationReport
 * objects when debugging the UI and data-retrieval processes is not
 * yet in-place.
 */
public class UtilizationReportDataGenerator {

  /**
   * One generator shared by every method here. Reseeding it in createDummyData fixes the whole
   * sequence of draws that follows.
   */
  private static Random random = new Random();
  /**
   * Each units object gets one numerator in the static block. The maps below store these same
   * instances, which maxForUnits, createRollupStatistics and randomValue compare against.
   */
  private static TimeSeriesResponse.Units BYTES = new TimeSeriesResponse.Units();
  private static TimeSeriesResponse.Units MEGABYTES = new TimeSeriesResponse.Units();
  private static TimeSeriesResponse.Units VCORES = new TimeSeriesResponse.Units();
  private static TimeSeriesResponse.Units PERCENT = new TimeSeriesResponse.Units();
  private static TimeSeriesResponse.Units SECONDS = new TimeSeriesResponse.Units();
  private static TimeSeriesResponse.Units QUERIES = new TimeSeriesResponse.Units();
  /**
   * Keys are metric expressions and values are their units. Several names also appear in
   * PER_TENANT_METRICS, so they are generated at both the report and the tenant level.
   */
  private final static Map<String, TimeSeriesResponse.Units> ACROSS_TENANT_METRICS = Maps.newHashMap();
  private final static Map<String, TimeSeriesResponse.Units> PER_TENANT_METRICS = Maps.newHashMap();
  private final static Map<String, TimeSeriesResponse.Units> ACROSS_TENANT_HISTOGRAMS = Maps.newHashMap();
  private final static Map<String, TimeSeriesResponse.Units> PER_TENANT_HISTOGRAMS = Maps.newHashMap();
  /**
   * Paired with METRIC_MAX to give the range a metric's value is drawn from. Metrics absent from
   * both fall back to 0 and maxForUnits in the three-argument randomValue.
   */
  private final static Map<String, Double> METRIC_MIN = Maps.newHashMap();
  private final static Map<String, Double> METRIC_MAX = Maps.newHashMap();
  /**
   * Each name becomes one tenant, added to the report in this list order.
   */
  private static List<String> TENANTS = ImmutableList.of("Engineering", "Finance", "IT", "Development", "Research", "HR",
      "Sales", "Global Support", "QA", "Sales Engineering");
  /**
   * Assigned in the static block, which runs during class initialization before any method can
   * read it.
   */
  private static int NUMBER_OF_BINS;

  // Initialize and prepare data structures that dictate how to
  // generate the dummy data
  static {
    // Must run before any units object is compared or copied into metadata, since that copies its
    // numerators.
    BYTES.getNumerators().add("bytes");
    MEGABYTES.getNumerators().add("megabytes");
    VCORES.getNumerators().add("vcores");
    PERCENT.getNumerators().add("percent");
    SECONDS.getNumerators().add("seconds");
    QUERIES.getNumerators().add("queries");

    ACROSS_TENANT_METRICS.put("cpu_percent_across_hosts", PERCENT);
    ACROSS_TENANT_METRICS.put("physical_memory_used_across_hosts", PERCENT);
    ACROSS_TENANT_METRICS.put("yarn_reports_containers_used_vcores_percentile", PERCENT);
    ACROSS_TENANT_METRICS.put("yarn_reports_containers_used_memory_percentile", PERCENT);

    PER_TENANT_METRICS.put("fair_share_vcores", VCORES);
    PER_TENANT_METRICS.put("fair_share_mb", BYTES);
    PER_TENANT_METRICS.put("steady_fair_share_vcores", VCORES);
    PER_TENANT_METRICS.put("steady_fair_share_mb", BYTES);

    PER_TENANT_METRICS.put("yarn_reports_containers_allocated_vcores", VCORES);
    PER_TENANT_METRICS.put("yarn_reports_containers_allocated_memory_avg", MEGABYTES);
    PER_TENANT_METRICS.put("yarn_reports_containers_used_vcores", VCORES);
    PER_TENANT_METRICS.put("yarn_reports_containers_used_memory", BYTES);

    PER_TENANT_METRICS.put("config_min_vcores", VCORES);
    PER_TENANT_METRICS.put("config_min_mb", BYTES);
    PER_TENANT_METRICS.put("config_max_vcores", VCORES);
    PER_TENANT_METRICS.put("config_max_mb", BYTES);

    PER_TENANT_METRICS.put("pending_containers_percentile_all", PERCENT);
    PER_TENANT_METRICS.put("fair_share_vcores_during_contention", VCORES);
    PER_TENANT_METRICS.put("fair_share_mb_during_contention", BYTES);
    PER_TENANT_METRICS.put("steady_fair_share_vcores_during_contention", VCORES);
    PER_TENANT_METRICS.put("steady_fair_share_mb_during_contention", BYTES);
    PER_TENANT_METRICS.put("yarn_reports_containers_used_vcores_percentile", PERCENT);
    PER_TENANT_METRICS.put("yarn_reports_containers_used_memory_percentile", PERCENT);

    ACROSS_TENANT_METRICS.put("total_impala_admission_controller_local_backend_mem_reserved_across_impala_daemon_pools", BYTES);
    ACROSS_TENANT_METRICS.put("total_impala_admission_controller_local_backend_mem_usage_across_impala_daemon_pools", BYTES);
    ACROSS_TENANT_METRICS.put("impala_mem_reserved_percentage", PERCENT);
    ACROSS_TENANT_METRICS.put("impala_mem_utilized_percentage", PERCENT);
    ACROSS_TENANT_METRICS.put("counter_delta(queries_ingested_rate)", QUERIES);
    ACROSS_TENANT_METRICS.put("counter_delta(queries_rejected_rate)", QUERIES);
    ACROSS_TENANT_METRICS.put("counter_delta(queries_oom_rate)", QUERIES);
    ACROSS_TENANT_METRICS.put("counter_delta(queries_timed_out_rate)", QUERIES);
    ACROSS_TENANT_METRICS.put("counter_delta(impala_query_admission_wait_rate)", SECONDS);

    PER_TENANT_METRICS.put("total_impala_admission_controller_local_backend_mem_reserved_across_impala_daemon_pools", BYTES);
    PER_TENANT_METRICS.put("total_impala_admission_controller_local_backend_mem_usage_across_impala_daemon_pools", BYTES);
    PER_TENANT_METRICS.put("counter_delta(impala_query_memory_spilled_rate)", BYTES);
    PER_TENANT_METRICS.put("impala_mem_reserved_percentage", PERCENT);
    PER_TENANT_METRICS.put("impala_mem_utilized_percentage", PERCENT);
    PER_TENANT_METRICS.put("counter_delta(queries_ingested_rate)", QUERIES);
    PER_TENANT_METRICS.put("counter_delta(queries_rejected_rate)", QUERIES);
    PER_TENANT_METRICS.put("counter_delta(queries_oom_rate)", QUERIES);
    PER_TENANT_METRICS.put("counter_delta(queries_timed_out_rate)", QUERIES);
    PER_TENANT_METRICS.put("counter_delta(impala_query_admission_wait_rate)", SECONDS);

    ACROSS_TENANT_HISTOGRAMS.put(
        "last(total_impala_admission_controller_local_backend_mem_reserved_across_impala_daemon_pools)", BYTES);
    ACROSS_TENANT_HISTOGRAMS.put(
        "last(total_impala_admission_controller_local_backend_mem_usage_across_impala_daemon_pools)", BYTES);
    PER_TENANT_HISTOGRAMS.put("last(impala_admission_controller_local_backend_mem_reserved)", BYTES);
    PER_TENANT_HISTOGRAMS.put("last(impala_admission_controller_local_backend_mem_usage)", BYTES);

    // The ranges are in each metric's own units: percent metrics stay within 0 to 100, and vcore
    // and byte counts use raw counts. The impala reserved and usage totals are bytes, but their
    // ranges are 80 to 90 and 70 to 80.
    METRIC_MIN.put("cpu_percent_across_hosts", 90.0);
    METRIC_MAX.put("cpu_percent_across_hosts", 100.0);
    METRIC_MIN.put("physical_memory_used_across_hosts", 90.0);
    METRIC_MAX.put("physical_memory_used_across_hosts", 100.0);
    METRIC_MIN.put("yarn_reports_containers_used_vcores_percentile", 60.0);
    METRIC_MAX.put("yarn_reports_containers_used_vcores_percentile", 90.0);
    METRIC_MIN.put("yarn_reports_containers_used_memory_percentile", 60.0);
    METRIC_MAX.put("yarn_reports_containers_used_memory_percentile", 90.0);
    METRIC_MIN.put("total_impala_admission_controller_local_backend_mem_reserved_across_impala_daemon_pools", 80.0);
    METRIC_MAX.put("total_impala_admission_controller_local_backend_mem_reserved_across_impala_daemon_pools", 90.0);
    METRIC_MIN.put("total_impala_admission_controller_local_backend_mem_usage_across_impala_daemon_pools", 70.0);
    METRIC_MAX.put("total_impala_admission_controller_local_backend_mem_usage_across_impala_daemon_pools", 80.0);
    METRIC_MIN.put("yarn_reports_containers_allocated_vcores", 5000.0);
    METRIC_MAX.put("yarn_reports_containers_allocated_vcores", 7000.0);
    METRIC_MIN.put("yarn_reports_containers_allocated_memory_avg", 50000.0);
    METRIC_MAX.put("yarn_reports_containers_allocated_memory_avg", 70000.0);
    METRIC_MIN.put("yarn_reports_containers_used_vcores", 3000.0);
    METRIC_MAX.put("yarn_reports_containers_used_vcores", 5000.0);
    METRIC_MIN.put("yarn_reports_containers_used_memory", 300000000.0);
    METRIC_MAX.put("yarn_reports_containers_used_memory", 500000000.0);
    METRIC_MIN.put("config_min_vcores", 0.0);
    METRIC_MAX.put("config_min_vcores", 1000.0);
    METRIC_MIN.put("config_min_mb", 0.0);
    METRIC_MAX.put("config_min_mb", 100000000.0);
    METRIC_MIN.put("config_max_vcores", 9000.0);
    METRIC_MAX.put("config_max_vcores", 10000.0);
    METRIC_MIN.put("config_max_mb", 900000000.0);
    METRIC_MAX.put("config_max_mb", 1000000000.0);
    METRIC_MIN.put("counter_delta(queries_ingested_rate)", 1000.0);
    METRIC_MAX.put("counter_delta(queries_ingested_rate)", 2000.0);

    NUMBER_OF_BINS = 10;
  }

  /**
   * With the same seed, the values, bins and counts repeat. The timestamps do not, because they
   * are read from the current clock.
   */
  public static UtilizationReport createDummyData(TimeRange timeRange, long seed) {
    random.setSeed(seed);

    UtilizationReport report = createBaseReport(timeRange);

    return report;
  }

  /**
   * The tenant type POOL is set on both the config and the report. The tenant list starts empty
   * and is filled below, one tenant per TENANTS entry.
   */
  private static UtilizationReport createBaseReport(TimeRange timeRange) {
    UtilizationReportConfig config = new UtilizationReportConfig();
    config.setTenantType(UtilizationReportConfig.UtilizationReportTenantType.POOL);

    UtilizationReport report = new UtilizationReport(config, timeRange);
    report.setStartDate(timeRange.getStartDate());
    report.setEndDate(timeRange.getEndDate());
    report.setTenantType(UtilizationReportConfig.UtilizationReportTenantType.POOL);
    report.setTenants(Lists.<UtilizationReportTenant>newArrayList());
    report.setMetrics(createAcrossTenantMetrics());
    report.setHistograms(createAcrossTenantHistograms());

    // Each tenant draws its own values, so the draws for a tenant depend on how many tenants came
    // before it in TENANTS.
    for (String tenantName : TENANTS) {
      report.getTenants().add(createTenant(tenantName));
    }

    return report;
  }

  private static List<TimeSeriesStatsWrapper> createAcrossTenantMetrics() {
    List<TimeSeriesResponse.TimeSeries> metrics = Lists.newArrayList();

    // Draws happen in the HashMap's key order. Adding or removing a metric can therefore shift the
    // values every later metric receives under the same seed.
    for (String metricName : ACROSS_TENANT_METRICS.keySet()) {
      TimeSeriesResponse.Units units = ACROSS_TENANT_METRICS.get(metricName);
      metrics.add(createMetric(metricName,
          randomValue(METRIC_MIN.get(metricName), METRIC_MAX.get(metricName), units), units));
    }

    return TimeSeriesStatsWrapper.convertTimeSeries(metrics, 1L);
  }

  private static List<TimeSeriesStatsWrapper> createTenantMetrics() {
    List<TimeSeriesResponse.TimeSeries> metrics = Lists.newArrayList();

    // Called once per tenant, so each tenant gets its own independent random values for the same
    // set of metric names.
    for (String metricName : PER_TENANT_METRICS.keySet()) {
      TimeSeriesResponse.Units units = PER_TENANT_METRICS.get(metricName);
      metrics.add(createMetric(metricName,
          randomValue(METRIC_MIN.get(metricName), METRIC_MAX.get(metricName), units), units));
    }

    return TimeSeriesStatsWrapper.convertTimeSeries(metrics, 1L);
  }

  private static List<AvroHistogram> createAcrossTenantHistograms() {
    List<AvroHistogram> histograms = Lists.newArrayList();

    for (String metricName : ACROSS_TENANT_HISTOGRAMS.keySet()) {
      TimeSeriesResponse.Units units = ACROSS_TENANT_HISTOGRAMS.get(metricName);
      histograms.add(createHistogram(metricName, units));
    }

    return histograms;
  }

  private static List<AvroHistogram> createTenantHistograms() {
    List<AvroHistogram> histograms = Lists.newArrayList();

    for (String metricName : PER_TENANT_HISTOGRAMS.keySet()) {
      TimeSeriesResponse.Units units = PER_TENANT_HISTOGRAMS.get(metricName);
      histograms.add(createHistogram(metricName, units));
    }

    return histograms;
  }

  /**
   * The tenant's metrics are built before its histograms, and that order decides which random
   * draws each one consumes.
   */
  private static UtilizationReportTenant createTenant(String name) {
    UtilizationReportTenant tenant = new UtilizationReportTenant(name);

    tenant.setMetrics(createTenantMetrics());
    tenant.setHistograms(createTenantHistograms());

    return tenant;
  }

  private static AvroHistogram createHistogram(String attributeName, TimeSeriesResponse.Units units) {
    List<AvroHistogramBin> bins = Lists.newArrayList();

    // For BYTES the maximum is 1e9, so binSize is 1e8. The ten bins then cover 0 to 1e8, 1e8 to
    // 2e8 and so on up to 1e9, with each end point equal to the next bin's start.
    double maxValue = maxForUnits(units);
    final double binSize = maxValue / NUMBER_OF_BINS;

    for (int i = 0; i < NUMBER_OF_BINS; ++i) {
      // Each bin's count is a random value from 0 to 100 rounded to a whole number, independent of
      // the bin's range.
      AvroHistogramBin bin = AvroHistogramBin.newBuilder()
          .setValue(Math.round(randomValue(0.0, 100.0)))
          .setStartPointInclusive(i * binSize)
          .setEndPointExclusive((i + 1) * binSize)
          .setFilterExpression("")
          .build();
      bins.add(bin);
    }

    Units histogramUnits = new Units();
    histogramUnits.setNumerators(units.getNumerators());
    histogramUnits.setDenominators(units.getDenominators());

    // Underscores become spaces and then each word is capitalized. For example,
    // "last(impala_admission_controller_local_backend_mem_usage)" gives "Last(impala Admission
    // Controller Local Backend Mem Usage)", since the parenthesis does not split a word.
    String displayName = WordUtils.capitalizeFully(StringUtils.join(StringUtils.split(attributeName, '_'), ' '));

    return AvroHistogram.newBuilder()
        .setAttributeName(attributeName)
        .setDisplayName(displayName)
        .setBins(bins)
        .setBinScale("LINEAR")
        .setType(AvroHistogramType.NUMERIC)
        .setScaleValue(5.0)
        .setGroupingUnits(histogramUnits)
        .build();
  }

  private static TimeSeriesResponse.TimeSeries createMetric(String metricName, Double value, TimeSeriesResponse.Units units) {
    // The clock is read once, so the metadata start, end and the single point all share the same
    // timestamp.
    long now = new Date().getTime();

    TimeSeriesResponse.Metadata metadata = new TimeSeriesResponse.Metadata();
    metadata.setMetricDisplayName(metricName);
    metadata.setMetricExpression(metricName);
    metadata.getUnits().getNumerators().addAll(units.getNumerators());
    metadata.getUnits().getDenominators().addAll(units.getDenominators());
    metadata.setEndTime(now);
    metadata.setStartTime(now);

    List<TsPoint> data = Lists.newArrayList();
    // Each series holds exactly one point whose value equals the rollup mean and sample value.
    TsPoint point = new TsPoint(now, value, TimeSeriesDataPointType.NULL, createRollupStatistics(value, units));
    data.add(point);

    return new TimeSeriesResponse.TimeSeries(metadata, data, "RAW", new TimeSeriesResponse.RelatedQueries());
  }

  private static TimeSeriesRollupStatistics createRollupStatistics(Double value, TimeSeriesResponse.Units units) {
    TimeSeriesRollupStatistics ret = new TimeSeriesRollupStatistics();

    // The count is a whole number from 0 to 100 and also scales the sum below.
    long count = Math.round(randomValue(0.0, 100.0));
    // For a value of 80, non-percent units give a max of 160. Percent units instead draw the max
    // between 80 and 100, so it never exceeds 100.
    double max = value * 2.0;
    if (units.equals(PERCENT)) {
      max = randomValue(value, 100.0);
    }

    ret.setCount(count);
    ret.setMax(max);
    // The bound is 864,000,000 ms, ten days, which still fits in an int. Each timestamp lands
    // somewhere in the last ten days.
    ret.setMaxTimestampMs(Instant.now().getMillis() - random.nextInt(10 * 24 * 60 * 60 * 1000));
    ret.setMean(value);
    ret.setMin((max + value) / 2.0);
    ret.setMinTimestampMs(Instant.now().getMillis() - random.nextInt(10 * 24 * 60 * 60 * 1000));
    ret.setSampleTimestampMs(Instant.now().getMillis() - random.nextInt(10 * 24 * 60 * 60 * 1000));
    ret.setSampleValue(value);
    ret.setStdDev(value / 10.0);
    // A value of 80 with a count of 25 gives a sum of 2000, which keeps the mean equal to the sum
    // divided by the count.
    ret.setSum(value * count);

    return ret;
  }

  /**
   * Byte units get 1e9, vcores get 10000, and every other unit, including MEGABYTES and SECONDS,
   * gets 100. This cap serves both as the histogram range and as the fallback top of a metric's
   * value range.
   */
  private static double maxForUnits(TimeSeriesResponse.Units units) {
    double max = 100.0;

    if (units.equals(BYTES)) {
      max = 1000.0 * 1000.0 * 1000.0;
    } else if (units.equals(VCORES)) {
      max = 10000.0;
    }

    if (units.equals(QUERIES)) {
      max = (double) Math.round(max);
    }

    return max;
  }

  /**
   * Returns a uniform value from min up to but excluding max. For example, a range of 60 to 90
   * with a draw of 0.5 gives 75. Both bounds must be non-null.
   */
  private static double randomValue(Double min, Double max) {
    return min + random.nextDouble() * (max - min);
  }

  private static double randomValue(Double min, Double max, TimeSeriesResponse.Units units) {
    // A metric with no configured range gets 0 up to its unit cap. For example,
    // "counter_delta(impala_query_admission_wait_rate)" in SECONDS draws from 0 to 100.
    min = min == null ? 0.0 : min;
    max = max == null ? maxForUnits(units) : max;

    Double value = randomValue(min, max);
    // Query counts are whole numbers, so for example 1534.6 becomes 1535.0. The rounding happens
    // before the value reaches createMetric and the rollup statistics.
    if (units.equals(QUERIES)) {
      value = (double) Math.round(value);
    }

    return value;
  }
}
