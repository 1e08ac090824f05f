/*
 * Sends one minimal heartbeat through AgentProtocolImpl for each version number from 0 to 5.
 * Versions 0 through 4 must produce a non-null response, and version 5 must fail with
 * AvroRemoteException. The agent's collaborators (emf, om, app, the stores and mocks) come from
 * BaseTest, and each test builds a fresh agent.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.protocol.CloudStatus;
import com.wellerix.cmf.protocol.HeartbeatRequest;
import com.wellerix.cmf.protocol.HeartbeatResponse;
import com.wellerix.cmf.protocol.HeartbeatStatus;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.config.components.ProcessStalenessInterceptor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;

import org.apache.avro.AvroRemoteException;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test the handling of different heartbeat versions.
 */
public class HeartbeatVersionTest extends BaseTest {
  @Test
  public void testVersion0() throws AvroRemoteException {
    testHeartbeat(0L);
  }

  @Test
  public void testVersion1() throws AvroRemoteException {
    testHeartbeat(1L);
  }

  @Test
  public void testVersion2() throws AvroRemoteException {
    testHeartbeat(2L);
  }

  @Test
  public void testVersion3() throws AvroRemoteException {
    testHeartbeat(3L);
  }

  @Test
  public void testVersion4() throws AvroRemoteException {
    testHeartbeat(4L);
  }

  /**
   * Version 5 is the first value the handler is expected to refuse, and the exception escapes from
   * agent.heartbeat.
   */
  @Test(expected=AvroRemoteException.class)
  public void testVersion5() throws AvroRemoteException {
    testHeartbeat(5L);
  }

  /**
   * Generate a heartbeat request whose version is set to the specified value,
   * and test the handling of the heartbeat handler. 
   *
   * @param version The heartbeat version to use in the request.
   */
  private void testHeartbeat(long version)
      throws AvroRemoteException {
    // A new agent per call keeps one version's handling from affecting another; the fourth
    // constructor argument is left null.
    AgentProtocolImpl agent = new AgentProtocolImpl(emf, om,
        createHeartbeatHandlerInfoCache(), null, app, scmParamTrackerStore,
        descriptorFactory, new ProcessStalenessInterceptor(shr, emf),
        stalenessCheckerMock);
    // Every nested status and stats object is filled in so the handler finds each part present;
    // only the version differs between tests.
    HeartbeatRequest hr = new HeartbeatRequest();


    hr.setHostId("host-id");
    hr.setVersion(version);
    hr.setStatus(new HeartbeatStatus());
    hr.getStatus().setHost(new HostStatus());
    hr.getStatus().getHost().setHostName("host1");
    hr.getStatus().getHost().setIpAddress("127.0.0.1");
    hr.getStatus().getHost().setAgentUrl("http://some_agent_url/");
    hr.getStatus().getHost().setCloudStatus(new CloudStatus());
    hr.getStatus().getHost().setComponentInfo(ImmutableList.of());
    hr.setHostStats(new HostStats());
    hr.getHostStats().setLoadAvg(Lists.newArrayList(1F, 2F, 3F));
    hr.getHostStats().setPhysicalMemoryTotal(42L);
    hr.getHostStats().setPhysicalMemoryUsed(41L);
    hr.getHostStats().setVirtualMemoryTotal(50L);
    hr.getHostStats().setVirtualMemoryUsed(48L);
    // Empty hash buffers stand for a sender with no previous response or status hash.
    hr.setLastResponseHash(ByteBuffer.allocate(0));

    // Empty process lists mean the heartbeat reports no processes to reconcile.
    hr.getStatus().setProcesses(Lists.newArrayList());
    hr.setProcessStats(Lists.newArrayList());
    hr.setStatusHash(ByteBuffer.allocate(0));
    HeartbeatResponse hrr = agent.heartbeat(hr);
    // The only check is that a response exists; its contents are not inspected.
    Assert.assertNotNull(hrr);
  }
}
