/*
 * Serves the event store API as Avro over HTTP through an embedded Jetty server whose one servlet
 * hands every request to a SpecificResponder over a new AvroInternalEventStoreAPIImpl built from
 * the publish and query APIs. startService builds the thread pool, connector and servlet context,
 * starts the server and only then stores it in the field. stopService stops it and clears the
 * field, and reportState reads the field to tell whether it runs. All three are synchronized, so
 * start, stop and reporting never interleave on the same instance.
 */
package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.event.avro.AvroInternalEventStoreAPI;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.avro.ipc.ResponderServlet;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the event store API ({@link AvroInternalEventStoreAPI}) as Avro over HTTP on the given
 * port. The server's query proxy ({@code AvroEventStoreQueryProxy}) uses this port.
 */
public class AvroEventStoreHttpService extends EnterpriseService {
  private static final Logger LOG = LoggerFactory.getLogger(AvroEventStoreHttpService.class);

  private final EventStorePublishAPI publishAPI;
  private final EventStoreQueryAPI queryAPI;
  private final int port;
  private final int numWorkerThreads;
  private final int maxIdleTimeMs;
  private Server server;

  public AvroEventStoreHttpService(EventStorePublishAPI publishAPI, EventStoreQueryAPI queryAPI,
      int port, int numWorkerThreads, int maxIdleTimeMs) {
    super("Avro Event Store HTTP Service");
    this.publishAPI = publishAPI;
    this.queryAPI = queryAPI;
    this.port = port;
    this.numWorkerThreads = numWorkerThreads;
    this.maxIdleTimeMs = maxIdleTimeMs;
  }

  @Override
  protected synchronized void startService() throws EnterpriseServiceException {
    // One thread accepts, one selects, the others run requests.
    QueuedThreadPool threads = new QueuedThreadPool(Math.max(1, numWorkerThreads) + 2);
    threads.setReservedThreads(0);
    threads.setName("avro-event-store-http");
    // The pool size above is Math.max(1, numWorkerThreads) + 2, so 8 workers give 10 threads, and
    // 0 or a negative count still gives 3, leaving at least one thread for requests.
    Server s = new Server(threads);
    // One acceptor and one selector, which are the two threads added to the pool above.
    ServerConnector connector = new ServerConnector(s, 1, 1);
    connector.setPort(port);
    // In milliseconds; a connection idle longer than this is closed.
    connector.setIdleTimeout(maxIdleTimeMs);
    s.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/");
    try {
      // Every path under the root goes to this one responder, and a new API implementation is made
      // on each start.
      context.addServlet(new ServletHolder(new ResponderServlet(new SpecificResponder(
          AvroInternalEventStoreAPI.class,
          new AvroInternalEventStoreAPIImpl(publishAPI, queryAPI)))), "/*");
      s.setHandler(context);
      s.start();
    } catch (IOException e) {
      throw new EnterpriseServiceException(e);
    } catch (Exception e) {
      throw new EnterpriseServiceException("Cannot start HTTP service on port " + port, e);
    }
    // Set only after a successful start, so after a failed start the field stays null and
    // stopService does nothing.
    server = s;
    // The locally bound port, which differs from port when port is 0 and the system picks a free
    // one.
    LOG.info("Event store HTTP service listening on port {}", connector.getLocalPort());
  }

  @Override
  protected synchronized void stopService() throws EnterpriseServiceException {
    if (server != null) {
      try {
        server.stop();
      } catch (Exception e) {
        throw new EnterpriseServiceException(e);
      } finally {
        // Cleared even when stop throws, so reportState then shows the service as stopped and a
        // second stop does nothing.
        server = null;
      }
    }
  }

  @Override
  public synchronized void reportState(PrintWriter writer) {
    writer.println("HTTP port: " + port + (server == null ? " (stopped)" : "") + "<br/>");
  }
}
