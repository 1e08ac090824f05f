package com.wellerix.cmon;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * Hands out the ids of generated metrics (from service descriptors, aggregates). A metric that
 * was persisted before keeps its id, found by name; a new one gets the next id above every id in
 * use, those of the schema and of the persisted metrics included. Ids are not reused within one
 * generator.
 */
public class MetricIdGenerator {
  private final Map<String, Integer> persistedIds = Maps.newHashMap();
  private int nextId;

  /**
   * @param persisted the persisted metrics ({@link MetricInfo}), or just the ids in use
   *     ({@link Integer})
   * @param schema the schema whose ids are in use
   */
  public MetricIdGenerator(Set<?> persisted, MetricSchema schema) {
    Preconditions.checkNotNull(persisted);
    Preconditions.checkNotNull(schema);
    int max = 0;
    for (MetricInfo m : schema.getAllMetricInfo()) {
      max = Math.max(max, m.getId());
    }
    for (MetricInfo m : schema.getDeprecatedMetrics()) {
      max = Math.max(max, m.getId());
    }
    for (Object o : persisted) {
      int id;
      if (o instanceof MetricInfo) {
        MetricInfo m = (MetricInfo) o;
        persistedIds.put(m.getName(), m.getId());
        id = m.getId();
      } else {
        id = (Integer) o;
      }
      max = Math.max(max, id);
    }
    nextId = max + 1;
  }

  /** The id of the metric of this name. */
  public synchronized int getId(String metricName) {
    Integer id = persistedIds.get(metricName);
    if (id != null) {
      return id;
    }
    id = nextId++;
    persistedIds.put(metricName, id);
    return id;
  }
}
