package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.server.cmf.log.LogInfo;
import com.wellerix.server.cmf.log.LogSearcher;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Checks how the total byte cap for a collection is divided between impalad query log requests and
 * the agent, using three mocked hosts.
 */
public class ImpalaQueryLogRequestInfoTest  {

  @Test
  public void testDataCapEnforcement() {
    DbHost host1 = Mockito.mock(DbHost.class);
    DbHost host2 = Mockito.mock(DbHost.class);
    DbHost host3 = Mockito.mock(DbHost.class);

    // Only impalad logs count towards the split; the statestore log and the empty host2 set must
    // be ignored, leaving 4 impalad logs.
    Map<DbHost, Set<LogInfo>> logInfo = Maps.newHashMap();
    // We report 3 logs for this host, all impalads.
    logInfo.put(host1, ImmutableSet.<LogInfo>of(
        new LogInfo("/path1", "/path1",
                    LogSearcher.LogFileType.GLOG, 0L,
                    ImpalaServiceHandler.RoleNames.IMPALAD.toString()),
        new LogInfo("/path2", "/path2",
                    LogSearcher.LogFileType.GLOG, 1L,
                    ImpalaServiceHandler.RoleNames.IMPALAD.toString()),
        new LogInfo("/path3", "/path3",
                    LogSearcher.LogFileType.GLOG, 2L,
                    ImpalaServiceHandler.RoleNames.IMPALAD.toString())));
    // We report no logs for this host.
    logInfo.put(host2, ImmutableSet.<LogInfo>of());
    // We report 2 logs for this host. 1 statestore and one impalad.
    logInfo.put(host3, ImmutableSet.<LogInfo>of(
        new LogInfo("/path1", "/path1",
                    LogSearcher.LogFileType.GLOG, 0L,
                    ImpalaServiceHandler.RoleNames.STATESTORE.toString()),
        new LogInfo("/path2", "/path2",
                    LogSearcher.LogFileType.GLOG, 1L,
                    ImpalaServiceHandler.RoleNames.IMPALAD.toString())));

    long maxDataCap = 33;
    long perAgentCap = 20;

    // The agent cap is not used. Agent cap is 20, but the total cap split
    // across the impalad logs is smaller.
    Collection<ImpalaQueryLogRequestInfo> infos = ImpalaQueryLogRequestInfo.fromHosts(
        logInfo, maxDataCap, perAgentCap);
    // Total Impalad logs we report: 4. 3 from host1 and 1 from host3.
    // Each request is capped to maxDataCap / 4.
    for (ImpalaQueryLogRequestInfo info : infos) {
      // Integer division: 33 / 4 = 8 bytes per request, below the per-agent cap of 20, so the
      // smaller share wins.
      Assert.assertEquals(maxDataCap / (long)4, info.getMaxBytesToCollect());
    }

    // One agent cap is used. It is 20 against 1000 bytes cap
    maxDataCap = 1000;
    // Here the split share is 1000 / 4 = 250, so the per-agent cap of 20 is the smaller and
    // becomes the per-request limit.
    perAgentCap = 20;
    infos = ImpalaQueryLogRequestInfo.fromHosts(logInfo, maxDataCap, perAgentCap);
    for (ImpalaQueryLogRequestInfo info : infos) {
      Assert.assertEquals(perAgentCap, info.getMaxBytesToCollect());
    }
  }

  /**
   * Checks the agent/impala split of the total cap as a function of how many hosts hold impalad
   * logs.
   */
  @Test
  public void testDataCapSplit() {
    DbHost host1 = Mockito.mock(DbHost.class);
    DbHost host2 = Mockito.mock(DbHost.class);
    DbHost host3 = Mockito.mock(DbHost.class);

    Map<DbHost, Set<LogInfo>> logInfo = Maps.newHashMap();
    // We report 3 logs for this host, all impalads.
    logInfo.put(host1, ImmutableSet.<LogInfo>of(
        new LogInfo("/path1", "/path1",
                    LogSearcher.LogFileType.GLOG, 0L,
                    ImpalaServiceHandler.RoleNames.IMPALAD.toString()),
        new LogInfo("/path2", "/path2",
                    LogSearcher.LogFileType.GLOG, 1L,
                    ImpalaServiceHandler.RoleNames.IMPALAD.toString()),
        new LogInfo("/path3", "/path3",
                    LogSearcher.LogFileType.GLOG, 2L,
                    ImpalaServiceHandler.RoleNames.IMPALAD.toString())));
    // We report no logs for this host.
    logInfo.put(host2, ImmutableSet.<LogInfo>of());
    // We report 2 logs for this host. 1 statestore and one impalad.
    logInfo.put(host3, ImmutableSet.<LogInfo>of(
        new LogInfo("/path1", "/path1",
                    LogSearcher.LogFileType.GLOG, 0L,
                    ImpalaServiceHandler.RoleNames.STATESTORE.toString()),
        new LogInfo("/path2", "/path2",
                    LogSearcher.LogFileType.GLOG, 1L,
                    ImpalaServiceHandler.RoleNames.IMPALAD.toString())));

    // host1 and host3 have impalad logs, host2 has none; the split gives impala and agent 500 each
    // here.
    long maxDataCap = 1000;

    // Impalad and agent cap should be half of the total cap (both host1 and host3
    // have logs for impala)
    Assert.assertEquals(500, ImpalaQueryLogRequestInfo.computeAgentMaxByteCap(
        maxDataCap, logInfo.keySet(), logInfo));
    Assert.assertEquals(500, ImpalaQueryLogRequestInfo.computeImpalaMaxByteCap(
        maxDataCap, logInfo.keySet(), logInfo));

    // With a larger total cap, impala and agent each get half of it.
    maxDataCap = 2000;
    Assert.assertEquals(1000, ImpalaQueryLogRequestInfo.computeAgentMaxByteCap(
        maxDataCap, logInfo.keySet(), logInfo));
    Assert.assertEquals(1000, ImpalaQueryLogRequestInfo.computeImpalaMaxByteCap(
        maxDataCap, logInfo.keySet(), logInfo));

    // A fresh map replaces the earlier one, so host3's logs from above do not carry over.
    logInfo = Maps.newHashMap();
    // No host reports any logs.
    logInfo.put(host1, ImmutableSet.<LogInfo>of());
    logInfo.put(host2, ImmutableSet.<LogInfo>of());
    logInfo.put(host3, ImmutableSet.<LogInfo>of());

    // With no impala log on any host, impala max cap is zero and the entire
    // cap goes to the agent.
    maxDataCap = 1000;
    Assert.assertEquals(1000, ImpalaQueryLogRequestInfo.computeAgentMaxByteCap(
        maxDataCap, logInfo.keySet(), logInfo));
    // With no impalad log anywhere, impala gets zero and the agent keeps the whole cap of 1000.
    Assert.assertEquals(0, ImpalaQueryLogRequestInfo.computeImpalaMaxByteCap(
        maxDataCap, logInfo.keySet(), logInfo));

    // With impala logs only on host3, impala gets a quarter of the cap and
    // the agent gets the rest.
    logInfo.put(host3, ImmutableSet.<LogInfo>of(
        new LogInfo("/path1", "/path1",
                    LogSearcher.LogFileType.GLOG, 0L,
                    ImpalaServiceHandler.RoleNames.STATESTORE.toString()),
        new LogInfo("/path2", "/path2",
                    LogSearcher.LogFileType.GLOG, 1L,
                    ImpalaServiceHandler.RoleNames.IMPALAD.toString())));
    // One of three hosts has impalad logs, so impala takes a quarter (250) and the agent the
    // remaining 750; both values are needed to sum to the total.
    Assert.assertEquals(750, ImpalaQueryLogRequestInfo.computeAgentMaxByteCap(
        maxDataCap, logInfo.keySet(), logInfo));
    Assert.assertEquals(250, ImpalaQueryLogRequestInfo.computeImpalaMaxByteCap(
        maxDataCap, logInfo.keySet(), logInfo));
  }
}
