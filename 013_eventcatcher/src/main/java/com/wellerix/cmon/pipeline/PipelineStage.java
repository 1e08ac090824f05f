package com.wellerix.cmon.pipeline;

import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.PrintWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stage of a {@link Pipeline}: a pool of threads that hand queued items to the stage's
 * {@link ItemReceiver} and what it returns on to the next stage. The pool has its core threads
 * and grows up to its maximum while the queue is full. When the queue is full, the receiver's
 * {@link ItemReceiver.OverflowPolicy} decides whether an item waits for room or is dropped.
 */
public class PipelineStage<T> extends EnterpriseService
    implements PipelineStageMXBean {

  private static final Logger LOG = LoggerFactory.getLogger(PipelineStage.class);

  /** Processes the items of a stage. */
  public abstract static class ItemReceiver<T> {
    /** What to do with an item when the stage's queue is full. */
    public enum OverflowPolicy {
      /** Wait for room in the queue. */
      QUEUE,
      /** Drop the item. */
      DROP
    }

    /**
     * Processes an item.
     *
     * @return the item for the next stage, or null to pass nothing on
     */
    public abstract T receiveItem(T item) throws ItemRejectedException;

    protected OverflowPolicy overflowPolicy(T item) {
      return OverflowPolicy.DROP;
    }
  }

  private final String stageName;
  private final int coreThreads;
  private final int maxThreads;
  private final int queueSize;
  private final AtomicLong processed = new AtomicLong();
  private final AtomicLong dropped = new AtomicLong();
  private final AtomicLong rejected = new AtomicLong();
  private volatile ItemReceiver<T> receiver;
  private volatile PipelineStage<T> next;
  private volatile ThreadPoolExecutor executor;

  /**
   * @param coreThreads the threads that the stage keeps
   * @param maxThreads the threads that it may grow to while its queue is full
   * @param queueSize the items that may wait in its queue
   */
  public PipelineStage(String stageName, int coreThreads, int maxThreads, int queueSize) {
    super(stageName);
    Preconditions.checkArgument(coreThreads > 0 && maxThreads >= coreThreads && queueSize > 0);
    this.stageName = stageName;
    this.coreThreads = coreThreads;
    this.maxThreads = maxThreads;
    this.queueSize = queueSize;
  }

  public void setItemReceiver(ItemReceiver<T> receiver) {
    this.receiver = Preconditions.checkNotNull(receiver);
  }

  void setNextStage(PipelineStage<T> next) {
    this.next = next;
  }

  @Override
  public String getStageName() {
    return stageName;
  }

  @Override
  public int getQueueSize() {
    ThreadPoolExecutor e = executor;
    return e == null ? 0 : e.getQueue().size();
  }

  @Override
  public long getItemsProcessed() {
    return processed.get();
  }

  @Override
  public long getItemsDropped() {
    return dropped.get();
  }

  @Override
  public long getItemsRejected() {
    return rejected.get();
  }

  /**
   * Queues an item.
   *
   * @return false if the stage is not running or the item was dropped because the queue is full
   */
  boolean enqueue(final T item) {
    ThreadPoolExecutor e = executor;
    if (e == null || e.isShutdown()) {
      dropped.incrementAndGet();
      return false;
    }
    Runnable task = new Runnable() {
      @Override
      public void run() {
        try {
          T out = process(item);
          if (out != null && next != null) {
            next.enqueue(out);
          }
        } catch (ItemRejectedException ex) {
          LOG.warn("Stage {} rejected an item", stageName, ex);
        }
      }
    };
    try {
      e.execute(task);
      return true;
    } catch (RejectedExecutionException ex) {
      if (!e.isShutdown() && receiver.overflowPolicy(item) == ItemReceiver.OverflowPolicy.QUEUE) {
        try {
          e.getQueue().put(task);
          return true;
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        }
      }
      dropped.incrementAndGet();
      return false;
    }
  }

  /** Processes an item in the calling thread. */
  T process(T item) throws ItemRejectedException {
    try {
      T out = receiver.receiveItem(item);
      processed.incrementAndGet();
      return out;
    } catch (ItemRejectedException e) {
      rejected.incrementAndGet();
      throw e;
    }
  }

  @Override
  protected void startService() throws EnterpriseServiceException {
    Preconditions.checkState(receiver != null, "Stage %s has no receiver", stageName);
    executor = new ThreadPoolExecutor(coreThreads, maxThreads, 60, TimeUnit.SECONDS,
        new ArrayBlockingQueue<Runnable>(queueSize),
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat(stageName + "-%d").build());
  }

  @Override
  protected void stopService() throws EnterpriseServiceException {
    flush();
  }

  /** Stops taking items and waits until the queued ones are processed. */
  void flush() {
    ThreadPoolExecutor e = executor;
    if (e == null) {
      return;
    }
    e.shutdown();
    try {
      while (!e.awaitTermination(1, TimeUnit.SECONDS)) {
        LOG.info("Waiting for stage {} to finish {} items", stageName, e.getQueue().size());
      }
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void reportState(PrintWriter writer) {
    writer.printf("<p>Stage %s: %d queued, %d processed, %d dropped, %d rejected</p>%n",
        stageName, getQueueSize(), getItemsProcessed(), getItemsDropped(), getItemsRejected());
  }
}
