/*
 * Streams audit events of one type to an HTTP client as Avro binary. doPost decodes a QAERequest
 * from the request body and starts a WriterTask thread that drains a bounded queue into the
 * response encoder. It then runs a Query as Hibernate Work on the servlet thread, which executes
 * the SQL built by NavigatorEntityManager and queues one AvroAuditEvent per result row. After the
 * rows, doPost queues an EofEvent, waits for the writer to finish and flushes. While idle, the
 * writer sends empty events to keep the connection alive, and on a write failure it interrupts the
 * servlet thread so the query stops.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.AvroUtil;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.navigator.audit.metrics.NavServerPerfMetrics;
import com.wellerix.navigator.ipc.AvroAuditEvent;
import com.wellerix.navigator.ipc.EofEvent;
import com.wellerix.navigator.ipc.QAERequest;
import com.wellerix.navigator.ipc.QueryPart;
import com.wellerix.navigator.model.DbHBaseAuditEvent;
import com.wellerix.navigator.model.DbHdfsAuditEvent;
import com.wellerix.navigator.model.DbHiveAuditEvent;
import com.wellerix.navigator.model.DbImpalaAuditEvent;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves a single audit event type fixed at construction and keeps no per-request
 * state; every doPost creates its own queue, encoder and writer thread.
 */
class QueryServlet extends HttpServlet {

  private static final Logger LOG = LoggerFactory.getLogger(QueryServlet.class);

  // Number of events written to the client output stream between flushes.
  private static final int EVENTS_BEFORE_FLUSH = 256;

  /**
   * Bound on events waiting to be written: when the queue is full, Query blocks in put until the
   * writer drains it, so a slow client slows the database read instead of growing memory.
   */
  private static final int MAX_QUEUE_SIZE = 1024;

  // If no event arrives within this time, an empty event is written and flushed
  // to keep the client connection alive.
  private static final long KEEP_ALIVE_TIMEOUT_MS = 1000;

  private final EntityManagerFactory emf;
  private final PartitionDesignator designator;
  private final NavServerPerfMetrics perfMetrics;
  private final Class<?> type;

  QueryServlet(EntityManagerFactory emf, PartitionDesignator designator,
      NavServerPerfMetrics perfMetrics, Class<?> type) {
    this.emf = emf;
    this.designator = designator;
    this.perfMetrics = perfMetrics;
    this.type = type;
  }

  /**
   * Wraps any payload: a null payload is the keep-alive event and an EofEvent payload marks the
   * end of the stream.
   */
  private static AvroAuditEvent newAuditEvent(Object e) {
    return AvroAuditEvent.newBuilder()
      .setEvent(e)
      .build();
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    QAERequest request = AvroUtil.specificFromBinary(QAERequest.class,
        req.getInputStream());

    SpecificDatumWriter<AvroAuditEvent> writer =
      new SpecificDatumWriter<AvroAuditEvent>(AvroAuditEvent.class);
    // The encoder buffers output, so nothing reaches the client until a flush.
    BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(resp.getOutputStream(), null);

    BlockingQueue<AvroAuditEvent> queue =
      new ArrayBlockingQueue<AvroAuditEvent>(MAX_QUEUE_SIZE);

    resp.setContentType("application/octet-stream");

    Thread writerThread;
    WriterTask writerTask = new WriterTask(writer, encoder, queue);
    writerThread = new Thread(writerTask);

    // Ensure the writer thread is started before we query the DB so the queue
    // does not block.
    synchronized (writerTask) {
      writerThread.start();
      try {
        writerTask.wait();
      } catch (InterruptedException ie) {
        throw Throwables.propagate(ie);
      }
    }

    // Marking as an active read request. Its considered a read request since it
    // queries the database for getting audit events.
    perfMetrics.incrementActiveReadRequests();

    perfMetrics.updateReadRequestRate();

    // Opened read-only with rollback; it is closed in the finally block whatever happens.
    NavigatorEntityManager nem = new NavigatorEntityManager(emf, designator);
    try {
      nem.beginForRollbackAndReadonly();
      nem.doWork(new Query(nem, request, type, queue));
      // Queued after every row; put may block until the writer has room.
      queue.put(newAuditEvent(EofEvent.newBuilder().build()));
      // Cleared after a normal join so the finally block does not interrupt a thread that already
      // finished.
      writerThread.join();
      writerThread = null;
      encoder.flush();
    } catch (InterruptedException ie) {
      throw Throwables.propagate(ie);
    } finally {
      perfMetrics.decrementActiveReadRequests();
      nem.close();
      // On any failure path the writer may still be polling, so it is interrupted to end its loop.
      if (writerThread != null) {
        // Signals interruption for the thread.
        writerThread.interrupt();
      }
    }
  }

  /**
   * The task that writes audit events to the output stream to the client. The task
   * writes the event forever until it reaches the end of the writing or is
   * interrupted.
   */
  private static class WriterTask implements Runnable {

    /**
     * Captured at construction, which happens in doPost, so this is the servlet thread that the
     * writer interrupts on failure.
     */
    private final Thread parent = Thread.currentThread();
    private final BinaryEncoder encoder;
    private final SpecificDatumWriter<AvroAuditEvent> writer;
    private final BlockingQueue<AvroAuditEvent> queue;

    WriterTask(SpecificDatumWriter<AvroAuditEvent> writer,
        BinaryEncoder encoder, BlockingQueue<AvroAuditEvent> queue) {
      this.writer = writer;
      this.encoder = encoder;
      this.queue = queue;
    }

    @Override
    public void run() {
      // Signal parent that we're ready.
      synchronized(this) {
        notifyAll();
      }

      // Counts keep-alive and data events alike; every 256th event forces a flush.
      int count = 0;
      try {
        while (true) {
          // If nothing arrives within a second, an empty event is written and flushed at once to
          // keep the connection alive.
          AvroAuditEvent e = queue.poll(KEEP_ALIVE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
          if (e == null) {
            writer.write(newAuditEvent(null), encoder);
            encoder.flush();
          } else {
            writer.write(e, encoder);
            // The loop ends without flushing the EOF event; doPost flushes the encoder after join.
            if (e.getEvent() instanceof EofEvent) {
              break;
            }
          }
          if (++count == EVENTS_BEFORE_FLUSH) {
            encoder.flush();
            count = 0;
          }
        }
      } catch (InterruptedException ie) {
        LOG.warn("Writer thread interrupted.");
      } catch (Exception e) {
        // Interrupting the servlet thread makes a blocked queue.put in Query throw, so the query
        // stops instead of waiting forever on a full queue.
        parent.interrupt();
        LOG.warn("Exception in event writer thread.", e);
      }
    }

  }

  /**
   * The task that queries for the audit events to be returned to the client. It runs in
   * the context of the servlet thread in order to have access to the JDBC Connection
   * object. Audit events are streamed from the database into the queue, from which the
   * writer task sends them to the client.
   */
  private static class Query implements Work {

    private final NavigatorEntityManager nem;
    private final QAERequest request;
    private final Class<?> type;
    private final BlockingQueue<AvroAuditEvent> queue;

    Query(NavigatorEntityManager nem,
        QAERequest request,
        Class<?> type,
        BlockingQueue<AvroAuditEvent> queue) {
      this.nem = nem;
      this.request = request;
      this.type = type;
      this.queue = queue;
    }

    /**
     * Picks the column enum for the configured type; any other type fails with
     * IllegalStateException before a query is built.
     */
    public void execute(Connection connection) throws SQLException {
      Enum<?>[] columns;
      if (type == DbHBaseAuditEvent.class) {
        columns = DbHBaseAuditEvent.HBaseAuditCols.values();
      } else if (type == DbHdfsAuditEvent.class) {
        columns = DbHdfsAuditEvent.HdfsAuditCols.values();
      } else if (type == DbHiveAuditEvent.class) {
        columns = DbHiveAuditEvent.HiveAuditCols.values();
      } else if (type == DbImpalaAuditEvent.class) {
        columns = DbImpalaAuditEvent.ImpalaAuditCols.values();
      } else {
        throw new IllegalStateException();
      }

      NavigatorEntityManager.NavigatorQuery query =
          nem.buildAuditQuery(type, columns, request, false, true);
      // With no query there are no rows to queue; doPost still sends the EOF event.
      if (query == null) {
        return;
      }

      LOG.debug("Request is: {}.", request.toString());
      LOG.debug("Query is: {}.", query.sql);

      PreparedStatement st = connection.prepareStatement(query.sql);
      ResultSet rs = null;
      try {
        // The SQL repeats the request's parameters once per partition, so with 3 parts and 2
        // partitions, partition 0 binds indexes 1 to 3 and partition 1 binds 4 to 6.
        for (int i = 0; i < query.partitionCount; i++) {
          List<QueryPart> queryParts = request.getParts();
          for (int j = 0; j < queryParts.size(); j++) {
            st.setObject(i * queryParts.size() + j + 1, queryParts.get(j).getValue());
          }
        }

        long t1 = System.currentTimeMillis();
        rs = st.executeQuery();
        LOG.debug("Query for {} events over {} partitions took {}ms.",
            type.getName(), query.partitionCount, System.currentTimeMillis() - t1);
        // One array, sized from the result's column count, is reused for every row and filled in
        // column order before being handed to the matching builder.
        Object[] props = new Object[rs.getMetaData().getColumnCount()];

        while (rs.next()) {
          for (int i = 0; i < props.length; i++) {
            props[i] = rs.getObject(i + 1);
          }

          Object event = null;
          if (type == DbHBaseAuditEvent.class) {
            event = DbHBaseAuditEvent.HBaseAuditCols.buildAuditEvent(props);
          } else if (type == DbHdfsAuditEvent.class) {
            event = DbHdfsAuditEvent.HdfsAuditCols.buildAuditEvent(props);
          } else if (type == DbHiveAuditEvent.class) {
            event = DbHiveAuditEvent.HiveAuditCols.buildAuditEvent(props);
          } else if (type == DbImpalaAuditEvent.class) {
            event = DbImpalaAuditEvent.ImpalaAuditCols.buildAuditEvent(props);
          }

          try {
            // Blocks while the queue is full; an interrupt from a failed writer is rethrown
            // unchecked, which ends the query.
            queue.put(newAuditEvent(event));
          } catch (InterruptedException ie) {
            throw Throwables.propagate(ie);
          }
        }
      } finally {
        // The result set and statement are closed even when a row build or a put throws.
        if (rs != null) {
          rs.close();
        }
        st.close();
      }
    }

  }

}
