package com.wellerix.enterprise;

import org.apache.avro.ipc.Responder;
import org.apache.avro.ipc.ResponderServlet;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.QueuedThreadPool;

/**
 * HTTP servers of Avro protocols.
 */
public class AvroServerUtil {

  private AvroServerUtil() {
  }

  /**
   * A server (not started) that answers the protocol of the responder on
   * every path of the port; more servlets can be added to its context.
   */
  public static Server createAvroServer(int port, String name, int maxThreads, int maxIdleTimeMs,
      Responder responder) throws java.io.IOException {
    Server server = new Server();
    SelectChannelConnector connector = new SelectChannelConnector();
    connector.setPort(port);
    connector.setMaxIdleTime(maxIdleTimeMs);
    server.addConnector(connector);
    QueuedThreadPool pool = new QueuedThreadPool(maxThreads);
    pool.setName(name);
    server.setThreadPool(pool);
    Context context = new Context(server, "/");
    context.addServlet(new ServletHolder(new ResponderServlet(responder)), "/*");
    return server;
  }
}
