/*
 * Unit tests for the utilization report helper, run after CLI commands create one cluster with a
 * YARN service, an Impala service, a host and a job history role. Each test wraps a shared helper
 * in a fresh Mockito spy and stubs its getTimeSeriesResponse, so the overview, YARN and Impala
 * report builders parse canned JSON samples from test resources instead of querying a live
 * service. The tests then check the metrics, keyed by tsquery expression, and the tenants those
 * builders produce. Error tests make either the fetch or the processing step throw and require the
 * exception to reach the caller. Histogram tests build nested mocks of the query service's
 * responses, and static builders hand ready-made reports to other tests.
 */
package com.wellerix.server.web.reports.components;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.reports.UtilizationReportConfig.UtilizationReportTenantType;
import com.wellerix.server.cmf.BaseTest;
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
import com.wellerix.server.web.reports.UtilizationReportsControllerTest;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import static com.wellerix.server.web.reports.ReportsUtilsTest.newTestRollupStatWithSinglePoint;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyList;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

/**
 * Uses sdp, emf, currentUserMgr and cleanDatabase from the BaseTest hierarchy; the database state
 * made in setUp is shared by every test here and removed only in tearDown.
 */
public class UtilizationReportsHelperTest extends BaseTest {

  /**
   * One helper shared by all tests; each test wraps it in its own spy, so stubbing never lands on
   * this instance itself.
   */
  private static final UtilizationReportsHelper HELPER =
      new UtilizationReportsHelper();
  /**
   * Public so other tests can reuse them; both must match the names given to the CLI commands in
   * setUp, or the builders would be asked about a cluster or service that does not exist.
   */
  public static final String clusterName = "test-cluster-1";
  public static final String impalaName = "impala1";
  private static final String tenantName = "engineering";
  /**
   * A null tenant name asks for every tenant: calls that pass it get all tenants of the sample,
   * while a concrete name narrows the result to one tenant or none.
   */
  private static final String NULL_TENANT_NAME = null;
  /**
   * Readability flags; tests pass the negation, such as !INCLUDE_RAW_RESPONSE or !THROW_EXCEPTION,
   * for the false case.
   */
  private static final boolean INCLUDE_RAW_RESPONSE = true;
  private static final boolean THROW_EXCEPTION = true;

  /**
   * Rebuilt before each test by setupMockQuerySvc, so stubs made in one test do not carry into the
   * next.
   */
  private UtilizationReportsHelper spyHelper;
  private TimeSeriesQueryService mockQuerySvc;
  /**
   * Also rebuilt per test: some tests switch it to the USER tenant type, and
   * testGetImpalaDataByPool depends on getting the default POOL type back.
   */
  private UtilizationReportConfig config;
  private TimeRange timeRange;
  private long clusterId = -1;

  @BeforeClass
  public static void setUp() {
    LocaleTestBase.beforeClass();
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster test-cluster-1 5",
        "createservice yarn1 YARN test-cluster-1",
        "createservice impala1 IMPALA test-cluster-1",
        "createhost foo foo 1.1.1.1 /default",
        "createrole jh1 yarn1 foo JOBHISTORY"
        ));
  }

  @AfterClass
  public static void tearDown() {
    // Locale state is restored first, then the database is cleaned so later test classes do not
    // see the cluster made in setUp.
    LocaleTestBase.afterClass();
    cleanDatabase();
  }

  /**
   * Indexes a report's or tenant's metric wrappers by their tsquery metric expression; when two
   * wrappers share an expression, HashMap.put keeps only the later one, so duplicates collapse.
   */
  private static Map<String, TimeSeriesStatsWrapper> iterateMetrics(
      UtilizationReportBase base
      ) {
    Map<String, TimeSeriesStatsWrapper> ret = Maps.newHashMap();

    for(TimeSeriesStatsWrapper wrapper : base.getMetrics()) {
      String tsquery = wrapper.getMetadata().getMetricExpression();
      ret.put(tsquery, wrapper);
    }

    return ret;
  }


  /**
   * Fails with a message naming the field when the map lacks it; the lookup key is getMetricField,
   * so this passes only when the helper records that same string as the wrapper's metric
   * expression.
   */
  private static void assertMetric(
      UsageMetricDef metric,
      Map<String, TimeSeriesStatsWrapper> map
      ) {
    Assert.assertTrue(
        metric.getMetricField() + " expected but not found.",
        map.containsKey(metric.getMetricField())
        );

  }

  @Before
  public void setupMockQuerySvc() throws IOException {
    // Fresh default config and its default time range for each test; builders in the tests below
    // read both.
    config = UtilizationReportsHelper.getDefaultConfig();
    timeRange =
        UtilizationReportsHelper.getDefaultTimeRange(config);

    final CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The manager is closed in finally, so it is released even when beginForRollbackAndReadonly
      // throws.
      cmfEM.beginForRollbackAndReadonly();
    }finally {
      cmfEM.close();
    }
    // A bare mock with no stubs: any query method it receives returns Mockito defaults unless a
    // test stubs it.
    mockQuerySvc = mock(TimeSeriesQueryService.class);
    // A new spy per test keeps each test's stubs off HELPER and off other tests.
    spyHelper = spy(HELPER);

  }

  /**
   * Passes as long as no processor throws; there are no assertions. The first input is a mock
   * whose getResponses gives an empty list, the second a sample whose series hold nothing
   * meaningful.
   */
  @Test
  public void testProcessEmptyResponse() throws IOException {
    TimeSeriesQueryResponse emptyResponse = getMockEmptyTimeSeriesResponse();

    UtilizationReport report = new UtilizationReport(config, timeRange);
    spyHelper.processOverviewResponse(emptyResponse, report);
    spyHelper.processYarnResponse(emptyResponse, report, NULL_TENANT_NAME);
    spyHelper.processImpalaResponse(emptyResponse, report, clusterName, impalaName, NULL_TENANT_NAME, mockQuerySvc, currentUserMgr);

    // Test with response that has no meaningful time series
    TimeSeriesQueryResponse responseWithNoMeaningfulMetric =
        getTimeSeriesResponseFromJson("sample-empty-response-1.json");
    // A new report for the second round keeps anything added in the first round out of it.
    report = new UtilizationReport(config, timeRange);
    spyHelper.processOverviewResponse(responseWithNoMeaningfulMetric, report);
    spyHelper.processYarnResponse(responseWithNoMeaningfulMetric, report, NULL_TENANT_NAME);
    spyHelper.processImpalaResponse(responseWithNoMeaningfulMetric,
        report, clusterName, impalaName, NULL_TENANT_NAME, mockQuerySvc, currentUserMgr);
  }

  /**
   * Covers two failure paths of getOverviewData: processing throws after the fetch returns null,
   * then the fetch itself throws. In both the call must not return normally.
   */
  @Test
  public void testOverviewDataErrorHandling() throws IOException {
    // Test overview
    final ArgumentCaptor<String> stringCaptor =
        ArgumentCaptor.forClass(String.class);
    // Fetch returns null and records the tsquery it receives in stringCaptor.
    mockSpyHelperForTimeSeriesResponse(
        !THROW_EXCEPTION,
        stringCaptor
        );
    // Processing always throws, so the null response never needs to be valid.
    doThrow(new RuntimeException())
        .when(spyHelper)
        .processOverviewResponse(
            any(TimeSeriesQueryResponse.class),
            any(UtilizationReport.class)
            );
    try {
      spyHelper.getOverviewData(
          config,
          timeRange,
          false,
          clusterName,
          mockQuerySvc,
          currentUserMgr,
          INCLUDE_RAW_RESPONSE,
          true
      );
      // Assert.fail throws AssertionError, an Error and not an Exception, so the catch below
      // cannot hide a normal return.
      Assert.fail();
    } catch(Exception e) {
      // ignore
    }
    // The captured query must equal the overview tsquery built from the same cluster and config
    // with both flags true, which shows the query was built before processing failed.
    Assert.assertEquals(
        stringCaptor.getValue(),
        ReportsUtils.getTsQueryForOverview(clusterName, config, true, true)
        );

    // Second round: processing does nothing and the fetch throws instead, so any exception here
    // must come from getTimeSeriesResponse and pass through getOverviewData.
    doNothing()
    .when(spyHelper)
    .processOverviewResponse(
        any(TimeSeriesQueryResponse.class),
        any(UtilizationReport.class)
        );
    mockSpyHelperForTimeSeriesResponse(
        THROW_EXCEPTION,
        stringCaptor
        );
    try {
      spyHelper.getOverviewData(
          config,
          timeRange,
          false,
          clusterName,
          mockQuerySvc,
          currentUserMgr,
          INCLUDE_RAW_RESPONSE,
          true
      );
      Assert.fail();
    } catch(Exception e) {
      // ignore
    }
  }


  /**
   * Same two failure paths as the overview test, now for getYarnData with no tenant filter.
   */
  @Test
  public void testYarnDataErrorHandling() throws IOException {
    // Test YARN
    final ArgumentCaptor<String> stringCaptor =
        ArgumentCaptor.forClass(String.class);
    doThrow(new RuntimeException())
    .when(spyHelper)
    .processYarnResponse(
        any(TimeSeriesQueryResponse.class),
        any(UtilizationReport.class),
        anyString()
        );
    mockSpyHelperForTimeSeriesResponse(
        !THROW_EXCEPTION,
        stringCaptor
        );
    try {
      spyHelper.getYarnData(clusterName,
          NULL_TENANT_NAME,
          config,
          timeRange,
          !INCLUDE_RAW_RESPONSE,
          mockQuerySvc,
          currentUserMgr
          );
      Assert.fail();
    } catch(Exception e) {
      // ignore
    }
    // The captured query must match ReportsUtils.getTsQueryForYarn for this cluster and config.
    Assert.assertEquals(
        stringCaptor.getValue(),
        ReportsUtils.getTsQueryForYarn(clusterName, config)
        );

    // Second round: processing is silenced so only the throwing fetch can end the call.
    doNothing()
    .when(spyHelper)
    .processYarnResponse(
        any(TimeSeriesQueryResponse.class),
        any(UtilizationReport.class),
        anyString()
        );
    mockSpyHelperForTimeSeriesResponse(
        THROW_EXCEPTION,
        stringCaptor
        );
    try {
      spyHelper.getYarnData(clusterName,
          NULL_TENANT_NAME,
          config,
          timeRange,
          !INCLUDE_RAW_RESPONSE,
          mockQuerySvc,
          currentUserMgr
          );
      Assert.fail();
    } catch(Exception e) {
      // ignore
    }
  }

  public static UtilizationReport getOverviewReport() throws IOException {
    final UtilizationReportConfig config =
        UtilizationReportsHelper.getDefaultConfig();
    final TimeRange timeRange =
        UtilizationReportsHelper.getDefaultTimeRange(config);
    final TimeSeriesQueryResponse response =
        getTimeSeriesResponseFromJson("sample-overview-response-full.json");

    final UtilizationReportsHelper spyHelper = spy(HELPER);
    doReturn(response)
    .when(spyHelper)
    .getTimeSeriesResponse(anyString(), any(TimeRange.class),
        any(TimeSeriesQueryService.class), any(CurrentUserManager.class));

    final TimeSeriesQueryService mockQuerySvc = mock(TimeSeriesQueryService.class);

    // The third argument is the raw-response flag, set here, so the returned report includes the
    // raw response.
    return spyHelper.getOverviewData(
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        clusterName,
        mockQuerySvc,
        currentUserMgr,
        true,
        true
        );
  }

  /**
   * Builds a full YARN report from the YARN sample for other tests, for all tenants and with the
   * raw response included; it stands alone like getOverviewReport.
   */
  public static UtilizationReport getYarnReport() throws IOException {
    final UtilizationReportConfig config =
        UtilizationReportsHelper.getDefaultConfig();
    final TimeRange timeRange =
        UtilizationReportsHelper.getDefaultTimeRange(config);
    final TimeSeriesQueryResponse response =
        getTimeSeriesResponseFromJson("sample-yarn-response-full.json");

    final UtilizationReportsHelper spyHelper = spy(HELPER);
    doReturn(response)
    .when(spyHelper)
    .getTimeSeriesResponse(anyString(), any(TimeRange.class),
        any(TimeSeriesQueryService.class), any(CurrentUserManager.class));

    final TimeSeriesQueryService mockQuerySvc = mock(TimeSeriesQueryService.class);

    return spyHelper.getYarnData(
        clusterName,
        NULL_TENANT_NAME,
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr
        );
  }

  /**
   * Builds a pool-view Impala report from the pool sample for other tests, standing alone like the
   * other static builders.
   */
  public static UtilizationReport getImpalaReport() throws IOException {
    final UtilizationReportConfig config =
        UtilizationReportsHelper.getDefaultConfig();
    final TimeRange timeRange =
        UtilizationReportsHelper.getDefaultTimeRange(config);
    final TimeSeriesQueryResponse response =
        getTimeSeriesResponseFromJson("sample-impala-response-pool-view-1.json");

    final UtilizationReportsHelper spyHelper = spy(HELPER);
    doReturn(response)
    .when(spyHelper)
    .getTimeSeriesResponse(anyString(), any(TimeRange.class),
        any(TimeSeriesQueryService.class), any(CurrentUserManager.class));

    // Histogram lookups are turned into no-ops so the bare query service mock is never asked for
    // secondary series or histograms.
    doNothing()
    .when(spyHelper)
    .queryAndGetHistogramForMaxValue(
        any(UtilizationReportTenant.class),
        any(TimeSeriesStatsWrapper.class),
        any(UsageMetricDef.class),
        any(UsageMetricDef.class),
        anyString(),
        anyString(),
        any(TimeSeriesResponse.TimeSeries.class),
        anyString(),
        anyString(),
        anyBoolean(),
        anyString(),
        any(TimeSeriesQueryService.class),
        any(CurrentUserManager.class)
    );

    final TimeSeriesQueryService mockQuerySvc = mock(TimeSeriesQueryService.class);

    return spyHelper.getImpalaData(
        clusterName,
        impalaName,
        NULL_TENANT_NAME,
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr
        );
  }


  /**
   * Same two failure paths for getImpalaData, with processImpalaResponse throwing in the first
   * round and the fetch throwing in the second.
   */
  @Test
  public void testImpalaDataErrorHandling() throws IOException {
    // Test Impala
    final ArgumentCaptor<String> stringCaptor =
        ArgumentCaptor.forClass(String.class);
    doThrow(new RuntimeException())
    .when(spyHelper)
    .processImpalaResponse(
        any(TimeSeriesQueryResponse.class),
        any(UtilizationReport.class),
        anyString(),
        anyString(),
        anyString(),
        any(TimeSeriesQueryService.class),
        any(CurrentUserManager.class)
        );
    mockSpyHelperForTimeSeriesResponse(
        !THROW_EXCEPTION,
        stringCaptor
        );
    try {
      spyHelper.getImpalaData(
          clusterName,
          impalaName,
          NULL_TENANT_NAME,
          config,
          timeRange,
          !INCLUDE_RAW_RESPONSE,
          mockQuerySvc,
          currentUserMgr
          );
      Assert.fail();
    } catch(Exception e) {
      // ignore
    }
    // The captured query must equal ReportsUtils.getTsQueryForImpala built from the cluster name,
    // the Impala service name and the config.
    Assert.assertEquals(
        stringCaptor.getValue(),
        ReportsUtils.getTsQueryForImpala(clusterName, impalaName, config)
        );

    // Processing is silenced for the second round so only the throwing fetch can end the call.
    doNothing()
    .when(spyHelper)
    .processImpalaResponse(
        any(TimeSeriesQueryResponse.class),
        any(UtilizationReport.class),
        anyString(),
        anyString(),
        anyString(),
        any(TimeSeriesQueryService.class),
        any(CurrentUserManager.class)
        );
    mockSpyHelperForTimeSeriesResponse(
        THROW_EXCEPTION,
        stringCaptor
        );
    try {
      spyHelper.getImpalaData(
          clusterName,
          impalaName,
          NULL_TENANT_NAME,
          config,
          timeRange,
          !INCLUDE_RAW_RESPONSE,
          mockQuerySvc,
          currentUserMgr
          );
      Assert.fail();
    } catch(Exception e) {
      // ignore
    }
  }


  /**
   * Pool view of the full overview sample: 12 tenants and no histograms, each tenant with the
   * tenant used-memory metric, and the report with twelve cluster-wide metrics. A second call with
   * the raw-response flag off must leave getRawResponse null.
   */
  @Test
  public void testGetOverviewData() throws IOException {
    mockTimeSeriesResponseFromJson(
        "sample-overview-response-full.json"
        );

    // The third argument is the raw-response flag; the later call that negates only it is what
    // makes getRawResponse null.
    UtilizationReport report = spyHelper.getOverviewData(
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        clusterName,
        mockQuerySvc,
        currentUserMgr,
        true,
        true);
    Assert.assertNotNull(report.getRawResponse());

    // 12 is the tenant count in sample-overview-response-full.json, and the overview yields no
    // histograms.
    Assert.assertEquals(12, report.getTenants().size());
    Assert.assertEquals(0, report.getHistograms().size());

    for(UtilizationReportTenant tenant : report.getTenants()) {
      Map<String, TimeSeriesStatsWrapper> metrics = iterateMetrics(tenant);
      assertMetric(UsageMetricDef.YARN_IMPALA_TENANT_USED_MEM, metrics);
    }

    Map<String, TimeSeriesStatsWrapper> metrics = iterateMetrics(report);
    // Only presence is checked, so extra metrics in the report would not fail the test.
    ImmutableSet<UsageMetricDef> expectedClusterMetrics = ImmutableSet.of(
        UsageMetricDef.CLUSTER_CORES,
        UsageMetricDef.CLUSTER_PHYSICAL_MEMORY,
        UsageMetricDef.CLUSTER_CPU_USAGE_PERCENT,
        UsageMetricDef.CLUSTER_MEMORY_USAGE_PERCENT,
        UsageMetricDef.YARN_CLUSTER_USED_VCORE,
        UsageMetricDef.IMPALA_CPU_USED,
        UsageMetricDef.YARN_IMPALA_USED_CPU,
        UsageMetricDef.YARN_IMPALA_USED_CPU_PERCENTAGE,
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY,
        UsageMetricDef.IMPALA_MEM_USAGE_FROM_IMPALAD,
        UsageMetricDef.YARN_IMPALA_USED_MEM,
        UsageMetricDef.YARN_IMPALA_USED_MEM_PERCENTAGE
        );
    for(UsageMetricDef metric : expectedClusterMetrics) {
      assertMetric(metric, metrics);
    }

    // Verify raw response is absent when false is passed
    report = spyHelper.getOverviewData(
        config,
        timeRange,
        !INCLUDE_RAW_RESPONSE,
        clusterName,
        mockQuerySvc,
        currentUserMgr,
        true,
        true);
    Assert.assertNull(report.getRawResponse());
  }

  /**
   * USER tenant type makes tenants user names rather than pools; the user-view sample yields
   * exactly four, checked both by count and by name.
   */
  @Test
  public void testGetOverviewDataByUser() throws IOException {
    mockTimeSeriesResponseFromJson(
        "sample-overview-response-user-view.json"
        );

    // Only this test's config changes; setupMockQuerySvc gives the next test a fresh one.
    config.setTenantType(UtilizationReportTenantType.USER);
    UtilizationReport report = spyHelper.getOverviewData(
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        clusterName,
        mockQuerySvc,
        currentUserMgr,
        true,
        true
        );
    Assert.assertNotNull(report.getRawResponse());

    Assert.assertEquals(4, report.getTenants().size());
    Assert.assertEquals(0, report.getHistograms().size());

    Set<String> users = Sets.newHashSet();
    for(UtilizationReportTenant tenant : report.getTenants()) {
      users.add(tenant.getName());
      Map<String, TimeSeriesStatsWrapper> map = iterateMetrics(tenant);
      assertMetric(UsageMetricDef.YARN_IMPALA_TENANT_USED_MEM, map);
    }

    Assert.assertTrue(users.contains("admin"));
    Assert.assertTrue(users.contains("root"));
    Assert.assertTrue(users.contains("systest"));
    Assert.assertTrue(users.contains("cmjobuser"));

    Map<String, TimeSeriesStatsWrapper> map = iterateMetrics(report);
    ImmutableSet<UsageMetricDef> expectedClusterMetrics = ImmutableSet.of(
        UsageMetricDef.CLUSTER_CORES,
        UsageMetricDef.CLUSTER_PHYSICAL_MEMORY,
        UsageMetricDef.CLUSTER_CPU_USAGE_PERCENT,
        UsageMetricDef.CLUSTER_MEMORY_USAGE_PERCENT,
        UsageMetricDef.YARN_CLUSTER_USED_VCORE,
        UsageMetricDef.IMPALA_CPU_USED,
        UsageMetricDef.YARN_IMPALA_USED_CPU,
        UsageMetricDef.YARN_IMPALA_USED_CPU_PERCENTAGE,
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY,
        UsageMetricDef.IMPALA_MEM_USAGE_FROM_IMPALAD,
        UsageMetricDef.YARN_IMPALA_USED_MEM,
        UsageMetricDef.YARN_IMPALA_USED_MEM_PERCENTAGE
        );
    for(UsageMetricDef metric : expectedClusterMetrics) {
      assertMetric(metric, map);
    }
  }

  /**
   * Pool view of the YARN sample: cluster metrics, one tenant root.admin with its pool metrics,
   * and hourly average metrics scaled from their sources. It then checks raw-response omission and
   * tenant filtering. Every call gets the same stubbed response whatever query is built, so any
   * difference between the results comes from how getYarnData treats the tenant name.
   */
  @Test
  public void testGetYarnData() throws IOException {
    mockTimeSeriesResponseFromJson(
        "sample-yarn-response-full.json"
        );

    UtilizationReport report =
        spyHelper.getYarnData(
            clusterName,
            NULL_TENANT_NAME,
            config,
            timeRange,
            INCLUDE_RAW_RESPONSE,
            mockQuerySvc,
            currentUserMgr
            );
    Assert.assertNotNull(report);
    Assert.assertNotNull(report.getRawResponse());
    Map<String, TimeSeriesStatsWrapper> map = iterateMetrics(report);
    ImmutableSet<UsageMetricDef> expectedMetrics = ImmutableSet.of(
        UsageMetricDef.YARN_CLUSTER_USED_VCORE,
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY,
        UsageMetricDef.YARN_CLUSTER_USED_VCORES_PERCENTAGE,
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY_PERCENTAGE,
        UsageMetricDef.YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME,
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME
        );
    for (UsageMetricDef metric : expectedMetrics) {
      assertMetric(metric, map);
    }
    // Each average-over-time metric must carry the stated unit and a mean equal to its source's
    // mean divided by 3600, the seconds in an hour; a source mean of 7200 must give 2.0.
    verifyMetadataAndScale(map.get(UsageMetricDef.YARN_CLUSTER_USED_VCORE.getMetricField()),
        map.get(UsageMetricDef.YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME.getMetricField()), "vcores",
        Duration.standardHours(1).getStandardSeconds());
    verifyMetadataAndScale(map.get(UsageMetricDef.YARN_CLUSTER_USED_MEMORY.getMetricField()),
        map.get(UsageMetricDef.YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME.getMetricField()), "megabytes",
        Duration.standardHours(1).getStandardSeconds());

    // The pool sample holds a single pool tenant, root.admin.
    Assert.assertEquals(1, report.getTenants().size());
    UtilizationReportTenant tenant = report.getTenants().get(0);
    Assert.assertEquals("root.admin", tenant.getName());
    map = iterateMetrics(tenant);
    expectedMetrics = ImmutableSet.of(
        UsageMetricDef.YARN_POOL_USER_USED_VCORE,
        UsageMetricDef.YARN_POOL_USER_USED_MEMORY,
        UsageMetricDef.YARN_TENANT_USED_VCORE_PERCENTAGE,
        UsageMetricDef.YARN_TENANT_USED_MEMORY_PERCENTAGE,
        UsageMetricDef.YARN_POOL_FAIR_SHARE_MB,
        UsageMetricDef.YARN_POOL_FAIR_SHARE_VCORE,
        UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_MB,
        UsageMetricDef.YARN_POOL_STEADY_FAIR_SHARE_VCORE,
        UsageMetricDef.YARN_TENANT_USED_VCORE_AVG_OVER_TIME,
        UsageMetricDef.YARN_TENANT_ALLOCATED_VCORE_AVG_OVER_TIME,
        UsageMetricDef.YARN_TENANT_USED_MEMORY_AVG_OVER_TIME,
        UsageMetricDef.YARN_TENANT_ALLOCATED_MEMORY_AVG_OVER_TIME,
        UsageMetricDef.YARN_POOL_CONTAINER_WAIT_RATIO
        );
    for(UsageMetricDef metric : expectedMetrics) {
      assertMetric(metric, map);
    }
    // Tenant-level scale checks pair each used or allocated pool metric with its hourly average,
    // in vcores or megabytes.
    verifyMetadataAndScale(map.get(UsageMetricDef.YARN_POOL_USER_USED_VCORE.getMetricField()),
        map.get(UsageMetricDef.YARN_TENANT_USED_VCORE_AVG_OVER_TIME.getMetricField()), "vcores",
        Duration.standardHours(1).getStandardSeconds());
    verifyMetadataAndScale(map.get(UsageMetricDef.YARN_POOL_USER_ALLOCATED_VCORE.getMetricField()),
        map.get(UsageMetricDef.YARN_TENANT_ALLOCATED_VCORE_AVG_OVER_TIME.getMetricField()), "vcores",
        Duration.standardHours(1).getStandardSeconds());
    verifyMetadataAndScale(map.get(UsageMetricDef.YARN_POOL_USER_ALLOCATED_MEMORY.getMetricField()),
        map.get(UsageMetricDef.YARN_TENANT_ALLOCATED_MEMORY_AVG_OVER_TIME.getMetricField()), "megabytes",
        Duration.standardHours(1).getStandardSeconds());
    verifyMetadataAndScale(map.get(UsageMetricDef.YARN_POOL_USER_USED_MEMORY.getMetricField()),
        map.get(UsageMetricDef.YARN_TENANT_USED_MEMORY_AVG_OVER_TIME.getMetricField()), "megabytes",
        Duration.standardHours(1).getStandardSeconds());

    // Verify raw response is absent when false is passed
    report = spyHelper.getYarnData(
        clusterName,
        NULL_TENANT_NAME,
        config,
        timeRange,
        !INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr
        );
    Assert.assertNotNull(report);
    Assert.assertNull(report.getRawResponse());

    // Test with tenantname passed to query only one tenant
    report = spyHelper.getYarnData(
        clusterName,
        "root.admin",
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr
        );
    Assert.assertEquals(1, report.getTenants().size());
    tenant = report.getTenants().get(0);
    Assert.assertEquals("root.admin", tenant.getName());

    // TSQuery pool root
    report = spyHelper.getYarnData(
        clusterName,
        "root",
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr
        );
    // Asking for the parent pool root still yields the one tenant root.admin, even though the name
    // differs.
    Assert.assertEquals(1, report.getTenants().size());
    tenant = report.getTenants().get(0);
    Assert.assertEquals("root.admin", tenant.getName());

    // TSQuery non-existent tenant
    report = spyHelper.getYarnData(
        clusterName,
        "root.dev",
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr
        );
    // A tenant absent from the sample gives an empty tenant list, not an error.
    Assert.assertEquals(0, report.getTenants().size());
  }

/**
 * Stubs the spy's fetch either to throw a RuntimeException or to return null, capturing in both
 * cases the tsquery it is called with. The doX().when(spy) form keeps the real method from running
 * during stubbing, and a later call replaces the earlier stub.
 */
private void mockSpyHelperForTimeSeriesResponse(
    boolean throwException,
    ArgumentCaptor<String> stringCaptor)
        throws IOException {
  if(throwException) {
    doThrow(new RuntimeException()).when(spyHelper)
    .getTimeSeriesResponse(
        stringCaptor.capture(),
        any(TimeRange.class),
        any(TimeSeriesQueryService.class),
        any(CurrentUserManager.class));
  }
  else {
    doReturn(null).when(spyHelper)
    .getTimeSeriesResponse(
        stringCaptor.capture(),
        any(TimeRange.class),
        any(TimeSeriesQueryService.class),
        any(CurrentUserManager.class));
  }
}

  /**
   * User view of the YARN sample: the same cluster metrics, two tenants cmjobuser and systest each
   * with per-user metrics, then filtering by cmjobuser and by an unknown user.
   */
  @Test
  public void testGetYarnDataByUser() throws IOException {
    mockTimeSeriesResponseFromJson("sample-yarn-response-user-view-1.json");

    config.setTenantType(UtilizationReportTenantType.USER);

    UtilizationReport report = spyHelper.getYarnData(
        clusterName,
        NULL_TENANT_NAME,
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr);
    Assert.assertNotNull(report);
    Assert.assertNotNull(report.getRawResponse());

    Map<String, TimeSeriesStatsWrapper> map = iterateMetrics(report);

    ImmutableSet<UsageMetricDef> expectedMetrics = ImmutableSet.of(
        UsageMetricDef.YARN_CLUSTER_USED_VCORE,
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY,
        UsageMetricDef.YARN_CLUSTER_USED_VCORES_PERCENTAGE,
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY_PERCENTAGE,
        UsageMetricDef.YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME,
        UsageMetricDef.YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME
        );
    for (UsageMetricDef metric : expectedMetrics) {
      assertMetric(metric, map);
    }
    verifyMetadataAndScale(map.get(UsageMetricDef.YARN_CLUSTER_USED_VCORE.getMetricField()),
        map.get(UsageMetricDef.YARN_CLUSTER_USED_VCORE_AVG_OVER_TIME.getMetricField()), "vcores",
        Duration.standardHours(1).getStandardSeconds());
    verifyMetadataAndScale(map.get(UsageMetricDef.YARN_CLUSTER_USED_MEMORY.getMetricField()),
        map.get(UsageMetricDef.YARN_CLUSTER_USED_MEMORY_AVG_OVER_TIME.getMetricField()), "megabytes",
        Duration.standardHours(1).getStandardSeconds());

    // Two users appear in sample-yarn-response-user-view-1.json; their names are checked after the
    // loop.
    Assert.assertEquals(2, report.getTenants().size());

    Map<String, UtilizationReportTenant> tenants = Maps.newHashMap();
    expectedMetrics = ImmutableSet.of(
        UsageMetricDef.YARN_POOL_USER_USED_VCORE,
        UsageMetricDef.YARN_POOL_USER_USED_MEMORY,
        UsageMetricDef.YARN_TENANT_USED_VCORE_PERCENTAGE,
        UsageMetricDef.YARN_TENANT_USED_MEMORY_PERCENTAGE,
        UsageMetricDef.YARN_TENANT_USED_VCORE_AVG_OVER_TIME,
        UsageMetricDef.YARN_TENANT_ALLOCATED_VCORE_AVG_OVER_TIME,
        UsageMetricDef.YARN_TENANT_USED_MEMORY_AVG_OVER_TIME,
        UsageMetricDef.YARN_TENANT_ALLOCATED_MEMORY_AVG_OVER_TIME
        );
    for(UtilizationReportTenant tenant : report.getTenants()) {
      tenants.put(tenant.getName(), tenant);
      map = iterateMetrics(tenant);
      for (UsageMetricDef metric : expectedMetrics) {
        assertMetric(metric, map);
      }
    }
    Assert.assertTrue(tenants.containsKey("cmjobuser"));
    Assert.assertTrue(tenants.containsKey("systest"));

    // map still holds the metrics of the last tenant in the loop above, so these scale checks
    // cover that tenant only.
    verifyMetadataAndScale(map.get(UsageMetricDef.YARN_POOL_USER_USED_VCORE.getMetricField()),
        map.get(UsageMetricDef.YARN_TENANT_USED_VCORE_AVG_OVER_TIME.getMetricField()), "vcores",
        Duration.standardHours(1).getStandardSeconds());
    verifyMetadataAndScale(map.get(UsageMetricDef.YARN_POOL_USER_ALLOCATED_VCORE.getMetricField()),
        map.get(UsageMetricDef.YARN_TENANT_ALLOCATED_VCORE_AVG_OVER_TIME.getMetricField()), "vcores",
        Duration.standardHours(1).getStandardSeconds());
    verifyMetadataAndScale(map.get(UsageMetricDef.YARN_POOL_USER_ALLOCATED_MEMORY.getMetricField()),
        map.get(UsageMetricDef.YARN_TENANT_ALLOCATED_MEMORY_AVG_OVER_TIME.getMetricField()), "megabytes",
        Duration.standardHours(1).getStandardSeconds());
    verifyMetadataAndScale(map.get(UsageMetricDef.YARN_POOL_USER_USED_MEMORY.getMetricField()),
        map.get(UsageMetricDef.YARN_TENANT_USED_MEMORY_AVG_OVER_TIME.getMetricField()), "megabytes",
        Duration.standardHours(1).getStandardSeconds());

    // Test with tenantname passed to query only one tenant
    report = spyHelper.getYarnData(
        clusterName,
        "cmjobuser",
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr);
    // Filtering by user name keeps just the matching tenant, while user-foo below keeps none.
    Assert.assertEquals(1, report.getTenants().size());
    Assert.assertEquals("cmjobuser", report.getTenants().get(0).getName());

    // TSQuery non-existent user
    report = spyHelper.getYarnData(
        clusterName,
        "user-foo",
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr);
    Assert.assertEquals(0, report.getTenants().size());
  }


  /**
   * A response mock whose getResponses gives an empty list; its other getters return Mockito
   * defaults.
   */
  private TimeSeriesQueryResponse getMockEmptyTimeSeriesResponse() {
    TimeSeriesQueryResponse response =
        mock(TimeSeriesQueryResponse.class);
    doReturn(Lists.newArrayList()).when(response).getResponses();
    return response;
  }

  /**
   * Package-visible so other tests here can load the same samples; the parsing happens in
   * getFromJSON.
   */
  static TimeSeriesQueryResponse getTimeSeriesResponseFromJson(String resource) {
    return getFromJSON(new TypeReference<TimeSeriesQueryResponse>(){}, resource);
  }

  /**
   * Drives queryAndGetHistogramForMaxValue three times: with an empty histogram response, with a
   * histogram query that throws, and with a response holding one histogram. The first two leave
   * the tenant without histograms; the third adds one named foo and records related values on the
   * source stats. The captors hold the arguments of the last call.
   */
  @Test
  public void testQueryAndGetHistogramForImpala() throws IOException {

    // Four increasing sample times shared by all three streams, so their points line up by
    // timestamp.
    long t1 = Instant.parse("2016-02-06T11:08:00").getMillis();
    long t2 = Instant.parse("2016-02-06T12:08:00").getMillis();
    long t3 = Instant.parse("2016-02-06T14:08:00").getMillis();
    long t4 = Instant.parse("2016-02-06T15:08:00").getMillis();

    // Source stream 1, 4, 10, 5 peaks at t3; target stream 2, 6, 13, 6; total stream 20 at every
    // time.
    double v1 = 1.0F;
    double v2 = 4.0F;
    double v3 = 10.0F;
    double v4 = 5.0F;
    double v5 = 2.0F;
    double v6 = 6.0F;
    double v7 = 13.0F;
    double v8 = 6.0F;
    double totalValue = 20.0F;

    List<TsPoint> pts1 = Lists.newArrayList();
    TsPoint pt1 = new TsPoint(t1, v1, TimeSeriesDataPointType.SAMPLE,
        newTestRollupStatWithSinglePoint(v1,t1));
    TsPoint pt2 = new TsPoint(t2, v2, TimeSeriesDataPointType.SAMPLE,
        newTestRollupStatWithSinglePoint(v2,t2));
    TsPoint pt3 = new TsPoint(t3, v3, TimeSeriesDataPointType.SAMPLE,
        newTestRollupStatWithSinglePoint(v3,t3));
    TsPoint pt4 = new TsPoint(t4, v4, TimeSeriesDataPointType.SAMPLE,
        newTestRollupStatWithSinglePoint(v4,t4));
    pts1.add(pt1);
    pts1.add(pt2);
    pts1.add(pt3);
    pts1.add(pt4);

    // pt1 to pt4 are reused as locals, but pts1 keeps its own references, so reassigning them does
    // not change the source points.
    List<TsPoint> pts2 = Lists.newArrayList();
    pt1 = new TsPoint(t1, totalValue, TimeSeriesDataPointType.SAMPLE,
        newTestRollupStatWithSinglePoint(totalValue,t1));
    pt2 = new TsPoint(t2, totalValue, TimeSeriesDataPointType.SAMPLE,
        newTestRollupStatWithSinglePoint(totalValue,t2));
    pt3 = new TsPoint(t3, totalValue, TimeSeriesDataPointType.SAMPLE,
        newTestRollupStatWithSinglePoint(totalValue,t3));
    pt4 = new TsPoint(t4, totalValue, TimeSeriesDataPointType.SAMPLE,
        newTestRollupStatWithSinglePoint(totalValue,t4));
    pts2.add(pt1);
    pts2.add(pt2);
    pts2.add(pt3);
    pts2.add(pt4);

    List<TsPoint> pts3 = Lists.newArrayList();
    pt1 = new TsPoint(t1, v5, TimeSeriesDataPointType.SAMPLE,
        newTestRollupStatWithSinglePoint(v5,t1));
    pt2 = new TsPoint(t2, v6, TimeSeriesDataPointType.SAMPLE,
        newTestRollupStatWithSinglePoint(v6,t2));
    pt3 = new TsPoint(t3, v7, TimeSeriesDataPointType.SAMPLE,
        newTestRollupStatWithSinglePoint(v7,t3));
    pt4 = new TsPoint(t4, v8, TimeSeriesDataPointType.SAMPLE,
        newTestRollupStatWithSinglePoint(v8,t4));
    pts3.add(pt1);
    pts3.add(pt2);
    pts3.add(pt3);
    pts3.add(pt4);

    TimeSeriesResponse.TimeSeries mockSourceStream = UtilizationReportsControllerTest.getMockTimeSeries("m1", pts1);
    TimeSeriesResponse.TimeSeries mockTotalStream = UtilizationReportsControllerTest.getMockTimeSeries("m2", pts2);
    TimeSeriesResponse.TimeSeries mockTargetStream = UtilizationReportsControllerTest.getMockTimeSeries("m3", pts3);


    TimeSeriesStatsWrapper sourceStats = new TimeSeriesStatsWrapper(
        mockSourceStream,
        pts1.size()
        );

    final ArgumentCaptor<String> stringCaptor = ArgumentCaptor.forClass(String.class);
    final ArgumentCaptor<Boolean> booleanCaptor = ArgumentCaptor.forClass(Boolean.class);
    final ArgumentCaptor<LDBTimeSeriesRollup> rollupCaptor =
        ArgumentCaptor.forClass(LDBTimeSeriesRollup.class);
    // Every series query returns one response with one mocked stream, capturing its tsquery,
    // rollup and one boolean flag for the checks at the end.
    doReturn(getMockResponse())
    .when(mockQuerySvc)
    .queryTimeSeries(
        stringCaptor.capture(),
        anyLong(),
        anyLong(),
        anyBoolean(),
        anyBoolean(),
        rollupCaptor.capture(),
        booleanCaptor.capture(),
        anyString(),
        anyBoolean()
        );

    // transformStream returns the target series for any stream, so the mocked stream's own content
    // never matters.
    doReturn(mockTargetStream).when(spyHelper).transformStream(
        any(TimeSeriesStream.class)
        );

    // First round: the histogram query answers with no bulk responses at all.
    doReturn(getMockEmptyHistogramResponse())
    .when(mockQuerySvc)
    .queryTimeSeriesHistograms(
        anyList(),
        anyLong(),
        anyLong(),
        anyString(),
        anyBoolean(),
        anyString(),
        anyBoolean()
        );

    UtilizationReportTenant tenant = new UtilizationReportTenant(tenantName);
    spyHelper.queryAndGetHistogramForMaxValue(
        tenant,
        sourceStats,
        UsageMetricDef.IMPALA_POOL_MEM_RESERVED_FROM_IMPALAD,
        UsageMetricDef.IMPALA_POOL_MEM_USAGE_FROM_IMPALAD,
        "key",
        "keyForPercentage",
        mockTotalStream,
        clusterName,
        impalaName,
        true,
        tenantName,
        mockQuerySvc,
        currentUserMgr);

    // No histogram data means nothing is added to the tenant.
    Assert.assertEquals(0, tenant.getHistograms().size());

    // Test throwing exception
    doThrow(new RuntimeException())
    .when(mockQuerySvc)
    .queryTimeSeriesHistograms(
        anyList(),
        anyLong(),
        anyLong(),
        anyString(),
        anyBoolean(),
        anyString(),
        anyBoolean()
        );
    tenant = new UtilizationReportTenant(tenantName);
    // The call returns normally despite the throwing histogram stub, so the exception is handled
    // inside the helper and the tenant stays without histograms.
    spyHelper.queryAndGetHistogramForMaxValue(
        tenant,
        sourceStats,
        UsageMetricDef.IMPALA_POOL_MEM_RESERVED_FROM_IMPALAD,
        UsageMetricDef.IMPALA_POOL_MEM_USAGE_FROM_IMPALAD,
        "key",
        "keyForPercentage",
        mockTotalStream,
        clusterName,
        impalaName,
        true,
        tenantName,
        mockQuerySvc,
        currentUserMgr);

    Assert.assertEquals(0, tenant.getHistograms().size());

    final ArgumentCaptor<List> listCaptor = ArgumentCaptor.forClass(List.class);
    // Third round: a nested response yielding one histogram, with the list of histogram queries
    // captured.
    doReturn(getMockHistogramResponse())
    .when(mockQuerySvc)
    .queryTimeSeriesHistograms(
        listCaptor.capture(),
        anyLong(),
        anyLong(),
        anyString(),
        anyBoolean(),
        anyString(),
        anyBoolean()
        );

    tenant = new UtilizationReportTenant(tenantName);
    spyHelper.queryAndGetHistogramForMaxValue(
        tenant,
        sourceStats,
        UsageMetricDef.IMPALA_POOL_MEM_RESERVED_FROM_IMPALAD,
        UsageMetricDef.IMPALA_POOL_MEM_USAGE_FROM_IMPALAD,
        "key",
        "keyForPercentage",
        mockTotalStream,
        clusterName,
        impalaName,
        true,
        tenantName,
        mockQuerySvc,
        currentUserMgr);

    // The series query asks for the reserved-memory metric of this cluster and tenant, at RAW
    // rollup, with the captured flag true.
    String tsquery = stringCaptor.getValue();
    Assert.assertTrue(tsquery.contains(UsageMetricDef.IMPALA_POOL_MEM_RESERVED_FROM_IMPALAD.getMetricField()));
    Assert.assertTrue(tsquery.contains(clusterName));
    Assert.assertTrue(tsquery.contains(tenantName));
    Assert.assertEquals(rollupCaptor.getValue(), LDBTimeSeriesRollup.RAW);
    Assert.assertTrue(booleanCaptor.getValue());

    // Exactly one histogram query is sent, for the usage metric; the raw List captor needs a cast
    // to read its tsquery.
    Assert.assertEquals(1, listCaptor.getValue().size());
    tsquery = ((TimeSeriesQueryService.Query)(listCaptor.getValue().get(0))).getTsquery();
    Assert.assertTrue(tsquery.contains(UsageMetricDef.IMPALA_POOL_MEM_USAGE_FROM_IMPALAD.getMetricField()));
    Assert.assertTrue(tsquery.contains(clusterName));
    Assert.assertTrue(tsquery.contains(tenantName));

    // Three related values: key is 13, the target value at t3 where the source peaks at 10;
    // keyForPercentage is 100 * 13 / 20 = 65.0 against the total stream; totalMem is the total,
    // 20.
    Assert.assertEquals(3, sourceStats.getRelatedValue().size());
    Assert.assertEquals(Double.valueOf(v7), sourceStats.getRelatedValue().get("key"));
    Assert.assertEquals(
        Double.valueOf(100.0 * v7 / totalValue),
        sourceStats.getRelatedValue().get(
            "keyForPercentage")
            );
    Assert.assertEquals(
        Double.valueOf(totalValue),
        sourceStats.getRelatedValue().get("totalMem")
        );

    // One bulk response with one histogram gives exactly one entry, named by the mocked display
    // name.
    Assert.assertEquals(1, tenant.getHistograms().size());
    Assert.assertEquals("foo", tenant.getHistograms().get(0).getDisplayName());
  }

  /**
   * Calls handleImpalaReservedAndUtilizedStreams once with true and once with false while
   * queryAndGetHistogramForMaxValue is stubbed to record its arguments. Each call makes two
   * lookups, utilized values at the reserved peak and then reserved values at the utilized peak.
   * The captors keep values across both calls, so indices 0 and 1 belong to the first and 2 and 3
   * to the second.
   */
  @Test
  public void testHandleImpalaReservedAndUtilizedStreams() throws IOException {
    UtilizationReportTenant tenant = new UtilizationReportTenant(tenantName);
    TimeSeriesResponse.TimeSeries reserved = mock(TimeSeriesResponse.TimeSeries.class);
    TimeSeriesResponse.TimeSeries utilized = mock(TimeSeriesResponse.TimeSeries.class);
    TimeSeriesResponse.TimeSeries total = mock(TimeSeriesResponse.TimeSeries.class);
    // Distinct rollup names for the two streams; total is a bare mock.
    doReturn("rollup1").when(reserved).getRollupUsed();
    doReturn("rollup2").when(utilized).getRollupUsed();

    final ArgumentCaptor<UsageMetricDef> metricCaptor1 =
        ArgumentCaptor.forClass(UsageMetricDef.class);
    final ArgumentCaptor<UsageMetricDef> metricCaptor2 =
        ArgumentCaptor.forClass(UsageMetricDef.class);
    final ArgumentCaptor<String> stringCaptor1 =
        ArgumentCaptor.forClass(String.class);
    final ArgumentCaptor<String> stringCaptor2 =
        ArgumentCaptor.forClass(String.class);
    final ArgumentCaptor<Boolean> booleanCaptor =
        ArgumentCaptor.forClass(Boolean.class);
    doNothing()
    .when(spyHelper)
    .queryAndGetHistogramForMaxValue(
        any(UtilizationReportTenant.class),
        any(TimeSeriesStatsWrapper.class),
        metricCaptor1.capture(),
        metricCaptor2.capture(),
        stringCaptor1.capture(),
        stringCaptor2.capture(),
        any(TimeSeriesResponse.TimeSeries.class),
        anyString(),
        anyString(),
        booleanCaptor.capture(),
        anyString(),
        any(TimeSeriesQueryService.class),
        any(CurrentUserManager.class)
        );

    spyHelper.handleImpalaReservedAndUtilizedStreams(
        tenant,
        reserved,
        utilized,
        clusterName,
        impalaName,
        true,
        tenantName,
        total,
        10L,
        mockQuerySvc,
        currentUserMgr
        );

    // The boolean given to the handler is passed unchanged to both lookups.
    Assert.assertEquals(2, booleanCaptor.getAllValues().size());
    Assert.assertTrue(booleanCaptor.getAllValues().get(0));
    Assert.assertTrue(booleanCaptor.getAllValues().get(1));

    // Key names show the pairing: the first lookup stores utilized values at the reserved maximum,
    // the second reserved values at the utilized maximum.
    Assert.assertEquals(
        "utilizedWhenMaxReserved",
        stringCaptor1.getAllValues().get(0));
    Assert.assertEquals(
        "reservedWhenMaxUtilized",
        stringCaptor1.getAllValues().get(1));
    Assert.assertEquals(
        "utilizedPercentageWhenMaxReserved",
        stringCaptor2.getAllValues().get(0));
    Assert.assertEquals(
        "reservedPercentageWhenMaxUtilized",
        stringCaptor2.getAllValues().get(1));

    // With true, pool metrics are used: pool usage and pool reserved from impalad as the first
    // metric, daemon pool reserved and daemon pool usage as the second.
    Assert.assertEquals(
        UsageMetricDef.IMPALA_POOL_MEM_USAGE_FROM_IMPALAD,
        metricCaptor1.getAllValues().get(0));
    Assert.assertEquals(
        UsageMetricDef.IMPALA_POOL_MEM_RESERVED_FROM_IMPALAD,
        metricCaptor1.getAllValues().get(1));
    Assert.assertEquals(
        UsageMetricDef.IMPALA_DAEMON_POOL_MEM_RESERVED,
        metricCaptor2.getAllValues().get(0));
    Assert.assertEquals(
        UsageMetricDef.IMPALA_DAEMON_POOL_MEM_USAGE,
        metricCaptor2.getAllValues().get(1));

    spyHelper.handleImpalaReservedAndUtilizedStreams(
        tenant,
        reserved,
        utilized,
        clusterName,
        impalaName,
        false,
        tenantName,
        total,
        10L,
        mockQuerySvc,
        currentUserMgr
        );

    Assert.assertEquals(4, booleanCaptor.getAllValues().size());
    Assert.assertFalse(booleanCaptor.getAllValues().get(2));
    Assert.assertFalse(booleanCaptor.getAllValues().get(3));

    // With false, cluster-wide impalad metrics and per-impalad metrics replace the pool ones; the
    // keys at indices 2 and 3 are not checked.
    Assert.assertEquals(
        UsageMetricDef.IMPALA_MEM_USAGE_FROM_IMPALAD,
        metricCaptor1.getAllValues().get(2));
    Assert.assertEquals(
        UsageMetricDef.IMPALA_MEM_RESERVED_FROM_IMPALAD,
        metricCaptor1.getAllValues().get(3));
    Assert.assertEquals(
        UsageMetricDef.IMPALA_MEM_RESERVED_PER_IMPALAD,
        metricCaptor2.getAllValues().get(2));
    Assert.assertEquals(
        UsageMetricDef.IMPALA_MEM_USAGE_PER_IMPALAD,
        metricCaptor2.getAllValues().get(3));
  }


  /**
   * Pool view of the Impala sample: exactly ten cluster-level metric expressions and one tenant,
   * root.root, with seven pool query metrics. Histogram lookups are stubbed out so the bare query
   * service mock is never asked.
   */
  @Test
  public void testGetImpalaDataByPool() throws IOException {
    mockTimeSeriesResponseFromJson(
        "sample-impala-response-pool-view-1.json"
        );

    // Confirms that the default config uses POOL tenants, which this test depends on.
    Assert.assertEquals(
        UtilizationReportTenantType.POOL,
        config.getTenantType()
        );

    doNothing()
    .when(spyHelper)
    .queryAndGetHistogramForMaxValue(
        any(UtilizationReportTenant.class),
        any(TimeSeriesStatsWrapper.class),
        any(UsageMetricDef.class),
        any(UsageMetricDef.class),
        anyString(),
        anyString(),
        any(TimeSeriesResponse.TimeSeries.class),
        anyString(),
        anyString(),
        anyBoolean(),
        anyString(),
        any(TimeSeriesQueryService.class),
        any(CurrentUserManager.class)
    );

    UtilizationReport report = spyHelper.getImpalaData(
        clusterName,
        impalaName,
        NULL_TENANT_NAME,
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr);

    Assert.assertNotNull(report);
    Assert.assertNotNull(report.getRawResponse());

    Map<String, TimeSeriesStatsWrapper> map = iterateMetrics(report);

    // With all ten expected fields present, a size of ten leaves no room for other expressions as
    // long as those fields differ.
    Assert.assertEquals(10, map.size());

    ImmutableSet<UsageMetricDef> expectedMetrics = ImmutableSet.of(
        UsageMetricDef.IMPALA_MEM_RESERVED_FROM_IMPALAD,
        UsageMetricDef.IMPALA_MEM_USAGE_FROM_IMPALAD,
        UsageMetricDef.IMPALA_MEM_RESERVED_PERCENTAGE,
        UsageMetricDef.IMPALA_MEM_UTILIZED_PERCENTAGE,
        UsageMetricDef.IMPALA_CLUSTER_QUERY_INGESTED,
        UsageMetricDef.IMPALA_CLUSTER_QUERY_SUCCEEDED,
        UsageMetricDef.IMPALA_CLUSTER_QUERY_REJECTED,
        UsageMetricDef.IMPALA_CLUSTER_QUERY_OOM,
        UsageMetricDef.IMPALA_CLUSTER_QUERY_TIMED_OUT,
        UsageMetricDef.IMPALA_CLUSTER_QUERY_WAIT_TIME
        );

    for(UsageMetricDef metric : expectedMetrics) {
      assertMetric(metric, map);
    }

    Assert.assertEquals(1, report.getTenants().size());
    expectedMetrics = ImmutableSet.of(
        UsageMetricDef.IMPALA_POOL_QUERY_INGESTED,
        UsageMetricDef.IMPALA_POOL_QUERY_SUCCEEDED,
        UsageMetricDef.IMPALA_POOL_QUERY_REJECTED,
        UsageMetricDef.IMPALA_POOL_QUERY_OOM,
        UsageMetricDef.IMPALA_POOL_QUERY_TIMED_OUT,
        UsageMetricDef.IMPALA_POOL_QUERY_WAIT_TIME,
        UsageMetricDef.IMPALA_POOL_QUERY_MEM_SPILLED
        );

    Map<String, UtilizationReportTenant> tenantMap = Maps.newHashMap();
    for (UtilizationReportTenant tenant : report.getTenants()) {
      tenantMap.put(tenant.getName(), tenant);
      map = iterateMetrics(tenant);
      for(UsageMetricDef metric : expectedMetrics) {
        assertMetric(metric, map);
      }
    }

    Assert.assertTrue(tenantMap.containsKey("root.root"));
  }

  /**
   * User view of the Impala sample: the same ten cluster metrics, two tenants admin and root with
   * per-user query metrics, then raw-response omission and filtering by admin and by an unknown
   * user.
   */
  @Test
  public void testGetImpalaDataByUser() throws IOException {
    mockTimeSeriesResponseFromJson(
        "sample-impala-response-user-view-1.json"
        );

    doNothing()
    .when(spyHelper)
    .queryAndGetHistogramForMaxValue(
        any(UtilizationReportTenant.class),
        any(TimeSeriesStatsWrapper.class),
        any(UsageMetricDef.class),
        any(UsageMetricDef.class),
        anyString(),
        anyString(),
        any(TimeSeriesResponse.TimeSeries.class),
        anyString(),
        anyString(),
        anyBoolean(),
        anyString(),
        any(TimeSeriesQueryService.class),
        any(CurrentUserManager.class)
    );

    // The tenant type changes after stubbing; stubs match on argument types only, so the order
    // does not matter.
    config.setTenantType(UtilizationReportTenantType.USER);
    UtilizationReport report = spyHelper.getImpalaData(
        clusterName,
        impalaName,
        NULL_TENANT_NAME,
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr);

    Assert.assertNotNull(report);
    Assert.assertNotNull(report.getRawResponse());

    Map<String, TimeSeriesStatsWrapper> map = iterateMetrics(report);
    Assert.assertEquals(10, map.size());

    ImmutableSet<UsageMetricDef> expectedMetrics = ImmutableSet.of(
        UsageMetricDef.IMPALA_MEM_RESERVED_FROM_IMPALAD,
        UsageMetricDef.IMPALA_MEM_USAGE_FROM_IMPALAD,
        UsageMetricDef.IMPALA_MEM_RESERVED_PERCENTAGE,
        UsageMetricDef.IMPALA_MEM_UTILIZED_PERCENTAGE,
        UsageMetricDef.IMPALA_CLUSTER_QUERY_INGESTED,
        UsageMetricDef.IMPALA_CLUSTER_QUERY_OOM,
        UsageMetricDef.IMPALA_CLUSTER_QUERY_REJECTED,
        UsageMetricDef.IMPALA_CLUSTER_QUERY_SUCCEEDED,
        UsageMetricDef.IMPALA_CLUSTER_QUERY_TIMED_OUT,
        UsageMetricDef.IMPALA_CLUSTER_QUERY_WAIT_TIME
        );
    for(UsageMetricDef metric : expectedMetrics) {
      assertMetric(metric, map);
    }
    Assert.assertEquals(2, report.getTenants().size());
    expectedMetrics = ImmutableSet.of(
        UsageMetricDef.IMPALA_POOL_USER_QUERY_INGESTED,
        UsageMetricDef.IMPALA_POOL_USER_QUERY_SUCCEEDED,
        UsageMetricDef.IMPALA_POOL_USER_QUERY_REJECTED,
        UsageMetricDef.IMPALA_POOL_USER_QUERY_OOM,
        UsageMetricDef.IMPALA_POOL_USER_QUERY_TIMED_OUT,
        UsageMetricDef.IMPALA_POOL_USER_QUERY_WAIT_TIME,
        UsageMetricDef.IMPALA_POOL_USER_QUERY_MEM_SPILLED
        );

    Map<String, UtilizationReportTenant> tenantMap = Maps.newHashMap();
    for (UtilizationReportTenant tenant : report.getTenants()) {
      tenantMap.put(tenant.getName(), tenant);
      map = iterateMetrics(tenant);
      for(UsageMetricDef metric : expectedMetrics) {
        assertMetric(metric, map);
      }
    }
    Assert.assertTrue(tenantMap.containsKey("admin"));
    Assert.assertTrue(tenantMap.containsKey("root"));

    // Verify raw response is absent when false is passed
    report = spyHelper.getImpalaData(
        clusterName,
        impalaName,
        NULL_TENANT_NAME,
        config,
        timeRange,
        !INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr);
    Assert.assertNotNull(report);
    Assert.assertNull(report.getRawResponse());

    // Test with tenantname passed to query only one tenant
    report = spyHelper.getImpalaData(
        clusterName,
        impalaName,
        "admin",
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr);
    // Filtering by admin keeps only that user, while foo below keeps none.
    Assert.assertEquals(1, report.getTenants().size());
    UtilizationReportTenant tenant = report.getTenants().get(0);
    Assert.assertEquals("admin", tenant.getName());

    // TSQuery non-existent user
    report = spyHelper.getImpalaData(
        clusterName,
        impalaName,
        "foo",
        config,
        timeRange,
        INCLUDE_RAW_RESPONSE,
        mockQuerySvc,
        currentUserMgr);
    Assert.assertEquals(0, report.getTenants().size());
  }

  /**
   * A histogram response whose getBulkQueryResponses gives an empty list, so the helper has
   * nothing to add.
   */
  private TimeSeriesHistogramsResponse getMockEmptyHistogramResponse() {
    TimeSeriesHistogramsResponse response = mock(TimeSeriesHistogramsResponse.class);
    doReturn(Lists.newArrayList()).when(response).getBulkQueryResponses();
    return response;
  }

  /**
   * One single-query response holding one stream mock with no data of its own; where it is used,
   * transformStream is stubbed to supply the real points.
   */
  private TimeSeriesQueryResponse getMockResponse() {
    TimeSeriesQueryResponse response =
        mock(TimeSeriesQueryResponse.class);

    TimeSeriesSingleQueryResponse singleResponse =
        mock(TimeSeriesSingleQueryResponse.class);
    TimeSeriesStream mockStream =
        mock(TimeSeriesStream.class);

    doReturn(Lists.newArrayList(singleResponse))
    .when(response)
    .getResponses();

    doReturn(Lists.newArrayList(mockStream))
    .when(singleResponse)
    .getTimeSeries();

    return response;
  }

  /**
   * Builds the chain response, bulk response, single-query response, histograms holder and one
   * histogram whose display name is foo; each level holds exactly one element, which gives the
   * test's count of one.
   */
  private TimeSeriesHistogramsResponse getMockHistogramResponse() {
    TimeSeriesHistogramsResponse response = mock(
        TimeSeriesHistogramsResponse.class
        );
    TimeSeriesBulkQueryHistogramsResponse bulkResp = mock(
        TimeSeriesBulkQueryHistogramsResponse.class
        );
    TimeSeriesSingleQueryHistogramsResponse singleResp = mock(
        TimeSeriesSingleQueryHistogramsResponse.class
        );
    AvroHistogramsResponse avroHistograms = mock(
        AvroHistogramsResponse.class
        );
    AvroHistogram avroHistogram = mock(
        AvroHistogram.class
        );

    doReturn(Lists.newArrayList(bulkResp))
    .when(response)
    .getBulkQueryResponses();

    doReturn(Lists.newArrayList(singleResp))
    .when(bulkResp)
    .getSingleQueryResponses();

    doReturn(avroHistograms)
    .when(singleResp)
    .getHistograms();

    doReturn(Lists.newArrayList(avroHistogram))
    .when(avroHistograms)
    .getHistograms();

    doReturn("foo")
    .when(avroHistogram)
    .getDisplayName();

    return response;
  }

  /**
   * Makes every fetch through the spy return the same parsed sample, whatever tsquery, time range,
   * service or user manager is passed; it replaces any earlier stub of that method.
   */
  private void mockTimeSeriesResponseFromJson(String jsonFile) throws IOException {
    TimeSeriesQueryResponse response =
        getTimeSeriesResponseFromJson(jsonFile);
    doReturn(response)
    .when(spyHelper)
    .getTimeSeriesResponse(anyString(), any(TimeRange.class),
        any(TimeSeriesQueryService.class), any(CurrentUserManager.class));
  }

  /**
   * Checks only the first unit numerator of the scaled series and that its mean equals the source
   * mean divided by scale within 0.0001; with scale 3600 a source mean of 36 must give 0.01.
   */
  private void verifyMetadataAndScale(TimeSeriesStatsWrapper source, TimeSeriesStatsWrapper scaled,
      String expectedNumerator, double scale) {
    Assert.assertEquals(expectedNumerator, scaled.getMetadata().getUnits().getNumerators().get(0));
    Assert.assertEquals(source.getMean() / scale, scaled.getMean(), 0.0001);
  }

  /**
   * Reads a classpath resource named relative to UtilizationReportsControllerTest's package and
   * parses it with JsonUtil into the type carried by typeRef. A null name fails at once with
   * NullPointerException, and closeQuietly in finally closes the stream on every path, including a
   * null stream.
   */
  static <T> T getFromJSON(TypeReference<T> typeRef, String resource) {
    Preconditions.checkNotNull(resource);
    InputStream stream = null;
    try {
      stream = UtilizationReportsControllerTest.class.getResourceAsStream(resource);
      return JsonUtil.valueFromStream(typeRef, stream);
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }
}
