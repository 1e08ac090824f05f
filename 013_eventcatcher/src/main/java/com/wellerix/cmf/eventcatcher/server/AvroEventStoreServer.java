/*
 * Serves the same event store API over Avro's Netty IPC server. startService wraps a new
 * AvroInternalEventStoreAPIImpl in a SpecificResponder, builds an NIO channel factory with its own
 * boss and worker thread pools, binds the port and starts serving. stopService closes the server
 * and clears the field, and reportState shows the port and, while running, the open connection
 * count. The methods are synchronized so they never interleave.
 */
package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.event.avro.AvroInternalEventStoreAPI;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.avro.ipc.NettyServer;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the event store API ({@link AvroInternalEventStoreAPI}: publishing and querying) over
 * Avro Netty IPC on the given port. This is the port that publishers send events to.
 */
public class AvroEventStoreServer extends EnterpriseService {
  private static final Logger LOG = LoggerFactory.getLogger(AvroEventStoreServer.class);

  private final EventStorePublishAPI publishAPI;
  private final EventStoreQueryAPI queryAPI;
  private final int port;
  private final int numWorkerThreads;
  private NettyServer server;

  public AvroEventStoreServer(EventStorePublishAPI publishAPI, EventStoreQueryAPI queryAPI,
      int port, int numWorkerThreads) {
    super("Avro Event Store Server");
    this.publishAPI = publishAPI;
    this.queryAPI = queryAPI;
    this.port = port;
    this.numWorkerThreads = numWorkerThreads;
  }

  @Override
  protected synchronized void startService() throws EnterpriseServiceException {
    SpecificResponder responder = new SpecificResponder(AvroInternalEventStoreAPI.class,
        new AvroInternalEventStoreAPIImpl(publishAPI, queryAPI));
    // Boss threads accept connections and worker threads do the socket work, with numWorkerThreads
    // capping the workers. The threads are daemons, so they never keep the JVM alive, and their
    // names are numbered through %d.
    NioServerSocketChannelFactory channelFactory = new NioServerSocketChannelFactory(
        Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setNameFormat("avro-event-store-boss-%d").setDaemon(true).build()),
        Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setNameFormat("avro-event-store-worker-%d").setDaemon(true).build()),
        numWorkerThreads);
    // A bind failure, such as a port already in use, surfaces from the constructor as a
    // RuntimeException; the field is then not assigned.
    try {
      server = new NettyServer(responder, new InetSocketAddress(port), channelFactory);
    } catch (RuntimeException e) {
      throw new EnterpriseServiceException("Cannot listen on port " + port, e);
    }
    server.start();
    // Logs the port the server actually bound.
    LOG.info("Event store Avro server listening on port {}", server.getPort());
  }

  @Override
  protected synchronized void stopService() throws EnterpriseServiceException {
    if (server != null) {
      // Closing releases the port; clearing the field lets reportState show stopped and a later
      // start bind again.
      server.close();
      server = null;
    }
  }

  @Override
  public synchronized void reportState(PrintWriter writer) {
    // The connection count is read only while running, since the field is null otherwise.
    writer.println("Avro port: " + port + (server == null ? " (stopped)"
        : ", " + server.getNumActiveConnections() + " connections") + "<br/>");
  }
}
