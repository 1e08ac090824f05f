/*
 * Tests UtilizationReportsDaoImpl with its UtilizationReportsHelper and TimeSeriesQueryService
 * replaced by mocks, so no time-series data is ever queried. Each report test stubs one helper
 * method to return a canned UtilizationReport from UtilizationReportsHelperTest, calls the
 * matching DAO entry point, indexes the report's metrics by metric expression, and checks each API
 * field against the stat it should come from. The remaining tests pass bad arguments and check the
 * exact IllegalArgumentException and its message, or call the DAO's helper methods directly.
 * Tenants are compared by position, so these checks assume the DAO keeps the report's tenant
 * order.
 */
package com.wellerix.api.dao.impl;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import com.wellerix.api.model.ApiClusterUtilization;
import com.wellerix.api.model.ApiImpalaTenantUtilization;
import com.wellerix.api.model.ApiImpalaUtilization;
import com.wellerix.api.model.ApiTenantUtilization;
import com.wellerix.api.model.ApiYarnTenantUtilization;
import com.wellerix.api.model.ApiYarnUtilization;
import com.wellerix.cmon.MgmtServiceNotRunningException;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.wellerix.server.web.reports.TimeSeriesStatsWrapper;
import com.wellerix.server.web.reports.UsageMetricDef;
import com.wellerix.server.web.reports.UtilizationReport;
import com.wellerix.server.web.reports.UtilizationReportTenant;
import com.wellerix.server.web.reports.components.UtilizationReportsHelper;
import com.wellerix.server.web.reports.components.UtilizationReportsHelperTest;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * MockitoJUnitRunner drives the tests, and BaseTest supplies the inherited currentUserMgr passed
 * to the DAO in setup.
 */
@RunWith(MockitoJUnitRunner.class)
public class UtilizationReportsDaoTest extends BaseTest {

  /**
   * The helper stubs match any string, so this value reaches the DAO but does not change what the
   * mock returns.
   */
  private static String CLUSTER_NAME = "test-cluster-1";
  private static String IMPALA_NAME = "impala1";
  /**
   * Tolerance for double comparisons, so a value such as 0.8999999999 still matches an expected
   * 0.9.
   */
  private static Double THRESHOLD = 0.000001;

  /**
   * Static, but reassigned before every test, and the verifyTenants helpers read it, so they are
   * only valid after setup has run.
   */
  private static UtilizationReportsDaoImpl utilizationReportsDao;
  /**
   * A new mock is made for each test, so a stub from one test cannot leak into another, such as
   * the doThrow stubs in testErrorMessage.
   */
  private UtilizationReportsHelper mockHelper;

  /**
   * Runs before each test and builds a new DAO over the singleton DAO factory, the inherited user
   * manager, a throwaway query service mock and the helper mock that the tests stub.
   */
  @Before
  public void setupUtilizationReportsDao() throws Exception {
    mockHelper = mock(UtilizationReportsHelper.class);
    utilizationReportsDao = new UtilizationReportsDaoImpl(ScmDAOFactory.getSingleton(),
        currentUserMgr, mock(TimeSeriesQueryService.class), mockHelper);
  }

  /**
   * The same date strings and hours recur in every valid call: the range spans 22 days, under the
   * 30-day limit checked in testInvalidTimeRange, and hours 1 to 23 pass the checks in
   * testInvalidHoursOfDay.
   */
  @Test
  public void testGetUtilizationReports() throws IOException {
    // The report's own tenant type is passed back to the DAO as text, so the tenant-type check
    // accepts it, unlike "HOST" in testInvalidTenantType.
    UtilizationReport report = UtilizationReportsHelperTest.getOverviewReport();
    // Every one of the eight parameters uses a matcher, so the stub fires whatever config, time
    // range and query service the DAO builds internally.
    doReturn(report).when(mockHelper)
        .getOverviewData(any(UtilizationReportConfig.class), any(TimeRange.class), anyBoolean(),
            anyString(), any(TimeSeriesQueryService.class), any(CurrentUserManager.class),
            anyBoolean(), anyBoolean());

    ApiClusterUtilization apiUtilization = utilizationReportsDao
        .getUtilizationReports(CLUSTER_NAME, "2017-04-10", "2017-05-02",
            report.getTenantType().toString(), newArrayList("1", "2", "3", "4", "5"), 1, 23, true,
            true);

    // The sizes are compared first, so a short tenant list fails with a clear message rather than
    // an IndexOutOfBoundsException inside the loop.
    assertEquals(report.getTenants().size(), apiUtilization.getTenantUtilizations().size());
    for (int i = 0; i < report.getTenants().size(); i++) {
      assertEquals(report.getTenants().get(i).getName(),
          apiUtilization.getTenantUtilizations().get(i).getTenantName());
      verifyTenantsForOverview(report.getTenants().get(i).getMetrics(),
          apiUtilization.getTenantUtilizations().get(i));
    }

    // Indexes the report metrics by metric expression, so each lookup by
    // UsageMetricDef.getMetricField() only works if the expression equals the field string. If two
    // metrics share an expression, the later one overwrites the earlier.
    Map<String, TimeSeriesStatsWrapper> metricMap = newHashMap();
    for (TimeSeriesStatsWrapper metric : report.getMetrics()) {
      metricMap.put(metric.getMetadata().getMetricExpression(), metric);
    }

    // In the overview mapping, daily-peak fields come from getAvgOfDailyMax and average fields
    // come from getMean of the same cluster metric.
    assertEquals(
        metricMap.get(UsageMetricDef.CLUSTER_CPU_USAGE_PERCENT.getMetricField()).getAvgOfDailyMax(),
        apiUtilization.getAvgCpuDailyPeak(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.CLUSTER_CPU_USAGE_PERCENT.getMetricField()).getMean(),
        apiUtilization.getAvgCpuUtilization(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.CLUSTER_MEMORY_USAGE_PERCENT.getMetricField())
            .getAvgOfDailyMax(), apiUtilization.getAvgMemoryDailyPeak(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.CLUSTER_MEMORY_USAGE_PERCENT.getMetricField()).getMean(),
        apiUtilization.getAvgMemoryUtilization(), THRESHOLD);
    // The workload fields take their stats from the combined YARN_IMPALA usage metrics, not from
    // the cluster-wide CPU and memory metrics.
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_IMPALA_USED_CPU_PERCENTAGE.getMetricField()).getMean(),
        apiUtilization.getAvgWorkloadCpu(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_IMPALA_USED_CPU_PERCENTAGE.getMetricField())
            .getAvgOfDailyMax(), apiUtilization.getAvgWorkloadCpuDailyPeak(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_IMPALA_USED_MEM_PERCENTAGE.getMetricField()).getMean(),
        apiUtilization.getAvgWorkloadMemory(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_IMPALA_USED_MEM_PERCENTAGE.getMetricField())
            .getAvgOfDailyMax(), apiUtilization.getAvgWorkloadMemoryDailyPeak(), THRESHOLD);

    // Maximum values come from getMax, and their timestamps are compared exactly as longs. The
    // longValue() unboxing would throw on a null timestamp instead of reporting a mismatch.
    assertEquals(
        metricMap.get(UsageMetricDef.CLUSTER_CPU_USAGE_PERCENT.getMetricField()).getMax(),
        apiUtilization.getMaxCpuUtilization(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.CLUSTER_CPU_USAGE_PERCENT.getMetricField()).getMaxTimestampMs()
            .longValue(),
        apiUtilization.getMaxCpuUtilizationTimestampMs().longValue());
    assertEquals(
        metricMap.get(UsageMetricDef.CLUSTER_MEMORY_USAGE_PERCENT.getMetricField()).getMax(),
        apiUtilization.getMaxMemoryUtilization(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.CLUSTER_MEMORY_USAGE_PERCENT.getMetricField())
            .getMaxTimestampMs().longValue(),
        apiUtilization.getMaxMemoryUtilizationTimestampMs().longValue());
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_IMPALA_USED_CPU_PERCENTAGE.getMetricField()).getMax(),
        apiUtilization.getMaxWorkloadCpu(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_IMPALA_USED_CPU_PERCENTAGE.getMetricField())
            .getMaxTimestampMs(), apiUtilization.getMaxWorkloadCpuTimestampMs(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_IMPALA_USED_MEM_PERCENTAGE.getMetricField()).getMax(),
        apiUtilization.getMaxWorkloadMemory(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_IMPALA_USED_MEM_PERCENTAGE.getMetricField())
            .getMaxTimestampMs(), apiUtilization.getMaxWorkloadMemoryTimestampMs(), THRESHOLD);
    // The cluster totals take the mean of the cores and physical-memory series over the range, not
    // their maximum.
    assertEquals(metricMap.get(UsageMetricDef.CLUSTER_CORES.getMetricField()).getMean(),
        apiUtilization.getTotalCpuCores(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.CLUSTER_PHYSICAL_MEMORY.getMetricField()).getMean(),
        apiUtilization.getTotalMemory(), THRESHOLD);
  }

  /**
   * Builds the expected value with the DAO's own getTenantMetricData over the same metric map.
   * This checks which metric feeds which tenant field, not how the value is pulled out, and the
   * comparison is exact object equality with no tolerance.
   */
  private void verifyTenantsForOverview(List<TimeSeriesStatsWrapper> metrics,
                                        ApiTenantUtilization tenantUtilization) {
    Map<String, TimeSeriesStatsWrapper> metricMap = newHashMap();
    for (TimeSeriesStatsWrapper metric : metrics) {
      metricMap.put(metric.getMetadata().getMetricExpression(), metric);
    }
    assertEquals(
        utilizationReportsDao.getTenantMetricData(metricMap,
            UsageMetricDef.YARN_IMPALA_TENANT_USED_CPU_PERCENTAGE.getMetricField()),
        tenantUtilization.getCpuUtilizationPercentage());
    assertEquals(
        utilizationReportsDao.getTenantMetricData(metricMap,
            UsageMetricDef.YARN_IMPALA_TENANT_USED_MEM_PERCENTAGE.getMetricField()),
        tenantUtilization.getMemoryUtilizationPercentage());
  }

  /**
   * Stubs getYarnData, whose signature differs from getOverviewData: two leading strings, seven
   * parameters and no trailing booleans. The DAO call likewise takes its boolean before the hour
   * range.
   */
  @Test
  public void testGetYarnReports() throws IOException {
    UtilizationReport report = UtilizationReportsHelperTest.getYarnReport();
    doReturn(report).when(mockHelper)
        .getYarnData(anyString(), anyString(), any(UtilizationReportConfig.class),
            any(TimeRange.class), anyBoolean(), any(TimeSeriesQueryService.class),
            any(CurrentUserManager.class));

    ApiYarnUtilization apiUtilization = utilizationReportsDao
        .getYarnUtilizationReports(CLUSTER_NAME, "2017-04-10", "2017-05-02",
            report.getTenantType().toString(), newArrayList("1", "2", "3", "4", "5"), false, 1, 23);

    // Same order-sensitive tenant comparison as the overview test, with the YARN tenant type.
    assertEquals(report.getTenants().size(), apiUtilization.getTenantUtilizations().size());
    for (int i = 0; i < report.getTenants().size(); i++) {
      assertEquals(report.getTenants().get(i).getName(),
          apiUtilization.getTenantUtilizations().get(i).getTenantName());
      verifyTenantsForYarn(report.getTenants().get(i).getMetrics(),
          apiUtilization.getTenantUtilizations().get(i));
    }

    Map<String, TimeSeriesStatsWrapper> metricMap = newHashMap();
    for (TimeSeriesStatsWrapper metric : report.getMetrics()) {
      metricMap.put(metric.getMetadata().getMetricExpression(), metric);
    }

    // In the YARN mapping, the *_AVG_OVER_TIME metrics feed the absolute CPU and memory fields,
    // and the *_PERCENTAGE metrics feed the fields ending in Percentage.
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME.getMetricField()).
            getAvgOfDailyMax(), apiUtilization.getAvgCpuDailyPeak(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME.getMetricField()).
            getAvgOfDailyMax(), apiUtilization.getAvgMemoryDailyPeak(), THRESHOLD);

    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME.getMetricField())
            .getMean(),
        apiUtilization.getAvgMemoryUtilization(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_VCORES_PERCENTAGE.getMetricField())
            .getMean(),
        apiUtilization.getAvgCpuUtilizationPercentage(), THRESHOLD);

    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME.getMetricField())
            .getMean(),
        apiUtilization.getAvgCpuUtilization(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_MEMORY_PERCENTAGE.getMetricField())
            .getMean(),
        apiUtilization.getAvgMemoryUtilizationPercentage(), THRESHOLD);

    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_VCORES_PERCENTAGE.getMetricField()).getMax(),
        apiUtilization.getMaxCpuUtilizationPercentage(), THRESHOLD);

    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_MEMORY_PERCENTAGE.getMetricField()).getMax(),
        apiUtilization.getMaxMemoryUtilizationPercentage(), THRESHOLD);

    // Peak values and peak timestamps both come from the same absolute metric, so a report whose
    // max and max timestamp disagree would show up here.
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME.getMetricField())
            .getMax(), apiUtilization.getMaxCpuUtilization(), THRESHOLD);

    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME.getMetricField())
            .getMaxTimestampMs().longValue(),
        apiUtilization.getMaxCpuUtilizationTimestampMs().longValue());
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME.getMetricField())
            .getMax(), apiUtilization.getMaxMemoryUtilization(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME.getMetricField())
            .getMaxTimestampMs().longValue(),
        apiUtilization.getMaxMemoryUtilizationTimestampMs().longValue());

    // The daily-peak percentage fields use getAvgOfDailyMax of the percentage metrics, matching
    // the absolute daily-peak checks above.
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_VCORES_PERCENTAGE
            .getMetricField()).getAvgOfDailyMax(), apiUtilization.getAvgCpuDailyPeakPercentage(),
        THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.YARN_CLUSTER_USED_MEMORY_PERCENTAGE
            .getMetricField()).getAvgOfDailyMax(),
        apiUtilization.getAvgMemoryDailyPeakPercentage(), THRESHOLD);
  }

  /**
   * Checks every YARN tenant field through getTenantMetricData, keyed by the matching
   * UsageMetricDef field. A newly added tenant field needs its own assertion here.
   */
  private void verifyTenantsForYarn(List<TimeSeriesStatsWrapper> metrics,
                                    ApiYarnTenantUtilization tenantUtilization) {
    Map<String, TimeSeriesStatsWrapper> metricMap = newHashMap();
    for (TimeSeriesStatsWrapper metric : metrics) {
      metricMap.put(metric.getMetadata().getMetricExpression(), metric);
    }
    assertEquals(
        utilizationReportsDao.getTenantMetricData(metricMap,
            UsageMetricDef.YARN_TENANT_ALLOCATED_VCORE_AVG_OVER_TIME.getMetricField()),
        tenantUtilization.getAvgYarnCpuAllocation());
    assertEquals(utilizationReportsDao
            .getTenantMetricData(metricMap,
                UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_VCORE.getMetricField()),
        tenantUtilization.getAvgYarnCpuSteadyFairShare());
    // Unused capacity is expected as getUnUsedCapacity(allocated, used), with allocated first.
    // With the values from testGetUnUsedCapacity, 3.1 allocated and 2.2 used gives 0.9.
    assertEquals(
        utilizationReportsDao
            .getUnUsedCapacity(
                utilizationReportsDao
                    .getTenantMetricData(metricMap, UsageMetricDef
                        .YARN_TENANT_ALLOCATED_VCORE_AVG_OVER_TIME.getMetricField()),
                utilizationReportsDao.getTenantMetricData(metricMap,
                    UsageMetricDef.YARN_TENANT_USED_VCORE_AVG_OVER_TIME.getMetricField())),
        tenantUtilization.getAvgYarnCpuUnusedCapacity());
    assertEquals(utilizationReportsDao
            .getTenantMetricData(metricMap,
                UsageMetricDef.YARN_TENANT_USED_VCORE_AVG_OVER_TIME.getMetricField()),
        tenantUtilization.getAvgYarnCpuUtilization());
    assertEquals(utilizationReportsDao
            .getTenantMetricData(metricMap,
                UsageMetricDef.YARN_TENANT_ALLOCATED_MEMORY_AVG_OVER_TIME.getMetricField()),
        tenantUtilization.getAvgYarnMemoryAllocation());
    assertEquals(utilizationReportsDao.getTenantMetricData(metricMap,
        UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_MB.getMetricField()),
        tenantUtilization.getAvgYarnMemorySteadyFairShare());
    // The same allocated-minus-used derivation as for CPU, applied to the memory allocated and
    // used averages.
    assertEquals(
        utilizationReportsDao
            .getUnUsedCapacity(
                utilizationReportsDao
                    .getTenantMetricData(metricMap, UsageMetricDef
                        .YARN_TENANT_ALLOCATED_MEMORY_AVG_OVER_TIME.getMetricField()),
                utilizationReportsDao.getTenantMetricData(metricMap,
                    UsageMetricDef.YARN_TENANT_USED_MEMORY_AVG_OVER_TIME.getMetricField())),
        tenantUtilization.getAvgYarnMemoryUnusedCapacity());
    assertEquals(utilizationReportsDao
            .getTenantMetricData(metricMap,
                UsageMetricDef.YARN_TENANT_USED_MEMORY_AVG_OVER_TIME
                    .getMetricField()),
        tenantUtilization.getAvgYarnMemoryUtilization());
    // The contention fields each map to their own pool metric. Allocated, fair share and steady
    // fair share are checked separately for vcores and for MB.
    assertEquals(utilizationReportsDao.getTenantMetricData(metricMap,
        UsageMetricDef.YARN_POOL_ALLOCATED_VCORE_DURING_CONTENTION.getMetricField()),
        tenantUtilization.getAvgYarnPoolAllocatedCpuDuringContention());
    assertEquals(utilizationReportsDao.getTenantMetricData(metricMap,
        UsageMetricDef.YARN_POOL_ALLOCATED_MB_DURING_CONTENTION.getMetricField()),
        tenantUtilization.getAvgYarnPoolAllocatedMemoryDuringContention());
    assertEquals(utilizationReportsDao.getTenantMetricData(metricMap,
        UsageMetricDef.YARN_POOL_FAIR_SHARE_VCORE_DURING_CONTENTION.getMetricField()),
        tenantUtilization.getAvgYarnPoolFairShareCpuDuringContention());
    assertEquals(utilizationReportsDao.getTenantMetricData(metricMap,
        UsageMetricDef.YARN_POOL_FAIR_SHARE_MB_DURING_CONTENTION.getMetricField()),
        tenantUtilization.getAvgYarnPoolFairShareMemoryDuringContention());
    assertEquals(utilizationReportsDao.getTenantMetricData(metricMap,
        UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_VCORE_DURING_CONTENTION.getMetricField()),
        tenantUtilization.getAvgYarnPoolSteadyFairShareCpuDuringContention());
    assertEquals(utilizationReportsDao.getTenantMetricData(metricMap,
        UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_MB_DURING_CONTENTION.getMetricField()),
        tenantUtilization.getAvgYarnPoolSteadyFairShareMemoryDuringContention());
    // The container wait ratio is the last tenant field checked, taken from its pool metric with
    // no derivation.
    assertEquals(utilizationReportsDao.getTenantMetricData(metricMap,
        UsageMetricDef.YARN_POOL_CONTAINER_WAIT_RATIO.getMetricField()),
        tenantUtilization.getAvgYarnContainerWaitRatio());
  }

  /**
   * Stubs getImpalaData, which takes three leading strings. The DAO call adds IMPALA_NAME after
   * the cluster name and takes no boolean flags.
   */
  @Test
  public void testGetImpalaReports() throws IOException {
    UtilizationReport report = UtilizationReportsHelperTest.getImpalaReport();
    doReturn(report).when(mockHelper)
        .getImpalaData(anyString(), anyString(), anyString(), any(UtilizationReportConfig.class),
            any(TimeRange.class), anyBoolean(), any(TimeSeriesQueryService.class),
            any(CurrentUserManager.class));

    ApiImpalaUtilization apiUtilization = utilizationReportsDao
        .getImpalaUtilizationReports(CLUSTER_NAME, IMPALA_NAME, "2017-04-10", "2017-05-02",
            report.getTenantType().toString(), newArrayList("1", "2", "3", "4", "5"), 1, 23);

    assertEquals(report.getTenants().size(), apiUtilization.getTenantUtilizations().size());
    for (int i = 0; i < report.getTenants().size(); i++) {
      assertEquals(report.getTenants().get(i).getName(),
          apiUtilization.getTenantUtilizations().get(i).getTenantName());
      verifyTenantsForImpala(report.getTenants().get(i).getMetrics(),
          apiUtilization.getTenantUtilizations().get(i));
    }

    Map<String, TimeSeriesStatsWrapper> metricMap = newHashMap();
    for (TimeSeriesStatsWrapper metric : report.getMetrics()) {
      metricMap.put(metric.getMetadata().getMetricExpression(), metric);
    }
    // The peak usage timestamp comes from the pool memory-usage metric, and the peak allocation
    // timestamp comes from the memory-reserved metric.
    assertEquals(
        metricMap.get(UsageMetricDef.IMPALA_POOL_MEM_USAGE_FROM_IMPALAD.getMetricField())
            .getMaxTimestampMs().longValue(),
        apiUtilization.getPeakUsageTimestampMS().longValue());
    assertEquals(
        metricMap.get(UsageMetricDef.IMPALA_MEM_RESERVED_FROM_IMPALAD.getMetricField())
            .getMaxTimestampMs().longValue(),
        apiUtilization.getPeakAllocationTimestampMS().longValue());
    // Utilized and allocated memory are each checked both as an absolute max and as the max of
    // their percentage metric.
    assertEquals(
        metricMap.get(UsageMetricDef.IMPALA_POOL_MEM_USAGE_FROM_IMPALAD.getMetricField())
            .getMax(),
        apiUtilization.getMaxUtilizedMemory(), THRESHOLD);
    assertEquals(
        metricMap.get(UsageMetricDef.IMPALA_MEM_UTILIZED_PERCENTAGE.getMetricField())
            .getMax(),
        apiUtilization.getMaxUtilizedMemoryPercentage(), THRESHOLD);
    assertEquals(metricMap.get(UsageMetricDef.IMPALA_MEM_RESERVED_FROM_IMPALAD.getMetricField())
            .getMax(),
        apiUtilization.getMaxAllocatedMemory(), THRESHOLD);
    assertEquals(metricMap.get(UsageMetricDef.IMPALA_MEM_RESERVED_PERCENTAGE.getMetricField()).getMax(),
        apiUtilization.getMaxAllocatedMemoryPercentage(), THRESHOLD);
  }

  /**
   * Unlike the YARN and overview checks, this reads stats directly from the metric map. Query
   * counts come from getSum, spilled memory from getMean and getMax, and memory peaks from getMax
   * and getMaxTimestampMs.
   */
  private void verifyTenantsForImpala(List<TimeSeriesStatsWrapper> metrics,
                                      ApiImpalaTenantUtilization tenantUtilization) {
    Map<String, TimeSeriesStatsWrapper> metricMap = newHashMap();
    for (TimeSeriesStatsWrapper metric : metrics) {
      metricMap.put(metric.getMetadata().getMetricExpression(), metric);
    }
    // A metric missing from a tenant's list makes get() return null, so the test fails with a
    // NullPointerException rather than an assertion message.
    assertEquals(metricMap.get(UsageMetricDef.IMPALA_POOL_QUERY_INGESTED.getMetricField())
            .getSum(),
        tenantUtilization.getTotalQueries());
    assertEquals(metricMap.get(UsageMetricDef.IMPALA_POOL_QUERY_SUCCEEDED.getMetricField())
            .getSum(),
        tenantUtilization.getSuccessfulQueries());
    assertEquals(metricMap.get(UsageMetricDef.IMPALA_POOL_QUERY_OOM.getMetricField()).getSum(),
        tenantUtilization.getOomQueries());
    assertEquals(metricMap.get(UsageMetricDef.IMPALA_POOL_QUERY_TIMED_OUT.getMetricField())
            .getSum(),
        tenantUtilization.getTimeOutQueries());
    assertEquals(metricMap.get(UsageMetricDef.IMPALA_POOL_QUERY_REJECTED.getMetricField())
            .getSum(),
        tenantUtilization.getRejectedQueries());
    assertEquals(metricMap.get(UsageMetricDef.IMPALA_POOL_QUERY_MEM_SPILLED.getMetricField())
            .getMean(),
        tenantUtilization.getAvgSpilledMemory());
    assertEquals(metricMap.get(UsageMetricDef.IMPALA_POOL_QUERY_MEM_SPILLED.getMetricField())
            .getMax(),
        tenantUtilization.getMaxSpilledMemory());
    assertEquals(metricMap.get(UsageMetricDef.IMPALA_POOL_MEM_RESERVED_FROM_IMPALAD
            .getMetricField()).getMax(),
        tenantUtilization.getMaxAllocatedMemory());
    assertEquals(metricMap.get(UsageMetricDef.IMPALA_POOL_MEM_RESERVED_FROM_IMPALAD
            .getMetricField()).getMaxTimestampMs(),
        tenantUtilization.getPeakUsageTimestampMS());
    assertEquals(metricMap.get(UsageMetricDef.IMPALA_POOL_MEM_USAGE_FROM_IMPALAD
            .getMetricField()).getMax(),
        tenantUtilization.getMaxUtilizedMemory());
    assertEquals(metricMap.get(UsageMetricDef.IMPALA_POOL_MEM_USAGE_FROM_IMPALAD
            .getMetricField()).getMaxTimestampMs(),
        tenantUtilization.getPeakUsageTimestampMS());
  }

  /**
   * Helper failures do not propagate. The DAO returns a result with errorMessage set, and
   * MgmtServiceNotRunningException gets its own message while any other exception gets a generic
   * one. A null day list is accepted here.
   */
  @Test
  public void testErrorMessage() throws IOException {
    doThrow(new MgmtServiceNotRunningException("exception")).when(mockHelper)
        .getOverviewData(any(UtilizationReportConfig.class), any(TimeRange.class), anyBoolean(),
            anyString(), any(TimeSeriesQueryService.class), any(CurrentUserManager.class),
            anyBoolean(), anyBoolean());

    ApiClusterUtilization apiUtilization = utilizationReportsDao
        .getUtilizationReports(CLUSTER_NAME, "2017-04-10", "2017-05-02", "POOL", null, 1, 23, true,
            true);
    assertEquals("Error connecting to Service Monitor. Please check that it is running.",
        apiUtilization.getErrorMessage());

    // Re-stubbing with the same matchers replaces the earlier doThrow, so the second call sees
    // only the RuntimeException.
    doThrow(new RuntimeException("BOOM!")).when(mockHelper)
        .getOverviewData(any(UtilizationReportConfig.class), any(TimeRange.class), anyBoolean(),
            anyString(), any(TimeSeriesQueryService.class), any(CurrentUserManager.class),
            anyBoolean(), anyBoolean());

    apiUtilization = utilizationReportsDao
        .getUtilizationReports(CLUSTER_NAME, "2017-04-10", "2017-05-02", "POOL", null, 1, 23, true,
            true);
    assertEquals("Error generating reports.", apiUtilization.getErrorMessage());
  }

  /**
   * A null day list expands to all seven days, 1 to 7. containsAll alone would not catch extra
   * entries, so the explicit list also checks the size: three strings in, three Integers out.
   */
  @Test
  public void testGetDaysOfWeek() {
    List<Integer> out = utilizationReportsDao.getDaysOfWeek(null);
    assertTrue(out.containsAll(ImmutableList.of(1, 2, 3, 4, 5, 6, 7)));

    out = utilizationReportsDao.getDaysOfWeek(ImmutableList.of("1", "3", "5"));
    assertTrue(out.containsAll(ImmutableList.of(1, 3, 5)));
    assertEquals(3, out.size());
  }

  /**
   * The range here spans 53 days, over the 30-day limit. The end hour of 24 is also out of range,
   * yet the duration message is expected, so the date-range check must run before the hour check.
   */
  @Test
  public void testInvalidTimeRange() {
    try {
      utilizationReportsDao
          .getUtilizationReports(CLUSTER_NAME, "2017-04-10", "2017-06-02", "POOL", null, 1, 24,
              true, true);
      // fail throws AssertionError, an Error and not an Exception, so the catch below does not
      // swallow it.
      fail("Expected IllegalArgumentException");
    } catch (Exception e) {
      // The class is compared exactly, so a subclass such as NumberFormatException would fail this
      // check.
      assertEquals(IllegalArgumentException.class, e.getClass());
      assertEquals(e.getMessage(),
          "the duration between 'to' and 'from' must be less than 30 days.");
    }
  }

  /**
   * POOL is accepted in the other tests, while HOST is rejected. The message echoes the tenant
   * type exactly as passed.
   */
  @Test
  public void testInvalidTenantType() {
    try {
      utilizationReportsDao
          .getUtilizationReports(CLUSTER_NAME, "2017-04-10", "2017-05-02", "HOST", null, 1, 23,
              true, true);
      fail("Expected IllegalArgumentException");
    } catch (Exception e) {
      assertEquals(IllegalArgumentException.class, e.getClass());
      assertEquals(e.getMessage(), "tenant type HOST is not valid");
    }
  }

  /**
   * Day 9 is outside 1 to 7.
   */
  @Test
  public void testInvalidDaysOfWeek() {
    try {
      utilizationReportsDao
          .getUtilizationReports(CLUSTER_NAME, "2017-04-10", "2017-05-02", "POOL",
              ImmutableList.of("1", "9"), 1, 23, true, true);
      fail("Expected IllegalArgumentException");
    } catch (Exception e) {
      assertEquals(e.getMessage(), "daysofWeek contains an invalid day 9");
      assertEquals(IllegalArgumentException.class, e.getClass());
    }

    // A non-numeric day must also surface as a plain IllegalArgumentException with the same
    // message form, not as the NumberFormatException from parsing.
    try {
      utilizationReportsDao
          .getUtilizationReports(CLUSTER_NAME, "2017-04-10", "2017-05-02", "POOL",
              ImmutableList.of("1", "a"), 1, 23, true, true);
      fail("Expected IllegalArgumentException");
    } catch (Exception e) {
      assertEquals(e.getMessage(), "daysofWeek contains an invalid day a");
      assertEquals(IllegalArgumentException.class, e.getClass());
    }
  }

  /**
   * Start 1 with end 25 fails the end-hour range, start -1 fails the start-hour range, and 23 to
   * 20 are both in range but end before start. Each case is separate, so each message is checked
   * in isolation.
   */
  @Test
  public void testInvalidHoursOfDay() {
    try {
      utilizationReportsDao
          .getUtilizationReports(CLUSTER_NAME, "2017-04-10", "2017-05-02", "POOL", null, 1, 25,
              true, true);
      fail("Expected IllegalArgumentException");
    } catch (Exception e) {
      assertEquals(IllegalArgumentException.class, e.getClass());
      assertEquals(e.getMessage(), "end time of day should be within the range [0, 23]");
    }

    try {
      utilizationReportsDao
          .getUtilizationReports(CLUSTER_NAME, "2017-04-10", "2017-05-02", "POOL", null, -1, 23,
              true, true);
      fail("Expected IllegalArgumentException");
    } catch (Exception e) {
      assertEquals(IllegalArgumentException.class, e.getClass());
      assertEquals(e.getMessage(), "start time of day should be within the range [0, 23]");
    }

    try {
      utilizationReportsDao
          .getUtilizationReports(CLUSTER_NAME, "2017-04-10", "2017-05-02", "POOL", null, 23, 20,
              true, true);
      fail("Expected IllegalArgumentException");
    } catch (Exception e) {
      assertEquals(IllegalArgumentException.class, e.getClass());
      assertEquals(e.getMessage(), "end time of day should be greater than start time of day.");
    }
  }

  /**
   * Allocated minus used: 3.1 - 2.2 is not exactly 0.9 in floating point, hence THRESHOLD. A null
   * allocated value yields null rather than throwing.
   */
  @Test
  public void testGetUnUsedCapacity() {
    assertEquals(0.9,
        utilizationReportsDao.getUnUsedCapacity(3.1, 2.2), THRESHOLD);
    assertEquals(null, utilizationReportsDao.getUnUsedCapacity(null, 1.1));
  }

  /**
   * Explicit date strings come back unchanged as start and end.
   */
  @Test
  public void testGetTimeRange() {

    TimeRange tr = utilizationReportsDao.getTimeRange("2017-09-20", "2017-09-25");
    assertEquals("2017-09-20", tr.getStart());
    assertEquals("2017-09-25", tr.getEnd());

    // "now" resolves through Joda's clock, so the clock is pinned to the day the test expects as
    // end. The finally block restores the system clock so later tests see real time even if an
    // assertion fails.
    Instant systemDate = DateTime.parse("2017-09-27").toInstant();
    DateTimeUtils.setCurrentMillisFixed(systemDate.getMillis());
    try {
      tr = utilizationReportsDao.getTimeRange("2017-09-21", "now");
      assertEquals("2017-09-21", tr.getStart());
      assertEquals("2017-09-27", tr.getEnd());
    } finally {
      DateTimeUtils.setCurrentMillisSystem();
    }
  }
}
