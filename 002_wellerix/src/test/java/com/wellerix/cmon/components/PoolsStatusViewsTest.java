/*
 * Binds each of the four predefined resource-pool views to a sample service and queue, then parses
 * every plot's tsquery. Each root metric is resolved against the current MetricSchema, and every
 * metric found must apply to the YARN pool entity type. The base-class setup, run once for the
 * class, supplies viewFactory.
 */
package com.wellerix.cmon.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmf.tsquery.TimeSeriesQuery;
import com.wellerix.cmf.tsquery.TsqueryUtils;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource pools' status pages read their views from JSON files beside View; every metric of
 * their queries must be a pool metric of the catalogue.
 */
public class PoolsStatusViewsTest extends AbstractBaseTest {
  @BeforeClass
  public static void setup() throws Exception {
    AbstractBaseTest.setup(true, true, true, false, NO_CSD_BUNDLES);
  }

  @Test
  public void testPoolViewsQueryPoolMetrics() {
    PredefinedViews views = viewFactory.getPredefinedViews();
    // Binding fills these two placeholders. Any other placeholder a view uses stays in the text
    // and fails the $ check below.
    ImmutableMap<String, String> context =
        ImmutableMap.of("$SERVICENAME", "yarn1", "$QUEUENAME", "root.default");
    for (View view : ImmutableList.of(views.getPoolsStatusView(), views.getPoolsStatusSummaryView(),
        views.getPoolsStatusTableView(), views.getPoolStatusView())) {
      // Without this check, a view with no plots would pass the loops below without testing
      // anything.
      assertFalse(view.getPlots().isEmpty());
      for (Plot plot : new ViewBinder().bind(view, context).getPlots()) {
        assertFalse(plot.getTsquery(), plot.getTsquery().contains("$"));
        for (TimeSeriesQuery q : TsqueryUtils.getParsedQuery(plot.getTsquery())) {
          for (RootMetricExpression m : q.getSpec().getRootMetrics()) {
            m.getMetric().updateFromMetricInfoSource(MetricSchema.getCurrentSchema(), 30);
            // A root metric that resolves to no schema entry fails here, not only one that applies
            // to another entity type.
            Set<MetricInfo> metrics = m.getMetric().calculateSchemaMetrics(30).metrics;
            assertFalse(plot.getTsquery(), metrics.isEmpty());
            for (MetricInfo info : metrics) {
              // The metric's name is the assertion message, so a failure points at that metric.
              assertTrue(info.getName(),
                  info.isApplicableToAnyVersionOfEntity(MonitoringTypes.YARN_POOL_ENTITY_TYPE));
            }
          }
        }
      }
    }
  }
}
