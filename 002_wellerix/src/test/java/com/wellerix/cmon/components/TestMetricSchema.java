/*
 * Builds the current metric schema once and runs naming and consistency checks over every
 * MetricInfo in it. Class setup has the monitoring type initializer process the echo CSD bundle
 * with no MDLs and saves that schema. It then initializes a MetricSchemaManager and keeps the
 * schema it leaves as the static currentSchema read by every test. Class teardown shuts the
 * manager down, removes the non-built-in types and restores the saved schema. The checks cover
 * cluster aggregates, survival of metrics listed in a CM5 fixture, rate and counter naming rules,
 * weighting metrics, YARN pool cumulative pairs and histogram suffixes.
 */
package com.wellerix.cmon.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.descriptors.CsdBasedMonitoringTypeInitializer;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.YammerMetricExtractor;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.components.CsdLocalRepository;
import com.wellerix.csd.components.MdlRegistry;
import com.wellerix.csd.tools.codahale.CodahaleMetricTypes;
import com.wellerix.csd.validation.monitoring.MonitoringConventions;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.Translator;
import com.wellerix.server.cmf.BaseTest;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestMetricSchema extends BaseTest {
  private static MetricSchema currentSchema;
  private static MetricSchema initialSchema;
  private static MetricSchemaManager schemaManager;

  @BeforeClass
  public static void beforeClass() throws Exception {
    CsdBundle echoBundle = CsdTestUtils.getEchoServiceBundle();

    // Have the local repository mock return the echo CSD bundle, so that the
    // monitoring type initializer processes it and initializes the monitoring metadata
    CsdLocalRepository csdLocalRepository = mock(CsdLocalRepository.class);
    // Only the local repository is mocked here; the manager below gets csdRegistry, emf,
    // compatibilityFactory and metricSchemaGeneration as static fields inherited from BaseTest.
    when(csdLocalRepository.getAvailableBundles()).thenReturn(ImmutableList.of(echoBundle));

    MdlRegistry mdlRegistry = new MdlRegistry();
    mdlRegistry.initialize(MdlRegistry.NO_MDLS);

    MonitoringTypesInitializer initializer =
        new MonitoringTypesInitializer(csdLocalRepository, mdlRegistry);
    initializer.initializeMonitoringTypes();
    // Captured before the manager initializes, so class teardown restores the schema as it stood
    // before the manager changed it.
    initialSchema = MetricSchema.getCurrentSchema();

    schemaManager =
        new MetricSchemaManager(emf, csdRegistry, mdlRegistry, compatibilityFactory,
            metricSchemaGeneration);
    schemaManager.initialize();
    // Snapshot shared by all tests; none of them changes it.
    currentSchema = MetricSchema.getCurrentSchema();
  }

  @AfterClass
  public static void afterClass() throws Exception {
    schemaManager.shutdown();
    CsdBasedMonitoringTypeInitializer.removeNonBuiltInTypes();
    MetricSchema.updateSchema(initialSchema);
  }

  @Test
  public void testAggregateMetricSources() {
    // Cluster-level sources of a cross-datanode aggregate must cover the whole supported CDH range
    // yet have no entry for the MGMT release; the total_ variant is held to the same rule.
    MetricInfo mInfo = currentSchema.getMetricInfoByName("fd_open_across_datanodes");
    ReleaseRangeMap<String> clusterSources = mInfo.getVersionedMetricSources()
        .get(MonitoringTypes.CLUSTER_ENTITY_TYPE);
    assertTrue(clusterSources.covers(Constants.SUPPORTED_CDH_RANGE));
    assertNull(clusterSources.get(CmReleases.MGMT));

    mInfo = currentSchema.getMetricInfoByName("total_fd_open_across_datanodes");
    clusterSources = mInfo.getVersionedMetricSources()
        .get(MonitoringTypes.CLUSTER_ENTITY_TYPE);
    assertTrue(clusterSources.covers(Constants.SUPPORTED_CDH_RANGE));
    assertNull(clusterSources.get(CmReleases.MGMT));
  }

  @Test
  public void testNoMetricsFromPreviousVersions() throws Exception {
    testThatMetricsHaveNotBeenDeletedFromCm5();
  }

  private void testThatMetricsHaveNotBeenDeletedFromCm5() throws Exception {
    // Test that the CM5 json contains only metrics that are still in the current schema
    URL url = getClass().getResource("/com/wellerix/cmon/cm5compat/cm5-schema.json");
    File fixture = new File(url.getFile());
    String json =
        CharStreams.toString(new InputStreamReader(new FileInputStream(fixture)));
    Map<String, Map<String, List<String>>> previousVersionMetrics = (Map) JsonUtil2
        .valueFromString(
            new TypeReference<Map<String, Map<String, List<String>>>>() {
            }, json);

    // Aliases of all current metrics; a fixture name found here or among deprecated aliases passes
    // without any entity check.
    Set<String> aliases = Sets.newHashSet();
    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      aliases.addAll(metric.getAliases());
    }

    // Failures are collected rather than asserted one by one, so the final message lists every
    // removed metric.
    boolean failed = false;
    StringBuilder sb = new StringBuilder();
    for (String entity : previousVersionMetrics.keySet()) {
      for (String version : previousVersionMetrics.get(entity).keySet()) {
        Set<String> versionMetrics = Sets.newHashSet();
        // Turns the fixture's version string into the release range used by the applicability
        // check below.
        Range<Release> releaseRange = CdhVersionUtils.RELEASE_VERSION_STRING_EQUIVALENT
            .get(version);

        for (String metricOrAlias : previousVersionMetrics.get(entity).get(version)) {
          if (aliases.contains(metricOrAlias) ||
              currentSchema.getDeprecatedMetricAliases().contains(metricOrAlias)) {
            continue;
          }

          boolean verified = false;

          // Generic role and service metrics are accepted when they apply to every
          // role or service type respectively
          if (MonitoringTypes.ROLE_ENTITY_TYPE.toString().equals(entity)) {
            verified = verifyGenericMetric(currentSchema, metricOrAlias,
                TimeSeriesEntityType.getRoleTypes());
          } else if (MonitoringTypes.SERVICE_ENTITY_TYPE.toString().equals(entity)) {
            verified = verifyGenericMetric(currentSchema, metricOrAlias,
                TimeSeriesEntityType.getServiceTypes());
          }
          if (verified) {
            continue;
          }

          // Otherwise the name must resolve to a metric applicable to this entity type within the
          // version's release range.
          MetricInfo minfo = currentSchema.getMetricInfoByName(metricOrAlias);
          TimeSeriesEntityType entityType = TimeSeriesEntityType.fromString(entity);
          if (minfo == null || !minfo.isApplicableToEntity(entityType, releaseRange)) {
            sb.append("Metric or alias ").append(metricOrAlias)
                .append(" for entity ")
                .append(entity).append(" is not in current schema\n");
            failed = true;
          }
        }
      }
    }
    assertFalse("Removed metrics:\n" + sb.toString(),
        failed);
  }

  /**
   * Returns false for an unknown name, and true only when the metric applies to at least one
   * version of each given type; an empty iterable of types yields true.
   */
  private boolean verifyGenericMetric(MetricSchema currentSchema,
      String metricOrAlias,
      Iterable<TimeSeriesEntityType> types) {
    MetricInfo mInfo = currentSchema.getMetricInfoByName(metricOrAlias);
    if (null == mInfo) {
      return false;
    }

    for (TimeSeriesEntityType type : types) {
      if (!mInfo.isApplicableToAnyVersionOfEntity(type)) {
        return false;
      }
    }
    return true;
  }

  @Test
  public void testRateMetricUnits() {
    // Asks MonitoringConventions whether the name and denominator pair is valid for a metric with
    // a rate ending, and fails on the first metric that is not.
    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      if (!MonitoringConventions.isValidDenominatorForMetricWithRateEnding(
          metric.getName(), metric.getDenominator())) {
        fail(metric.getName() + " should have a denominator");
      }
    }
  }

  /**
   * Checks that all metric names, and the read names of counter metrics, have a valid format.
   */
  @Test
  public void testMetricNameFormatIsValid() {
    // Both lists are filled before asserting, so one failure reports every bad name; counter
    // metrics are also checked by the name used on the user-facing read path.
    List<String> invalidMetrics = Lists.newArrayList();
    List<String> invalidUserMetrics = Lists.newArrayList();
    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      if (!MonitoringConventions.isValidMetricNameFormat(metric.getName())) {
        invalidMetrics.add(metric.getName());
      }
      // Also check counter metric rates
      if (metric.isCounter() && !MonitoringConventions
          .isValidMetricNameFormat(metric.getNameForUserFacingReadPath())) {
        invalidUserMetrics.add(metric.getNameForUserFacingReadPath());
      }
    }
    assertTrue(invalidMetrics.toString(), invalidMetrics.isEmpty());
    assertTrue(invalidUserMetrics.toString(), invalidUserMetrics.isEmpty());
  }

  @Test
  public void testForUnweightedMetrics() {
    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      // Names ending in _avg_time, _avg_size or _mean must name a weighting metric.
      if (metric.getName().endsWith(
          "_avg_time") || metric.getName().endsWith("_avg_size") || metric.getName()
          .endsWith("_mean")) {
        assertNotNull(metric.getName() + " should have a weighting metric",
            metric.getWeightingMetricName());
      }

      // Check that the weighting metric for all metrics exists
      if (metric.getWeightingMetricName() != null) {
        // Any weighting metric a metric names, whatever its suffix, must itself be in the schema.
        assertNotNull(metric.getWeightingMetricName() + " is not in the schema",
            currentSchema.getMetricInfoByName(metric.getWeightingMetricName()));
      }
    }
  }

  @Test
  public void testThatCounterMetricsDoNotHaveDenominators() {
    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      // Counters must pass the MonitoringConventions denominator check for counters.
      if (metric.isCounter()) {
        assertTrue(metric.getName()
                + " should not have a denominator since it is a counter",
            MonitoringConventions.isValidDenominatorForCounterMetric(metric
                .getDenominator()));
      }
    }
  }

  @Test
  public void testCounterRateNameCollisions() {
    // Maps each read name to the first metric that used it, to detect two metrics sharing a read
    // name.
    Map<String, String> readName2Name = Maps.newHashMap();
    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      String name = metric.getName();
      String readName = metric.getNameForUserFacingReadPath();
      // If the counter metric and its rate are not found by the same name
      if (!name.equals(readName)) {
        // When a metric's read name differs from its name, no metric may be registered under that
        // read name; for example, if metric a reads as b, looking up b must return null.
        assertNull(name + " is a metric with a read name " + readName +
                " that collides with an existing metric",
            currentSchema.getMetricInfoByName(readName));
      }
      // And no two metrics have the same read name
      assertFalse(name + " is a metric with a read name " + readName +
              " that collides with an existing metric " + readName2Name.get(readName),
          readName2Name.containsKey(readName));
      readName2Name.put(readName, name);
    }
  }

  @Test
  public void testForNonCounterMetricsEndingInCount() {
    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      // Fails for any non-counter whose user-facing read name ends in count.
      assertFalse(metric.getName() + " ends with _count but is not a counter.",
          metric.getNameForUserFacingReadPath().endsWith("count") && !metric.isCounter());
    }
  }

  @Test
  public void testForNonCounterMetricsEndingInNumOps() {
    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      assertFalse(metric.getName() + " ends with _num_ops but is not a counter.",
          metric.getNameForUserFacingReadPath()
              .endsWith("_num_ops") && !metric.isCounter());
    }
  }

  @Test
  public void testForMetricsEndingInCountRate() {
    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      // This suffix is forbidden on every read name, counter or not; the next test applies the
      // same rule to num_ops_rate.
      assertFalse(
          metric.getNameForUserFacingReadPath() + " ends with _count_rate",
          metric.getNameForUserFacingReadPath().endsWith("count_rate"));
    }
  }

  @Test
  public void testForMetricsEndingInNumOpsRate() {
    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      assertFalse(
          metric.getNameForUserFacingReadPath() + " ends with _num_ops_rate",
          metric.getNameForUserFacingReadPath().endsWith("num_ops_rate"));
    }
  }

  @Test
  public void testForRatesContainingTheWordTotal() {
    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      // A read name containing both _rate and total is allowed only for a metric that has a base
      // metric.
      assertFalse(
          metric.getNameForUserFacingReadPath() + " contains both _rate and total.",
          (metric.getNameForUserFacingReadPath().contains("_rate") &&
              metric.getNameForUserFacingReadPath().contains("total"))
              && metric.getBaseMetric() == null);
    }
  }

  @Test
  public void testNoTotalTotalMetrics() {
    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      assertFalse(metric.getNameForUserFacingReadPath() + " contains total_total",
          metric.getNameForUserFacingReadPath().startsWith("total_total"));
      // The translated display name is checked as well, since the doubled word can appear there
      // even when the read name does not start with total_total.
      String displayName = Translator.t(metric.getNameI18NDetails());
      assertFalse(displayName + " contains Total Total",
          displayName.contains("Total Total"));
    }
  }

  @Test
  public void testCumulativeYarnPoolMetrics() {
    Set<String> cumulativeMetricsToAggregate = Sets.newHashSet();
    Set<String> missingMatchingNonCumulativeMetric = Sets.newHashSet();

    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      // Only metrics applicable to YARN pools in all versions are considered.
      if (!metric.getApplicableEntitiesForAllVersions()
          .contains(MonitoringTypes.YARN_POOL_ENTITY_TYPE)) {
        continue;
      }

      // All YARN pool metrics ending with _cumulative must be marked no aggregation,
      // and each of them must have a non-cumulative counterpart in the schema.
      final String CUMULATIVE_SUFFIX = "_cumulative";
      final String metricName = metric.getName();
      if (metricName.endsWith(CUMULATIVE_SUFFIX)) {
        // Strips the 11-character suffix; for example foo_cumulative becomes foo, which must then
        // exist as a metric.
        String nonCumulativeName = metricName.substring(0, metricName.length() - CUMULATIVE_SUFFIX.length());
        // A cumulative pool metric not marked to skip cross-entity aggregation is recorded as a
        // failure.
        if (!metric.skipCrossEntityAggregationMetricsGeneration()) {
          cumulativeMetricsToAggregate.add(metric.getName());
        }
        MetricInfo matchingNonCumulative = currentSchema.getMetricInfoByName(nonCumulativeName);
        if (matchingNonCumulative == null) {
          missingMatchingNonCumulativeMetric.add(nonCumulativeName);
        }
      }
    }

    // Both sets are filled over the whole schema first, so each message lists every offending
    // name.
    assertTrue(
        "Cumulative metrics for YARN pools shouldn't be aggregated because they will " +
        "double count metrics. Mark these metrics" + "\"no_aggregation\" in the metric schema: "
            + Joiner.on(",").join(cumulativeMetricsToAggregate),
        cumulativeMetricsToAggregate.isEmpty());

    assertTrue("Each YARN_POOL _cumulative metric should have a corresponding " +
        "non-cumulative metric. Add the following metrics: "
            + Joiner.on(",").join(missingMatchingNonCumulativeMetric),
        missingMatchingNonCumulativeMetric.isEmpty());
  }

  @Test
  public void testHistogramMetricValidInSchema() {
    Set<String> histogramMetricBaseNames = Sets.newHashSet();
    for (MetricInfo metric : currentSchema.getAllMetricInfo()) {
      if (metric.isHistogramMetric()) {
        // Splits the histogram metric name to get its base name; a null result fails the test.
        YammerMetricExtractor.HistogramMetric metricNameAndType =
            YammerMetricExtractor.extractMetricNameAndType(metric.getName());
        assertNotNull(metricNameAndType);
        histogramMetricBaseNames.add(metricNameAndType.baseName);
      }
    }

    // now verify that the expected suffixes are all in the metric schema
    for (String baseName : histogramMetricBaseNames) {
      for (CodahaleMetricTypes.HistogramMetricType type : CodahaleMetricTypes.HistogramMetricType.values()) {
        // Every base name must be present with each HistogramMetricType suffix appended.
        String metricName = baseName + type.suffix();
        MetricInfo metricInfo = currentSchema.getMetricInfoByName(metricName);
        assertNotNull(metricInfo);
      }
    }

    // Do an additional test to verify the extraction of the histogram metric values
    int expectedTypes =
        CodahaleMetricTypes.HistogramMetricType.values().length;
    String testHistogramName = "testHistogram";
    for (String baseName : histogramMetricBaseNames) {
      // first create the histogram metric
      Histogram histogram = Metrics.newHistogram(TestMetricSchemaManager.class, testHistogramName);
      Map<MetricInfo, Double> details = YammerMetricExtractor.extractHistogramDetails(baseName, histogram);
      assertNotNull(details);
      assertTrue(details.size() == expectedTypes);
      Metrics.defaultRegistry().removeMetric(TestMetricSchemaManager.class, testHistogramName);
    }
  }
}
