package com.wellerix.cmon.display;

import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroArchiveRecord;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.SelectorType;
import com.wellerix.server.web.common.I18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filterable column backed by a MetricInfo object.
 */
public abstract class MetricColumn extends Column {
  public MetricColumn(MetricSelector selector) {
    super(selector.getMetricInfo().getName());
    this.selector = selector;
  }

  final Logger LOG = LoggerFactory.getLogger(MetricColumn.class);
  final MetricSelector selector;

  // We want a unique name in the case of the same metric being displayed in
  // multiple columns (e.g. the 1 min and 10 min average processor usage)
  // so combine the metric id with the selector when generating the name
  @Override
  public String getColumnName() {
    // Two columns on the same metric with different selectors, e.g. "12_AVERAGE" and "12_MAXIMUM",
    // get distinct names.
    return Integer.toString(selector.getMetricID()) + "_" + selector.getSelector().toString();
  }

  public MetricSelector getMetricSelector() {
    return selector;
  }

  /** Get object value for the specified selector. */
  protected Object getObjectValueForSelector(NozzleIPCWrapper.DisplayContext report) {
    AvroMetric m = report.getMetric(selector.getMetricID());
    if (m == null) {
      return null;
    }
    // The value of the metric is an AvroArchiveRecord if this is an aggregated
    // metric. In that case get a specific field based on the selector. Otherwise,
    // do some special casing for a non-aggregated result.
    if (selector.getSelector() != SelectorType.NONE && m.getValue() != null) {
      // The cast assumes a non-NONE selector is only used on aggregated metrics; a plain value
      // here would throw ClassCastException.
      AvroArchiveRecord value = (AvroArchiveRecord) m.getValue();
      switch (selector.getSelector()) {
      case TOTALVALUE:
        return value.getTotalValue();
      case AVERAGE:
        return value.getAverage();
      case MAXIMUM:
        return value.getMaximum();
      case MINIMUM:
        return value.getMinimum();
      case DEVIATION:
        return value.getStddev();
      case LASTVALUE:
        return value.getLastValue();
      default:
        // Reached only for selector kinds without a case above, NONE being excluded by the guard.
        throw new RuntimeException("Unsupported selector: " + selector.getSelector().toString());
      }
    } else if (m.getValue() instanceof AvroArchiveRecord) {
      // With no selector, an aggregated record falls back to its last value.
      return ((AvroArchiveRecord)m.getValue()).getLastValue();
    } else {
      return m.getValue();
    }
  }

  @Override
  public String getDisplayName() {
    String selectorValue = selector.getSelector().toString().toLowerCase();
    // Prefer a selector-specific title, falling back to the metric's generic title
    String key = "message.metrics."
        + selector.getMetricInfo().getName() + "." + selectorValue
        + ".title";
    String metricDisplayName;
    // Uses a selector-specific title such as "message.metrics.cpu.average.title" when one exists,
    // otherwise the metric's generic title.
    if (I18n.present(key)) {
      metricDisplayName = I18n.t(key);
    } else {
      key = "message.metrics."
          + selector.getMetricInfo().getName() + ".title";
      metricDisplayName = I18n.t(key);
    }
    return metricDisplayName;
  }

  /** Get displayable value for this column for the specified display context. */
  @Override public abstract String getDisplayValue(NozzleIPCWrapper.DisplayContext report);
}
