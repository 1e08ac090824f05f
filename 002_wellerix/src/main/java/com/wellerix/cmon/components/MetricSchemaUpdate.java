package com.wellerix.cmon.components;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.cmf.model.DbMetric;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmon.MetricInfo;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MetricSchemaUpdate represents a batch of pending schema updates.
 *
 * The metric schema update handles the following scenarios:
 *
 * <ul>
 *   <li>new metrics being generated -> we register them in the database & metric set</li>
 *   <li>metric definition changes</li>
 *   <li>metric deprecation</li>
 * </ul>
 */
class MetricSchemaUpdate {
  private static final Logger LOG = LoggerFactory.getLogger(MetricSchemaUpdate.class);

  private final Set<MetricInfo> newMetrics = Sets.newHashSet();
  private final Map<Long, MetricInfo> updatedMetrics = Maps.newHashMap();

  public void updateMetricSet(Set<MetricInfo> metrics) {
    checkNotNull(metrics);

    // New metrics must not already be in the set; a repeat registration would mean an id was
    // issued twice.
    checkState(Sets.intersection(metrics, newMetrics).isEmpty());

    // Add the new metrics in the old set and the deprecated  metrics. The updated metrics will override the metrics
    // with the same metric id.
    metrics.addAll(newMetrics);
    // Removal first is needed because addAll does not replace an element the set already considers
    // equal.
    metrics.removeAll(updatedMetrics.values());
    metrics.addAll(updatedMetrics.values());
  }

  /**
   * Add a new metric to the schema. The metric must not be persisted yet.
   */
  public void addNewMetric(MetricInfo metric) {
    LOG.debug("Creating new metric: " + metric.getName());
    this.newMetrics.add(metric);
  }

  /**
   * Add a metric update.
   */
  public void addUpdatedMetric(MetricInfo metric) {
    LOG.info("Updating metric: " + metric.getName());
    // Keyed by id, so a later update or deprecation of the same metric replaces an earlier one.
    this.updatedMetrics.put((long) metric.getId(), metric);
  }

  /**
   * Deprecate a metric.
   */
  public void addDeprecatedMetric(MetricInfo metric) {
    LOG.info("Deprecating metric: " + metric.getName());
    // A deprecated copy is stored; the caller's metric is left unchanged.
    this.updatedMetrics.put((long) metric.getId(), MetricInfo.Builder.copyMetricAndSetDeprecated(metric, true));
  }

  /**
   * Persists the new and the updated metrics.
   */
  public void persist(CmfEntityManager cmfEM) {
    LOG.info(String.format("persisting %d new metrics", newMetrics.size()));
    persistNewMetrics(newMetrics, cmfEM);

    LOG.info(String.format("persisting %d updated metrics", updatedMetrics.size()));
    persistUpdatedMetrics(updatedMetrics, cmfEM);
  }

  /**
   * Persists the updated metrics.
   */
  private void persistUpdatedMetrics(Map<Long, MetricInfo> updatedMetrics, CmfEntityManager cmfEM) {
    checkNotNull(updatedMetrics);
    checkNotNull(cmfEM);

    if (updatedMetrics.isEmpty()) {
      // Returning early avoids a lookup with an empty id list.
      return ;
    }

    final List<DbMetric> dbMetrics = cmfEM.getMetricDao().findMetricsByMetricIds(Lists.newArrayList(
        updatedMetrics.keySet()));
    // Every updated id must have exactly one row; otherwise some update would be silently lost.
    checkState(dbMetrics.size() == updatedMetrics.size());

    for (DbMetric dbMetric: dbMetrics) {
      final Long metricId = dbMetric.getMetricId();
      MetricInfo metricToUpdate = updatedMetrics.get(metricId);
      checkNotNull(metricToUpdate);
      dbMetric.setMetric(metricToUpdate);
      cmfEM.persistMetric(dbMetric);
    }
  }

  /**
   * Persist the new metrics.
   */
  private void persistNewMetrics(Collection<MetricInfo> newMetrics, CmfEntityManager cmfEM) {
    checkNotNull(newMetrics);
    checkNotNull(cmfEM);

    for (DbMetric metric : Collections2.transform(newMetrics, new Function<MetricInfo, DbMetric>() {
      @Override
      public DbMetric apply(MetricInfo input) {
        // The row is keyed by the id already assigned to the metric by the id generator.
        return new DbMetric(input.getId(), input.getName(), input);
      }
    })) {
      cmfEM.persistMetric(metric);
    }
  }
}
