/*
 * Drives AgentProtocolImpl.heartbeat through five cycles against a database set up by CLI
 * commands, checking when the server resends its data and when it only echoes a hash. The agent
 * sends back the last response hash it received. The test expects a matching hash to bring back no
 * data and an unchanged hash, while a server-side change such as starting a role brings a new hash
 * and fresh data. Between cycles it opens read-only entity managers to check what the heartbeat
 * stored for the host and its processes.
 */
package com.wellerix.server.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.CloudStatus;
import com.wellerix.cmf.protocol.HeartbeatRequest;
import com.wellerix.cmf.protocol.HeartbeatResponse;
import com.wellerix.cmf.protocol.HeartbeatStatus;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ProcessStats;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.components.ProcessStalenessInterceptor;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PartialHeartbeatTest extends BaseTest {

  /**
   * Sends full and partial heartbeats and checks the returned data hashes.
   */
  @Test
  public void testTheFlow() throws Exception {
    final String hostid = "host1";

    // Two distinct status hashes: the first goes with the full status in cycle 1, and the second
    // marks the changed status in cycle 5.
    ByteBuffer requestHash1 = ByteBuffer.wrap("DEADBEEF".getBytes());
    ByteBuffer requestHash2 = ByteBuffer.wrap("BEEFDEAD".getBytes());

    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost host1 host1 1.1.1.1 /default",
      "createservice greet1 GREET",
      "createrole english1 greet1 host1 ENGLISH"
    ));

    // Adds a MGMT service with an ACTIVITYMONITOR role on host1; the firehose entry asserted after
    // cycle 1 points at this host.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      TestUtils.createServiceString("myservice", "MGMT"),
      TestUtils.createRoleString(
        "fh1", "myservice", "host1",
        MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name())
    ));
    
    // emf, om, app, sdp and the other collaborators passed here that are not built inline are not
    // declared in this class and come from BaseTest.
    AgentProtocolImpl agent = new AgentProtocolImpl(
        this.emf, this.om,
        createHeartbeatHandlerInfoCache(), 
        null,
        app,
        scmParamTrackerStore,
        descriptorFactory,
        new ProcessStalenessInterceptor(shr, emf),
        stalenessCheckerMock);

    // Confirms that the CLI setup committed the greet1 service and its english1 role before any
    // heartbeat is sent.
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService s = cmfEM.findServiceByName("greet1");
      assertNotNull(s);
      DbRole r = s.getRoleWithName("english1");
      assertNotNull(r);
    } finally {
      cmfEM.close();
    }

    // Cycle 1, Full heartbeat
    //  Add a host agent heartbeat for host1
    HeartbeatRequest hr = new HeartbeatRequest();
    hr.setHostId("host1");
    hr.setStatus(new HeartbeatStatus());
    hr.getStatus().setHost(new HostStatus());
    hr.getStatus().getHost().setHostName("host1");
    hr.getStatus().getHost().setIpAddress("127.0.0.1");
    hr.getStatus().getHost().setAgentUrl("http://some_agent_url/");
    hr.getStatus().getHost().setCloudStatus(new CloudStatus());
    hr.setHostStats(new HostStats());
    hr.getHostStats().setLoadAvg(Lists.newArrayList((float) 1.0, (float) 2.0, (float) 3.0));
    hr.getHostStats().setPhysicalMemoryTotal(42L);
    hr.getHostStats().setPhysicalMemoryUsed(41L);
    hr.getHostStats().setVirtualMemoryTotal(50L);
    hr.getHostStats().setVirtualMemoryUsed(48L);
    // With no previous response hash to match, the test expects the reply to carry full data.
    hr.setLastResponseHash(ByteBuffer.allocate(0));
    hr.getStatus().setProcesses(Lists.<ProcessStatus>newArrayList());
    hr.setProcessStats(Lists.<ProcessStats>newArrayList());
    hr.setStatusHash(requestHash1);

    HeartbeatResponse hrr = agent.heartbeat(hr);
    // Kept so later cycles can send it back as the last response hash and compare the replies with
    // it.
    ByteBuffer responseHash = hrr.getDataHash();

    assertNotNull(hrr.getDataHash());
    assertNotNull(hrr.getDataHash());

    // The first firehose entry must name host1, with port 9999 and report interval 60, as produced
    // by the server for the role created above.
    assertEquals("host1", hrr.getData().getFirehoses().get(0).getAddress());
    assertEquals(9999, hrr.getData().getFirehoses().get(0).getPort().longValue());
    assertEquals(60, hrr.getData().getFirehoses().get(0).getReportInterval().longValue());

    // Each check uses a fresh read-only manager closed in finally; the stored heartbeat must hold
    // the status, the stats and the status hash sent in cycle 1.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost h = cmfEM.findHostByHostId("host1");
      TestUtils.setHostCDHVersion(h, Enums.HostCDHVersion.oldestSupportedVersion());
      assertNotNull(h);

      DbHostHeartbeat hhb = h.getHeartbeat();
      assertNotNull(h);

      HostStatus status = hhb.getHostStatus();
      assertNotNull(status);

      HostStats stats = hhb.getHostStats();
      assertNotNull(stats);

      assertEquals(requestHash1, hhb.getStatusHash());
    } finally {
      cmfEM.close();
    }

    // Cycle 2, Host heartbeat (null status)
    hr.setStatus(null);
    // Echoing the cycle 1 hash with no status must return the same hash and no data.
    hr.setLastResponseHash(responseHash);
    hrr = agent.heartbeat(hr);
    assertEquals(hrr.getDataHash(), responseHash);
    assertNull(hrr.getData());

    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost h = cmfEM.findHostByHostId("host1");
      assertNotNull(h);

      DbHostHeartbeat hhb = h.getHeartbeat();
      assertNotNull(h);

      HostStatus status = hhb.getHostStatus();
      assertNotNull(status);

      HostStats stats = hhb.getHostStats();
      assertNotNull(stats);

      // A null status leaves the stored status and its hash from cycle 1 in place.
      assertEquals(requestHash1, hhb.getStatusHash());
    } finally {
      cmfEM.close();
    }

    // Cycle 3, Full heartbeat (role started, so new data is sent)
    TestUtils.interpretCli(sdp, Lists.newArrayList("execute_role_cmd english1 Start"));

    // The request still carries the cycle 1 hash, but starting english1 changed the server's data,
    // so a new hash and data are expected.
    hrr = agent.heartbeat(hr);
    assertFalse(hrr.getDataHash().equals(responseHash));
    assertNotNull(hrr.getData());
    responseHash = hrr.getDataHash();
    // Sending the new hash back is what makes cycle 4 receive no data.
    hr.setLastResponseHash(responseHash);

    // Cycle 4, Host only
    hrr = agent.heartbeat(hr);
    assertEquals(hrr.getDataHash(), responseHash);
    assertNull(hrr.getData());

    // Cycle 5, new status with process stdout, stderr
    hr.setStatusHash(requestHash2);
    hr.setStatus(new HeartbeatStatus());
    hr.getStatus().setHost(new HostStatus());
    hr.getStatus().getHost().setHostName("host1");
    hr.getStatus().getHost().setIpAddress("127.0.0.1");
    hr.getStatus().getHost().setAgentUrl("http://some_agent_url/");
    hr.getStatus().getHost().setCloudStatus(new CloudStatus());
    hr.getStatus().setProcesses(Lists.<ProcessStatus>newArrayList());

    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService s = cmfEM.findServiceByName("greet1");
      assertNotNull(s);
      DbRole r = s.getRoleWithName("english1");
      assertNotNull(r);

      // Adds one status (UP, with stdout and stderr tails) and one stats entry per process of
      // english1; the stats list is the one set in cycle 1 and is appended to.
      for (DbProcess process: r.getImmutableProcesses()) {
        ProcessStatus ps = new ProcessStatus();
        ps.setName(process.getName());
        ps.setStatus("UP");
        ps.setStdoutTail("stdout");
        ps.setStderrTail("stderr");
        hr.getStatus().getProcesses().add(ps);

        ProcessStats stats = new ProcessStats();
        stats.setId(process.getId());
        hr.getProcessStats().add(stats);
      }
    } finally {
      cmfEM.close();
    }

    // A status change alone does not alter the data hash, so the reply still carries no data.
    hrr = agent.heartbeat(hr);
    assertEquals(hrr.getDataHash(), responseHash);
    assertNull(hrr.getData());

    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService s = cmfEM.findServiceByName("greet1");
      assertNotNull(s);
      DbRole r = s.getRoleWithName("english1");
      assertNotNull(r);
      // The reported UP status must have been stored on the heartbeat of every process of the
      // role.
      for (DbProcess process: r.getImmutableProcesses()) {
        assertEquals("UP", process.getProcessHeartbeat().getStatus().getStatus().toString());
      }
    } finally {
      cmfEM.close();
    }

  }
}
