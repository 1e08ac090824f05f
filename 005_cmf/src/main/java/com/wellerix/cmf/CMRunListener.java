/*
 * Implements a JUnit run listener that times each test, watches for JVM pauses on a background
 * thread, and, once all tests of a class have run, sets that class's non-final static reference
 * fields to null, walking up its superclasses too. testRunStarted must come first: it opens the
 * four report writers in the directory named by a system property and starts the monitor thread.
 * testStarted notices a change of test class and clears the previous one, and testFinished records
 * elapsed time. testRunFinished stops the monitor, clears the last class and writes test times,
 * live thread names, and pause, GC and memory figures.
 */
package com.wellerix.cmf;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class CMRunListener extends RunListener {
  private Class<?> lastTestClass;
  private PrintWriter pauseReport, threadsReport, testTimesReport, staticFinalsReport;
  /**
   * Canonical names of classes already written to the static-finals report, so each class gets at
   * most one line even if it is processed more than once.
   */
  private Set<String> staticFinalsReported = new HashSet<String>();
  private PauseMonitor pauseMonitor;
  private Thread pauseMonitorThread;
  /**
   * Static fields whose type's canonical name is in this set are left alone by nullStaticFields;
   * names are compared as strings, so a listed type absent from the classpath simply never
   * matches.
   */
  private Set<String> allowedStaticTypes = new HashSet<String>();
  private List<TestTime> testTimes = new ArrayList<TestTime>();
  private long totalTestTime = 0;
  /**
   * Set by testStarted and read by testFinished; being a single value, it assumes one test runs at
   * a time.
   */
  private long testStart = 0;
  
  public CMRunListener() {
    allowedStaticTypes.add(Long.class.getCanonicalName());
    allowedStaticTypes.add(Integer.class.getCanonicalName());
    allowedStaticTypes.add(Double.class.getCanonicalName());
    allowedStaticTypes.add(AtomicInteger.class.getCanonicalName());
    allowedStaticTypes.add(String.class.getCanonicalName());
    allowedStaticTypes.add(Boolean.class.getCanonicalName());
    allowedStaticTypes.add(Random.class.getCanonicalName());
    allowedStaticTypes.add("org.slf4j.Logger");
    allowedStaticTypes.add("org.joda.time.Instant");
    allowedStaticTypes.add("org.joda.time.Duration");
    allowedStaticTypes.add("com.wellerix.cmon.MetricEnum");
  }
  
  private static class TestTime implements Comparable<TestTime> {
    private String name;
    private int time;

    @Override
    public int compareTo(final TestTime o) {
      // Orders longest first: with this.time 10 and o.time 30 the result is 20, so the 10 ms test
      // sorts after the 30 ms one.
      return o.time - this.time;
    }
  }

  /**
   * Snapshot of one collector's cumulative collection count and time; subtract turns two snapshots
   * into the activity between them.
   */
  private static class GcInfo {
    private long gcCount;
    private long gcTimeMillis;

    private GcInfo(GarbageCollectorMXBean gcBean) {
      gcCount = gcBean.getCollectionCount();
      gcTimeMillis = gcBean.getCollectionTime();
    }

    private GcInfo(long count, long time) {
      this.gcCount = count;
      this.gcTimeMillis = time;
    }

    private GcInfo subtract(GcInfo other) {
      return new GcInfo(gcCount - other.gcCount,
          gcTimeMillis - other.gcTimeMillis);
    }

    @Override
    public String toString() {
      return "count=" + gcCount + " time=" + gcTimeMillis + "ms";
    }
  }

  /**
   * Builds a fresh map of snapshots keyed by collector name on each call.
   */
  private Map<String, GcInfo> getGcTimes() {
    Map<String, GcInfo> map = new HashMap<String, GcInfo>();
    List<GarbageCollectorMXBean> gcBeans =
        ManagementFactory.getGarbageCollectorMXBeans();
    for (GarbageCollectorMXBean gcBean : gcBeans) {
      map.put(gcBean.getName(), new GcInfo(gcBean));
    }
    return map;
  }
  
  /**
   * Detects pauses by oversleeping: any time past the requested sleep is time the thread could not
   * run. The counters are atomic because testRunFinished reads them from the listener thread.
   */
  private class PauseMonitor implements Runnable {
    public final AtomicLong pauses = new AtomicLong();
    public final AtomicLong pauseTime = new AtomicLong();

    @Override
    public void run() {
      final long sleepInterval = 500L;
      Map<String, GcInfo> gcTimesBeforeSleep = getGcTimes();
      while (true) {
        long start = System.nanoTime();
        try {
          Thread.sleep(sleepInterval);
        } catch (InterruptedException ie) {
          // The interrupt sent by testRunFinished lands here, and it is the only way the loop
          // ends.
          return;
        }
        // Example: a 500 ms sleep that takes 1,700 ms gives 1,200 ms extra, which is added to
        // pauseTime and counted as a pause. Small overruns below the threshold still add to
        // pauseTime.
        long extraSleepTime = (System.nanoTime() - start) / 1000000L - sleepInterval;
        pauseTime.addAndGet(extraSleepTime);
        Map<String, GcInfo> gcTimesAfterSleep = getGcTimes();
        if (extraSleepTime > 1000L) {
          pauses.incrementAndGet();
          // Pause details go to standard output, not to the pause report file.
          System.out.println(formatMessage(extraSleepTime, gcTimesAfterSleep, gcTimesBeforeSleep));
        }
        // Moving the baseline forward keeps the GC differences limited to the latest interval.
        gcTimesBeforeSleep = gcTimesAfterSleep;
      }
    }

    private String formatMessage(long extraSleepTime,
        Map<String, GcInfo> gcTimesAfterSleep,
        Map<String, GcInfo> gcTimesBeforeSleep) {
      // Only collectors present in both snapshots are compared, so subtract is never handed a
      // missing entry.
      Set<String> gcBeanNames = new HashSet<String>(gcTimesAfterSleep.keySet());
      gcBeanNames.retainAll(gcTimesBeforeSleep.keySet());
      List<String> gcDiffs = new ArrayList<String>();
      for (String name : gcBeanNames) {
        GcInfo diff = gcTimesAfterSleep.get(name).subtract(gcTimesBeforeSleep.get(name));
        // Only collectors that ran during the interval are listed; if none did, the message says
        // no GCs were detected.
        if (diff.gcCount != 0) {
          gcDiffs.add("GC pool '" + name + "' had collection(s): "
              + diff.toString());
        }
      }

      StringBuilder sb = new StringBuilder();
      sb.append("Detected pause in JVM or host machine (e.g. ")
          .append("a stop the world GC, or JVM not scheduled): paused approximately ")
          .append(extraSleepTime).append("ms: ");
      if (gcDiffs.isEmpty()) {
        sb.append("no GCs detected.");
      } else {
        boolean first = true;
        for (String gcDiff : gcDiffs) {
          if (!first) {
            sb.append(", ");
          }
          sb.append(gcDiff);
          first = false;
        }
      }
      return sb.toString();
    }
  }

  public void testRunStarted(final Description description) throws Exception {
    String reportDirectoryPath = System.getProperty("CMRunListenerReportDirectory");
    if (reportDirectoryPath == null) {
      // The run fails at once without the property, before any report is opened.
      throw new RuntimeException("-DCMRunListenerReportDirectory must be specified on the JVM command line.");
    }
    
    File reportDirectory = new File(reportDirectoryPath);
    // The return value is ignored, so an existing directory is fine. Only the last path element is
    // created.
    reportDirectory.mkdir();
    
    File staticFinalsReportFile = new File(reportDirectory, "cmrunlistener-staticfinals.txt");
    // PrintWriter with a File truncates any existing report from an earlier run.
    staticFinalsReport = new PrintWriter(staticFinalsReportFile, "UTF8");
    
    File threadsReportFile = new File(reportDirectory, "cmrunlistener-threads.txt");
    threadsReport = new PrintWriter(threadsReportFile, "UTF8");
    
    File testTimesReportFile = new File(reportDirectory, "cmrunlistener-testtimes.txt");
    testTimesReport = new PrintWriter(testTimesReportFile, "UTF8");
    
    File pauseReportFile = new File(reportDirectory, "cmrunlistener-pausesandgc.txt");
    pauseReport = new PrintWriter(pauseReportFile, "UTF8");
    
    pauseMonitor = new PauseMonitor();
    pauseMonitorThread = new Thread(pauseMonitor);
    pauseMonitorThread.setName("cmrunlistener-pausemonitor");
    // As a daemon, the monitor cannot keep the JVM alive if testRunFinished is never reached.
    pauseMonitorThread.setDaemon(true);
    pauseMonitorThread.start();
  }
  
  public void testRunFinished(final Result result) throws Exception {
    pauseMonitorThread.interrupt();
    // Joining after the interrupt makes the pause counters final before they are read below.
    pauseMonitorThread.join();
    
    if (lastTestClass != null) {
      // No test follows, so the whole hierarchy of the last class is cleared with nothing skipped.
      processTestClass(lastTestClass, null);
    }
    
    staticFinalsReport.close();
    
    // Emit test times
    Collections.sort(testTimes);
    // The report's first line is the total in milliseconds, followed by one line per test, longest
    // first.
    testTimesReport.println(totalTestTime + " total test time");
    for (TestTime testTime : testTimes) {
      testTimesReport.println(testTime.time + " " + testTime.name);
    }
    testTimesReport.close();
    
    // Emit threads
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      threadsReport.println(thread.getName());
    }
    threadsReport.close();
    
    // Emit GC and memory statistics
    pauseReport.println(pauseMonitor.pauses.get() + " pauses over one second");
    pauseReport.println(pauseMonitor.pauseTime.get() + " ms total pause time");

    for (Map.Entry<String, GcInfo> entry : getGcTimes().entrySet()) {
      pauseReport.println(entry.getKey() + " " + entry.getValue().toString());
    }
    
    // Requests a collection first, so the pool usage figures below are more likely to reflect live
    // data only.
    System.gc();
    for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
      pauseReport.println("Pool: " + pool.getName());
      pauseReport.println("Type: " + pool.getType());
      pauseReport.println("Usage: " + pool.getUsage());
      pauseReport.println("Collection Usage: " + pool.getCollectionUsage());
      pauseReport.println("Peak Usage: " + pool.getPeakUsage());
    }
    MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    pauseReport.println("Heap Max: " + heap.getMax());
    pauseReport.println("Heap Used: " + heap.getUsed());
    MemoryUsage nonHeap =
        ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    pauseReport.println("Non Heap Max: " + nonHeap.getMax());
    pauseReport.println("Non Heap Used: " + nonHeap.getUsed());
    pauseReport.close();
  }
  
  public void testStarted(final Description description) throws Exception {
    if (lastTestClass != null && !lastTestClass.equals(description.getTestClass())) {
      // The new test class and its superclasses are skipped, as they are
      // still in use by the upcoming tests
      Set<Class<?>> classesToSkip = new HashSet<Class<?>>();
      Class<?> clazz = description.getTestClass();
      // The walk includes Object, so a class shared by both test classes, such as a common base,
      // is never cleared here.
      while (clazz != null) {
        classesToSkip.add(clazz);
        clazz = clazz.getSuperclass();
      }
      
      // We've encountered a new test class. Last class's tests are complete.
      processTestClass(lastTestClass, classesToSkip);
    }
    
    lastTestClass = description.getTestClass();
    
    testStart = System.nanoTime();
  }
  
  public void testFinished(final Description description) throws Exception {
    TestTime testTime = new TestTime();
    testTime.name = String.format("%s::%s", description.getTestClass().getCanonicalName(),
        description.getMethodName());
    // Nanoseconds are truncated to whole milliseconds and narrowed to int.
    testTime.time = (int)((System.nanoTime() - testStart) / 1000000L);
    testTimes.add(testTime);
    totalTestTime += testTime.time;
  }
  
  private void processTestClass(Class<?> testClass, Set<Class<?>> classesToSkip) throws Exception {
    Class<?> clazz = testClass;
    while (clazz != null) {
      // A null skip set means every class in the chain is cleared.
      if (classesToSkip == null || !classesToSkip.contains(clazz)) {
        nullStaticFields(clazz);
      }
      clazz = clazz.getSuperclass();
    }
  }
  
  private void nullStaticFields(Class<?> clazz) throws Exception {
    // getDeclaredFields covers only this class; inherited statics are reached through the
    // superclass walk in processTestClass.
    for (Field field : clazz.getDeclaredFields()) {
      // disregard non static fields.
      if (!Modifier.isStatic(field.getModifiers())) {
        continue;
      }
      
      // ignore primitives and whitelisted types
      if (field.getType().isPrimitive()
          || allowedStaticTypes.contains(field.getType().getCanonicalName())) {
        continue;
      }

      // ignore final - report the first such field of each class
      if (Modifier.isFinal(field.getModifiers())) {
        // Only the first static final field met in each class is reported; later ones are skipped
        // silently.
        if (!staticFinalsReported.contains(clazz.getCanonicalName())) {
          staticFinalsReport.println(String.format("%s %s %s", clazz.getCanonicalName(),
              field.getType().getCanonicalName(), field.getName()));
          staticFinalsReported.add(clazz.getCanonicalName());
        }
        
        continue;
      }
      
      // Needed for private or otherwise inaccessible fields. Static finals are never reached here
      // because the branch above continues past them.
      field.setAccessible(true);
      field.set(null, null);
    }
  }

}
