package com.wellerix.navigator.audit.metrics;

import com.wellerix.navigator.audit.AuditEventPipeline;
import com.wellerix.navigator.audit.EventUploadStage;
import com.wellerix.navigator.shaded.yammer.Metrics;
import com.wellerix.navigator.shaded.yammer.core.Counter;
import com.wellerix.navigator.shaded.yammer.core.Histogram;
import com.wellerix.navigator.shaded.yammer.core.Meter;
import com.wellerix.navigator.shaded.yammer.reporting.ConsoleReporter;
import com.wellerix.navigator.shaded.yammer.reporting.CsvReporter;
import com.wellerix.navigator.shaded.yammer.reporting.JmxReporter;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * metrics for audit nav plugin using Yammer metrics
 */
public class NavPluginPerfMetrics {

  // TODO: this doesn't work right now, metrics are always enabled
  // we need this feature to turn on metrics collection based on a config
  private boolean loggingEnabled;
  /**
   * Used with loggingEnabled to skip re-enabling reporters for a directory already in use.
   */
  private String logDirPath; // log dir for metrics logging.

  /**
   * The default JMX reporter is shut down, so these metrics are not exposed over JMX unless
   * something enables it again.
   */
  public NavPluginPerfMetrics() {
    JmxReporter.shutdownDefault();
  }

  /**
   * enable csv dump of metrics logging under given dir, with given interval
   * @param dirPath directory to write to
   * @param loggingInterval in seconds
   */
  public void enableLogging(String dirPath, int loggingInterval) {
    // A repeat call with the same directory is a no-op; a different directory, or the first call,
    // enables the reporters again.
    if (loggingEnabled && dirPath.equals(logDirPath)) {
      return;
    }
    loggingEnabled = true;
    logDirPath = dirPath;
    // The interval is always read as seconds; CSV goes under dirPath, and console output follows
    // the same period.
    CsvReporter.enable(new File(dirPath), loggingInterval, TimeUnit.SECONDS);
    ConsoleReporter.enable(loggingInterval, TimeUnit.SECONDS);
  }

  /**
   * These metrics are registered in the shared Yammer registry under the pipeline and upload stage
   * class names, so every instance updates the same named metrics.
   */
  private final Meter eventProductionMeter =
      Metrics.newMeter(AuditEventPipeline.class, "production-rate", "events", TimeUnit.SECONDS);
  private final Histogram eventSentHistogram =
      Metrics.newHistogram(EventUploadStage.class, "sent-events");
  private final Counter failedRequestsCounter =
      Metrics.newCounter(EventUploadStage.class, "failed-events");
  private final Meter eventConsumptionMeter =
      Metrics.newMeter(AuditEventPipeline.class, "consumption-rate", "events", TimeUnit.SECONDS);

  public void updateEventProductionMeter() {
    eventProductionMeter.mark();
  }

  /**
   * Marks the whole batch at once; for example, a consumed batch of 50 adds 50 events to the
   * consumption rate.
   */
  public void updateEventConsumptionMeter(int numEventsConsumed) {
    eventConsumptionMeter.mark(numEventsConsumed);
  }

  /**
   * Records one sample per call, giving the distribution of sent counts rather than a total.
   */
  public void updateSentEventsHistogram(long numSentRequests) {
    eventSentHistogram.update(numSentRequests);
  }

  public void updateFailedRequestsCounter() {
    failedRequestsCounter.inc();
  }

  /**
   * The returned rates are a snapshot taken at call time and do not change afterwards.
   */
  public EventRate getProductionRate() {
    return new EventRate(eventProductionMeter);
  }

  public long getFailedRequestsCount() {
    long returnCount = failedRequestsCounter.count();
    return returnCount;
  }

  public EventRate getConsumptionRate() {
    return new EventRate(eventConsumptionMeter);
  }

  @VisibleForTesting
  public Meter getEventProductionMeter() {
    return eventProductionMeter;
  }

  @VisibleForTesting
  public Meter getEventConsumptionMeter() {
    return eventConsumptionMeter;
  }

  /**
   * abstracts rates from Metrics Meter, immutable and no need to return duplicate func from
   * yammer Meter
   */
  public static class EventRate {
    /**
     * The values are copied at construction, so later meter updates do not show up in an existing
     * EventRate.
     */
    final private double oneMinRate;
    final private double fiveMinRate;
    final private double fifteenMinRate;

    EventRate(Meter meter) {
      this.oneMinRate = meter.oneMinuteRate();
      this.fiveMinRate = meter.fiveMinuteRate();
      this.fifteenMinRate = meter.fifteenMinuteRate();
    }

    public double getOneMinRate() {
      return oneMinRate;
    }

    public double getFiveMinRate() {
      return fiveMinRate;
    }

    public double getFifteenMinRate() {
      return fifteenMinRate;
    }
  }

  /** to be used for testing only
   */
  public void clearFailedRequestsCount() {
    // Resets the shared counter, which also affects any other instance reading the same registered
    // counter.
    failedRequestsCounter.clear();
  }
}
