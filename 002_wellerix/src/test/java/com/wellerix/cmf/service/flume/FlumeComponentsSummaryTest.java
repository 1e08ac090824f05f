/*
 * Tests the per-component summaries (channel, sink, source) that FlumeComponentsSummary builds for
 * one Flume agent role from lists of timestamped metric values. A single agent role is created
 * once for the class, and each test looks it up by name inside a transaction. The test then builds
 * a summary from a hand-made metric map and checks derived values such as fill percentage,
 * per-second rates and uncommitted puts. Helper builders produce value lists whose timestamps step
 * by one second, so the test controls whether two metrics line up in time.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class FlumeComponentsSummaryTest extends BaseTest {
  /**
   * Tolerance for the double comparisons below.
   */
  private static final double EPSILON = 1e-9;

  @BeforeClass
  public static void setupRole() {
    // Runs once before any test: one host, a cluster, a FLUME service and the AGENT role "agent1"
    // that every test fetches with findRoleByName.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cdh4 5",
        "createservice flume1 FLUME cdh4",
        "createrole agent1 flume1 foo AGENT"));
  }

  @Test
  public void testEmptyData() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole agent1 = cmfEM.findRoleByName("agent1");
        Map<MetricEnum, List<DoubleMetricValue>> emptyMap = Maps.newHashMap();

        // With no metrics at all, each summary still reports no recent data and emits a fixed
        // number of JSON fields: 11 for a channel, 6 for a sink and 5 for a source.
        FlumeComponentsSummary.ChannelSummary channel =
            new FlumeComponentsSummary.ChannelSummary(agent1, "channel", emptyMap);
        Assert.assertFalse(channel.hasRecentData());
        Assert.assertEquals(11, channel.toJsonable().size());  // 11 fields

        FlumeComponentsSummary.SinkSummary sink =
            new FlumeComponentsSummary.SinkSummary(agent1, "sink", emptyMap);
        Assert.assertFalse(sink.hasRecentData());
        Assert.assertEquals(6, sink.toJsonable().size());

        FlumeComponentsSummary.SourceSummary source =
            new FlumeComponentsSummary.SourceSummary(agent1, "source", emptyMap);
        Assert.assertFalse(source.hasRecentData());
        Assert.assertEquals(5, source.toJsonable().size());
      }
    });
  }

  @Test
  public void testChannelSummary() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole agent1 = cmfEM.findRoleByName("agent1");
        // Each metric gets its own random start time, so the put-success and put-attempt lists do
        // not share timestamps.
        ImmutableMap<MetricEnum, List<DoubleMetricValue>> metrics = ImmutableMap.of(
            MetricEnum.CHANNEL_SIZE,
            buildValueList(100d),
            MetricEnum.CHANNEL_CAPACITY,
            buildValueList(1000d),
            MetricEnum.EVENT_TAKE_SUCCESS_COUNT,
            buildValueList(1d, 1d),  // deltaT = 1d
            MetricEnum.EVENT_PUT_SUCCESS_COUNT,
            buildValueList(10d, 5d),
            MetricEnum.EVENT_PUT_ATTEMPT_COUNT,
            buildValueList(5d, 10d)
        );

        FlumeComponentsSummary.ChannelSummary channel =
            new FlumeComponentsSummary.ChannelSummary(agent1, "channel", metrics);
        // Size 100 over capacity 1000 gives 10 percent; take-success 1 then 1 gives a rate of 0.
        Assert.assertEquals(1000d, channel.channelCapacity.doubleValue(), EPSILON);
        Assert.assertEquals(100d, channel.channelSize.doubleValue(), EPSILON);
        Assert.assertEquals(10, channel.channelSizePercent.longValue());
        Assert.assertEquals(0d, channel.takeSuccessDt.doubleValue(), EPSILON);
        // Channel size has a single sample, so no rate exists; put-success falls from 10 to 5, a
        // negative rate; and the put lists start at different random times.
        Assert.assertNull("Not enough data to compute; should be null", channel.channelSizeDt);
        Assert.assertNull("Negative rate should be null", channel.putSuccessDt);
        Assert.assertNull("Time mismatch; this should also be null", channel.putUncommitted);
        Assert.assertTrue(channel.hasRecentData());
      }
    });
  }

  @Test
  public void testNonCommitComputation() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole agent1 = cmfEM.findRoleByName("agent1");
        // Both lists start at second 1, so their samples are aligned at seconds 1, 2 and 3; the
        // expected value 1 matches the last attempt count 6 minus the last success count 5.
        ImmutableMap<MetricEnum, List<DoubleMetricValue>> metrics = ImmutableMap.of(
            MetricEnum.EVENT_PUT_SUCCESS_COUNT,
            buildValueListWithStartTime(1L, 1d, 3d, 5d),
            MetricEnum.EVENT_PUT_ATTEMPT_COUNT,
            buildValueListWithStartTime(1L, 6d, 6d, 6d)
        );
        FlumeComponentsSummary.ChannelSummary channel =
            new FlumeComponentsSummary.ChannelSummary(agent1, "channel", metrics);

        // The assertion compares the long-truncated value, so any result in [1, 2) passes.
        Assert.assertEquals(1.0, channel.putUncommitted.longValue(), EPSILON);
      }
    });
  }

  /**
   * The first value is stamped startTimeSec and each later one a second after the one before; the
   * post-increment changes only the local copy.
   */
  private static List<DoubleMetricValue> buildValueListWithStartTime(
      long startTimeSec,
      Double... values) {
    List<DoubleMetricValue> res = Lists.newArrayListWithCapacity(values.length);
    for (Double value : values) {
      DoubleMetricValue dmv = new DoubleMetricValue();
      dmv.setTimestampSeconds(startTimeSec++);
      dmv.setValue(value);
      res.add(dmv);
    }
    return res;
  }

  private static List<DoubleMetricValue> buildValueList(Double... values) {
    // Separate calls draw independent start times, so lists built here generally do not line up in
    // time.
    return buildValueListWithStartTime(Math.abs(new Random().nextInt()), values);
  }
}
