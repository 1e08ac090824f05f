/*
 * Runs a subclass's run() repeatedly on one daemon thread named after the service, with a fixed
 * delay between the end of one run and the start of the next. startService creates the executor
 * and schedules the first run at once. updateServicePeriod cancels the schedule and reschedules
 * with the new delay. stopService cancels and shuts everything down, so the service can be started
 * again. Each run records its start, end and outcome in volatile fields, which reportState reads
 * from other threads.
 */
package com.wellerix.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.PrintWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service that runs {@link #run()} on a thread of its own, once every
 * period (measured from the end of one run to the start of the next). A run
 * that throws is logged; the next run happens as planned.
 */
public abstract class PeriodicEnterpriseService extends EnterpriseService
    implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(PeriodicEnterpriseService.class);

  protected volatile Duration period;
  /**
   * startService sets both executor and future, and stopService clears both, under the object's
   * lock. updateServicePeriod reschedules only while future is set.
   */
  private ScheduledExecutorService executor;
  private ScheduledFuture<?> future;
  private volatile Instant lastRunStart;
  private volatile Instant lastRunEnd;
  private volatile long numRuns = 0;
  private volatile long numFailedRuns = 0;
  private volatile Exception lastException;
  private volatile Instant lastExceptionTime;

  public PeriodicEnterpriseService(Duration period, String name) {
    super(name);
    this.period = Preconditions.checkNotNull(period);
  }

  public synchronized Duration getPeriod() {
    return period;
  }

  /** Changes the period; a running service is rescheduled at once. */
  public synchronized void updateServicePeriod(Duration newPeriod) {
    Preconditions.checkNotNull(newPeriod);
    if (newPeriod.equals(period)) {
      return;
    }
    LOG.info("{}: period changed from {} to {}", new Object[] {getName(), period, newPeriod});
    period = newPeriod;
    if (future != null) {
      future.cancel(false);
      // The first run after a change waits a whole new period. With a 5-minute period changed to 1
      // minute, the next run starts one minute after the change, or when the current run ends if
      // that is later.
      schedule(newPeriod.getMillis());
    }
  }

  private void schedule(long initialDelayMs) {
    future = executor.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        runOnce();
      }
    }, initialDelayMs, period.getMillis(), TimeUnit.MILLISECONDS);
  }

  private void runOnce() {
    lastRunStart = new Instant();
    try {
      run();
    } catch (Throwable t) {
      numFailedRuns++;
      LOG.error(getName() + ": periodic run failed", t);
    } finally {
      // Only the single executor thread writes these counters, so the increments on volatile
      // fields do not race with each other.
      numRuns++;
      lastRunEnd = new Instant();
    }
  }

  @Override
  public synchronized void startService() throws EnterpriseServiceException {
    Preconditions.checkState(executor == null, "%s already started", getName());
    executor = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat(getName()).build());
    schedule(0);
  }

  @Override
  protected synchronized void stopService() throws EnterpriseServiceException {
    if (executor == null) {
      return;
    }
    future.cancel(false);
    future = null;
    // shutdownNow interrupts a run that is in progress; the cancel(false) above does not.
    executor.shutdownNow();
    executor = null;
  }

  /**
   * Keeps an exception that a run caught and handled, for the state report.
   */
  protected void captureException(Exception e) {
    lastException = e;
    lastExceptionTime = new Instant();
  }

  @Override
  public void reportState(PrintWriter writer) {
    writer.println("Period: " + getPeriod() + "<br/>");
    writer.println("Runs: " + numRuns + " (" + numFailedRuns + " failed)<br/>");
    writer.println("Last run: " + lastRunStart + " - " + lastRunEnd + "<br/>");
    Exception e = lastException;
    if (e != null) {
      writer.println("Last exception (" + lastExceptionTime + "): " + e + "<br/>");
    }
  }
}
