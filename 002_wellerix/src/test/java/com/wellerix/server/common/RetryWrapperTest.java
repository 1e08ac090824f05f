/*
 * Drives RetryWrapper.executeWithRetry with a callable that either always throws
 * OptimisticLockException or returns 1, and with a policy that records the arguments of each
 * canRetry call. Three runs cover a single refused retry, retries up to a five-attempt limit with
 * 100 ms pauses, and a first-try success in which the policy is never consulted.
 */
package com.wellerix.server.common;

import java.util.concurrent.Callable;

import javax.persistence.OptimisticLockException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test for {@link RetryWrapper}.
 */
public class RetryWrapperTest {

  @Test
  public void testRetry() throws Exception {
    TestCallable callable = new TestCallable();
    TestRetryPolicy policy = new TestRetryPolicy();

    try {
      // maxNumAttempts starts at 1, so the first canRetry call gets numAttempts 1, finds 1 < 1
      // false and refuses; the wrapper then lets the same exception out.
      executeWithRetry(callable, policy);
      Assert.fail();
    } catch (OptimisticLockException e) {
      Assert.assertEquals(1, policy.cnt);
      Assert.assertEquals(1, policy.lastNumAttempts);
      Assert.assertTrue(policy.lastTotalElapsedTimeMs >= 0);
      Assert.assertEquals(policy.lastException, e);
    }

    policy = new TestRetryPolicy();
    policy.maxNumAttempts = 5;  // should retry up to 5 times
    policy.sleep = true;        // should take at least 400ms
    try {
      executeWithRetry(callable, policy);
      Assert.fail();
    } catch (OptimisticLockException e) {
      // Attempts 1 to 4 get true and the fifth gets false. Because each pause happens inside
      // canRetry, four 100 ms pauses have passed before the fifth call receives its elapsed time:
      // 4 × 100 = 400 ms.
      Assert.assertEquals(5, policy.cnt);
      Assert.assertEquals(5, policy.lastNumAttempts);
      Assert.assertTrue(Long.toString(policy.lastTotalElapsedTimeMs), policy.lastTotalElapsedTimeMs >= 400);
      Assert.assertEquals(policy.lastException, e);
    }

    policy = new TestRetryPolicy();
    callable.mustFail = false;
    executeWithRetry(callable, policy);
    Assert.assertEquals(0, policy.cnt);
    // The recorders keep their starting values because a successful call never reaches canRetry.
    Assert.assertEquals(-1, policy.lastNumAttempts);
    Assert.assertEquals(-1, policy.lastTotalElapsedTimeMs);
    Assert.assertNull(policy.lastException);
  }

  // Test utilities follows

  private Integer executeWithRetry(Callable<Integer> callable, RetryWrapper.RetryPolicy policy) throws Exception {
    RetryWrapper<Integer> wrapper = new RetryWrapper<Integer>();
    return wrapper.executeWithRetry(callable, policy);
  }

  /**
   * Test callable which can be forced to fail by setting {@link #mustFail}.
   */
  private class TestCallable implements Callable<Integer> {
    public boolean mustFail = true;

    @Override
    public Integer call() throws Exception {
      if (mustFail) {
        throw new OptimisticLockException();
      } else {
        return 1;
      }
    }
  }

  /**
   * Test policy which allows to be retried a certain number of times.
   */
  private class TestRetryPolicy implements RetryWrapper.RetryPolicy {
    int cnt = 0;
    /**
     * Minus one, and null for lastException, mark that canRetry has never been called.
     */
    int lastNumAttempts = -1;
    long lastTotalElapsedTimeMs = -1;
    Exception lastException = null;

    // policy parameters
    int maxNumAttempts = 1;
    /**
     * Long.MAX_VALUE leaves time effectively unbounded; a negative value would also switch the
     * time check off.
     */
    long targetTotalElapsedTimeMs = Long.MAX_VALUE;
    Exception allowedException = null;
    boolean sleep = false;

    @Override
    public boolean canRetry(int numAttempts, long totalElapsedTimeMs,
        Exception exception) {
      lastNumAttempts = numAttempts;
      lastTotalElapsedTimeMs = totalElapsedTimeMs;
      lastException = exception;
      cnt++;

      // When set, only an exception of exactly that class may be retried, so subclasses are
      // refused as well.
      if (allowedException != null && !allowedException.getClass().equals(exception.getClass())) {
        return false;
      }

      if (sleep) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }

      // A negative limit turns that check off; otherwise both the attempt count and the elapsed
      // time must be under their limits for another try.
      return (maxNumAttempts < 0 || numAttempts < maxNumAttempts) &&
             (targetTotalElapsedTimeMs < 0 || totalElapsedTimeMs < targetTotalElapsedTimeMs);
    }
  }
}
