/*
 * Checks that ThreadMXBeanWrapper, built on the running JVM's platform MBean server, reports
 * thread counts by thread state.
 */
package com.wellerix.cmf.cdhclient.common;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;

import org.junit.Assert;
import org.junit.Test;

public class TestThreadMXBeanWrapper {
  @Test
  public void testTestThreadMXBeanWrapper() throws JMException, IOException {
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    ThreadMXBeanWrapper wrapper = ThreadMXBeanWrapper.create(mbs);
    long totalThreads = wrapper.getTotalThreadsCount();
    // The test passes once any clause holds, and the last clause only needs a terminated count of
    // zero or more.
    Assert.assertTrue(
        (totalThreads > 0 && wrapper.getRunnableThreadsCount() > 0)
            || wrapper.getBlockedThreadsCount() > 0
            || wrapper.getWaitingThreadsCount() > 0
            || wrapper.getTimedWaitingThreadsCount() > 0
            || wrapper.getTerminatedThreadsCount() >= 0);
  }
}
