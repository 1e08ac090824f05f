/*
 * Tests the cross-entity aggregate filters in two ways: the default filter JSON is parsed and its
 * blacklist and whitelist are probed, and hand-built Filter objects are checked against each
 * pattern form. Type patterns take the shape SOURCE::TARGET::AGGREGATE and stream patterns
 * SOURCE::TARGET::metric::AGGREGATE. The source slot may hold a concrete entity type or an ALL,
 * ROLE or SERVICE wildcard.
 */
package com.wellerix.cmon;

import static com.wellerix.cmon.MonitoringTypes.DATANODE_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.DISK_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HDFS_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.RACK_ENTITY_TYPE;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmon.CrossEntityAggregateMetricFilter.Type;
import com.wellerix.cmon.JsonCrossEntityAggregateMetricFilters.Filter;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class JsonCrossEntityAggregateMetricFiltersTest {

  @BeforeClass
  public static void beforeClassJsonCrossEntityAggregateMetricFiltersTest() {
    //trigger the class-loader to initialize these classes.
    MonitoringTypes.touch();
  }

  @Test
  public void testDefault() {
    // parse the default filters
    JsonCrossEntityAggregateMetricFilters filters
            = JsonCrossEntityAggregateMetricFilters.fromJson(ScmParams.CROSS_ENTITY_AGGREGATE_FILTERS.getDefaultValueNoVersion());

    // mocked entity types
    TimeSeriesEntityType replicaType = mock(TimeSeriesEntityType.class);
    // Only toString is stubbed on these mocks, and other calls on them return Mockito defaults, so
    // the expected results below rest on the type names alone.
    when(replicaType.toString()).thenReturn("KUDU_REPLICA");
    TimeSeriesEntityType tabletType = mock(TimeSeriesEntityType.class);
    when(tabletType.toString()).thenReturn("KUDU_TABLET");

    // mocked metric
    MetricInfo metric = mock(MetricInfo.class);
    when(metric.getNameForUserFacingReadPath()).thenReturn("whatever");

    // check the blacklist
    assertTrue(filters.getBlacklist().matches(replicaType, tabletType, metric, Type.STATISTICAL));
    // The default blacklist excludes the KUDU_REPLICA to KUDU_TABLET pair for STATISTICAL
    // aggregates only, not for TOTAL ones.
    assertFalse(filters.getBlacklist().matches(replicaType, tabletType, metric, Type.TOTAL));

    // check the whitelist
    assertFalse(filters.getWhitelist().matches(replicaType, tabletType, metric, Type.STATISTICAL));
    // The default whitelist matches this pair for neither aggregate type.
    assertFalse(filters.getWhitelist().matches(replicaType, tabletType, metric, Type.TOTAL));
  }

  @Test
  public void testFilter() {
    // A real schema metric is used because the stream patterns below name it as blocks_read_rate,
    // so the filter must derive that name from BLOCKS_READ.
    MetricInfo metric = MetricSchema.getCurrentSchema()
        .getMetricInfo(MetricEnum.BLOCKS_READ);

    // totally empty
    Set<String> types = ImmutableSet.of();
    Set<String> streams = ImmutableSet.of();
    // With both pattern sets empty, the filter is expected to reject this stream.
    Filter filter = new Filter(types, streams);
    boolean matches = filter.matches(DISK_ENTITY_TYPE, RACK_ENTITY_TYPE,
        metric, Type.TOTAL);
    assertFalse(matches);

    // try just the type
    types = ImmutableSet.of("DISK::RACK::TOTAL");
    streams = ImmutableSet.of();
    // A type pattern covers every metric for one source, target and aggregate type: here DISK to
    // RACK with TOTAL.
    filter = new Filter(types, streams);
    matches = filter.matches(DISK_ENTITY_TYPE, RACK_ENTITY_TYPE,
        metric, Type.TOTAL);
    assertTrue(matches);

    // try just a stream
    types = ImmutableSet.of();
    streams = ImmutableSet.of("DISK::RACK::blocks_read_rate::TOTAL");
    // A stream pattern puts the metric name between the target and the aggregate type, which
    // narrows the match to one metric.
    filter = new Filter(types, streams);
    matches = filter.matches(DISK_ENTITY_TYPE, RACK_ENTITY_TYPE,
        metric, Type.TOTAL);
    assertTrue(matches);

    // try a type with an ALL wildcard
    types = ImmutableSet.of("ALL::RACK::TOTAL");
    streams = ImmutableSet.of();
    // ALL in the source slot lets the DISK source match without naming it.
    filter = new Filter(types, streams);
    matches = filter.matches(DISK_ENTITY_TYPE, RACK_ENTITY_TYPE,
        metric, Type.TOTAL);
    assertTrue(matches);

    // try a stream with an ALL wildcard
    types = ImmutableSet.of();
    streams = ImmutableSet.of("ALL::RACK::blocks_read_rate::TOTAL");
    filter = new Filter(types, streams);
    matches = filter.matches(DISK_ENTITY_TYPE, RACK_ENTITY_TYPE,
        metric, Type.TOTAL);
    assertTrue(matches);

    // try a type with a role wildcard
    types = ImmutableSet.of("ROLE::RACK::TOTAL");
    streams = ImmutableSet.of();
    // ROLE in the source slot matches DATANODE_ENTITY_TYPE here, and SERVICE below matches
    // HDFS_ENTITY_TYPE.
    filter = new Filter(types, streams);
    matches = filter.matches(DATANODE_ENTITY_TYPE, RACK_ENTITY_TYPE,
        metric, Type.TOTAL);
    assertTrue(matches);

    // try a stream with a role wildcard
    types = ImmutableSet.of();
    streams = ImmutableSet.of("ROLE::RACK::blocks_read_rate::TOTAL");
    filter = new Filter(types, streams);
    matches = filter.matches(DATANODE_ENTITY_TYPE, RACK_ENTITY_TYPE,
        metric, Type.TOTAL);
    assertTrue(matches);

    // try a type with a service wildcard
    types = ImmutableSet.of("SERVICE::RACK::TOTAL");
    streams = ImmutableSet.of();
    filter = new Filter(types, streams);
    matches = filter.matches(HDFS_ENTITY_TYPE, RACK_ENTITY_TYPE,
        metric, Type.TOTAL);
    assertTrue(matches);

    // try a stream with a service wildcard
    types = ImmutableSet.of();
    streams = ImmutableSet.of("SERVICE::RACK::blocks_read_rate::TOTAL");
    filter = new Filter(types, streams);
    matches = filter.matches(HDFS_ENTITY_TYPE, RACK_ENTITY_TYPE,
        metric, Type.TOTAL);
    assertTrue(matches);
  }
}
