/*
 * Checks that a duration column for the start-time metric renders a millisecond value through the
 * shared humanizer, and renders an empty string when the value is null or when the report has no
 * metric under the column's key. One report, context and column are reused across the cases, and
 * only the single metric object is edited between assertions. The column's display name is also
 * checked against its translated title.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.Arrays;

import org.joda.time.Duration;
import org.junit.Assert;
import org.junit.Test;

public class DurationMetricColumnTest {

  static final long METRIC_VALUE = 200L;

  /**
   * Tests that the code returns the human readable form of duration.
   */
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
    DurationMetricColumn column = DurationMetricColumn.millis(MetricEnum.START_TIME);

    // The expected text comes from Humanize applied to a 200 ms Duration, so the test follows any
    // change in formatting rather than fixing a literal string.
    Assert.assertEquals(Humanize.humanizeDuration(new Duration(METRIC_VALUE)),
        column.getDisplayValue(ctx));

    // Value is null
    metric.value = null;
    Assert.assertEquals("", column.getDisplayValue(ctx));

    // Wrong metric key
    metric.key = -1;
    // The valid 200 value is restored, so an empty result here can only come from the key -1 not
    // matching the column's metric.
    metric.value = METRIC_VALUE;
    Assert.assertEquals("", column.getDisplayValue(ctx));

    // The column title is resolved from the start-time title translation key.
    Assert.assertEquals(I18n.t("message.metrics.start_time.title"),
        column.getDisplayName());
  }

}
