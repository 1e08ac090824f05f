package com.wellerix.server.cmf.components;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Service simply bundles an ExecutorService, which create threads as needed and they expire
 * if they remain idle.  The service also asynchronizes any firehose request we make.
 *
 * The executor service is bootstrapped with no threads expecting to scale up with use.
 * When the maximum number of threads has been met, it is expected that incoming requests
 * be handled by the service caller thread.  This back off helps in a scenario where
 * high volume request traffic comes into the Firehose Service we want to avoid
 * overwhelming the back end host.
 *
 * These defaults can be overridden by individual cmserver deployments by class
 * defining properties.
 */
@Component
public class FirehoseRequestService {
  protected static final Logger LOG = LoggerFactory.getLogger(FirehoseRequestService.class);
  /**
   * Repeated rejection messages are logged at most once per 15 minutes.
   */
  protected static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Maximum pool size for performing requests to hosts's firehose HTTP endpoints.
   */
  private static final int FIREHOSE_REQUEST_THREADS =
      Integer.getInteger(FirehoseRequestService.class.getCanonicalName() + ".FIREHOSE_REQUEST_THREADS",
          50);

  // Provides track of number of times we had to back of because queue was full and the thread
  // pool couldn't provide any new worker threads
  private final Counter REQUEST_REJECTION_COUNTER = Metrics.newCounter(FirehoseRequestService.class,
      "rejectionCount");
  /**
   * Core size 0 with a SynchronousQueue means nothing is buffered: each task goes to an idle
   * thread or a new one up to the maximum, and otherwise is rejected to the caller-runs policy.
   * Idle threads end after 5 seconds.
   */
  private final ThreadPoolExecutor executorService;

  public FirehoseRequestService() {
    // Initializes the executor with no threads and a maximum of FIREHOSE_REQUEST_THREADS
    executorService = new ThreadPoolExecutor(0, FIREHOSE_REQUEST_THREADS, 5L, TimeUnit.SECONDS,
        new SynchronousQueue<Runnable>(), new ThreadFactoryBuilder()
        .setNameFormat("FirehoseRequestService-%d")
        .setDaemon(true)
        .build(), new LoggingCallerRunsPolicy());


    initializeInstrumentation();
  }

  private void initializeInstrumentation() {
    Metrics.newGauge(FirehoseRequestService.class, "poolSize", new Gauge<Integer>() {
      @Override
      public Integer value() {
        return executorService.getPoolSize();
      }
    });
    Metrics.newGauge(FirehoseRequestService.class, "largestPoolSize", new Gauge<Integer>() {
      @Override
      public Integer value() {
        return executorService.getLargestPoolSize();
      }
    });

    Metrics.newGauge(FirehoseRequestService.class, "maxPoolSize", new Gauge<Integer>() {
      @Override
      public Integer value() {
        return executorService.getMaximumPoolSize();
      }
    });

    Metrics.newGauge(FirehoseRequestService.class, "activeCount", new Gauge<Integer>() {
      @Override
      public Integer value() {
        return executorService.getActiveCount();
      }
    });

    Metrics.newGauge(FirehoseRequestService.class, "taskCount", new Gauge<Long>() {
      @Override
      public Long value() {
        return executorService.getTaskCount();
      }
    });

    Metrics.newGauge(FirehoseRequestService.class, "completedTaskCount",
        new Gauge<Long>() {
          @Override
          public Long value() {
            return executorService.getCompletedTaskCount();
          }
        });

    // Always 0 for a SynchronousQueue; kept for metric completeness.
    Metrics.newGauge(FirehoseRequestService.class, "queueSize",
        new Gauge<Integer>() {
          @Override
          public Integer value() {
            return executorService.getQueue().size();
          }
        });
  }

  public ExecutorService getExecutorService() {
    return executorService;
  }

  /**
   * Counts and logs each rejection, then runs the task on the submitting thread, which slows the
   * submitter and so throttles request volume.
   */
  private class LoggingCallerRunsPolicy extends ThreadPoolExecutor.CallerRunsPolicy {
    private final ThreadPoolExecutor.CallerRunsPolicy callerRunsPolicy =
        new ThreadPoolExecutor.CallerRunsPolicy();

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
      REQUEST_REJECTION_COUNTER.inc();
      THROTTLED_LOG.info("Exercising Caller Runs Policy on Firehose request pool");
      // Delegates to a separate CallerRunsPolicy; it does nothing if the executor has been shut
      // down, so the task is then dropped.
      callerRunsPolicy.rejectedExecution(r, e);
    }
  }
}
