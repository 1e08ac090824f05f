/*
 * Checks the UsageMetricDef enum as a whole and its category groups. It pins the total number of
 * constants and the size of each group, so any change to the definitions fails until these counts
 * are updated. It then gathers the groups the report queries into one set and requires that every
 * metric in that set has a time series data type.
 */
package com.wellerix.server.web.reports;

import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class UsageMetricDefTest {

  @Test
  public void testUsageMetricDefinitions() {
    // The total number of enum constants, counted separately from the groups, because a metric can
    // belong to several groups or to none.
    Assert.assertEquals(86, UsageMetricDef.values().length);

    // check that there are the expected number of metrics by category. These
    // are not for discussing correctness, just test coverage. You need to
    // update the counts if you change the metric defs.
    Assert.assertEquals(4, UsageMetricDef.YARN_CLUSTER_METRICS.size());
    Assert.assertEquals(21, UsageMetricDef.YARN_POOL_METRICS.size());
    Assert.assertEquals(3, UsageMetricDef.IMPALA_CLUSTER_METRICS.size());
    // IMPALA_CLUSTER_COUNTER_METRICS is counted here but is not added to the set below, so its
    // data types are not checked.
    Assert.assertEquals(6, UsageMetricDef.IMPALA_CLUSTER_COUNTER_METRICS.size());
    Assert.assertEquals(9, UsageMetricDef.IMPALA_POOL_METRICS.size());
    Assert.assertEquals(7, UsageMetricDef.IMPALA_USER_METRICS.size());
    Assert.assertEquals(4, UsageMetricDef.OVERVIEW_CLUSTER_METRICS.size());
    Assert.assertEquals(2, UsageMetricDef.OVERVIEW_YARN_CLUSTER_METRICS.size());
    Assert.assertEquals(2,
        UsageMetricDef.OVERVIEW_IMPALA_CLUSTER_METRICS.size());
    Assert.assertEquals(2,
        UsageMetricDef.OVERVIEW_YARN_PER_POOL_METRICS.size());
    Assert.assertEquals(2,
        UsageMetricDef.OVERVIEW_IMPALA_PER_POOL_METRICS.size());
    Assert.assertEquals(2,
        UsageMetricDef.OVERVIEW_YARN_PER_USER_METRICS.size());
    Assert.assertEquals(2,
        UsageMetricDef.OVERVIEW_IMPALA_PER_USER_METRICS.size());

    // check that all metrics used in the report have the timeseries data type
    Set<UsageMetricDef> metricsToQuery = Sets.newHashSet();
    metricsToQuery.addAll(UsageMetricDef.YARN_CLUSTER_METRICS);
    metricsToQuery.addAll(UsageMetricDef.YARN_POOL_METRICS);
    metricsToQuery.addAll(UsageMetricDef.IMPALA_CLUSTER_METRICS);
    metricsToQuery.addAll(UsageMetricDef.IMPALA_POOL_METRICS);
    metricsToQuery.addAll(UsageMetricDef.IMPALA_USER_METRICS);
    metricsToQuery.addAll(UsageMetricDef.OVERVIEW_CLUSTER_METRICS);
    metricsToQuery.addAll(UsageMetricDef.OVERVIEW_YARN_CLUSTER_METRICS);
    metricsToQuery.addAll(UsageMetricDef.OVERVIEW_YARN_PER_POOL_METRICS);
    metricsToQuery.addAll(UsageMetricDef.OVERVIEW_YARN_PER_USER_METRICS);
    metricsToQuery.addAll(UsageMetricDef.OVERVIEW_IMPALA_CLUSTER_METRICS);
    metricsToQuery.addAll(UsageMetricDef.OVERVIEW_IMPALA_PER_POOL_METRICS);
    metricsToQuery.addAll(UsageMetricDef.OVERVIEW_IMPALA_PER_USER_METRICS);
    for (UsageMetricDef metricDef : metricsToQuery) {
      Assert.assertNotNull(metricDef.getTsDataType());
    }
  }
}
