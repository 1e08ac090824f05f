/*
 * Registers a spied ObserverMXBean stub on the platform MBean server, wraps it with
 * ObserverMXBeanWrapper.create, and compares every reading with the stub's, including the quorum
 * address and pending revalidation count. It then invokes the three resets through the wrapper,
 * which reach the stub via the MBean server. A new wrapper then confirms that packetsReceived and
 * both latency extremes read zero.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestObserverMXBeanWrapper {
  /**
   * Unlike the follower and leader stubs, resetStatistics zeroes both packetsReceived (1000 to 0)
   * and packetsSent (500 to 0). resetLatency and resetMaxLatency zero minRequestLatency (from 1)
   * and maxRequestLatency (from 3). Every other reading stays constant.
   */
  private class ObserverMXBeanImpl implements ObserverMXBean {
    /**
     * Read by both packet counters. Only packetsReceived is asserted after the reset, so
     * packetsSent dropping to 0 goes unchecked.
     */
    private boolean resetStats = false;
    private boolean resetLatency = false;
    private boolean resetMaxLatency = false;

    public String getClientPort() {
      return "2010";
    }
    public String getVersion() {
      return "3.3.5";
    }
    public String getStartTime() {
      return "2012-07-16T07:36:26.8[57]Z";
    }
    public Long getMinRequestLatency() {
      return (resetLatency)? 0L : 1L;
    }
    public Long getAvgRequestLatency() {
      return 2L;
    }
    public Long getMaxRequestLatency() {
      return (resetMaxLatency)? 0L : 3L;
    }
    public Long getPacketsReceived() {
      return (resetStats)? 0L : 1000L;
    }
    public Long getPacketsSent() {
      return (resetStats)? 0L : 500L;
    }
    public Long getOutstandingRequests() {
      return 50L;
    }
    public Integer getTickTime() {
      return 200;
    }
    public Integer getMaxClientCnxnsPerHost() {
      return 100;
    }
    public Integer getMinSessionTimeout() {
      return 60;
    }
    public Integer getMaxSessionTimeout() {
      return 120;
    }
    public Integer getPendingRevalidationCount() {
      return 20;
    }
    public String getQuorumAddress() {
      return "zk-host-1.example:3181";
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
    public Long getFsyncThresholdExceedCount() {
      return 10L;
    }
    public Integer getLastClientResponseSize() {
      return 10;
    }
    public Integer getMinClientResponseSize() {
      return 10;
    }
    public Integer getMaxClientResponseSize() {
      return 10;
    }
  }

  @Test
  public void testObserverMXBeanWrapper()
      throws Exception {
    String domain = "org.apache.ZooKeeperService";
    // The spy is what gets registered, and expected values are read from it too, so the server and
    // the assertions share one object's flag state.
    ObserverMXBean observerMXBean = Mockito.spy(new ObserverMXBeanImpl());
    String objectName = domain + ":id=Observer";
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    // Registration fails with InstanceAlreadyExistsException if this name is already taken on the
    // JVM-wide platform server.
    mbs.registerMBean(observerMXBean, new ObjectName(objectName));
    ObserverMXBeanWrapper observerMXBeanWrapper =
        ObserverMXBeanWrapper.create(objectName, mbs);
    Assert.assertNotNull(observerMXBeanWrapper);
    Assert.assertEquals(observerMXBeanWrapper.getClientPort(),
        observerMXBean.getClientPort());
    Assert.assertEquals(observerMXBeanWrapper.getVersion(),
        observerMXBean.getVersion());
    Assert.assertEquals(observerMXBeanWrapper.getStartTime(),
        observerMXBean.getStartTime());
    Assert.assertEquals(observerMXBeanWrapper.getMinRequestLatency(),
        observerMXBean.getMinRequestLatency());
    Assert.assertEquals(observerMXBeanWrapper.getAvgRequestLatency(),
        observerMXBean.getAvgRequestLatency());
    Assert.assertEquals(observerMXBeanWrapper.getMaxRequestLatency(),
        observerMXBean.getMaxRequestLatency());
    Assert.assertEquals(observerMXBeanWrapper.getPacketsReceived(),
        observerMXBean.getPacketsReceived());
    Assert.assertEquals(observerMXBeanWrapper.getPacketsSent(),
        observerMXBean.getPacketsSent());
    Assert.assertEquals(observerMXBeanWrapper.getOutstandingRequests(),
        observerMXBean.getOutstandingRequests());
    Assert.assertEquals(observerMXBeanWrapper.getTickTime(),
        observerMXBean.getTickTime());
    Assert.assertEquals(observerMXBeanWrapper.getMaxClientCnxnsPerHost(),
        observerMXBean.getMaxClientCnxnsPerHost());
    Assert.assertEquals(observerMXBeanWrapper.getMinSessionTimeout(),
        observerMXBean.getMinSessionTimeout());
    Assert.assertEquals(observerMXBeanWrapper.getMaxSessionTimeout(),
        observerMXBean.getMaxSessionTimeout());
    Assert.assertEquals(observerMXBeanWrapper.getFsyncThresholdExceedCount(),
        observerMXBean.getFsyncThresholdExceedCount());
    Assert.assertEquals(observerMXBeanWrapper.getLastClientResponseSize(),
        observerMXBean.getLastClientResponseSize());
    Assert.assertEquals(observerMXBeanWrapper.getMinClientResponseSize(),
        observerMXBean.getMinClientResponseSize());
    Assert.assertEquals(observerMXBeanWrapper.getMaxClientResponseSize(),
        observerMXBean.getMaxClientResponseSize());
    Assert.assertEquals(observerMXBeanWrapper.getPendingRevalidationCount(),
        observerMXBean.getPendingRevalidationCount());
    Assert.assertEquals(observerMXBeanWrapper.getQuorumAddress(),
        observerMXBean.getQuorumAddress());

    // The stats should be reset
    observerMXBeanWrapper.resetStatistics();
    // The resets only flip flags in the stub, so their effect shows in the readings taken
    // afterwards.
    observerMXBeanWrapper.resetLatency();
    observerMXBeanWrapper.resetMaxLatency();
    // The zero readings are taken through a wrapper created again from the same name and server.
    observerMXBeanWrapper = ObserverMXBeanWrapper.create(objectName, mbs);
    // Long.valueOf keeps both sides Long, because assertEquals compares with equals and a Long
    // never equals an Integer of the same value.
    Assert.assertEquals(observerMXBeanWrapper.getPacketsReceived(),
        Long.valueOf(0L));
    Assert.assertEquals(observerMXBeanWrapper.getMinRequestLatency(),
        Long.valueOf(0L));
    Assert.assertEquals(observerMXBeanWrapper.getMaxRequestLatency(),
        Long.valueOf(0L));
  }
}
