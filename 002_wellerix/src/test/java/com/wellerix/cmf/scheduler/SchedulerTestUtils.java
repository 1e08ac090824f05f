/*
 * Shuts down every Quartz scheduler the factory reports. The collection is copied first so the
 * loop does not iterate it while shutdown runs, and checked SchedulerException is rethrown
 * unchecked.
 */
package com.wellerix.cmf.scheduler;

import com.google.common.collect.ImmutableList;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class SchedulerTestUtils {
  /**
   * Shuts down every Quartz scheduler known to the scheduler factory.
   */
  public static void deleteAllQuartzSchedulers() {
    try {
      for (Scheduler s : ImmutableList.copyOf(
          new StdSchedulerFactory().getAllSchedulers())) {
        s.shutdown();
      }
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }
  }

}
