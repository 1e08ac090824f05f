/*
 * Runs HiveAuditPipeline end to end against an in-process HttpServer on loopback. The server
 * decodes Avro IPC frames and hands them to a SpecificResponder, whose writeAuditEvents puts each
 * WAERequest on a queue. Each test builds a pipeline aimed at the server's port, generates events,
 * then polls that queue to check what arrived. startServer must run before newPipeline, because
 * the URL uses the port the server was bound to.
 */
package com.wellerix.navigator.audit.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.navigator.audit.ClientProperties;
import com.wellerix.navigator.ipc.AvroHiveAuditEvent;
import com.wellerix.navigator.ipc.HBaseQAEResponse;
import com.wellerix.navigator.ipc.HdfsQAEResponse;
import com.wellerix.navigator.ipc.HiveQAEResponse;
import com.wellerix.navigator.ipc.ImpalaQAEResponse;
import com.wellerix.navigator.ipc.NavigatorIPC;
import com.wellerix.navigator.ipc.QAERequest;
import com.wellerix.navigator.ipc.WAERequest;
import com.wellerix.navigator.shaded.avro.ipc.specific.SpecificResponder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Hive audit pipeline against an audit server endpoint on loopback that answers the
 * pipeline's Avro IPC requests as the audit server does (framed Avro on HTTP).
 */
public class HiveAuditPipelineTest {

  /**
   * Filled on the HTTP server's thread and read by the test thread; the blocking poll waits for
   * uploads that arrive after generateEvent has returned.
   */
  private final BlockingQueue<WAERequest> received = new LinkedBlockingQueue<WAERequest>();
  private HttpServer server;
  private HiveAuditPipeline pipeline;

  @Before
  public void startServer() throws IOException {
    // Answers NavigatorIPC calls from the framed request buffers; only writeAuditEvents records
    // anything.
    final SpecificResponder responder = new SpecificResponder(NavigatorIPC.class,
        new NavigatorIPC() {
          @Override
          public Void writeAuditEvents(WAERequest request) {
            received.add(request);
            return null;
          }

          // The pipeline under test only writes, so a query reaching this endpoint fails the call.
          @Override
          public HdfsQAEResponse queryHdfsAudits(QAERequest request) {
            throw new UnsupportedOperationException();
          }

          @Override
          public HBaseQAEResponse queryHBaseAudits(QAERequest request) {
            throw new UnsupportedOperationException();
          }

          @Override
          public HiveQAEResponse queryHiveAudits(QAERequest request) {
            throw new UnsupportedOperationException();
          }

          @Override
          public ImpalaQAEResponse queryImpalaAudits(QAERequest request) {
            throw new UnsupportedOperationException();
          }
        });
    // Port 0 binds any free port, which newPipeline reads back; a backlog of 0 takes the system
    // default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        // Each request body holds one Avro IPC call, and the reply buffers go back in the same
        // framing.
        List<ByteBuffer> response = responder.respond(readFrames(exchange));
        exchange.getResponseHeaders().set("Content-Type", "avro/binary");
        // A response length of 0 makes the JDK server send a chunked body, since the size is not
        // known in advance.
        exchange.sendResponseHeaders(200, 0);
        DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
        for (ByteBuffer buffer : response) {
          out.writeInt(buffer.remaining());
          // Writes only the buffer's unread bytes, counted from where its view starts in the
          // backing array.
          out.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
        }
        // The empty frame marks the end of the reply for the client's transceiver.
        out.writeInt(0);
        out.close();
      }
    });
    server.start();
  }

  /** Avro's HTTP framing: length-prefixed buffers, closed by an empty one. */
  private static List<ByteBuffer> readFrames(HttpExchange exchange) throws IOException {
    DataInputStream in = new DataInputStream(exchange.getRequestBody());
    List<ByteBuffer> frames = new ArrayList<ByteBuffer>();
    // Reads a 4-byte big-endian length and then that many bytes, until a length of zero: one
    // 10-byte frame takes 4+10+4 bytes.
    for (int length = in.readInt(); length > 0; length = in.readInt()) {
      byte[] frame = new byte[length];
      in.readFully(frame);
      frames.add(ByteBuffer.wrap(frame));
    }
    return frames;
  }

  @After
  public void stop() {
    // Null when the test failed before making a pipeline.
    if (pipeline != null) {
      pipeline.stop();
    }
    server.stop(0);
  }

  private HiveAuditPipeline newPipeline() {
    Properties config = new Properties();
    config.setProperty(ClientProperties.SERVER_URL.getName(),
        "http://127.0.0.1:" + server.getAddress().getPort());
    config.setProperty(ClientProperties.SERVICE_NAME.getName(), "hive1");
    // The test expects this role name as the prefix of the plugin id in each request's counters.
    config.setProperty(ClientProperties.ROLE_NAME.getName(), "hive1-HIVEMETASTORE-1");
    return new HiveAuditPipeline(config);
  }

  private static void generateEvent(HiveAuditPipeline pipeline, String table) {
    // The operation text and resource path are empty so that the first test can check they arrive
    // as null.
    pipeline.generateEvent(new EventDetails.HiveUserInfo("alice", "hue", "127.0.0.2"),
        new EventDetails.ObjectInfo("sales", table, HiveConstants.ObjectType.TABLE, "", ""),
        new EventDetails.OperationInfo("CREATETABLE", "", true, 1234L));
  }

  @Test
  public void testEventReachesServer() throws Exception {
    pipeline = newPipeline();
    // The package-private constructor does not start the pipeline, so each test starts it itself.
    pipeline.start();
    generateEvent(pipeline, "orders");

    // poll returns null if nothing arrives within 30 seconds, and the next assertion then fails.
    WAERequest request = received.poll(30, TimeUnit.SECONDS);
    assertNotNull(request);
    assertEquals("hive1", request.getServiceName());
    assertEquals(1, request.getEvents().size());
    AvroHiveAuditEvent event = (AvroHiveAuditEvent) request.getEvents().get(0).getEvent();
    assertEquals("hive1", event.getServiceName());
    assertEquals("alice", event.getUsername());
    assertEquals("hue", event.getImpersonator());
    assertEquals("127.0.0.2", event.getIpAddress());
    assertEquals(1234L, (long) event.getEventTime());
    assertEquals("CREATETABLE", event.getOperation());
    assertEquals("sales", event.getDatabaseName());
    assertEquals("orders", event.getTableName());
    assertEquals("TABLE", event.getObjectType());
    assertTrue(event.getAllowed());
    // Empty text and paths are sent as none.
    assertNull(event.getOperationText());
    assertNull(event.getResourcePath());
    assertTrue(request.getCounters().getPluginId().startsWith("hive1-HIVEMETASTORE-1-"));
  }

  @Test
  public void testFullQueueDropsAndCountsEvent() throws Exception {
    pipeline = newPipeline();
    // Not started yet: nothing drains the queue.
    for (int i = 0; i <= HiveAuditPipeline.QUEUE_CAPACITY; i++) {
      generateEvent(pipeline, "t" + i);
    }
    pipeline.start();

    int events = 0;
    long queueFulls = 0;
    // Event counts and queue-full counts are summed over as many requests as it takes for every
    // queued event to arrive.
    while (events < HiveAuditPipeline.QUEUE_CAPACITY) {
      WAERequest request = received.poll(30, TimeUnit.SECONDS);
      assertNotNull(request);
      events += request.getEvents().size();
      queueFulls += request.getCounters().getQueueFulls();
    }
    assertEquals(HiveAuditPipeline.QUEUE_CAPACITY, events);
    // Only the one event past capacity was counted as a queue full.
    assertEquals(1L, queueFulls);
  }
}
