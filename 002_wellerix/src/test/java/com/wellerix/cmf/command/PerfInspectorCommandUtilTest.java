/*
 * Checks PerfInspectorCommandUtil against canned JSON command-output files in TEST_RESOURCE_DIR.
 * The first group of tests checks constant consistency and parses a file directly into
 * per-target-host network stats. The host-based tests create database hosts inside
 * runInRollbackTransaction and pick one as the source. They then pass a single child command
 * result through validateResult, which builds the expected whole result and compares it with
 * prepareCommandResultHelper's output and its side map. Every expected number is copied from, or
 * derived from, the matching JSON file, so changing a resource file means changing the hand-built
 * expectations with it.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * The database-backed tests get a CmfEntityManager through runInRollbackTransaction, which this
 * class inherits through BaseTest and AbstractBaseTest.
 */
public class PerfInspectorCommandUtilTest extends BaseTest {
  /**
   * The trailing slash lets each test append a bare resource file name to this path.
   */
  final static String TEST_RESOURCE_DIR = "src/test/resources/com/wellerix/cmf/command/PerfInspectorCommandUtilTest/";

  @Test
  public void testConstants() {
    // Fails when a Reason constant is added without a matching entry in the status map, because
    // the map size must equal the enum's value count.
    Assert.assertEquals(PerfInspectorCommandResult.Reason.values().length,
        PerfInspectorCommandUtil.REASON_TO_CMD_OUTPUT_STATUS_MAP.size());

    // Higher latency is worse, so the bad latency threshold must sit at or above the concerning
    // one.
    Assert.assertTrue(PerfInspectorCommandUtil.DEFAULT_BAD_LATENCY_THRESHOLD_MILLISECS >=
        PerfInspectorCommandUtil.DEFAULT_CONCERNING_LATENCY_THRESHOLD_MILLISECS);
    // Lower bandwidth is worse, so the order is reversed: the bad bandwidth threshold must be at
    // or below the concerning one.
    Assert.assertTrue(PerfInspectorCommandUtil.DEFAULT_BAD_BANDWIDTH_THRESHOLD_BITS_PER_SEC <=
        PerfInspectorCommandUtil.DEFAULT_CONCERNING_BANDWIDTH_THRESHOLD_BITS_PER_SEC);
  }

  /**
   * Expects parsing of the command output in resultUnderScore.json to fail.
   */
  @Test(expected = JsonUtil2.JsonRuntimeException.class)
  public void testTargetHostWithUnderscore()
      throws IOException {
    // Judging by its name, this resource holds a target host name with an underscore.
    String filePath = TEST_RESOURCE_DIR + "resultUnderScore.json";
    // The test passes only if this call itself throws JsonRuntimeException; nothing after it would
    // run.
    PerfInspectorCommandUtil.getTargetHostsDiagnostics(filePath);
  }

  /**
   * Parses a file whose single target has both ping and bandwidth results, and checks that the
   * bandwidth figures come through as bits per second.
   */
  @Test
  public void testTargetHostWithBandwidth()
      throws IOException {
    // Get actual result
    String filePath = TEST_RESOURCE_DIR + "resultBandwidth.json";
    PerfInspectorCommandResult.NetworkDiagnostics.TargetHostsDiagnostics actualThd =
        PerfInspectorCommandUtil.getTargetHostsDiagnostics(filePath);
    // getOnlyElement on the next line would also throw on any other count, but this assert gives a
    // clearer failure.
    Assert.assertEquals(1, actualThd.targetHostsNetStats.size());
    PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats actualNetStats =
        Iterables.getOnlyElement(actualThd.targetHostsNetStats);

    // calculate expected result for h0, based on resultBandwidth.json
    PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats expectedNetStats =
        new PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats();
    // These values are copied from resultBandwidth.json; the assert relies on TargetHostNetStats
    // equality comparing these fields.
    expectedNetStats.hostName = "h0";
    expectedNetStats.success = true;
    expectedNetStats.maxLatencyMillisecs = 43.673F;
    expectedNetStats.avgLatencyMillisecs = 42.806F;
    expectedNetStats.minLatencyMillisecs = 42.602F;
    expectedNetStats.mdevLatencyMillisecs = 0.354F;
    expectedNetStats.packetLossPercent = 0.0F;
    expectedNetStats.bwReceivedBitsPerSecond = 4.95293E+08F;
    expectedNetStats.bwSentBitsPerSecond = 4.96237E+08F;
    Assert.assertEquals(expectedNetStats, actualNetStats);
  }

  /**
   * Uses the same single-host layout as the bandwidth test, but the file has no bandwidth section.
   */
  @Test
  public void testTargetHostNoBandwidth()
      throws IOException {
    // Get actual result
    String filePath = TEST_RESOURCE_DIR + "resultNoBandwidth.json";
    PerfInspectorCommandResult.NetworkDiagnostics.TargetHostsDiagnostics actualThd =
        PerfInspectorCommandUtil.getTargetHostsDiagnostics(filePath);
    Assert.assertEquals(1, actualThd.targetHostsNetStats.size());
    PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats actualNetStats =
        Iterables.getOnlyElement(actualThd.targetHostsNetStats);

    // calculate expected result for h0, based on resultNoBandwidth.json
    PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats expectedNetStats =
        new PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats();
    expectedNetStats.hostName = "h0";
    expectedNetStats.success = true;
    expectedNetStats.maxLatencyMillisecs = 9.911F;
    expectedNetStats.avgLatencyMillisecs = 9.826F;
    expectedNetStats.minLatencyMillisecs = 9.713F;
    expectedNetStats.mdevLatencyMillisecs = 0.105F;
    expectedNetStats.packetLossPercent = 0.0F;
    // When bandwidth is absent, the parser must leave both bandwidth fields null rather than zero.
    expectedNetStats.bwReceivedBitsPerSecond = null;
    expectedNetStats.bwSentBitsPerSecond = null;
    Assert.assertEquals(expectedNetStats, actualNetStats);
  }

  /**
   * Checks the full result for one source host with one target, where the only outcome is bad
   * latency.
   */
  @Test
  public void testSingleTargetHost() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // numHosts is used twice: as the number of database hosts to create and as the expected
        // count for the single reason.
        int numHosts = 1;
        List<DbHost> dbHostList = TestClusterSetupUtils.setupHosts(numHosts,
            cmfEM.getHostsConfigProvider(), cmfEM);
        // getOnlyElement makes the test fail outright if setupHosts returns anything other than
        // one host.
        DbHost srcHost = Iterables.getOnlyElement(dbHostList);

        // Get the actual result
        String filePath = TEST_RESOURCE_DIR + "resultOneHost.json";

        // Calculate expected result, based on resultOneHost.json
        PerfInspectorCommandResult.Reason expectedReason =
            PerfInspectorCommandResult.Reason.BAD_LATENCY;
        // A single BAD reason makes the overall status BAD. The roughly 9.8 ms average in
        // resultOneHost.json is expected to cross the util's bad latency threshold.
        PerfInspectorCommandResult.Status expectedStatus =
            PerfInspectorCommandResult.Status.BAD;

        PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats
            expectedNetStats =
            new PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats();
        expectedNetStats.hostName = "h0";
        expectedNetStats.success = true;
        expectedNetStats.maxLatencyMillisecs = 9.911F;
        expectedNetStats.avgLatencyMillisecs = 9.826F;
        expectedNetStats.minLatencyMillisecs = 9.713F;
        expectedNetStats.mdevLatencyMillisecs = 0.105F;
        expectedNetStats.packetLossPercent = 0.0F;

        // calc expected summary stats
        PerfInspectorCommandResult.NetworkDiagnostics.SummaryStats
            expectedSummaryStats = new
            PerfInspectorCommandResult.NetworkDiagnostics.SummaryStats();
        // Summary latency works over per-host averages rather than per-host min and max. With one
        // host, min, max and avg are therefore all 9.826. The bandwidth summary fields stay unset
        // because this file has no bandwidth data.
        expectedSummaryStats.maxLatencyMillisecs = expectedNetStats
            .avgLatencyMillisecs;
        expectedSummaryStats.avgLatencyMillisecs = expectedNetStats
            .avgLatencyMillisecs;
        expectedSummaryStats.minLatencyMillisecs = expectedNetStats
            .avgLatencyMillisecs;
        expectedSummaryStats.numTargetHosts = 1;

        // The reason list holds one entry counting all numHosts targets under BAD_LATENCY.
        validateResult(srcHost, filePath, expectedStatus,
            PerfInspectorCommandResult.NetworkDiagnostics.TargetHostsDiagnostics
                .of
                    (Lists.newArrayList(expectedNetStats)),
            Lists.newArrayList(PerfInspectorCommandResult.ReasonTestCount.of
                (expectedReason, numHosts)), expectedSummaryStats);
      }
    });

  }

  /**
   * Checks two reachable targets whose latency and bandwidth are both good, so both fall under one
   * GOOD reason.
   */
  @Test
  public void testMultipleGoodHosts() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        int numHosts = 2;
        List<DbHost> dbHostList = TestClusterSetupUtils.setupHosts(numHosts,
            cmfEM.getHostsConfigProvider(), cmfEM);
        // The first created host is the source; the targets h0 and h1 come from the JSON file, not
        // from dbHostList.
        DbHost srcHost = dbHostList.get(0);
        String filePath = TEST_RESOURCE_DIR + "resultMultiGoodHosts.json";

        // Calculate expected result, based on resultMultiGoodHosts.json
        PerfInspectorCommandResult.Status expectedStatus =
            PerfInspectorCommandResult.Status.GOOD;
        // Both hosts share this reason, so a single ReasonTestCount with count numHosts (2) is
        // expected rather than one entry per host.
        PerfInspectorCommandResult.Reason expectedReason = PerfInspectorCommandResult.Reason.GOOD;

        PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats
            expectedNetStats0 =
            new PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats();
        expectedNetStats0.hostName = "h0";
        expectedNetStats0.success = true;
        expectedNetStats0.maxLatencyMillisecs = 0.911F;
        expectedNetStats0.avgLatencyMillisecs = 0.826F;
        expectedNetStats0.minLatencyMillisecs = 0.713F;
        expectedNetStats0.mdevLatencyMillisecs = 0.105F;
        expectedNetStats0.packetLossPercent = 0.0F;
        expectedNetStats0.bwSentBitsPerSecond = 3.526422E9F;
        expectedNetStats0.bwReceivedBitsPerSecond = 3.525388E9F;

        PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats
            expectedNetStats1 =
            new PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats();
        expectedNetStats1.hostName = "h1";
        expectedNetStats1.success = true;
        expectedNetStats1.maxLatencyMillisecs = 0.911F;
        expectedNetStats1.avgLatencyMillisecs = 0.826F;
        expectedNetStats1.minLatencyMillisecs = 0.713F;
        expectedNetStats1.mdevLatencyMillisecs = 0.105F;
        expectedNetStats1.packetLossPercent = 0.0F;
        expectedNetStats1.bwSentBitsPerSecond = 3.78839E9F;
        expectedNetStats1.bwReceivedBitsPerSecond = 3.785663E9F;
        PerfInspectorCommandResult.NetworkDiagnostics.SummaryStats
            expectedSummaryStats = new
            PerfInspectorCommandResult
                .NetworkDiagnostics.SummaryStats();
        // Both targets average 0.826 ms, so the summary min, max and avg latency all equal that
        // value.
        expectedSummaryStats.avgLatencyMillisecs = expectedNetStats0
            .avgLatencyMillisecs;
        expectedSummaryStats.minLatencyMillisecs = expectedNetStats0
            .avgLatencyMillisecs;
        expectedSummaryStats.maxLatencyMillisecs = expectedNetStats0
            .avgLatencyMillisecs;
        // Per-host bandwidth is the mean of sent and received. For h0 that is (3.526422e9 +
        // 3.525388e9) / 2 = 3.525905e9, the lower of the two hosts.
        expectedSummaryStats.minBwBitsPerSecond = (expectedNetStats0
            .bwSentBitsPerSecond + expectedNetStats0
            .bwReceivedBitsPerSecond) / 2;
        // For h1, (3.78839e9 + 3.785663e9) / 2 = 3.7870265e9, the higher host mean.
        expectedSummaryStats.maxBwBitsPerSecond = (expectedNetStats1
            .bwSentBitsPerSecond + expectedNetStats1
            .bwReceivedBitsPerSecond) / 2;
        // Averaging all four directional figures equals averaging the two host means: (3.525905e9
        // + 3.7870265e9) / 2 = 3.65646575e9.
        expectedSummaryStats.avgBwBitsPerSecond = (expectedNetStats0
            .bwSentBitsPerSecond + expectedNetStats0
            .bwReceivedBitsPerSecond + expectedNetStats1
            .bwSentBitsPerSecond + expectedNetStats1
            .bwReceivedBitsPerSecond) / 4;
        expectedSummaryStats.numTargetHosts = numHosts;


        validateResult(srcHost, filePath, expectedStatus,
            PerfInspectorCommandResult.NetworkDiagnostics.TargetHostsDiagnostics
                .of
                    (
                        Lists.newArrayList(expectedNetStats0, expectedNetStats1)),
            Lists.newArrayList(PerfInspectorCommandResult.ReasonTestCount.of
                (expectedReason, numHosts)), expectedSummaryStats);
      }
    });
  }

  /**
   * Covers six targets, each built to trigger a different reason, so the summary must skip
   * unusable figures and the overall status must take the bad outcomes into account.
   */
  @Test
  public void testMultipleGoodBadHosts() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Six hosts are created so that numTargetHosts and the latency divisor below can be
        // derived from numHosts.
        int numHosts = 6;
        List<DbHost> dbHostList = TestClusterSetupUtils.setupHosts(numHosts,
            cmfEM.getHostsConfigProvider(), cmfEM);
        DbHost srcHost = dbHostList.get(0);
        String filePath = TEST_RESOURCE_DIR + "resultMultiGoodBadHosts.json";

        // Calculate expected result
        // Calculate expectedNetStats
        // (0): Bad latency
        PerfInspectorCommandResult
            .NetworkDiagnostics.TargetHostNetStats expectedNetStats0 =
            new PerfInspectorCommandResult.NetworkDiagnostics
                .TargetHostNetStats();
        expectedNetStats0.hostName = "h0";
        expectedNetStats0.success = true;
        expectedNetStats0.maxLatencyMillisecs = 9.911F;
        expectedNetStats0.avgLatencyMillisecs = 9.826F;
        expectedNetStats0.minLatencyMillisecs = 9.713F;
        expectedNetStats0.mdevLatencyMillisecs = 0.105F;
        expectedNetStats0.packetLossPercent = 0.0F;

        // (1): Good latency
        PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats
            expectedNetStats1 =
            new PerfInspectorCommandResult.NetworkDiagnostics
                .TargetHostNetStats();
        expectedNetStats1.hostName = "h1";
        expectedNetStats1.success = true;
        expectedNetStats1.maxLatencyMillisecs = 0.911F;
        expectedNetStats1.avgLatencyMillisecs = 0.826F;
        expectedNetStats1.minLatencyMillisecs = 0.713F;
        expectedNetStats1.mdevLatencyMillisecs = 0.105F;
        expectedNetStats1.packetLossPercent = 0.0F;

        // (2):  Good latency with high packet loss
        PerfInspectorCommandResult.NetworkDiagnostics.TargetHostNetStats
            expectedNetStats2 =
            new PerfInspectorCommandResult.NetworkDiagnostics
                .TargetHostNetStats();
        expectedNetStats2.hostName = "h2";
        expectedNetStats2.success = true;
        expectedNetStats2.maxLatencyMillisecs = 0.911F;
        expectedNetStats2.avgLatencyMillisecs = 0.826F;
        expectedNetStats2.minLatencyMillisecs = 0.713F;
        expectedNetStats2.mdevLatencyMillisecs = 0.105F;
        expectedNetStats2.packetLossPercent = 20.0F;

        // (3): Unreachable host, no ping stats
        PerfInspectorCommandResult
            .NetworkDiagnostics.TargetHostNetStats expectedNetStats3 =
            new PerfInspectorCommandResult.NetworkDiagnostics
                .TargetHostNetStats();
        // For an unreachable target, the parser is expected to report success false and -1 in
        // every ping field rather than leaving them unset.
        expectedNetStats3.hostName = "h3";
        expectedNetStats3.success = false;
        expectedNetStats3.maxLatencyMillisecs = -1F;
        expectedNetStats3.avgLatencyMillisecs = -1F;
        expectedNetStats3.minLatencyMillisecs = -1F;
        expectedNetStats3.mdevLatencyMillisecs = -1F;
        expectedNetStats3.packetLossPercent = -1F;

        // (4): Good latency with bad network bandwidth
        PerfInspectorCommandResult
            .NetworkDiagnostics.TargetHostNetStats expectedNetStats4 =
            new PerfInspectorCommandResult.NetworkDiagnostics
                .TargetHostNetStats();
        expectedNetStats4.hostName = "h4";
        expectedNetStats4.success = true;
        expectedNetStats4.maxLatencyMillisecs = 0.911F;
        expectedNetStats4.avgLatencyMillisecs = 0.826F;
        expectedNetStats4.minLatencyMillisecs = 0.713F;
        expectedNetStats4.mdevLatencyMillisecs = 0.105F;
        expectedNetStats4.packetLossPercent = 0.0F;
        // The mean is (1.5039e8 + 1.40663e8) / 2 = 1.455265e8. This is expected to fall below the
        // bad bandwidth threshold even though latency is good.
        expectedNetStats4.bwSentBitsPerSecond = 1.5039E8F;
        expectedNetStats4.bwReceivedBitsPerSecond = 1.40663E8F;

        // (5): Good latency with concerning network bandwidth
        PerfInspectorCommandResult
            .NetworkDiagnostics.TargetHostNetStats expectedNetStats5 =
            new PerfInspectorCommandResult
                .NetworkDiagnostics.TargetHostNetStats();
        expectedNetStats5.hostName = "h5";
        expectedNetStats5.success = true;
        expectedNetStats5.maxLatencyMillisecs = 0.911F;
        expectedNetStats5.avgLatencyMillisecs = 0.826F;
        expectedNetStats5.minLatencyMillisecs = 0.713F;
        expectedNetStats5.mdevLatencyMillisecs = 0.105F;
        expectedNetStats5.packetLossPercent = 0.0F;
        // The mean is (4.5039e8 + 4.40663e8) / 2 = 4.455265e8. This is expected to land between
        // the bad and concerning bandwidth thresholds.
        expectedNetStats5.bwSentBitsPerSecond = 4.5039E8F;
        expectedNetStats5.bwReceivedBitsPerSecond = 4.40663E8F;

        // Each target produces a distinct reason, so every reason appears once with count 1,
        // listed in host order h0 to h5.
        List<PerfInspectorCommandResult.ReasonTestCount>
            expectedReasonTestCountList =
            Lists.newArrayList
                (PerfInspectorCommandResult.ReasonTestCount.of
                    (PerfInspectorCommandResult.Reason.BAD_LATENCY, 1),
                    PerfInspectorCommandResult.ReasonTestCount.of
                        (PerfInspectorCommandResult.Reason.GOOD, 1),
                    PerfInspectorCommandResult.ReasonTestCount.of
                        (PerfInspectorCommandResult.Reason.BAD_PACKET_LOSS, 1),
                    PerfInspectorCommandResult.ReasonTestCount.of
                        (PerfInspectorCommandResult.Reason.BAD_UNREACHABLE, 1),
                    PerfInspectorCommandResult.ReasonTestCount.of
                        (PerfInspectorCommandResult.Reason.BAD_BANDWIDTH, 1),
                    PerfInspectorCommandResult.ReasonTestCount.of
                        (PerfInspectorCommandResult.Reason.CONCERNING_BANDWIDTH, 1));

        // Calculate expected summary.
        // Latency stats leave out the unreachable h3.
        // Network bandwidth only includes h4 and h5.
        PerfInspectorCommandResult.NetworkDiagnostics.SummaryStats
            expectedSummaryStats =
            new PerfInspectorCommandResult.NetworkDiagnostics.SummaryStats();
        // numTargetHosts counts all six targets, including the unreachable h3.
        expectedSummaryStats.numTargetHosts = numHosts;
        // h1, h2, h4 and h5 all average 0.826 ms, so h1 stands for the minimum. The maximum is h0
        // at 9.826 ms.
        expectedSummaryStats.minLatencyMillisecs = expectedNetStats1
            .avgLatencyMillisecs;
        expectedSummaryStats.maxLatencyMillisecs = expectedNetStats0
            .avgLatencyMillisecs;
        // Only the five reachable hosts are summed, hence the divisor numHosts - 1: (9.826 + 4 ×
        // 0.826) / 5 = 13.13 / 5 = 2.626 ms.
        expectedSummaryStats.avgLatencyMillisecs = (expectedNetStats0
            .avgLatencyMillisecs + expectedNetStats1.avgLatencyMillisecs +
            expectedNetStats2.avgLatencyMillisecs + expectedNetStats4
            .avgLatencyMillisecs + expectedNetStats5.avgLatencyMillisecs) / (
            numHosts - 1);
        // Only h4 and h5 carry bandwidth. The minimum is h4's mean of 1.455265e8 and the maximum
        // is h5's mean of 4.455265e8.
        expectedSummaryStats.minBwBitsPerSecond = (expectedNetStats4
            .bwReceivedBitsPerSecond + expectedNetStats4
            .bwSentBitsPerSecond) / 2;
        expectedSummaryStats.maxBwBitsPerSecond = (expectedNetStats5
            .bwReceivedBitsPerSecond + expectedNetStats5
            .bwSentBitsPerSecond) / 2;
        // The sum of the four figures over 4 is (1.455265e8 + 4.455265e8) / 2 = 2.955265e8.
        expectedSummaryStats.avgBwBitsPerSecond = (expectedNetStats4
            .bwSentBitsPerSecond + expectedNetStats4
            .bwReceivedBitsPerSecond + expectedNetStats5
            .bwSentBitsPerSecond + expectedNetStats5
            .bwReceivedBitsPerSecond) / 4;

        // The overall status is expected to be BAD even though some targets are GOOD or
        // CONCERNING, because BAD reasons are present.
        validateResult(srcHost, filePath, PerfInspectorCommandResult
                .Status.BAD,
            PerfInspectorCommandResult.NetworkDiagnostics.TargetHostsDiagnostics
                .of(Lists.newArrayList(expectedNetStats0, expectedNetStats1,
                expectedNetStats2, expectedNetStats3,
                expectedNetStats4, expectedNetStats5
            )), expectedReasonTestCountList, expectedSummaryStats);
      }
    });
  }

  /**
   * Builds the expected PerfInspectorCommandResult for one source host and runs
   * prepareCommandResultHelper on a single child result. It checks the returned result and,
   * separately, the per-target stats that the helper stores in a map. Callers pass the status,
   * reason counts and summary derived from their JSON file.
   */
  private void validateResult(DbHost srcHost, String filePath,
      PerfInspectorCommandResult.Status expectedStatus,
      PerfInspectorCommandResult.NetworkDiagnostics.TargetHostsDiagnostics
          expectedTgtHostsDiags,
      List<PerfInspectorCommandResult.ReasonTestCount>
          expectedReasonTestCountList,
      PerfInspectorCommandResult.NetworkDiagnostics.SummaryStats
          expectedSummaryStats) {
    // Calculate expectedNd
    long commandId = 1;
    // The expected NetworkDiagnostics carries no target-host stats. Those are checked through the
    // map at the end, not through expectedResult.
    PerfInspectorCommandResult.NetworkDiagnostics expectedNd =
        PerfInspectorCommandResult.NetworkDiagnostics.of
            (PerfInspectorCommandResult.NetworkDiagnostics
                    .SourceHost.of(srcHost.getName(), srcHost.getIpAddress(),
                    null,
                    srcHost.getRackId()), true, expectedStatus, commandId,
                expectedReasonTestCountList, expectedSummaryStats);
    expectedNd.status = expectedStatus;
    expectedNd.reasonTestCountList = expectedReasonTestCountList;
    List<PerfInspectorCommandResult.NetworkDiagnostics> expectedNdList = Lists
        .newArrayList(expectedNd);

    // With only one source host, the top-level Summary repeats that host's status and reason
    // counts.
    PerfInspectorCommandResult expectedResult =
        PerfInspectorCommandResult.of(PerfInspectorCommandResult.Summary.of
                (expectedStatus, expectedReasonTestCountList),
            PerfInspectorCommandResult.Details.of(expectedNdList));

    // Get actual result
    Map<String,
        PerfInspectorCommandResult.NetworkDiagnostics.TargetHostsDiagnostics>
        srcHostToTargetHostsDiagnosticsMap = Maps.newHashMap();
    // commandId, filePath and the true flag given here match the values used to build expectedNd,
    // so the two results can be equal.
    PerfInspectorCommandResult actualResult =
        PerfInspectorCommandUtil.prepareCommandResultHelper(Lists.newArrayList
                (PerfInspectorCommandUtil.ChildCmdResultParams.of(srcHost,
                    commandId, filePath, true)),
            srcHostToTargetHostsDiagnosticsMap);

    // Compare the results
    Assert.assertEquals(expectedResult, actualResult);
    // A missing map entry for the source host would make get return null and fail this assert.
    Assert.assertEquals(expectedTgtHostsDiags, srcHostToTargetHostsDiagnosticsMap
        .get(srcHost.getName()));
  }
}
