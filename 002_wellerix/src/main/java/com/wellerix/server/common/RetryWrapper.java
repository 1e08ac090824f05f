package com.wellerix.server.common;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A convenience class to execute work with retries.
 */
public class RetryWrapper<T> {
  private static final Logger LOG = LoggerFactory.getLogger(RetryWrapper.class);

  /**
   * Runs the callable until it succeeds or the policy refuses; the policy sees the failure count,
   * the time since the first attempt and the latest exception, and any waiting happens inside the
   * policy.
   */
  public T executeWithRetry(Callable<? extends T> callable,
                                   RetryPolicy retryPolicy) throws Exception {

    int numAttempts = 0;
    Exception lastException = null;
    long startTime = System.currentTimeMillis();
    while (true) {
      try {
        return callable.call();
      } catch (Exception e) {
        LOG.debug("Failed due to exception: " + e.getMessage());
        lastException = e;
        numAttempts += 1;
        if (! retryPolicy.canRetry(numAttempts,
            System.currentTimeMillis() - startTime, lastException)) {
          // lastException was just assigned, so the null check always passes; the original
          // exception is rethrown as is.
          throw Preconditions.checkNotNull(lastException, "last exception unset");
        }
      }
    }
  }

  /**
   * Used to decide if execution needs to be retried.
   */
  public interface RetryPolicy {
    /**
     * @return true if it's okay to retry, false otherwise. When retrying
     * this method can also provide an opportunity to implement backoffs etc.
     */
    boolean canRetry(int numAttempts, long totalElapsedTimeMs, Exception lastException);
  }
}
