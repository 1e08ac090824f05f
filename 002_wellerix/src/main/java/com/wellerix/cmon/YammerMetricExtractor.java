package com.wellerix.cmon;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Metered;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the metrics that this program registers in the default Yammer registry. The metrics of
 * an entity type that the schema lists are read by their source: the name under which the metric
 * is registered.
 */
public class YammerMetricExtractor {
  private static final Logger LOG = LoggerFactory.getLogger(YammerMetricExtractor.class);

  /** A metric of the schema and the name of the Yammer metric that gives its value. */
  public static class SchemaYammerMetric {
    private final MetricInfo metricInfo;
    private final String yammerName;

    public SchemaYammerMetric(MetricInfo metricInfo, String yammerName) {
      this.metricInfo = Preconditions.checkNotNull(metricInfo);
      this.yammerName = Preconditions.checkNotNull(yammerName);
    }

    public MetricInfo getMetricInfo() {
      return metricInfo;
    }

    public String getYammerName() {
      return yammerName;
    }
  }

  private YammerMetricExtractor() {
  }

  /** The metric registered for the class under the name, or null if there is none of the type. */
  public static <T> T lookupMetric(Class<T> type, Class<?> klass, String name) {
    Metric m = Metrics.defaultRegistry().allMetrics().get(new MetricName(klass, name));
    return type.isInstance(m) ? type.cast(m) : null;
  }

  /** The metrics that the entity type has in the schema, by the name of their Yammer metric. */
  public static Map<String, SchemaYammerMetric> loadMatchingMetricsFromSchema(
      MetricSchema schema, TimeSeriesEntityType entityType) {
    Map<String, SchemaYammerMetric> ret = Maps.newHashMap();
    for (MetricInfo info : schema.getAllMetricInfo()) {
      if (info.getDeprecated() || !info.isApplicableToAnyVersionOfEntity(entityType)) {
        continue;
      }
      for (String source : info.getVersionedMetricSources().get(entityType)
          .asMapOfRanges().values()) {
        ret.put(source, new SchemaYammerMetric(info, source));
      }
    }
    return ret;
  }

  /**
   * The current values of the metrics that are registered: of a gauge its number, of a counter
   * its count, of a meter or timer the number of events.
   */
  public static Map<MetricInfo, Double> lookupMetrics(Map<String, SchemaYammerMetric> metrics) {
    Map<MetricInfo, Double> ret = Maps.newHashMap();
    for (Map.Entry<MetricName, Metric> e :
        Metrics.defaultRegistry().allMetrics().entrySet()) {
      SchemaYammerMetric m = metrics.get(e.getKey().getName());
      if (m == null) {
        continue;
      }
      Double value = valueOf(e.getValue());
      if (value != null) {
        ret.put(m.getMetricInfo(), value);
      }
    }
    return ret;
  }

  private static Double valueOf(Metric metric) {
    if (metric instanceof Gauge) {
      Object v = ((Gauge<?>) metric).value();
      if (v instanceof Number) {
        return ((Number) v).doubleValue();
      }
      LOG.debug("Gauge value {} is no number", v);
      return null;
    } else if (metric instanceof Counter) {
      return (double) ((Counter) metric).count();
    } else if (metric instanceof Metered) {
      return (double) ((Metered) metric).count();
    }
    return null;
  }
}
