/*
 * Checks that a timestamp column turns epoch milliseconds into a humanized medium date-time with
 * time zone. It also checks that the column shows an empty string for a null value, a zero value
 * or a mismatched metric key. One context and column are reused while the metric is edited in
 * place, and the column title is checked against its translation key.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.SelectorType;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.Arrays;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TimestampMetricColumnTest {

  /**
   * 100 milliseconds after the epoch, a nonzero instant so it is not treated like the zero case.
   */
  final long METRIC_VALUE = 100L;

  @Test
  public void testGetDisplayValue() {
    AvroContextReport avroCtx = new AvroContextReport();
    avroCtx.context = ContextType.ACTIVITY;
    avroCtx.contextKey = "activity";
    AvroMetric metric = new AvroMetric();
    metric.value = METRIC_VALUE;
    metric.key = MetricEnum.START_TIME.getUniqueMetricId();
    avroCtx.metrics = Arrays.asList(metric);
    NozzleIPCWrapper.DisplayContext ctx = new NozzleIPCWrapper.DisplayContext(avroCtx);
    MetricSelector selector = new MetricSelector(
        MetricEnum.START_TIME.getUniqueMetricId(), SelectorType.NONE);
    TimestampMetricColumn column = new TimestampMetricColumn(selector);

    // The expected string is built with the same Humanize call on an Instant of 100 ms, so the
    // test tracks the formatter and the time zone rather than a fixed literal.
    Assert.assertEquals(Humanize.humanizeDateTimeMediumAndTZ(new Instant(METRIC_VALUE)),
        column.getDisplayValue(ctx));

    // Value is null
    metric.value = null;
    Assert.assertEquals("", column.getDisplayValue(ctx));

    // Value is 0
    metric.value = 0L;
    Assert.assertEquals("", column.getDisplayValue(ctx));

    // Wrong metric key
    metric.key = -1;
    // The value is restored to 100, so an empty result here comes only from the key -1.
    metric.value = METRIC_VALUE;
    Assert.assertEquals("", column.getDisplayValue(ctx));

    Assert.assertEquals(I18n.t("message.metrics.start_time.title"),
        column.getDisplayName());
  }
}
