package com.wellerix.csd.validation.monitoring;

import com.wellerix.csd.descriptors.MetricEntityTypeDescriptor;
import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * The naming rules of monitoring: the names of cross-entity aggregate metrics that a descriptor
 * does not name itself, and the form of metric names and units.
 */
public class MonitoringConventions {

  /** Lower case letters, digits and underscores, beginning with a letter. */
  private static final Pattern METRIC_NAME = Pattern.compile("^[a-z][a-z0-9_]*$");

  /** A metric that is a rate ends with this, and is counted per unit of its denominator. */
  private static final String RATE_ENDING = "_rate";

  private MonitoringConventions() {
  }

  /**
   * For example, "IMPALA" gives "impalas".
   */
  public static String getNameForServiceCrossEntityAggregateMetrics(String serviceType) {
    return pluralize(serviceType);
  }

  /**
   * For example, ("IMPALA", "IMPALAD") gives "impalads".
   */
  public static String getNameForRoleCrossEntityAggregateMetrics(String serviceType,
                                                                 String roleType) {
    Preconditions.checkNotNull(serviceType);
    return pluralize(roleType);
  }

  /**
   * For example, an entity type "KAFKA_TOPIC" gives "kafka_topics".
   */
  public static String getNameForEntityTypeCrossEntityAggregateMetrics(
      MetricEntityTypeDescriptor descriptor, String csdServiceName) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(csdServiceName);
    return pluralize(descriptor.getName());
  }

  public static boolean isValidMetricNameFormat(@Nullable String name) {
    return name != null && METRIC_NAME.matcher(name).matches();
  }

  /**
   * A metric whose name ends with "_rate" needs a denominator; any other metric is valid.
   */
  public static boolean isValidDenominatorForMetricWithRateEnding(String name,
                                                                  @Nullable String denominator) {
    Preconditions.checkNotNull(name);
    return !name.endsWith(RATE_ENDING) || denominator != null;
  }

  /**
   * A counter has no denominator: its rate is derived from it.
   */
  public static boolean isValidDenominatorForCounterMetric(@Nullable String denominator) {
    return denominator == null;
  }

  private static String pluralize(String type) {
    Preconditions.checkNotNull(type);
    return type.toLowerCase() + "s";
  }
}
