package com.wellerix.navigator.audit;

import com.wellerix.navigator.audit.metrics.NavPluginPerfMetrics;
import com.wellerix.navigator.ipc.AvroAuditCounters;
import com.wellerix.navigator.ipc.AvroAuditEvent;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The path of an audit plugin's events to the audit server. Events are queued as the audited
 * service produces them; a daemon thread takes them in batches and writes each batch through the
 * {@link EventUploadStage}, with what the plugin counted since the last batch, until the server
 * takes it. A full queue drops the event, or shuts the service down, as the client
 * configuration's {@link ClientProperties#EVENT_FAIL_POLICY} says.
 *
 * The client configuration is the properties file that the management server generates for the
 * audited role (navigator.client.properties, see {@link ClientProperties}). Without the audit
 * server's URL in it the pipeline is disabled and drops every event.
 */
public class AuditEventPipeline {
  private static final Logger LOG = LoggerFactory.getLogger(AuditEventPipeline.class);

  @VisibleForTesting
  public static final int QUEUE_CAPACITY = 10000;
  private static final int BATCH_SIZE = 1000;
  private static final long RETRY_INTERVAL_MS = 5000;

  private final NavPluginPerfMetrics perfMetrics = new NavPluginPerfMetrics();
  private final BlockingQueue<AvroAuditEvent> queue =
      new ArrayBlockingQueue<AvroAuditEvent>(QUEUE_CAPACITY);
  private final String serviceName;
  private final String pluginId;
  private final EventFailPolicy failPolicy;
  @Nullable private final EventUploadStage uploadStage;
  private final AtomicLong pipelineExceptions = new AtomicLong();
  private final AtomicLong queueFulls = new AtomicLong();
  private long reportedFailedRequests;
  private Thread uploader;

  protected AuditEventPipeline(Properties config) {
    this.serviceName = Strings.nullToEmpty(
        config.getProperty(ClientProperties.SERVICE_NAME.getName()));
    this.pluginId = Strings.nullToEmpty(config.getProperty(ClientProperties.ROLE_NAME.getName()))
        + "-" + UUID.randomUUID();
    String policy = config.getProperty(ClientProperties.EVENT_FAIL_POLICY.getName());
    this.failPolicy = Strings.isNullOrEmpty(policy) ?
        EventFailPolicy.DROP : EventFailPolicy.valueOf(policy.trim().toUpperCase());

    String serverUrl = config.getProperty(ClientProperties.SERVER_URL.getName());
    EventUploadStage stage = null;
    if (Strings.isNullOrEmpty(serverUrl)) {
      LOG.warn("No audit server URL ({}) in the client configuration: audit events are dropped.",
          ClientProperties.SERVER_URL.getName());
    } else {
      int timeout = ClientProperties.SERVER_IO_TIMEOUT.getInt();
      String timeoutValue = config.getProperty(ClientProperties.SERVER_IO_TIMEOUT.getName());
      if (!Strings.isNullOrEmpty(timeoutValue)) {
        timeout = Integer.parseInt(timeoutValue.trim());
      }
      try {
        stage = new EventUploadStage(new URL(serverUrl.trim()), timeout, serviceName,
            perfMetrics);
      } catch (IOException e) {
        LOG.error("Invalid audit server URL {}: audit events are dropped.", serverUrl, e);
      }
    }
    this.uploadStage = stage;
  }

  /**
   * The properties of the client configuration file at the given path; none when there is no
   * path or the file cannot be read.
   */
  protected static Properties loadClientConfig(@Nullable String path) {
    Properties config = new Properties();
    if (path == null) {
      LOG.warn("No audit client configuration given.");
      return config;
    }
    try (InputStream in = new FileInputStream(path)) {
      config.load(in);
    } catch (IOException e) {
      LOG.error("Unable to read the audit client configuration {}", path, e);
    }
    return config;
  }

  public boolean isEnabled() {
    return uploadStage != null;
  }

  protected String getServiceName() {
    return serviceName;
  }

  /** Starts the thread that sends the queued events; a disabled pipeline has none. */
  protected synchronized void start() {
    if (uploadStage == null || uploader != null) {
      return;
    }
    uploader = new Thread(new Runnable() {
      @Override
      public void run() {
        uploadEvents();
      }
    }, "AuditEventUploader-" + serviceName);
    uploader.setDaemon(true);
    uploader.start();
  }

  /** Stops sending; events still queued are not sent. */
  public synchronized void stop() {
    if (uploader != null) {
      uploader.interrupt();
      uploader = null;
    }
  }

  /**
   * Queues an audit event (an Avro audit record of the plugin's service) for the server.
   */
  protected void enqueue(Object event) {
    if (uploadStage == null) {
      return;
    }
    perfMetrics.updateEventProductionMeter();
    if (queue.offer(AvroAuditEvent.newBuilder().setEvent(event).build())) {
      return;
    }
    queueFulls.incrementAndGet();
    if (failPolicy == EventFailPolicy.SHUTDOWN) {
      LOG.error("The audit event queue is full and the policy is {}: shutting down.",
          failPolicy);
      System.exit(1);
    }
    LOG.warn("The audit event queue is full: an event of {} is dropped.", serviceName);
  }

  /** Counts an error that kept an event from being made. */
  protected void countPipelineException(Exception e) {
    pipelineExceptions.incrementAndGet();
    LOG.warn("Unable to make an audit event of {}", serviceName, e);
  }

  private void uploadEvents() {
    List<AvroAuditEvent> batch = Lists.newArrayListWithCapacity(BATCH_SIZE);
    try {
      while (!Thread.currentThread().isInterrupted()) {
        batch.add(queue.take());
        queue.drainTo(batch, BATCH_SIZE - 1);
        perfMetrics.updateEventConsumptionMeter(batch.size());
        AvroAuditCounters counters = takeCounters();
        while (true) {
          try {
            uploadStage.upload(batch, counters);
            break;
          } catch (Exception e) {
            if (e.getCause() instanceof InterruptedException) {
              throw (InterruptedException) e.getCause();
            }
            LOG.warn("Unable to send {} audit events of {}; retrying in {} ms.", batch.size(),
                serviceName, RETRY_INTERVAL_MS, e);
            Thread.sleep(RETRY_INTERVAL_MS);
          }
        }
        batch.clear();
      }
    } catch (InterruptedException e) {
      LOG.info("Audit event uploader of {} stopped.", serviceName);
    }
  }

  /**
   * What the plugin counted since the last batch (the counts are reset), and its current event
   * rates.
   */
  private AvroAuditCounters takeCounters() {
    long failedRequests = perfMetrics.getFailedRequestsCount();
    long newFailedRequests = failedRequests - reportedFailedRequests;
    reportedFailedRequests = failedRequests;
    NavPluginPerfMetrics.EventRate production = perfMetrics.getProductionRate();
    NavPluginPerfMetrics.EventRate consumption = perfMetrics.getConsumptionRate();
    return AvroAuditCounters.newBuilder()
        .setPluginId(pluginId)
        .setParseErrors(0L)
        .setAuditFilters(0L)
        .setCoalesces(0L)
        .setPipelineExceptions(pipelineExceptions.getAndSet(0))
        .setQueueFulls(queueFulls.getAndSet(0))
        .setFailedRequestsCount(newFailedRequests)
        .setOneMinProductionRate(production.getOneMinRate())
        .setOneMinConsumptionRate(consumption.getOneMinRate())
        .setFiveMinProductionRate(production.getFiveMinRate())
        .setFiveMinConsumptionRate(consumption.getFiveMinRate())
        .setFifteenMinProductionRate(production.getFifteenMinRate())
        .setFifteenMinConsumptionRate(consumption.getFifteenMinRate())
        .build();
  }
}
