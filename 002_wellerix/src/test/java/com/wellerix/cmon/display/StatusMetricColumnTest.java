/*
 * Checks that an enum column maps a stored ordinal back to an ActivityStatus and shows that
 * constant's string form. It also checks that it shows an empty string for a null value or when
 * the metric key does not match. The column's title is checked against its translation key.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.server.web.common.I18n;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class StatusMetricColumnTest {

  /**
   * Tests that the code returns the string representation of the activity status.
   */
  @Test
  public void testGetDisplayValue() {
    AvroContextReport avroCtx = new AvroContextReport();
    avroCtx.context = ContextType.ACTIVITY;
    avroCtx.contextKey = "activity";
    AvroMetric metric = new AvroMetric();
    // The metric holds the enum's ordinal, and the column is given ActivityStatus.values() to turn
    // that number back into a constant.
    metric.value = ActivityStatus.KILLED.ordinal();
    metric.key = MetricEnum.ACTIVITY_STATUS.getUniqueMetricId();
    avroCtx.metrics = Arrays.asList(metric);
    NozzleIPCWrapper.DisplayContext ctx = new NozzleIPCWrapper.DisplayContext(avroCtx);
    EnumMetricColumn column = EnumMetricColumn.of(ActivityStatus.values(),
        MetricEnum.ACTIVITY_STATUS, "label.activityStatus.");

    // The expected value is the constant's toString, not a translated label, even though the
    // column is built with a label prefix.
    Assert.assertEquals(ActivityStatus.KILLED.toString(), column.getDisplayValue(ctx));

    // Value is null
    metric.value = null;
    Assert.assertEquals("", column.getDisplayValue(ctx));

    // Wrong metric key
    metric.key = -1;
    // Zero is a valid ordinal because KILLED exists, so an empty result proves the key mismatch
    // alone blanks the cell.
    metric.value = 0;
    Assert.assertEquals("", column.getDisplayValue(ctx));

    Assert.assertEquals(I18n.t("message.metrics.activity_status.title"),
        column.getDisplayName());
  }
}
