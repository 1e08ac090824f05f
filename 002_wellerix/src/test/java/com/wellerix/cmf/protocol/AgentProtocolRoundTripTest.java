/*
 * Starts an Avro Netty server on a free loopback port with Server0 as its responder, then connects
 * a client through the generated AgentProtocol interface. The client sends one fully filled
 * HeartbeatRequest, and the test checks the HeartbeatResponse as decoded on the client side.
 * Server0 echoes the request's status hash and host id and returns one process with one TCP listen
 * resource. That lets the test confirm that lists, maps, byte buffers, nested records and a union
 * branch all cross the wire intact. The finally block closes the client transceiver, if one was
 * opened, and then the server.
 */
package com.wellerix.cmf.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.avro.ipc.NettyServer;
import org.apache.avro.ipc.NettyTransceiver;
import org.apache.avro.ipc.Server;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.junit.Test;

/**
 * One heartbeat over Avro IPC on loopback, through the generated agent protocol.
 */
public class AgentProtocolRoundTripTest {

  /** Answers with the host's processes, as the server does, and the hash of the status. */
  private static class Server0 implements AgentProtocol {
    @Override
    public HeartbeatResponse heartbeat(HeartbeatRequest request) {
      // Fields are set one by one, the empty lists included, because a record made with the
      // no-argument constructor has no schema defaults applied.
      Process p = new Process();
      p.setId(7L);
      p.setName("42-hdfs-DATANODE");
      p.setProgram("hdfs/hdfs.sh");
      p.setArguments(ImmutableList.of("datanode"));
      p.setEnvironment(ImmutableMap.of("HADOOP_HEAPSIZE", "1024"));
      p.setUser("hdfs");
      p.setGroup("hdfs");
      p.setConfigurationData(ByteBuffer.wrap(new byte[] {1, 2, 3}));
      // The union is given only its tcpListen branch; the client side later checks that the
      // directory branch reads back null.
      p.setResources(ImmutableList.of(ResourceUnion.newBuilder()
          .setTcpListen(TcpListenResource.newBuilder().setBindAddress("0.0.0.0").setPort(50010)
              .build())
          .build()));
      p.setRefreshFiles(ImmutableList.<String>of());
      p.setExpectedExitcodes(ImmutableList.<Integer>of());
      p.setRunning(true);
      p.setRunGeneration(3L);
      p.setRequiredTags(ImmutableList.of("cdh"));
      p.setOptionalTags(ImmutableList.<String>of());
      // lastRequestHash echoes the request's status hash, which the test compares with the two
      // bytes it sent. The data hash is a zero-length buffer rather than null.
      return HeartbeatResponse.newBuilder()
          .setLastRequestHash(request.getStatusHash())
          .setDataHash(ByteBuffer.allocate(0))
          .setData(HeartbeatResponseData.newBuilder()
              .setHostId(request.getHostId())
              .setProcesses(ImmutableList.of(p))
              .setHeartbeatInterval(15L)
              .build())
          .build();
    }
  }

  @Test
  public void testHeartbeat() throws Exception {
    // Port 0 lets the system pick a free port, and getPort() then reports that port to the client
    // below.
    Server server = new NettyServer(new SpecificResponder(AgentProtocol.class, new Server0()),
        new InetSocketAddress("127.0.0.1", 0));
    // Declared outside the try so that finally can close it, but only if the connection was
    // actually made.
    NettyTransceiver transceiver = null;
    try {
      transceiver = new NettyTransceiver(new InetSocketAddress("127.0.0.1", server.getPort()));
      AgentProtocol client = SpecificRequestor.getClient(AgentProtocol.class, transceiver);

      HeartbeatRequest request = new HeartbeatRequest();
      request.setHostId("host-1");
      // The schema default is the highest protocol version the server speaks.
      request.setVersion(HeartbeatRequest.SCHEMA$.getField("version").defaultValue()
          .getLongValue());
      request.setStatus(new HeartbeatStatus());
      request.getStatus().setHost(new HostStatus());
      request.getStatus().getHost().setHostName("host1.example");
      request.getStatus().getHost().setIpAddress("127.0.0.1");
      request.getStatus().getHost().setAgentUrl("http://host1.example:9000/");
      request.getStatus().getHost().setFilesystemInfo(ImmutableList.<FilesystemInfo>of());
      request.getStatus().getHost().setComponentInfo(ImmutableList.<ComponentInfo>of());
      request.getStatus().setProcesses(ImmutableList.<ProcessStatus>of());
      // These two bytes are what the response must carry back as lastRequestHash.
      request.setStatusHash(ByteBuffer.wrap(new byte[] {9, 9}));
      request.setLastResponseHash(ByteBuffer.allocate(0));
      request.setHostStats(HostStats.newBuilder()
          .setLoadAvg(ImmutableList.of(0.5F, 0.25F, 0.125F))
          .setPhysicalMemoryTotal(1024L)
          .setPhysicalMemoryUsed(512L)
          .setVirtualMemoryTotal(2048L)
          .setVirtualMemoryUsed(1024L)
          .build());
      request.setProcessStats(ImmutableList.<ProcessStats>of());

      // A blocking call: the request is encoded, handled by Server0, and the response decoded
      // before this returns.
      HeartbeatResponse response = client.heartbeat(request);

      // The version was taken from the schema default, so this pins that default at 4.
      assertEquals(4L, request.getVersion().longValue());
      assertEquals(ByteBuffer.wrap(new byte[] {9, 9}), response.getLastRequestHash());
      assertEquals("host-1", response.getData().getHostId());
      assertEquals(Long.valueOf(15L), response.getData().getHeartbeatInterval());
      List<Process> processes = response.getData().getProcesses();
      assertEquals(1, processes.size());
      Process p = processes.get(0);
      assertEquals("42-hdfs-DATANODE", p.getName());
      assertEquals(ImmutableList.of("datanode"), p.getArguments());
      assertEquals("1024", p.getEnvironment().get("HADOOP_HEAPSIZE"));
      assertEquals(50010, p.getResources().get(0).getTcpListen().getPort().intValue());
      // The union's other branch stays null because only tcpListen was set on the server side.
      assertNull(p.getResources().get(0).getDirectory());
      assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3}), p.getConfigurationData());
    } finally {
      if (transceiver != null) {
        transceiver.close();
      }
      // Closed after the transceiver, so the client disconnects before the server stops.
      server.close();
    }
  }
}
