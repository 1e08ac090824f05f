/*
 * Exercises MetricSchemaManager against a reduced core schema plus the echo test CSD, and checks
 * which metrics end up in the process-wide current MetricSchema and in the stored DbMetric rows. A
 * one-time setup registers monitoring types. It then computes the expected CSD metric names and
 * cross-entity aggregate names with CsdMetricSchemaGenerator and
 * CrossEntityAggregateMetricSchemaGenerator, using the default filter config. Each test starts
 * from a freshly initialized manager. It then either changes the cluster through CLI commands and
 * calls updateSchema, or builds a modified core schema and calls initialize again. Registered
 * types and the global schema are shared static state, so teardown restores the schema captured
 * before any test ran.
 */
package com.wellerix.cmon.components;

import static com.wellerix.cmon.MonitoringTypes.CLUSTER_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.USER_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.YARN_POOL_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.YARN_POOL_USER_ENTITY_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.descriptors.CsdBasedMonitoringTypeInitializer;
import com.wellerix.cmf.model.DbMetric;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmon.JsonCrossEntityAggregateMetricFilters;
import com.wellerix.cmon.MetricIdGenerator;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricInfo.MetricType;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.WorkAggregatesConfig;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.components.CsdLocalRepository;
import com.wellerix.csd.components.MdlRegistry;
import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.rules.AttributeMetadata;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Static fields are assigned only in beforeClass and are read by every test. Each test gets its
 * own manager instance.
 */
public class TestMetricSchemaManager extends BaseTest {

  // Build a core metric schema, and a set of CSD metrics.
  private static CsdRegistry csdRegistry;
  /**
   * Initialized with no MDLs. It is shared by the type initializer, the CSD metric generator and
   * every manager created in init.
   */
  private static MdlRegistry mdlRegistry;
  // The set of core metrics stored in-memory.
  private static MetricSchema coreSchema;
  // The set of metrics (core + CSDs) on initialization.
  private static MetricSchema initialSchema;

  // The CSD metrics that are expected to be in the db.
  private static Set<String> expectedCsdMetrics;

  // The cross-entity aggregates that are expected to be in the db.
  private static Set<String> expectedCrossEntityAggregates;

  /**
   * Recreated in init for each test and shut down in cleanup, so no manager instance outlives a
   * single test.
   */
  private MetricSchemaManager schemaManager;

  @BeforeClass
  public static void beforeClass() throws Exception {
    // The echo bundle is both the only installed CSD and the only available bundle, so every CSD
    // monitoring type and CSD metric in these tests comes from it.
    CsdBundle echoBundle = CsdTestUtils.getEchoServiceBundle();
    csdRegistry = mock(CsdRegistry.class);
    when(csdRegistry.getInstalledCsds()).thenReturn(ImmutableList.of(echoBundle));
    CsdLocalRepository csdLocalRepository = mock(CsdLocalRepository.class);
    when(csdLocalRepository.getAvailableBundles()).thenReturn(ImmutableList.of(echoBundle));
    // Monitoring types, including those defined by the echo bundle, are registered here before any
    // schema is built. afterClass removes the non-built-in ones again.
    mdlRegistry = new MdlRegistry();
    mdlRegistry.initialize(MdlRegistry.NO_MDLS);
    MonitoringTypesInitializer initializer = new MonitoringTypesInitializer(csdLocalRepository, mdlRegistry);
    initializer.initializeMonitoringTypes();

    MetricSchema schemaFromResource =
        MetricSchema.createFromSchemaResource("com/wellerix/cmon/schema.json");
    // Keeps a small core schema: a metric is taken only if it is the first one seen for at least
    // one of its source entity types, so each entity type in the resource keeps at least one
    // metric. For example, with A (HOST, DISK), then B (HOST), then C (DISK, ROLE) in that order,
    // A and C are kept and B is dropped because HOST was already marked by A.
    Set<MetricInfo> metrics = Sets.newHashSet();
    Set<TimeSeriesEntityType> typesSeen = Sets.newHashSet();
    for (MetricInfo m : schemaFromResource.getAllMetricInfo()) {
      boolean includeMetric = false;
      for (TimeSeriesEntityType et : m.getVersionedMetricSources().keySet()) {
        if (!typesSeen.contains(et)) {
          typesSeen.add(et);
          includeMetric = true;
        }
      }
      if (includeMetric) {
        metrics.add(m);
      }
    }

    // fd_open is used for total_fd_open_across_datanodes
    metrics.add(schemaFromResource.getMetricInfoByName("fd_open"));

    // bytes_written is used by testModifyTestValue
    metrics.add(schemaFromResource.getMetricInfoByName("bytes_written"));

    // await_read_time is used by testModifyMetricSource
    metrics.add(schemaFromResource.getMetricInfoByName("await_read_time"));

    // The extras named above are added to a hash set, so one that the loop already picked is not
    // held twice.
    coreSchema = new MetricSchema();
    coreSchema.initialize(metrics);

    // Captured before any manager in this class runs, so afterClass can put the process-wide
    // schema back for other test classes.
    initialSchema = MetricSchema.getCurrentSchema();
    // Seeded with an empty id set and the core schema. The same generator instance is passed to
    // both generators below, so CSD metrics and aggregates draw their ids from one place.
    MetricIdGenerator idGenerator =
        new MetricIdGenerator(Sets.<Integer>newHashSet(), coreSchema);

    // Generate the csd metrics, and the expected schema.
    Set<MetricInfo> csdMetrics =
        new CsdMetricSchemaGenerator(csdRegistry, mdlRegistry, compatibilityFactory, idGenerator).getMetrics();

    // Aggregates are derived from CSD and core metrics together. This is how an aggregate such as
    // fd_open_across_echo_webservers, a core metric taken over an echo role, can appear.
    Set<MetricInfo> baseMetrics = Sets.newHashSet(csdMetrics);
    baseMetrics.addAll(coreSchema.getAllMetricInfo());


    // Uses the parameter's default value, so the expected aggregates match a manager running
    // without a filter override. Only testCrossEntityAggregateMetricFilter writes an override.
    JsonCrossEntityAggregateMetricFilters filters =
        JsonCrossEntityAggregateMetricFilters.fromJson(
            (String) ScmParams.CROSS_ENTITY_AGGREGATE_FILTERS
                .getDefaultValueNoVersion());
    // Generate the cross-entity aggregates
    Set<MetricInfo> crossEntityAggregates = new CrossEntityAggregateMetricSchemaGenerator(
        baseMetrics,
        idGenerator, ImmutableSet.<String>of(), filters.getBlacklist(), filters.getWhitelist()).getMetrics();

    // Only names are kept, because the tests look up the live MetricInfo objects in the current
    // schema by name.
    expectedCsdMetrics = Sets.newHashSet();
    for (MetricInfo metric : csdMetrics) {
      expectedCsdMetrics.add(metric.getName());
    }

    expectedCrossEntityAggregates = Sets.newHashSet();
    for (MetricInfo metric : crossEntityAggregates) {

      expectedCrossEntityAggregates.add(metric.getName());
    }
  }

  @AfterClass
  public static void afterClass() throws Exception {
    // Undoes the type registration from beforeClass, then reinstates the schema captured there, so
    // later test classes see the earlier state.
    CsdBasedMonitoringTypeInitializer.removeNonBuiltInTypes();
    MetricSchema.updateSchema(initialSchema);
  }

  @Before
  public void init() throws Exception {
    // Every test begins with a manager initialized from the same reduced core schema. Tests that
    // read MetricSchema.getCurrentSchema() without any further call rely on this initialize having
    // installed the core, CSD and aggregate metrics.
    schemaManager = new MetricSchemaManager(emf, csdRegistry,
        mdlRegistry, compatibilityFactory,
        metricSchemaGeneration);
    schemaManager.initialize(coreSchema);
  }

  @After
  public void cleanup() throws Exception {
    // The manager is shut down before the database is cleaned.
    schemaManager.shutdown();
    cleanDatabase();
  }

  /**
   * Asserts that the map has a value for every release in the range and that each value in that
   * sub-range equals the expected source. covers is checked first so that an empty sub-range map
   * cannot pass the loop with no checks.
   */
  private void verifyHasMetricSourceForRange(ReleaseRangeMap<String> map, Range<Release> range, String source) {
    assertTrue(map.covers(range));
    Map<Range<Release>, String> subMap = map.subRangeMap(range).asMapOfRanges();
    for(String value : subMap.values()) {
      assertEquals(source,value);
    }
  }

  @Test
  public void testWorkAggregateMetrics() throws Exception {
    // Creates a MGMT service with a SERVICEMONITOR role next to Impala and YARN. The test expects
    // updateSchema to add work aggregate metrics for both services.
    TestUtils.interpretCli(sdp, Lists.<String>newArrayList(
        "createcluster aggregates 5",
        "createservice impala1 IMPALA aggregates",
        "createservice yarn1 YARN aggregates",
        "createhost air air 1.1.1.1 /default",
        "createservice mgmt1 MGMT",
        "createrole mgmt1-sm1 mgmt1 air SERVICEMONITOR"));
    schemaManager.updateSchema();
    MetricSchema currentSchema = MetricSchema.getCurrentSchema();
    MetricInfo metricInfo = currentSchema.getMetricInfoByName("yarn_application_maps_total");
    assertTrue(metricInfo.isWorkAggregate());
    assertNotNull(metricInfo);
    // Five entity types carry a source for this metric. User and YARN pool user are checked below
    // to use the work-aggregate prefix over the whole supported CDH range, while for YARN only
    // coverage is checked.
    assertEquals(5, metricInfo.getVersionedMetricSources().size());
    ReleaseRangeMap<String> userSources = metricInfo.getVersionedMetricSources().get(MonitoringTypes.USER_ENTITY_TYPE);
    assertNotNull(userSources);
    verifyHasMetricSourceForRange(userSources,Constants.SUPPORTED_CDH_RANGE,
            MetricInfo.SourceType.WORK_METRIC_AGGREGATE.sourcePrefix);
    ReleaseRangeMap<String> poolUserSources = metricInfo.getVersionedMetricSources().get(MonitoringTypes.YARN_POOL_USER_ENTITY_TYPE);
    assertNotNull(poolUserSources);
    verifyHasMetricSourceForRange(poolUserSources,Constants.SUPPORTED_CDH_RANGE,
            MetricInfo.SourceType.WORK_METRIC_AGGREGATE.sourcePrefix);
    ReleaseRangeMap<String> yarnSources = metricInfo.getVersionedMetricSources().get(MonitoringTypes.YARN_ENTITY_TYPE);
    assertTrue(yarnSources.covers(Constants.SUPPORTED_CDH_RANGE));
    // Work aggregates are expected at a one-minute collection frequency, that is 60000 ms.
    assertEquals(Duration.standardMinutes(1).getMillis(), metricInfo.getCollectionFrequencyMs());
    assertEquals(MetricType.COUNTER, metricInfo.getType());
    assertEquals("items", metricInfo.getUnitsString());
    assertEquals("yarn.analysis.maps_total.name", metricInfo.getNameI18NDetails().key);
    assertEquals("yarn.analysis.maps_total.description", metricInfo.getDescI18nDetails().key);

    // Impala is present as well, so its query aggregates are expected next to the YARN ones.
    metricInfo = currentSchema.getMetricInfoByName("impala_query_hdfs_bytes_read");
    assertNotNull(metricInfo);
    assertEquals("impala.analysis.hdfs_bytes_read.name", metricInfo.getNameI18NDetails().key);
  }

  /**
   * Verify that the echo test server is properly added (all its metrics).
   */
  @Test
  public void testCsdMetrics() throws Exception {
    // No setup call is made here: the schema checked is the one installed by init.
    MetricSchema currentSchema = MetricSchema.getCurrentSchema();

    // Verify that the csd common metric is inserted properly.
    MetricInfo metricInfo = currentSchema.getMetricInfoByName("echo_common_metric");
    assertNotNull(metricInfo);
    // The common metric has sources on five entity types, while each metric in the list below is
    // expected to have exactly one.
    assertEquals(5, metricInfo.getVersionedMetricSources().size());

    // Verify that the csd specific metrics are inserted properly. They should
    // have only one source type.
    for (String metricName : ImmutableList.of("echo_service_metric_one",
        "echo_service_metric_two",
        "echo_master_server_metric_one",
        "echo_master_server_metric_two",
        "echo_web_server_metric_one", "echo_web_server_metric_two",
        "echo_entity_type_one_metric_one",
        "echo_entity_type_one_metric_two",
        "echo_entity_type_two_metric_one",
        "echo_entity_type_two_metric_two")) {

      metricInfo = currentSchema.getMetricInfoByName(metricName);
      assertNotNull(metricInfo);
      assertEquals(1, metricInfo.getVersionedMetricSources().size());
    }
  }

  /**
   * Verify that the expected cross-entity aggregates are present for the Echo
   * test server.
   */
  @Test
  public void testCrossEntityAggregatesForCsdMetrics() {
    MetricSchema currentSchema = MetricSchema.getCurrentSchema();

    // Verify that the csd common metric is inserted properly.
    MetricInfo metricInfo = currentSchema.getMetricInfoByName("echo_common_metric");
    assertNotNull(metricInfo);
    assertEquals(5, metricInfo.getVersionedMetricSources().size());

    // Maps each expected aggregate to its number of source entity types.
    // fd_open_across_echo_webservers is a core metric aggregated over an echo role.
    ImmutableMap<String, Integer> aggregates =
        ImmutableMap.<String, Integer>of(
            "fd_open_across_echo_webservers", 3,
            "echo_common_metric_across_echo_master_servers", 3,
            "echo_common_metric_across_echo_entity_type_ones", 2,
            "echo_common_metric_across_echos", 1
        );
    for (Map.Entry<String, Integer> entry: aggregates.entrySet()) {
      String metricName = entry.getKey();
      int expectedSources = entry.getValue();
      metricInfo = currentSchema.getMetricInfoByName(metricName);
      // The metric name is the assertion message, so a failure names the aggregate that was
      // missing or had the wrong count.
      Assert.assertNotNull(metricName, metricInfo);
      Assert.assertEquals(metricName, expectedSources,
          metricInfo.getVersionedMetricSources().size());
    }
  }

  @Test
  public void testUpdateWorkAggregateMetrics() throws Exception {
    // Create a cluster with IMPALA. Verify that the YARN maps_total aggregate
    // metric appears once we create a YARN service and disappears once we
    // delete the YARN service.
    TestUtils.interpretCli(sdp, Lists.<String>newArrayList(
        "createcluster aggregates 5",
        "createservice impala1 IMPALA aggregates",
        "createhost air air 1.1.1.1 /default",
        "createservice mgmt1 MGMT",
        "createrole mgmt1-sm1 mgmt1 air SERVICEMONITOR"));
    schemaManager.updateSchema();
    MetricSchema currentSchema = MetricSchema.getCurrentSchema();
    // Baseline count with Impala but without YARN. The later counts are measured against it.
    int numMetrics = currentSchema.getAllMetricInfo().size();
    MetricInfo metricInfo = currentSchema.getMetricInfoByName("yarn_application_maps_total");
    assertNull(metricInfo);
    // Add YARN
    TestUtils.interpretCli(sdp, Lists.<String>newArrayList(
        "createservice yarn1 YARN aggregates"));
    schemaManager.updateSchema();
    // Number of metrics added to the schema by the YARN service.
    int expectedNumAggregates = 17;
    // Adding YARN must add exactly 17 metrics, and deleting it must remove all of them so the
    // count returns to the baseline. Adding YARN again must reproduce the same 17.
    currentSchema = MetricSchema.getCurrentSchema();
    assertEquals(numMetrics + expectedNumAggregates, currentSchema.getAllMetricInfo().size());
    assertNotNull(currentSchema.getMetricInfoByName("yarn_application_maps_total"));
    // Remove YARN.
    TestUtils.interpretCli(sdp, Lists.<String>newArrayList(
        "deleteservice yarn1"));
    schemaManager.updateSchema();
    currentSchema = MetricSchema.getCurrentSchema();
    // Removal is checked both by the total count and by the named metric no longer being found.
    assertEquals(numMetrics, currentSchema.getAllMetricInfo().size());
    assertNull(currentSchema.getMetricInfoByName("yarn_application_maps_total"));
    // Test adding yarn again just for kicks.
    TestUtils.interpretCli(sdp, Lists.<String>newArrayList(
        "createservice yarn1 YARN aggregates"));
    schemaManager.updateSchema();
    currentSchema = MetricSchema.getCurrentSchema();
    assertEquals(numMetrics + expectedNumAggregates, currentSchema.getAllMetricInfo().size());
    assertNotNull(currentSchema.getMetricInfoByName("yarn_application_maps_total"));
  }

  @Test
  public void testAddMetricSource() throws Exception {
    // The two configs share work type and attribute metadata and differ only in source name and
    // entity types. The builder is expected to merge their sources into one metric.
    List<WorkAggregatesConfig> configs = Lists.newArrayList();
    AttributeMetadata sampleMetadata = AttributeMetadata.newBuilder()
        .setName("attr")
        .setDescriptionKey("desc")
        .setDisplayNameKey("display")
        .setFilterType(AttributeDataType.NUMBER)
        .setValidValues(ImmutableList.<String>of())
        .setSupportsHistograms(false).build();

    // First config has derived metrics for user and yarn pool user
    configs.add(new WorkAggregatesConfig(sampleMetadata,
                                         Work.WorkType.IMPALA_QUERY,
                                         "impala-1",
                                         1l, "bytes",
                                         ImmutableList.of(USER_ENTITY_TYPE, YARN_POOL_USER_ENTITY_TYPE)));
    // Second adds another source for yarn pool
    configs.add(new WorkAggregatesConfig(sampleMetadata,
                                         Work.WorkType.IMPALA_QUERY,
                                         "impala-2",
                                         1l, "bytes",
                                         ImmutableList.of(YARN_POOL_ENTITY_TYPE)));

    schemaManager.updateSchema();

    // Build a metric and add the work aggregate metric sources from the configs
    MetricInfo.Builder builder = new MetricInfo.Builder("test", 1);
    // Sources from both configs go onto one builder: user and YARN pool user from the first
    // config, and YARN pool from the second. That gives the three entity types asserted below.
    WorkAggregateMetricSchemaGenerator.addMetricSourceForWorkAggregateMetric(configs, builder);
    // The remaining fields are filled in before build(). The assertions read only the sources.
    builder.setCollectionFrequency(new Duration(1));
    builder.setNumerator("bytes");
    builder.setType(MetricType.COUNTER);
    builder.setTestValue(0); // just needs to be set..
    MetricInfo metric = builder.build();
    ImmutableMap<TimeSeriesEntityType, ReleaseRangeMap<String>> sources = metric.getVersionedMetricSources();

    assertEquals(3, sources.size());
    ReleaseRangeMap<String> userSources = sources.get(USER_ENTITY_TYPE);
    // The expected range runs from CDH 5.0.0 inclusive to CDH 7.0.0 exclusive, so every 5.x and
    // 6.x release must map to the work-aggregate prefix.
    Range<Release> cdh5And6 = Range.closedOpen(CdhReleases.CDH5_0_0,CdhReleases.CDH7_0_0);
    verifyHasMetricSourceForRange(userSources,cdh5And6, MetricInfo.SourceType.WORK_METRIC_AGGREGATE.sourcePrefix);
    ReleaseRangeMap<String> poolUserSources = sources.get(YARN_POOL_USER_ENTITY_TYPE);
    verifyHasMetricSourceForRange(poolUserSources,cdh5And6, MetricInfo.SourceType.WORK_METRIC_AGGREGATE.sourcePrefix);
    ReleaseRangeMap<String> poolSources = sources.get(YARN_POOL_ENTITY_TYPE);
    verifyHasMetricSourceForRange(poolSources,cdh5And6, MetricInfo.SourceType.WORK_METRIC_AGGREGATE.sourcePrefix);
  }

  /**
   * See what happens when we initialize the metric manager with a set of metrics.
   */
  @Test
  public void testMetricMgrInitialization() throws Exception {
    MetricSchema currentSchema = MetricSchema.getCurrentSchema();
    Set<MetricInfo> currentMetrics = Sets.newHashSet(currentSchema.getAllMetricInfo());

    // An intersection as large as the core set means that each core metric is present, equal, in
    // the current schema.
    Set<MetricInfo> metricsFromSchemaResource =
        Sets.newHashSet(coreSchema.getAllMetricInfo());

    // Assert all the metricsFromSchemaResource are in the current schema.
    assertEquals(metricsFromSchemaResource.size(),
        Sets.intersection(currentMetrics, metricsFromSchemaResource).
            size());

    // Compute the expected set of metrics, and the metrics in the db.
    Set<MetricInfo> expectedPersistedMetrics = Sets.newHashSet();
    // Both loops resolve names against the current schema and collect the results into csdMetrics,
    // which then feeds the persisted expectation.
    Set<MetricInfo> csdMetrics = Sets.newHashSet();
    for (String metricName : expectedCsdMetrics) {
      csdMetrics.add(currentSchema.getMetricInfoByName(metricName));
    }

    Set<MetricInfo> crossEntityAggregates = Sets.newHashSet();
    for (String metricName : expectedCrossEntityAggregates) {
      csdMetrics.add(currentSchema.getMetricInfoByName(metricName));
    }

    // The persisted expectation leaves out the core metrics. Those are expected only in memory,
    // while the CSD metrics and aggregates are also expected as rows.
    expectedPersistedMetrics.addAll(csdMetrics);
    expectedPersistedMetrics.addAll(crossEntityAggregates);

    Set<MetricInfo> expectedMetrics = Sets.newHashSet();
    expectedMetrics.addAll(metricsFromSchemaResource);
    expectedMetrics.addAll(expectedPersistedMetrics);

    // Equal sizes plus an intersection of full size amount to set equality between the current and
    // expected metrics.
    assertEquals(expectedMetrics.size(), currentMetrics.size());
    assertEquals(expectedMetrics.size(),
        Sets.intersection(currentMetrics, expectedMetrics).size());
    verifyMetricsInDb(expectedPersistedMetrics);
  }

  /**
   * Asserts that the metrics stored in the database are exactly the given set, compared as
   * MetricInfo values.
   */
  private void verifyMetricsInDb(Set<MetricInfo> expectedMetrics)
      throws IOException {
    // Reads inside a read-only transaction that is rolled back. The entity manager is closed in
    // finally even if the query throws.
    CmfEntityManager cmf = new CmfEntityManager(emf);
    List<DbMetric> metrics;
    try {
      cmf.beginForRollbackAndReadonly();
      metrics = cmf.findAllMetrics();
    } finally {
      cmf.close();
    }

    Set<MetricInfo> dbMinfos = Sets.newHashSet();
    for (DbMetric metric : metrics) {
      dbMinfos.add(metric.getMetric());
    }
    // Applies the same size-plus-intersection check as above to the MetricInfo held by each
    // DbMetric row.
    assertEquals(expectedMetrics.size(), dbMinfos.size());
    assertEquals(expectedMetrics.size(),
        Sets.intersection(expectedMetrics, dbMinfos).size());

  }

  /**
   * Verify that aggregate metrics are added correctly.
   */
  @Test
  public void testAggregateMetricSources() {
    // Both the plain and the total aggregate of fd_open over datanodes are checked for cluster
    // sources.
    MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open_across_datanodes");
    ReleaseRangeMap<String> clusterSources = mInfo.getVersionedMetricSources().get(CLUSTER_ENTITY_TYPE);
    assertTrue(clusterSources.covers(Constants.SUPPORTED_CDH_RANGE));
    // Cluster sources must cover the supported CDH range but give nothing for the MGMT release.
    assertNull(clusterSources.get(CmReleases.MGMT));

    mInfo = MetricSchema.getCurrentSchema().getMetricInfoByName("total_fd_open_across_datanodes");
    clusterSources = mInfo.getVersionedMetricSources().get(CLUSTER_ENTITY_TYPE);
    assertTrue(clusterSources.covers(Constants.SUPPORTED_CDH_RANGE));
    assertNull(clusterSources.get(CmReleases.MGMT));
  }

  @Test
  public void testReinitialization() throws Exception {
    // Initializing a second time with the same core schema must leave both the metrics hash and
    // the metric set unchanged.
    String currentMetricHash = MetricSchema.getCurrentMetricsHash();
    schemaManager.initialize(coreSchema);
    Set<MetricInfo> allMetrics =
        Sets.newHashSet(MetricSchema.getCurrentSchema()
            .getAllMetricInfo());

    // Verify that the hash stays the same.
    assertEquals(currentMetricHash, MetricSchema.getCurrentMetricsHash());

    MetricSchema updatedSchema = MetricSchema.getCurrentSchema();
    Set<MetricInfo> updatedMinfo =
        Sets.newHashSet(updatedSchema.getAllMetricInfo());

    // Equal sizes and a full-size intersection show that the metric set before and after
    // reinitialization is the same.
    assertEquals(allMetrics.size(), updatedMinfo.size());
    assertEquals(updatedMinfo.size(),
        Sets.intersection(updatedMinfo, allMetrics).size());
  }

  @Test
  public void testDeprecatedMetrics() throws Exception {
    // A copy of the core metrics is edited, so coreSchema itself stays untouched for the other
    // tests.
    Set<MetricInfo> newCoreMetrics = Sets.newHashSet(coreSchema.getAllMetricInfo());

    //Get the aggregates and base metric info based on the expectedCrossEntityAggregates
    Set<MetricInfo> coreSchemaXEntityAggregates = Sets.newHashSet();
    // Keeps only aggregates whose base metric is a core metric, since only a core metric is
    // replaced below. checkState then ensures there is at least one.
    for (String aggregateName : expectedCrossEntityAggregates) {
      MetricInfo aggregate = MetricSchema.getCurrentSchema().getMetricInfoByName(aggregateName);
      Preconditions.checkNotNull(aggregate);
      if(null != coreSchema.getMetricInfoByName(aggregate.getBaseMetric())) {
        coreSchemaXEntityAggregates.add(aggregate);
      }
    }
    Preconditions.checkState(!coreSchemaXEntityAggregates.isEmpty());
    // Takes whichever aggregate the hash set yields first. Its base metric is the one that gets
    // deprecated, and every aggregate of that same base is then checked.
    MetricInfo aggregateMinfo = Iterables.getFirst(coreSchemaXEntityAggregates, null);
    MetricInfo aggregateBaseMetric =
      coreSchema.getMetricInfoByName(aggregateMinfo.getBaseMetric());
    assertNotNull(aggregateBaseMetric);

    // Create a deprecated version of the base metric and replace the original one in schema
    MetricInfo deprecatedBaseMetric =
      MetricInfo.Builder.copyMetricAndSetDeprecated(aggregateBaseMetric, true);
    // The original is removed before the copy is added, so the new schema holds one version of the
    // base metric.
    newCoreMetrics.remove(aggregateBaseMetric);
    newCoreMetrics.add(deprecatedBaseMetric);
    MetricSchema newSchema =  new MetricSchema();
    newSchema.initialize(newCoreMetrics);

    // Re-initialize by passing all core metrics
    schemaManager.initialize(newSchema);

    //Verify if aggregates are re-created and marked appropriately
    assertTrue(verifyAggregateState(aggregateBaseMetric, coreSchemaXEntityAggregates, true) > 0);

    // Set the deprecation flag to false and make sure that the aggregates are reset
    newCoreMetrics.remove(deprecatedBaseMetric);
    // Restoring the flag to false must bring the same aggregates back as active metrics with their
    // original ids, both in memory and in the database.
    deprecatedBaseMetric =
      MetricInfo.Builder.copyMetricAndSetDeprecated(aggregateBaseMetric, false);
    newCoreMetrics.add(deprecatedBaseMetric);
    newSchema =  new MetricSchema();
    newSchema.initialize(newCoreMetrics);
    schemaManager.initialize(newSchema);
    assertTrue(verifyAggregateState(aggregateBaseMetric, coreSchemaXEntityAggregates, false) > 0);
  }

  @Test
  public void testModifyMetricSource() throws Exception {
    // The copy is edited rather than coreSchema, so later tests still see the unmodified
    // await_read_time.
    Set<MetricInfo> newCoreMetrics = Sets.newHashSet(coreSchema.getAllMetricInfo());

    assertFalse(expectedCrossEntityAggregates.isEmpty());
    // Choose a metric with a single source type so that we can modify it below
    MetricInfo diskAwaitTime =
        coreSchema.getMetricInfoByName("await_read_time");
    // The disk aggregate of await_read_time is captured before the change, so its deprecation can
    // be checked afterwards.
    MetricInfo oldDiskAwaitTimeAggregates = MetricSchema.getCurrentSchema().
        getAggregationTargetMetric(diskAwaitTime,MonitoringTypes.DISK_ENTITY_TYPE);
    // Move the metric source from disk to datanode and replace the original one in schema
    MetricInfo.Builder diskAwaitTimeBuilder = new MetricInfo.Builder(diskAwaitTime);
    // The DISK source is replaced by a DATANODE source limited to the CDH6 service range, under a
    // new source name.
    diskAwaitTimeBuilder.removeMetricSource(MonitoringTypes.DISK_ENTITY_TYPE);
    diskAwaitTimeBuilder.addMetricSource(TimeSeriesEntityType.fromString("DATANODE"), Constants.SERVICE_CDH6_VERSION_RANGE, "test_modified_metrics");
    MetricInfo modifiedDiskAwaitTime = diskAwaitTimeBuilder.build();
    newCoreMetrics.remove(diskAwaitTime);
    newCoreMetrics.add(modifiedDiskAwaitTime);
    MetricSchema newSchema =  new MetricSchema();
    newSchema.initialize(newCoreMetrics);

    // Re-initialize by passing all core metrics
    schemaManager.initialize(newSchema);

    // The lookup still uses the original metric object. The new aggregate is expected to be
    // datanode-based, and the old disk aggregate to be listed as deprecated.
    MetricInfo newDiskAwaitTimeAggregates = MetricSchema.getCurrentSchema().
        getAggregationTargetMetric(diskAwaitTime,MonitoringTypes.DATANODE_ENTITY_TYPE);
    assertTrue(newDiskAwaitTimeAggregates.getName(), newDiskAwaitTimeAggregates.getName().contains("datanode"));
    assertTrue(newDiskAwaitTimeAggregates.getName(), newDiskAwaitTimeAggregates.getBaseSource().equals("datanode"));

    assertTrue(oldDiskAwaitTimeAggregates.getName(), MetricSchema.getCurrentSchema().getDeprecatedMetricNames().contains(oldDiskAwaitTimeAggregates.getName()));
  }

  @Test
  public void testModifyTestValue() throws Exception {
    Set<MetricInfo> newCoreMetrics = Sets.newHashSet(coreSchema.getAllMetricInfo());

    // Bump the test value of bytes_written and replace the original one in schema
    MetricInfo bytesWritten =
      coreSchema.getMetricInfoByName("bytes_written");
    assertNotNull(bytesWritten);
    MetricInfo.Builder bytesWrittenBuilder = new MetricInfo.Builder(bytesWritten);
    // The test value rises by one, for example 10 becomes 11. After reinitialization the datanode
    // aggregate is expected to carry 11.
    bytesWrittenBuilder.setTestValue(bytesWritten.getTestValue().longValue() + 1);
    MetricInfo modifiedBytesWritten = bytesWrittenBuilder.build();
    newCoreMetrics.remove(bytesWritten);
    newCoreMetrics.add(modifiedBytesWritten);
    MetricSchema newSchema =  new MetricSchema();
    newSchema.initialize(newCoreMetrics);

    // Re-initialize by passing all core metrics
    schemaManager.initialize(newSchema);

    MetricInfo newBytesWrittenAggregates = MetricSchema.getCurrentSchema().
      getAggregationTargetMetric(bytesWritten, MonitoringTypes.DATANODE_ENTITY_TYPE);
    assertEquals(newBytesWrittenAggregates.getName(), bytesWritten.getTestValue().longValue() + 1,
        newBytesWrittenAggregates.getTestValue().longValue());
  }

  /**
   * Counts the aggregates built on the given base metric. For each one it checks that the
   * aggregate sits in the deprecated or active part of the current schema as requested, keeps the
   * id it had before, and has the same deprecation flag in the database. Callers assert a count
   * above zero, so a check that matched nothing fails.
   */
  private int verifyAggregateState(MetricInfo aggregateBaseMetric, Set<MetricInfo> aggregates,
              boolean isDeprecated) {
    MetricSchema currentSchema = MetricSchema.getCurrentSchema();
    int aggregatesFound = 0;
    for (MetricInfo aggregate : aggregates) {
      if (aggregate.getBaseMetric().equals(aggregateBaseMetric.getName())) {
        if (isDeprecated) {
          assertTrue(currentSchema.getDeprecatedMetricNames().contains(aggregate.getName()));
          int aggregateId = currentSchema.getDeprecatedMetricByName(aggregate.getName()).getId();
          Assert.assertEquals(aggregate.getName(), aggregate.getId(), aggregateId);

        } else {
          assertNotNull(currentSchema.getMetricInfoByName(aggregate.getName()));
          int aggregateId = currentSchema.getMetricInfoByName(aggregate.getName()).getId();
          Assert.assertEquals(aggregate.getName(), aggregate.getId(), aggregateId);
        }

        verifyAggregateStateInDb(aggregate.getId(), isDeprecated);
        aggregatesFound++;
      }
    }
    return aggregatesFound;
  }

  /**
   * Looks up the row by metric id inside a rolled-back, read-only transaction and compares its
   * stored deprecation flag with the expected one.
   */
  private void verifyAggregateStateInDb(int metricId, boolean isDeprecated) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbMetric dbMetric = cmfEM.getMetricDao().findMetricByMetricId(metricId);
      MetricInfo metric = dbMetric.getMetric();
      assertEquals("Metric " + metricId + " is not in expected deprecation state",
          isDeprecated, metric.getDeprecated());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Test that cross-entity aggregates configured via metric filter are
   * created/deleted correctly.
   */
  @Test
  public void testCrossEntityAggregateMetricFilter() throws Exception {
    // Ensure that the aggregates exist with the default config
    MetricSchema currentSchema = MetricSchema.getCurrentSchema();
    // With the default filters, all four fd_open aggregates over datanodes and namenodes apply to
    // racks.
    assertTrue(
        currentSchema.getMetricInfoByName("fd_open_across_datanodes")
            .isApplicableToAnyVersionOfEntity(
                MonitoringTypes.RACK_ENTITY_TYPE));
    assertTrue(
        currentSchema.getMetricInfoByName("total_fd_open_across_datanodes")
            .isApplicableToAnyVersionOfEntity(
                MonitoringTypes.RACK_ENTITY_TYPE));
    assertTrue(
        currentSchema.getMetricInfoByName("fd_open_across_namenodes")
            .isApplicableToAnyVersionOfEntity(
                MonitoringTypes.RACK_ENTITY_TYPE));
    assertTrue(
        currentSchema.getMetricInfoByName("total_fd_open_across_namenodes")
            .isApplicableToAnyVersionOfEntity(
                MonitoringTypes.RACK_ENTITY_TYPE));

    // Set the config override filters to filter out the
    // "fd_open_across_namenodes" from rack aggregates.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // The override is read from a test resource file on the classpath. Read failures are
        // rethrown unchecked, because run declares no checked exceptions.
        URL url = getClass().getResource(
            "/com/wellerix/cmon/test-cross-entity-filters.json");
        File fixture = new File(url.getFile());
        String json = null;
        try {
          json = CharStreams.toString(
              new InputStreamReader(new FileInputStream(fixture)));
        } catch (Exception e) {
          throw Throwables.propagate(e);
        }
        // Stores the fixture JSON as the value of the cross-entity filter parameter in the SCM
        // config container. The remaining arguments are passed as null.
        om.setConfig(em, ScmParams.CROSS_ENTITY_AGGREGATE_FILTERS,
            json, null, null,
            null,
            em.getScmConfigProvider().getConfigContainer(),null);
      }
    });

    // Reinitializing with the unchanged core schema isolates the effect of the filter change.
    schemaManager
        .initialize(coreSchema); /* Reinitialize with filter change */

    // Check that the correct aggregate exists to match the config
    currentSchema = MetricSchema.getCurrentSchema();
    assertTrue(
        currentSchema.getMetricInfoByName("fd_open_across_datanodes")
            .isApplicableToAnyVersionOfEntity(
                MonitoringTypes.RACK_ENTITY_TYPE));
    assertTrue(
        currentSchema.getMetricInfoByName("total_fd_open_across_datanodes")
            .isApplicableToAnyVersionOfEntity(
                MonitoringTypes.RACK_ENTITY_TYPE));
    // Only fd_open_across_namenodes loses rack applicability. The metric itself still exists, and
    // its total counterpart keeps rack.
    assertFalse(
        currentSchema.getMetricInfoByName("fd_open_across_namenodes")
            .isApplicableToAnyVersionOfEntity(
                MonitoringTypes.RACK_ENTITY_TYPE));
    assertTrue(
        currentSchema.getMetricInfoByName("total_fd_open_across_namenodes")
            .isApplicableToAnyVersionOfEntity(
                MonitoringTypes.RACK_ENTITY_TYPE));
  }
}
