/*
 * Tests the static helpers in ReportsUtils that build tsquery strings for utilization reports and
 * that merge, divide, scale and look up time-series points. The query tests start from
 * UtilizationReportsController.getDefaultConfig(), change tenant type, schedule or engine flags,
 * and use checkQuery to look for each expected metric's SELECT clause with its category. The
 * time-series tests build point lists with generateTsPoints, which gives values 1, 2, 3… in
 * argument order, and wrap them in TimeSeries objects whose Metadata is often a Mockito mock
 * stubbed only for expression and tsquery. Results are checked through verifyTimeSeries and
 * verifyRollupStats, so the expected sums and ratios can be traced by hand from the inputs.
 */
package com.wellerix.server.web.reports;

import com.beust.jcommander.internal.Sets;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRollupStatistics;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.TsDataType;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.reports.UtilizationReportConfig.UtilizationReportTenantType;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse.Metadata;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse.RelatedQueries;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse.TimeSeries;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse.Units;
import com.wellerix.server.web.common.charts.include.TsPoint;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ReportsUtilsTest {
  // whether a query piece needs to be included
  private static final boolean queryNeeded = true;
  // whether the config is for user
  private static final boolean forUser = true;
  // whether the cluster has yarn
  private static final boolean hasYarn = true;
  // whether the cluster has impala
  private static final boolean hasImpala = true;
  
  /**
   * Expected overview metrics per engine and tenant view: each set is the cluster-wide overview
   * metrics plus the per-pool or per-user ones. checkOverviewQuery reads them to decide which
   * SELECT clauses must be present for a given yarn, impala and user combination.
   */
  private static Set<UsageMetricDef> overviewYarnPoolViewMetrics = Sets.newHashSet();
  private static Set<UsageMetricDef> overviewYarnUserViewMetrics = Sets.newHashSet();
  private static Set<UsageMetricDef> overviewImpalaPoolViewMetrics = Sets.newHashSet();
  private static Set<UsageMetricDef> overviewImpalaUserViewMetrics = Sets.newHashSet();
  
  static {
    // Runs once at class load, so the four sets are filled before any test reads them; the tests
    // only read them afterwards.
    overviewYarnPoolViewMetrics.addAll(UsageMetricDef.OVERVIEW_YARN_CLUSTER_METRICS);
    overviewYarnPoolViewMetrics.addAll(UsageMetricDef.OVERVIEW_YARN_PER_POOL_METRICS);
    
    overviewYarnUserViewMetrics.addAll(UsageMetricDef.OVERVIEW_YARN_CLUSTER_METRICS);
    overviewYarnUserViewMetrics.addAll(UsageMetricDef.OVERVIEW_YARN_PER_USER_METRICS);
    
    overviewImpalaPoolViewMetrics.addAll(UsageMetricDef.OVERVIEW_IMPALA_CLUSTER_METRICS);
    overviewImpalaPoolViewMetrics.addAll(UsageMetricDef.OVERVIEW_IMPALA_PER_POOL_METRICS);
    
    overviewImpalaUserViewMetrics.addAll(UsageMetricDef.OVERVIEW_IMPALA_CLUSTER_METRICS);
    overviewImpalaUserViewMetrics.addAll(UsageMetricDef.OVERVIEW_IMPALA_PER_USER_METRICS);
  }
  
  @Test
  public void testNumOfHours() {
    // Start and end fall on the same day, so each count below comes only from the hour window and
    // later from the day filter.
    Instant now = Instant.parse("2016-07-07T00:00");
    
    UtilizationReportConfig config = Mockito.mock(UtilizationReportConfig.class);
    // Hours 0 through 23 give 24 for one day, so getNumberOfHours counts the end hour inclusively.
    Mockito.doReturn(0).when(config).getStartHourOfDay();
    Mockito.doReturn(23).when(config).getEndHourOfDay();
    
    TimeRange timeRange = new TimeRange();
    timeRange.setStartDate(now);
    timeRange.setEndDate(now);
    
    long cnt = ReportsUtils.getNumberOfHours(config, timeRange);
    Assert.assertEquals(24, cnt);
    
    // Moving the end hour to 22 leaves 0 through 22, which is 23 hours.
    Mockito.doReturn(22).when(config).getEndHourOfDay();
    cnt = ReportsUtils.getNumberOfHours(config, timeRange);
    Assert.assertEquals(23, cnt);
    
    // The range now spans two calendar days at 23 hours each, giving 46, so both the start and end
    // dates are counted. getDaysOfWeek is still unstubbed here, and a Mockito mock returns an
    // empty list for it, so an empty day list imposes no day filter.
    timeRange.setEndDate(now.plus(Duration.standardDays(1)));
    cnt = ReportsUtils.getNumberOfHours(config, timeRange);
    Assert.assertEquals(46, cnt);
    
    // Only the weekday of the start date is allowed now, so the second day drops out and the count
    // returns to 23.
    List<Integer> daysOfWeek = Lists.newArrayList(now.toDateTime().getDayOfWeek());
    Mockito.doReturn(daysOfWeek).when(config).getDaysOfWeek();
    cnt = ReportsUtils.getNumberOfHours(config, timeRange);
    Assert.assertEquals(23, cnt);
  }
  
  @Test
  public void testNewUnitsAndUpdateMetadata() {
    String numerator1 = "some-numerator1";
    String numerator2 = "some-numerator2";
    String m1 = "m1";
    String m2 = "m2";
    
    // newUnitsWithNumerator wraps a single string as the only numerator.
    Units units = ReportsUtils.newUnitsWithNumerator(numerator1);
    Assert.assertEquals(1, units.getNumerators().size());
    Assert.assertEquals(numerator1, units.getNumerators().get(0));
    
    // The mock hands back the same Metadata instance on every call, so updateMetadata has to
    // change that object in place for the re-reads below to see the new values.
    TimeSeries timeSeries = Mockito.mock(TimeSeries.class);
    Metadata metadata = new Metadata();
    Mockito.doReturn(metadata).when(timeSeries).getMetadata();
    
    Assert.assertNull(metadata.getMetricExpression());
    ReportsUtils.updateMetadata(timeSeries, m1, units);
    
    metadata = timeSeries.getMetadata();
    Assert.assertEquals(m1, metadata.getMetricExpression());
    Assert.assertEquals(1, metadata.getUnits().getNumerators().size());
    Assert.assertEquals(numerator1, metadata.getUnits().getNumerators().get(0));
    
    // metric updated, units not modified
    ReportsUtils.updateMetadata(timeSeries, m2, null);
    metadata = timeSeries.getMetadata();
    Assert.assertEquals(m2, metadata.getMetricExpression());
    Assert.assertEquals(1, metadata.getUnits().getNumerators().size());
    Assert.assertEquals(numerator1, metadata.getUnits().getNumerators().get(0));
    
    // A null metric expression leaves the previous m2 in place while the new units replace the old
    // ones, so each null argument skips only its own field.
    ReportsUtils.updateMetadata(timeSeries, null, ReportsUtils.newUnitsWithNumerator(numerator2));
    metadata = timeSeries.getMetadata();
    Assert.assertEquals(m2, metadata.getMetricExpression());
    Assert.assertEquals(1, metadata.getUnits().getNumerators().size());
    Assert.assertEquals(numerator2, metadata.getUnits().getNumerators().get(0));
  }
  
  @Test
  public void testGeneratePredicateForSchedule() {
    // The default config is expected to allow days 1 to 5 and to cover the whole day, so only a
    // day clause is produced.
    UtilizationReportConfig config = UtilizationReportsController.getDefaultConfig();
    String predicate = ReportsUtils.getTsqueryPredicateForSchedule(config);
    Assert.assertEquals(predicate, "day in (1,2,3,4,5)");
    
    // Once all-day is off, a window of 3 to 23 adds an hour clause after a single space, written
    // as an inclusive bracket range.
    config.setIsAllDay(false);
    config.setStartHourOfDay(3);
    config.setEndHourOfDay(23);
    predicate = ReportsUtils.getTsqueryPredicateForSchedule(config);
    Assert.assertEquals(predicate, "day in (1,2,3,4,5) hour in [3:23]");
    
    // An empty day list drops the day clause entirely, leaving only the hour clause.
    config.setDaysOfWeek(Lists.newArrayList());
    predicate = ReportsUtils.getTsqueryPredicateForSchedule(config);
    Assert.assertEquals(predicate, "hour in [3:23]");
    
    // A window of 0 to 23 covers the full day, so no hour clause is emitted even though all-day is
    // false; with neither clause the predicate is the empty string.
    config.setStartHourOfDay(0);
    predicate = ReportsUtils.getTsqueryPredicateForSchedule(config);
    Assert.assertEquals(predicate, "");
  }
  
  @Test
  public void testGetFromClause() {
    // A REGULAR metric has no FROM clause, so an empty string is returned.
    UsageMetricDef metric = UsageMetricDef.IMPALA_POOL_MEM_USED;
    Assert.assertEquals(metric.getTsDataType(), TsDataType.REGULAR);
    
    String fromClause = ReportsUtils.getFromClauseInTsquery(metric);
    Assert.assertEquals("", fromClause);
    
    // A REPORTS metric reads from the reports store, which is named in the FROM clause.
    metric = UsageMetricDef.YARN_POOL_USER_USED_MEMORY;
    Assert.assertEquals(metric.getTsDataType(), TsDataType.REPORTS);
    
    fromClause = ReportsUtils.getFromClauseInTsquery(metric);
    Assert.assertEquals("FROM REPORTS", fromClause);
  }
  
  @Test
  public void testGetTsQueryWithClusterAndServiceName() {
    // Cluster and service names are quoted while the pool name is not. The double space before
    // WHERE is where the empty FROM clause of a REGULAR metric sits.
    String tsquery = ReportsUtils.getTsQueryWithClusterAndServiceName(
        UsageMetricDef.IMPALA_DAEMON_POOL_MEM_USAGE, "Cluster 1", "Impala-1", queryNeeded,
        "engineering");
    Assert.assertEquals(
        "SELECT impala_admission_controller_local_backend_mem_usage  WHERE category=IMPALA_DAEMON_POOL "
            + "AND clusterName=\"Cluster 1\" AND serviceName=\"Impala-1\"  AND poolName=engineering",
        tsquery);
    
    // With the pool part not needed and a null pool, the pool clause is left out but the trailing
    // space after the service name remains.
    tsquery = ReportsUtils.getTsQueryWithClusterAndServiceName(
        UsageMetricDef.IMPALA_DAEMON_POOL_MEM_USAGE, "Cluster 1", "Impala-1", !queryNeeded,
        null);
    Assert.assertEquals(
        "SELECT impala_admission_controller_local_backend_mem_usage  WHERE category=IMPALA_DAEMON_POOL "
            + "AND clusterName=\"Cluster 1\" AND serviceName=\"Impala-1\" ",
        tsquery);
    
    // reports goes to from clause
    tsquery = ReportsUtils.getTsQueryWithClusterAndServiceName(
        UsageMetricDef.YARN_POOL_USER_ALLOCATED_MEMORY, "Cluster 1", "Impala-1", !queryNeeded,
        null);
    Assert.assertEquals(
        "SELECT yarn_reports_containers_allocated_memory FROM REPORTS WHERE category=YARN_POOL_USER "
            + "AND clusterName=\"Cluster 1\" AND serviceName=\"Impala-1\" ",
        tsquery);
    
    // empty pool name
    try {
      // An empty pool name is rejected when the pool part is needed; any exception type passes.
      tsquery = ReportsUtils.getTsQueryWithClusterAndServiceName(
          UsageMetricDef.IMPALA_DAEMON_POOL_MEM_USAGE, "Cluster 1", "Impala-1", queryNeeded,
          "");
      Assert.fail();
    } catch (Exception e) {
    
    }
    
    // null service name
    try {
      // A null service name is rejected even though every other argument is valid.
      tsquery = ReportsUtils.getTsQueryWithClusterAndServiceName(
          UsageMetricDef.IMPALA_DAEMON_POOL_MEM_USAGE, "Cluster 1", null, queryNeeded,
          "engineering");
      Assert.fail();
    } catch (Exception e) {
    
    }
  }
  
  @Test
  public void testGetImpalaUsageTsquery() {
    // The default tenant type is POOL, so the Impala query must contain every cluster metric and
    // every per-pool metric.
    UtilizationReportConfig config = UtilizationReportsController.getDefaultConfig();
    Assert.assertEquals(UtilizationReportTenantType.POOL, config.getTenantType());
    
    String tsquery = ReportsUtils.getTsQueryForImpala("Cluster 1", "Impala-1", config);
    Collection<UsageMetricDef> expectedMetrics = Sets.newHashSet();
    expectedMetrics.addAll(UsageMetricDef.IMPALA_CLUSTER_METRICS);
    expectedMetrics.addAll(UsageMetricDef.IMPALA_POOL_METRICS);
    // Only presence is checked here; checkQuery with true asserts that each metric's SELECT clause
    // appears somewhere in the combined query.
    for (UsageMetricDef metricDef : expectedMetrics) {
      checkQuery(tsquery, metricDef, queryNeeded);
    }
    
    // change to user
    config.setTenantType(UtilizationReportTenantType.USER);
    tsquery = ReportsUtils.getTsQueryForImpala("Cluster 1", "Impala-1", config);
    expectedMetrics.clear();
    expectedMetrics.addAll(UsageMetricDef.IMPALA_CLUSTER_METRICS);
    expectedMetrics.addAll(UsageMetricDef.IMPALA_USER_METRICS);
    for (UsageMetricDef metricDef : expectedMetrics) {
      checkQuery(tsquery, metricDef, queryNeeded);
    }
  }
  
  /**
   * Covers all eight combinations of user view, yarn present and impala present, each one on a
   * fresh default config.
   */
  @Test
  public void testGetOverviewTsquery() {
    // no yarn impala
    checkOverviewQuery(!forUser, !hasYarn, !hasImpala);
    
    // has yarn no impala
    checkOverviewQuery(!forUser, hasYarn, !hasImpala);
    
    // no yarn has impala
    checkOverviewQuery(!forUser, !hasYarn, hasImpala);
    
    // has yarn has impala
    checkOverviewQuery(!forUser, hasYarn, hasImpala);
    
    // change to user and test again
    // no yarn impala
    checkOverviewQuery(forUser, !hasYarn, !hasImpala);
    
    // has yarn no impala
    checkOverviewQuery(forUser, hasYarn, !hasImpala);
    
    // no yarn has impala
    checkOverviewQuery(forUser, !hasYarn, hasImpala);
    
    // has yarn has impala
    checkOverviewQuery(forUser, hasYarn, hasImpala);
  }
  
  @Test
  public void testGetYarnUsageTsquery() {
    // The YARN query is built from the default POOL config, so cluster metrics and per-pool
    // metrics are expected.
    String tsquery = ReportsUtils.getTsQueryForYarn(
        "Cluster 1", UtilizationReportsController.getDefaultConfig());
    
    for (UsageMetricDef metricDef : UsageMetricDef.YARN_CLUSTER_METRICS) {
      checkQuery(tsquery, metricDef, queryNeeded);
    }
    
    for (UsageMetricDef metricDef : UsageMetricDef.YARN_POOL_METRICS) {
      checkQuery(tsquery, metricDef, queryNeeded);
    }
  }
  
  /**
   * Test whether the parameters are passed into tsquery correctly for overview query
   * @param forUser whether the request is for user view
   */
  private void checkOverviewQuery(boolean forUser, boolean hasYarn, boolean hasImpala) {
    // A new config per call keeps a USER tenant type set by one combination from leaking into the
    // next.
    UtilizationReportConfig config = UtilizationReportsController.getDefaultConfig();
    Assert.assertEquals(UtilizationReportTenantType.POOL, config.getTenantType());
    
    if (forUser) {
      config.setTenantType(UtilizationReportTenantType.USER);
    }
    
    String tsquery = ReportsUtils.getTsQueryForOverview("Cluster 1", config, hasYarn, hasImpala);
    
    // Cluster-level overview metrics are expected whatever the flags are.
    for (UsageMetricDef metricDef : UsageMetricDef.OVERVIEW_CLUSTER_METRICS) {
      checkQuery(tsquery, metricDef, queryNeeded);
    }
    
    // Each engine and view set is expected only when that engine exists and the view matches. For
    // example, with hasYarn true and forUser false, only the YARN pool-view set and the cluster
    // set are required.
    for (UsageMetricDef metricDef : overviewYarnPoolViewMetrics) {
      checkQuery(tsquery, metricDef, (hasYarn && !forUser));
    }
    
    for (UsageMetricDef metricDef : overviewYarnUserViewMetrics) {
      checkQuery(tsquery, metricDef, (hasYarn && forUser));
    }
    
    for (UsageMetricDef metricDef : overviewImpalaPoolViewMetrics) {
      checkQuery(tsquery, metricDef, (hasImpala && !forUser));
    }
    
    for (UsageMetricDef metricDef : overviewImpalaUserViewMetrics) {
      checkQuery(tsquery, metricDef, (hasImpala && forUser));
    }
  }
  
  /**
   * Check whether the tsquery contains any time series for the given metricDef based 
   * on the metricDef and queryNeeded
   * 
   * @param tsquery tsquery to check
   * @param metricDef metric definition
   * @param queryNeeded whether tsquery is expected to have time series for the given metricDef
   */
  private void checkQuery(String tsquery, UsageMetricDef metricDef, boolean queryNeeded) {
    // The category is read before the early return, but it is used only when a match is required.
    String cateogry = metricDef.getCategory();
    
    // When the metric is not expected, nothing is asserted, so absence from the query is not
    // checked.
    if (!queryNeeded) {
      return;
    }
    
    // REPORTS metrics carry " FROM REPORTS" between the field and WHERE. Other metrics have the
    // empty FROM clause, which leaves two spaces, matching the format asserted in
    // testGetTsQueryWithClusterAndServiceName.
    if (metricDef.getTsDataType().equals(TsDataType.REPORTS)) {
      Assert.assertTrue(tsquery.contains(
          "SELECT " + metricDef.getMetricField() + " FROM REPORTS WHERE category=" + cateogry));
    } else {
      Assert.assertTrue(tsquery.contains(
          "SELECT " + metricDef.getMetricField() + "  WHERE category=" + cateogry));
    }
  }
  
  @Test
  public void testMergeTsPoints() {
    // Both instants fall in the 11 o'clock hour, so they are mergeable. The merge sums 8.0 and 8.0
    // into 16.0 and keeps the first point's timestamp of 11:00.
    Instant i1 = Instant.parse("2016-02-06T11:00:00");
    Instant i2 = Instant.parse("2016-02-06T11:59:00");
    Instant i3 = i1.plus(Duration.standardHours(1).getMillis());
    
    TsPoint pt1 = new TsPoint(i1.getMillis(), 8.0d, TimeSeriesDataPointType.SAMPLE, null);
    TsPoint pt2 = new TsPoint(i2.getMillis(), 8.0d, TimeSeriesDataPointType.SAMPLE, null);
    
    TsPoint p = ReportsUtils.mergeTsPoints(pt1, pt2);
    Assert.assertTrue(i1.getMillis() == p.x);
    Assert.assertTrue(16.0d == p.y);
    Assert.assertEquals(TimeSeriesDataPointType.SAMPLE, p.type);
    Assert.assertNull(p.rollupStatistics);
    
    // Rollup statistics with count 5, max 10, mean 8, min 0, sample 8 and sum 40, attached to only
    // one of the two points.
    TimeSeriesRollupStatistics r1 =
        newTestRollupStat(5, 10.0d, 8.0d, 0.0d, 8.0d, 40.0d, 1234, 1235, 1236);
    pt1 = new TsPoint(2000, 8.0d, TimeSeriesDataPointType.SAMPLE, r1);
    pt2 = new TsPoint(2000, 8.0d, TimeSeriesDataPointType.SAMPLE, null);
    
    // merging when only one point has rollup statistics does not throw
    ReportsUtils.mergeTsPoints(pt1, pt2);
    
    // pt1 moves to 12:00 while pt2 sits 2000 ms after the epoch, so the two points are in
    // different hours and the merge must throw.
    pt1 = new TsPoint(i3.getMillis(), 8.0d, TimeSeriesDataPointType.SAMPLE, null);
    
    // fail to merge across hour duration
    try {
      p = ReportsUtils.mergeTsPoints(pt1, pt2);
      Assert.fail();
    } catch (Exception e) {
    
    }
    
    // Both points are now at 12:00; merging a SAMPLE first point with a CALCULATED second one
    // yields SAMPLE.
    pt2 = new TsPoint(i3.getMillis(), 8.0d, TimeSeriesDataPointType.CALCULATED, null);
    p = ReportsUtils.mergeTsPoints(pt1, pt2);
    Assert.assertEquals(TimeSeriesDataPointType.SAMPLE, p.type);
  }
  
  @Test
  public void testMergeTimeSeriesByMetric() {
    // Only the metric expression is stubbed, because grouping uses nothing else from the metadata.
    Metadata m1 = Mockito.mock(Metadata.class);
    Mockito.doReturn("m1").when(m1).getMetricExpression();
    
    Metadata m2 = Mockito.mock(Metadata.class);
    Mockito.doReturn("m2").when(m2).getMetricExpression();
    
    // pts1 holds 1, 2 and 3 on the hour, pts2 holds 1, 2 and 3 at quarter past, and pts3 is a
    // single point of 1 at 11:35 under a different metric.
    List<TsPoint> pts1 =
        generateTsPoints("2016-02-06T11:00:00", "2016-02-06T12:00:00", "2016-02-06T13:00:00");
    
    List<TsPoint> pts2 =
        generateTsPoints("2016-02-06T12:15:00", "2016-02-06T13:15:00", "2016-02-06T14:15:00");
    
    List<TsPoint> pts3 =
        generateTsPoints("2016-02-06T11:35:00");
    
    TimeSeries t1 = new TimeSeries(m1, pts1, "rollup", new RelatedQueries());
    TimeSeries t2 = new TimeSeries(m1, pts2, "rollup", new RelatedQueries());
    TimeSeries t3 = new TimeSeries(m2, pts3, "rollup", new RelatedQueries());
    
    List<TimeSeries> list = Lists.newArrayList(t1, t2, t3);
    // Series are grouped by metric expression, so t1 and t2 (both m1) are combined and t3 (m2)
    // stands alone, keyed by the expression string.
    Map<String, TimeSeries> result = ReportsUtils.aggregatePoolUserTimeSeries(list);
    
    // verify size
    Assert.assertEquals(2, result.size());
    
    // verify metrics
    t1 = result.get("m1");
    t2 = result.get("m2");
    Assert.assertNotNull(t1);
    Assert.assertNotNull(t2);
    
    Assert.assertEquals("m1", t1.getMetadata().getMetricExpression());
    Assert.assertEquals("m2", t2.getMetadata().getMetricExpression());
    
    // verify time series for metric 1
    pts1 = t1.getData();
    // Points in the same hour are summed and keep the earlier timestamp. 11:00 gives 1; 12:00 and
    // 12:15 give 2+1; 13:00 and 13:15 give 3+2; 14:15 has no partner and keeps its own time and
    // value 3.
    Assert.assertEquals(4, pts1.size());
    
    // point one; 1
    Assert.assertEquals(pts1.get(0).x, Instant.parse("2016-02-06T11:00:00").getMillis());
    Assert.assertEquals(pts1.get(0).y, 1.0d, 0.0001);
    
    // point two; 2 + 1
    Assert.assertEquals(pts1.get(1).x, Instant.parse("2016-02-06T12:00:00").getMillis());
    Assert.assertEquals(pts1.get(1).y, 3.0d, 0.0001);
    
    // point three; 3 + 2
    Assert.assertEquals(pts1.get(2).x, Instant.parse("2016-02-06T13:00:00").getMillis());
    Assert.assertEquals(pts1.get(2).y, 5.0d, 0.0001);
    
    // point four from pts2
    Assert.assertEquals(pts1.get(3).x, Instant.parse("2016-02-06T14:15:00").getMillis());
    Assert.assertEquals(pts1.get(3).y, 3.0d, 0.0001);
    
    // one data point for m2
    pts2 = t2.getData();
    Assert.assertEquals(1, pts2.size());
    Assert.assertEquals(pts2.get(0).x, Instant.parse("2016-02-06T11:35:00").getMillis());
    Assert.assertEquals(pts2.get(0).y, 1.0d, 0.0001);
  }
  
  @Test
  public void testGeneratePercentageTimeSeries() {
    // A null numerator or denominator series yields null rather than an exception.
    TimeSeries nullTs = ReportsUtils.safeGeneratePercentageTimeSeries(null, null, null, 1.0d);
    Assert.assertNull(nullTs);
    
    Metadata m1 = Mockito.mock(Metadata.class);
    Mockito.doReturn("m1").when(m1).getMetricExpression();
    
    Metadata m2 = Mockito.mock(Metadata.class);
    Mockito.doReturn("m2").when(m2).getMetricExpression();
    
    List<TsPoint> pts1 =
        generateTsPoints("2016-02-06T11:00:00", "2016-02-06T12:00:00", "2016-02-06T13:00:00");
    
    List<TsPoint> pts2 =
        generateTsPoints("2016-02-06T12:15:00", "2016-02-06T13:15:00", "2016-02-06T14:15:00");
    
    TimeSeries t1 = new TimeSeries(m1, pts1, "rollup", new RelatedQueries());
    TimeSeries t2 = new TimeSeries(m1, pts2, "rollup", new RelatedQueries());
    
    // Only hours present in both series produce a point: 11:00 exists only in t1 and 14:15 only in
    // t2, so both are dropped. Each ratio is the first series over the second, times 100, times
    // the factor, stamped with the first series' time. For example, at 12:00 it is 2 / 1 × 100 =
    // 200.
    TimeSeries percentageTs = ReportsUtils.safeGeneratePercentageTimeSeries(t1, t2, "m_percentage",
        1.0d);
    Assert.assertEquals("m_percentage", percentageTs.getMetadata().getMetricExpression());
    
    List<TsPoint> result = percentageTs.getData();
    
    Assert.assertEquals(2, result.size());
    
    // point one; 2 / 1
    Assert.assertEquals(result.get(0).x, Instant.parse("2016-02-06T12:00:00").getMillis());
    Assert.assertEquals(result.get(0).y, 200.0d, 0.0001); 
    
    // point two; 3/2
    Assert.assertEquals(result.get(1).x, Instant.parse("2016-02-06T13:00:00").getMillis());
    Assert.assertEquals(result.get(1).y, 150.0d, 0.0001); 
    
    // A factor of 2 doubles each percentage: 2 / 1 × 100 × 2 = 400 and 3 / 2 × 100 × 2 = 300.
    percentageTs = ReportsUtils.safeGeneratePercentageTimeSeries(t1, t2, "m_percentage", 2.0d);
    result = percentageTs.getData();
    Assert.assertEquals(2, result.size());
    
    // point one; 2 / 1 * 2
    Assert.assertEquals(result.get(0).x, Instant.parse("2016-02-06T12:00:00").getMillis());
    Assert.assertEquals(result.get(0).y, 400.0d, 0.0001);
    
    // point two; 3/2 * 2
    Assert.assertEquals(result.get(1).x, Instant.parse("2016-02-06T13:00:00").getMillis());
    Assert.assertEquals(result.get(1).y, 300.0d, 0.0001);
    
    // test 0 in denominator
    pts2.remove(1);
    // insert 0 -> should see only one point
    pts2.add(1, new TsPoint(Instant.parse("2016-02-06T13:15:00").getMillis(), 0d, 
        TimeSeriesDataPointType.SAMPLE, null));
    // pts2 is the same list t2 holds, so the replaced 0 at 13:15 is seen. That hour is dropped
    // instead of dividing by zero, which leaves only the 12:00 point.
    percentageTs = ReportsUtils.safeGeneratePercentageTimeSeries(t1, t2, "m_percentage", 1.0d);
    result = percentageTs.getData();
    
    Assert.assertEquals(1, result.size());
    
    // only the first point: 2 / 1
    Assert.assertEquals(result.get(0).x, Instant.parse("2016-02-06T12:00:00").getMillis());
    Assert.assertEquals(result.get(0).y, 200.0d, 0.0001);
  }
  
  @Test
  public void testGeneratePercentageTimeSeriesWithRollupStats() {
    Metadata m1 = Mockito.mock(Metadata.class);
    Mockito.doReturn("m1").when(m1).getMetricExpression();
    Mockito.doReturn("tsquery1").when(m1).getTsquery();
    
    Metadata m2 = Mockito.mock(Metadata.class);
    Mockito.doReturn("m2").when(m2).getMetricExpression();
    
    // The three timestamps only need to pass through unchanged, so it does not matter whether they
    // are equal.
    long timestamp1 = Instant.now().getMillis();
    long timestamp2 = Instant.now().getMillis();
    long timestamp3 = Instant.now().getMillis();
    
    // Numerator stats: count 5, max 100, mean 50, min 20, sample 50, sum 250.
    TimeSeriesRollupStatistics rollupStats =
        newTestRollupStat(5, 100.0d, 50.0d, 20d, 50.0d, 250d, timestamp1, timestamp2, timestamp3);
    
    List<TsPoint> pts1 =
        Lists.newArrayList(new TsPoint(Instant.parse("2016-02-06T11:00:00").getMillis(), 50.0d,
            TimeSeriesDataPointType.SAMPLE, rollupStats));
    
    List<TsPoint> pts2 =
        Lists.newArrayList(new TsPoint(Instant.parse("2016-02-06T11:00:00").getMillis(), 200.0d,
            TimeSeriesDataPointType.SAMPLE, newTestRollupStat(1, 200.0d, 200.0d, 200.0d, 200.0d, 200d,
                timestamp3, timestamp3, timestamp3)));
    
    TimeSeries t1 = new TimeSeries(m1, pts1, "rollup1", new RelatedQueries());
    TimeSeries t2 = new TimeSeries(m1, pts2, "rollup2", new RelatedQueries());
    
    // The point is 50 / 200 × 100 = 25. The rollup and tsquery come from the numerator series, and
    // the expression comes from the argument.
    TimeSeries percentageTs =
        ReportsUtils.safeGeneratePercentageTimeSeries(t1, t2, "m_percentage", 1.0d);
    
    verifyTimeSeries(percentageTs, "m_percentage", "rollup1", "tsquery1",
        Lists.newArrayList(25.0d), Lists.newArrayList(Instant.parse("2016-02-06T11:00:00").getMillis()));
    
    // Every rollup value is scaled by the same 100 / 200 = 0.5: max 100 becomes 50, mean 50
    // becomes 25, min 20 becomes 10, sample 50 becomes 25 and sum 250 becomes 125. Count and all
    // timestamps are unchanged.
    verifyRollupStats(percentageTs.getData().get(0).rollupStatistics, 5, 50.0d, 25.0d, 10d, 25.0d, 125d,
        timestamp1, timestamp2, timestamp3);
  }
  
  @Test
  public void testRetrieveClosestPoint() {
    Instant instant = Instant.now();
    // A null series and a series with no data both give null rather than a value.
    Double value = ReportsUtils.safeRetrieveClosestPoint(null, instant);
    Assert.assertNull(value);
    
    TimeSeries mockTs = Mockito.mock(TimeSeries.class);
    Mockito.doReturn(Lists.newArrayList()).when(mockTs).getData();
    
    value = ReportsUtils.safeRetrieveClosestPoint(mockTs, instant);
    Assert.assertNull(value);
    
    // 1.0 at instant, 2.0 at instant + 2 hours
    List<TsPoint> pts = Lists.newArrayList(
        createTestTsPoint(instant, 1d),
        createTestTsPoint(instant.plus(Duration.standardHours(2)), 2d));
    
    Mockito.doReturn(pts).when(mockTs).getData();
    
    // 1
    value = ReportsUtils.safeRetrieveClosestPoint(mockTs, instant.plus(Duration.standardHours(1)));
    // Here the target is exactly one hour from each point; the tie goes to the earlier point, 1.0.
    Assert.assertEquals(Double.valueOf(1.0), value);
    
    // 2
    value = ReportsUtils.safeRetrieveClosestPoint(mockTs,
        instant.plus(Duration.standardMinutes(61)));
    // At 61 minutes the later point is 59 minutes away and the earlier one 61, so 2.0 is chosen.
    Assert.assertEquals(Double.valueOf(2.0), value);
    
    // 1
    value = ReportsUtils.safeRetrieveClosestPoint(mockTs, instant.minus(Duration.standardMinutes(1)));
    // A time before every point resolves to the first point, and one after every point to the
    // last.
    Assert.assertEquals(Double.valueOf(1.0), value);
    
    // 2
    value = ReportsUtils.safeRetrieveClosestPoint(mockTs,
        instant.plus(Duration.standardMinutes(121)));
    Assert.assertEquals(Double.valueOf(2.0), value);
  }
  
  @Test
  public void testGenerateHourKey() {
    // i1 through i5 differ from each other by hour, day, month or year, while i6 and i7 lie inside
    // i1's hour.
    Instant i1 = Instant.parse("2016-02-06T11:00:00");
    Instant i2 = Instant.parse("2016-02-06T12:00:00");
    Instant i3 = Instant.parse("2016-02-05T11:00:00");
    Instant i4 = Instant.parse("2016-01-06T11:00:00");
    Instant i5 = Instant.parse("2015-02-06T11:00:00");
    Instant i6 = Instant.parse("2016-02-06T11:59:00");
    Instant i7 = Instant.parse("2016-02-06T11:00:59");
    
    Set<String> set = Sets.newHashSet();
    set.add(ReportsUtils.getDateHourKey(i1));
    set.add(ReportsUtils.getDateHourKey(i2));
    set.add(ReportsUtils.getDateHourKey(i3));
    set.add(ReportsUtils.getDateHourKey(i4));
    set.add(ReportsUtils.getDateHourKey(i5));
    
    // Five distinct keys show that the key includes year, month, day and hour. The i6 and i7
    // checks show that minutes and seconds are ignored, and that the TsPoint overload produces the
    // same key as the Instant overload.
    Assert.assertEquals(5, set.size());
    Assert.assertTrue(set.contains(ReportsUtils.getDateHourKey(createTestTsPoint(i6))));
    Assert.assertTrue(set.contains(ReportsUtils.getDateHourKey(createTestTsPoint(i7))));
    
    set.clear();
    
    set.add(ReportsUtils.getDateHourKey(createTestTsPoint(i1)));
    set.add(ReportsUtils.getDateHourKey(createTestTsPoint(i2)));
    set.add(ReportsUtils.getDateHourKey(createTestTsPoint(i3)));
    set.add(ReportsUtils.getDateHourKey(createTestTsPoint(i4)));
    set.add(ReportsUtils.getDateHourKey(createTestTsPoint(i5)));
    
    Assert.assertEquals(5, set.size());
    Assert.assertTrue(set.contains(ReportsUtils.getDateHourKey(createTestTsPoint(i6))));
    Assert.assertTrue(set.contains(ReportsUtils.getDateHourKey(createTestTsPoint(i7))));
  }
  
  @Test
  public void testScaleTimeSeries() {
    // A null series is passed through as null.
    TimeSeries nullTs = ReportsUtils.safeScaleTimeSeries(null, 1.0d);
    Assert.assertNull(nullTs);
    
    Metadata m1 = Mockito.mock(Metadata.class);
    Mockito.doReturn("m1").when(m1).getMetricExpression();
    Mockito.doReturn("tsquery").when(m1).getTsquery();
    
    List<TsPoint> pts1 = generateTsPoints("2016-02-06T11:00:00", "2016-02-06T12:00:00");
    
    TimeSeries t1 = new TimeSeries(m1, pts1, "rollup1", new RelatedQueries());
    
    // Each y is multiplied by the factor while timestamps, expression, tsquery and rollup name are
    // kept: factor 1 leaves 1 and 2, factor 0 gives zeros, and factor 0.5 gives 0.5 and 1.
    TimeSeries scaled = ReportsUtils.safeScaleTimeSeries(t1, 1.0d);
    verifyTimeSeries(scaled, "m1", "rollup1", "tsquery", Lists.newArrayList(1.0d, 2.0d),
        Lists.newArrayList(Instant.parse("2016-02-06T11:00:00").getMillis(),
            Instant.parse("2016-02-06T12:00:00").getMillis()));
    
    scaled = ReportsUtils.safeScaleTimeSeries(t1, 0.0d);
    verifyTimeSeries(scaled, "m1", "rollup1", "tsquery", Lists.newArrayList(0.0d, 0.0d),
        Lists.newArrayList(Instant.parse("2016-02-06T11:00:00").getMillis(),
            Instant.parse("2016-02-06T12:00:00").getMillis()));
    
    scaled = ReportsUtils.safeScaleTimeSeries(t1, 0.5d);
    verifyTimeSeries(scaled, "m1", "rollup1", "tsquery", Lists.newArrayList(0.5d, 1.0d),
        Lists.newArrayList(Instant.parse("2016-02-06T11:00:00").getMillis(),
            Instant.parse("2016-02-06T12:00:00").getMillis()));
    
    // test rollup statistics
    long timestamp1 = Instant.parse("2016-02-06T11:25:00").getMillis();
    long timestamp2 = Instant.parse("2016-02-06T11:35:00").getMillis();
    long sampleTimestamp = Instant.parse("2016-02-06T11:30:00").getMillis();
    
    pts1 = Lists.newArrayList(new TsPoint(sampleTimestamp, 5d, TimeSeriesDataPointType.SAMPLE,
        newTestRollupStat(2, 10d, 5d, 0d, 5d, 10d, timestamp1, timestamp2, sampleTimestamp)));
    
    t1 = new TimeSeries(m1, pts1, "rollup1", new RelatedQueries());
    
    // With factor 0.5 the point becomes 2.5, and the rollup max 10, mean 5, min 0, sample 5 and
    // sum 10 become 5, 2.5, 0, 2.5 and 5. Count 2 and the three timestamps stay as they were.
    scaled = ReportsUtils.safeScaleTimeSeries(t1, 0.5d);
    
    verifyTimeSeries(scaled, "m1", "rollup1", "tsquery", Lists.newArrayList(2.5d),
        Lists.newArrayList(sampleTimestamp));
    
    verifyRollupStats(scaled.getData().get(0).rollupStatistics, 2, 5.0d, 2.5d, 0.0d, 2.5d, 5.0d,
        timestamp1, timestamp2, sampleTimestamp);
  }
  
  @Test
  public void testUnionTimeSeries() {
    String metricExpression = "metric";
    Metadata m1 = Mockito.mock(Metadata.class);
    Mockito.doReturn("m1").when(m1).getMetricExpression();
    Mockito.doReturn("tsquery1").when(m1).getTsquery();

    Metadata m2 = Mockito.mock(Metadata.class);
    Mockito.doReturn("m2").when(m2).getMetricExpression();
    Mockito.doReturn("tsquery2").when(m2).getTsquery();

    List<TsPoint> pts1 =
        generateTsPoints("2016-02-06T11:00:00", "2016-02-06T12:00:00", "2016-02-06T13:00:00");

    List<TsPoint> pts2 =
        generateTsPoints("2016-02-06T12:15:00", "2016-02-06T13:15:00", "2016-02-06T14:15:00");

    TimeSeries t1 = new TimeSeries(m1, pts1, "rollup1", new RelatedQueries());
    TimeSeries t2 = new TimeSeries(m2, pts2, "rollup2", new RelatedQueries());

    TimeSeries union;

    // null null
    union = ReportsUtils.unionTimeSeries(null, null, metricExpression);
    Assert.assertNull(union);
    
    // t1 & null
    union = ReportsUtils.unionTimeSeries(t1, null, metricExpression);
    verifyTimeSeries(union, metricExpression, "rollup1", "tsquery1", Lists.newArrayList(1.0d, 2.0d,
        3.0d), Lists.newArrayList(Instant.parse("2016-02-06T11:00:00").getMillis(),
        Instant.parse("2016-02-06T12:00:00").getMillis(),
        Instant.parse("2016-02-06T13:00:00").getMillis()));
    
    // null & t2
    union = ReportsUtils.unionTimeSeries(null, t2, metricExpression);
    verifyTimeSeries(union, metricExpression, "rollup2", "tsquery2", Lists.newArrayList(1.0d, 2.0d,
        3.0d), Lists.newArrayList(Instant.parse("2016-02-06T12:15:00").getMillis(),
        Instant.parse("2016-02-06T13:15:00").getMillis(),
        Instant.parse("2016-02-06T14:15:00").getMillis()));

    // t1 & t2
    union = ReportsUtils.unionTimeSeries(t1, t2, metricExpression);
    verifyTimeSeries(union, metricExpression, "rollup1", "tsquery1;tsquery2", Lists.newArrayList(
        1.0d, 3.0d, 5.0d, 3.0d),
        Lists.newArrayList(Instant.parse("2016-02-06T11:00:00").getMillis(),
            Instant.parse("2016-02-06T12:00:00").getMillis(),
            Instant.parse("2016-02-06T13:00:00").getMillis(),
            Instant.parse("2016-02-06T14:15:00").getMillis()));
  }
  
  /**
   * Builds SAMPLE points without rollup stats, valued 1.0, 2.0, 3.0… in the order the ISO times
   * are given; the times are not sorted.
   */
  public static List<TsPoint> generateTsPoints(String... times) {
    List<TsPoint> ret = Lists.newArrayList();
    int i = 0;
    // generate pts with increasing values
    for (String time : times) {
      i++;
      ret.add(new TsPoint(Instant.parse(time).getMillis(), Double.valueOf(i).doubleValue(),
          TimeSeriesDataPointType.SAMPLE, null));
    }
    return ret;
  }
  
  /**
   * Rollup stats for a one-sample bucket: count 1, min, max, mean, sample and sum all equal the
   * value, every timestamp equal, and standard deviation 0.
   */
  public static TimeSeriesRollupStatistics newTestRollupStatWithSinglePoint(double value, long timestamp) {
    return TimeSeriesRollupStatistics.newBuilder()
        .setCount(1l)
        .setMax(value)
        .setMaxTimestampMs(timestamp)
        .setMean(value)
        .setMin(value)
        .setMinTimestampMs(timestamp)
        .setSampleTimestampMs(timestamp)
        .setSampleValue(value)
        .setStdDev(0.0d)
        .setSum(value)
        .setCrossEntityMetadata(null)
        .build();
  }

  /**
   * Parameter order is count, max, mean, min, sample value, sum, then max, min and sample
   * timestamps. Standard deviation is always 0 and cross-entity metadata is null.
   */
  public static TimeSeriesRollupStatistics newTestRollupStat(int count, double max, double mean, double min,
      double value, double sum, long maxTimestamp, long minTimestamp, long sampleTimestamp) {
    return TimeSeriesRollupStatistics.newBuilder()
        .setCount(Long.valueOf(count))
        .setMax(Double.valueOf(max))
        .setMaxTimestampMs(Long.valueOf(maxTimestamp))
        .setMean(Double.valueOf(mean))
        .setMin(Double.valueOf(min))
        .setMinTimestampMs(Long.valueOf(minTimestamp))
        .setSampleTimestampMs(Long.valueOf(sampleTimestamp))
        .setSampleValue(Double.valueOf(value))
        .setStdDev(0.0d)
        .setSum(Double.valueOf(sum))
        .setCrossEntityMetadata(null)
        .build();
  }
  
  /**
   * Zero-valued point for tests where only the timestamp matters, such as hour keys.
   */
  private static TsPoint createTestTsPoint(Instant i) {
    return createTestTsPoint(i, 0d);
  }
  
  private static TsPoint createTestTsPoint(Instant i, double value) {
    return new TsPoint(i.getMillis(), value, TimeSeriesDataPointType.SAMPLE, null);
  }
  
  private void verifyTimeSeries(TimeSeries timeSeries, String metricExpression, String rollup,
      String tsquery, List<Double> data, List<Long> timestamps) {
    // Guards against a mismatched pair of expected lists in the test itself, before any real
    // assertion runs.
    Preconditions.checkArgument(data.size() == timestamps.size());
    Assert.assertNotNull(timeSeries);
    Metadata meta = timeSeries.getMetadata();
    Assert.assertEquals(metricExpression, meta.getMetricExpression());
    Assert.assertEquals(tsquery, meta.getTsquery());
    Assert.assertEquals(rollup, timeSeries.getRollupUsed());
    List<TsPoint> pts = timeSeries.getData();
    Assert.assertEquals(data.size(), pts.size());
    // Points are compared in list order: each timestamp exactly, and each value within 0.0001.
    for (int i = 0; i < pts.size(); i++) {
      TsPoint pt = pts.get(i);
      Assert.assertEquals(Long.valueOf(pt.x), timestamps.get(i));
      Assert.assertEquals(pt.y, data.get(i), 0.0001); 
    }
  }
  
  private void verifyRollupStats(TimeSeriesRollupStatistics rollupStats, int cnt, double max,
      double mean, double min, double sampleValue, double sum, long maxTs, long minTs,
      long sampleTs) {
    // Compares every field that the scaling and percentage helpers may change or must keep, with
    // doubles checked within 0.0001.
    Assert.assertNotNull(rollupStats);
    Assert.assertEquals(Long.valueOf(cnt), rollupStats.getCount());
    Assert.assertEquals(max, rollupStats.getMax(), 0.0001);
    Assert.assertEquals(mean, rollupStats.getMean(), 0.0001);
    Assert.assertEquals(min, rollupStats.getMin(), 0.0001);
    Assert.assertEquals(sum, rollupStats.getSum(), 0.0001);
    Assert.assertEquals(sampleValue, rollupStats.getSampleValue(), 0.0001);
    Assert.assertEquals(Long.valueOf(maxTs), rollupStats.getMaxTimestampMs());
    Assert.assertEquals(Long.valueOf(minTs), rollupStats.getMinTimestampMs());
    Assert.assertEquals(Long.valueOf(sampleTs), rollupStats.getSampleTimestampMs());
  }
}
