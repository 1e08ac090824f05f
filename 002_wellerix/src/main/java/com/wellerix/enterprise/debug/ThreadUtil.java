/*
 * Builds a text dump of every live JVM thread through the platform ThreadMXBean. The dump has a
 * title line and a thread count, then for each thread a header with its name, id, state, the lock
 * it waits on and that lock's owner, followed by its stack frames.
 */
package com.wellerix.enterprise.debug;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Stack dumps of the running JVM.
 */
public class ThreadUtil {

  private ThreadUtil() {
  }

  /** The stacks of all threads, with their states and locks, under a title. */
  public static String printStacks(String title) {
    StringBuilder sb = new StringBuilder();
    sb.append(title).append('\n');
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    // Lock details are asked for only when the JVM supports them, since dumpAllThreads throws
    // UnsupportedOperationException for an unsupported request.
    ThreadInfo[] infos = threads.dumpAllThreads(
        threads.isObjectMonitorUsageSupported(), threads.isSynchronizerUsageSupported());
    sb.append(infos.length).append(" threads\n\n");
    for (ThreadInfo info : infos) {
      sb.append('"').append(info.getThreadName()).append("\" id=").append(info.getThreadId())
          .append(' ').append(info.getThreadState());
      if (info.getLockName() != null) {
        sb.append(" on ").append(info.getLockName());
      }
      if (info.getLockOwnerName() != null) {
        sb.append(" owned by \"").append(info.getLockOwnerName()).append('"');
      }
      sb.append('\n');
      for (StackTraceElement e : info.getStackTrace()) {
        sb.append("    at ").append(e).append('\n');
      }
      sb.append('\n');
    }
    return sb.toString();
  }
}
