/*
 * Checks that MemoryMXBeanWrapper, built on the running JVM's platform MBean server, reports
 * non-negative committed and used sizes for heap and non-heap memory, and a non-negative maximum.
 */
package com.wellerix.cmf.cdhclient.common;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;

import org.junit.Assert;
import org.junit.Test;

public class TestMemoryMXBeanWrapper {

  @Test
  public void testTestThreadMXBeanWrapper() throws JMException, IOException {
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    MemoryMXBeanWrapper wrapper = MemoryMXBeanWrapper.create(mbs);
    Assert.assertTrue(wrapper.getHeapMemoryCommitted() >= 0);
    Assert.assertTrue(wrapper.getHeapMemoryUsed() >= 0);
    Assert.assertTrue(wrapper.getNonHeapMemoryCommitted() >= 0);
    Assert.assertTrue(wrapper.getNonHeapMemoryUsed() >= 0);
    // Only the signs are checked, because the actual amounts change from run to run.
    Assert.assertTrue(wrapper.getMaxMemory() >= 0);
  }

}
