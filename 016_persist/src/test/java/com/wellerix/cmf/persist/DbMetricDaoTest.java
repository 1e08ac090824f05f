/*
 * Checks the metric DAO lookups by id against metrics taken from the current metric schema and
 * persisted inside a transaction. The single lookup must find a saved metric and return null for
 * an id never saved. The batch lookup must return exactly the saved metrics and ignore an unsaved
 * id. Both tests roll back and close the entity manager in finally, so nothing persists between
 * tests.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbMetric;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class DbMetricDaoTest extends DbBaseTest {
  @Test
  public void testFindMetricByMetricId() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();

      // Create a metric and persist it.
      MetricInfo metric = MetricSchema.getCurrentSchema().getMetricInfoByName(
          "bytes_written");
      Assert.assertNotNull(metric);
      // The metric is stored under its schema id and name, wrapping the schema info itself.
      DbMetric dbMetric = new DbMetric(metric.getId(), metric.getName(), metric);
      cmfEM.persistMetric(dbMetric);

      // Find the metric.
      DbMetric found = cmfEM.getMetricDao().findMetricByMetricId(metric.getId());
      Assert.assertNotNull(metric.getName() + " not found", found);
      Assert.assertTrue(metric.getName() + " is different", metric.isEqual(dbMetric.getMetric()));

      // Negative test -- find a metric that was never saved
      found = cmfEM.getMetricDao().findMetricByMetricId(42L);
      Assert.assertNull("Found metric that was not saved", found);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testFindMetricsByMetricIds() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());

    Map<Long, MetricInfo> metrics = Maps.newHashMap();
    try {
      cmfEM.begin();

      // Create metric bytes_written and persist it.
      MetricInfo metric = MetricSchema.getCurrentSchema().getMetricInfoByName(
          "bytes_written");
      Assert.assertNotNull(metric);
      // The cast makes the key a Long, matching the list type given to the batch lookup.
      metrics.put((long)metric.getId(), metric);
      DbMetric dbMetric = new DbMetric(metric.getId(), metric.getName(), metric);
      cmfEM.persistMetric(dbMetric);

      // Create metric fd_open and persist it.
      metric = MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open");
      Assert.assertNotNull(metric);
      metrics.put((long)metric.getId(), metric);
      dbMetric = new DbMetric(metric.getId(), metric.getName(), metric);

      // Find the metrics.
      List<Long> toFind = Lists.newArrayList(metrics.keySet());
      // Add an id that was never saved.
      toFind.add(42L);

      // The second metric is persisted only now, still before the batch query runs.
      cmfEM.persistMetric(dbMetric);
      List<DbMetric> found = cmfEM.getMetricDao().findMetricsByMetricIds(toFind);
      // Two saved ids plus 42 are queried, yet only the two saved metrics are expected back.
      Assert.assertEquals(metrics.size(), found.size());
      for (DbMetric foundMetric : found) {
        Assert.assertTrue(foundMetric.getName() + " not found",
            metrics.containsKey(foundMetric.getMetricId()));
      }
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }
}
