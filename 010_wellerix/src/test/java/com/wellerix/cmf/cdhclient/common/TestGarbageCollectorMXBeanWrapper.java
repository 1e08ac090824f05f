/*
 * Checks that GarbageCollectorMXBeanWrapper, built on the running JVM's platform MBean server,
 * reports a collection count and a total collection time that are both non-negative.
 */
package com.wellerix.cmf.cdhclient.common;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;

import org.junit.Assert;
import org.junit.Test;

public class TestGarbageCollectorMXBeanWrapper {

  @Test
  public void testGarbageCollectorMXBeanWrapper() throws NullPointerException, JMException, IOException {
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    GarbageCollectorMXBeanWrapper wrapper = GarbageCollectorMXBeanWrapper.create(mbs);
    Assert.assertTrue(wrapper.getGcCount() >= 0);
    Assert.assertTrue(wrapper.getGcTimeMs() >= 0);
  }

}
