/*
 * Runs every test twice through JUnit's Parameterized runner: once with the MAJOR version mapper
 * and once with RANGES. Each mapper is paired with the label strings it is expected to produce for
 * two release ranges. Each test builds a MetricMapsContainerFactory from the mapper and creates a
 * container for one entity name, for a MetricInfo predicate, or for everything. It then checks the
 * container's counts and values maps, whose inner keys are those labels. The metric schema is
 * global state: it is swapped for the test schema once before the class and put back once after
 * it.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * MetricsMapsContainer test maps
 */
@RunWith(value = Parameterized.class)
public class MetricsMapsContainerTest {
  private static MetricSchema initialMetricSchema;
  private final MetricMapsContainerFactory.MetricVersionsMapper mapper;
  private final String cdh5;
  private final String enterprise;

  public MetricsMapsContainerTest(
      MetricMapsContainerFactory.MetricVersionsMapper mapper,
      ImmutableMap<Range<Release>, String> prettyStrings) {
    this.mapper = mapper;
    // The labels are looked up once here, and the tests use them as keys into the container maps.
    // An entry missing from the parameter map would leave the field null.
    this.cdh5 = prettyStrings.get(Constants.SERVICE_CDH5_VERSION_RANGE);
    this.enterprise = prettyStrings.get(Constants.SERVICE_VERSION_ENTERPRISE);
  }

  @BeforeClass
  public static void loadTestMetricSchema() throws IOException, NoSuchAlgorithmException {
    // Captured before the test schema replaces it, so restoreMetricSchema can put it back.
    initialMetricSchema = MetricSchema.getCurrentSchema();
    MetricSchema.initializeSchemaForTests();
  }

  @AfterClass
  public static void restoreMetricSchema() throws IOException, NoSuchAlgorithmException {
    MetricSchema.updateSchema(initialMetricSchema);
  }

  /**
   * The tests are parameterized with the mapping structures
   * @return the parameters
   */
  @Parameterized.Parameters
  public static Collection<Object[]> params() {
    // Labels the MAJOR mapper is expected to give the two ranges: plain names.
    ImmutableMap<Range<Release>, String> legacyStrings = ImmutableMap.of(
        Constants.SERVICE_CDH5_VERSION_RANGE, "cdh5",
        Constants.SERVICE_VERSION_ENTERPRISE, "enterprise");
    // Labels the RANGES mapper is expected to give: each range written out in interval notation,
    // with a closed lower bound and either an open or a closed upper bound.
    ImmutableMap<Range<Release>, String> rangesStrings = ImmutableMap.of(
        Constants.SERVICE_CDH5_VERSION_RANGE, "[CDH 5.0.0..CDH 6.0.0)",
        Constants.SERVICE_VERSION_ENTERPRISE, "[CM -1.0.0..CM -1.0.0]");
    // Each row becomes one constructor call, so two rows mean every test runs twice.
    Object[][] allParams = new Object[][] {
        {MetricMapsContainerFactory.MAJOR, legacyStrings},
        {MetricMapsContainerFactory.RANGES, rangesStrings}};

    return Arrays.asList(allParams);
  }

  /**
   * Check that a single Entity's data is filtered properly
   */
  @Test
  public void testFilteringByEntityName() {
    MetricMapsContainerFactory containerFactory = new MetricMapsContainerFactory(mapper);
    MetricMapsContainer<Map<String, Map<String, MetricMapsContainer.Metric>>, Map<String, Integer>> metrics =
        containerFactory.create("DataNode");
    Assert.assertNotNull(metrics);
    // For a single entity the counts map is keyed by version label only. A positive count under
    // the cdh5 label shows DataNode has metrics in that range.
    Assert.assertTrue(metrics.getCounts().get(cdh5) > 0);
  }

  /**
   * Check that filtering by a Predicate works properly
   */
  @Test
  public void testFilteringByPredicate() {
    MetricMapsContainerFactory containerFactory = new MetricMapsContainerFactory(mapper);
    MetricMapsContainer<Map<String, Map<String, Map<String, MetricMapsContainer.Metric>>>,
        Map<String, Map<String, Integer>>> entityMetrics =
        containerFactory.create(new Predicate<MetricInfo>() {
          @Override
          public boolean apply(MetricInfo metric) {
            // Keeps only metrics named activity_name, so only entities that define that metric can
            // appear in the result.
            return metric.getName().equals("activity_name");
          }
        });
    Assert.assertNotNull(entityMetrics);
    // With a predicate the counts are nested: entity name first, then version label. Exactly one
    // entity, Activity, is expected to match, with one metric counted under the cdh5 label.
    Assert.assertEquals(1, entityMetrics.getCounts().keySet().size());
    Assert.assertNotNull(entityMetrics.getCounts().get("Activity"));
    Map<String, Integer> counts = entityMetrics.getCounts().get("Activity");
    Assert.assertEquals(1, counts.get(cdh5).longValue());

    // check another entity is empty
    Assert.assertNull(entityMetrics.getCounts().get("DataNode"));
  }

  /**
   * Check that the mapping has reasonable values for all fields
   */
  @Test
  public void testAllMetrics() {
    MetricMapsContainerFactory containerFactory = new MetricMapsContainerFactory(mapper);
    MetricMapsContainer<Map<String, Map<String, Map<String, MetricMapsContainer.Metric>>>,
        Map<String, Map<String, Integer>>> entityMetrics =
        containerFactory.create();
    Assert.assertNotNull(entityMetrics);
    Assert.assertTrue(entityMetrics.getCounts().size() > 0);
    Assert.assertTrue(entityMetrics.getValues().size() > 0);
    // The counts and values maps are expected to hold the same number of entity keys.
    Assert.assertEquals(entityMetrics.getCounts().size(), entityMetrics.getValues().size());

    Map<String, Map<String, MetricMapsContainer.Metric>> clusterMetrics =
        entityMetrics.getValues().get("Cluster");
    Assert.assertNotNull(clusterMetrics);
    Assert.assertNotNull(clusterMetrics.get(cdh5));
    Assert.assertNotNull(clusterMetrics.get(enterprise));
    // These are lower bounds only, so adding metrics to the test schema keeps them passing, while
    // a range that lost most of its metrics would fail.
    Assert.assertTrue(clusterMetrics.get(cdh5).size() > 500);
    Assert.assertTrue(clusterMetrics.get(enterprise).size() > 100);

    Map<String, Map<String, MetricMapsContainer.Metric>> hostMetrics =
        entityMetrics.getValues().get("Host");
    MetricMapsContainer.Metric diskAggregate =
        hostMetrics.get(enterprise).get("total_read_bytes_rate_across_disks");
    Assert.assertNotNull(diskAggregate);

    // Display name, units and description are compared with the exact text the test schema holds
    // for this aggregate.
    Assert.assertEquals("Total Disk Bytes Read Across Disks", diskAggregate.getName());
    Assert.assertEquals("bytes per second", diskAggregate.getUnits());
    Assert.assertEquals("The sum of the Disk Bytes Read metric computed across all this entity's " +
        "descendant Disk entities.", diskAggregate.getDescription());

    // verify entity RHS is correct for descendants
    MetricMapsContainer.Metric diskMetric =
        entityMetrics.getValues().get("Disk").get(enterprise).get("read_bytes_rate");
    Assert.assertNotNull(diskMetric);
    // The Disk metric read_bytes_rate in the enterprise map is expected to list exactly three
    // parents.
    Assert.assertEquals(3, diskMetric.getParents().size());
  }

  /**
   * Check that filtering the aggregates works.  Include all metrics
   * where isCrossEntityAggregate() is false
   */
  @Test
  public void testFilteringAggregates() {
    MetricMapsContainerFactory containerFactory = new MetricMapsContainerFactory(mapper);
    MetricMapsContainer<Map<String, Map<String, Map<String, MetricMapsContainer.Metric>>>,
        Map<String, Map<String, Integer>>> entityMetrics =
        containerFactory.create(new Predicate<MetricInfo>() {
          @Override
          public boolean apply(MetricInfo metric) {
            // Drops every metric whose isCrossEntityAggregate() is true, so the two aggregates
            // looked up below must come back null.
            return !metric.isCrossEntityAggregate();
          }
        });
    Assert.assertNotNull(entityMetrics);
    Map<String, Map<String, MetricMapsContainer.Metric>> clusterMetrics =
        entityMetrics.getValues().get("Cluster");

    // sample check to ensure aggregate was filtered
    MetricMapsContainer.Metric flushRegionMetric =
        clusterMetrics.get(cdh5).get("flush_region_rate_across_regionservers");
    // Null here means the predicate removed the aggregate; the cdh5 map itself must still exist,
    // or the get call would throw.
    Assert.assertNull(flushRegionMetric);

    // same as above for Host
    Map<String, Map<String, MetricMapsContainer.Metric>> hostMetrics =
        entityMetrics.getValues().get("Host");
    MetricMapsContainer.Metric diskAggregate =
        hostMetrics.get(enterprise).get("total_read_bytes_rate_across_disks");
    Assert.assertNull(diskAggregate);
  }

  /**
   * Check that fetching a non-existent entity returns null
   */
  @Test
  public void testBogusEntity() {
    MetricMapsContainerFactory containerFactory = new MetricMapsContainerFactory(mapper);
    // The two-argument create, given an unknown entity name and a null second argument, is
    // expected to return null rather than an empty container.
    Assert.assertNull(containerFactory.create("BogusEntity", null));
  }
}
