/*
 * Counts JVM threads in each Thread.State: new, runnable, blocked, waiting, timed waiting and
 * terminated. Both factories take all thread ids first, then request ThreadInfo for those ids, and
 * tally one counter per state. One works on a local ThreadMXBean; the other calls the
 * "java.lang:type=Threading" bean remotely and converts each CompositeData result with
 * ThreadInfo.from. The total is derived from the six counts on demand.
 */
package com.wellerix.cmf.cdhclient.common;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Wrapper class of thread stats which can be instantiated from either a
 * ThreadMXBean object or a remote MBean server connection.
 */
public class ThreadMXBeanWrapper {

  private final Long newThreads;
  private final Long runnableThreads;
  private final Long blockedThreads;
  private final Long waitingThreads;
  private final Long timedWaitingThreads;
  private final Long terminatedThreads;

  public ThreadMXBeanWrapper(Long newThreads, Long runnableThreads,
      Long blockedThreads, Long waitingThreads, Long timedWaitingThreads,
      Long terminatedThreads) {

    this.newThreads = newThreads;
    this.runnableThreads = runnableThreads;
    this.blockedThreads = blockedThreads;
    this.waitingThreads = waitingThreads;
    this.timedWaitingThreads = timedWaitingThreads;
    this.terminatedThreads = terminatedThreads;
  }

  /**
   * Creates a new ThreadMXBeanWrapper from a ThreadMXBean.
   */
  public static ThreadMXBeanWrapper create(ThreadMXBean threadMXBean)
      throws JMException {

    Preconditions.checkNotNull(threadMXBean);

    // These ids are a snapshot. Threads can end before getThreadInfo runs, which is why null
    // entries are skipped below.
    long[] threadIDs = threadMXBean.getAllThreadIds();

    if (threadIDs == null || threadIDs.length == 0) {
      throw new JMException(
          "Could not retrieve threadIDs from ThreadMXBean");
    }

    // A maxDepth of 0 asks for no stack frames, since only the state is needed.
    ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadIDs, 0);

    if (threadInfos == null || threadInfos.length == 0) {
      throw new JMException(
          "Could not retrieve threadInfos from ThreadMXBean");
    }

    long newThreads = 0;
    long runnableThreads = 0;
    long blockedThreads = 0;
    long waitingThreads = 0;
    long timedWaitingThreads = 0;
    long terminatedThreads = 0;

    for (ThreadInfo threadInfo : threadInfos) {

      // getThreadInfo returns null for an id whose thread is no longer alive. Skipping it means
      // that thread is left out of every count.
      if (threadInfo == null) {
        continue;
      }

      Thread.State state = threadInfo.getThreadState();

      // The six branches cover every Thread.State constant, so each non-null ThreadInfo raises
      // exactly one counter.
      if (state == Thread.State.NEW) {
        newThreads++;
      } else if (state == Thread.State.RUNNABLE) {
        runnableThreads++;
      } else if (state == Thread.State.BLOCKED) {
        blockedThreads++;
      } else if (state == Thread.State.WAITING) {
        waitingThreads++;
      } else if (state == Thread.State.TIMED_WAITING) {
        timedWaitingThreads++;
      } else if (state == Thread.State.TERMINATED) {
        terminatedThreads++;
      }
    }

    return new ThreadMXBeanWrapper(newThreads, runnableThreads, blockedThreads,
        waitingThreads, timedWaitingThreads, terminatedThreads);
  }

  /**
   * Creates a new ThreadMXBeanWrapper from a remote MBean server connection.
   */
  public static ThreadMXBeanWrapper create(MBeanServerConnection mbsc)
      throws JMException, IOException {

    Preconditions.checkNotNull(mbsc);

    long[] threadIDs;

    // The remote attribute arrives as a long[], matching getAllThreadIds() on the local bean.
    threadIDs = (long[])mbsc.getAttribute(
        new ObjectName("java.lang:type=Threading"), "AllThreadIds");

    if (threadIDs == null || threadIDs.length == 0) {
      throw new JMException(
          "Could not retrieve threadIDs from ThreadMXBean");
    }

    // Invokes the getThreadInfo(long[]) operation, which returns the thread
    // infos as CompositeData.
    CompositeData[] threadInfos = (CompositeData[])mbsc.invoke(
        new ObjectName("java.lang:type=Threading"),
        "getThreadInfo",
        new Object[] { threadIDs },
        new String[] { "[J" });

    if (threadInfos == null || threadInfos.length == 0) {
      throw new JMException(
          "Could not retrieve threadInfos from ThreadMXBean");
    }

    // Boxed counters are used here, so each ++ unboxes, adds one and reboxes. The results match
    // the primitive tallies of the local factory.
    Long newThreads = 0L;
    Long runnableThreads = 0L;
    Long blockedThreads = 0L;
    Long waitingThreads = 0L;
    Long timedWaitingThreads = 0L;
    Long terminatedThreads = 0L;

    for (CompositeData cd : threadInfos) {

      // ThreadInfo.from returns null for a null CompositeData, which is how a thread that ended
      // between the two remote calls shows up.
      ThreadInfo threadInfo = ThreadInfo.from(cd);

      if (threadInfo == null) {
        continue;
      }

      Thread.State state = threadInfo.getThreadState();

      if (state == Thread.State.NEW) {
        newThreads++;
      } else if (state == Thread.State.RUNNABLE) {
        runnableThreads++;
      } else if (state == Thread.State.BLOCKED) {
        blockedThreads++;
      } else if (state == Thread.State.WAITING) {
        waitingThreads++;
      } else if (state == Thread.State.TIMED_WAITING) {
        timedWaitingThreads++;
      } else if (state == Thread.State.TERMINATED) {
        terminatedThreads++;
      }
    }

    return new ThreadMXBeanWrapper(newThreads, runnableThreads, blockedThreads,
        waitingThreads, timedWaitingThreads, terminatedThreads);
  }

  public Long getNewThreadsCount() {
    return newThreads;
  }

  public Long getRunnableThreadsCount() {
    return runnableThreads;
  }

  public Long getBlockedThreadsCount() {
    return blockedThreads;
  }

  public Long getWaitingThreadsCount() {
    return waitingThreads;
  }

  public Long getTimedWaitingThreadsCount() {
    return timedWaitingThreads;
  }

  public Long getTerminatedThreadsCount() {
    return terminatedThreads;
  }

  /**
   * Sums the six stored counts, which only include threads that had a non-null ThreadInfo. For
   * example, with 40 ids of which 2 came back null, the result is 38. If the public constructor
   * was given a null count, unboxing throws NullPointerException.
   */
  public Long getTotalThreadsCount() {
    return newThreads + runnableThreads + blockedThreads + waitingThreads +
        timedWaitingThreads + terminatedThreads ;
  }
}
