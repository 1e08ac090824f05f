package com.wellerix.cmon;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads metrics of this program from the attributes of its MBeans. A metric of the schema is read
 * from JMX when its source for the entity type names an attribute as "OBJECT_NAME::ATTRIBUTE",
 * e.g. "java.lang:type=Threading::ThreadCount".
 */
public class JmxMetricExtractor {
  private static final Logger LOG = LoggerFactory.getLogger(JmxMetricExtractor.class);

  static final String ATTRIBUTE_SEPARATOR = "::";

  /** A metric of the schema and the MBean attribute that gives its value. */
  public static class JmxMetric {
    private final MetricInfo metricInfo;
    private final String attribute;

    public JmxMetric(MetricInfo metricInfo, String attribute) {
      this.metricInfo = Preconditions.checkNotNull(metricInfo);
      this.attribute = Preconditions.checkNotNull(attribute);
    }

    public MetricInfo getMetricInfo() {
      return metricInfo;
    }

    public String getAttribute() {
      return attribute;
    }
  }

  private JmxMetricExtractor() {
  }

  /** The JMX metrics that the entity type has in the schema, by the name of their MBean. */
  public static Map<String, List<JmxMetric>> loadMatchingMetricsFromSchema(MetricSchema schema,
      TimeSeriesEntityType entityType) {
    Map<String, List<JmxMetric>> ret = Maps.newHashMap();
    for (MetricInfo info : schema.getAllMetricInfo()) {
      if (info.getDeprecated() || !info.isApplicableToAnyVersionOfEntity(entityType)) {
        continue;
      }
      for (String source : info.getVersionedMetricSources().get(entityType)
          .asMapOfRanges().values()) {
        int i = source.lastIndexOf(ATTRIBUTE_SEPARATOR);
        if (i <= 0 || source.indexOf('=') < 0) {
          continue;
        }
        String mbean = source.substring(0, i);
        List<JmxMetric> l = ret.get(mbean);
        if (l == null) {
          l = Lists.newArrayList();
          ret.put(mbean, l);
        }
        l.add(new JmxMetric(info, source.substring(i + ATTRIBUTE_SEPARATOR.length())));
      }
    }
    return ret;
  }

  /** The current values of the attributes that exist and hold numbers. */
  public static Map<MetricInfo, Double> lookupMetrics(Map<String, List<JmxMetric>> metrics) {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    Map<MetricInfo, Double> ret = Maps.newHashMap();
    for (Map.Entry<String, List<JmxMetric>> e : metrics.entrySet()) {
      for (JmxMetric m : e.getValue()) {
        try {
          Object v = server.getAttribute(new ObjectName(e.getKey()), m.getAttribute());
          if (v instanceof Number) {
            ret.put(m.getMetricInfo(), ((Number) v).doubleValue());
          }
        } catch (Exception ex) {
          LOG.debug("Could not read {} of {}", m.getAttribute(), e.getKey(), ex);
        }
      }
    }
    return ret;
  }
}
