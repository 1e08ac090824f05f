/*
 * Checks that a DbMetric persists and reads back intact: one transaction stores a metric built
 * from the current schema's "maps_running" info, and a second transaction that is rolled back
 * looks it up by its id and compares the metric id, the name and the MetricInfo.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;

import javax.persistence.EntityManager;

import org.junit.Assert;
import org.junit.Test;

public class DbMetricTest extends DbBaseTest {

  @Test
  public void testAddDbMetric() {
    final String metricName = "test-metric";
    final MetricInfo minfo = MetricSchema.getCurrentSchema().getMetricInfoByName("maps_running");
    final long metricId = 1L;
    // A one-element array carries the generated id out of the first anonymous class, because
    // captured locals must be effectively final.
    final Long[] id = new Long[1];
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbMetric metric = new DbMetric(metricId, metricName, minfo);
        em.persist(metric);
        id[0] = metric.getId();
      }
    });

    // The read runs in a separate transaction, so the entity is fetched from the store by id.
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbMetric dbMetric = em.find(DbMetric.class, id[0]);

        Assert.assertNotNull("Could not find metric with id " + id[0], dbMetric);
        Assert.assertEquals(metricId, dbMetric.getMetricId());
        Assert.assertEquals(metricName, dbMetric.getName());
        Assert.assertEquals(minfo, dbMetric.getMetric());
      }
    });
  }
}
