package com.wellerix.server.common;

import com.wellerix.cmf.HibernateUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains various utility functions for retrying an operation.
 */
public final class RetryUtils {
  private static Logger LOG = LoggerFactory.getLogger(RetryUtils.class);

  /**
   * Both limits can be set through system properties read once at class load; the time limit is
   * given in minutes.
   */
  public static final int MAX_RETRY_ATTEMPTS = Integer.getInteger(
         "optimisticLockingRetryMaxAttempts", 5);

  public static final long MAX_RETRY_TIME_MS = TimeUnit.MINUTES.toMillis(
          Long.getLong("optimisticLockingRetryMaxTime", 10));

  /**
   * Sleep interval per retry in milliseconds, 5 seconds by default.
   */
  public static final int SLEEP_PER_RETRY_MS = (int)TimeUnit.SECONDS.toMillis(
      Integer.getInteger("optimisticLockingRetrySleep", 5));

  private RetryUtils() {
    throw new AssertionError();
  }

  /**
   * Simplest form to execute the given callable with retry and a
   * constant sleep interval per retry.
   */
  public static <T> T executeWithRetryConstantSleep(
          String method, Callable<T> callable) throws Exception {
    return executeWithRetryHelper(method, MAX_RETRY_ATTEMPTS, MAX_RETRY_TIME_MS,
        SLEEP_PER_RETRY_MS, true, callable);
  }

  /**
   * Simplest form to execute the given callable with retry with the
   * ability to specify the maximum number of retries.
   */
  public static <T> T executeWithRetryConstantSleep(
          String method, int maxRetryAttempts, Callable<T> callable) throws Exception {
    return executeWithRetryHelper(
      method, maxRetryAttempts, MAX_RETRY_TIME_MS,
      SLEEP_PER_RETRY_MS, true, callable);
  }

  /**
   * Simplest form to execute the given callable with retry with the
   * ability to specify the maximum number of retries as well as the sleep
   * interval between retries. This sleep interval does not grow with retries.
   */
  public static <T> T executeWithRetryConstantSleep(
          String method, int maxRetryAttempts, int sleepPerRetryMs,
          Callable<? extends T> callable) throws Exception {

    // The time budget is attempts times sleep; e.g. 5 attempts at 5000 ms allow 25000 ms in total.
    return executeWithRetryHelper(method, maxRetryAttempts,
        (maxRetryAttempts * sleepPerRetryMs),
        sleepPerRetryMs, true, callable);
  }

  /**
   * Simplest form to execute the given callable with backoff retry and a
   * sleep interval per retry that grows per retry.
   */
  public static <T> T executeWithRetry(
          String method, Callable<T> callable) throws Exception {
    return executeWithRetryHelper(method, MAX_RETRY_ATTEMPTS, MAX_RETRY_TIME_MS,
        SLEEP_PER_RETRY_MS, false, callable);
  }

  /**
   * Executes the given callable with retry and supports varying the retry
   * count and elapsed time, and also supports the ability to specify sleep
   * time per retry.
   */
  public static <T> T executeWithRetry(
          String method, int maxRetryAttempts, long maxRetryTimeMs,
          int sleepPerRetryMs, Callable<? extends T> callable) throws Exception {
    return executeWithRetryHelper(method, maxRetryAttempts,
        maxRetryTimeMs, sleepPerRetryMs, false, callable);
  }

  private static <T> T executeWithRetryHelper(
          final String method, final int maxRetryAttempts,
          final long maxRetryTimeMs, final int sleepPerRetryMs,
          final boolean constantSleepTime,
          Callable<? extends T> callable) throws Exception {
    RetryWrapper<T> retryWrapper = new RetryWrapper<T>();
    RetryWrapper.RetryPolicy policy = new RetryWrapper.RetryPolicy() {
      @Override
      public boolean canRetry(int numAttempts,
                              long totalElapsedTimeMs,
                              Exception lastException) {
        // Only exceptions that HibernateUtils counts as retriable are retried; any other fails on
        // its first occurrence.
        if (!HibernateUtils.retriableException(lastException)) {
          LOG.debug("Skipping retry for method (last exception): {}; total " +
                  "attempts: {}, total time elapsed: {}, last exception: {}",
            method, numAttempts, totalElapsedTimeMs, lastException);
          return false;
        }

        // numAttempts counts failures so far, so with a limit of 5 the callable runs up to 6
        // times.
        if (numAttempts > maxRetryAttempts) {
          LOG.info("Skipping retry for method (total attempts): {}; total " +
                  "attempts: {}, total time elapsed: {}, last exception: {}",
              method, numAttempts, totalElapsedTimeMs, lastException);
          return false;
        } else if (totalElapsedTimeMs > maxRetryTimeMs) {
          LOG.info("Skipping retry for method (total time): {}; total attempts: " +
                  "{}, total time elapsed: {}, last exception: {}",
              method, numAttempts, totalElapsedTimeMs, lastException);
          return false;
        }
        LOG.info("Retrying method due to a retryable exception: {}; total " +
                "attempts: {},  total time elapsed: {}, last exception: {}",
            method, numAttempts, totalElapsedTimeMs, lastException);

        long sleepTime;
        if (constantSleepTime) {
          sleepTime = sleepPerRetryMs;
        } else {
          // Linear backoff: with 5000 ms the sleeps are 5000, 10000, 15000 ms and so on. An int
          // times int product can overflow for large values.
          sleepTime = numAttempts * sleepPerRetryMs;
        }

        try {
          Thread.sleep(sleepTime);
          return true;
        } catch (InterruptedException e) {
          LOG.error("Retry interrupted: ", e);
        }
        return false;
      }
    };
    return retryWrapper.executeWithRetry(callable, policy);
  }
}
