package com.wellerix.cmon.components;

import com.wellerix.cmon.CrossEntityAggregateMetricBuilder;
import com.wellerix.cmon.CrossEntityAggregateMetricFilter;
import com.wellerix.cmon.MetricIdGenerator;
import com.wellerix.cmon.MetricInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * {@link MetricSchemaGenerator} for cross-entity-aggregate metrics.
 * 
 * A cross-entity aggregate metric is really just a metric that is aggregated across all
 * the entities in the system. For example, total_cpu_user_rate_across_hosts.
 */
class CrossEntityAggregateMetricSchemaGenerator implements MetricSchemaGenerator {

  private final MetricIdGenerator idGenerator;
  private final ImmutableSet<MetricInfo> baseMetrics;
  private final ImmutableSet<String> deprecatedCsdsServices;
  private final CrossEntityAggregateMetricFilter blacklist;
  private final CrossEntityAggregateMetricFilter whitelist;

  public CrossEntityAggregateMetricSchemaGenerator(Set<MetricInfo> baseMetrics,
                                                   MetricIdGenerator idGenerator,
                                                   ImmutableSet<String> deprecatedCsdsServices,
                                                   CrossEntityAggregateMetricFilter blacklist,
                                                   CrossEntityAggregateMetricFilter whitelist) {
    Preconditions.checkNotNull(baseMetrics);
    Preconditions.checkNotNull(idGenerator);
    Preconditions.checkNotNull(deprecatedCsdsServices);
    Preconditions.checkNotNull(blacklist);
    Preconditions.checkNotNull(whitelist);
    this.idGenerator = idGenerator;
    this.deprecatedCsdsServices = deprecatedCsdsServices;
    // The copy keeps later changes to the caller's set out of this generator.
    this.baseMetrics = ImmutableSet.copyOf(baseMetrics);
    this.blacklist = blacklist;
    this.whitelist = whitelist;
  }

  @Override
  public String getName() {
    return "cross-entity aggregate";
 }

  /**
   * Only persisted cross-entity aggregate metrics are included from this
   * generator.
   * 
   * @param metric
   *          a preexisting persisted metric
   * @return true when the metric is a cross-entity aggregate, otherwise false
   */
  @Override
  public boolean includePersistedMetric(MetricInfo metric) {
    Preconditions.checkNotNull(metric);

    // Only metrics that are cross-entity aggregates are kept from the persisted schema; all others
    // are left to the other generators.
    return metric.isCrossEntityAggregate();
  }

  /**
   * {@inheritDoc}
   * 
   * @see MetricSchemaGenerator#getMetrics()
   */
  @Override
  public Set<MetricInfo> getMetrics() {
    // A new builder is made on each call, so nothing from one build carries into the next.
    CrossEntityAggregateMetricBuilder aggregateBuilder = new CrossEntityAggregateMetricBuilder(
        idGenerator,
        blacklist,
        whitelist);
    Set<MetricInfo> metrics = Sets.newHashSet();
    for (MetricInfo metric : baseMetrics) {
      // Deprecated base metrics yield no aggregates at all.
      if (metric.getDeprecated()) {
        continue;
      }
      // Aggregates from several base metrics land in one hash set, so equal results collapse into
      // one entry.
      metrics.addAll(aggregateBuilder.createMetrics(metric, deprecatedCsdsServices));
    }
    return metrics;
  }

}
