package com.wellerix.server.cmf;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.CommandUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Tests the behaviour of the heartbeat requester.
 */
public class HeartbeatRequesterTest extends BaseTest {
  @Test
  public void testHeartbeatRequest() throws IOException {
    CmfEntityManager mockEm = mock(CmfEntityManager.class);
    MockHeartbeatRequester requester = new MockHeartbeatRequester();

    // Initial state: no queued request, nothing to commit.
    DbService service = new DbService("foo", "bar");
    DbCommand svcCmd = CommandUtils.createCommand(service, "foo");
    requester.addCommand(mockEm, svcCmd);
    // A service command with no child role commands does not queue any request.
    assertEquals(0, requester.queuedRequests());

    // Add a not-needed host instance.
    DbHost host1 = new DbHost("host1", "host1", "1.2.3.4" , "/default");
    // Mock this so we don't need to manipulate a lot of the object state.
    DbHost host2 = mock(DbHost.class);
    when(host2.getHostId()).thenReturn("host2");
    DbHostHeartbeat hb = new DbHostHeartbeat();
    // host2 reports agent protocol version 2, which alone does not trigger a request.
    hb.setAgentProtocolVersion(2L);
    when(host2.getHeartbeat()).thenReturn(hb);
    // This host has a newer agent and a known agent URL.
    DbHost host3 = mock(DbHost.class);
    when(host3.getHostId()).thenReturn("host3");
    hb = mock(DbHostHeartbeat.class);
    // host3 has protocol version 3 plus an agent URL and token, making it eligible for a heartbeat
    // request.
    when(hb.getAgentProtocolVersion()).thenReturn(3L);
    when(host3.getHeartbeat()).thenReturn(hb);
    HostStatus status = new HostStatus();
    status.setAgentUrl("http://example.com");
    status.setAgentToken(ByteBuffer.wrap("foo".getBytes()));
    when(hb.getHostStatus()).thenReturn(status);

    DbCommand hostCmd = CommandUtils.createCommand(host1, "foo");
    requester.addCommand(mockEm, hostCmd);
    // A command on host1 alone queues nothing.
    assertEquals(0, requester.queuedRequests());

    // Add a command for each one of those, still not enough to trigger a request.
    DbRole role = new DbRole("foo", "bar");
    role.setHost(host2);
    role.setService(service);
    DbCommand roleCmd = CommandUtils.createCommand(role, "foo");
    requester.addCommand(mockEm, roleCmd);
    assertEquals(0, requester.queuedRequests());
    role = new DbRole("foo", "bar");
    role.setHost(host3);
    role.setService(service);
    roleCmd = CommandUtils.createCommand(role, "foo");

    // When finally adding a valid host, then it should trigger a request.
    svcCmd.getChildren().add(roleCmd);
    // The host3 role command is reached only as a child of the service command, and this is the
    // first add that queues a request.
    requester.addCommand(mockEm, svcCmd);

    assertEquals(1, requester.queuedRequests());

    // Make sure we don't leak threads created by this class.
    requester.stop();
  }

  /**
   * Tests batching of heartbeat requests.
   */
  @Test
  public void testRequestBatching() {
    MockHeartbeatRequester requester = new MockHeartbeatRequester();

    HeartbeatRequester.HBRequest req = requester.new HBRequest();

    HostStatus mockStatus = mock(HostStatus.class);
    when(mockStatus.getAgentUrl()).thenReturn("http://agent:9000/");
    when(mockStatus.getAgentToken()).thenReturn(
        ByteBuffer.wrap("random_token".getBytes()));
    DbHostHeartbeat mockHeartbeat = mock(DbHostHeartbeat.class);
    when(mockHeartbeat.getHostStatus()).thenReturn(mockStatus);
    DbHost mockHost = mock(DbHost.class);
    when(mockHost.getHostId()).thenReturn("hostId");
    when(mockHost.getHeartbeat()).thenReturn(mockHeartbeat);

    // add it to the request
    req.addRequest(mockHost);

    // handleCmfEmEvent should issue the request.
    req.handleCmfEmEvent(null);
    assertEquals(1, requester.heartbeatRequests());

    // handleCmfEmEvent should issue the request again
    req.handleCmfEmEvent(null);
    // Issuing again for the same host keeps one entry, because requests are keyed by host id.
    assertEquals(1, requester.heartbeatRequests());

    // moveRequests should move them to notConnected
    requester.moveRequests();
    req.handleCmfEmEvent(null);
    // Once the host is in notConnected, no request is issued for it.
    assertEquals(0, requester.heartbeatRequests());

    // clearRequests should clear everything
    requester.clearRequests();
    req.handleCmfEmEvent(null);
    // After notConnected is cleared, the host becomes eligible again.
    assertEquals(1, requester.heartbeatRequests());
  }

  /**
   * Mock class for testing that doesn't send heartbeat requests.
   */
  private static class MockHeartbeatRequester extends HeartbeatRequester {
    MockHeartbeatRequester() {
      // A null argument is passed to the superclass, and pump is overridden so that no heartbeat
      // request is ever sent.
      super(null);
    }

    int queuedRequests() {
      return uncommittedRequests.size();
    }

    int heartbeatRequests() {
      return requests.size();
    }

    void moveRequests() {
      for (String host : requests.keySet()) {
        notConnected.add(host);
      }
      requests.clear();
    }

    void clearRequests() {
      notConnected.clear();
      requests.clear();
    }

    @Override
    void pump() {
      // do nothing
    }
  }
}
