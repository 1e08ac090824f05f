/*
 * Tests AgentLogArchiver and AgentLogRequester. The first test checks that a host's log stream is
 * written to a file named after the host. The second checks that AgentLogRequester.fromHosts gives
 * each host a byte limit equal to the smaller of the total cap split evenly and the per-agent cap.
 */
package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class AgentLogArchiverTest {

  @Test
  public void testAgentLogArchiver() throws Exception {
    File archiveDir = null;
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    try {
      archiveDir = Files.createTempDir();
      AgentLogRequester logRequester = mock(AgentLogRequester.class);
      DbHost host = mock(DbHost.class);
      String hostName = "somehost.example";
      String hostAddress = "203.0.113.1";
      when(host.getName()).thenReturn(hostName);
      when(host.getAddress()).thenReturn(hostAddress);
      when(logRequester.getHost()).thenReturn(host);
      String logString = "log contents";
      ByteArrayInputStream logData = new ByteArrayInputStream(logString.getBytes());
      // Stubbed only for the key "name-address"; if the archiver asked with a different key, the
      // mock would return null.
      when(logRequester.getLogInputStream(hostName + "-" + hostAddress)).thenReturn(logData);

      AgentLogArchiver archiver = new AgentLogArchiver(archiveDir, sdp, logRequester);

      archiver.archive();
      // Expected file is scm-agent-logs/somehost.example-203.0.113.1.zip. Its bytes are compared
      // raw with the log string, so the stream is expected to be copied unchanged.
      File agentLog = new File(archiveDir, "scm-agent-logs/" + hostName + "-" + hostAddress + ".zip");
      assert(agentLog.exists());
      assertEquals(logString, IOUtils.toString(new FileInputStream(agentLog)));
    } finally {
      TestUtils.deleteDirectory(archiveDir);
    }
  }

  @Test
  public void testDataCapEnforcement() {
    DbHost host1 = mock(DbHost.class);
    DbHost host2 = mock(DbHost.class);
    DbHost host3 = mock(DbHost.class);

    List<DbHost> hosts = Lists.newArrayList(host1, host2, host3);

    long maxDataCap = 33;
    long perAgentCap = 20;
    Collection<AgentLogRequester> logRequesters;

    // per agent cap high
    logRequesters = AgentLogRequester.fromHosts(hosts, maxDataCap,
        perAgentCap);
    for (AgentLogRequester logRequester : logRequesters) {
      // Integer division: 33 / 3 = 11, and min(11, 20) = 11, so the even share sets the limit.
      assertEquals(Math.min(maxDataCap / hosts.size(), perAgentCap), logRequester.getMaxBytesToCollect());
    }

    // per agent cap low
    maxDataCap = 100;
    perAgentCap = 20;
    logRequesters = AgentLogRequester.fromHosts(hosts, maxDataCap,
        perAgentCap);
    for (AgentLogRequester logRequester : logRequesters) {
      // 100 / 3 = 33, and min(33, 20) = 20, so the per-agent cap sets the limit.
      assertEquals(Math.min(maxDataCap / hosts.size(), perAgentCap), logRequester.getMaxBytesToCollect());
    }
  }
}
