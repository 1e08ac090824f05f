/*
 * Tests how TimeSeriesStatsWrapper builds summary statistics. It covers the sum-only factory,
 * which leaves every other statistic null, and convertTimeSeries over three inputs: plain sample
 * points, points that carry rollup statistics, and a stream loaded from a JSON resource. The first
 * two inputs are mocked time series from UtilizationReportsControllerTest.getMockTimeSeries. The
 * JSON stream is loaded through getFromJSON and turned into a time series with
 * TimeSeriesResponse.transformStream before it is converted.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.wellerix.server.web.common.charts.include.TsPoint;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TimeSeriesStatsWrapperTest {

  @Test
  public void testNewSumOnlyStats() {
    double sum = 10;
    String metricExpression = "m1";
    TimeSeriesStatsWrapper stats =
        TimeSeriesStatsWrapper.newStatsWithSumOnly(metricExpression, sum);
    // AVG count max min won't be there since only sum is set for this
    // stats object
    Assert.assertEquals(sum, stats.getSum(), 1e-6);
    Assert.assertEquals(metricExpression, stats.getMetadata()
        .getMetricExpression());
    Assert.assertNull(stats.getCount());
    Assert.assertNull(stats.getMean());
    Assert.assertNull(stats.getMax());
    Assert.assertNull(stats.getMin());

  }

  @Test
  public void testConvertRawTimeSeriesToStatsWrapper() {
    // Raw points carry no rollup statistics, so each point counts as one sample at its own value
    // and timestamp.
    List<TsPoint> pts = Lists.newArrayList();
    TsPoint pt1 = new TsPoint(Instant.parse("2016-02-06T11:00:00").getMillis(),
        1.0, TimeSeriesDataPointType.SAMPLE, null);

    TsPoint pt2 = new TsPoint(Instant.parse("2016-02-06T12:00:00").getMillis(),
        2.0, TimeSeriesDataPointType.SAMPLE, null);

    TsPoint pt3 = new TsPoint(Instant.parse("2016-02-06T13:00:00").getMillis(),
        10.0, TimeSeriesDataPointType.SAMPLE, null);

    TsPoint pt4 = new TsPoint(Instant.parse("2016-02-07T15:00:00").getMillis(),
        4.0, TimeSeriesDataPointType.SAMPLE, null);

    pts.add(pt1);
    pts.add(pt2);
    pts.add(pt3);
    pts.add(pt4);
    // The mock returns these four points from getData and "m1" as the metric expression, and
    // nothing else is stubbed.
    TimeSeriesResponse.TimeSeries mockTs =
        UtilizationReportsControllerTest.getMockTimeSeries("m1", pts);
    // Passing pts.size() (4) as the hour count makes the mean 17 / 4: the values are 1 + 2 + 10 +
    // 4 = 17.
    TimeSeriesStatsWrapper stats =
        TimeSeriesStatsWrapper.convertTimeSeries(mockTs, pts.size());
    Assert.assertEquals(stats.getCount(), Long.valueOf(4));
    Assert.assertEquals(stats.getMax(), Double.valueOf(10.0), 0.0001);
    Assert.assertEquals(stats.getMaxTimestampMs(), Long.valueOf(Instant.parse(
        "2016-02-06T13:00:00").getMillis()));
    Assert.assertEquals(stats.getMin(), Double.valueOf(1.0), 0.0001);
    Assert.assertEquals(stats.getMinTimestampMs(), Long.valueOf(Instant.parse(
        "2016-02-06T11:00:00").getMillis()));
    Assert.assertEquals(stats.getMean(), Double.valueOf(17 / 4.0), 0.0001);
    Assert.assertEquals(stats.getMetadata().getMetricExpression(), "m1");
    Assert.assertEquals(stats.getSum(), Double.valueOf(17.0), 0.0001);
    // There are 2 days in the time series
    Assert.assertEquals(stats.getDailyMaxes().size(), 2);
    // Daily maxes are 10 for 2016-02-06 (the largest of 1, 2 and 10) and 4 for 2016-02-07, so
    // their average is (10 + 4) / 2 = 7 and their max is 10.
    Assert.assertEquals(stats.getAvgOfDailyMax(), Double.valueOf(7.0), 0.0001);
    Assert.assertEquals(stats.getMaxOfDailyMax(), Double.valueOf(10.0), 0.0001);
    Assert.assertTrue(stats.getDailyMaxes().containsKey("2016-02-06"));
    Assert.assertTrue(stats.getDailyMaxes().containsKey("2016-02-07"));
    Assert.assertEquals(stats.getDailyMaxes().get("2016-02-06"),
        Double.valueOf(10.0), 0.0001);
    Assert.assertEquals(stats.getDailyMaxes().get("2016-02-07"),
        Double.valueOf(4.0), 0.0001);
    // For raw time series, there is an implicit assumption of one sample
    // per hour. If a different number of hours is passed, avg times that
    // number of hours should be close to the sum of all values
    long numOfHoursInWindow = 5;
    // With 5 hours the expected mean is 17 / 5 = 3.4, which is what makes mean times 5 equal the
    // sum.
    stats =
        TimeSeriesStatsWrapper.convertTimeSeries(mockTs, numOfHoursInWindow);
    Assert.assertEquals(stats.getMean() * numOfHoursInWindow,
        stats.getSum(), 0.0001);
  }

  @Test
  public void testConvertHourlyTimeSeriesToStatsWrapper() {
    List<TsPoint> pts = Lists.newArrayList();
    // Each point here carries a rollup stat, and the totals below come from those stats rather
    // than from the point values (1 + 2 + 10 + 4 = 17).
    TsPoint pt1 = new TsPoint(Instant.parse("2016-02-06T11:00:00").getMillis(),
        1.0, TimeSeriesDataPointType.SAMPLE, ReportsUtilsTest.newTestRollupStat(
        1, 1.0, 1.0, 1.0, 1.0, 1.0, Instant.parse("2016-02-06T11:08:00")
            .getMillis(), Instant.parse("2016-02-06T11:11:00").getMillis(),
        Instant.parse("2016-02-06T11:00:00").getMillis()));

    TsPoint pt2 = new TsPoint(Instant.parse("2016-02-06T12:00:00").getMillis(),
        2.0, TimeSeriesDataPointType.SAMPLE, ReportsUtilsTest.newTestRollupStat(
        2, 4.0, 2.0, 0.0, 2.0, 4.0, Instant.parse("2016-02-06T12:32:00")
            .getMillis(), Instant.parse("2016-02-06T12:39:00").getMillis(),
        Instant.parse("2016-02-06T12:00:00").getMillis()));

    // This point's stat holds the largest second argument (15.0), at its first timestamp of 13:28,
    // and the largest sixth argument (20.0).
    TsPoint pt3 = new TsPoint(Instant.parse("2016-02-06T13:00:00").getMillis(),
        10.0, TimeSeriesDataPointType.SAMPLE, ReportsUtilsTest
            .newTestRollupStat(2, 15.0, 10.0, 5.0, 10.0, 20.0, Instant
                    .parse("2016-02-06T13:28:00").getMillis(),
        Instant.parse("2016-02-06T13:32:00").getMillis(),
        Instant.parse("2016-02-06T13:00:00").getMillis()));
    TsPoint pt4 = new TsPoint(Instant.parse("2016-02-07T15:00:00").getMillis(),
        4.0, TimeSeriesDataPointType.SAMPLE, ReportsUtilsTest
            .newTestRollupStat(1, 4.0, 4.0, 4.0, 4.0, 4.0, Instant.parse(
                    "2016-02-07T15:00:00").getMillis(),
        Instant.parse("2016-02-07T15:00:00").getMillis(),
        Instant.parse("2016-02-07T15:00:00").getMillis()));
    pts.add(pt1);
    pts.add(pt2);
    pts.add(pt3);
    pts.add(pt4);
    // Counts are 1 + 2 + 2 + 1 = 6 and the sixth arguments are 1 + 4 + 20 + 4 = 29, giving the
    // expected count and sum. The max is 15 at 13:28, and the min is the 0.0 fourth argument of
    // the second point at its second timestamp of 12:39.
    TimeSeriesResponse.TimeSeries mockTs =
        UtilizationReportsControllerTest.getMockTimeSeries("m1", pts);
    // Even though 4 is passed as the hour count, the expected mean is 29 / 6, the sum divided by
    // the rollup count.
    TimeSeriesStatsWrapper stats =
        TimeSeriesStatsWrapper.convertTimeSeries(mockTs, pts.size());
    Assert.assertEquals(stats.getCount(), Long.valueOf(6));
    Assert.assertEquals(stats.getMax(), Double.valueOf(15.0), 0.0001);
    Assert.assertEquals(stats.getMaxTimestampMs(), Long.valueOf(Instant.parse(
        "2016-02-06T13:28:00").getMillis()));
    Assert.assertEquals(stats.getMin(), Double.valueOf(0.0), 0.0001);
    Assert.assertEquals(stats.getMinTimestampMs(), Long.valueOf(Instant.parse(
        "2016-02-06T12:39:00").getMillis()));
    Assert.assertEquals(stats.getMean(), Double.valueOf(29 / 6.0), 0.0001);
    Assert.assertEquals(stats.getMetadata().getMetricExpression(), "m1");
    Assert.assertEquals(stats.getSum(), Double.valueOf(29.0), 0.0001);
    // There are 2 days in the time series
    Assert.assertEquals(stats.getDailyMaxes().size(), 2);
    // Daily maxes are 15 for 2016-02-06 and 4 for 2016-02-07, so their average is (15 + 4) / 2 =
    // 9.5.
    Assert.assertEquals(stats.getAvgOfDailyMax(), Double.valueOf(9.5), 0.0001);
    Assert.assertEquals(stats.getMaxOfDailyMax(), Double.valueOf(15.0), 0.0001);
    Assert.assertTrue(stats.getDailyMaxes().containsKey("2016-02-06"));
    Assert.assertTrue(stats.getDailyMaxes().containsKey("2016-02-07"));
    Assert.assertEquals(stats.getDailyMaxes().get("2016-02-06"),
        Double.valueOf(15.0), 0.0001);
    Assert.assertEquals(stats.getDailyMaxes().get("2016-02-07"),
        Double.valueOf(4.0), 0.0001);
    // When no number of hours is passed, the mean is based on the number
    // of data points
    stats = TimeSeriesStatsWrapper.convertTimeSeries(mockTs, 0);
    Assert.assertEquals(stats.getMean(), Double.valueOf(29 / 6.0), 0.0001);
    // With a zero hour count the mean's denominator is the summed rollup count, 6, not the four
    // points.
    Assert.assertEquals(stats.getDenominatorForMean(), Long.valueOf(6));
  }

  @Test
  public void testVerifyClusterCpuPercentage() {
    // The resource name has no leading slash, so Class.getResourceAsStream looks for the file next
    // to this test class's package on the classpath.
    TimeSeriesStream stream = getStreamFromJSON("sample-timeseries-cluster-cpu.json");
    TimeSeriesResponse.TimeSeries timeSeries =
            TimeSeriesResponse.transformStream(stream, stream
                    .getMetadata().getRollup());
    // A zero hour count makes the mean use the data's own count as its denominator, as the hourly
    // test shows.
    TimeSeriesStatsWrapper stats = TimeSeriesStatsWrapper.convertTimeSeries(timeSeries, 0);
    // These expected values are fixed to the contents of the JSON fixture and must change if that
    // file changes.
    Assert.assertEquals(64.93918485237484, stats.getMean(), 1e-7);
    Assert.assertEquals(100.0, stats.getMax(), 1e-7);
  }

  private static TimeSeriesStream getStreamFromJSON(String resource) {
    // The anonymous TypeReference subclass keeps the generic target type available at runtime for
    // Jackson to bind against.
    return getFromJSON(new TypeReference<TimeSeriesStream>(){}, resource);
  }

  /**
   * Opens a classpath resource relative to this class and binds its JSON to the requested type.
   * The finally block closes the stream whether or not parsing throws, and IOUtils.closeQuietly
   * does nothing on a null stream.
   */
  private static <T> T getFromJSON(TypeReference<T> typeRef,
                               String resource) {
    Preconditions.checkNotNull(resource);

    InputStream stream = null;
    try {
      stream = TimeSeriesStatsWrapperTest.class.getResourceAsStream(resource);
      return JsonUtil.valueFromStream(typeRef, stream);
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

}
