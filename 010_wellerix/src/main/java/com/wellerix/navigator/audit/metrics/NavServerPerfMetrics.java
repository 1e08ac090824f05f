package com.wellerix.navigator.audit.metrics;

import com.wellerix.navigator.shaded.yammer.Metrics;
import com.wellerix.navigator.shaded.yammer.core.Counter;
import com.wellerix.navigator.shaded.yammer.core.Meter;
import com.wellerix.navigator.shaded.yammer.reporting.ConsoleReporter;
import com.wellerix.navigator.shaded.yammer.reporting.CsvReporter;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Metrics of the audit server's read side, using Yammer metrics: the read requests in progress
 * and their rate. With logging enabled they are also dumped as CSV under the log directory, and
 * to the console, every logging interval (seconds).
 */
public class NavServerPerfMetrics {

  private final Counter activeReadRequests =
      Metrics.newCounter(NavServerPerfMetrics.class, "active-read-requests");
  private final Meter readRequestRate =
      Metrics.newMeter(NavServerPerfMetrics.class, "read-request-rate", "requests",
          TimeUnit.SECONDS);

  public NavServerPerfMetrics(boolean enableLogging, String logDirPath, int loggingInterval) {
    if (enableLogging) {
      CsvReporter.enable(new File(logDirPath), loggingInterval, TimeUnit.SECONDS);
      ConsoleReporter.enable(loggingInterval, TimeUnit.SECONDS);
    }
  }

  public void incrementActiveReadRequests() {
    activeReadRequests.inc();
  }

  public void decrementActiveReadRequests() {
    activeReadRequests.dec();
  }

  public void updateReadRequestRate() {
    readRequestRate.mark();
  }
}
