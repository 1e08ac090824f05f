/*
 * Wraps a Jetty QueuedThreadPool so that each submitted job records how long it waited in the
 * queue, how long it ran, and the two combined, each into a MovingStats window under a key unique
 * to this instance. Lifecycle, join and thread-count calls pass straight through to the wrapped
 * pool. The getters read those windows back, and a shared next-log timestamp lets a finished job
 * log execution and queue-wait summaries about once every ten minutes.
 */
package com.wellerix.server.common;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread pool which monitors the waiting-in-queue time,
 * execution time and total time for each execution.
 */
public class MonitoringThreadPool implements ThreadPool, LifeCycle {
  /**
   * Passed as the window size on every MovingStats call for all three keys.
   */
  private final static int WINDOW_SIZE = 1000;
  private static final Logger LOG = LoggerFactory.getLogger(MonitoringThreadPool.class);
  private static final long DELAY_MS = 10 * 60 * 1000L; // 10 mins

  /**
   * Starts at 0, so the first job to finish logs right away; the logging job then moves it forward
   * by DELAY_MS.
   */
  private final AtomicLong nextLogTime = new AtomicLong();
  private final QueuedThreadPool del;
  private final String name;
  private final String waitingInqueue;
  private final String executionTime;
  private final String totalTime;

  public static MonitoringThreadPool of(String name, QueuedThreadPool del) {
    return new MonitoringThreadPool(del, name);
  }

  protected MonitoringThreadPool(QueuedThreadPool del, String name) {
    this.del = del;
    this.name = name;
    // The random UUID suffix keeps the three keys distinct even when two pools share the same
    // name, because MovingStats is looked up by these strings alone.
    this.waitingInqueue = "MonitoringThreadPool-WAITING_IN_QUEUE-" + name + "-"
        + UUID.randomUUID().toString();
    this.executionTime = "MonitoringThreadPool-EXECUTION_TIME-" + this.name + "-"
        + UUID.randomUUID().toString();
    this.totalTime = "MonitoringThreadPool-TOTAL_EXECUTION_TIME-" + this.name + "-"
        + UUID.randomUUID().toString();
  }

  @Override
  public void execute(final Runnable job) {
    // Wrapping here, at submission, stamps waitingSince when the job enters the queue rather than
    // when a thread picks it up.
    del.execute(new RunnableImpl(job));
  }

  @Override
  public void join() throws InterruptedException {
    del.join();
  }

  @Override
  public int getThreads() {
    return del.getThreads();
  }

  @Override
  public int getIdleThreads() {
    return del.getIdleThreads();
  }

  @Override
  public boolean isLowOnThreads() {
    return del.isLowOnThreads();
  }

  @Override
  public void start() throws Exception {
    del.start();
  }

  @Override
  public void stop() throws Exception {
    del.stop();
  }

  @Override
  public boolean isRunning() {
    return del.isRunning();
  }

  @Override
  public boolean isStarted() {
    return del.isStarted();
  }

  @Override
  public boolean isStarting() {
    return del.isStarting();
  }

  @Override
  public boolean isStopping() {
    return del.isStopping();
  }

  @Override
  public boolean isStopped() {
    return del.isStopped();
  }

  @Override
  public boolean isFailed() {
    return del.isFailed();
  }

  @Override
  public void addLifeCycleListener(Listener listener) {
    del.addLifeCycleListener(listener);
  }

  @Override
  public void removeLifeCycleListener(Listener listener) {
    del.removeLifeCycleListener(listener);
  }

  // Monitors the waiting-in-queue, execution and total execution
  // time for the {@code del} runnable.
  private class RunnableImpl implements Runnable {
    final Runnable del;
    final long waitingSince;

    RunnableImpl(Runnable del) {
      this.del = del;
      waitingSince = System.currentTimeMillis();
    }

    @Override
    public void run() {
      // The wait is sampled when a thread starts the job, and the total after the job returns. For
      // example, queued at 1000 ms, started at 1040 and finished at 1100 gives a wait of 40 and a
      // total of 100, with the run itself timed by measure.
      MovingStats.add(waitingInqueue, WINDOW_SIZE, System.currentTimeMillis() - waitingSince);
      MovingStats.measure(executionTime, WINDOW_SIZE, del);
      MovingStats.add(totalTime, WINDOW_SIZE, System.currentTimeMillis() - waitingSince);

      // output the detail stats
      long expected = nextLogTime.get();
      long currentTimeMillis = System.currentTimeMillis();
      // Jobs that read the same expected value race on compareAndSet and only the winner logs, so
      // concurrent finishers do not print duplicate summaries.
      if (currentTimeMillis > expected
          && nextLogTime.compareAndSet(expected, currentTimeMillis + DELAY_MS)) {
        MovingStats.Stats executionStats = MovingStats.getStats(executionTime);
        MovingStats.Stats waitInQueueStats = MovingStats.getStats(waitingInqueue);
        LOG.info("{}: execution stats: average={}ms, min={}ms, max={}ms.",
            name, executionStats.average, executionStats.min, executionStats.max);
        LOG.info("{}: waiting in queue stats: average={}ms, min={}ms, max={}ms.",
            name, waitInQueueStats.average, waitInQueueStats.min,
            waitInQueueStats.max);
      }
    }
  }

  /**
   * Returns summary stats about waiting-in-queue time.
   */
  public MovingStats.Stats getWaitingInqueue() {
    // The summary covers only samples added by this pool's jobs, since the key is unique to this
    // instance.
    return MovingStats.getStats(waitingInqueue);
  }

  /**
   * Returns summary stats about execution time.
   */
  public MovingStats.Stats getExecutionTime() {
    return MovingStats.getStats(executionTime);
  }

  /**
   * Returns summary stats about total time.
   */
  public MovingStats.Stats getTotalTime() {
    return MovingStats.getStats(totalTime);
  }
}
