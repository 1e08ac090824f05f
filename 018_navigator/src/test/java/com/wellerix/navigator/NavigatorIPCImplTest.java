package com.wellerix.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.enterprise.AvroServerUtil;
import com.wellerix.navigator.audit.metrics.NavServerPerfMetrics;
import com.wellerix.navigator.ipc.AvroAuditCounters;
import com.wellerix.navigator.ipc.AvroAuditEvent;
import com.wellerix.navigator.ipc.EofEvent;
import com.wellerix.navigator.ipc.NavigatorIPC;
import com.wellerix.navigator.ipc.WAERequest;
import com.google.common.collect.ImmutableList;

import java.net.URL;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.junit.Test;
import org.mortbay.jetty.Server;

/**
 * An audit plugin's write request to the audit server's IPC endpoint over Avro IPC on loopback.
 */
public class NavigatorIPCImplTest {

  @Test
  public void testWriteAuditEventsCountsPluginCounters() throws Exception {
    NavigatorCounters counters = new NavigatorCounters();
    // No event here is stored (the end of a stream has no database form), so no database is used.
    NavigatorIPCImpl impl = new NavigatorIPCImpl(null, 10, counters, null, 100,
        new NavServerPerfMetrics(false, null, 0));
    // Port 0 leaves the choice of port to the bind; the connector's actual local port is read back
    // below to build the client URL.
    Server server = AvroServerUtil.createAvroServer(0, "NavigatorIPCImplTest", 4, 30000,
        new SpecificResponder(NavigatorIPC.class, impl));
    server.start();
    // Declared outside the try so the finally block can close it; it stays null if building the
    // URL or the transceiver throws.
    HttpTransceiver transceiver = null;
    try {
      int port = server.getConnectors()[0].getLocalPort();
      transceiver = new HttpTransceiver(new URL("http://127.0.0.1:" + port));
      NavigatorIPC client = SpecificRequestor.getClient(NavigatorIPC.class, transceiver);

      // The request carries one end-of-stream event and counters for a single plugin. The client
      // call returns only after the server answers, and the assertions below read the counters
      // right after it, with no wait.
      client.writeAuditEvents(WAERequest.newBuilder()
          .setServiceName("hive1")
          .setEvents(ImmutableList.of(
              AvroAuditEvent.newBuilder().setEvent(EofEvent.newBuilder().build()).build()))
          .setCounters(AvroAuditCounters.newBuilder()
              .setPluginId("hive1-HIVEMETASTORE-1-a")
              .setParseErrors(0L)
              .setAuditFilters(0L)
              .setCoalesces(2L)
              .setPipelineExceptions(0L)
              .setQueueFulls(3L)
              .setFailedRequestsCount(0L)
              .setOneMinProductionRate(1.5)
              .setOneMinConsumptionRate(1.0)
              .setFiveMinProductionRate(0.0)
              .setFiveMinConsumptionRate(0.0)
              .setFifteenMinProductionRate(0.0)
              .setFifteenMinConsumptionRate(0.0)
              .build())
          .build());

      // Queue-full and coalesce counts are keyed by service name, hive1 here, and must equal the 3
      // and 2 that were sent.
      assertEquals(Long.valueOf(3L), counters.getQueueFullCount().get("hive1"));
      assertEquals(Long.valueOf(2L), counters.getCoalesceCount().get("hive1"));
      // Unlike the counts, rates are keyed by plugin id rather than by service name.
      assertEquals(Double.valueOf(1.5),
          counters.getOneMinProductionRatesPerPlugin().get("hive1-HIVEMETASTORE-1-a"));
      // Parse errors were sent as 0, so only the presence of the hive1 key is checked: a zero
      // count still creates its entry.
      assertTrue(counters.getParseErrorCount().containsKey("hive1"));
    } finally {
      if (transceiver != null) {
        transceiver.close();
      }
      server.stop();
      impl.stop();
    }
  }
}
