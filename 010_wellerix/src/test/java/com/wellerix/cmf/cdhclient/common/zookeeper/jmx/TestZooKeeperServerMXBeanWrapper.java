/*
 * Checks that a ZooKeeperServerMXBeanWrapper, created from an object name and an MBean server,
 * reads the same attribute values as a bean registered there, and that its reset calls reach that
 * bean. A fake bean with fixed values is registered in the platform MBean server. The test
 * compares each getter read through the wrapper with the same getter called on the bean directly.
 * It then resets through the wrapper and expects the three reset-sensitive values to read zero.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestZooKeeperServerMXBeanWrapper {

  /**
   * Fake bean that returns constant values. Three flags are each set by one reset method and never
   * cleared, and each flag switches one getter to zero: resetStatistics affects only
   * getPacketsReceived, resetLatency only getMinRequestLatency, and resetMaxLatency only
   * getMaxRequestLatency. Every other getter ignores the flags.
   */
  private class ZooKeeperServerMXBeanImpl implements ZooKeeperServerMXBean {
    private boolean resetStats = false;
    private boolean resetLatency = false;
    private boolean resetMaxLatency = false;

    @Override
    public String getClientPort() {
      return "2010";
    }

    @Override
    public String getVersion() {
      return "3.3.5";
    }

    @Override
    public String getStartTime() {
      return "2012-07-16T07:36:26.8[57]Z";
    }

    @Override
    public Long getMinRequestLatency() {
      if (resetLatency) {
        return 0L;
      }
      return 1L;
    }

    @Override
    public Long getAvgRequestLatency() {
      return 2L;
    }

    @Override
    public Long getMaxRequestLatency() {
      if (resetMaxLatency) {
        return 0L;
      }
      return 3L;
    }

    @Override
    public Long getPacketsReceived() {
      if (resetStats) {
        return 0L;
      }
      return 1000L;
    }

    @Override
    public Long getPacketsSent() {
      return 500L;
    }

    @Override
    public Long getOutstandingRequests() {
      return 50L;
    }

    @Override
    public Integer getTickTime() {
      return 200;
    }

    @Override
    public Integer getMaxClientCnxnsPerHost() {
      return 100;
    }

    @Override
    public Integer getMinSessionTimeout() {
      return 60;
    }

    @Override
    public Integer getMaxSessionTimeout() {
      return 120;
    }

    public void resetStatistics() {
      resetStats = true;
    }

    public void resetLatency() {
      resetLatency = true;
    }

    public void resetMaxLatency() {
      resetMaxLatency = true;
    }

    @Override
    public Long getFsyncThresholdExceedCount() {
      return 10L;
    }

    @Override
    public Integer getLastClientResponseSize() {
      return 0;
    }

    @Override
    public Integer getMinClientResponseSize() {
      return 0;
    }

    @Override
    public Integer getMaxClientResponseSize() {
      return 0;
    }
  }

  @Test
  public void testZooKeeperServerMXBeanWrapper() throws Exception {
    String domain = "org.apache.ZooKeeperService";
    // The spy wraps a real instance, so its getters return the fake's values. The spy is the
    // object registered, so calls that arrive through the server reach it.
    ZooKeeperServerMXBean zkServerMXBean = Mockito.spy(new ZooKeeperServerMXBeanImpl());
    String objectName = domain + ":id=StandAlone";

    // The platform MBean server is shared across the whole JVM, and registerMBean throws if the
    // object name is already taken; this test never unregisters the name.
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    mbs.registerMBean(zkServerMXBean, new ObjectName(objectName));

    ZooKeeperServerMXBeanWrapper zooKeeperServerMXBeanWrapper =
      ZooKeeperServerMXBeanWrapper.create(objectName, mbs);
    Assert.assertNotNull(zooKeeperServerMXBeanWrapper);
    // Each pair reads one attribute through the wrapper and directly from the bean. A wrapper
    // getter mapped to the wrong attribute would show up as a mismatch, except where two
    // attributes share a value, such as the three response sizes that are all 0.
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getClientPort(),
      zkServerMXBean.getClientPort());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getVersion(),
      zkServerMXBean.getVersion());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getStartTime(),
      zkServerMXBean.getStartTime());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getMinRequestLatency(),
      zkServerMXBean.getMinRequestLatency());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getAvgRequestLatency(),
      zkServerMXBean.getAvgRequestLatency());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getMaxRequestLatency(),
      zkServerMXBean.getMaxRequestLatency());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getPacketsReceived(),
      zkServerMXBean.getPacketsReceived());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getPacketsSent(),
      zkServerMXBean.getPacketsSent());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getOutstandingRequests(),
      zkServerMXBean.getOutstandingRequests());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getTickTime(),
      zkServerMXBean.getTickTime());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getMaxClientCnxnsPerHost(),
      zkServerMXBean.getMaxClientCnxnsPerHost());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getMinSessionTimeout(),
      zkServerMXBean.getMinSessionTimeout());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getMaxSessionTimeout(),
      zkServerMXBean.getMaxSessionTimeout());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getFsyncThresholdExceedCount(),
      zkServerMXBean.getFsyncThresholdExceedCount());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getLastClientResponseSize(),
      zkServerMXBean.getLastClientResponseSize());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getMinClientResponseSize(),
      zkServerMXBean.getMinClientResponseSize());
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getMaxClientResponseSize(),
      zkServerMXBean.getMaxClientResponseSize());

    // The resets are invoked on the wrapper, but the flags live in the registered bean. The zero
    // checks below therefore pass only if each reset reaches that bean through the server.
    zooKeeperServerMXBeanWrapper.resetStatistics();
    zooKeeperServerMXBeanWrapper.resetLatency();
    zooKeeperServerMXBeanWrapper.resetMaxLatency();
    // A new wrapper is built over the same object name before the reads, so the checks do not
    // depend on any state the first wrapper may hold.
    zooKeeperServerMXBeanWrapper =
      ZooKeeperServerMXBeanWrapper.create(objectName, mbs);

    // Before the resets these three values read 1000, 1 and 3; after the resets the fake returns 0
    // for each.
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getPacketsReceived(), Long.valueOf(0L));
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getMinRequestLatency(), Long.valueOf(0L));
    Assert.assertEquals(zooKeeperServerMXBeanWrapper.getMaxRequestLatency(), Long.valueOf(0L));
  }
}
