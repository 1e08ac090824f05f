package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmon.pipeline.ItemRejectedException;
import com.wellerix.cmon.pipeline.Pipeline;
import com.wellerix.cmon.pipeline.PipelineStage;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.JmxUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringEscapeUtils;
import org.joda.time.Duration;

/**
 * Manages event pipeline for processing events as they are received
 *
 */
public class EventIngester extends EnterpriseService {

  public static final int DEFAULT_NUM_INGEST_THREADS = 4;

  public static final int DEFAULT_INGEST_PIPELINE_MAX = 10000;

  // num events seen since start
  private final AtomicLong numEvents = new AtomicLong();

  // pipeline to receive data
  private final PipelineStage<Event> taggerWriterStage;

  // save last N events processed
  private static final int KEEP_LAST_EVENTS = 20;

  /**
   * Fixed-size ring of the most recent events, pre-filled with KEEP_LAST_EVENTS nulls in the
   * constructor so that each add is paired with one remove and the size stays constant. Entries
   * stay null until that many events have arrived, so readers must skip nulls.
   */
  private final List<Event> lastEvents = Lists.newLinkedList();

  /**
   * For tests
   */
  @VisibleForTesting
  protected final Pipeline<Event> pipeline = new Pipeline<Event>("EventIngester");

  private final LuceneIndexManager indexManager;

  /**
   * Worker inside the pipeline
   */
  private class TaggerWriterReceiver extends PipelineStage.ItemReceiver<Event> {

    @Override
    public Event receiveItem(Event item) throws ItemRejectedException {
      // Order matters: tagging comes first so the processor, schema check and metrics all see the
      // tagged event, and the index write comes last so only fully processed events are counted in
      // numEvents.
      try {
        // check matching each predicate
        Event eventToWrite = alertTagger.processEvent(item);

        // further processing, only when publishing metrics
        if (eventProcessor != null) {
          // eventProcessor and metricsGatherer are both null exactly when no proxy was given, so
          // this branch and the metrics branch run together or not at all.
          eventToWrite = eventProcessor.processEvent(eventToWrite);
        }

        // check schema if enabled
        if (schemaCheckingEnabled) {
          schemaChecker.checkEventSchema(eventToWrite);
        }

        // update metrics
        if (metricsGatherer != null) {
          metricsGatherer.updateMetrics(eventToWrite);
        }

        // write to index
        writeEventToLucene(eventToWrite);

        // we don't bother enqueueing for next stage since this is the end of the pipeline
        return item;

      } catch (IOException e) {
        // Only IOException from the index write or earlier steps becomes a rejection. Unchecked
        // exceptions thrown by the tagger or checker propagate unchanged.
        throw new ItemRejectedException(e);
      }
    }

    @Override
    protected OverflowPolicy overflowPolicy(Event item) {
      // When the stage is full, items are queued rather than dropped.
      return OverflowPolicy.QUEUE;
    }
  }

  private final boolean schemaCheckingEnabled;
  private final EventSchemaChecker schemaChecker = new EventSchemaChecker();

  // engine that tags events we are interested in with metadata
  private final AlertTagger alertTagger = new AlertTagger();

  // processes events we are tracking for the predicates in alertTagger
  private final EventProcessor eventProcessor;

  // keeps tracking of metrics for the configured tags
  private final MetricsGatherer metricsGatherer;

  /**
   * For tests only.
   */
  @VisibleForTesting
  public EventIngester(LuceneIndexManager indexManager,
      boolean schemaCheckingEnabled){
    // Single thread, queue of 1024, no proxy, so metrics are not published. The -1 timeouts are
    // never used because they only reach the publisher, which is built only when a proxy exists.
    this(indexManager, 1, 1024,
        schemaCheckingEnabled, null, null, -1, -1);
  }


  /**
   * Set up an event ingestion pipeline.
   * @param indexManager - Lucene index manager
   * @param numPipelineThreads - number of threads for pipeline
   * @param pipelineQueueSize - max items in pipeline
   * @param schemaCheckingEnabled - if true check schema against canned schema
   * @param proxy - PollingScmProxy or null if not publishing metrics
   * @param publishDuration - period to publish metrics, ignored if proxy is null
   * @param hmonConnectionTimeout - timeout for HMON metrics client in millis
   * @param smonConnectionTimeout - timeout for SMON metrics client in millis
   */
  public EventIngester(LuceneIndexManager indexManager, int numPipelineThreads,
                        int pipelineQueueSize, boolean schemaCheckingEnabled,
                        PollingScmProxy proxy, Duration publishDuration,
                        int hmonConnectionTimeout, int smonConnectionTimeout) {

    super("Event Ingester");

    this.schemaCheckingEnabled = schemaCheckingEnabled;

    this.indexManager = indexManager;

    if (proxy != null) {
      // initialize processing and publishing
      this.eventProcessor = new EventProcessor(proxy);
      // Sized at twice the thread count, matching the second argument given to the pipeline stage
      // below.
      this.metricsGatherer = new MetricsGatherer(proxy, numPipelineThreads * 2);

      final EventMetricsPublisher publisher =
          new EventMetricsPublisher(proxy, metricsGatherer, publishDuration,
              hmonConnectionTimeout, smonConnectionTimeout);
      // The publisher is registered as a dependency only when a proxy exists, so without a proxy
      // it has no lifecycle managed by this service.
      addDependency(publisher);

    } else {
      this.eventProcessor = null;
      this.metricsGatherer = null;
    }

    // one-stage pipeline
    taggerWriterStage = new PipelineStage<Event>("tagger-writer", numPipelineThreads,
                              numPipelineThreads * 2, pipelineQueueSize);

    // register for JMX
    JmxUtil.register(taggerWriterStage,
      String.format("com.wellerix.cmf.event.publish:type=PipelineStageMXBean,stage=%s",
        taggerWriterStage.getStageName()));

    taggerWriterStage.setItemReceiver(new TaggerWriterReceiver());

    pipeline.addStage(taggerWriterStage);

    // The schema checker and pipeline are dependencies, so their lifecycles are tied to this
    // service.
    addDependency(schemaChecker);
    addDependency(pipeline);


    // have to initialize the buffer for saving recent events
    for (int i = 0; i < KEEP_LAST_EVENTS; ++i) {
      lastEvents.add(null);
    }
  }

  /**
   * Request that we start tagging events for this AlertPredicate.
   * @param predicate
   */
  public void addAlertPredicate(AlertPredicate predicate) {
    this.alertTagger.addAlertPredicate(predicate);
  }

  /**
   * For tests.
   * @throws ItemRejectedException
   */
  @VisibleForTesting
  public void stopAndFlushPipeline() throws ItemRejectedException {
    pipeline.stopAndFlush();
  }

  /**
   * Main ingest point.
   * @param e - event received
   * @returns - true if successfully queued, false if queue full
   * @throws IOException if event is rejected
   */
  public boolean ingestEvent(Event e) throws IOException {

    // add to last events, truncate as needed
    synchronized (lastEvents) {
      // Append the newest event and drop the oldest. With 20 slots, the 21st event pushes out the
      // 1st. This relies on the list having been pre-filled, because removing from an empty list
      // would throw.
      lastEvents.add(e);
      lastEvents.remove(0);
    }

    // The event is recorded in lastEvents before it is queued, so it shows up in reportState even
    // if the pipeline refuses it or later rejects it.
    return pipeline.receiveEvent(e);
  }

  /**
   * Skip the pipeline threads and block until the event is processed.
   * @param e
   * @throws ItemRejectedException
   */
  public void ingestEventNoThreading(Event e) throws ItemRejectedException {
    pipeline.receiveEventNoThreading(e);
  }

  /*
   * Write `e` to the Lucene index.
   */
  @VisibleForTesting
  public void writeEventToLucene(Event e) throws IOException {

    // write to index
    this.indexManager.writeEvent(e);

    // update count
    numEvents.incrementAndGet();
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    // nothing to do here
  }

  @Override
  public void stopService() throws EnterpriseServiceException  {
    try {
      // Drains queued events before stopping, so events already accepted are still written to the
      // index.
      stopAndFlushPipeline();
    } catch (ItemRejectedException e) {
      throw new EnterpriseServiceException(e);
    }
  }

  @Override
  public void reportState(PrintWriter out) {
    out.write("Seen " + numEvents.get() + " events");

    out.write("<br> Last events: <br><ul>");
    synchronized (lastEvents) {
      // Null slots from the pre-filled buffer are skipped. Event text is HTML-escaped because it
      // is written inside the report markup.
      for (Event ev : lastEvents) {
        if (ev != null) {
          out.write("<li><pre>");
          out.write(StringEscapeUtils.escapeHtml(ev.toString()));
          out.write("</pre>");
        }
      }
    }
    out.write("</ul>");
  }

  public long getNumEventsNotMatchingSchema() {
    return schemaChecker.getNumEventsNotMatchingSchema();
  }

  public long getNumEventsWithoutEventCodes() {
    return schemaChecker.getNumEventsWithoutEventCodes();
  }

  public long getNumEventsWithUnknownEventCodes() {
    return schemaChecker.getNumEventsWithUnknownEventCodes();
  }

}
