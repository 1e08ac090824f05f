/*
 * Wraps a Jetty QueuedThreadPool so that each dispatch first checks the queue depth against a
 * bound set through Builder or create. Connection endpoints are dropped when the queue is over the
 * bound, and every accepted job runs between the before and after hooks.
 */
package com.wellerix.server.common;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A Jetty {@link QueuedThreadPool} which is bounded. When the queue depth
 * goes beyond the bound, incoming connections are closed instead of being
 * dispatched; other jobs are still run, with a warning.
 *
 */
public class BoundedQueuedThreadPool extends QueuedThreadPool {

  public static final Logger LOG = LoggerFactory.getLogger(BoundedQueuedThreadPool.class);
  public static final Logger SHORT_THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(1));

  /**
   * Default for unset before and after hooks, so the wrapper in execute can call both without null
   * checks.
   */
  private static final Runnable NO_OP = new Runnable() {
    @Override
    public void run() {
    }
  };

  private final int bound;
  private final Runnable before;
  private final Runnable after;

  private BoundedQueuedThreadPool(Builder builder) {
    this.bound = builder.bound;
    this.before = builder.before;
    this.after=  builder.after;
  }

  @Override
  public void execute(Runnable job) {
    int queueSize = getQueueSize();
    // The test is strictly greater: with bound 5, a queue of 5 still dispatches and a queue of 6
    // refuses. A builder left at bound 0 refuses endpoints whenever anything is queued.
    if (queueSize > bound) {
      // Connection endpoints are closed and never queued; other job types are still queued after
      // the warning.
      if (job instanceof EndPoint) {
        SHORT_THROTTLED_LOG.warn("Refusing to dispatch {} because queue size {} > bound {}",
            new Object[] {job, queueSize, bound});
        ((EndPoint) job).close();
        ((EndPoint) job).shutdownOutput();
        return;
      } else {
        SHORT_THROTTLED_LOG.warn("Queue size {} > bound {}; job: {}; but continuing.",
            new Object[] {queueSize, bound, job});
      }
    }

    // The wrapper runs after on the pool thread even when the job throws, so each before call is
    // paired with an after call.
    super.execute(new Runnable() {
      @Override
      public void run() {
        before.run();
        try {
          job.run();
        } finally {
          after.run();
        }
      }
    });
  }

  public static QueuedThreadPool create(int bound) {
    // A bound of 0 means unbounded: a plain QueuedThreadPool with no depth check and no hooks.
    if (bound == 0) {
      // do not specify any bounds if the bound specified is 0.
      return new QueuedThreadPool();
    } else {
      return builder()
          .bound(bound)
          .build();
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private int bound;
    private Runnable before = NO_OP;
    private Runnable after = NO_OP;

    private Builder() {
    }

    public Builder bound(int bound) {
      this.bound = bound;
      return this;
    }

    public Builder before(Runnable before) {
      this.before = before;
      return this;
    }

    public Builder after(Runnable after) {
      this.after = after;
      return this;
    }

    public BoundedQueuedThreadPool build() {
      return new BoundedQueuedThreadPool(this);
    }
  }
}
