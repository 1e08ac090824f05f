package com.wellerix.server.common;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.enterprise.HttpServerUtil;
import com.wellerix.enterprise.SafeAvroHttpTransceiver;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.MetricsRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.servlet.Servlet;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.ipc.Responder;
import org.apache.avro.ipc.Server;
import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HTTP {@link Server} for Avro.
 */
public class HttpConnectorServer implements Server {
  public final static Logger LOG = LoggerFactory.getLogger(HttpConnectorServer.class);
  public static final String METRIC_NAME_TOTAL_TIME = "agentHBTotalTime";
  public static final String METRIC_NAME_HB_PROCESSING = "agentHBProcessingTime";

  private static final int MAX_THREADS;
  private static final int MAX_QUEUE_SIZE = Integer.parseInt(
      System.getProperty("com.wellerix.server.common.HttpConnectorServer.MAX_QUEUE_SIZE",
      "10000"));

  static private final int CONNECTION_IDLE_TIMEOUT_SECONDS =
      Integer.parseInt(System.getProperty(
          "com.wellerix.server.common.HttpConnectorServer.CONNECTION_IDLE_TIMEOUT_SECONDS",
          "300"));

  /**
   * Maximum number of threads to process heartbeats in this server. If unspecified,
   * process heartbeat based on the cpu count.
   */
  private static final int MAX_HEARTBEAT_PROCESSING_THREADS;

  static {
    Integer maxHeartbeatThreads = Integer.getInteger(
        "com.wellerix.server.common.HttpConnectorServer.MAX_HEARTBEAT_PROCESSING_THREADS");
    if (maxHeartbeatThreads == null) {
      int cpus = Runtime.getRuntime().availableProcessors();
      // Defaults to half the CPU count capped at 25, e.g. 8 CPUs give 4 and 64 CPUs give 25.
      maxHeartbeatThreads = Math.min(25, (cpus / 2));
    }
    // Floor of 1 also covers one CPU, where cpus / 2 is 0, and a property set to 0 or below.
    maxHeartbeatThreads = Math.max(1, maxHeartbeatThreads);
    MAX_HEARTBEAT_PROCESSING_THREADS = maxHeartbeatThreads;

    Integer maxThreads = Integer.getInteger(
        "com.wellerix.server.common.HttpConnectorServer.MAX_THREADS");
    int totalThreadCount = 20;
    if (maxThreads == null) {
      // Allows 20 pool threads per heartbeat thread, capped at 200, e.g. 4 heartbeat threads give
      // 80. An explicit property is used as given, even below 3.
      maxThreads = Math.min(200, totalThreadCount * maxHeartbeatThreads);
    }
    MAX_THREADS = maxThreads;
    LOG.info(String.format("Max heartbeat processing thread: %s and Max threads for "
        + "CM agent avro http connector: %s", MAX_HEARTBEAT_PROCESSING_THREADS,
        MAX_THREADS));
  }

  /**
   * A data container to hold the statistics of the thread pool,
   * including the average, min, and max.
   */
  public static class Stat {
    /** Average value in milliseconds. */
    public final long average;
    /** Max value in milliseconds. */
    public final long max;
    /** Min value in milliseconds. */
    public final long min;

    /**
     * Copies the three summary fields into a JSON-serializable holder for the gauges.
     */
    static Stat of(MovingStats.Stats s) {
      return new Stat(s.average, s.max, s.min);
    }

    @JsonCreator
    public Stat(@JsonProperty("average") long average,
                @JsonProperty("max") long max,
                @JsonProperty("min") long min) {
      this.average = average;
      this.max = max;
      this.min = min;
    }

    @Override
    public String toString() {
      return String.format("average=%s, max=%s, min=%s", average, max, min);
    }

    long getAverage() {
      return average;
    }

    long getMax() {
      return max;
    }

    long getMin() {
      return min;
    }
  }


  private org.eclipse.jetty.server.Server server;

  /**
   * A conversion function without ServletContext.
   */
  private static class FunctionsImpl
      implements AgentAvroServlet.Functions<List<ByteBuffer>, List<ByteBuffer>> {
    final Responder responder;

    public FunctionsImpl(Responder responder) {
      this.responder = responder;
    }

    @Override
    public List<ByteBuffer> read(InputStream in) throws IOException {
      return SafeAvroHttpTransceiver.readBuffers(in);
    }

    @Override
    public void write(List<ByteBuffer> out, OutputStream outStream) throws IOException {
      SafeAvroHttpTransceiver.writeBuffers(out, outStream);
    }

    @Override
    public List<ByteBuffer> invoke(List<ByteBuffer> input) throws IOException {
      return responder.respond(input);
    }

    @Override
    public int getLength(List<ByteBuffer> output) {
      return SafeAvroHttpTransceiver.getLength(output);
    }
  }

  /**
   * Constructs an HTTP server to run on the given port, all
   * of whose operations are implemented by the given Responder.
   *
   * @param responder: server calls
   * @param name: server name
   * @param port: The port this server will run on. This may be 0 to bind to an unused
   * port.
   * @param sslContextFactory: SSL trust store and key store settings
   * @throws IOException
   */
  public HttpConnectorServer(Responder responder, String name, int port,
      SslContextFactory sslContextFactory, Consumer<Consumer<MetricsRegistry>> initConsumer,
      Consumer<Supplier<MetricValue>> smonMetricConsumer) throws IOException {
    this(new AgentAvroServlet(new FunctionsImpl(responder), MAX_HEARTBEAT_PROCESSING_THREADS),
        name, port, sslContextFactory, initConsumer, smonMetricConsumer);
  }

  public HttpConnectorServer(Servlet servlet, String name, int port,
      SslContextFactory sslContextFactory, Consumer<Consumer<MetricsRegistry>> initConsumer,
      Consumer<Supplier<MetricValue>> smonMetricConsumer) throws IOException {
    // An explicit MAX_THREADS property below 3 fails here when the server is built, not at class
    // load.
    Preconditions.checkArgument(MAX_THREADS >= 3);

    // Bounded queue of MAX_QUEUE_SIZE jobs, 10000 by default.
    QueuedThreadPool threadPool = BoundedQueuedThreadPool.create(MAX_QUEUE_SIZE);
    // Daemon threads do not keep the JVM alive on their own.
    threadPool.setDaemon(true);
    threadPool.setName(name); // for Jetty's logging
    threadPool.setMaxThreads(MAX_THREADS);
    MonitoringThreadPool monitoringThreadPool = MonitoringThreadPool.of(name, threadPool);
    // Jetty runs all work through the monitoring wrapper, so every request feeds the timing stats
    // that the gauges below read.
    server = new org.eclipse.jetty.server.Server(monitoringThreadPool);
    ServerConnector connector;
    if (sslContextFactory != null) {
      // One acceptor and one selector thread; both come out of the shared pool, which is one
      // reason the pool needs at least 3 threads.
      connector = new ServerConnector(server, 1, 1, sslContextFactory);
    } else {
      connector = new ServerConnector(server, 1, 1);
    }
    connector.setPort(port);
    LOG.info("HttpConnectorServer port={}", connector.getPort());

    // set idle timeout for persistent connections
    connector.setIdleTimeout(TimeUnit.SECONDS.toMillis(CONNECTION_IDLE_TIMEOUT_SECONDS));
    LOG.info("HttpConnectorServer IdleTime={}", connector.getIdleTimeout());

    // Add connection statistics to the connector
    connector.addBean(new ConnectionStatistics());

    ServletContextHandler context = new ServletContextHandler(server, "/");
    context.addServlet(new ServletHolder(servlet), "/*");
    // Limits the HTTP methods the servlet context accepts.
    HttpServerUtil.constrainHttpMethods(context);
    server.addConnector(connector);

    // Registration is deferred to the caller, which supplies the registry. The gauge reports total
    // time, queue wait plus execution.
    initConsumer.accept(registry ->
        registry.newGauge(getClass(), METRIC_NAME_TOTAL_TIME, new Gauge<Stat>() {
            @Override
            public Stat value() {
              return Stat.of(monitoringThreadPool.getTotalTime());
            }
    }));

    initConsumer.accept((registry) ->
        registry.newGauge(getClass(), METRIC_NAME_HB_PROCESSING, new Gauge<Stat>() {
            @Override
            public Stat value() {
              return Stat.of(monitoringThreadPool.getExecutionTime());
            }
          })
    );

    // Only the averages are exported as heartbeat metrics; min and max stay in the gauges.
    smonMetricConsumer.accept(() ->
        MetricValue.newBuilder()
        .setId(MetricEnum.CM_HB_TURNAROUND_TIME.getUniqueMetricId())
        .setValue((double) monitoringThreadPool.getTotalTime().average)
        .build());

    smonMetricConsumer.accept(() ->
        MetricValue.newBuilder()
        .setId(MetricEnum.CM_HB_SERVICE_TIME.getUniqueMetricId())
        .setValue((double) monitoringThreadPool.getExecutionTime().average)
        .build());
  }

  @Override
  public void close() {
    try {
      server.stop();
    } catch (Exception e) {
      // Avro's Server interface declares no checked exceptions, so Jetty's are wrapped.
      throw new AvroRuntimeException(e);
    }
  }


  /**
   * The port that the server is running on. Useful if the server had been assigned to
   * port=0, and thus it's running on whatever random available port.
   *
   * @return The port where the HTTP Server is currently running
   */
  public int getPort() {
    // Assumes the single connector added in the constructor is at index 0. With port 0 the bound
    // port is known only after start().
    return ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
  }

  @Override
  public void join() throws InterruptedException {
    server.join();
  }

  @Override
  public void start() {
    try {
      server.start();
    } catch (Exception e) {
      throw new AvroRuntimeException(e);
    }
  }
}
