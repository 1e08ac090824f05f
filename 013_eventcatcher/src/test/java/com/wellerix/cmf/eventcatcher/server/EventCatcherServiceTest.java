/*
 * Runs the event server in-process on an in-memory index, with its ingest and HTTP query services
 * on separate free ports, and checks that published events come back from queries. setUp registers
 * both services as dependencies, starts the service and opens the clients; tearDown closes the
 * clients before stopping the service. The test waits for indexing, refreshes the view, then
 * checks sort order, attribute matching, a creation-time range and an empty result.
 */
package com.wellerix.cmf.eventcatcher.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.publish.EventStorePublisherWithRetry;
import com.wellerix.cmf.event.query.AvroEventStoreQueryProxy;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.event.query.QueryBuilder;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;
import java.util.List;

import org.apache.lucene.store.RAMDirectory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the event server on loopback, publishes events to it the way the server does (Avro IPC
 * to its ingest port) and queries them back the way the server does (Avro over HTTP).
 */
public class EventCatcherServiceTest {

  private EventCatcherService service;
  private EventStorePublishAPI publisher;
  private EventStoreQueryAPI queryProxy;

  /**
   * Binding port 0 lets the OS pick a free port; the socket is closed so the server can bind that
   * port.
   */
  private static int freePort() throws IOException {
    ServerSocket s = new ServerSocket(0);
    try {
      return s.getLocalPort();
    } finally {
      s.close();
    }
  }

  @Before
  public void setUp() throws Exception {
    int port = freePort();
    // A second call, so ingest and HTTP listen on separate ports.
    int httpPort = freePort();
    // The RAMDirectory keeps the index in memory, so each test starts with an empty index.
    service = new EventCatcherService(new RAMDirectory());
    service.addDependency(new AvroEventStoreServer(service, service, port, 2));
    service.addDependency(new AvroEventStoreHttpService(service, service, httpPort, 2, 30000));
    service.start();
    publisher = EventStorePublisherWithRetry.createWithAvroRpc("localhost", port, 10000);
    queryProxy = new AvroEventStoreQueryProxy("localhost", httpPort, 10000);
  }

  @After
  public void tearDown() throws Exception {
    publisher.closePublishAPI();
    queryProxy.closeQueryAPI();
    service.stop();
  }

  /**
   * All test events share category, code and severity, so queries can tell them apart only by
   * content, timestamp and service.
   */
  private static Event event(String content, long time, String serviceName) {
    return new SimpleEvent(content, new Date(time), new EventAttributeMapBuilder()
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.name())
        .put(EventAttribute.EVENTCODE, EventCode.EV_SERVICE_STARTED.name())
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.name())
        .put(EventAttribute.SERVICE, serviceName)
        .build());
  }

  @Test
  public void testPublishAndQuery() throws Exception {
    // True means the server accepted the event, not that it is already indexed.
    assertTrue(publisher.publishEvent(event("Service HDFS-1 started", 1000L, "HDFS-1")));
    assertTrue(publisher.publishEvent(event("Service HBase-1 started", 2000L, "HBase-1")));
    // Published events are indexed by the ingest threads; wait for both, then refresh.
    for (int i = 0; i < 100 && service.getNumDocsInIndex() < 2; i++) {
      // Polls at most 100 times, 100 ms apart, so it waits about 10 seconds before the assertions
      // run anyway.
      Thread.sleep(100);
    }
    // Makes the indexed events visible to queries without waiting for the scheduled refresh.
    service.forceUpdate();

    // Sorting by descending creation time puts the 2000 ms event before the 1000 ms one.
    EventStoreQueryAPI.QueryResult all = queryProxy.doQuery(
        new QueryBuilder().setTimeSortedDescending(true).build());
    assertEquals(2, all.getTotalResults());
    List<Event> events = all.getEvents();
    assertEquals("Service HBase-1 started", events.get(0).getContent());
    assertEquals(2000L, events.get(0).getTimestamp().getTime());
    assertEquals("HBase-1", EventUtil.getService(events.get(0)));
    assertEquals("Service HDFS-1 started", events.get(1).getContent());

    // An attribute value matches whatever its case; the creation range selects by time.
    EventStoreQueryAPI.QueryResult hdfs = queryProxy.doQuery(new QueryBuilder()
        .addPhraseQuery(EventAttribute.SERVICE, "hdfs-1", QueryBuilder.Operator.AND).build());
    assertEquals(1, hdfs.getTotalResults());
    assertEquals("HDFS-1", EventUtil.getService(hdfs.getEvents().get(0)));
    // The range 1500 to 2500 holds only the 2000 ms event, not the one at 1000 ms.
    assertEquals(1, queryProxy.doQuery(new QueryBuilder().setCreateInterval(1500L, 2500L)
        .build()).getEvents().size());

    // A query that matches nothing returns nothing.
    EventStoreQueryAPI.QueryResult none = queryProxy.doQuery(new QueryBuilder()
        .addPhraseQuery(EventAttribute.SERVICE, "YARN-1", QueryBuilder.Operator.AND).build());
    // Both the total count and the returned list are empty.
    assertEquals(0, none.getTotalResults());
    assertEquals(0, none.getEvents().size());
  }
}
