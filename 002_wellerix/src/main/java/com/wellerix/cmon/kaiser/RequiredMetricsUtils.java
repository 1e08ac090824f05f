package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

/** The metrics that the monitoring needs, gathered from the health tests. */
public class RequiredMetricsUtils {

  private RequiredMetricsUtils() {
  }

  /** The metrics of the type that the tests read; tests without a runner add none. */
  public static Set<MetricEnum> getTestDescriptorMetrics(HealthTestRunner.MetricsType type,
      Collection<HealthTestDescriptor> descriptors) {
    Preconditions.checkNotNull(type);
    Set<MetricEnum> ret = Sets.newHashSet();
    for (HealthTestDescriptor d : descriptors) {
      HealthTestRunner runner = HealthTestRunnerFactory.getRunner(d);
      if (runner != null) {
        ret.addAll(runner.getRequiredMetrics(type));
      }
    }
    return ret;
  }

  /** The ids of the metrics. */
  public static Set<Integer> metricEnumsToIntSet(Collection<MetricEnum> metrics) {
    Set<Integer> ret = Sets.newHashSet();
    for (MetricEnum m : metrics) {
      ret.add(m.getUniqueMetricId());
    }
    return ret;
  }
}
