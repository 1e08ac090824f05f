package com.wellerix.enterprise.debug;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notices when the whole JVM stood still (long garbage collections, an
 * overloaded host): a thread sleeps for short spells and reports when it
 * woke up much later than asked. Pauses are logged and counted in the
 * metrics "numPausesDetected" and "pauseTimeMs".
 */
public class JvmPauseMonitor {
  private static final Logger LOG = LoggerFactory.getLogger(JvmPauseMonitor.class);

  private static final long SLEEP_MS = 500;
  /** A delay beyond the sleep of this much counts as a pause. */
  private static final long WARN_THRESHOLD_MS = 1000;

  private final Counter numPausesDetected =
      Metrics.newCounter(JvmPauseMonitor.class, "numPausesDetected");
  private final Counter pauseTimeMs = Metrics.newCounter(JvmPauseMonitor.class, "pauseTimeMs");
  private Thread thread;

  /** Starts watching, on a daemon thread. */
  public synchronized void start() {
    if (thread != null) {
      return;
    }
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        monitor();
      }
    }, "JvmPauseMonitor");
    thread.setDaemon(true);
    thread.start();
  }

  private static long totalGcTimeMs() {
    long total = 0;
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      total += Math.max(0, gc.getCollectionTime());
    }
    return total;
  }

  private void monitor() {
    while (!Thread.currentThread().isInterrupted()) {
      long gcBefore = totalGcTimeMs();
      long start = System.nanoTime();
      try {
        Thread.sleep(SLEEP_MS);
      } catch (InterruptedException e) {
        return;
      }
      long extraMs = (System.nanoTime() - start) / 1000000 - SLEEP_MS;
      if (extraMs > WARN_THRESHOLD_MS) {
        numPausesDetected.inc();
        pauseTimeMs.inc(extraMs);
        LOG.warn("The JVM paused for about {} ms ({} ms of it in garbage collection)",
            extraMs, totalGcTimeMs() - gcBefore);
      }
    }
  }
}
