/*
 * Checks that a plain string column built straight from a MetricSelector returns the metric's text
 * unchanged. It also checks that the column returns an empty string when the value is null or when
 * the report's metric key differs from the selector's. The single metric object is edited between
 * assertions while the context and column stay the same.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.SelectorType;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class StringMetricColumnTest {

  final String METRIC_VALUE = "metric_value";

  /**
   * Tests that getDisplayValue() returns the string value of the metric.
   */
  @Test
  public void testGetDisplayValue() {
    AvroContextReport avroCtx = new AvroContextReport();
    avroCtx.context = ContextType.ACTIVITY;
    avroCtx.contextKey = "activity";
    AvroMetric metric = new AvroMetric();
    metric.value = METRIC_VALUE;
    metric.key = MetricEnum.TT_NAME.getUniqueMetricId();
    avroCtx.metrics = Arrays.asList(metric);
    NozzleIPCWrapper.DisplayContext ctx = new NozzleIPCWrapper.DisplayContext(avroCtx);
    // The selector pairs the TT_NAME id with SelectorType.NONE, and the metric in the report is
    // keyed with the same id, which is what lets the column find it.
    MetricSelector selector = new MetricSelector(MetricEnum.TT_NAME.getUniqueMetricId(),
        SelectorType.NONE);
    StringMetricColumn column = new StringMetricColumn(selector);
    // The text is expected back exactly as stored, with no humanizing or translation applied.
    Assert.assertEquals(METRIC_VALUE, column.getDisplayValue(ctx));

    // Value is null
    metric.value = null;
    Assert.assertEquals("", column.getDisplayValue(ctx));

    // Wrong metric key
    metric.key = -1;
    // The value is restored, so only the key -1 differs from the first, successful case.
    metric.value = METRIC_VALUE;
    Assert.assertEquals("", column.getDisplayValue(ctx));
  }

}
