package com.wellerix.cmon;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Makes the aggregates of a metric across the entities of a type that reports it, kept on each
 * ancestor of that type: e.g. from fd_open of the DataNodes, "total_fd_open_across_datanodes"
 * (the sum) and "fd_open_across_datanodes" (minimum, maximum, mean and standard deviation) on the
 * HDFS service and the cluster. A counter is aggregated as its rate ("alerts_rate_across_agents").
 * An aggregate is kept on each ancestor, unless the blacklist covers it and the whitelist does not.
 */
public class CrossEntityAggregateMetricBuilder {

  static final String TOTAL_PREFIX = "total_";
  static final String ACROSS = "_across_";

  private final MetricIdGenerator idGenerator;
  private final CrossEntityAggregateMetricFilter blacklist;
  private final CrossEntityAggregateMetricFilter whitelist;

  public CrossEntityAggregateMetricBuilder(MetricIdGenerator idGenerator,
      CrossEntityAggregateMetricFilter blacklist, CrossEntityAggregateMetricFilter whitelist) {
    this.idGenerator = Preconditions.checkNotNull(idGenerator);
    this.blacklist = Preconditions.checkNotNull(blacklist);
    this.whitelist = Preconditions.checkNotNull(whitelist);
  }

  /**
   * The aggregates of the metric; none for a metric that is not aggregated across entities, nor
   * from the entity types of deprecated CSD services.
   */
  public Set<MetricInfo> createMetrics(MetricInfo base, Set<String> deprecatedCsdsServices) {
    Preconditions.checkNotNull(base);
    Preconditions.checkNotNull(deprecatedCsdsServices);
    Set<MetricInfo> ret = Sets.newHashSet();
    if (base.skipCrossEntityAggregationMetricsGeneration()) {
      return ret;
    }
    for (Map.Entry<TimeSeriesEntityType, ReleaseRangeMap<String>> e :
        base.getVersionedMetricSources().entrySet()) {
      TimeSeriesEntityType from = e.getKey();
      if (from.getNameForAggregateMetrics() == null
          || (from.getCsdServiceName() != null
              && deprecatedCsdsServices.contains(from.getCsdServiceName()))) {
        continue;
      }
      for (CrossEntityAggregateMetricFilter.Type type :
          CrossEntityAggregateMetricFilter.Type.values()) {
        MetricInfo m = createMetric(base, from, e.getValue(), type);
        if (m != null) {
          ret.add(m);
        }
      }
    }
    return ret;
  }

  private MetricInfo createMetric(MetricInfo base, TimeSeriesEntityType from,
      ReleaseRangeMap<String> baseSources, CrossEntityAggregateMetricFilter.Type type) {
    String name = (type == CrossEntityAggregateMetricFilter.Type.TOTAL ? TOTAL_PREFIX : "")
        + base.getName() + (base.isCounter() ? MetricInfo.RATE_SUFFIX : "") + ACROSS
        + from.getNameForAggregateMetrics();
    MetricInfo.Builder b = null;
    for (TimeSeriesEntityType to : from.getAncestors()) {
      if (blacklist.matches(from, to, base, type) && !whitelist.matches(from, to, base, type)) {
        continue;
      }
      if (b == null) {
        b = new MetricInfo.Builder(name, idGenerator)
            .setType(MetricInfo.MetricType.GAUGE)
            .setSourceType(MetricInfo.SourceType.CROSS_ENTITY_AGGREGATE)
            .setBase(base.getName(), from.toString())
            .setNumerator(base.getNumerator())
            .setDenominator(base.getDenominatorForUserFacingRead());
      }
      for (Range<Release> releases : baseSources.asMapOfRanges().keySet()) {
        b.addMetricSource(to, releases, name);
      }
    }
    return b == null ? null : b.build();
  }
}
