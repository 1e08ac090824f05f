/*
 * Tests the Hive audit path end to end, and the time-range handling of audit queries. Each test
 * uses an HSQL database configured in its own temporary folder. The first test writes one Hive
 * event through the IPC implementation and serves the query servlet on a Jetty server. It then
 * posts an Avro-encoded query and decodes the streamed Avro events up to the end marker. The
 * second test builds the SQL for a query with only an upper time bound and checks that it names
 * the current partition. Both tests set up Hibernate, the database manager and daily partitions
 * before any other step.
 */
package com.wellerix.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.enterprise.AvroServerUtil;
import com.wellerix.enterprise.CommonMain;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionService;
import com.wellerix.enterprise.dbutil.DatabaseManager;
import com.wellerix.navigator.audit.metrics.NavServerPerfMetrics;
import com.wellerix.navigator.ipc.Attribute;
import com.wellerix.navigator.ipc.AvroAuditEvent;
import com.wellerix.navigator.ipc.AvroHiveAuditEvent;
import com.wellerix.navigator.ipc.CompareType;
import com.wellerix.navigator.ipc.EofEvent;
import com.wellerix.navigator.ipc.NavigatorIPC;
import com.wellerix.navigator.ipc.QAERequest;
import com.wellerix.navigator.ipc.QueryPart;
import com.wellerix.navigator.ipc.WAERequest;
import com.wellerix.navigator.model.DbHiveAuditEvent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * A Hive audit event written to the audit server on its in-memory database, and read back
 * through its /query/hive endpoint, set up as the server sets them up.
 */
public class NavigatorAuditQueryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void testHiveEventStoredAndQueriedBack() throws Exception {
    File conf = tmp.newFolder();
    // The db type property selects HSQL. Each test writes it into a fresh folder, so the tests
    // share no configuration.
    Files.write("navigator.db.type=hsql\n",
        new File(conf, "db.navigator.properties"), StandardCharsets.UTF_8);
    EntityManagerFactory emf = new CommonMain().setupHibernate("navigator", "navigator", null,
        conf.getPath(), "db.navigator.properties", null);
    DatabaseManager.initialize(emf);
    // Daily rollup applies to Hive events only. The same designator object goes to the partition
    // service, the IPC writer, the query servlet and the entity manager, so writes and queries use
    // one partitioning.
    PartitionDesignator designator = new PartitionDesignator(
        ImmutableMap.<Class<?>, PartitionDesignator.PartitionRollup>of(
            DbHiveAuditEvent.class, PartitionDesignator.PartitionRollup.DAILY));
    // The partition service runs once, over EVENT_TIME, before anything is written or queried.
    // This sets up the Hive event table's partitions that the steps below use.
    new PartitionService(emf, ImmutableMap.<Class<?>, List<String>>of(
        DbHiveAuditEvent.class, ImmutableList.of("EVENT_TIME")), designator).run();

    NavServerPerfMetrics perfMetrics = new NavServerPerfMetrics(false, null, 0);
    NavigatorIPCImpl ipc = new NavigatorIPCImpl(emf, 10, new NavigatorCounters(), designator,
        100, perfMetrics);
    // This one millisecond value is the event time and the base of the query's lower bound. The
    // final assertion expects it back unchanged.
    long now = System.currentTimeMillis();
    ipc.writeAuditEvents(WAERequest.newBuilder()
        .setServiceName("hive1")
        .setEvents(ImmutableList.of(AvroAuditEvent.newBuilder().setEvent(
            AvroHiveAuditEvent.newBuilder()
                .setAllowed(true)
                .setServiceName("hive1")
                .setUsername("alice")
                .setIpAddress("10.1.0.11")
                .setEventTime(now)
                .setOperation("CREATETABLE")
                .setDatabaseName("sales")
                .setTableName("orders")
                .setObjectType("TABLE")
                .build()).build()))
        .build());

    // Port 0 lets the server take any free port. The URL below reads the port actually bound from
    // the first connector.
    Server server = AvroServerUtil.createAvroServer(0, "NavigatorAuditQueryTest", 4, 30000,
        new SpecificResponder(NavigatorIPC.class, ipc));
    ((Context) server.getHandler()).addServlet(new ServletHolder(
        new QueryServlet(emf, designator, perfMetrics, DbHiveAuditEvent.class)), "/query/hive");
    server.start();
    try {
      URL url = new URL("http://127.0.0.1:" + server.getConnectors()[0].getLocalPort()
          + "/query/hive");
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      c.setDoOutput(true);
      c.setRequestMethod("POST");
      // The query has only a lower bound: events at or after one minute (60000 ms) before now, so
      // the event written at now matches. Offset 0 and limit 10 leave room for more than the one
      // event expected.
      QAERequest request = QAERequest.newBuilder()
          .setParts(ImmutableList.of(QueryPart.newBuilder()
              .setAttribute(Attribute.EVENT_TIME)
              .setCompareType(CompareType.GTE)
              .setValue(now - 60000L)
              .build()))
          .setOffset(0)
          .setLimit(10)
          .build();
      try (OutputStream out = c.getOutputStream()) {
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        new SpecificDatumWriter<QAERequest>(QAERequest.class).write(request, encoder);
        // The binary encoder buffers its output. Without the flush, the stream could close before
        // the whole request reaches the servlet.
        encoder.flush();
      }
      assertEquals(200, c.getResponseCode());

      List<AvroHiveAuditEvent> events = Lists.newArrayList();
      try (InputStream in = c.getInputStream()) {
        BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(in, null);
        SpecificDatumReader<AvroAuditEvent> reader =
            new SpecificDatumReader<AvroAuditEvent>(AvroAuditEvent.class);
        // The response is a sequence of AvroAuditEvent records, ended by one that carries an
        // EofEvent. Records with a null event are skipped rather than counted.
        for (AvroAuditEvent e = reader.read(null, decoder); !(e.getEvent() instanceof EofEvent);
            e = reader.read(null, decoder)) {
          if (e.getEvent() != null) {
            events.add((AvroHiveAuditEvent) e.getEvent());
          }
        }
      }
      assertEquals(1, events.size());
      AvroHiveAuditEvent event = events.get(0);
      // Avro string fields decode as CharSequence, so they are compared through toString.
      assertEquals("alice", event.getUsername().toString());
      assertEquals("CREATETABLE", event.getOperation().toString());
      assertEquals("orders", event.getTableName().toString());
      assertEquals(now, event.getEventTime().longValue());
      assertTrue(event.getAllowed());
    } finally {
      // Teardown stops the HTTP server first, then the IPC implementation, and then closes the
      // entity manager factory they share.
      server.stop();
      ipc.stop();
      emf.close();
    }
  }

  @Test
  public void testUpperTimeBoundAloneKeepsEarlierPartitions() throws Exception {
    File conf = tmp.newFolder();
    Files.write("navigator.db.type=hsql\n",
        new File(conf, "db.navigator.properties"), StandardCharsets.UTF_8);
    EntityManagerFactory emf = new CommonMain().setupHibernate("navigator", "navigator", null,
        conf.getPath(), "db.navigator.properties", null);
    DatabaseManager.initialize(emf);
    PartitionDesignator designator = new PartitionDesignator(
        ImmutableMap.<Class<?>, PartitionDesignator.PartitionRollup>of(
            DbHiveAuditEvent.class, PartitionDesignator.PartitionRollup.DAILY));
    new PartitionService(emf, ImmutableMap.<Class<?>, List<String>>of(
        DbHiveAuditEvent.class, ImmutableList.of("EVENT_TIME")), designator).run();

    // Only an upper bound, days ahead: today's partition lies in the range.
    Instant now = new Instant();
    // The query has only an LTE bound, three days ahead. With no lower bound, the range still has
    // to reach back to the partition that holds now.
    QAERequest request = QAERequest.newBuilder()
        .setParts(ImmutableList.of(QueryPart.newBuilder()
            .setAttribute(Attribute.EVENT_TIME)
            .setCompareType(CompareType.LTE)
            .setValue(now.plus(Duration.standardDays(3)).getMillis())
            .build()))
        .setOffset(0)
        .setLimit(10)
        .build();
    NavigatorEntityManager nem = new NavigatorEntityManager(emf, designator);
    try {
      // Opens a rollback-only, read-only transaction before the query is built. The finally block
      // closes the manager and then the factory.
      nem.beginForRollbackAndReadonly();
      NavigatorEntityManager.NavigatorQuery query = nem.buildAuditQuery(DbHiveAuditEvent.class,
          DbHiveAuditEvent.HiveAuditCols.values(), request, false, true);
      assertNotNull(query);
      // The generated SQL must name the partition the designator gives for the current instant.
      // This shows the upper bound alone did not leave out the current partition.
      assertTrue(query.sql.contains(designator.getPartitionName(DbHiveAuditEvent.class, now)));
    } finally {
      nem.close();
      emf.close();
    }
  }
}
