/*
 * Checks that SchedulerTypeInfoWrapper.create maps three scheduler fixtures to their SchedulerType
 * values: FIFO, CAPACITY and FAIR. Each fixture is read as a stream, and the result is compared
 * through getSchedulerType.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class TestSchedulerTypeInfoWrapper {

  @Test
  public void testFifoScheduler() {
    SchedulerTypeInfoWrapper wrapper =
        SchedulerTypeInfoWrapper.create(
            getClass().getResourceAsStream("/yarn-fifo-scheduler-fixture.json"));
    // wrapper is not null-checked here, so a null result fails with an exception rather than an
    // assertion message.
    assertEquals(SchedulerType.FIFO, wrapper.getSchedulerType());
  }

  @Test
  public void testCapacityScheduler() {
    SchedulerTypeInfoWrapper wrapper =
        SchedulerTypeInfoWrapper.create(
            getClass().getResourceAsStream("/yarn-capacity-scheduler-fixture.json"));
    assertEquals(SchedulerType.CAPACITY, wrapper.getSchedulerType());
  }

  @Test
  public void testFairScheduler() {
    SchedulerTypeInfoWrapper wrapper =
        SchedulerTypeInfoWrapper.create(
            getClass().getResourceAsStream("/yarn-fair-scheduler-fixture.json"));
    assertEquals(SchedulerType.FAIR, wrapper.getSchedulerType());
  }
}
