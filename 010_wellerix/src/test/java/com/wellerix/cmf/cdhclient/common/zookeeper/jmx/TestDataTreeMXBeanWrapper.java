/*
 * Checks that DataTreeMXBeanWrapper.create, given an object name and an MBean server, returns a
 * wrapper whose four readings equal those of a fixed-value MXBean registered on the platform
 * server under that name.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Assert;
import org.junit.Test;

public class TestDataTreeMXBeanWrapper {
  /**
   * Returns the constants 50, 5, 5000 and 10, so each wrapper reading is compared against a known
   * value.
   */
  private class DataTreeMXBeanImpl implements DataTreeMXBean {
    public Integer getNodeCount() {
      return 50;
    }
    public Integer getWatchCount() {
      return 5;
    }
    public Long approximateDataSize() {
      return 5000L;
    }
    public Integer countEphemerals() {
      return 10;
    }
  }

  @Test
  public void testDataTreeMXBeanWrapper()
      throws Exception {
    String domain = "org.apache.ZooKeeperService";
    DataTreeMXBean dataTreeMXBean = new DataTreeMXBeanImpl();
    String objectName = domain + ":id=InMemoryDataTree";
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    // The platform server is shared across the JVM, so registerMBean throws
    // InstanceAlreadyExistsException if this name is already registered.
    mbs.registerMBean(dataTreeMXBean, new ObjectName(objectName));
    DataTreeMXBeanWrapper dataTreeMXBeanWrapper =
        DataTreeMXBeanWrapper.create(objectName, mbs);
    Assert.assertNotNull(dataTreeMXBeanWrapper);
    Assert.assertEquals(dataTreeMXBeanWrapper.getNodeCount(),
        dataTreeMXBean.getNodeCount());
    Assert.assertEquals(dataTreeMXBeanWrapper.getWatchCount(),
        dataTreeMXBean.getWatchCount());
    Assert.assertEquals(dataTreeMXBeanWrapper.approximateDataSize(),
        dataTreeMXBean.approximateDataSize());
    Assert.assertEquals(dataTreeMXBeanWrapper.countEphemerals(),
        dataTreeMXBean.countEphemerals());
  }
}
