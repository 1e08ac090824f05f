package com.wellerix.cmf;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;

/**
 * What this process has used so far: CPU time, heap and threads, e.g. after a measurement run.
 */
public final class ProcessInfo {
  private final long uptimeMs;
  private final long cpuTimeNs;
  private final MemoryUsage heap;
  private final int threadCount;
  private final int peakThreadCount;

  private ProcessInfo() {
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    this.uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
    long cpu = 0;
    if (threads.isThreadCpuTimeSupported()) {
      for (long id : threads.getAllThreadIds()) {
        long t = threads.getThreadCpuTime(id);
        if (t > 0) {
          cpu += t;
        }
      }
    }
    this.cpuTimeNs = cpu;
    this.heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    this.threadCount = threads.getThreadCount();
    this.peakThreadCount = threads.getPeakThreadCount();
  }

  /** A snapshot of the current process. */
  public static ProcessInfo getCurrentProcessInfo() {
    return new ProcessInfo();
  }

  /** Prints the snapshot to standard output. */
  public void printResults() {
    System.out.println(String.format(
        "Uptime: %d ms, CPU time of live threads: %d ms, heap used: %d MB of %d MB, "
        + "threads: %d (peak %d)",
        uptimeMs, cpuTimeNs / 1000000L, heap.getUsed() >> 20, heap.getCommitted() >> 20,
        threadCount, peakThreadCount));
  }
}
