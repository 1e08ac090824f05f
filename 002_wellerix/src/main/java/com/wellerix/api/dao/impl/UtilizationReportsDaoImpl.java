/*
 * Serves cluster, YARN and Impala utilization reports by validating request parameters, asking
 * UtilizationReportsHelper for raw time-series statistics, and flattening those statistics into
 * API model objects. Each public entry point runs the same steps in order: parse and bound the
 * time range, parse the days of week, check the hour window, build a UtilizationReportConfig, and
 * then call the helper and a matching process method inside a try block. Validation failures are
 * thrown before that try block, so they reach the caller as exceptions. Failures while fetching or
 * processing are logged through a throttled logger and returned as a localized error message on an
 * otherwise empty result. The process methods index each metric list by metric expression in a
 * HashMap and copy the mean, max, sum, timestamp and related values into the result fields. The
 * query service and current-user manager are kept only to pass through to the helper.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.UtilizationReportsDao;
import com.wellerix.api.model.ApiClusterUtilization;
import com.wellerix.api.model.ApiImpalaTenantUtilization;
import com.wellerix.api.model.ApiImpalaTenantUtilizationList;
import com.wellerix.api.model.ApiImpalaUtilization;
import com.wellerix.api.model.ApiImpalaUtilizationHistogram;
import com.wellerix.api.model.ApiImpalaUtilizationHistogramBin;
import com.wellerix.api.model.ApiImpalaUtilizationHistogramBinList;
import com.wellerix.api.model.ApiTenantUtilization;
import com.wellerix.api.model.ApiTenantUtilizationList;
import com.wellerix.api.model.ApiYarnTenantUtilization;
import com.wellerix.api.model.ApiYarnTenantUtilizationList;
import com.wellerix.api.model.ApiYarnUtilization;
import com.wellerix.cmon.MgmtServiceNotRunningException;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramBin;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.reports.UtilizationReportConfig.UtilizationReportTenantType;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.reports.TimeSeriesStatsWrapper;
import com.wellerix.server.web.reports.UsageMetricDef;
import com.wellerix.server.web.reports.UtilizationReport;
import com.wellerix.server.web.reports.UtilizationReportTenant;
import com.wellerix.server.web.reports.components.UtilizationReportsHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.python.google.common.collect.ImmutableList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless between calls apart from the injected collaborators, so one instance can serve every
 * report request, and each request builds its own config and result objects.
 */
public class UtilizationReportsDaoImpl extends ManagerDaoBase implements
    UtilizationReportsDao {

  protected final static Logger LOG = LoggerFactory
      .getLogger(UtilizationReportsDaoImpl.class);
  /**
   * Wraps LOG with a 15-minute duration, so a report error that repeats on every request is sent
   * through this logger instead of straight to LOG.
   */
  protected final static ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(
      LOG, Duration.standardMinutes(15));

  // 30 days - the maximum allowed duration between 'from' and 'to'
  protected static final long THIRTY_DAYS = 30 * TimeUnit.DAYS.toMillis(1);

  /**
   * One-day window handed to ApiUtils.getFromDate along with the parsed end date when the start of
   * the time range is resolved.
   */
  private final static Duration DEFAULT_TIME_WINDOW = Duration.standardDays(1L);

  /**
   * Never used directly here; passed through to every helper call so the helper can run the
   * time-series queries.
   */
  private final TimeSeriesQueryService queryService;
  /**
   * Passed through to the helper with the query service; the constructor rejects null for both.
   */
  private final CurrentUserManager currentUserManager;
  private UtilizationReportsHelper helper;

  /**
   * All three collaborators are checked with checkNotNull, so construction fails at once with a
   * NullPointerException instead of later inside a report call.
   */
  public UtilizationReportsDaoImpl(DAOFactory daoFactory,
      CurrentUserManager currentUserManager,
      TimeSeriesQueryService queryService, UtilizationReportsHelper helper) {
    super(daoFactory);
    this.queryService = Preconditions.checkNotNull(queryService);
    this.currentUserManager = Preconditions.checkNotNull(currentUserManager);
    this.helper = Preconditions.checkNotNull(helper);
  }

  /**
   * Exposes the injected helper to tests in the same package; production code reads the field
   * directly.
   */
  @VisibleForTesting
  UtilizationReportsHelper getHelper() {
    return helper;
  }

  /**
   * Builds the cluster overview report. isAllDay is always passed as false here, so the report is
   * limited to the hour window given by startHourOfDay and endHourOfDay.
   */
  @Override
  public ApiClusterUtilization getUtilizationReports(String clusterName,
      String from, String to, String tenantType, List<String> daysOfWeek,
      int startHourOfDay, int endHourOfDay, boolean hasYarn, boolean hasImpala) {
    // These validation calls sit outside the try block, so a bad date, day or hour throws
    // IllegalArgumentException (or NullPointerException for a null from or to) to the caller
    // instead of becoming an error message.
    TimeRange timeRange = getTimeRange(from, to);
    List<Integer> days = getDaysOfWeek(daysOfWeek);
    checkHourOfDay(startHourOfDay, endHourOfDay);
    UtilizationReportConfig config =
        getConfig(tenantType, days, false, startHourOfDay, endHourOfDay);
    // Created before the try so that, when the helper or processing throws, the caller still gets
    // a non-null result that carries only the error message.
    ApiClusterUtilization ret = new ApiClusterUtilization();
    try {
      // Get raw data from tsquery.
      UtilizationReport report =
          helper.getOverviewData(config, timeRange, false, clusterName,
              queryService, currentUserManager, hasYarn, hasImpala);
      // ret is replaced only when processReport returns normally, so no partly filled result is
      // ever returned after an exception.
      ret = processReport(report);
    } catch (Exception ex) {
      // Any exception from the helper or processing ends here, including runtime errors raised
      // while reading metrics.
      THROTTLED_LOG.error("Error getting overview usage data", ex);
      ret.setErrorMessage(handleException(ex));
    }
    return ret;
  }

  /**
   * Both bounds must lie in 0..23 and the end must be strictly later than the start; for example
   * start 9 with end 17 passes, start 17 with end 17 fails, and the widest window allowed is start
   * 0 with end 23.
   */
  private void checkHourOfDay(int startHourOfDay, int endHourOfDay) {
    Preconditions.checkArgument(startHourOfDay <= 23 && startHourOfDay >= 0,
        "start time of day should be within the range [0, 23]");
    Preconditions.checkArgument(endHourOfDay <= 23 && endHourOfDay >= 0,
        "end time of day should be within the range [0, 23]");
    // Equal hours are rejected along with reversed ones, so a window of zero hours cannot be
    // requested.
    if (endHourOfDay <= startHourOfDay) {
      throw new IllegalArgumentException(
          "end time of day should be greater than start time of day.");
    }
  }

  /**
   * Maps the exception to a localized message: a management-service connection error gets its own
   * message, and every other exception type gets the generic report-generation message.
   */
  private String handleException(Exception ex) {
    if (ex instanceof MgmtServiceNotRunningException) {
      return I18n.t("error.smon.connectionError");
    }
    // Otherwise return generic error message.
    return I18n.t("error.reports.errorGeneratingUsageReport");
  }

  /**
   * Turns the requested day strings into numbers 1..7, and keeps duplicates and their order as
   * given.
   */
  @VisibleForTesting
  List<Integer> getDaysOfWeek(List<String> daysOfWeek) {
    // A null or empty list means every day, so the report covers all seven days.
    if (daysOfWeek == null || daysOfWeek.isEmpty()) {
      return ImmutableList.of(1, 2, 3, 4, 5, 6, 7);
    }
    List<Integer> ret = Lists.newArrayList();
    for (String day : daysOfWeek) {
      try {
        // Integer.valueOf throws NumberFormatException for text such as "Mon", and the catch below
        // turns that into the same IllegalArgumentException as an out-of-range day.
        int dayNum = Integer.valueOf(day);
        // The IllegalArgumentException thrown here for values such as 0 or 8 is also caught below
        // and replaced, so every bad day produces the same message naming the raw string.
        Preconditions.checkArgument(dayNum >= 1 && dayNum <= 7);
        ret.add(dayNum);
      } catch (Exception e) {
        throw new IllegalArgumentException(String.format(
            "daysofWeek contains an invalid day %s", day));
      }
    }
    return ret;
  }

  /**
   * Copies each tenant into the result first and then fills the cluster-wide fields, and it
   * carries over any error message the helper attached to the report.
   */
  private ApiClusterUtilization processReport(UtilizationReport report) {
    List<ApiTenantUtilization> tenantUtilizations = Lists.newArrayList();
    ApiClusterUtilization ret = new ApiClusterUtilization();
    // The list is installed before the loop because addTenantMetrics appends through
    // getTenantUtilizations() on the result instead of returning values.
    ret.setTenantUtilizations(new ApiTenantUtilizationList(tenantUtilizations));

    for (UtilizationReportTenant tenant : report.getTenants()) {
      addTenantMetrics(ret, tenant);
    }
    addClusterMetrics(ret, report.getMetrics());
    // Copied even when data was filled in, so a result can hold both metrics and an error text
    // from the helper.
    ret.setErrorMessage(report.getErrorMessage());

    return ret;
  }

  /**
   * Returns the mean of the given metric, or null when the metric is absent.
   * 
   * @param metricMap metrics keyed by metric expression
   * @param metricDef the metric expression to look up
   * @throws NullPointerException when an input parameter is null
   */
  @VisibleForTesting
  Double getTenantMetricData(Map<String, TimeSeriesStatsWrapper> metricMap,
      String metricDef) {
    Preconditions.checkNotNull(metricMap);
    Preconditions.checkNotNull(metricDef);

    // containsKey is checked first so a metric the helper did not return yields null for that
    // field instead of failing.
    if (metricMap.containsKey(metricDef)) {
      return metricMap.get(metricDef).getMean();
    }
    return null;
  }

  /**
   * Builds one ApiTenantUtilization from the tenant's CPU and memory percentage means and appends
   * it to the result's tenant list; either field is null when the tenant lacks that metric.
   */
  private void addTenantMetrics(ApiClusterUtilization apiReportOverview,
      UtilizationReportTenant tenant) {

    Preconditions.checkNotNull(apiReportOverview);
    Preconditions.checkNotNull(tenant);
    // Metrics are keyed by metric expression; if two share an expression, HashMap.put keeps the
    // later one.
    Map<String, TimeSeriesStatsWrapper> metricMap = Maps.newHashMap();
    List<TimeSeriesStatsWrapper> metrics = tenant.getMetrics();
    for (TimeSeriesStatsWrapper metric : metrics) {
      metricMap.put(metric.getMetadata().getMetricExpression(), metric);
    }
    ApiTenantUtilization tenantUtilization = new ApiTenantUtilization();
    tenantUtilization.setTenantName(tenant.getName());
    // Both tenant fields use the mean over the requested time range, not the maximum.
    tenantUtilization
        .setCpuUtilizationPercentage(getTenantMetricData(
            metricMap,
            UsageMetricDef.YARN_IMPALA_TENANT_USED_CPU_PERCENTAGE
                .getMetricField()));
    tenantUtilization
        .setMemoryUtilizationPercentage(getTenantMetricData(
            metricMap,
            UsageMetricDef.YARN_IMPALA_TENANT_USED_MEM_PERCENTAGE
                .getMetricField()));

    apiReportOverview.getTenantUtilizations().add(tenantUtilization);
  }

  /**
   * Populate cluster metrics fields in ApiClusterUtilization
   * 
   * @param apiReportOverview
   * @param metrics
   */
  private void addClusterMetrics(ApiClusterUtilization apiReportOverview,
      List<TimeSeriesStatsWrapper> metrics) {
    Preconditions.checkNotNull(apiReportOverview);
    // Same indexing as for tenants: keyed by metric expression, with the later entry winning on
    // duplicates.
    Map<String, TimeSeriesStatsWrapper> metricMap = Maps.newHashMap();
    for (TimeSeriesStatsWrapper metric : metrics) {
      metricMap.put(metric.getMetadata().getMetricExpression(), metric);
    }
    // Unlike the tenant path, each lookup below dereferences the map entry directly, so the
    // report's metric list must contain every cluster expression read in this method or a
    // NullPointerException ends up in the caller's catch block.
    apiReportOverview.setTotalCpuCores(metricMap.get(
        UsageMetricDef.CLUSTER_CORES.getMetricField()).getMean());
    apiReportOverview.setTotalMemory(metricMap.get(
        UsageMetricDef.CLUSTER_PHYSICAL_MEMORY.getMetricField()).getMean());

    apiReportOverview.setAvgCpuUtilization(metricMap.get(
        UsageMetricDef.CLUSTER_CPU_USAGE_PERCENT.getMetricField()).getMean());
    apiReportOverview.setAvgMemoryUtilization(metricMap.get(
        UsageMetricDef.CLUSTER_MEMORY_USAGE_PERCENT.getMetricField()).getMean());

    // The same CPU and memory percentage statistics feed the average, maximum, time of maximum and
    // average daily peak fields; only the accessor differs.
    apiReportOverview.setMaxCpuUtilization(metricMap.get(
        UsageMetricDef.CLUSTER_CPU_USAGE_PERCENT.getMetricField()).getMax());
    apiReportOverview
        .setMaxMemoryUtilization(metricMap.get(
            UsageMetricDef.CLUSTER_MEMORY_USAGE_PERCENT.getMetricField())
            .getMax());

    apiReportOverview.setMaxCpuUtilizationTimestampMs(metricMap.get(
        UsageMetricDef.CLUSTER_CPU_USAGE_PERCENT.getMetricField())
        .getMaxTimestampMs());
    apiReportOverview.setMaxMemoryUtilizationTimestampMs(metricMap.get(
        UsageMetricDef.CLUSTER_MEMORY_USAGE_PERCENT.getMetricField())
        .getMaxTimestampMs());

    // getAvgOfDailyMax is read from the same statistics object as the mean and max above.
    apiReportOverview.setAvgCpuDailyPeak(metricMap.get(
        UsageMetricDef.CLUSTER_CPU_USAGE_PERCENT.getMetricField())
        .getAvgOfDailyMax());
    apiReportOverview
        .setAvgMemoryDailyPeak(metricMap.get(
            UsageMetricDef.CLUSTER_MEMORY_USAGE_PERCENT.getMetricField())
            .getAvgOfDailyMax());

    // The workload fields come from the combined YARN and Impala used-percentage metrics, kept
    // apart from the cluster-wide usage percentages above.
    apiReportOverview.setAvgWorkloadCpu(metricMap.get(
        UsageMetricDef.YARN_IMPALA_USED_CPU_PERCENTAGE.getMetricField())
        .getMean());
    apiReportOverview.setAvgWorkloadMemory(metricMap.get(
        UsageMetricDef.YARN_IMPALA_USED_MEM_PERCENTAGE.getMetricField())
        .getMean());
    apiReportOverview.setMaxWorkloadCpu(metricMap.get(
        UsageMetricDef.YARN_IMPALA_USED_CPU_PERCENTAGE.getMetricField())
        .getMax());
    apiReportOverview.setMaxWorkloadMemory(metricMap.get(
        UsageMetricDef.YARN_IMPALA_USED_MEM_PERCENTAGE.getMetricField())
        .getMax());

    apiReportOverview.setMaxWorkloadCpuTimestampMs(metricMap.get(
        UsageMetricDef.YARN_IMPALA_USED_CPU_PERCENTAGE.getMetricField())
        .getMaxTimestampMs());
    apiReportOverview.setMaxWorkloadMemoryTimestampMs(metricMap.get(
        UsageMetricDef.YARN_IMPALA_USED_MEM_PERCENTAGE.getMetricField())
        .getMaxTimestampMs());

    apiReportOverview.setAvgWorkloadCpuDailyPeak(metricMap.get(
        UsageMetricDef.YARN_IMPALA_USED_CPU_PERCENTAGE.getMetricField())
        .getAvgOfDailyMax());
    apiReportOverview.setAvgWorkloadMemoryDailyPeak(metricMap.get(
        UsageMetricDef.YARN_IMPALA_USED_MEM_PERCENTAGE.getMetricField())
        .getAvgOfDailyMax());

  }

  /**
   * Builds the YARN report; unlike the cluster and Impala paths, the caller's isAllDay flag is
   * passed on to the config.
   */
  @Override
  public ApiYarnUtilization getYarnUtilizationReports(String clusterName,
      String from, String to, String tenantType, List<String> daysOfWeek,
      boolean isAllDay, int startHourOfDay, int endHourOfDay) {
    TimeRange timeRange = getTimeRange(from, to);
    List<Integer> days = getDaysOfWeek(daysOfWeek);
    checkHourOfDay(startHourOfDay, endHourOfDay);
    // The hour window is still checked even when isAllDay is true, so valid hours must be supplied
    // in either case.
    UtilizationReportConfig config =
        getConfig(tenantType, days, isAllDay, startHourOfDay, endHourOfDay);
    ApiYarnUtilization ret = new ApiYarnUtilization();
    try {
      // The second argument is always null here.
      UtilizationReport report =
          helper.getYarnData(clusterName, null, config, timeRange, false,
              queryService, currentUserManager);
      ret = processYarnReport(report);
    } catch (Exception ex) {
      THROTTLED_LOG.error("Error getting yarn usage data", ex);
      ret.setErrorMessage(handleException(ex));
    }
    return ret;
  }

  /**
   * Parses the end date, resolves the start relative to it, limits the span to THIRTY_DAYS, and
   * returns the pair as Joda Instants.
   */
  @VisibleForTesting
  TimeRange getTimeRange(String from, String to) {
    Preconditions.checkNotNull(from);
    Preconditions.checkNotNull(to);

    // The end date is parsed first because the start is resolved relative to it.
    Date toDate = ApiUtils.newDateFromString(to);
    Date fromDate = ApiUtils.getFromDate(from, toDate, DEFAULT_TIME_WINDOW);
    // The check is inclusive: a span of exactly 30 * 86,400,000 = 2,592,000,000 ms passes, and one
    // millisecond more fails.
    Preconditions
        .checkArgument(toDate.getTime() - fromDate.getTime() <= THIRTY_DAYS,
            "the duration between 'to' and 'from' must be less than 30 days.");

    // Joda Instants are built from the epoch milliseconds of the two java.util.Date values.
    TimeRange timeRange = new TimeRange();
    timeRange.setStartDate(new Instant(fromDate.getTime()));
    timeRange.setEndDate(new Instant(toDate.getTime()));

    // Any further rules are left to TimeRange.isValid(); a range it rejects is reported with the
    // original from and to strings.
    if (timeRange.isValid() == false) {
      throw new IllegalArgumentException(String.format(
          "time range from %s to %s is not in valid format", from, to));
    }
    return timeRange;
  }

  /**
   * Packs the validated request options into a UtilizationReportConfig and converts the tenant
   * type string to the enum.
   */
  private UtilizationReportConfig getConfig(String tenantType,
      List<Integer> days, boolean isAllDay, int startHourOfDay, int endHourOfDay) {
    Preconditions.checkNotNull(tenantType);
    Preconditions.checkNotNull(days);

    UtilizationReportConfig config = new UtilizationReportConfig();
    config.setIsAllDay(isAllDay);
    config.setStartHourOfDay(startHourOfDay);
    config.setEndHourOfDay(endHourOfDay);
    config.setDaysOfWeek(days);
    // Enum.valueOf is case-sensitive and throws for unknown names, so for example "USER" is
    // accepted but "user" is rejected here as an invalid tenant type.
    try {
      config.setTenantType(UtilizationReportTenantType.valueOf(tenantType));
    } catch (Exception e) {
      throw new IllegalArgumentException(String.format(
          "tenant type %s is not valid", tenantType));
    }
    return config;
  }

  /**
   * Same flow as processReport for YARN: append each tenant through the installed list, then fill
   * the cluster fields, then copy the report's error message.
   */
  private ApiYarnUtilization processYarnReport(UtilizationReport report) {
    List<ApiYarnTenantUtilization> tenantUtilizations = Lists.newArrayList();
    ApiYarnUtilization ret = new ApiYarnUtilization();
    ret.setTenantUtilizations(new ApiYarnTenantUtilizationList(
        tenantUtilizations));
    for (UtilizationReportTenant tenant : report.getTenants()) {
      addYarnTenantMetrics(ret, tenant);
    }
    addYarnMetrics(ret, report.getMetrics());
    ret.setErrorMessage(report.getErrorMessage());
    return ret;
  }

  /**
   * Constructs a ApiYarnTenantUtilization for the tenant and adds it to
   * apiYarnUtilization. The average values of the tenant's metrics are set in
   * ApiYarnTenantUtilization.
   * 
   * @param apiYarnUtilization ApiYarnUtilization to which the tenant metrics
   *          info should be added
   * @param tenant the tenant
   * @throws NullPointerException when an input parameter is null
   */
  private void addYarnTenantMetrics(ApiYarnUtilization apiYarnUtilization,
      UtilizationReportTenant tenant) {
    Preconditions.checkNotNull(apiYarnUtilization);
    Preconditions.checkNotNull(tenant);
    Map<String, TimeSeriesStatsWrapper> metricMap = Maps.newHashMap();
    List<TimeSeriesStatsWrapper> metrics = tenant.getMetrics();
    for (TimeSeriesStatsWrapper metric : metrics) {
      metricMap.put(metric.getMetadata().getMetricExpression(), metric);
    }
    ApiYarnTenantUtilization tenantUtilization = new ApiYarnTenantUtilization();
    tenantUtilization.setTenantName(tenant.getName());
    // Tenant CPU figures come from the allocated, steady fair share and used vcore means; each is
    // null when the tenant lacks that metric.
    tenantUtilization.setAvgYarnCpuAllocation(getTenantMetricData(metricMap,
        UsageMetricDef.YARN_TENANT_ALLOCATED_VCORE_AVG_OVER_TIME
            .getMetricField()));
    tenantUtilization.setAvgYarnCpuSteadyFairShare(getTenantMetricData(
        metricMap, UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_VCORE
            .getMetricField()));
    // Unused capacity is allocated minus used, so it is null unless both means are present; this
    // reads the same two metrics that are also stored in their own fields.
    tenantUtilization.setAvgYarnCpuUnusedCapacity(getUnUsedCapacity(
        getTenantMetricData(
            metricMap,
            UsageMetricDef.YARN_TENANT_ALLOCATED_VCORE_AVG_OVER_TIME
                .getMetricField()),
        getTenantMetricData(metricMap,
            UsageMetricDef.YARN_TENANT_USED_VCORE_AVG_OVER_TIME
                .getMetricField())));
    tenantUtilization.setAvgYarnCpuUtilization(getTenantMetricData(metricMap,
        UsageMetricDef.YARN_TENANT_USED_VCORE_AVG_OVER_TIME.getMetricField()));
    tenantUtilization.setAvgYarnMemoryAllocation(getTenantMetricData(
        metricMap, UsageMetricDef.YARN_TENANT_ALLOCATED_MEMORY_AVG_OVER_TIME
            .getMetricField()));
    tenantUtilization.setAvgYarnMemorySteadyFairShare(getTenantMetricData(
        metricMap, UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_MB
            .getMetricField()));
    tenantUtilization.setAvgYarnMemoryUnusedCapacity(getUnUsedCapacity(
        getTenantMetricData(
            metricMap,
            UsageMetricDef.YARN_TENANT_ALLOCATED_MEMORY_AVG_OVER_TIME
                .getMetricField()),
        getTenantMetricData(metricMap,
            UsageMetricDef.YARN_TENANT_USED_MEMORY_AVG_OVER_TIME
                .getMetricField())));
    tenantUtilization.setAvgYarnMemoryUtilization(getTenantMetricData(
        metricMap, UsageMetricDef.YARN_TENANT_USED_MEMORY_AVG_OVER_TIME
            .getMetricField()));

    // The contention fields read the pool's allocated, fair share and steady fair share metrics
    // measured during contention, each as a mean over the range.
    tenantUtilization.setAvgYarnPoolAllocatedCpuDuringContention(getTenantMetricData(
        metricMap, UsageMetricDef.YARN_POOL_ALLOCATED_VCORE_DURING_CONTENTION.getMetricField()));
    tenantUtilization.setAvgYarnPoolAllocatedMemoryDuringContention(getTenantMetricData(
        metricMap, UsageMetricDef.YARN_POOL_ALLOCATED_MB_DURING_CONTENTION.getMetricField()));
    tenantUtilization.setAvgYarnPoolFairShareCpuDuringContention(getTenantMetricData(
        metricMap, UsageMetricDef.YARN_POOL_FAIR_SHARE_VCORE_DURING_CONTENTION.getMetricField()));
    tenantUtilization.setAvgYarnPoolFairShareMemoryDuringContention(getTenantMetricData(
        metricMap, UsageMetricDef.YARN_POOL_FAIR_SHARE_MB_DURING_CONTENTION.getMetricField()));
    tenantUtilization.setAvgYarnPoolSteadyFairShareCpuDuringContention(getTenantMetricData(
        metricMap, UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_VCORE_DURING_CONTENTION.getMetricField()));
    tenantUtilization.setAvgYarnPoolSteadyFairShareMemoryDuringContention(getTenantMetricData(
        metricMap, UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_MB_DURING_CONTENTION.getMetricField()));
    
    // The container wait ratio is also copied as its mean.
    tenantUtilization.setAvgYarnContainerWaitRatio(getTenantMetricData(
        metricMap, UsageMetricDef.YARN_POOL_CONTAINER_WAIT_RATIO.getMetricField()));

    apiYarnUtilization.getTenantUtilizations().add(tenantUtilization);
  }

  /**
   * Returns allocated minus used with no clamping, so 8.0 allocated and 5.5 used gives 2.5, 4.0
   * allocated and 6.0 used gives -2.0, and a null on either side gives null.
   */
  @VisibleForTesting
  Double getUnUsedCapacity(Double allocated, Double used) {
    if (allocated != null && used != null) {
      return allocated - used;
    }
    return null;
  }

  /**
   * Populate cluster metrics fields in ApiYarnUtilization
   * 
   * @param apiYarnUtilization
   * @param metrics
   */
  private void addYarnMetrics(ApiYarnUtilization apiYarnUtilization,
      List<TimeSeriesStatsWrapper> metrics) {
    Preconditions.checkNotNull(apiYarnUtilization);
    Map<String, TimeSeriesStatsWrapper> metricMap = Maps.newHashMap();
    for (TimeSeriesStatsWrapper metric : metrics) {
      metricMap.put(metric.getMetadata().getMetricExpression(), metric);
    }

    // As in addClusterMetrics, each entry is dereferenced directly, so both YARN cluster vcore and
    // memory expressions and both percentage expressions must be present in the metric list.
    apiYarnUtilization.setAvgCpuUtilization(metricMap.get(
        UsageMetricDef.YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME.getMetricField())
        .getMean());
    apiYarnUtilization.setAvgMemoryUtilization(metricMap.get(
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME.getMetricField())
        .getMean());

    apiYarnUtilization.setMaxCpuUtilization(metricMap.get(
        UsageMetricDef.YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME.getMetricField())
        .getMax());
    apiYarnUtilization
        .setMaxMemoryUtilization(metricMap.get(
            UsageMetricDef.YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME
                .getMetricField()).getMax());

    // The average daily peak comes from the same averaged-over-time metric as the mean and max
    // above.
    apiYarnUtilization.setAvgCpuDailyPeak(metricMap.get(
        UsageMetricDef.YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME.getMetricField())
        .getAvgOfDailyMax());
    apiYarnUtilization.setAvgMemoryDailyPeak(metricMap.get(
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME.getMetricField())
        .getAvgOfDailyMax());

    apiYarnUtilization.setMaxCpuUtilizationTimestampMs(metricMap.get(
        UsageMetricDef.YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME.getMetricField())
        .getMaxTimestampMs());
    apiYarnUtilization.setMaxMemoryUtilizationTimestampMs(metricMap.get(
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME.getMetricField())
        .getMaxTimestampMs());

    // The percentage fields repeat the mean, max and daily-peak pattern using the percentage
    // metrics instead of absolute amounts.
    apiYarnUtilization.setAvgCpuUtilizationPercentage(metricMap.get(
        UsageMetricDef.YARN_CLUSTER_USED_VCORES_PERCENTAGE.getMetricField())
        .getMean());
    apiYarnUtilization.setAvgMemoryUtilizationPercentage(metricMap.get(
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY_PERCENTAGE.getMetricField())
        .getMean());

    apiYarnUtilization.setMaxCpuUtilizationPercentage(metricMap.get(
        UsageMetricDef.YARN_CLUSTER_USED_VCORES_PERCENTAGE.getMetricField())
        .getMax());
    apiYarnUtilization.setMaxMemoryUtilizationPercentage(metricMap.get(
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY_PERCENTAGE.getMetricField())
        .getMax());

    apiYarnUtilization.setAvgCpuDailyPeakPercentage(metricMap.get(
        UsageMetricDef.YARN_CLUSTER_USED_VCORES_PERCENTAGE.getMetricField())
        .getAvgOfDailyMax());
    apiYarnUtilization.setAvgMemoryDailyPeakPercentage(metricMap.get(
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY_PERCENTAGE.getMetricField())
        .getAvgOfDailyMax());
  }

  /**
   * Builds the Impala report for one service; like the cluster report, it always passes isAllDay
   * as false.
   */
  @Override
  public ApiImpalaUtilization getImpalaUtilizationReports(String clusterName,
      String serviceName, String from, String to, String tenantType,
      List<String> daysOfWeek, int startHourOfDay, int endHourOfDay) {

    TimeRange timeRange = getTimeRange(from, to);
    List<Integer> days = getDaysOfWeek(daysOfWeek);
    checkHourOfDay(startHourOfDay, endHourOfDay);
    UtilizationReportConfig config =
        getConfig(tenantType, days, false, startHourOfDay, endHourOfDay);
    ApiImpalaUtilization ret = new ApiImpalaUtilization();
    try {
      // The third argument is always null here, matching the YARN call.
      UtilizationReport report =
          helper.getImpalaData(clusterName, serviceName, null, config,
              timeRange, false, queryService, currentUserManager);
      ret = processImpalaReport(report);
    } catch (Exception ex) {
      THROTTLED_LOG.error("Error getting impala usage data", ex);
      ret.setErrorMessage(handleException(ex));
    }
    return ret;
  }

  /**
   * Uses the report's tenant type to decide which per-tenant query metrics to read, then fills the
   * cluster-level fields and histograms, and copies the error message last.
   */
  private ApiImpalaUtilization
      processImpalaReport(UtilizationReport report) {
    // Checked explicitly here, unlike processReport and processYarnReport, so a null report fails
    // with NullPointerException inside the caller's try block.
    Preconditions.checkNotNull(report);
    List<ApiImpalaTenantUtilization> tenantUtilizations = Lists.newArrayList();
    ApiImpalaUtilization ret = new ApiImpalaUtilization();
    UtilizationReportTenantType tenantType = report.getTenantType();
    ret.setTenantUtilizations(new ApiImpalaTenantUtilizationList(
        tenantUtilizations));
    for (UtilizationReportTenant tenant : report.getTenants()) {
      addImpalaTenantMetrics(ret, tenant, tenantType);
    }
    addImpalaMetrics(ret, report.getMetrics(), report.getHistograms());
    ret.setErrorMessage(report.getErrorMessage());
    return ret;
  }

  /**
   * Fills Impala cluster fields from the histograms and the metric list; every field except the
   * two histogram distributions is guarded by containsKey, so a missing metric leaves null instead
   * of throwing.
   */
  private void addImpalaMetrics(ApiImpalaUtilization apiImpalaUtilization,
      List<TimeSeriesStatsWrapper> metrics, List<AvroHistogram> histograms) {
    Preconditions.checkNotNull(apiImpalaUtilization);

    // Histograms are optional: null skips this step, and histograms whose display name matches
    // neither memory metric are ignored.
    if (histograms != null) {
      for (AvroHistogram histogram : histograms) {
        // Histograms are matched by display name against a metric field; if two share a name, the
        // later one overwrites the earlier.
        if (histogram.getDisplayName().equals(
            UsageMetricDef.IMPALA_MEM_RESERVED_PER_IMPALAD.getMetricField())) {
          apiImpalaUtilization
              .setDistributionAllocatedByImpalaDaemon(getSingleHistogram(histogram));
        } else if (histogram.getDisplayName().equals(
            UsageMetricDef.IMPALA_MEM_USAGE_PER_IMPALAD.getMetricField())) {
          apiImpalaUtilization
              .setDistributionUtilizedByImpalaDaemon(getSingleHistogram(histogram));
        }
      }
    }

    Map<String, TimeSeriesStatsWrapper> metricMap = Maps.newHashMap();
    for (TimeSeriesStatsWrapper metric : metrics) {
      metricMap.put(metric.getMetadata().getMetricExpression(), metric);
    }
    UsageMetricDef totalQueries =
        UsageMetricDef.IMPALA_CLUSTER_QUERY_INGESTED;
    UsageMetricDef successfulQueries =
        UsageMetricDef.IMPALA_CLUSTER_QUERY_SUCCEEDED;
    UsageMetricDef oomQueries =
        UsageMetricDef.IMPALA_CLUSTER_QUERY_OOM;
    UsageMetricDef timeOutQueries =
        UsageMetricDef.IMPALA_CLUSTER_QUERY_TIMED_OUT;
    UsageMetricDef rejectedQueries =
        UsageMetricDef.IMPALA_CLUSTER_QUERY_REJECTED;
    UsageMetricDef waitTimeInQueue =
        UsageMetricDef.IMPALA_CLUSTER_QUERY_WAIT_TIME;
    UsageMetricDef reservedMemory = UsageMetricDef.IMPALA_MEM_RESERVED_FROM_IMPALAD;
    UsageMetricDef usedMemory = UsageMetricDef.IMPALA_MEM_USAGE_FROM_IMPALAD;
    UsageMetricDef reservedMemoryPercentage =
        UsageMetricDef.IMPALA_MEM_RESERVED_PERCENTAGE;
    UsageMetricDef usedMemoryPercentage =
        UsageMetricDef.IMPALA_MEM_UTILIZED_PERCENTAGE;

    // Query counts use getSum, the total over the range, not the mean used for most other fields.
    Double totalQueriesNum = metricMap.containsKey(totalQueries.getMetricField())
        ? metricMap.get(totalQueries.getMetricField()).getSum() : null;
    apiImpalaUtilization.setTotalQueries(totalQueriesNum);
    apiImpalaUtilization.setSuccessfulQueries(metricMap
        .containsKey(successfulQueries.getMetricField())
            ? metricMap.get(successfulQueries.getMetricField()).getSum()
            : null);
    apiImpalaUtilization.setOomQueries(metricMap.containsKey(oomQueries
        .getMetricField()) ? metricMap.get(oomQueries.getMetricField()).getSum()
        : null);
    apiImpalaUtilization.setTimeOutQueries(metricMap.containsKey(timeOutQueries
        .getMetricField()) ? metricMap.get(timeOutQueries.getMetricField())
        .getSum() : null);
    apiImpalaUtilization.setRejectedQueries(metricMap.containsKey(rejectedQueries
        .getMetricField()) ? metricMap.get(rejectedQueries.getMetricField())
        .getSum() : null);

    // The averages and ratios below are computed only for a non-null, non-zero total; otherwise
    // those fields are never set here, which avoids dividing by zero.
    if (totalQueriesNum != null && totalQueriesNum != 0) {
      // The average wait is the summed wait divided by the query count; for example a wait sum of
      // 3000 over 120 queries gives 25, in whatever unit the wait metric uses.
      apiImpalaUtilization.setAvgWaitTimeInQueue(metricMap
          .containsKey(waitTimeInQueue.getMetricField()) ? metricMap
          .get(waitTimeInQueue.getMetricField()).getSum() / totalQueriesNum
          : null);
      // These are ratios, not scaled to 100: 90 successful out of 120 total gives 0.75.
      apiImpalaUtilization.setSuccessfulQueriesPercentage(apiImpalaUtilization.getSuccessfulQueries()/totalQueriesNum);
      apiImpalaUtilization.setOomQueriesPercentage(apiImpalaUtilization.getOomQueries()/totalQueriesNum);
      apiImpalaUtilization.setRejectedQueriesPercentage(apiImpalaUtilization.getRejectedQueries()/totalQueriesNum);
      apiImpalaUtilization.setTimeOutQueriesPercentage(apiImpalaUtilization.getTimeOutQueries()/totalQueriesNum);
    }
    
    // The reserved-memory metric supplies the peak time, the maximum and two related values
    // recorded with that maximum; the percentage maximum comes from a separate metric.
    apiImpalaUtilization.setPeakAllocationTimestampMS(metricMap
        .containsKey(reservedMemory.getMetricField()) ? metricMap.get(
        reservedMemory.getMetricField()).getMaxTimestampMs() : null);
    apiImpalaUtilization.setMaxAllocatedMemory(metricMap
        .containsKey(reservedMemory.getMetricField()) ? metricMap.get(
        reservedMemory.getMetricField()).getMax() : null);
    apiImpalaUtilization
        .setMaxAllocatedMemoryPercentage(metricMap
            .containsKey(reservedMemoryPercentage.getMetricField()) ? metricMap
            .get(reservedMemoryPercentage.getMetricField()).getMax() : null);
    // getRelatedValue() is read as a map keyed by string, and the key names the companion figure
    // stored with the reserved maximum.
    apiImpalaUtilization.setUtilizedAtMaxAllocated(metricMap
        .containsKey(reservedMemory.getMetricField()) ? metricMap
        .get(reservedMemory.getMetricField()).getRelatedValue()
        .get("utilizedWhenMaxReserved") : null);
    apiImpalaUtilization
        .setUtilizedAtMaxAllocatedPercentage(metricMap
            .containsKey(reservedMemory.getMetricField()) ? metricMap
            .get(reservedMemory.getMetricField()).getRelatedValue()
            .get("utilizedPercentageWhenMaxReserved")
            : null);

    // The usage metric supplies the same set of fields as the reserved metric above, with its
    // related values read under the reserved-side keys.
    apiImpalaUtilization.setPeakUsageTimestampMS(metricMap
        .containsKey(usedMemory.getMetricField()) ? metricMap.get(
        usedMemory.getMetricField()).getMaxTimestampMs() : null);
    apiImpalaUtilization.setMaxUtilizedMemory(metricMap
        .containsKey(usedMemory.getMetricField()) ? metricMap.get(
        usedMemory.getMetricField()).getMax() : null);
    apiImpalaUtilization
        .setMaxUtilizedMemoryPercentage(metricMap
            .containsKey(usedMemoryPercentage.getMetricField()) ? metricMap
            .get(usedMemoryPercentage.getMetricField()).getMax() : null);
    apiImpalaUtilization.setAllocatedAtMaxUtilized(metricMap
        .containsKey(usedMemory.getMetricField()) ? metricMap
        .get(usedMemory.getMetricField()).getRelatedValue()
        .get("reservedWhenMaxUtilized") : null);
    apiImpalaUtilization
        .setAllocatedAtMaxUtilizedPercentage(metricMap
            .containsKey(usedMemory.getMetricField()) ? metricMap
            .get(usedMemory.getMetricField()).getRelatedValue()
            .get("reservedPercentageWhenMaxUtilized")
            : null);
  }

  /**
   * Builds one Impala tenant row from the tenant's own metric list and histograms and appends it
   * to the result's tenant list.
   */
  private void addImpalaTenantMetrics(
      ApiImpalaUtilization apiImpalaUtilization, UtilizationReportTenant tenant,
      UtilizationReportTenantType tenantType) {
    Preconditions.checkNotNull(apiImpalaUtilization);
    Preconditions.checkNotNull(tenant);
    Preconditions.checkNotNull(tenantType);
    Map<String, TimeSeriesStatsWrapper> metricMap = Maps.newHashMap();
    List<TimeSeriesStatsWrapper> metrics = tenant.getMetrics();
    for (TimeSeriesStatsWrapper metric : metrics) {
      metricMap.put(metric.getMetadata().getMetricExpression(), metric);
    }
    // Only USER switches the query metrics to their per-user variants; every other tenant type
    // reads the pool variants.
    boolean forUser = UtilizationReportTenantType.USER == tenantType;
    UsageMetricDef totalQueries = forUser
        ? UsageMetricDef.IMPALA_POOL_USER_QUERY_INGESTED
        : UsageMetricDef.IMPALA_POOL_QUERY_INGESTED;
    UsageMetricDef successfulQueries = forUser
        ? UsageMetricDef.IMPALA_POOL_USER_QUERY_SUCCEEDED
        : UsageMetricDef.IMPALA_POOL_QUERY_SUCCEEDED;
    UsageMetricDef oomQueries = forUser
        ? UsageMetricDef.IMPALA_POOL_USER_QUERY_OOM
        : UsageMetricDef.IMPALA_POOL_QUERY_OOM;
    UsageMetricDef timeOutQueries = forUser
        ? UsageMetricDef.IMPALA_POOL_USER_QUERY_TIMED_OUT
        : UsageMetricDef.IMPALA_POOL_QUERY_TIMED_OUT;
    UsageMetricDef rejectedQueries = forUser
        ? UsageMetricDef.IMPALA_POOL_USER_QUERY_REJECTED
        : UsageMetricDef.IMPALA_POOL_QUERY_REJECTED;
    UsageMetricDef waitTimeInQueue = forUser
        ? UsageMetricDef.IMPALA_POOL_USER_QUERY_WAIT_TIME
        : UsageMetricDef.IMPALA_POOL_QUERY_WAIT_TIME;
    UsageMetricDef spilledMemory = forUser
        ? UsageMetricDef.IMPALA_POOL_USER_QUERY_MEM_SPILLED
        : UsageMetricDef.IMPALA_POOL_QUERY_MEM_SPILLED;
    // The memory metrics do not depend on tenant type, and the two percentage metrics use the same
    // expressions as the cluster-level fields, looked up here in the tenant's own map.
    UsageMetricDef reservedMemory = UsageMetricDef.IMPALA_POOL_MEM_RESERVED_FROM_IMPALAD;
    UsageMetricDef usedMemory = UsageMetricDef.IMPALA_POOL_MEM_USAGE_FROM_IMPALAD;
    UsageMetricDef reservedMemoryPercentage =
        UsageMetricDef.IMPALA_MEM_RESERVED_PERCENTAGE;
    UsageMetricDef usedMemoryPercentage =
        UsageMetricDef.IMPALA_MEM_UTILIZED_PERCENTAGE;

    ApiImpalaTenantUtilization tenantUtilization =
        new ApiImpalaTenantUtilization();
    tenantUtilization.setTenantName(tenant.getName());

    // Counts are sums over the range and are null when the tenant has no such metric.
    tenantUtilization.setTotalQueries(metricMap.containsKey(totalQueries
        .getMetricField()) ? metricMap.get(totalQueries.getMetricField())
        .getSum() : null);
    tenantUtilization.setSuccessfulQueries(metricMap
        .containsKey(successfulQueries.getMetricField())
            ? metricMap.get(successfulQueries.getMetricField()).getSum()
            : null);
    tenantUtilization.setOomQueries(metricMap.containsKey(oomQueries
        .getMetricField()) ? metricMap.get(oomQueries.getMetricField()).getSum()
        : null);
    tenantUtilization.setTimeOutQueries(metricMap.containsKey(timeOutQueries
        .getMetricField()) ? metricMap.get(timeOutQueries.getMetricField())
        .getSum() : null);
    tenantUtilization.setRejectedQueries(metricMap.containsKey(rejectedQueries
        .getMetricField()) ? metricMap.get(rejectedQueries.getMetricField())
        .getSum() : null);

    // The average wait per query is set only when the tenant's total is non-null and non-zero;
    // unlike the cluster path, no per-tenant success or failure ratios are computed.
    if (tenantUtilization.getTotalQueries() != null
        && tenantUtilization.getTotalQueries() != 0) {
      tenantUtilization
          .setAvgWaitTimeInQueue(metricMap
              .containsKey(waitTimeInQueue.getMetricField()) ? metricMap.get(
              waitTimeInQueue.getMetricField()).getSum()
              / tenantUtilization.getTotalQueries() : null);
    }
    // Spilled memory is reported as both its mean and its maximum over the range.
    tenantUtilization.setAvgSpilledMemory(metricMap
        .containsKey(spilledMemory.getMetricField()) ? metricMap.get(
        spilledMemory.getMetricField()).getMean() : null);
    tenantUtilization.setMaxSpilledMemory(metricMap
        .containsKey(spilledMemory.getMetricField()) ? metricMap.get(
        spilledMemory.getMetricField()).getMax() : null);

    // The reserved and used memory fields follow the same pattern as addImpalaMetrics, reading
    // peak time, max and related values from the tenant's map.
    tenantUtilization.setPeakAllocationTimestampMS(metricMap
        .containsKey(reservedMemory.getMetricField()) ? metricMap.get(
        reservedMemory.getMetricField()).getMaxTimestampMs() : null);
    tenantUtilization.setMaxAllocatedMemory(metricMap
        .containsKey(reservedMemory.getMetricField()) ? metricMap.get(
        reservedMemory.getMetricField()).getMax() : null);
    tenantUtilization.setMaxAllocatedMemoryPercentage(metricMap
        .containsKey(reservedMemoryPercentage.getMetricField()) ? metricMap
        .get(reservedMemoryPercentage.getMetricField()).getMax() : null);
    tenantUtilization.setUtilizedAtMaxAllocated(metricMap
        .containsKey(reservedMemory.getMetricField()) ? metricMap
        .get(reservedMemory.getMetricField()).getRelatedValue()
        .get("utilizedWhenMaxReserved") : null);
    tenantUtilization
        .setUtilizedAtMaxAllocatedPercentage(metricMap
            .containsKey(reservedMemory.getMetricField()) ? metricMap
            .get(reservedMemory.getMetricField()).getRelatedValue()
            .get("utilizedPercentageWhenMaxReserved")
            : null);

    tenantUtilization.setPeakUsageTimestampMS(metricMap
        .containsKey(usedMemory.getMetricField()) ? metricMap.get(
        usedMemory.getMetricField()).getMaxTimestampMs() : null);
    tenantUtilization.setMaxUtilizedMemory(metricMap
        .containsKey(usedMemory.getMetricField()) ? metricMap.get(
        usedMemory.getMetricField()).getMax() : null);
    tenantUtilization
        .setMaxUtilizedMemoryPercentage(metricMap
            .containsKey(usedMemoryPercentage.getMetricField()) ? metricMap
            .get(usedMemoryPercentage.getMetricField()).getMax() : null);
    tenantUtilization.setAllocatedAtMaxUtilized(metricMap
        .containsKey(usedMemory.getMetricField()) ? metricMap
        .get(usedMemory.getMetricField()).getRelatedValue()
        .get("reservedWhenMaxUtilized") : null);
    tenantUtilization
        .setAllocatedAtMaxUtilizedPercentage(metricMap
            .containsKey(usedMemory.getMetricField()) ? metricMap
            .get(usedMemory.getMetricField()).getRelatedValue()
            .get("reservedPercentageWhenMaxUtilized")
            : null);

    // Tenant histograms are matched against the per-daemon pool memory metric names, not the names
    // used at cluster level; unmatched histograms are ignored.
    if (tenant.getHistograms() != null) {
      for (AvroHistogram histogram : tenant.getHistograms()) {
        if (histogram.getDisplayName().equals(
            UsageMetricDef.IMPALA_DAEMON_POOL_MEM_RESERVED.getMetricField())) {
          tenantUtilization
              .setDistributionAllocatedByImpalaDaemon(getSingleHistogram(histogram));
        } else if (histogram.getDisplayName().equals(
            UsageMetricDef.IMPALA_DAEMON_POOL_MEM_USAGE.getMetricField())) {
          tenantUtilization
              .setDistributionUtilizedByImpalaDaemon(getSingleHistogram(histogram));
        }
      }
    }
    // Appended last, so a tenant row is added only once every field has been filled without an
    // exception.
    apiImpalaUtilization.getTenantUtilizations().add(tenantUtilization);
  }

  /**
   * Returns a histogram with no bins set when the source has null bins, instead of an empty list.
   */
  private ApiImpalaUtilizationHistogram getSingleHistogram(
      AvroHistogram histogram) {
    Preconditions.checkNotNull(histogram);
    ApiImpalaUtilizationHistogram ret = new ApiImpalaUtilizationHistogram();
    if (histogram.getBins() != null) {
      ret.setBins(getHistogramBin(histogram.getBins()));
    }
    return ret;
  }

  /**
   * Converts each bin in order, keeping its inclusive start and exclusive end as given.
   */
  private ApiImpalaUtilizationHistogramBinList getHistogramBin(
      List<AvroHistogramBin> bins) {
    Preconditions.checkNotNull(bins);
    ApiImpalaUtilizationHistogramBinList ret =
        new ApiImpalaUtilizationHistogramBinList();
    for (AvroHistogramBin bin : bins) {
      ApiImpalaUtilizationHistogramBin histogramBin =
          new ApiImpalaUtilizationHistogramBin();
      histogramBin.setStartPointInclusive(bin.getStartPointInclusive());
      histogramBin.setEndPointExclusive(bin.getEndPointExclusive());
      // The bin value becomes the daemon count through longValue(), which drops any fractional
      // part, so a value of 3.9 would be stored as 3.
      histogramBin.setNumberOfImpalaDaemons(bin.getValue().longValue());
      ret.add(histogramBin);
    }
    return ret;
  }

}
