package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

/**
 * What the monitoring needs to run one health test: the metrics it reads, of the subject itself
 * and of the subject's directories.
 */
public class HealthTestRunner {

  /** The entities whose metrics a test reads. */
  public enum MetricsType {
    /** The subject: the host, role or service. */
    SUBJECT,
    /** The directories of the subject. */
    DIRECTORY
  }

  private final HealthTestDescriptor descriptor;
  private final Map<MetricsType, ImmutableSet<MetricEnum>> requiredMetrics;

  HealthTestRunner(HealthTestDescriptor descriptor,
      Map<MetricsType, ImmutableSet<MetricEnum>> requiredMetrics) {
    this.descriptor = Preconditions.checkNotNull(descriptor);
    this.requiredMetrics = ImmutableMap.copyOf(requiredMetrics);
  }

  public HealthTestDescriptor getDescriptor() {
    return descriptor;
  }

  /** The metrics of that type that the test reads on any subject. */
  public Set<MetricEnum> getRequiredMetrics(MetricsType type) {
    ImmutableSet<MetricEnum> metrics = requiredMetrics.get(type);
    return metrics == null ? ImmutableSet.<MetricEnum>of() : metrics;
  }

  /** The metrics of that type that the test reads on the subject. */
  public Set<MetricEnum> getRequiredMetrics(MetricsType type, HealthTestSubject subject) {
    Preconditions.checkNotNull(subject);
    return getRequiredMetrics(type);
  }
}
