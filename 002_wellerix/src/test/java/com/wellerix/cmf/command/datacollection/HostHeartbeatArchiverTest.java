/*
 * Checks that HostHeartbeatArchiver, given a list of hosts and a mocked CmfEntityManager, writes
 * host heartbeat data under the heartbeat directory of a temporary archive. One test builds a
 * single fully stubbed host and compares the written directory with a fixture tree. It also checks
 * that the written host status has an empty agent token. The other test puts a host whose
 * getHeartbeat throws ahead of the good one and checks that an error file is written for it. The
 * em mock is recreated before each test, and the host helpers stub its findHost, so they must run
 * after setup.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ProcessStats;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class HostHeartbeatArchiverTest {
  private CmfEntityManager em;

  /**
   * getResource resolves a path without a leading slash relative to this class's package, so the
   * fixture tree must sit under fixtures/ beside this test. If it is missing, getResource returns
   * null and getPath throws while the class initialises.
   */
  private static final String HOST_HEARTBEATS_FIXTURE =
      HostHeartbeatArchiverTest.class
          .getResource(
              new File("fixtures/", DataCollectionConstants.HOST_HEARTBEAT_DIR.getPath()).getPath())
          .getPath();

  @Before
  public void setup() {
    em = Mockito.mock(CmfEntityManager.class);
  }

  @Test
  public void testHeartbeatArchiving() throws Exception {
    File archiveDir = null;
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    try {
      archiveDir = Files.createTempDir();

      List<DbHost> hosts = Lists.newArrayList(getMockDbHost());

      HostHeartbeatArchiver archiver = new HostHeartbeatArchiver(archiveDir, sdp, hosts);
      // internalArchive is called directly with the mock em, so no real entity manager or
      // transaction is involved.
      archiver.internalArchive(em);

      File expectedHeartbeatsDir = new File(HOST_HEARTBEATS_FIXTURE);
      File actualHeartbeatsDir = new File(archiveDir, DataCollectionConstants.HOST_HEARTBEAT_DIR.getPath());
      Assert.assertTrue(actualHeartbeatsDir.exists());

      Utils.assertDirsEqual(expectedHeartbeatsDir, actualHeartbeatsDir, DataCollectionConstants.HOST_HEARTBEAT_DIR);
      Assert.assertTrue(
          Files.toString(new File(actualHeartbeatsDir, "host-0.0.0.0/host-status.json"),
              Charsets.UTF_8).contains("\"agent_token\" : \"\","));

    } finally {
      TestUtils.deleteDirectory(archiveDir);
    }
  }

  @Test
  public void testHeartbeatsSurviveHostException() throws Exception {
    File archiveDir = null;
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    try {
      archiveDir = Files.createTempDir();

      List<DbHost> hosts = Lists.newArrayList(getMockDbHost());
      // Index 0 puts the failing host before the good one in the list.
      hosts.add(0, getMockBadHost());

      HostHeartbeatArchiver archiver = new HostHeartbeatArchiver(archiveDir, sdp, hosts);
      archiver.internalArchive(em);

      File actualHeartbeatsDir = new File(archiveDir, DataCollectionConstants.HOST_HEARTBEAT_DIR.getPath());
      Assert.assertTrue(actualHeartbeatsDir.exists());

      Assert.assertTrue(new File(new File(actualHeartbeatsDir, "host2-0.0.0.1"), "host-error.txt").exists());

    } finally {
      TestUtils.deleteDirectory(archiveDir);
    }
  }

  private DbHost getMockDbHost() {
    DbHost host = Mockito.mock(DbHost.class);
    Mockito.when(host.getName()).thenReturn("host");
    Mockito.when(host.getAddress()).thenReturn("0.0.0.0");
    Mockito.when(host.getId()).thenReturn(1L);
    // getId is stubbed first so that host.getId() here yields 1L; an unstubbed long on a mock
    // returns 0, which would tie findHost to id 0 instead.
    Mockito.when(em.findHost(Mockito.eq(host.getId()))).thenReturn(host);

    // All stub values are fixed, zero or empty, so the archived output is the same on every run
    // and can equal the fixture.
    HostStatus hostStatus =
        HostStatus.newBuilder().setHostName("host").setIpAddress("0.0.0.0")
            .setAgentUrl("host")
            .setAgentToken(ByteBuffer.wrap(new byte[]{0, 1, 2})).build();
    HostStats hostStats =
        HostStats.newBuilder().setLoadAvg(Lists.<Float>newArrayList()).setPhysicalMemoryTotal(0L)
            .setPhysicalMemoryUsed(0L).setVirtualMemoryTotal(0L).setVirtualMemoryUsed(0L).build();

    DbHostHeartbeat hb = Mockito.mock(DbHostHeartbeat.class);
    Mockito.when(hb.getHostStatus()).thenReturn(hostStatus);
    Mockito.when(hb.getHostStats()).thenReturn(hostStats);
    Mockito.when(hb.getAgentProtocolVersion()).thenReturn(0L);
    Mockito.when(hb.getSecondsSinceLastSeen()).thenReturn(0L);
    Mockito.when(hb.getCpuUsageOverTime()).thenReturn(0d);
    Mockito.when(host.getHeartbeat()).thenReturn(hb);

    DbProcess process = Mockito.mock(DbProcess.class);
    DbProcessHeartbeat processHb = Mockito.mock(DbProcessHeartbeat.class);
    Mockito.when(processHb.getId()).thenReturn(1L);
    // The process id 100 recurs as the pid in ProcessStatus and as the id in ProcessStats, keeping
    // the three views of one process consistent.
    Mockito.when(processHb.getProcessId()).thenReturn(100L);
    Mockito.when(processHb.getTimestamp()).thenReturn(new Instant(0));
    ProcessStatus processStatus = ProcessStatus.newBuilder().setCmStatusCode("").setExitCode(0)
        .setName("").setPid(100).setRunGeneration(0).setStatus("").setStderrTail("").setStdoutTail("").build();
    Mockito.when(processHb.getStatus()).thenReturn(processStatus);
    ProcessStats processStats = ProcessStats.newBuilder().setCpuPercent(0d).setId(100L).setRss(0L).
        setSystemCpuTime(0f).setUserCpuTime(0f).setVms(0L).setWallclockTime(0).build();
    Mockito.when(processHb.getStats()).thenReturn(processStats);

    Mockito.when(process.getProcessHeartbeat()).thenReturn(processHb);
    Mockito.when(host.getImmutableProcesses()).thenReturn(Sets.newHashSet(process));

    return host;
  }

  private DbHost getMockBadHost() {
    DbHost host = Mockito.mock(DbHost.class);
    Mockito.when(host.getName()).thenReturn("host2");
    Mockito.when(host.getAddress()).thenReturn("0.0.0.1");
    // thenThrow makes every getHeartbeat call on this host throw a RuntimeException, which drives
    // the archiver's per-host failure path.
    Mockito.when(host.getHeartbeat()).thenThrow(new RuntimeException("Bad Host!"));
    Mockito.when(host.getId()).thenReturn(2L);
    Mockito.when(em.findHost(Mockito.eq(host.getId()))).thenReturn(host);
    return host;
  }

}
